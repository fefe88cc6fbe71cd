/*
 * Tests Facebook and Google sign-in from the login screen that DornetorSDK.login opens. It checks
 * which server call each makes (fbauth or gauth) and with what parameters. It also checks that a
 * Google account pick shown across a background and foreground cycle sends only one request, and
 * that a cancelled Facebook result shows a single toast. Whether Facebook reports a signed-in user
 * is set through Session.setHostUser, which is cleared after each test. assertLoggedIn checks the
 * listener response, the PlayerID and the activity result.
 */
package com.dornetor.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

public class SocialLoginTest extends SdkTestBase {

	@After
	public void signOutHost() {
		// The host user and the active session are static, so they are cleared to start the next
		// test signed out.
		Session.setHostUser(null, null);
		Session.getActiveSession().closeAndClearTokenInformation();
	}

	@Test
	public void facebookLoginGoesBackWithoutUserAndSendsTheHostUser() throws Exception {
		DornetorSdkActivity sdk = openLogin();
		view(sdk, "dornetor_facebook_login_button").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FragmentManager fm = sdk.getSupportFragmentManager();
		assertNull(fm.findFragmentByTag("FacebookAuthFragment"));
		assertTrue(fm.findFragmentByTag("DornetorLoginFragment").isVisible());
		// With no host user, the click leaves the Facebook screen and shows the login fragment
		// again, with no fbauth call.
		assertFalse(called("fbauth/"));

		Session.setHostUser(new JSONObject().put("id", "fb42").put("email", "fb42@example.com")
				.put("name", "Fb User").put("gender", "female"), "fb-token");
		view(sdk, "dornetor_facebook_login_button").performClick();
		assertLoggedIn(sdk);
		ApiServer.Call call = lastCall("fbauth/hero101.do");
		assertEquals("fb42", call.params.get("fbUserId"));
		assertEquals("fb42@example.com", call.params.get("email"));
		// The host user's "female" gender is sent as "F".
		assertEquals("F", call.params.get("gender"));
		assertEquals("fb-token", call.params.get("accessToken"));
	}

	@Test
	public void googleLoginWithOneAccountGoesStraightOn() {
		addGoogleAccounts("one@gmail.com");
		DornetorSdkActivity sdk = openLogin();
		view(sdk, "dornetor_google_login_button").performClick();
		// With a single Google account, no picker list is shown, and gauth is called with that
		// account's email.
		assertLoggedIn(sdk);
		assertEquals("one@gmail.com", lastCall("gauth/hero101.do").params.get("email"));
	}

	@Test
	public void googleLoginWithSeveralAccountsRunsThePickOnce() {
		addGoogleAccounts("a@gmail.com", "b@gmail.com");
		DornetorSDK.login(game, listener);
		// setUpNext keeps the controller, so the test can drive the activity through pause, stop
		// and resume.
		ActivityController<DornetorSdkActivity> controller = setUpNext(game, DornetorSdkActivity.class);
		DornetorSdkActivity sdk = controller.get();
		view(sdk, "dornetor_google_login_button").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The app goes to the background and back while the list is shown.
		controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
		ListView list = (ListView) view(sdk, "dornetor_googleplus_auth_list");
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getCount());
		// After the round trip, the list is still shown with both accounts, and no gauth call has
		// been made yet.
		assertFalse(called("gauth/"));

		// gauthCalls counts every call since the server started, not only this test's, so the
		// count taken here is the baseline.
		int before = gauthCalls();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertLoggedIn(sdk);
		// Two clicks give one gauth call, and it carries the second account's email.
		assertEquals(before + 1, gauthCalls());
		assertEquals("b@gmail.com", lastCall("gauth/hero101.do").params.get("email"));
	}

	@Test
	public void resultForTheFacebookScreenReachesItOnce() {
		DornetorSdkActivity sdk = openLogin();
		view(sdk, "dornetor_facebook_login_button").performClick();
		// Runs the pending transaction so that the FacebookAuthFragment can be found below.
		sdk.getSupportFragmentManager().executePendingTransactions();
		// The Facebook SDK opens its login page through the fragment; the user backs out of it.
		Intent page = new Intent("com.facebook.LOGIN");
		// Started from the fragment, so the result delivered to the activity is routed back to
		// that fragment.
		sdk.getSupportFragmentManager().findFragmentByTag("FacebookAuthFragment").startActivityForResult(page, 64206);
		shadowOf(sdk).receiveResult(page, Activity.RESULT_CANCELED, null);
		// Exactly one toast shows that the cancelled result was handled only once.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("取消登入", ShadowToast.getTextOfLatestToast());
	}

	private DornetorSdkActivity openLogin() {
		DornetorSDK.login(game, listener);
		return startNext(game, DornetorSdkActivity.class);
	}

	private void addGoogleAccounts(String... names) {
		for (String name : names) {
			shadowOf(AccountManager.get(game)).addAccount(new Account(name, "com.google"));
		}
	}

	private static int gauthCalls() {
		return (int) server.calls().stream().filter(c -> c.path.startsWith("/gauth/")).count();
	}

	private void assertLoggedIn(DornetorSdkActivity sdk) {
		waitFor("login result", () -> !responses.isEmpty());
		assertEquals(DornetorSDK.RESULT_OK, responses.get(0)[0]);
		// The PlayerID is "P" plus the saved internal id plus "-1"; for an internal id of 10001 it
		// is "P10001-1".
		assertEquals("P" + SDKUtils.getInternalID(sdk) + "-1", ((Intent) responses.get(0)[1]).getStringExtra("PlayerID"));
		assertEquals(DornetorSDK.RESULT_OK, shadowOf(sdk).getResultCode());
		assertTrue(sdk.isFinishing());
	}
}
