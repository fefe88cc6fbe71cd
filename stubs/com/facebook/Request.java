/** Stand-in for the Facebook Android SDK's Request (not served by any registry): the "me" request answers with the host's signed-in user. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;
	private String version;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Sends no network request, unlike the Facebook SDK, which queries the Graph API; the user is
	 * built on the main looper from Session.getHostProfile.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final JSONObject profile = Session.getHostProfile();
				GraphUser user = null;
				if (session != null && session.isOpened() && profile != null) {
					final JSONObject json = new JSONObject();
					try {
						for (String key : new String[] { "id", "email", "name", "gender" }) {
							json.putOpt(key, profile.opt(key));
						}
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
					user = new GraphUser() {
						@Override
						public JSONObject getInnerJSONObject() {
							return json;
						}
					};
				}
				if (callback != null) {
					callback.onCompleted(user, new Response());
				}
			}
		});
	}
}
