/*
 * Keeps the SDK's per-device values (game code, player and internal ids, server, payment, login
 * and contact details) in the app's default SharedPreferences through paired static getters and
 * savers that open the preferences afresh from the given Context. Savers write with commit(), and
 * getters return a per-key default, mostly null, when nothing was saved. The two internal-id keys
 * pass through AES unless the value is "0", and saveInternalID also updates the last-login id
 * before its own write. Besides storage, it checks email and password strings against precompiled
 * patterns and builds a Play Store intent that falls back to the web store page.
 */
package com.dornetor.sdk.pgbase.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dornetor.sdk.pgbase.crypto.AES;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SDK 內的工具與共用資源 若遊戲有需要共用 亦可使用
 */
public class SDKUtils {
    private static final String TAG = SDKUtils.class.getSimpleName();
    
    /**
     * Keys in the app's default SharedPreferences, the one file every accessor here reads and
     * writes. Other code using the default preferences sees the same keys, and changing a string
     * leaves values saved under the old one unreachable.
     */
    private static final String PREF_FIRST_LOGIN = "firstLogin";
    private static final String PREF_GENDER = "Gender";
    private static final String PREF_GENDER_FEMALE = "Female";
    private static final String PREF_GENDER_MALE = "Male";
    private static final String PREF_GSID = "GsId";
    private static final String PREF_INTERNALID = "InternalId";
    private static final String PREF_LASTLOGININTERNALID = "LastLoginInternalId";
    private static final String PREF_GAME_CODE = "GameCode";
    private static final String PREF_PHONE_NUMBER = "PhoneNumber2";
    private static final String PREF_FB_APPID = "FacebookAppId";
    private static final String PREF_APPID = "AppId";
    private static final String PREF_EXTRA_INFO = "ExtraInfo";
    private static final String PREF_GOOGLEPAYMENT_INFO = "GooglePaymentInfo";
    private static final String PREF_PLAYERID = "PlayerId";
    private static final String PREF_GOOGLE_INAPP_ID = "GoogleInAppId";
    private static final String PREF_CITY = "City";
    private static final String PREF_DISTRICT = "District";
    private static final String PREF_ADDRESS = "Address";
    private static final String PREF_ITEM_ID = "ItemId";
    private static final String PREF_LOGIN_TOKEN = "LoginToken";
    private static final String PREF_REG_ID = "RegId";
    private static final String PREF_SERVERCODE = "ServerCode";
    private static final String PREF_SERVERNAME = "ServerName";
    private static final String PREF_SERVERCODE2 = "ServerCode2";
    private static final String PREF_PAY_CURRENCY = "PayCurrency";
    private static final String PREF_PAY_RATE = "PayRate";
    private static final String PREF_EMAIL = "Email";
    private static final String PREF_REFERER = "Referer";
    private static final String PREF_CPA_DONE = "CpaDone";
    private static final String PREF_IS_SHOW_WIDGET = "isShowWidget";
    private static final String PREF_LOGIN_WEB_URL = "loginWebUrl";
    private static final String PREF_ACCESS_KEY = "sessionKey";
    
    private static final String EMAIL_REGEX = "^[\\w-\\+]+(\\.[\\w]+)*@[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,})$";
    private static final String PASSWORD_REGEX = "^[a-zA-Z0-9]+$";
    
