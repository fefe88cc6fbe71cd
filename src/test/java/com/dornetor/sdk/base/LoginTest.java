package com.dornetor.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dornetor.sdk.base.fragment.auth.AdFragment;
import com.dornetor.sdk.base.fragment.auth.DornetorLoginFragment;
import com.dornetor.sdk.pgbase.utils.ApiUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import standin.ApiServer;

public class LoginTest extends SdkTestBase {
	/**
	 * Every account in these tests uses this password; it has six letters and digits, so it passes
	 * the signup checks.
	 */
	private static final String PASSWORD = "abc123";

	/**
	 * Runs after every test, whether it passed or failed, so ad URLs, the user ID key, the
	 * Facebook host user and the player ID flag do not leak into the next test.
	 */
	@After
	public void resetStandIns() {
		server.setAdUrl(null);
		server.setPlayerAdUrl("");
		server.setUidKey("uid");
		Session.setHostUser(null, null);
		GameConsts.IS_PLAYERID_CHANGE_TO_UID = false;
	}

	@Test
	public void emailLoginReturnsThePlayerToListenerAndActivity() throws Exception {
		String id = signUp("login@dornetor.com");
		DornetorSdkActivity sdk = openLogin();
		logIn(sdk, "login@dornetor.com", PASSWORD);
		// responses gets one entry per listener call, holding the result code and the Intent.
		waitFor("login result", () -> !responses.isEmpty());

		assertTrue(called("auth/hero101.do"));
		// A plain email login goes from the auth call straight to the player lookup for the new
		// account, with no gsls/ call.
		assertFalse(called("gsls/"));
		assertEquals(id, lastCall("qplayer/").params.get("internalId"));
		assertEquals(DornetorSDK.RESULT_OK, responses.get(0)[0]);
		Intent data = (Intent) responses.get(0)[1];
		// The player ID is P, then the internal ID, then -1. The same Intent is also set as the
		// activity's result before the activity finishes.
		assertEquals("P" + id + "-1", data.getStringExtra("PlayerID"));
		assertNotNull(data.getStringExtra("LgoinToken"));
		assertEquals(DornetorSDK.RESULT_OK, shadowOf(sdk).getResultCode());
		assertSame(data, shadowOf(sdk).getResultIntent());
		assertTrue(sdk.isFinishing());
	}

	@Test
	public void signupFromTheLoginScreenCreatesTheAccountAndLogsIn() {
		DornetorSdkActivity sdk = openSignup();
		signUpOn(sdk, "signup@dornetor.com", PASSWORD, PASSWORD);
		// Signup stops at the gender alert until a gender is picked, as the signup checks test
		// shows; male is sent as M.
		view(sdk, "dornetor_signup_male").performClick();
		view(sdk, "dornetor_signup_signup").performClick();
		waitFor("signup result", () -> !responses.isEmpty());

		ApiServer.Call rgst = lastCall("rgst/hero101.do");
		assertEquals("signup@dornetor.com", rgst.params.get("account"));
		assertEquals("M", rgst.params.get("gender"));
		assertEquals(DornetorSDK.RESULT_OK, responses.get(0)[0]);
		// The player ID is built from the internal ID that signup saved, so the test reads that ID
		// back rather than knowing it in advance.
		String id = SDKUtils.getInternalID(sdk);
		assertEquals("P" + id + "-1", ((Intent) responses.get(0)[1]).getStringExtra("PlayerID"));
	}

