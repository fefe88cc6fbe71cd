/** Stand-in for the Facebook Android SDK's UiLifecycleHelper (not served by any registry): the lifecycle hooks do nothing. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/**
	 * Ignored here; the SDK passes results to the active session.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
	}
}
