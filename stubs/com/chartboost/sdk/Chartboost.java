/** Stand-in for the Chartboost SDK's Chartboost (not served by any registry): each call is only logged. */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public final class Chartboost {

	private static final String TAG = "Chartboost";

	private Chartboost() {
	}

	/**
	 * Only logs here, whereas the Chartboost SDK initialises itself with this app id and
	 * signature.
	 */
	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		Log.d(TAG, "startWithAppId " + activity + " " + appId + " " + appSignature);
	}

	public static void onCreate(Activity activity) {
		Log.d(TAG, "onCreate " + activity);
	}

	public static void onStart(Activity activity) {
		Log.d(TAG, "onStart " + activity);
	}

	public static void onResume(Activity activity) {
		Log.d(TAG, "onResume " + activity);
	}

	public static void onPause(Activity activity) {
		Log.d(TAG, "onPause " + activity);
	}

	public static void onStop(Activity activity) {
		Log.d(TAG, "onStop " + activity);
	}

	public static void onDestroy(Activity activity) {
		Log.d(TAG, "onDestroy " + activity);
	}
}