	@Test
	public void pickingAGameServerReturnsIt() throws Exception {
		// With the server flag on, login leads to the server list instead of finishing.
		GameConsts.IS_SERVER_CONTROL_BY_OURSELF = true;
		GameConsts.IS_PLAYERID_CHANGE_TO_UID = true;
		String id = signUp("server@dornetor.com");
		// The account last played on server 2, so the list starts with it as header.
		ApiUtils.callApi(game, "qplayer/hero101.do", Arrays.asList(Pair.create("internalId", id), Pair.create("serverId", "2")));
		DornetorSdkActivity sdk = openLogin();
		logIn(sdk, "server@dornetor.com", PASSWORD);
		waitFor("server list", () -> servers(sdk) != null && servers(sdk).getAdapter() != null);

		ListView list = servers(sdk);
		// Row 0 is the last-server header, so there are four rows in all, and row 3 picks the
		// third server.
		assertEquals(4, list.getAdapter().getCount());
		TextView header = list.getAdapter().getView(0, null, list).findViewById(R.id.dornetor_auth_server_list_last_server);
		assertEquals("伺服器2", header.getText().toString());
		// performItemClick needs a row view, so one is built through the adapter just as the list
		// would build it.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 0);
		waitFor("server result", () -> !responses.isEmpty());

		assertEquals("3", lastCall("qplayer/").params.get("serverId"));
		assertEquals(DornetorSDK.RESULT_OK, responses.get(0)[0]);
		Intent data = (Intent) responses.get(0)[1];
		assertEquals("s3", data.getStringExtra("ServerID"));
		assertEquals("伺服器3", data.getStringExtra("ServerName"));
		assertEquals("203.0.113.0", data.getStringExtra("ServerIp"));
		assertEquals("gamesv3.host.example", data.getStringExtra("ServerDomain"));
		assertEquals("U" + id, data.getStringExtra("UserID"));
		assertEquals("dornetor", data.getStringExtra("siteCode"));
		assertEquals("hero101", data.getStringExtra("gameCode"));
		// ck is checked only for its shape: 32 word characters, as an MD5 hex string has.
		assertTrue(data.getStringExtra("ck"), data.getStringExtra("ck").matches("\\w{32}"));
	}

	@Test
	public void adPageAfterLoginGoesOnToThePlayerWhenClosed() throws Exception {
		signUp("ad@dornetor.com");
		String url = game.getString(R.string.dornetor_api_url) + "ad";
		server.setAdUrl(url);
		DornetorSdkActivity sdk = openLogin();
		logIn(sdk, "ad@dornetor.com", PASSWORD);
		waitFor("ad page", () -> sdk.getSupportFragmentManager().findFragmentByTag(AdFragment.class.getSimpleName()) != null);

		assertEquals(url, shadowOf((WebView) view(sdk, "dornetor_ad_webview")).getLastLoadedUrl());
		assertFalse(called("qplayer/"));
		// Closing the ad continues the flow: the activity stays open until the lookup answers and
		// the result is delivered.
		view(sdk, "dornetor_ad_close").performClick();
		assertFalse(sdk.isFinishing());
		waitFor("login result", () -> !responses.isEmpty());
		assertTrue(called("qplayer/"));
		assertEquals(DornetorSDK.RESULT_OK, responses.get(0)[0]);
		assertTrue(sdk.isFinishing());
		assertEquals(DornetorSDK.RESULT_OK, shadowOf(sdk).getResultCode());
		assertEquals(((Intent) responses.get(0)[1]).getStringExtra("PlayerID"), shadowOf(sdk).getResultIntent().getStringExtra("PlayerID"));
	}

	@Test
	public void adPageFromThePlayerLookupAndTheOtherUserIdKey() throws Exception {
		GameConsts.IS_PLAYERID_CHANGE_TO_UID = true;
		String id = signUp("playerad@dornetor.com");
		// Saved login state lets directLogin skip the login screen, so here the ad comes from the
		// player lookup's answer rather than from the login's.
		SDKUtils.saveIsFirstLogin(game, false);
		SDKUtils.saveInternalID(game, id);
		String url = game.getString(R.string.dornetor_api_url) + "ad";
		server.setPlayerAdUrl(url);
		server.setUidKey("userID");
		DornetorSDK.directLogin(game, listener);
		DornetorSdkActivity sdk = startNext(game, DornetorSdkActivity.class);
		waitFor("ad page", () -> sdk.getSupportFragmentManager().findFragmentByTag(AdFragment.class.getSimpleName()) != null);
		assertEquals(url, shadowOf((WebView) view(sdk, "dornetor_ad_webview")).getLastLoadedUrl());
		assertTrue(responses.isEmpty());

		// Cleared before the ad is closed, so the next lookup answers without an ad and the flow
		// can finish.
		server.setPlayerAdUrl("");
		view(sdk, "dornetor_ad_close").performClick();
		waitFor("login result", () -> !responses.isEmpty());
		// With the UID flag on, the player ID is U followed by the internal ID.
		assertEquals("U" + id, ((Intent) responses.get(0)[1]).getStringExtra("PlayerID"));
	}

