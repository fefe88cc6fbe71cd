/*
 * Shows the email login form, checks the typed account and password, and sends them through
 * LoginTask, a BaseApiAsyncTask subclass that supplies the request parameters, the URL and the
 * response handling. A successful response saves the internal ID, email and session key through
 * SDKUtils. onSuccess then pops this fragment and continues to AdFragment when an ad URL came
 * back. Without one it continues to PlayerTask or ServerListFragment, depending on
 * GameConsts.IS_SERVER_CONTROL_BY_OURSELF. The signup, Facebook and Google buttons hand navigation
 * to DornetorSdkActivity. Layouts and view IDs are resolved by name against the activity's
 * package, so each named resource must exist there.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dornetor.sdk.base.GameConsts;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.pgbase.data.BaseAuthResultVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Login screen for a Dornetor email account; also routes to signup, Facebook and Google sign-in,
 * and after a successful login opens the ad, player or server-list step.
 */
public class DornetorLoginFragment extends Fragment implements OnClickListener{
	/**
	 * Filled at creation from the email that SDKUtils last saved, which LoginTask.onResponse
	 * writes after a successful login.
	 */
	private AutoCompleteTextView mAccount;
	private EditText mPassword;
	private TextView mAlert;

	private Button mLogin = null;
	private ImageButton mFacebookLogin = null;
	private ImageButton mGoogleLogin = null;
	private View mProgress = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getIdentifier returns 0 for an unknown name, and inflating resource 0 throws, so the
		// layout name must match the host package's resources.
		View view = inflater.inflate(getResources().getIdentifier("dornetor_dornetor_login", "layout", getActivity().getPackageName()), container, false);

		mAccount = (AutoCompleteTextView) view.findViewById(getResources().getIdentifier("dornetor_login_account", "id", getActivity().getPackageName()));
		String account = SDKUtils.getEmail(getActivity());
		// With no saved email the field takes focus; otherwise it is prefilled and focus is left
		// alone.
		if (TextUtils.isEmpty(account)) {
			mAccount.requestFocus();
		}
		else {
			mAccount.setText(account);
		}
		mPassword = (EditText) view.findViewById(getResources().getIdentifier("dornetor_login_password", "id", getActivity().getPackageName()));
		mPassword.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the IME send action submits; any other action returns false so the editor
				// keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					login();
					//收鍵盤
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden after login() runs, whether validation failed or a
					// request was started.
					imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
					
