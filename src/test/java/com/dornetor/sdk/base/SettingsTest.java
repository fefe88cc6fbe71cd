/*
 * Tests helpers in SDKUtils and DornetorSDK against Robolectric's package manager, telephony
 * service, preferences and broadcasts. The helpers cover the LINE share, install-referrer saving,
 * internal id storage, email and password checks, phone number lookup and the Google Play link.
 * Each test sets one input, calls the helper and checks its output.
 */
package com.dornetor.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.dornetor.sdk.pgbase.utils.SDKUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends SdkTestBase {

	@Test
	public void lineShareOpensTheChatPickerOrAsksToInstallLine() {
		DornetorSDK.line_share(game, "hi");
		// Without the LINE package, line_share only shows a toast and starts nothing.
		assertEquals("請先安裝LINE後再行使用", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).getNextStartedActivity());

		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(game.getPackageManager()).installPackage(line);
		DornetorSDK.line_share(game, "hi");
		Intent share = shadowOf(game).getNextStartedActivity();
		// Once LINE is installed, the share goes to its chat picker, with the text as EXTRA_TEXT.
		assertEquals("jp.naver.line.android/.activity.selectchat.SelectChatActivity", share.getComponent().flattenToShortString());
		assertEquals("hi", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void installReferrerIsSavedOnlyFromItsBroadcast() {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=ad", SDKUtils.getReferer(app));
		// The referrer receiver also writes a Flurry log line for the install_and_open event.
		assertTrue(ShadowLog.getLogsForTag("Flurry").stream().anyMatch(l -> l.msg.equals("logEvent install_and_open")));

		// Sent to the receiver class directly but with another action, so the saved referrer must
		// stay unchanged; the receiver therefore checks the action.
		app.sendBroadcast(new Intent("other").setClass(app, PGCampaignTrackingReceiver.class).putExtra("referrer", "x"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=ad", SDKUtils.getReferer(app));
	}

	@Test
	public void internalIdIsStoredEncryptedButZeroPlain() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game);
		SDKUtils.saveInternalID(game, "10001");
		// The default "10001" also makes the check fail if the key is missing, so this proves a
		// value is stored and that it differs from the plain id.
		assertNotEquals("10001", prefs.getString("InternalId", "10001"));
		assertEquals("10001", SDKUtils.getInternalID(game));
		// Saving also updates the last-login id, and both getters turn the stored value back into
		// "10001".
		assertEquals("10001", SDKUtils.getLastLoginInternalID(game));

		SDKUtils.saveInternalID(game, "0");
		// "0" is stored as plain text under both keys.
		assertEquals("0", prefs.getString("InternalId", null));
		assertEquals("0", prefs.getString("LastLoginInternalId", null));
		assertEquals("0", SDKUtils.getInternalID(game));
	}

	@Test
	public void emailAndPasswordRules() {
		assertTrue(SDKUtils.validateEmail("hero.one@mail.example.com"));
		// An address needs a dotted domain after the @; "hero@mail" has no dot and "hero.mail.com"
		// has no @.
		assertFalse(SDKUtils.validateEmail("hero@mail"));
		assertFalse(SDKUtils.validateEmail("hero.mail.com"));
		assertTrue(SDKUtils.validatePassword("Abc123"));
		// A space is rejected, and so is the empty string.
		assertFalse(SDKUtils.validatePassword("abc 123"));
		assertFalse(SDKUtils.validatePassword(""));
	}

	@Test
	public void phoneNumberIsTheSavedOneElseTheSimsInLocalForm() {
		ShadowTelephonyManager sim = shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE));
		sim.setLine1Number("+886912345678");
		// Taiwan numbers are turned into local form: "+886912345678" becomes "0912345678".
		assertEquals("0912345678", SDKUtils.getPhoneNumber(game));
		sim.setLine1Number("+81312345678");
		// Numbers with any other country code are returned exactly as the SIM gives them.
		assertEquals("+81312345678", SDKUtils.getPhoneNumber(game));
		SDKUtils.savePhoneNumber(game, "0911000111");
		// A saved number wins over the SIM's number.
		assertEquals("0911000111", SDKUtils.getPhoneNumber(game));
	}

	@Test
	public void googlePlayIntentUsesTheStoreAppWhenOneResolvesIt() {
		// With no store app, the web link is used, and the referrer "utm_source=a&utm_medium=b" is
		// URL-encoded into it.
		assertEquals("https://play.google.com/store/apps/details?id=pkg&referrer=utm_source%3Da%26utm_medium%3Db",
				SDKUtils.getGooglePlayIntent(game, "pkg", "a", "b").getDataString());

		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		// Once some activity resolves the market URI, that URI is returned, with no referrer.
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=pkg")), store);
		assertEquals("market://details?id=pkg", SDKUtils.getGooglePlayIntent(game, "pkg", "a", "").getDataString());
	}
}