	@Test
	public void loginAnsweredAfterTheScreenIsLeftGoesNoFurther() throws Exception {
		signUp("left@dornetor.com");
		DornetorSDK.login(game, listener);
		ActivityController<DornetorSdkActivity> sdk = setUpNext(game, DornetorSdkActivity.class);
		// The stand-in answers one call at a time, so holding it keeps the login unanswered until
		// the screen is gone.
		synchronized (server) {
			logIn(sdk.get(), "left@dornetor.com", PASSWORD);
			sdk.get().onBackPressed();
			// The activity is destroyed completely while the call is still held.
			sdk.pause().stop().destroy();
		}
		// The login event being logged shows the answer has arrived. After that nothing further
		// may happen: no player lookup and no listener call.
		waitFor("login answer", () -> flurryLogged("login_login_dornetor"));
		assertFalse(called("qplayer/"));
		assertTrue(responses.isEmpty());
	}

	@Test
	public void directLoginSignsOutOnceThenSkipsTheLoginScreen() throws Exception {
		signUp("direct@dornetor.com");
		// The first direct login has no saved login yet. The SDK marks first login as done, signs
		// out at the server and shows the login screen.
		DornetorSDK.directLogin(game, listener);
		assertFalse(SDKUtils.getIsFirstLogin(game));
		ActivityController<DornetorSdkActivity> first = setUpNext(game, DornetorSdkActivity.class);
		waitFor("sign out", () -> called("logout/"));
		// Kept so the test can later show that the second run made no new sign-out call.
		ApiServer.Call logout = lastCall("logout/");
		assertNotNull(loginScreen(first.get()));
		logIn(first.get(), "direct@dornetor.com", PASSWORD);
		waitFor("first login", () -> !responses.isEmpty());
		first.pause().stop().destroy();

		DornetorSDK.directLogin(game, listener);
		DornetorSdkActivity second = startNext(game, DornetorSdkActivity.class);
		// The second run shows no login screen and logs in with the saved internal ID.
		assertNull(loginScreen(second));
		waitFor("direct login", () -> responses.size() == 2);
		assertEquals(DornetorSDK.RESULT_OK, responses.get(1)[0]);
		assertEquals(SDKUtils.getInternalID(game), lastCall("qplayer/").params.get("internalId"));
		assertSame(logout, lastCall("logout/"));
	}

	@Test
	public void signOutClearsTheLastLoginAndClosesFacebook() throws Exception {
		// Saved login state and an open Facebook session are set up first, so that signing out has
		// something to clear.
		SDKUtils.saveInternalID(game, "10001");
		SDKUtils.saveServerCode(game, "2");
		Session.setHostUser(new JSONObject().put("id", "fb1"), "fb-token");
		Session.openActiveSession(game, null, true, null, null);
		// Runs the session's queued main-thread work so the session reports itself as opened.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Session.getActiveSession().isOpened());

		DornetorSDK.logoutForDirectLogin(game);
		// The last login ID resets to the text 0 and the server code to an empty string.
		assertEquals("0", SDKUtils.getLastLoginInternalID(game));
		assertEquals("", SDKUtils.getServerCode(game));
		assertTrue(Session.getActiveSession().isClosed());
		// The server sign-out runs asynchronously, so the test waits for it; it carries the ID
		// that was saved before the clearing.
		waitFor("sign out", () -> called("logout/"));
		assertEquals("10001", lastCall("logout/").params.get("internalId"));
	}

