/*
 * Lets the player pick one of the device's Google accounts, connects a Google API client for that
 * account with the Plus API and login scope, then posts the account name, gender and display name
 * to the SDK's gauth endpoint. onCreateView lists the accounts and connects at once when there is
 * exactly one; onItemClick connects for the tapped one. onConnected reads the current person and
 * starts GooglePlusAuthTask, whose success runs PlayerTask, opens ServerListFragment or opens
 * AdFragment. The chosen account is also stored in the static DornetorSDK.GOOGLE_PLUS_ACCOUNT so
 * onResume can reconnect after a resolution screen returns.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.dornetor.sdk.base.GameConsts;
import com.dornetor.sdk.base.DornetorSDK;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.pgbase.data.BaseAuthResultVO;
import com.dornetor.sdk.pgbase.data.GoogleProfileVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class GooglePlusAuthFragment extends Fragment implements AdapterView.OnItemClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = GooglePlusAuthFragment.class.getSimpleName();
	private static final String EXTRA_ACCOUNT = "Account";

	private ListView mList;
	private View mProgress;
	private View mAlertLayout;
	private TextView mAlert;

	private Account mAccount;
	private Account[] mAccounts;
	private String accountName;

	private GoogleApiClient mGoogleApiClient;
	private ConnectionResult mConnectionResult;
	
	private ProgressDialog mConnectionProgressDialog;
	
	/**
	 * Request code given to startResolutionForResult; onActivityResult in this class only forwards
	 * to the superclass and does not branch on it.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	protected static final int REQUEST_AUTHORIZATION = 9001;

	/**
	 * Set in onConnectionFailed once a resolution screen has been launched; onResume reads it to
	 * decide whether to reconnect.
	 */
	private boolean hasResolution = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// Layouts and ids are looked up by name at runtime with getIdentifier, so the host app
		// must ship resources with exactly these names; a missing name yields 0, and inflating or
		// using the resulting view then fails.
		View v = inflater.inflate(getResources().getIdentifier("dornetor_googleplus_auth", "layout", getActivity().getPackageName()), container, false);

		mList = (ListView) v.findViewById(getResources().getIdentifier("dornetor_googleplus_auth_list", "id", getActivity().getPackageName()));
		mProgress = v.findViewById(getResources().getIdentifier("dornetor_googleplus_auth_progress", "id", getActivity().getPackageName()));
		mProgress.setVisibility(View.GONE);

		mAlertLayout = v.findViewById(getResources().getIdentifier("dornetor_googleplus_auth_alert_layout", "id", getActivity().getPackageName()));
		mAlert = (TextView) v.findViewById(getResources().getIdentifier("dornetor_facebook_auth_alert", "id", getActivity().getPackageName()));
		mAlertLayout.setVisibility(View.GONE);
		
		//連接進度Dialog
		mConnectionProgressDialog = new ProgressDialog(getActivity());
		mConnectionProgressDialog.setMessage("認證中...");

		if (savedInstanceState != null) {
			final Account savedAccount = (Account) getArguments().getParcelable("plus_account");
		}
		
		// Only accounts of type com.google are read; with none, the view is returned without
		// connecting or filling the list.
		mAccounts = getAccountNames(getActivity().getApplicationContext());

		if (mAccounts == null || mAccounts.length == 0) {
			return v;
		}

		// With exactly one account no choice is offered: the progress panel shows and the client
		// connects straight away, e.g. accounts [a@x] leads to connectClient(a@x).
		if (mAccounts.length == 1) {
			showProgress();
			mAccount = mAccounts[0];
			DornetorSDK.GOOGLE_PLUS_ACCOUNT = mAccount;
			connectClient(mAccount);
			return v;
		}

		// Two or more accounts: names fill the list in the same order as mAccounts, so a tapped
		// position indexes straight back into mAccounts in onItemClick.
		final String[] accountNames = new String[mAccounts.length];

		for (int i = 0; i < mAccounts.length; i++) {
			accountNames[i] = mAccounts[i].name;
		}
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), getResources().getIdentifier("dornetor_google_auth_list_item", "layout", getActivity().getPackageName()), accountNames);
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(this);

		showList();
		
		return v;
	}
	
	/**
	 * The three show methods each leave exactly one of the alert, progress and list panels
	 * visible.
	 */
	private void showAlert(String alert) {
        mAlert.setText(alert);
        mAlertLayout.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        mList.setVisibility(View.GONE);
    }

    private void showProgress() {
        mAlertLayout.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mList.setVisibility(View.GONE);
    }

    private void showList() {
        mAlertLayout.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mList.setVisibility(View.VISIBLE);
    }

    /**
     * Static, so it can be called without a fragment instance; it returns the account array from
     * AccountManager as is.
     */
    public static Account[] getAccountNames(Context context) {
        return AccountManager.get(context).getAccountsByType("com.google");
    }
    
    /**
     * Overrides the BaseApiAsyncTask hooks to post the profile fields to gauth and act on the
     * reply.
     */
    private class GooglePlusAuthTask extends BaseApiAsyncTask {
    	 
        //parameter
        private String mAccount;
        private String mGender;
        private String mName;
 
        //response entity
        private GoogleProfileVO mProfileVo = null;
        private String mInternalId = null;
        private String mAdUrl = null;
 
        /**
         * The int gender becomes text here through toGender, which writes mGender as a side
         * effect.
         */
        GooglePlusAuthTask(Context context, String account, int gender, String name) {
            super(context);
            mAccount = account;
            toGender(gender);
            mName = name;
        }
        
        /**
         * 0 maps to the first character and every other value to the second, e.g. 1 or 2 both give
         * the second.
         */
        private String toGender(int gender) {
            if (gender==0)
                mGender = "男";
            else
                mGender = "女";
 
            return mGender;
        }
 
       
        @Override
        protected void onPreExecute() {
           mConnectionProgressDialog.show();
        }
		
        @Override
		protected List<Pair<String, String>> getParameters() {
        	// Taken once so that the signed timestamp and the posted timestamp parameter are the
        	// same value.
        	String timestamp = String.valueOf(System.currentTimeMillis());
            String email = mAccount;
            String gender= mGender;
            String name = mName;
            LogUtils.d(TAG, "[%s]", mGender);     
                   
            // toSIG from the base class signs client, email, gender, name and timestamp in this
            // order plus a key string; changing the order or any of these values changes sig.
            String sig = this.toSIG(
                    "pgmobile",
                    email,
                    gender,
                    name,
                    timestamp,
                ConvertUtils.doReverse("494745524844484693448690394082843980303628763475"));   
           
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();   
           
            params.add(Pair.create("client", "pgmobile"));
            params.add(Pair.create("timestamp", timestamp));
            params.add(Pair.create("email", email));
            params.add(Pair.create("gender", gender));
            params.add(Pair.create("name", name));
            params.add(Pair.create("sig", sig));
           
            return params;
        }
 
        @Override
		protected String getApiURL() {
			// The base URL from SDKUtils is followed by gauth/, the game code from GameConsts and
			// .do.
			return SDKUtils.getApiURL(getContext()) + "gauth/" + GameConsts.GC + ".do";
        }
         
        @Override
        protected void onResponse(String responseString) throws Exception {
        	// A reply whose success flag is false is thrown as ApiException with the server's code
        	// and message; otherwise the session key and internal id are saved through SDKUtils,
        	// where PlayerTask later reads the internal id.
        	BaseAuthResultVO resultVo = BaseAuthResultVO.fromJson_2(responseString);
        	LogUtils.d("g+ resp123: ", "success: " + resultVo.isSuccess());
            
            if (!resultVo.isSuccess()) {
                throw new ApiException(resultVo.getCode(), resultVo.getMessage());
            }
 
            mInternalId = resultVo.getInternalId();
            mAdUrl = resultVo.getAdUrl();
            SDKUtils.saveAccessKey(getContext(), resultVo.getSessionKey());
            SDKUtils.saveInternalID(getContext(), mInternalId);
        }
 
        @Override
        protected void onSuccess() {
        	GameConsts.recordEvent("login_login_google");
        	// Skipped when the fragment is detached, since getActivity() would be null. With no ad
        	// URL, GameConsts.IS_SERVER_CONTROL_BY_OURSELF decides: false runs PlayerTask
        	// directly, true shows ServerListFragment; with an ad URL, AdFragment opens with it
        	// under the Url key.
        	if(getActivity() != null){
	        	if(TextUtils.isEmpty(mAdUrl)){
	        		if(!GameConsts.IS_SERVER_CONTROL_BY_OURSELF){
	        			new PlayerTask(getActivity()).execute();
	        		}else{
	            		Fragment f = new ServerListFragment();
	            		((DornetorSdkActivity) getActivity()).toFragment(f, false);
	            	}
	        	}else{
	        		Fragment f = new AdFragment();
	            	Bundle b = new Bundle();
	            	b.putString("Url", mAdUrl);
	            	f.setArguments(b);
	        		((DornetorSdkActivity) getActivity()).toFragment(f);
	        	}
        	}
        }
 
        @Override
        protected void onFailure(ApiException e) {
        	// Shows the error text and pops the back stack, leaving this screen.
        	Toast.makeText(getContext(), e.getErrorText(), Toast.LENGTH_LONG).show();
        	getFragmentManager().popBackStack();
        }
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
		// pos indexes mAccounts directly because the adapter was built from it in the same order.
		mAccount = mAccounts[pos];

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			DornetorSDK.GOOGLE_PLUS_ACCOUNT = mAccount;
			connectClient(mAccount);
		}
		mGoogleApiClient.connect();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stored under EXTRA_ACCOUNT; mAccount is null if no account has been chosen yet.
		outState.putParcelable(EXTRA_ACCOUNT, mAccount);
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
		mConnectionProgressDialog.dismiss();
		// With a resolution, the platform screen starts and hasResolution marks that onResume
		// should reconnect; if the intent cannot be sent, the client is disconnected and connected
		// again. In every case the fragment is popped afterwards.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE_ERR);
				hasResolution = true;
				((DornetorSdkActivity)getActivity()).toProgressFragment();
			} catch (IntentSender.SendIntentException e) {
				mGoogleApiClient.disconnect();
				mGoogleApiClient.connect();
			}
		}
		getFragmentManager().popBackStack();
	}

	@Override
	public void onConnectionSuspended(int cause) {}
	

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// When the fragment stops, the dialog is dismissed and a connected client is
			// disconnected; a NullPointerException here pops the back stack instead.
			mConnectionProgressDialog.dismiss();
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}
		} catch (NullPointerException e) {
			getFragmentManager().popBackStack();
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// After a resolution screen, resuming reconnects with the account held in
		// DornetorSDK.GOOGLE_PLUS_ACCOUNT rather than the list choice.
		if (hasResolution) {
			if (DornetorSDK.GOOGLE_PLUS_ACCOUNT != null) {
				mAccount = DornetorSDK.GOOGLE_PLUS_ACCOUNT;
				connectClient(mAccount);
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		
		mConnectionProgressDialog.dismiss();

		// loadVisible is started with no result callback; the account name and person used below
		// are read from the connected client.
		Plus.PeopleApi.loadVisible(mGoogleApiClient, null);
		accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
		LogUtils.i(TAG, accountName);
		
		// A null current person shows the 501 alert and makes no server call; otherwise the
		// account name, gender and display name go to GooglePlusAuthTask.
		if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
			Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
			LogUtils.i(TAG, String.valueOf(currentPerson.getGender()));
			LogUtils.i(TAG, String.valueOf(currentPerson.getDisplayName()));
			new GooglePlusAuthTask(getActivity(), accountName, currentPerson.getGender(), currentPerson.getDisplayName()).execute();
		} else {
			showAlert("(501) 無法取得玩家資料, 請重新登入");
		}
	}

	public void connectClient(Account account) {
		// A client from an earlier tap or resume is dropped, so only the newest one connects.
		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect();
		// setAccountName ties the new client to the chosen account, and this fragment receives
		// both its connected and its failed callbacks.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).setAccountName(account.name).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();

		if (!mGoogleApiClient.isConnected()) {
			// mConnectionResult is only ever set to null in this class, so the usual path shows
			// the dialog and connects, with the outcome arriving in onConnected or
			// onConnectionFailed.
			if (mConnectionResult == null) {
				mConnectionProgressDialog.show();
				mGoogleApiClient.connect();
			} else {
				try {
					mConnectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					mConnectionResult = null;
					mGoogleApiClient.connect();
				}
			}
		}
	}

}
