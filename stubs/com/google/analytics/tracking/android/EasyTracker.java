/** Stand-in for Google Analytics v3's EasyTracker (not served by any registry): each call is only logged. */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class EasyTracker {

	private static final String TAG = "GoogleAnalytics";
	private static final EasyTracker INSTANCE = new EasyTracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	public void send(Map<String, String> params) {
		Log.d(TAG, "send " + params);
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity);
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity);
	}
}
