/*
 * Public static entry point of the SDK. Login and purchase calls stash the caller's listener in a
 * static field, then open DornetorSdkActivity for a result with a "Page" extra naming the screen.
 * init saves the game code once per process. The CPA calls log to the server and start a report
 * task. The toolbar calls start, stop, show or hide DornetorWidgetService, and line_share hands
 * text to an installed chat app. State is shared through static fields here and values saved via
 * SDKUtils.
 */
package com.dornetor.sdk.base;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.facebook.Session;
import com.dornetor.sdk.base.toolbar.DornetorWidgetService;
import com.dornetor.sdk.pgbase.data.VersionResultVO;
import com.dornetor.sdk.pgbase.utils.ApiUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.dornetor.sdk.pgbase.utils.SysUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DornetorSDK {
	
	public static Account GOOGLE_PLUS_ACCOUNT;
	
    static final String EXTRA_FACEBOOK_SHARE_TITLE = "shareName";

    static final String EXTRA_FACEBOOK_SHARE_DESCRIPTION = "shareDescription";

    static final String EXTRA_FACEBOOK_SHARE_PHOTO = "sharePhoto";

    static final String EXTRA_FACEBOOK_SHARE_URL = "shareURL";

    /**
     * Same values as Android's Activity.RESULT_OK (-1) and RESULT_CANCELED (0); -2 is a separate
     * failure code outside those two.
     */
    public static final int RESULT_OK = -1;
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_FAILURE = -2;

    /**
     * Guards init so its body runs once per process; it is never reset here.
     */
    public static boolean INITIALED = false;

    public static boolean IS_LOGIN = false;

    /**
     * Intent extra keys, public so callers can read the values out of results.
     */
    public static final String EXTRA_ERR_CODE = "errorCode";
    public static final String EXTRA_ERR_MESSAGE = "errorMessage";

    public static final String EXTRA_SITE_CODE = "siteCode";
    public static final String EXTRA_CK = "ck";
    public static final String EXTRA_GAME_CODE = "gameCode";
    public static final String EXTRA_LOGIN_TOKEN = "LgoinToken";

    public static final String EXTRA_PAYMENT_TYPE = "PaymentType";

    public static final String EXTRA_SERVERID = "ServerID";
    public static final String EXTRA_SERVER_NAME = "ServerName";
    public static final String EXTRA_SERVER_IP = "ServerIp";
    public static final String EXTRA_SERVER_PORT = "ServerPort";
    public static final String EXTRA_SERVER_DOMAIN = "ServerDomain";


    public static final String EXTRA_ORDER_ID = "OrderId";
    public static final String EXTRA_USERID = "UserID";
    public static final String EXTRA_VIRTUAL_AMOUNT = "VirtualAmount";
    public static final String EXTRA_PRICE = "Price";
    public static final String EXTRA_ITEM_NAME = "ItemName";
    public static final String EXTRA_CURRENCY = "Currency";
    public static final String EXTRA_PLAYERID = "PlayerID";

    /**
     * Package-visible so the SDK activity can reach the listener after login returns; each login
     * or directLogin call replaces it.
     */
    static DornetorListener loginListener = null;

    /**
     * -1 until setWidgetPosition is called.
     */
    public static int widgetPosition = -1;

    //private constructor
    private DornetorSDK() {

    }

    public static void setWidgetPosition(int pos) {
        widgetPosition = pos;
    }

    /**
     * Later calls do nothing once INITIALED is set, so changing logging or the game code needs a
     * new process.
     */
    public static void init(final Activity activity) {

        if (!INITIALED) {

            LogUtils.init(true);

            // Any exception from the GameConsts constructor is dropped, and init still saves
            // whatever GameConsts.GC holds and still marks itself initialised.
            try {
                new GameConsts(activity);
            }
            catch (Exception e) {
            }

            SDKUtils.saveGameCode(activity, GameConsts.GC);

            LogUtils.d("TAG", "Initialize with %s", GameConsts.GC);

            INITIALED = true;
        }
    }

    /**
     * Sends "vc.do" with no parameters. It returns an intent for the Play store listing when the
     * server reports a newer version, otherwise null. Any exception, from the call or the parse,
     * also gives null, so null covers both "up to date" and "check failed".
     */
    public static Intent checkVersion(final Activity activity) {
        Log.i("DornetorSDK","checkVersion is called");
        try {
            List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();

            String jsonStr = ApiUtils.callApi(activity, "vc.do", parameters);

            VersionResultVO versionResult = VersionResultVO.fromJson_2(jsonStr);

            if (versionResult.isHasNewVersion()) {
                return SDKUtils.getGooglePlayIntent(activity, activity.getPackageName(), "Update", SysUtils.getVersionName(activity));
            }
            else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
	
    public static void login(final Activity activity, final DornetorListener loginListener) {
    	
        // Setting the listener and starting the activity both happen on the UI thread, so the
        // listener is stored before the activity can report back.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DornetorSDK.loginListener = loginListener;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("Page","Auth");
                intent.setClass(activity, DornetorSdkActivity.class);
                // Request code 200 marks login results in the caller's onActivityResult;
                // directLogin uses the same code.
                activity.startActivityForResult(intent, 200);
            }
        });
    }

    public static void directLogin(final Activity activity, final DornetorListener loginListener) {

        // The logout runs only while the saved first-login flag is true. Clearing it afterwards
        // means only the first directLogin on this install signs out, and later calls go straight
        // to the auth page.
        if(SDKUtils.getIsFirstLogin(activity)) {
            //打signout API, 清空sharepreference
            logoutForDirectLogin(activity);
            SDKUtils.saveIsFirstLogin(activity, false);
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                DornetorSDK.loginListener = loginListener;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("Page","Direct Auth");
                intent.setClass(activity, DornetorSdkActivity.class);
                activity.startActivityForResult(intent, 200);
            }
        });
    }

    /**
     * Starts the sign-out task, resets the saved internal ID to "0" and the server code to "", and
     * closes any active Facebook session so its token is cleared too.
     */
    public static void logoutForDirectLogin(final Activity activity) {
        new DornetorSdkActivity.LogoutTask(activity).execute();
        SDKUtils.saveLastLoginInternalID(activity.getApplicationContext(), "0");
        SDKUtils.saveServerCode(activity.getApplicationContext(), "");
        //logout fb
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Package-visible so the SDK activity can reach it. purchase and purchaseWithExtraInfo replace
     * it, and purchaseForEfun sets it to null.
     */
    static DornetorListener purchaseListener = null;

    public static void purchase(final Activity activity, String gsId, final DornetorListener listener) {
        // The game-server ID is saved before the activity starts, so the payment page can read it
        // from storage.
        SDKUtils.saveGsId(activity,gsId);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DornetorSDK.purchaseListener = listener;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("Page","Payment");
                intent.setClass(activity, DornetorSdkActivity.class);
                // Request code 400 marks purchase results in the caller's onActivityResult.
                activity.startActivityForResult(intent, 400);
            }
        });
    }

    public static void purchaseWithExtraInfo(final Activity activity, String gsId, JSONObject extraInfo, final DornetorListener listener) {
        // A null extraInfo is saved as the empty string rather than skipped.
        SDKUtils.saveExtraInfo(activity, (extraInfo == null) ? "" : extraInfo.toString());
        SDKUtils.saveGsId(activity,gsId);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DornetorSDK.purchaseListener = listener;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("Page","Payment");
                intent.setClass(activity, DornetorSdkActivity.class);
                activity.startActivityForResult(intent, 400);
            }
        });
    }
    
    /**
     * No listener is stored here, and an earlier purchase's is cleared. The outcome reaches the
     * caller only through onActivityResult with the given requestCode.
     */
    public static void purchaseForEfun(final Activity activity, final int requestCode, String userID, String roleID, String gsId,String gameCode, String lsId, String tag1) {
        // The role ID goes under "creditId" and tag1 under "orderId". If a put throws, the object
        // keeps the keys added before it and the purchase still goes ahead.
        JSONObject efunInfo = new JSONObject();
        try{
            efunInfo.put("userId", userID);
            efunInfo.put("creditId", roleID);
            efunInfo.put("gsId", gsId);
            efunInfo.put("gameCode", gameCode);
            efunInfo.put("lsId", lsId);
            efunInfo.put("orderId", tag1);
        }catch (JSONException e){
        	e.printStackTrace();
        }
        String extraInfo =  efunInfo.toString();
        
        SDKUtils.saveGsId(activity,gsId);
        SDKUtils.saveExtraInfo(activity, extraInfo);
        
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DornetorSDK.purchaseListener = null;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("Page","Payment");
                intent.setClass(activity, DornetorSdkActivity.class);
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * The event and log steps come first. Their NullPointerException and JSONException are caught,
     * so the CPACompleteTask at the end starts in every case except other exception types.
     */
    public static void CPAComplete(Activity activity, String device_idfa) {

            //回報server
            GameConsts.recordEvent("cpa_completed");
            try {

                JSONObject logObj = new JSONObject();

                logObj.put("action", "CPAComplete");
                logObj.put("internalid", SDKUtils.getInternalID(activity));
                logObj.put("playerId", SDKUtils.getPlayerID(activity));
                logObj.put("gameserver",SDKUtils.getGsId(activity));
                String msg = logObj.toString();
                // Sends a JSON string such as
                // {"action":"CPAComplete","internalid":...,"playerId":...,"gameserver":...}
                // through UpdateLogTask.
                updatelog(activity,msg);
            }
            catch (NullPointerException e){
                exceptionlog(activity,e.getMessage(),"");
            }
            catch (JSONException e){
                exceptionlog(activity,e.getMessage(),"");
            }

            new DornetorSdkActivity.CPACompleteTask(activity,device_idfa).execute();
    }

    /**
     * Follows CPAComplete step for step, with its own event name and action value, and starts the
     * same CPACompleteTask.
     */
    public static void CPA_LVComplete(Activity activity, String device_idfa) {

        //回報server
        GameConsts.recordEvent("cpa_lv_completed");
        try {

            JSONObject logObj = new JSONObject();

            logObj.put("action", "CPA_LVComplete");
            logObj.put("internalid", SDKUtils.getInternalID(activity));
            logObj.put("playerId", SDKUtils.getPlayerID(activity));
            logObj.put("gameserver",SDKUtils.getGsId(activity));
            String msg = logObj.toString();
            updatelog(activity,msg);
        }
        catch (NullPointerException e){
            exceptionlog(activity,e.getMessage(),"");
        }
        catch (JSONException e){
            exceptionlog(activity,e.getMessage(),"");
        }

        new DornetorSdkActivity.CPACompleteTask(activity,device_idfa).execute();
    }

    public static void initPGTools(Activity activity) {
        Log.i("DornetorSDK","initPGTools is called");
        // Starts the widget service that holds the toolbar; releasePGTools stops the same service.
        Intent toolbarIntent = new Intent(activity, DornetorWidgetService.class);
        activity.startService(toolbarIntent);
    }

    public static void releasePGTools(Activity activity) {
        Intent toolbarIntent = new Intent(activity, DornetorWidgetService.class);
        activity.stopService(toolbarIntent);
    }

    /**
     * Calls the service's static method; the activity argument is not passed on.
     */
    public static void showPGTools(Activity activity) {
        DornetorWidgetService.showToolbar();
    }

    public static void hidePGTools(Activity activity) {
        DornetorWidgetService.hideToolbar();
    }

    /**
     * Every server log in this class goes through this single call to UpdateLogTask.
     */
    public static void updatelog(Activity activity,String msg) {
        new DornetorSdkActivity.UpdateLogTask(activity, msg).execute();
    }

    /**
     * Builds "Exception : " + errmessage + " -> " + msg. With errmessage "boom" and msg "", the
     * log reads "Exception : boom -> ". A null errmessage is concatenated as "null".
     */
    public static void exceptionlog(Activity activity, String errmessage,String msg) {
        String exceptionmsgtmp = "Exception : ";
        exceptionmsgtmp+=errmessage;
        exceptionmsgtmp+=" -> ";
        exceptionmsgtmp+=msg;
        updatelog(activity,exceptionmsgtmp);
    }

    public static void line_share(final Activity activity,String msg) {
        // Checks that the app package is installed before targeting its chat-picker activity by
        // explicit class name.
        if(SysUtils.isPackageExist(activity,"jp.naver.line.android")) {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setClassName(
                    "jp.naver.line.android",
                    "jp.naver.line.android.activity.selectchat.SelectChatActivity");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            activity.startActivity(intent);
        }
        else {
            // Without the package, the user gets a short toast asking them to install LINE first,
            // and nothing is sent.
            Toast.makeText(activity,"請先安裝LINE後再行使用", Toast.LENGTH_SHORT).show();
        }
    }

}
