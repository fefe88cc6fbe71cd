/*
 * Tests the work DornetorSdkActivity starts when it opens: registering a push id and sending it to
 * createUser, fetching the in-app key only when none is saved, and the fb_share page. Each test
 * opens the activity through DornetorSDK.login or an intent with a Page extra. It then waits on
 * the calls recorded by the API server.
 */
package com.dornetor.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.dornetor.sdk.pgbase.utils.SDKUtils;

import org.junit.Test;

import standin.ApiServer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SdkActivityTest extends SdkTestBase {
	/**
	 * lastCall matches paths by prefix, so this matches createUser however it is extended.
	 */
	private static final String CREATE_USER = "m/gcmuser/v1/createUser";

	@Test
	public void openingSavesAndSendsThePushId() {
		DornetorSDK.login(game, listener);
		startNext(game, DornetorSdkActivity.class);
		waitFor("createUser", () -> called(CREATE_USER));
		String regId = SDKUtils.getRegId(game);
		// The push id is saved locally before it is sent.
		assertFalse(TextUtils.isEmpty(regId));
		ApiServer.Call call = lastCall(CREATE_USER);
		assertEquals(regId, call.params.get("registerId"));
		// The request also carries the game code, the same one that appears in the qgpkey and auth
		// paths.
		assertEquals("hero101", call.params.get("gamecode"));
	}

	@Test
	public void openingAsksTheInAppKeyOnlyWhenNoneIsSaved() {
		SDKUtils.saveGoogleInAppId(game, "saved-key");
		DornetorSDK.login(game, listener);
		startNext(game, DornetorSdkActivity.class);
		// The tasks run one after another, and push registration is queued after the key's task.
		waitFor("createUser", () -> called(CREATE_USER));
		// Because createUser has already run, the key step is past, and it made no qgpkey call.
		assertFalse(called("qgpkey/"));
		assertEquals("saved-key", SDKUtils.getGoogleInAppId(game));

		SDKUtils.saveGoogleInAppId(game, null);
		// Reset as startGame does before each test, so that login opens the SDK activity again.
		DornetorSDK.IS_LOGIN = false;
		DornetorSDK.login(game, listener);
		startNext(game, DornetorSdkActivity.class);
		waitFor("in-app key", () -> SDKUtils.getGoogleInAppId(game) != null);
		assertTrue(called("qgpkey/hero101.do"));
		// The key saved is the value the server returned, stored as is.
		assertEquals("aGVybzEwMS1nb29nbGUtYXBw", SDKUtils.getGoogleInAppId(game));
	}

	@Test
	public void facebookSharePageSharesOrAsksForTheApp() {
		DornetorSdkActivity sdk = share();
		// With no Facebook app installed, the share page shows a toast and finishes without
		// starting anything.
		assertEquals("請安裝Facabook app並登入後再次嘗試", ShadowToast.getTextOfLatestToast());
		assertTrue(sdk.isFinishing());
		assertNull(shadowOf(sdk).getNextStartedActivity());
		// Lets the first activity's createUser call finish before the second activity is opened.
		waitFor("createUser", () -> called(CREATE_USER));

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		// After this, the package manager reports the Facebook app as installed.
		shadowOf(game.getPackageManager()).installPackage(facebook);
		sdk = share();
		assertFalse(sdk.isFinishing());
		Intent shared = shadowOf(sdk).getNextStartedActivity();
		// The share intent targets that package and maps shareName, shareDescription, shareURL and
		// sharePhoto to name, description, link and picture.
		assertEquals("com.facebook.katana", shared.getPackage());
		assertEquals("Title", shared.getStringExtra("name"));
		assertEquals("About", shared.getStringExtra("description"));
		assertEquals("http://example.com/page", shared.getStringExtra("link"));
		assertEquals("http://example.com/p.png", shared.getStringExtra("picture"));
	}

	/**
	 * Builds the activity straight from an intent with Page "fb_share", so the game activity is
	 * not involved.
	 */
	private DornetorSdkActivity share() {
		Intent intent = new Intent(game, DornetorSdkActivity.class).putExtra("Page", "fb_share")
				.putExtra("shareName", "Title").putExtra("shareDescription", "About")
				.putExtra("shareURL", "http://example.com/page").putExtra("sharePhoto", "http://example.com/p.png");
		return Robolectric.buildActivity(DornetorSdkActivity.class, intent).setup().get();
	}
}
