/** Stand-in for the Facebook Android SDK's Session (not served by any registry): opens only for the user the host has signed in. */
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.json.JSONObject;

import java.util.List;

/**
 * Opening ignores the activity, fragment, login flag and permissions: a later main-looper task
 * opens with the token from setHostUser, or fails the login when no profile is set.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	private static volatile JSONObject hostProfile;
	private static volatile String hostToken;
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;

	/** Signs a Facebook user in on the host side; a null profile means nobody is signed in. */
	public static void setHostUser(JSONObject profile, String token) {
		hostProfile = profile;
		hostToken = profile == null ? null : token;
	}

	static JSONObject getHostProfile() {
		return hostProfile;
	}

	public static synchronized Session getActiveSession() {
		// The SDK returns null when no session is active; this stub makes and keeps a new one
		// instead.
		if (activeSession == null) {
			activeSession = new Session();
		}
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
			List<String> permissions, StatusCallback callback) {
		final Session session = new Session();
		synchronized (Session.class) {
			activeSession = session;
		}
		session.openLater(callback);
		return session;
	}

	public void openForRead(OpenRequest request) {
		openLater(request.callback);
	}

	private void openLater(final StatusCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final JSONObject profile = hostProfile;
				if (profile != null) {
					state = SessionState.OPENED;
					accessToken = hostToken;
				} else {
					state = SessionState.CLOSED_LOGIN_FAILED;
					accessToken = null;
				}
				if (callback != null) {
					callback.call(Session.this, state, null);
				}
			}
		});
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
	}
}
