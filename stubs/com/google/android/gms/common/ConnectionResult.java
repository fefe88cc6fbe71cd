/** Stand-in for Google Play services' ConnectionResult (not served by any registry): no failure ever has a resolution. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("no resolution");
	}
}
