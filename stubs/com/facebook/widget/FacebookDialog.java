/** Stand-in for the Facebook Android SDK's FacebookDialog (not served by any registry): sharing hands the fields to the Facebook app, if installed. */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Sharing fills the extras of an intent aimed at the Facebook app's package, and presenting starts
 * it without awaiting a result; the share check asks only whether that package is installed and
 * ignores the features.
 */
public class FacebookDialog {

	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public static class PendingCall {
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Intent intent = new Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage(FACEBOOK_PACKAGE);

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setApplicationName(String applicationName) {
			intent.putExtra("applicationName", applicationName);
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			intent.putExtra("link", link);
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			intent.putExtra("name", name);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			intent.putExtra("picture", picture);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			intent.putExtra("description", description);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, new Intent(intent));
		}
	}

	private final Activity activity;
	private final Intent intent;

	private FacebookDialog(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		try {
			context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public PendingCall present() {
		activity.startActivity(intent);
		return new PendingCall();
	}
}