					handled = true;
				}
				return handled;
			}
		});

		TextView signup = (TextView) view.findViewById(getResources().getIdentifier("dornetor_login_signup", "id", getActivity().getPackageName()));
		signup.setOnClickListener(this);

		mLogin = (Button) view.findViewById(getResources().getIdentifier("dornetor_login_login", "id", getActivity().getPackageName()));
		mLogin.setVisibility(View.VISIBLE);
		mLogin.setOnClickListener(this);

		mFacebookLogin = (ImageButton) view.findViewById(getResources().getIdentifier("dornetor_facebook_login_button", "id", getActivity().getPackageName()));
		mFacebookLogin.setVisibility(View.VISIBLE);
		mFacebookLogin.setOnClickListener(this);

		mGoogleLogin = (ImageButton) view.findViewById(getResources().getIdentifier("dornetor_google_login_button", "id", getActivity().getPackageName()));
		mGoogleLogin.setVisibility(View.VISIBLE);
		mGoogleLogin.setOnClickListener(this);
		
		mProgress = view.findViewById(getResources().getIdentifier("dornetor_login_progress", "id", getActivity().getPackageName()));
		mProgress.setVisibility(View.GONE);

		mAlert = (TextView) view.findViewById(getResources().getIdentifier("dornetor_login_alert", "id", getActivity().getPackageName()));
		mAlert.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// IDs are resolved by name on each click and compared with the clicked view's ID, one
		// branch per button.
		if (id == getResources().getIdentifier("dornetor_login_signup", "id", getActivity().getPackageName())) {
			// This fragment is popped before the activity is asked for the signup screen.
			getFragmentManager().popBackStack();
			((DornetorSdkActivity) getActivity()).toDornetorSignupFragment();
		}
		else if (id == getResources().getIdentifier("dornetor_login_login", "id", getActivity().getPackageName())) {
			login();
		}
		else if (id == getResources().getIdentifier("dornetor_facebook_login_button", "id", getActivity().getPackageName())) {
			((DornetorSdkActivity) getActivity()).toFacebookLoginFragment();
		}
		else if (id == getResources().getIdentifier("dornetor_google_login_button", "id", getActivity().getPackageName())) {
			Fragment fragment = new GooglePlusAuthFragment();
	        ((DornetorSdkActivity) getActivity()).toFragment(fragment);
		}
	}

	/**
	 * Checks stop at the first failure, which is shown in mAlert: empty account,
	 * SDKUtils.validateEmail, empty password, then SDKUtils.validatePassword. A LoginTask starts
	 * only when all of them pass. For example, an empty account shows the account prompt without
	 * the password ever being read.
	 */
	private void login() {
		String account = mAccount.getText().toString();
		if (TextUtils.isEmpty(account)) {
			showAlert("請輸入帳號");
		}
		else if (!SDKUtils.validateEmail(account)) {
			showAlert("Email 格式錯誤");
		}
		else {
			String password = mPassword.getText().toString();
			if (TextUtils.isEmpty(password)) {
				showAlert("請輸入密碼");
			}
			else if (!SDKUtils.validatePassword(password)) {
				showAlert("密碼格式錯誤, 僅能輸入大小寫英文和數字");
			}
			else {
				new LoginTask(account, password).execute();
			}
		}
	}

	/**
	 * Holds one login attempt. The account and password are copied when the task is built, so
	 * later edits to the fields do not change a running request. onResponse fills mInternalId and
	 * mAdUrl, and onSuccess reads mAdUrl.
	 */
	private class LoginTask extends BaseApiAsyncTask {
		private final String mAccount;
		private final String mPassword;
		
		private String mInternalId;
		private String mAdUrl = null;

		public LoginTask(String account, String password) {
			// getActivity() is called here, so the fragment must be attached when the task is
			// constructed.
			super(getActivity().getApplicationContext());
			mAccount = account;
			mPassword = password;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			// The same millisecond timestamp goes into the password digest, the sig and the
			// timestamp parameter.
			String timestamp = String.valueOf(System.currentTimeMillis());
			String account = mAccount;
			// The password parameter is not the typed text. It is toSIG applied to toSIG(password)
			// joined with the reversed constant and the timestamp.
			String password = toSIG(toSIG(mPassword) + ConvertUtils.doReverse("API_SECRET_PLACEHOLDER") + timestamp);

			// The sig input is client, account, derived password, timestamp and reversed constant,
			// in that order; changing the order changes the signature.
			String sig = toSIG("pgmobile", account, password, timestamp, ConvertUtils.doReverse("API_SECRET_PLACEHOLDER"));
			// Get parameter list
			List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
			result.add(Pair.create("client", "pgmobile"));
			result.add(Pair.create("timestamp", timestamp));
			result.add(Pair.create("account", account));
			result.add(Pair.create("password", password));
			result.add(Pair.create("sig", sig));
			return result;
		}

		@Override
		protected String getApiURL() {
			// The endpoint is the base API URL followed by "auth/", GameConsts.GC and ".do".
			return SDKUtils.getApiURL(getContext()) + "auth/" + GameConsts.GC + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			BaseAuthResultVO resultVo = BaseAuthResultVO.fromJson_2(responseString);
			// A parsed response that reports failure becomes an ApiException with the server's
			// code and message before anything is saved.
			if (!resultVo.isSuccess()) {
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}
			mInternalId = resultVo.getInternalId();
			mAdUrl = resultVo.getAdUrl();
			
			SDKUtils.saveInternalID(getContext(), mInternalId);
			SDKUtils.saveEmail(getContext(), mAccount);
			SDKUtils.saveAccessKey(getContext(), resultVo.getSessionKey());
		}

		@Override
		protected void onSuccess() {
			// The event is recorded even when the fragment is no longer attached.
			GameConsts.recordEvent("login_login_dornetor");

			// The fragment may have been detached while the request ran; popping and navigation
			// are skipped then.
			if (getActivity() != null) {
				getFragmentManager().popBackStack();

				// An empty or null ad URL skips the ad screen.
				if (TextUtils.isEmpty(mAdUrl)) {
					if (!GameConsts.IS_SERVER_CONTROL_BY_OURSELF) {
						new PlayerTask(getActivity()).execute();
					}
					else {
						Fragment fragment = new ServerListFragment();
						((DornetorSdkActivity) getActivity()).toFragment(fragment, false);
					}
				}
				else {
					// AdFragment receives the URL under the argument key "Url".
					Fragment fragment = new AdFragment();
					Bundle bundle = new Bundle();
					bundle.putString("Url", mAdUrl);

					fragment.setArguments(bundle);
					((DornetorSdkActivity) getActivity()).toFragment(fragment, false);
				}
			}
		}

		@Override
		protected void onFailure(ApiException e) {
			// The error reads "(code) text", e.g. code 101 with text X gives "(101) X".
			hideProgress();
			showAlert("(" + e.getErrorCode() + ") " + e.getErrorText());

		}
	}

	/**
	 * Used both by the validation checks and by request failures; it does not touch the progress
	 * view.
	 */
	private void showAlert(String alert) {
		mAlert.setText(alert);
		mAlert.setVisibility(View.VISIBLE);
	}

	private void showProgress() {
		// Any earlier alert is cleared when a request starts.
		mAlert.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		mProgress.setVisibility(View.GONE);
	}
}
