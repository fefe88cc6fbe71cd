/*
 * Loads the game's configuration strings and flags from resources into static fields and sets up
 * three analytics back ends: Pubtrace, Google Analytics through EasyTracker, and Flurry. Each
 * recorded event is then sent to all three. The package-private constructor does the loading and
 * calls initTracking, so it must run before either recordEvent overload, because until then
 * mPubtraceApi and easyTracker are null. All fields are static, so every constructor call
 * overwrites them for the whole process.
 */
package com.dornetor.sdk.base;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.netpub.pubtracesdk.PubtraceAPI;
import com.dornetor.sdk.pgbase.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameConsts {

  /**
   * Null until a constructor has run, and recordEvent uses it without a check.
   */
  private static PubtraceAPI mPubtraceApi;
  public static EasyTracker easyTracker;
  public static String GC;
  public static String KEY;
  /**
   * These defaults hold only until the constructor reads the resource booleans.
   */
  public static boolean IS_SCREEN_ORIENTAION_LANDSCAPE = false;
  public static boolean IS_PLAYERID_CHANGE_TO_UID = false;
  public static boolean IS_SERVER_CONTROL_BY_OURSELF = false;
  public static String FLURRY_KEY;
  private static String PUBTRACE_TOKEN;
  public static String APPSFLYER_UID;
  public static String CB_APP_ID;
  public static String CB_APP_KEY;
  private static String MAT_ADVERTISE_ID;
  private static String MAT_CONVERSION_KEY;
  private static String AD_ID;

  public static final String EVENT_WIDGET = "widget_";
  public static final String EVENT_LOGIN = "login_";

  /**
   * The instance itself holds no state; constructing one matters only because it fills the static
   * fields. Every named string and bool must exist in this package's resources, or the resource
   * getters throw.
   */
  GameConsts(Context ctx) {

    GC = ctx.getResources().getString(R.string.dornetor_gameCode);
    KEY = ctx.getResources().getString(R.string.dornetor_key);
    IS_SCREEN_ORIENTAION_LANDSCAPE = ctx.getResources().getBoolean(
        R.bool.dornetor_is_orientation_landcape);
    IS_PLAYERID_CHANGE_TO_UID = ctx.getResources().getBoolean(
        R.bool.dornetor_is_playerid_change_to_uid);
    IS_SERVER_CONTROL_BY_OURSELF = ctx.getResources().getBoolean(
        R.bool.dornetor_is_server_contorl_by_ourself);
    FLURRY_KEY = ctx.getResources().getString(R.string.dornetor_flurry_key);
    PUBTRACE_TOKEN = ctx.getResources().getString(R.string.dornetor_pubtrace_token);
    APPSFLYER_UID = ctx.getResources().getString(R.string.dornetor_appsflyer_uid);

    // if FLURRY_KEY is null or empty, use default key
    if (FLURRY_KEY == null || FLURRY_KEY.isEmpty()) FLURRY_KEY = "123";

    // ChartBoost app id and key
    CB_APP_ID = ctx.getResources().getString(R.string.dornetor_chartboost_app_id);
    CB_APP_KEY = ctx.getResources().getString(R.string.dornetor_chartboost_app_key);

    // MAT advertise and conversion key
    MAT_ADVERTISE_ID = ctx.getResources().getString(R.string.dornetor_mat_id);
    MAT_CONVERSION_KEY = ctx.getResources().getString(R.string.dornetor_mat_key);

    AD_ID = ctx.getResources().getString(R.string.dornetor_ad_id);

    // Runs last because it passes PUBTRACE_TOKEN and the final FLURRY_KEY, including the "123"
    // fallback, to the SDKs.
    initTracking(ctx);
  }

  /**
   * Logs the event locally, then sends the same name to Pubtrace, to Google Analytics as an event
   * whose category and action are both the name with an empty label, and to Flurry.
   */
  public static void recordEvent(String eventName) {

    LogUtils.d(eventName, eventName);

    /* Pubtrace */
    mPubtraceApi.track(eventName);

    /* Google Analytics */
    easyTracker.send(MapBuilder.createEvent(eventName, eventName, "", null).build());

    /* Flurry */
    FlurryAgent.logEvent(eventName);
  }

  /**
   * Sends the same event with a single property: Pubtrace gets a one-entry JSON object, Google
   * Analytics gets key as the action and value as the label, and Flurry gets a one-entry map. For
   * example, recordEvent("login_", "type", "google") produces category login_, action type and
   * label google.
   */
  public static void recordEvent(String eventName, String key, String value) {

    LogUtils.d(eventName, eventName + " with " + key);

    /* Pubtrace */
    JSONObject properties = new JSONObject();

    // With a null key, put throws. The exception is only printed, and Pubtrace still receives the
    // empty properties object.
    try {
      properties.put(key, value);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    mPubtraceApi.track(eventName, properties);

    /* Google Analytics */
    easyTracker.send(MapBuilder.createEvent(eventName, key, value, null).build());

    /* Flurry */
    Map<String, String> eventParams = new HashMap<String, String>();
    eventParams.put(key, value);
    FlurryAgent.logEvent(eventName, eventParams);
  }

  /**
   * An instance method that writes static fields, so the token and key it reads must already be
   * loaded.
   */
  private void initTracking(Context ctx) {
    mPubtraceApi = PubtraceAPI.getIntance(ctx, PUBTRACE_TOKEN);
    easyTracker = EasyTracker.getInstance(ctx);
    FlurryAgent.init(ctx, FLURRY_KEY);
  }
}
