/** Stand-in for the Flurry Analytics SDK's FlurryAgent (not served by any registry): each call is only logged. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "Flurry";

	private FlurryAgent() {
	}

	public static void init(Context context, String apiKey) {
		Log.d(TAG, "init " + apiKey);
	}

	public static void logEvent(String eventName) {
		Log.d(TAG, "logEvent " + eventName);
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		Log.d(TAG, "logEvent " + eventName + " " + parameters);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession " + context + " " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession " + context);
	}
}
