/*
 * Robolectric tests of the Unity plug-in layer over DornetorSDK. The first test launches
 * DornetorSdkActivity from a cleared SDK state and counts what it sends to Unity through
 * UnityPlayer.sentMessages; only the result of the login request adds a message. The second test
 * drives DornetorUnityPlugin the way a Unity script would. It runs init with a recording listener,
 * toggles the toolbar from another thread, and completes a Google login and a web payment, and
 * each answer must reach the listener. Both tests reset the static DornetorSDK.INITIALED so that
 * initialisation runs again.
 */
package com.dornetor.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.dornetor.sdk.base.DornetorLogoActivity;
import com.dornetor.sdk.base.DornetorSDK;
import com.dornetor.sdk.base.GameConsts;
import com.dornetor.sdk.base.SdkTestBase;
import com.dornetor.sdk.base.fragment.payment.WebViewPaymentFragment;
import com.dornetor.sdk.base.toolbar.DornetorWidgetService;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

public class UnityPluginTest extends SdkTestBase {

	@Test
	public void launcherInitialisesAndMessagesUnityOnLoginResult() {
		// Static state from earlier tests is cleared so the launcher's own start is what sets GC
		// and sends the first message.
		DornetorSDK.INITIALED = false;
		GameConsts.GC = null;
		UnityPlayer.sentMessages.clear();
		DornetorSdkActivity launcher = Robolectric.buildActivity(DornetorSdkActivity.class).setup().get();
		assertEquals("hero101", GameConsts.GC);
		assertEquals(1, UnityPlayer.sentMessages.size());
		// Launch sends exactly one message: object DornetorSdk, method onTest, argument
		// loginResult.
		assertArrayEquals(new String[] {"DornetorSdk", "onTest", "loginResult"}, UnityPlayer.sentMessages.get(0));

		DornetorSDK.login(launcher, null);
		// Replays the login request's result with PlayerID and LgoinToken extras; that adds the
		// second message.
		Intent login = shadowOf(launcher).getNextStartedActivityForResult().intent;
		Intent data = new Intent().putExtra("PlayerID", "P1").putExtra("LgoinToken", "T1");
		shadowOf(launcher).receiveResult(login, Activity.RESULT_OK, data);
		assertEquals(2, UnityPlayer.sentMessages.size());

		Intent other = new Intent(launcher, DornetorLogoActivity.class);
		// A result for another request code (300) with the same data is ignored, so the count
		// stays at 2.
		launcher.startActivityForResult(other, 300);
		shadowOf(launcher).receiveResult(other, Activity.RESULT_OK, data);
		assertEquals(2, UnityPlayer.sentMessages.size());
	}

	@Test
	public void pluginLogsInBuysAndTogglesToolbar() throws Exception {
		final List<Object> got = new ArrayList<Object>();
		Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Reset after the Unity activity is set up, so init performs SDK initialisation again,
		// which the next two asserts observe.
		DornetorSDK.INITIALED = false;
		DornetorUnityPlugin plugin = new DornetorUnityPlugin();
		plugin.init(unity, new DornetorEventListener() {
			public void onLoginResponse(int code, String playerID, String token) {
				got.add(code + " " + playerID + " " + token);
			}

			public void onPurchaseResponse(Boolean result) {
				got.add(result);
			}
		});
		assertTrue(DornetorSDK.INITIALED);
		// init also starts the toolbar service.
		assertEquals(DornetorWidgetService.class.getName(), shadowOf(unity).getNextStartedService().getComponent().getClassName());

		// Built without the started intent; create() alone puts the button in the window manager.
		ServiceController<DornetorWidgetService> toolbar = Robolectric.buildService(DornetorWidgetService.class).create();
		ShadowWindowManagerImpl windows = Shadow.extract(toolbar.get().getSystemService(Context.WINDOW_SERVICE));
		View button = windows.getViews().get(windows.getViews().size() - 1);
		// Unity calls from its own script thread
		FutureTask<Void> unityCall = new FutureTask<Void>(() -> plugin.setPgToolActive(false), null);
		new Thread(unityCall).start();
		unityCall.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, button.getVisibility());
		// Called on the test thread, the show takes effect without idling.
		plugin.setPgToolActive(true);
		assertEquals(View.VISIBLE, button.getVisibility());
		toolbar.destroy();

		// A Google account on the device lets the SDK's Google login button complete.
		shadowOf(AccountManager.get(unity)).addAccount(new Account("hero@gmail.com", "com.google"));
		plugin.login();
		Activity sdk = startNext(unity, com.dornetor.sdk.base.DornetorSdkActivity.class);
		view(sdk, "dornetor_google_login_button").performClick();
		waitFor("login response", () -> !got.isEmpty());
		// Expects code -1, a player id of "P" followed by the internal id and "-1", then a token
		// of 32 word characters.
		assertTrue(got.get(0).toString().matches("-1 P" + SDKUtils.getInternalID(unity) + "-1 \\w{32}"));

		got.clear();
		plugin.purchase();
		Activity pay = startNext(unity, com.dornetor.sdk.base.DornetorSdkActivity.class);
		WebView web = (WebView) view(pay, "dornetor_payment_new_webview");
		// Both the loaded page and the pay rate must be present before the page's finish callback
		// is simulated.
		waitFor("payment page", () -> shadowOf(web).getLastLoadedUrl() != null && SDKUtils.getPayRate(pay) != null);
		((WebViewPaymentFragment.HtmlOutJavaScriptInterface) shadowOf(web).getJavascriptInterface("ANDROID"))
				.mWebViewfinish("001", "EP1", 100);
		// Calling mWebViewfinish through the ANDROID JavaScript interface, as the page would, ends
		// the payment; the listener must get exactly one true.
		assertEquals(Arrays.asList(true), got);
	}
}
