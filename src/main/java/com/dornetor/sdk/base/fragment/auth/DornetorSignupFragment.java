/*
 * Registers a new account from the signup form. onClick validates the email, password,
 * confirmation and gender, then SignupTask posts them with a signature to the "rgst/" endpoint. A
 * success response saves the session key and internal ID through SDKUtils. onSuccess then pops
 * this fragment and moves on to AdFragment, PlayerTask or ServerListFragment, choosing by the ad
 * URL and GameConsts.IS_SERVER_CONTROL_BY_OURSELF just as the login screen does. An ApiException
 * hides the progress view and shows its code and text in the alert.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dornetor.sdk.base.GameConsts;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.pgbase.data.BaseAuthResultVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class DornetorSignupFragment extends Fragment implements OnClickListener {
	private AutoCompleteTextView mAccount;
	private EditText mPassword;
	private EditText mPassword2;
	private RadioButton mMale;
	private RadioButton mFemale;
	private TextView mAlert;

	private Button mSignup = null;
	private View mProgress = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layout and view IDs are resolved by name; an unknown name gives 0, and inflating 0
		// throws.
		View view = inflater.inflate(getResources().getIdentifier("dornetor_dornetor_signup", "layout", getActivity().getPackageName()), container, false);

		mAccount = (AutoCompleteTextView) view.findViewById(getResources().getIdentifier("dornetor_signup_account", "id", getActivity().getPackageName()));
		// Unlike the login screen, no saved email is prefilled; the account field always takes
		// focus.
		mAccount.requestFocus();
		mPassword = (EditText) view.findViewById(getResources().getIdentifier("dornetor_signup_password", "id", getActivity().getPackageName()));
		mPassword2 = (EditText) view.findViewById(getResources().getIdentifier("dornetor_signup_password2", "id", getActivity().getPackageName()));
		mMale = (RadioButton) view.findViewById(getResources().getIdentifier("dornetor_signup_male", "id", getActivity().getPackageName()));
		mFemale = (RadioButton) view.findViewById(getResources().getIdentifier("dornetor_signup_female", "id", getActivity().getPackageName()));

		mSignup = (Button) view.findViewById(getResources().getIdentifier("dornetor_signup_signup", "id", getActivity().getPackageName()));
		mSignup.setVisibility(View.VISIBLE);
		mSignup.setOnClickListener(this);
		mProgress = view.findViewById(getResources().getIdentifier("dornetor_signup_progress", "id", getActivity().getPackageName()));
		mProgress.setVisibility(View.GONE);
		mAlert = (TextView) view.findViewById(getResources().getIdentifier("dornetor_signup_alert", "id", getActivity().getPackageName()));
		mAlert.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Only the signup button is given this listener, so every click is treated as a submit.
		String account = mAccount.getText().toString();
		// Checks stop at the first failure: empty account, email form, empty password, empty
		// confirmation, mismatch, length under 6, SDKUtils.validatePassword, then no gender
		// chosen. For example, "abc12" typed twice passes the mismatch check but stops at 5 < 6.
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
			else if (TextUtils.isEmpty(mPassword2.getText())) {
				showAlert("請再次輸入密碼");
			}
			else if (!password.equals(mPassword2.getText().toString())) {
				showAlert("密碼不一致, 請重新輸入");
			}
			else if (password.length() < 6) {
				showAlert("密碼至少需要 6 字, 請重新輸入");
			}
			else if (!SDKUtils.validatePassword(password)) {
				showAlert("密碼格式錯誤, 僅能輸入大小寫英文和數字");
			}
			else if (!mMale.isChecked() && !mFemale.isChecked()) {
				showAlert("請選擇性別");
			}
			else {
				// One gender button is known to be checked here, so false means female.
				new SignupTask(account, password, mMale.isChecked()).execute();
			}
		}
	}

	/**
	 * Holds one signup attempt; the form values are copied when the task is built.
	 */
	private class SignupTask extends BaseApiAsyncTask {
		private final String mAccount;
		private final String mPassword;
		private final boolean mIsMale;
		
		private String mInternalId;
		private String mAdUrl = null;
		
		public SignupTask(String account, String password, boolean isMale) {
			super(getActivity().getApplicationContext());
			mAccount = account;
			mPassword = password;
			mIsMale = isMale;
		}

		@Override
		protected void onPreExecute() {
			mAlert.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			String timestamp = String.valueOf(System.currentTimeMillis());
			String account = mAccount;
			String password = mPassword;
			// The gender is sent as "M" or "F" and is also part of the signature.
			String gender = mIsMale ? "M" : "F";
			// The sig input is client, account, password, gender, timestamp and reversed constant,
			// in that order.
			String sig = toSIG("pgmobile", account, password, gender, timestamp, ConvertUtils.doReverse("API_SECRET_PLACEHOLDER"));
			// Get parameter list
			List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
			result.add(Pair.create("client", "pgmobile"));
			result.add(Pair.create("timestamp", timestamp));
			result.add(Pair.create("account", account));
			result.add(Pair.create("password", password));
			result.add(Pair.create("gender", gender));
			result.add(Pair.create("sig", sig));
			return result;
		}

		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "rgst/" + GameConsts.GC + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			BaseAuthResultVO resultVo = BaseAuthResultVO.fromJson_2(responseString);
			// A failure response becomes an ApiException carrying the server's code and message,
			// and nothing is saved.
			if (!resultVo.isSuccess()) {
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}
			
			mInternalId = resultVo.getInternalId();
			mAdUrl = resultVo.getAdUrl();
			
			// The session key and internal ID are saved; the email is not saved on this path.
			SDKUtils.saveAccessKey(getContext(), resultVo.getSessionKey());
			SDKUtils.saveInternalID(getContext(), mInternalId);
		}

		@Override
		protected void onSuccess() {
			// Progress is hidden before the event is recorded and before the attach check, so it
			// runs even when detached.
			hideProgress();
			GameConsts.recordEvent("login_signup_dornetor");

			if (getActivity() != null) {
				getFragmentManager().popBackStack();

				// An empty or null ad URL goes to PlayerTask or ServerListFragment; otherwise
				// AdFragment gets the URL under "Url".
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
			hideProgress();
			// The error reads "(code) text".
			showAlert("(" + e.getErrorCode() + ") " + e.getErrorText());
		}
	}

	private void showAlert(String alert) {
		mAlert.setText(alert);
		mAlert.setVisibility(View.VISIBLE);
	}

	private void showProgress() {
		// Any earlier alert is cleared while the progress view shows.
		mAlert.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		mProgress.setVisibility(View.GONE);
	}
}
