/** Stand-in for the AppsFlyer SDK's AppsFlyerLib (not served by any registry): each call is only logged. */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public final class AppsFlyerLib {

	private static final String TAG = "AppsFlyer";

	private AppsFlyerLib() {
	}

	public static void setAppsFlyerKey(String key) {
		Log.d(TAG, "setAppsFlyerKey " + key);
	}

	public static void sendTracking(Context context) {
		Log.d(TAG, "sendTracking " + context);
	}

	public static void setCurrencyCode(String currencyCode) {
		Log.d(TAG, "setCurrencyCode " + currencyCode);
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.d(TAG, "sendTrackingWithEvent " + eventName + " " + eventValue);
	}
}