	@Test
	public void loginShowsTheLogoForTwoSeconds() {
		DornetorSdkActivity sdk = openLogin();
		long start = SystemClock.uptimeMillis();
		DornetorLogoActivity logo = startNext(sdk, DornetorLogoActivity.class);
		ViewGroup root = (ViewGroup) ((ViewGroup) logo.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.dornetor_logo, shadowOf(((ImageView) root.getChildAt(0)).getDrawable()).getCreatedFromResId());

		// Starting the activity moves Robolectric's clock a little, so the 2 s count from the start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 1999 - SystemClock.uptimeMillis()));
		// For example, start 1000 and a clock at 1010 after starting give an idle of 1989 ms,
		// reaching 2999. The logo is still up there, and one more millisecond reaches 3000,
		// exactly two seconds.
		assertFalse(logo.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(logo.isFinishing());
	}

	@Test
	public void loginChecksInOrderThenShowsTheRefusal() throws Exception {
		signUp("checks@dornetor.com");
		DornetorSdkActivity sdk = openLogin();
		// Each row holds an account, a password and the expected alert. The checks run in this
		// order: account empty, email form, password empty, password characters. Every row also
		// breaks a later rule, which shows that only the first failure is reported.
		String[][] cases = {
				{"", "a b", "請輸入帳號"},
				{"bad", "", "Email 格式錯誤"},
				{"checks@dornetor.com", "", "請輸入密碼"},
				{"checks@dornetor.com", "a b", "密碼格式錯誤, 僅能輸入大小寫英文和數字"}};
		for (String[] c : cases) {
			logIn(sdk, c[0], c[1]);
			assertEquals(c[2], text(sdk, "dornetor_login_alert"));
		}
		// None of these local failures reaches the server.
		assertFalse(called("auth/"));

		logIn(sdk, "checks@dornetor.com", "wrong123");
		waitFor("refusal", () -> text(sdk, "dornetor_login_alert").startsWith("("));
		assertEquals("(301) 帳號或密碼錯誤", text(sdk, "dornetor_login_alert"));
		assertTrue(responses.isEmpty());
		assertFalse(sdk.isFinishing());
	}

	@Test
	public void signupChecksInOrderThenShowsTheRefusal() throws Exception {
		signUp("taken@dornetor.com");
		ApiServer.Call setup = lastCall("rgst/");
		DornetorSdkActivity sdk = openSignup();
		String taken = "taken@dornetor.com";
		// Same idea for signup. The rows break, in order, the account, the email form, each
		// password field, the match, the six-character minimum, the allowed characters and then
		// gender. Passwords a! and b! break the match before the length check is reached.
		String[][] cases = {
				{"", "a!", "b!", "請輸入帳號"},
				{"bad", "", "", "Email 格式錯誤"},
				{taken, "", "b!", "請輸入密碼"},
				{taken, "a!", "", "請再次輸入密碼"},
				{taken, "a!", "b!", "密碼不一致, 請重新輸入"},
				{taken, "a!", "a!", "密碼至少需要 6 字, 請重新輸入"},
				{taken, "abcde!", "abcde!", "密碼格式錯誤, 僅能輸入大小寫英文和數字"},
				{taken, PASSWORD, PASSWORD, "請選擇性別"}};
		for (String[] c : cases) {
			signUpOn(sdk, c[0], c[1], c[2]);
			view(sdk, "dornetor_signup_signup").performClick();
			assertEquals(c[3], text(sdk, "dornetor_signup_alert"));
		}
		// Still the setup call, so no local failure reached the server.
		assertSame(setup, lastCall("rgst/"));

		view(sdk, "dornetor_signup_female").performClick();
		view(sdk, "dornetor_signup_signup").performClick();
		waitFor("refusal", () -> text(sdk, "dornetor_signup_alert").startsWith("("));
		assertEquals("(402) 帳號已存在", text(sdk, "dornetor_signup_alert"));
		assertEquals("F", lastCall("rgst/").params.get("gender"));
		assertTrue(responses.isEmpty());
	}

	/** Test setup: creates the account at the stand-in, as another device would; returns its internal ID. */
	private String signUp(String account) throws Exception {
		// Uses the same register path and parameters that the signup screen sends.
		String answer = ApiUtils.callApi(game, "rgst/hero101.do", Arrays.asList(Pair.create("account", account),
				Pair.create("password", PASSWORD), Pair.create("gender", "M")));
		return new JSONObject(answer).getString("internalId");
	}

	private DornetorSdkActivity openLogin() {
		DornetorSDK.login(game, listener);
		return startNext(game, DornetorSdkActivity.class);
	}

	private DornetorSdkActivity openSignup() {
		DornetorSdkActivity sdk = openLogin();
		view(sdk, "dornetor_login_signup").performClick();
		// Runs the queued fragment switch so the signup views exist before the test fills them.
		shadowOf(Looper.getMainLooper()).idle();
		return sdk;
	}

	private static void logIn(Activity sdk, String account, String password) {
		((TextView) view(sdk, "dornetor_login_account")).setText(account);
		((TextView) view(sdk, "dornetor_login_password")).setText(password);
		view(sdk, "dornetor_login_login").performClick();
	}

	private static void signUpOn(Activity sdk, String account, String password, String again) {
		((TextView) view(sdk, "dornetor_signup_account")).setText(account);
		((TextView) view(sdk, "dornetor_signup_password")).setText(password);
		((TextView) view(sdk, "dornetor_signup_password2")).setText(again);
	}

	private static Fragment loginScreen(DornetorSdkActivity sdk) {
		// Fragments are tagged with their simple class name, so null means the login screen was
		// never shown.
		return sdk.getSupportFragmentManager().findFragmentByTag(DornetorLoginFragment.class.getSimpleName());
	}

	private static ListView servers(Activity sdk) {
		return sdk.findViewById(R.id.dornetor_auth_server_list);
	}
}