    /**
     * Compiled once at class load and reused; each validation call builds its own Matcher, so no
     * matcher state carries over between calls.
     */
    private static Pattern EmailPattern = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE);
    private static Pattern PasswordPattern = Pattern.compile(PASSWORD_REGEX, Pattern.CASE_INSENSITIVE);
    
    /**
     * Returns null until saveGameCode has stored a value under the same key.
     */
    public static String getGameCode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_GAME_CODE, null);
    }
    
    public static void saveGameCode(Context context, String gamecode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes the value to storage before returning; its boolean result is ignored
        // here and by every other saver in this class.
        preferences.edit().putString(PREF_GAME_CODE, gamecode).commit();
    }
    
    /**
     * Pattern.matcher throws NullPointerException on a null argument, so callers must pass a
     * non-null email.
     */
    public static boolean validateEmail(final String email) {
        Matcher matcher = EmailPattern.matcher(email);
        return matcher.matches();
    }
    
    /**
     * Accepts only one or more ASCII letters or digits across the entire string: "abc123" passes,
     * while "" and "abc 123" fail. A null argument throws NullPointerException.
     */
    public static boolean validatePassword(final String password) {
        Matcher matcher = PasswordPattern.matcher(password);
        return matcher.matches();
        
    }
    
    // 紀錄遊戲內個人ID
    public static String getPlayerID(Context context) {
        // Returns null until savePlayerID has run.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_PLAYERID, null);
    }
    
    public static void savePlayerID(Context context, String playerID) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_PLAYERID, playerID).commit();
    }
    
    /**
     * Tri-state result: null when no gender was ever saved, true only for the stored string
     * "Male", and false for "Female" or any other stored text. Callers must check for null before
     * unboxing to boolean.
     */
    public static Boolean getGender(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String value = preferences.getString(PREF_GENDER, null);
        if (value != null)
            return PREF_GENDER_MALE.equals(value) ? true : false;
        else
            return null;
    }
    
    public static void saveGender(Context context, boolean isMale) {
        // Stores one of the two fixed strings that getGender compares against, so a save followed
        // by a read gives back the same flag.
        String genderValue = isMale ? PREF_GENDER_MALE : PREF_GENDER_FEMALE;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_GENDER, genderValue).commit();
    }
    
    // 內部ID 以 AES 加密儲存, "0" 則直接存放
    public static String getInternalID(Context context) {
        // Reads the value that saveInternalID wrote, undoing its encryption.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields "0", which skips decryption and is returned unchanged. Any other
        // stored value is passed to AES.DecryptAES, as it is expected to be the output
        // saveInternalID produced.
        String encodeInternalID = preferences.getString(PREF_INTERNALID, "0");
        if (!encodeInternalID.equals("0")) {
            encodeInternalID = AES.DecryptAES(encodeInternalID);
        }
        return encodeInternalID;
    }
    
    public static void saveInternalID(Context context, String internalID) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The last-login id is written first, so after this call both keys hold the same id. The
        // two writes are separate commits, not one atomic update.
        saveLastLoginInternalID(context, internalID);
        // equals is called on the argument, so internalID must not be null. "0" is kept as plain
        // text so the getter can recognise it without decrypting.
        if (internalID.equals("0")) {
            preferences.edit().putString(PREF_INTERNALID, internalID).commit();
        } else {
            preferences.edit().putString(PREF_INTERNALID, AES.EncryptAES(internalID)).commit();
        }
    }
    
    public static String getLastLoginInternalID(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Mirrors getInternalID: a missing key returns "0", and any other stored text is
        // decrypted.
        String encodeInternalID = preferences.getString(PREF_LASTLOGININTERNALID, "0");
        if (!encodeInternalID.equals("0")) {
            encodeInternalID = AES.DecryptAES(encodeInternalID);
        }
        return encodeInternalID;
    }
    
    /**
     * Also reached through saveInternalID, but it can be called alone to change the last-login id
     * without touching the current one.
     */
    public static void saveLastLoginInternalID(Context context, String internalID) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (internalID.equals("0")) {
            preferences.edit().putString(PREF_LASTLOGININTERNALID, internalID).commit();
        } else {
            preferences.edit().putString(PREF_LASTLOGININTERNALID, AES.EncryptAES(internalID)).commit();
        }
    }
    
    public static String getServerName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_SERVERNAME, null);
    }
    
    public static void saveServerName(Context context, String serverName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_SERVERNAME, serverName).commit();
    }
    
    public static String getServerCode2(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_SERVERCODE2, null);
    }
    
    public static void saveServerCode2(Context context, String serverCode2) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_SERVERCODE2, serverCode2).commit();
    }
    
    // 記錄遊戲支援幣別
    public static String getPayCurrency(Context context) {
        // Stored as free text with no check against a list of currencies; null means it was never
        // saved.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_PAY_CURRENCY, null);
    }
    
    public static void savePayCurrency(Context context, String currency) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_PAY_CURRENCY, currency).commit();
    }
    
    // 紀錄遊戲內虛寶金幣的兌換率
    public static String getPayRate(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_PAY_RATE, null);
    }
    
    public static void savePayRate(Context context, String rate) {
        // The rate is stored as a string. Callers parse it themselves, and the getter returns null
        // when it was never saved.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_PAY_RATE, rate).commit();
    }
    
    public static String getEmail(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_EMAIL, null);
    }
    
    public static void saveEmail(Context context, String email) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_EMAIL, email).commit();
    }
    
    public static String getServerCode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike most getters, this one defaults to the empty string, so an unsaved server code
        // never comes back as null.
        return preferences.getString(PREF_SERVERCODE, "");
    }
    
    public static void saveServerCode(Context context, String serverCode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_SERVERCODE, serverCode).commit();
    }
    
    // 取得referer
    public static String getReferer(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_REFERER, null);
    }
    
    // 儲存referer
    public static void saveReferer(Context context, String referer) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_REFERER, referer).commit();
    }
    
    public static String getCity(Context context) {
        // Written only by saveAddress in this class, together with district and address.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_CITY, null);
    }
    
    public static String getDistrict(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_DISTRICT, null);
    }
    
    public static String getAddress(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_ADDRESS, null);
    }
    
    /**
     * All three values go into one editor and one commit, so city, district and address are stored
     * together; each is read back by its own getter.
     */
    public static void saveAddress(Context context, String city, String district, String address) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_CITY, city).putString(PREF_DISTRICT, district).putString(PREF_ADDRESS, address)
                .commit();
    }
    
    public static String getPhoneNumber(Context context) {
        // Prefers the saved number. Only when that is null or empty does it ask TelephonyManager
        // for the line-1 number, and that fallback is returned without being saved.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String phone = preferences.getString(PREF_PHONE_NUMBER, null);
        if (TextUtils.isEmpty(phone)) {
            TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phone = phoneMgr.getLine1Number();
            // Turns an international +886 number into local form by swapping the prefix for 0, so
            // "+886912345678" becomes "0912345678". Other prefixes, and a null or empty result
            // from the device, pass through unchanged.
            if (!TextUtils.isEmpty(phone) && phone.startsWith("+886")) {
                phone = "0" + phone.substring("+886".length());
            }
        }
        
        return phone;
    }
    
    public static void savePhoneNumber(Context context, String phone) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_PHONE_NUMBER, phone).commit();
    }
    
    // facebook
    public static String getFacebookAppId(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(PREF_FB_APPID, null);
    }
    
    public static void saveFacebookAppId(Context context, String appId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(PREF_FB_APPID, appId).commit();
    }
    
    public static String getGoogleInAppId(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(PREF_GOOGLE_INAPP_ID, null);
    }
    
    public static void saveGoogleInAppId(Context context, String appId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(PREF_GOOGLE_INAPP_ID, appId).commit();
    }
    
    public static String getAppId(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Whatever string was saved is returned; saveAppId takes it as a package name, but nothing
        // here checks it.
        return pref.getString(PREF_APPID, null);
    }
    
    /**
     * Whatever string is passed here is what getAppId later returns.
     */
    public static void saveAppId(Context context, String packageName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(PREF_APPID, packageName).commit();
    }
    
    public static String getApiURL(Context context) {
        return "";
    }
    
    public static final Intent getGooglePlayIntent(Context context, String packageName, String source, String medium) {
        String param = "?id=" + packageName;
        // The referrer is added only when both source and medium are non-empty. With package
        // "com.a.b", source "fb" and medium "ad", the query becomes
        // "?id=com.a.b&referrer=utm_source%3Dfb%26utm_medium%3Dad". The escaped %3D and %26 keep =
        // and & inside the single referrer value.
        if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(medium)) {
            param = param +
                    "&referrer=utm_source%3D" +
                    source +
                    "%26utm_medium%3D" +
                    medium;
        }
        
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets the caller start this intent from a non-Activity context
        // such as the application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse("market://details" + param));
        // resolveActivity with no flags only checks whether some activity would accept the intent;
        // nothing is started here.
        ResolveInfo info = context.getPackageManager().resolveActivity(i, 0);
        if (info != null) {
            return i;
        } else {
            // 沒有可處理 market:// 的程式時改用網頁版商店
            i = new Intent(Intent.ACTION_VIEW);
            // The fallback intent is built anew, so it gets the flag again before the https data
            // is set.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("https://play.google.com/store/apps/details" + param));
            return i;
        }
    }
    
    // extra information
    public static String getExtraInfo(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to the empty string rather than null.
        return preferences.getString(PREF_EXTRA_INFO, "");
    }
    
    public static void saveExtraInfo(Context context, String extraInfo) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_EXTRA_INFO, extraInfo).commit();
    }
    
    // gamesocial id
    public static String getGsId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_GSID, null);
    }
    
    public static void saveGsId(Context context, String gsid) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_GSID, gsid).commit();
    }
    
    // google play payment info
    public static String getGooglePaymentInfo(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_GOOGLEPAYMENT_INFO, null);
    }
    
    /**
     * Writes under PREF_GOOGLEPAYMENT_INFO, the key that getGooglePaymentInfo reads.
     */
    public static void saveGooglePayemtnInfo(Context context, String payment) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_GOOGLEPAYMENT_INFO, payment).commit();
    }
    
    // item id
    public static String getItemID(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_ITEM_ID, null);
    }
    
    public static void saveItemID(Context context, String itemid) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_ITEM_ID, itemid).commit();
    }
    
    // get login success token
    public static String getLoginToken(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null until saveLoginToken runs. No method here removes the key, so the token
        // stays until it is overwritten.
        return preferences.getString(PREF_LOGIN_TOKEN, null);
    }
    
    public static void saveLoginToken(Context context, String loginToken) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // putString with a null value acts like a removal, so saving null makes the getter return
        // its default again; the same holds for the other string savers.
        preferences.edit().putString(PREF_LOGIN_TOKEN, loginToken).commit();
    }
    
    public static String getRegId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_REG_ID, null);
    }
    
    public static void saveRegId(Context context, String regid) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_REG_ID, regid).commit();
    }
    
    /**
     * 取得CPA狀態
     * 
     * @param context
     * @return 已記錄為true,預設為false
     */
    public static boolean getCpaStatus(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(PREF_CPA_DONE, false);
    }
    
    public static void saveCpaStatus(Context context, boolean isCpaDone){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(PREF_CPA_DONE, isCpaDone).commit();
    }
    
    /**
     * 記錄widget是否顯示
     * 
     * @param context
     * @return 顯示true not true
     */
    public static boolean getIsShowWidget(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when no value was ever saved.
        return preferences.getBoolean(PREF_IS_SHOW_WIDGET, false);
    }
    
    public static void saveIsShowWidget(Context context, boolean show) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(PREF_IS_SHOW_WIDGET, show).commit();
    }
    
    /**
     * 紀錄登入的web URL
     */
    public static String getLoginWebUrl(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_LOGIN_WEB_URL, null);
    }
    
    public static void saveLoginWebUrl(Context context, String url) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_LOGIN_WEB_URL, url).commit();
    }
    
    /**
     * 記錄登入後的accessKey
     */
    public static String getAccessKey(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored under PREF_ACCESS_KEY, whose string is "sessionKey". Keep that string unchanged,
        // or keys saved earlier are no longer found.
        return preferences.getString(PREF_ACCESS_KEY, null);
    }
    
    public static void saveAccessKey(Context context, String accessKey) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(PREF_ACCESS_KEY, accessKey).commit();
    }
    
    public static boolean getIsFirstLogin(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	// Defaults to true, so a fresh install counts as a first login until saveIsFirstLogin
    	// stores false.
    	return pref.getBoolean(PREF_FIRST_LOGIN, true);
    }
	
	public static void saveIsFirstLogin(Context context,boolean flag){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	pref.edit().putBoolean(PREF_FIRST_LOGIN, flag).commit();
    }
     
}
