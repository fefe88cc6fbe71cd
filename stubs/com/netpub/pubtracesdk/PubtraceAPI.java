/** Stand-in for the Pubtrace tracking SDK's PubtraceAPI (not served by any registry): each call is only logged. */
package com.netpub.pubtracesdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class PubtraceAPI {

	private static final String TAG = "Pubtrace";

	private PubtraceAPI() {
	}

	public static PubtraceAPI getIntance(Context context, String token) {
		Log.d(TAG, "getIntance " + token);
		return new PubtraceAPI();
	}

	public void track(String eventName) {
		Log.d(TAG, "track " + eventName);
	}

	public void track(String eventName, JSONObject properties) {
		Log.d(TAG, "track " + eventName + " " + properties);
	}
}
