/*
 * Hosts the SDK's login, payment and share screens in one activity, choosing the flow from the
 * launching intent's "Page" extra. onCreate shows the first fragment or starts a background player
 * or server lookup, and later screen changes go through toFragment, which swaps fragments in the
 * layout's "container" view. Login and purchase end in myAuthFinish and myFinish, which pass a
 * result code to the static listeners on DornetorSDK and to setResult before finishing.
 * DornetorSDK.IS_LOGIN is shared static state: it is set when a login flow opens and cleared in
 * onDestroy. The nested tasks send signed parameter lists to endpoints built from
 * SDKUtils.getApiURL and GameConsts.GC.
 */
package com.dornetor.sdk.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dornetor.sdk.base.fragment.auth.AdFragment;
import com.dornetor.sdk.base.fragment.auth.FacebookAuthFragment;
import com.dornetor.sdk.base.fragment.auth.GooglePlusAuthFragment;
import com.dornetor.sdk.base.fragment.auth.PlayerTask;
import com.dornetor.sdk.base.fragment.auth.ProgressFragment;
import com.dornetor.sdk.base.fragment.auth.DornetorLoginFragment;
import com.dornetor.sdk.base.fragment.auth.DornetorSignupFragment;
import com.dornetor.sdk.base.fragment.auth.ServerListFragment;
import com.dornetor.sdk.base.fragment.payment.GooglePaymentFragment;
import com.dornetor.sdk.base.fragment.payment.WebViewPaymentFragment;
import com.dornetor.sdk.pgbase.data.BaseResultVO;
import com.dornetor.sdk.pgbase.data.CPACompleteResultVO;
import com.dornetor.sdk.pgbase.data.GoogleInAppKeyResultVO;
import com.dornetor.sdk.pgbase.data.payment.PurchaseInfo;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.ApiUtils;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.CodeUtils;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DornetorSdkActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {

	/**
	 * Values of the "Page" extra that onCreate compares against; any other or absent value makes
	 * onCreate finish at once.
	 */
	static final String EXTRA_PAGE = "Page";
	static final String EXTRA_PAGE_PAYMENT = "Payment";
	static final String EXTRA_PAGE_AUTH = "Auth";
	static final String EXTRA_PAGE_DIRECT_AUTH = "Direct Auth";
	static final String EXTRA_PAGE_FBSHARE = "fb_share";
	public static final String EXTRA_MESSAGE = "message";

	private static final String TAG = DornetorSdkActivity.class.getSimpleName();
	private static final String TAG_PROGRESS = ProgressFragment.class.getSimpleName();

	/**
	 * Passed to getErrorDialog, so the Play Services resolution result comes back to
	 * onActivityResult under this code.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * onActivityResult finishes the activity when this request code returns with either OK or
	 * canceled.
	 */
	private static final int FB_SERVICES_RESOLUTION_REQUEST = 64207;

	/**
	 * Set in onCreate only when the Play Services check passes; RegisterGcmIdTask creates it
	 * itself if it is still null.
	 */
	private GoogleCloudMessaging gcm;
	/**
	 * Created in onCreate with no session callback; FacebookShare uses it to track the pending
	 * share dialog call.
	 */
	private UiLifecycleHelper uiHelper;
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Written on the worker thread by RegisterGcmIdTask and first read in onCreate from the value
	 * SDKUtils has stored.
	 */
	private String regid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws at
		// runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout is resolved by name in the host app's package at runtime rather than through
		// a compiled R constant.
		setContentView(this.getResources().getIdentifier("dornetor_home", "layout", this.getPackageName()));
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (GameConsts.IS_SCREEN_ORIENTAION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		String type = bundle.getString(EXTRA_PAGE);

		// IS_LOGIN stops a second auth request from opening another login while one is open; such
		// a request matches no branch and reaches finish below.
		if (EXTRA_PAGE_AUTH.equals(type) && !DornetorSDK.IS_LOGIN) {
			DornetorSDK.IS_LOGIN = true;
			GameConsts.recordEvent("login_open_login");
			final DornetorLoginFragment mLoginFragment = new DornetorLoginFragment();
			toFragment(mLoginFragment, false);
		} else if (EXTRA_PAGE_DIRECT_AUTH.equals(type) && !DornetorSDK.IS_LOGIN) {
			// A stored last login ID of "0" means no earlier login, so the login form is shown
			// instead of a direct login.
			if (SDKUtils.getLastLoginInternalID(this).equals("0")) {
				DornetorSDK.IS_LOGIN = true;
				GameConsts.recordEvent("login_open_login");
				final DornetorLoginFragment mLoginFragment = new DornetorLoginFragment();
				toFragment(mLoginFragment, false);
			} else {
				DornetorSDK.IS_LOGIN = true;
				GameConsts.recordEvent("login_direct_login");
				// With the flag false, PlayerTask handles the direct login; with it true, the
				// stored server code decides, and an empty code sends the user to the login form.
				if (!GameConsts.IS_SERVER_CONTROL_BY_OURSELF) {
					PlayerTask task = new PlayerTask(this);
					task.execute();
				} else {
					if (SDKUtils.getServerCode(this).equals("")) {
						final DornetorLoginFragment mLoginFragment = new DornetorLoginFragment();
						toFragment(mLoginFragment, false);
					} else {
						// This fragment is only used to build its inner PlayerTask for the stored
						// server code and is not attached here.
						final ServerListFragment mServerListFragment = new ServerListFragment();
						ServerListFragment.PlayerTask task = mServerListFragment.new PlayerTask(this, SDKUtils.getServerCode(this));
						task.execute();
					}

				}

			}
		} else if (EXTRA_PAGE_PAYMENT.equals(type)) {
			Fragment fragment = new WebViewPaymentFragment();
			toFragment(fragment, false);
		} else if (EXTRA_PAGE_FBSHARE.equals(type)) {

			// Share fields are read from the intent extras by key; a missing key yields null for
			// that field.
			String name = getIntent().getExtras().getString("shareName");
			String description = getIntent().getExtras().getString("shareDescription");
			String link = getIntent().getExtras().getString("shareURL");
			String picture = getIntent().getExtras().getString("sharePhoto");

			FacebookShare(name, description, link, picture);
		} else {
			finish();
			// Returning here keeps the Google id fetch, logo screen, Chartboost and GCM setup
			// below from running for a finishing activity.
			return;
		}

		// The in-app id is fetched only while none is stored; GoogleInAppIdTask saves it on
		// success, so later launches skip the request.
		String googleAppId = SDKUtils.getGoogleInAppId(getApplicationContext());
		if (TextUtils.isEmpty(googleAppId)) {
			GoogleInAppIdTask googleTask = new GoogleInAppIdTask(getApplicationContext());
			googleTask.execute();
		}
		if (EXTRA_PAGE_AUTH.equals(type) || EXTRA_PAGE_DIRECT_AUTH.equals(type)) {
			// The logo activity is started on top for the two auth flows only; the fade animations
			// are looked up in the "android" package.
			Intent i = new Intent(this, DornetorLogoActivity.class);
			startActivity(i);

			overridePendingTransition(this.getResources().getIdentifier("fade_in", "anim", "android"),
					this.getResources().getIdentifier("fade_out", "anim", "android"));

		}

		Chartboost.startWithAppId(this, GameConsts.CB_APP_ID, GameConsts.CB_APP_KEY);
		Chartboost.onCreate(this);

		AppsFlyerLib.setAppsFlyerKey(GameConsts.APPSFLYER_UID);
		AppsFlyerLib.sendTracking(getApplicationContext());
		// checkPlayServices may show a resolution dialog or finish the activity; registration runs
		// only when it returns true and no id is stored.
		if (checkPlayServices()) {
			// If this check succeeds, proceed with normal processing.
			// Otherwise, prompt user to get valid Play Services APK.
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = SDKUtils.getRegId(this);
			LogUtils.d(TAG, "regid --> " + regid);

			if (regid == null || regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
		Log.d(TAG, "onCreate");
	}

	@Override
	public void onStart() {
		super.onStart();
		Chartboost.onStart(this);
		Log.d(TAG, "onStart");

		// A NullPointerException from either analytics call is swallowed, so session start is
		// skipped rather than crashing; onStop does the same for session end.
		try {
			EasyTracker.getInstance(getApplicationContext()).activityStart(this);
			FlurryAgent.onStartSession(this, GameConsts.FLURRY_KEY);
		} catch (NullPointerException e) {

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		Chartboost.onStop(this);
		try {
			EasyTracker.getInstance(getApplicationContext()).activityStop(this);
			FlurryAgent.onEndSession(this);
		} catch (NullPointerException e) {

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Chartboost.onPause(this);
		Log.d(TAG, "onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag here lets the next auth request open a login flow again.
		DornetorSDK.IS_LOGIN = false;
		Chartboost.onDestroy(this);
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The return value is ignored, but a non-recoverable result still finishes the activity
		// and a recoverable one shows the dialog on each resume.
		checkPlayServices();
		Chartboost.onResume(this);
		Log.d(TAG, "onResume");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
			final GooglePlusAuthFragment mPlusAuthFragment = new GooglePlusAuthFragment();
			// On cancel the Google+ account held in DornetorSDK.GOOGLE_PLUS_ACCOUNT is cleared and
			// a toast is shown.
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), "Google+ 認證失敗", Toast.LENGTH_LONG).show();
				DornetorSDK.GOOGLE_PLUS_ACCOUNT = null;
			} else if (resultCode == RESULT_OK) {
				Bundle args = new Bundle();
				args.putParcelable("plus_account", DornetorSDK.GOOGLE_PLUS_ACCOUNT);
				mPlusAuthFragment.setArguments(args);
			}
		}

		if (requestCode == FB_SERVICES_RESOLUTION_REQUEST) {
			Log.e("Activity", "resultCode:" + resultCode);
			// Both OK and canceled finish the activity; any other request code is handed to super
			// in the else branch.
			if (resultCode == Activity.RESULT_OK) {
				Log.d("Activity", "FB shared success or just back");
				finish();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.d("Activity", "FB shared Failed");
				finish();
			}

		}

		else {
			super.onActivityResult(requestCode, resultCode, data);
		}

		// toFragment tags each fragment with its simple class name, so a payment fragment found by
		// that tag gets every result, whatever the request code.
		Fragment mFragment = getSupportFragmentManager().findFragmentByTag(GooglePaymentFragment.class.getSimpleName());
		if (mFragment != null) {
			GooglePaymentFragment googlePayFragment = (GooglePaymentFragment) mFragment;
			googlePayFragment.onActivityResult(this, requestCode, resultCode, data);
		} else if (requestCode == FB_SERVICES_RESOLUTION_REQUEST) {
			// Other request codes went to super above.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns the names of all "com.google" accounts on the device in AccountManager order, or an
	 * empty array when there are none.
	 */
	public static String[] getAccountNames(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

		String[] names = new String[accounts.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = accounts[i].name;
		}
		return names;
	}

	/**
	 * Added to the back stack, so back returns to the previous login screen.
	 */
	public void toFacebookLoginFragment() {
		Fragment mFacebookAuthFragment = new FacebookAuthFragment();
		toFragment(mFacebookAuthFragment);
	}

	/**
	 * If the share dialog can be shown, it is built from the intent fields with an empty
	 * application name and its pending call tracked; otherwise a toast is shown and the activity
	 * finishes.
	 */
	private void FacebookShare(String name, String description, String link, String picture) {
		// Publish the post using the Share Dialog
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog dialog = new FacebookDialog.ShareDialogBuilder(this).setApplicationName("").setLink(link).setName(name)
					.setPicture(picture).setDescription(description).build();
			uiHelper.trackPendingDialogCall(dialog.present());
		}
		else {
			Toast.makeText(getApplicationContext(), "請安裝Facabook app並登入後再次嘗試", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onBackStackChanged() {
	}

	/**
	 * While the payment web fragment is present, back asks for confirmation and only the positive
	 * button finishes; while only the ad fragment is present, back is ignored entirely.
	 */
	@Override
	public void onBackPressed() {

		Fragment mWebFragment = getSupportFragmentManager().findFragmentByTag(WebViewPaymentFragment.class.getSimpleName());
		Fragment mFragment = getSupportFragmentManager().findFragmentByTag(AdFragment.class.getSimpleName());
		if (mFragment != null || mWebFragment != null) {
			if (mWebFragment != null) {
				new AlertDialog.Builder(this).setMessage("確認離開儲值頁面")
						.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();

							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create().show();
			}
		}
		else {
			super.onBackPressed();
		}
	}

	public void toDornetorSignupFragment() {
		Fragment mDornetorSignupFragment = new DornetorSignupFragment();
		toFragment(mDornetorSignupFragment);
	}

	/**
	 * Uses add rather than replace, so the progress view overlays the current fragment; its back
	 * stack entry lets back remove it, and the tag lets callers find it.
	 */
	public void toProgressFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment newFragment = new ProgressFragment();
		ft.add(this.getResources().getIdentifier("container", "id", this.getPackageName()), newFragment, TAG_PROGRESS);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		// Add the fragment to the fragment manager's back stack
		ft.addToBackStack(null);

		// Make the transaction, use commitAllowingStateLoss(), Commit changes
		// even after
		// fragment activity is in background.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Defaults: the fragment goes on the back stack and isHideTitle is true.
	 */
	public void toFragment(Fragment mFragment) {
		toFragment(mFragment, true);
	}

	public void toFragment(Fragment mFragment, boolean addToBackStack) {
		toFragment(mFragment, addToBackStack, true);
	}

	/**
	 * replace removes whatever is in the container and tags the new fragment with its simple class
	 * name, which onBackPressed and onActivityResult rely on for lookups.
	 */
	public void toFragment(Fragment fragment, boolean addToBackStack, boolean isHideTitle) {
		// 狀態管理
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.replace(this.getResources().getIdentifier("container", "id", this.getPackageName()), fragment, fragment.getClass()
				.getSimpleName());
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		if (addToBackStack) {
			// Add the fragment to the fragment manager's back stack
			ft.addToBackStack(null);
		}

		// Make the transaction, use commitAllowingStateLoss(), Commit changes
		// even after
		// fragment activity is in background.
		ft.commitAllowingStateLoss();
	}

	/**
	 * 處理登入完成後,返回結果的封裝
	 */
	public void myAuthFinish(Consts.State state, Intent i) {

		// setResult comes before finish so the calling activity receives this code and intent; the
		// static listener gets the same values.
		this.setResult(state.getValue(), i);

		if (DornetorSDK.loginListener != null) {

			DornetorSDK.loginListener.onResponse(state.getValue(), i);

		}

		finish();

	}

	/**
	 * 處理儲值完成後,返回結果的封裝
	 */
	public void myFinish(Consts.State state, PurchaseInfo i) {

		Intent mIntent = null;
		// The stored pay rate converts price to in-game currency, e.g. price 150 at rate 1.5 gives
		// VirtualAmount 225, and price 99 at rate 0.5 gives 49.5, truncated by the int cast to 49.
		double payRate = Double.parseDouble(SDKUtils.getPayRate(this));
		// The purchase is reported to AppsFlyer and GameConsts with the price as a string, and the
		// result extras are filled in.
		if (Consts.State.Success.equals(state)) {

			// appsflyer
			AppsFlyerLib.setCurrencyCode("TWD");
			AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "purchase", String.valueOf(i.getPrice()));
			GameConsts.recordEvent("purchase", "amount", String.valueOf(i.getPrice()));

			mIntent = new Intent();
			mIntent.putExtra("Price", i.getPrice());
			mIntent.putExtra("OrderId", i.getOrderNo());
			mIntent.putExtra("ItemName", i.getItemCode());
			mIntent.putExtra("Currency", "TWD");
			mIntent.putExtra("VirtualAmount", (int) (i.getPrice() * payRate));
		} else {
			// On any other state mIntent stays null, so both the listener and setResult receive
			// null data.
			Toast.makeText(getApplicationContext(), "取消購買", Toast.LENGTH_LONG).show();
		}

		if (DornetorSDK.purchaseListener != null) {
			DornetorSDK.purchaseListener.onResponse(state.getValue(), mIntent);
		}

		setResult(state.getValue(), mIntent);

		finish();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// Returns false in both failure cases; only the non-recoverable case also finishes the
		// activity.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID through SDKUtils.
	 */
	private void registerInBackground() {
		RegisterGcmIdTask gcmTask = new RegisterGcmIdTask(this);
		gcmTask.execute();
	}

	/**
	 * Called from doInBackground, so the blocking API call stays off the main thread. The
	 * signature is the MD5 of client|package|gamecode|regId|timestamp|secret; the secret is only
	 * hashed, not sent. Returns null on ApiException.
	 */
	private static BaseResultVO RegisterGcmGameResult(Context context, String regId) {

		String url = "http://api.gcm-service.example/m/gcmuser/v1/createUser";
		String client = "YOUR_CLIENT_ID";
		String gamecode = GameConsts.GC;

		String packagename = context.getPackageName();
		// Timestamp is in milliseconds since the epoch, e.g. "1700000000000".
		String timestamp = String.valueOf(System.currentTimeMillis());
		String keyStr = "YOUR_GCM_SECRET";
		String rawStr = client + "|" + packagename + "|" + gamecode + "|" + regId + "|" + timestamp + "|" + keyStr;
		String sig = CodeUtils.md5(rawStr);
		try {

			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

			params.add(Pair.create("client", client));
			params.add(Pair.create("packagename", packagename));
			params.add(Pair.create("gamecode", gamecode));
			params.add(Pair.create("registerId", regId));
			params.add(Pair.create("timestamp", timestamp));
			params.add(Pair.create("sig", sig));
			String result = ApiUtils.callPartnerApi(context, url, params);

			return BaseResultVO.fromJson(result);
		} catch (ApiException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Static, so it can run without this activity; it signs the logout request for the stored
	 * internal ID.
	 */
	public static class LogoutTask extends BaseApiAsyncTask {

		public LogoutTask(Context context) {
			super(context);
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			String client = "YOUR_MOBILE_CLIENT_ID";
			String timestamp = String.valueOf(System.currentTimeMillis());
			// The signing key is passed through ConvertUtils.doReverse before use and is never
			// added to the parameters.
			String keyStr = ConvertUtils.doReverse("YOUR_SIG_KEY");
			String internalId = SDKUtils.getInternalID(getContext());
			// toSIG takes client, internalId, timestamp, key in that order, which differs from the
			// order the parameters are added below.
			String sig = toSIG(client, internalId, timestamp, keyStr);
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			params.add(Pair.create("client", client));
			params.add(Pair.create("timestamp", timestamp));
			params.add(Pair.create("internalId", internalId));
			params.add(Pair.create("sig", sig));
			return params;
		}

		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "logout/" + GameConsts.GC + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			BaseResultVO resultVo = BaseResultVO.fromJson(responseString);
			// Any code other than 1 is raised as an ApiException carrying the server's code and
			// message.
			if (resultVo.getCode() != 1) {
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}
			LogUtils.d(TAG, resultVo.getMessage());
		}

		@Override
		protected void onSuccess() {

		}

		@Override
		protected void onFailure(ApiException e) {

		}
	}

	/**
	 * Non-static so it can write the activity's gcm and regid fields from the worker thread.
	 */
	private class RegisterGcmIdTask extends AsyncTask<Void, Void, BaseResultVO> {

		Context mContext;

		public RegisterGcmIdTask(Context ctx) {
			mContext = ctx;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected BaseResultVO doInBackground(Void... params) {
			String senderId = "YOUR_GCM_SENDER_ID";
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
				}
				// Register and save happen before the server call; on IOException nothing is saved
				// and null is returned.
				regid = gcm.register(senderId);
				SDKUtils.saveRegId(mContext, regid);

			} catch (IOException ex) {
				return null;
			}

			return RegisterGcmGameResult(mContext, regid);
		}

		@Override
		protected void onPostExecute(BaseResultVO result) {

			// Only the result code is logged; a null result from either a registration or API
			// failure is ignored.
			if (result != null) {

				LogUtils.d(TAG, "Code -> " + result.getCode());
			}
		}
	}

	/**
	 * Unlike the other tasks, this request carries no client, timestamp or signature, only the
	 * internal ID and the given server code.
	 */
	public static class CPACompleteTask extends BaseApiAsyncTask {
		private String mGc;

		public CPACompleteTask(Context context, String gameServerCode) {
			super(context);

			mGc = gameServerCode;
		}

		@Override
		protected void onSuccess() {

		}

		@Override
		protected void onFailure(ApiException e) {

		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			String internalID = SDKUtils.getInternalID(getContext());

			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

			params.add(Pair.create("internalId", internalID));
			params.add(Pair.create("gameServerCode2", mGc));
			return params;
		}

		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "ncr/" + GameConsts.GC + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			// Success is judged by isSuccess rather than a code check, and a failure is raised as
			// an ApiException.
			CPACompleteResultVO resultVo = CPACompleteResultVO.fromJson_2(responseString);
			if (!resultVo.isSuccess()) {
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}
			LogUtils.d(TAG, "CPAComplete %s / Result %s", resultVo.getMessage(), resultVo.getCode());
		}
	}

	/**
	 * Started by onCreate only while no Google in-app id is stored; the request is signed over
	 * client and timestamp.
	 */
	public static class GoogleInAppIdTask extends BaseApiAsyncTask {

		public GoogleInAppIdTask(Context context) {
			super(context);
		}

		@Override
		protected void onSuccess() {

		}

		@Override
		protected void onFailure(ApiException e) {

		}

		@Override
		protected List<Pair<String, String>> getParameters() {

			String timestamp = String.valueOf(System.currentTimeMillis());
			String client = "YOUR_MOBILE_CLIENT_ID";
			String key = ConvertUtils.doReverse("YOUR_SIG_KEY");
			String sig = toSIG(client, timestamp, key);
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			params.add(Pair.create("client", client));
			params.add(Pair.create("timestamp", timestamp));
			params.add(Pair.create("sig", sig));
			return params;
		}

		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "qgpkey/" + GameConsts.GC + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			GoogleInAppKeyResultVO resultVo = GoogleInAppKeyResultVO.fromJson_2(responseString);
			if (!resultVo.isSuccess()) {
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}

			// Saving the id here is what keeps onCreate from starting this task again.
			SDKUtils.saveGoogleInAppId(getContext(), resultVo.getGoogleAppId());

		}
	}

	/**
	 * Sends one log message to the server; there is no timestamp, so the signature covers only
	 * client, message and key.
	 */
	public static class UpdateLogTask extends BaseApiAsyncTask {

		private String mLog;

		public UpdateLogTask(Context ctx, String strLog) {
			super(ctx);

			mLog = strLog;
		}

		@Override
		protected void onSuccess() {

		}

		@Override
		protected void onFailure(ApiException e) {

		}

		@Override
		protected List<Pair<String, String>> getParameters() {

			String client = "YOUR_MOBILE_CLIENT_ID";
			String message = mLog;
			String sig = toSIG(client, message, ConvertUtils.doReverse("YOUR_SIG_KEY"));
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			params.add(Pair.create("client", client));
			params.add(Pair.create("message", message));
			params.add(Pair.create("sig", sig));
			return params;
		}

		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "mal/" + GameConsts.GC + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {

			BaseResultVO resultVo = BaseResultVO.fromJson(responseString);

			// As in LogoutTask, any code other than 1 becomes an ApiException; on success only the
			// server message is logged.
			if (resultVo.getCode() != 1) {
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}
			LogUtils.d(TAG, "%s", resultVo.getMessage());
		}
	}
}
