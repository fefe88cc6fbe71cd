package com.dornetor.sdk.base;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ApiServer;

/**
 * Runs each test against the API stand-in, from a game activity on which DornetorSDK.init has run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	/**
	 * Static and started by the first test of a class, then shared by every test until
	 * stopStopServer runs after the class.
	 */
	protected static ApiServer server;
	protected Activity game;
	/**
	 * Count of server calls before this test. lastCall looks only past it, so earlier tests' calls
	 * are never seen.
	 */
	private int mark;
	protected final List<Object[]> responses = new ArrayList<Object[]>();
	protected final DornetorListener listener = new DornetorListener() {
		@Override
		public void onResponse(int resultCode, Intent data) {
			responses.add(new Object[] {resultCode, data});
		}
	};

	@AfterClass
	public static void stopServer() {
		server.stop();
		server = null;
	}

	@Before
	public void startGame() {
		if (server == null) {
			// The server takes the port of the configured API URL, so SDK requests reach it
			// directly.
			int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.dornetor_api_url)).getPort();
			// The GCM partner's fixed host reaches the stand-in through the JVM's proxy setting.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
			server = ApiServer.start(port);
		}
		mark = server.calls().size();
		// These static flags are reset so each test starts logged out and init runs again.
		DornetorSDK.IS_LOGIN = false;
		DornetorSDK.INITIALED = false;
		game = Robolectric.buildActivity(Activity.class).setup().get();
		DornetorSDK.init(game);
		// Set after init, so this value holds whatever init chose.
		GameConsts.IS_SERVER_CONTROL_BY_OURSELF = false;
	}

	/** Runs the main looper until the condition holds, while the API tasks run on their threads. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 15 seconds and polls every 10 ms. fail throws, which is what ends the
		// loop.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the activity that the given one started last, as Android would. */
	protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
		T activity = setUpNext(from, type).get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Sets up the activity that the given one started last, keeping its controller for later steps. */
	protected static <T extends Activity> ActivityController<T> setUpNext(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent, so each started activity can be set up only
		// once.
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
	}

	protected boolean called(String path) {
		return lastCall(path) != null;
	}

	/** The last call of this test to the path, or null. */
	protected ApiServer.Call lastCall(String path) {
		ApiServer.Call found = null;
		List<ApiServer.Call> calls = server.calls();
		for (ApiServer.Call call : calls.subList(mark, calls.size())) {
			// The leading slash is added and a prefix match used, so "gauth/" matches any game
			// code. The last match wins.
			if (call.path.startsWith("/" + path)) {
				found = call;
			}
		}
		return found;
	}

	/** Whether the Flurry stand-in logged the event. */
	protected static boolean flurryLogged(String event) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Flurry")) {
			// Matches only the exact message "logEvent " followed by the event name.
			if (item.msg.equals("logEvent " + event)) {
				return true;
			}
		}
		return false;
	}

	protected static View view(Activity activity, String id) {
		return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}

	protected static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}
}
