/*
 * Signs a user in with Facebook and then with the SDK's own server. On first creation the fragment
 * sets up a UiLifecycleHelper and opens a session that asks for the email permission. When the
 * session opens while the fragment is resumed, a request for the user's profile stores the access
 * token and starts FacebookLoginTask. That task posts signed profile fields to the fbauth endpoint
 * and saves the returned internal id and session key. It then routes to AdFragment if an ad
 * address came back, and otherwise to PlayerTask or ServerListFragment. The progress and alert
 * views show the state, and lifecycle calls are passed on to the helper.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.dornetor.sdk.base.GameConsts;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.pgbase.data.BaseAuthResultVO;
import com.dornetor.sdk.pgbase.data.FacebookProfileVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookAuthFragment extends Fragment {

	private static final String TAG = FacebookAuthFragment.class.getSimpleName();
	private TextView mAlert;
	private View mAlertLayout;
	private View mProgress;
	
	/**
	 * Set in the profile callback just before FacebookLoginTask starts, so getParameters can read
	 * it.
	 */
	private String accessToken;

	private class FacebookLoginTask extends BaseApiAsyncTask {

		/**
		 * Written by onResponse and read by onSuccess to choose the next screen.
		 */
		private String mInternalId = null;
		private String mAdUrl = null;

		private final FacebookProfileVO mProfileVo;

		public FacebookLoginTask(Context context, FacebookProfileVO profileVo) {
			super(context);
			mProfileVo = profileVo;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		
		@Override
		protected List<Pair<String, String>> getParameters() {

			// Time in milliseconds; the same string is sent and signed, so the two must match.
			final String timestamp = String.valueOf(System.currentTimeMillis());

			final String fbUserId = mProfileVo.getId();
			final String 	email = mProfileVo.getEmail();
			final String  gender = toGender();
			final String    name = mProfileVo.getName();		
			// The signature covers the client, the profile fields, the timestamp and the secret
			// returned by ConvertUtils.doReverse; accessToken is sent but is not an input.
			final String sig = toSIG("pgmobile", fbUserId, email,gender ,name , timestamp, ConvertUtils
					.doReverse("YOUR_REVERSED_GAME_SECRET"));
			
			
				
			
			// Pair的用途
			final List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();// 假如Pair的第一個參數是client
			// 而第二個是pgmobile表示生成出來後就會像這樣Pair<client,pgmobile>(client = pgmobile)
			result.add(Pair.create("client", "pgmobile"));
			result.add(Pair.create("timestamp", timestamp));
			result.add(Pair.create("fbUserId", fbUserId));
			result.add(Pair.create("email", email));
			result.add(Pair.create("gender", gender));
			result.add(Pair.create("name", name));
			result.add(Pair.create("accessToken", accessToken));
			result.add(Pair.create("sig", sig));

			return result;
		}

		// 性別改成M/F
		private String toGender() {
			// "female" in any case gives F; anything else, including null or "male", gives M.
			return "female".equalsIgnoreCase(mProfileVo.getGender()) ? "F": "M";
		}

		@Override
		protected String getApiURL() {
			// Gives the base URL followed by "fbauth/", GameConsts.GC and ".do".
			return SDKUtils.getApiURL(getContext()) + "fbauth/" + GameConsts.GC + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			BaseAuthResultVO resultVo = BaseAuthResultVO
					.fromJson_2(responseString);

			// the raw response carries the session key, so only the code is logged
			LogUtils.d("FB resp123: ", String.valueOf(resultVo.getCode()));
			
			// A failed result is thrown as ApiException carrying the server's code and message.
			if(!resultVo.isSuccess()){
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}
			
			mInternalId = resultVo.getInternalId();
			mAdUrl = resultVo.getAdUrl();
			
			// Both values are saved before onSuccess routes on, so later screens can read them.
			SDKUtils.saveInternalID(getContext(), mInternalId);
			SDKUtils.saveAccessKey(getContext(), resultVo.getSessionKey());
		}

		@Override
		protected void onSuccess() {
			// The event is recorded even if the activity has gone.
			GameConsts.recordEvent("login_login_facebook");
			
			if (getActivity() != null) {

				// A null or empty ad address skips the ad and routes the same way
				// AdFragment.toNextFragment does.
				if (TextUtils.isEmpty(mAdUrl)) {

					Log.d(TAG,"facebook auth");

					if (!GameConsts.IS_SERVER_CONTROL_BY_OURSELF) {
						new PlayerTask(getActivity())
								.execute();
					} else {
						final Fragment fragment = new ServerListFragment();
						((DornetorSdkActivity) getActivity()).toFragment(
								fragment, false);
					}
				} else {
					Log.d(TAG,"adurl");
					// The ad address travels under EXTRA_URL, the key AdFragment reads to load its
					// page.
					Fragment fragment = new AdFragment();
					Bundle bundle = new Bundle();
					bundle.putString(AdFragment.EXTRA_URL, mAdUrl);
					fragment.setArguments(bundle);
					((DornetorSdkActivity) getActivity()).toFragment(fragment, false);
				}
			}
		}

		@Override
		protected void onFailure(ApiException exception) {
			// For example, code 501 shows as "(501) " followed by the error text.
			showAlert("(" + exception.getErrorCode() + ") "
					+ exception.getErrorText());
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// FACEBOOK
	//
	private final Session.StatusCallback statusCallback = new SessionStatusCallback();
	private UiLifecycleHelper fbUiLifecycleHelper;
	/**
	 * Status callbacks that arrive while paused are only logged, so no UI work runs then.
	 */
	private boolean isResumed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		


		// The instance is retained so the lifecycle helper and the session callback survive a
		// configuration change; the view made again then leaves the login in progress alone.
		setRetainInstance(true);
		// Because the instance is retained, a recreated view finds the helper in place and does
		// not start a second login.
		if (fbUiLifecycleHelper == null) {
			fbUiLifecycleHelper = new UiLifecycleHelper(getActivity(),
					statusCallback);
			fbUiLifecycleHelper.onCreate(savedInstanceState);

			// start Facebook Login
			final Session session = Session.getActiveSession();
			// Clears any cached token, so the user goes through login again.
			session.closeAndClearTokenInformation();
			// A session in neither state is opened for reading through this fragment; otherwise
			// openActiveSession builds a new one with the login UI allowed.
			if (!session.isOpened() && !session.isClosed()) {
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(statusCallback)
						.setPermissions(Arrays.asList("email")));
			} else {
				Session.openActiveSession(getActivity(), this, true, Arrays.asList("email"),
						statusCallback);
			}
		}

		View mV = inflater.inflate(getResources().getIdentifier(
				"dornetor_facebook_auth", "layout",
				getActivity().getPackageName()), container, false);

		mProgress = mV.findViewById(getResources().getIdentifier(
				"dornetor_facebook_auth_progress", "id",
				getActivity().getPackageName()));
		// The progress view shows while login runs, and the alert stays hidden.
		mProgress.setVisibility(View.VISIBLE);

		mAlertLayout = mV.findViewById(getResources().getIdentifier(
				"dornetor_facebook_auth_alert_layout", "id",
				getActivity().getPackageName()));

		mAlert = (TextView) mV.findViewById(getResources().getIdentifier(
				"dornetor_facebook_auth_alert", "id",
				getActivity().getPackageName()));

		mAlertLayout.setVisibility(View.GONE);

		return mV;
	}

	/**
	 * Used for failures: it replaces the progress view with the message.
	 */
	private void showAlert(String message) {
		mAlert.setText(message);
		mAlertLayout.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);

	}

	private void showProgress() {
		mAlertLayout.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
	}



	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(final Session session, SessionState state, Exception exception) {

			LogUtils.d(TAG, "Session 1, Opened: " + session.isOpened()+ ", Closed: " + session.isClosed());	
			
			if (!isResumed) {
				LogUtils.e(TAG, "Not Resumed");

			} else if (!session.isOpened()) {
				LogUtils.e(TAG, "Not Opened");
				// A session that did not open pops the back stack, back to the screen before this
				// one.
				getFragmentManager().popBackStack();

			} else {

				Request req = Request.newMeRequest(session, new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						if(session !=null ) {
							FacebookAuthFragment.this.accessToken = session.getAccessToken();
						}
						// A missing profile or a detached fragment shows the same 501 alert as a
						// parse failure.
						if (user != null && getActivity() != null) {
							try {
								final String json = user.getInnerJSONObject().toString();
								final FacebookProfileVO fb = FacebookProfileVO.fromJson(json);
								new FacebookLoginTask(getActivity(), fb).execute();
							} catch (Exception e) {
								// A profile that fails to parse is logged and shown as the same
								// alert as a missing user.
								LogUtils.e(TAG, "", e);
								showAlert("(501) 無法取得玩家資料, 請重新登入");
							}

						} else {
							showAlert("(501) 無法取得玩家資料, 請重新登入");
						}
						
					}
				});
				// Pins the Graph API version for this profile request.
				req.setVersion("v2.0");

				LogUtils.d(TAG, "version is: " + req.getVersion());
				req.executeAsync();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
		// The helper was made in onCreateView, which runs before onResume.
		fbUiLifecycleHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
		fbUiLifecycleHelper.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Passing on the login activity's result lets the session finish and the status callback
		// fire.
		fbUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);

		// for debug
		final Session session = Session.getActiveSession();
		LogUtils.e(TAG, "Access token present: " + !TextUtils.isEmpty(session.getAccessToken()));
		// A session still closed after the result counts as a cancelled login, and a toast says
		// so.
		if (!session.isOpened())
			Toast.makeText(getActivity(), "取消登入", Toast.LENGTH_LONG).show();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (fbUiLifecycleHelper != null)
			fbUiLifecycleHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (fbUiLifecycleHelper != null)
			fbUiLifecycleHelper.onDestroy();
	}
}
