/*
 * Runs the whole host flow against a local ApiServer. It launches the game, initialises the
 * plug-in with a printing listener, starts the toolbar service, then opens the login and payment
 * screens. It also schedules both notification plug-ins and prints every message sent to Unity.
 * HTTP traffic goes to the server's port through system proxy properties, and the finally block
 * stops the server even when a step throws. The helper open builds the next SDK activity the game
 * started, and shown names the fragment in its container.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.dornetor.sdk.base.R;
import com.dornetor.sdk.base.toolbar.DornetorWidgetService;
import com.dornetor.unityplugin.DornetorEventListener;
import com.dornetor.unityplugin.DornetorSdkActivity;
import com.dornetor.unityplugin.DornetorUnityPlugin;
import com.garnetra.notification.UnityNotification;
import com.tallevan.unitygcmplugin.UnityLocalNotification;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.ApiServer;

/** The Unity host: launches the game and calls the plug-ins as Unity's scripts would, printing what comes back. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The server listens on the port of the configured API URL, so SDK requests to that URL
		// reach it.
		int port = Uri.parse(app.getString(R.string.dornetor_api_url)).getPort();
		System.setProperty("http.proxyHost", "127.0.0.1"); // the GCM partner's host reaches the stand-in
		// The proxy uses that same port, so plain HTTP to any host is sent to the local server.
		System.setProperty("http.proxyPort", String.valueOf(port));
		ApiServer server = ApiServer.start(port);
		try {
			// Started with the app's launch intent, as the launcher would start the game.
			Activity game = Robolectric.buildActivity(DornetorSdkActivity.class,
					app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
			DornetorUnityPlugin plugin = new DornetorUnityPlugin();
			plugin.init(game, new DornetorEventListener() {
				public void onLoginResponse(int code, String playerID, String token) {
					System.out.println("onLoginResponse(" + code + ", " + playerID + ", " + token + ")");
				}
				public void onPurchaseResponse(Boolean result) {
					System.out.println("onPurchaseResponse(" + result + ")");
				}
			});
			// peek leaves the intent queued so the next line can take it to build the service.
			System.out.println("service started: " + shadowOf(game).peekNextStartedService().getComponent().getShortClassName());
			Robolectric.buildService(DornetorWidgetService.class, shadowOf(game).getNextStartedService()).create();
			plugin.setPgToolActive(true);

			plugin.login();
			FragmentActivity login = open(game);
			System.out.println("login screen: " + login.getClass().getName() + " showing " + shown(login));

			plugin.purchase();
			FragmentActivity pay = open(game);
			WebView page = (WebView) pay.findViewById(R.id.dornetor_payment_new_webview);
			// Polls for up to 15 seconds, idling the main looper every 10 ms; on timeout the URL
			// prints as null.
			for (long end = System.currentTimeMillis() + 15000; shadowOf(page).getLastLoadedUrl() == null
					&& System.currentTimeMillis() < end; Thread.sleep(10)) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("payment page: " + shown(pay) + " loading " + shadowOf(page).getLastLoadedUrl());

			UnityNotification.send(1, 60, "英雄101", "Your energy is full");
			UnityLocalNotification.startNotification("Come back to 英雄101", 30f);
			// Indexed by alarm.type, so the order must follow AlarmManager's constants 0 to 3.
			String[] types = {"RTC_WAKEUP", "RTC", "ELAPSED_REALTIME_WAKEUP", "ELAPSED_REALTIME"};
			for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
				System.out.println("alarm " + types[alarm.type] + " at " + alarm.triggerAtTime + " for "
						+ shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
			}
			// Prints each recorded UnitySendMessage with its parts joined by commas.
			for (String[] message : UnityPlayer.sentMessages) {
				System.out.println("UnitySendMessage(" + String.join(", ", message) + ")");
			}
		} finally {
			server.stop();
		}
	}

	private static FragmentActivity open(Activity game) {
		// Builds the SDK activity from the intent the game last started, then idles so its
		// fragment is committed before callers read it.
		FragmentActivity next = Robolectric.buildActivity(com.dornetor.sdk.base.DornetorSdkActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return next;
	}

	private static String shown(FragmentActivity screen) {
		// Throws NullPointerException when no fragment sits in the container.
		return screen.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName();
	}
}
