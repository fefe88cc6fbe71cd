/*
 * Runs one in-app purchase through an in-app billing helper and two server calls. Creating the
 * view starts billing setup, which then consumes one leftover owned purchase, and at once sends an
 * encrypted pre-order request whose order number is stored in the shared purchase info. The order
 * number is then passed with the purchase flow. A successful purchase is consumed, and only then
 * is it reported to the server by the post-order request. The outcome goes to the host activity,
 * which must first call onActivityResult here so that mActivity is set.
 */
package com.dornetor.sdk.base.fragment.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornetor.sdk.base.Consts;
import com.dornetor.sdk.base.GameConsts;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.pgbase.crypto.TripleDes;
import com.dornetor.sdk.pgbase.data.GooglePostOrderResultVO;
import com.dornetor.sdk.pgbase.data.GooglePreOrderResultVO;
import com.dornetor.sdk.pgbase.data.payment.PurchaseInfo;
import com.dornetor.sdk.pgbase.google.util.IabHelper;
import com.dornetor.sdk.pgbase.google.util.IabResult;
import com.dornetor.sdk.pgbase.google.util.Inventory;
import com.dornetor.sdk.pgbase.google.util.Purchase;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentFragment extends BasePaymentFragment {
	private static final String TAG = GooglePaymentFragment.class.getSimpleName();
	
	/**
	 * Request code given to launchPurchaseFlow; handleActivityResult gets it back with the billing
	 * result.
	 */
	private static final int RC_REQUEST = 10001;

	private IabHelper mHelper;

	private boolean mIsRunning = false;
	private boolean mIsCancel = false;

	private View mProgressLayout;
	private TextView mAlert;

	private Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layout and view ids are looked up by name at runtime, so the resources must exist under
		// these names in the host package.
		View v = inflater.inflate(getResources().getIdentifier("dornetor_payment_google", "layout", getActivity().getPackageName()), container, false);

		String googleInAppId = SDKUtils.getGoogleInAppId(getActivity());
		mHelper = new IabHelper(getActivity(), googleInAppId);
		// Setup runs alongside the pre-order request below; only the leftover-purchase cleanup
		// waits for it.
		mHelper.startSetup(new IabSetupFinishedListener());

		mProgressLayout = v.findViewById(getResources().getIdentifier("dornetor_payment_google_progress_layout", "id", getActivity().getPackageName()));
		mProgressLayout.setVisibility(View.VISIBLE);

		mAlert = (TextView) v.findViewById(getResources().getIdentifier("dornetor_payment_google_alert", "id", getActivity().getPackageName()));
		mAlert.setVisibility(View.GONE);

		new PrePurchaseTask(getActivity()).execute();

		return v;
	}

	private void showProgress() {
		mProgressLayout.setVisibility(View.VISIBLE);
		mAlert.setVisibility(View.GONE);
	}

	private void showAlert(String alert) {
		mProgressLayout.setVisibility(View.GONE);
		mAlert.setVisibility(View.VISIBLE);
		mAlert.setText(alert);
	}

	/**
	 * Takes the activity as an extra first argument, so this is an overload rather than the
	 * framework callback, and the host must call it itself. mActivity is assigned only after
	 * handleActivityResult returns.
	 */
	public void onActivityResult(Activity from_activity, int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mHelper.handleActivityResult(requestCode, resultCode, data);
		mActivity = from_activity;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// mIsCancel is set when the purchase flow fails, so the fragment removes itself from the
		// back stack when it is next resumed.
		if (mIsCancel) {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private class PrePurchaseTask extends BaseApiAsyncTask {

		private PrePurchaseTask(Activity context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			PurchaseInfo PInfo = getPurchaseInfo();
			String iId = SDKUtils.getInternalID(getContext());
			String gsId = SDKUtils.getGsId(getContext());
			String iCode = PInfo.getItemCode();
			String pId = PInfo.getPhone();
			String gender = PInfo.getGender();
			// Only the client, internal ID, game server code, item code and key are signed, in
			// that order. Phone, gender and extra info are sent but not signed.
			String sig = toSIG("pgmobile", iId, gsId, iCode,
					ConvertUtils.doReverse("494745524844484693448690394082843980303628763475"));
			String extr = SDKUtils.getExtraInfo(getContext());

			JSONObject data = new JSONObject();
			// If a put throws, the trace is printed and the keys after it are left out of the
			// request.
			try {
				data.put("client", "pgmobile");
				data.put("internalId", iId);
				data.put("gameServerCode", gsId);
				data.put("itemCode", iCode);
				data.put("phone", pId);
				data.put("gender", gender);
				data.put("sig", sig);
				data.put("extraInfo", extr);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String parameterString = "";
			TripleDes tripleDes = new TripleDes();
			// The JSON is Triple DES encoded, then URL encoded as UTF-8. On any exception
			// parameterString stays empty and ejp is sent empty.
			try {
				parameterString = URLEncoder.encode(
						tripleDes.encode(data.toString(), ConvertUtils.doReverse(GameConsts.KEY)), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}

			List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
			parameters.add(Pair.create("ejp", parameterString));

			return parameters;
		}

		@Override
		protected String getApiURL() {
			// The base API URL followed by gpcoe/, the GC constant and .do; the post-order call
			// differs only in the gppde/ segment.
			return SDKUtils.getApiURL(getContext()) + "gpcoe/" + GameConsts.GC + ".do";
		}

		/**
		 * Holds the parsed response so that onSuccess can pass its order number to the purchase
		 * flow.
		 */
		private GooglePreOrderResultVO grVo;

		@Override
		protected void onResponse(String responseString) throws Exception {
			grVo = GooglePreOrderResultVO.fromJson_2(responseString);
			// A response that reports failure becomes an ApiException carrying the server's code
			// and message.
			if (!grVo.isSuccess()) {
				throw new ApiException(grVo.getCode(), grVo.getMessage());
			}
			LogUtils.d(TAG, "OrderNo: %s", grVo.getOrderNo());
			getPurchaseInfo().setOrderNo(grVo.getOrderNo());
		}

		@Override
		protected void onSuccess() {
			PurchaseInfo mInfo = getPurchaseInfo();
			// The server order number is passed as the last argument. The post-order request later
			// sends the purchase's developer payload next to the stored order number.
			mHelper.launchPurchaseFlow(getActivity(), mInfo.getItemCode(), RC_REQUEST, new PurchaseFinishedListener(),
					grVo.getOrderNo());
		}

		@Override
		protected void onFailure(ApiException e) {
			showAlert(e.getErrorCode() + ":" + e.getErrorText());
		}
	}

	private class PostPurchaseTask extends BaseApiAsyncTask {
		private final Purchase mPurchase;
		private final boolean mIsSuccess;

		private PostPurchaseTask(Activity context, Purchase purchase, boolean isSuccess) {
			super(context);
			mPurchase = purchase;
			mIsSuccess = isSuccess;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			String client = "pgmobile";
			String sig;
			ConvertUtils cu = new ConvertUtils();
			String data = cu.doReverse(GameConsts.KEY);
			String orderNo = getPurchaseInfo().getOrderNo();
			String orderId = mPurchase.getOrderId();
			String packageName = mPurchase.getPackageName();
			String productId = mPurchase.getSku();
			long purchaseTime = mPurchase.getPurchaseTime();
			int purchaseState = mPurchase.getPurchaseState();
			String developerPayload = mPurchase.getDeveloperPayload();
			String purchaseToken = mPurchase.getToken();
			String sigKey = cu.doReverse("494745524844484693448690394082843980303628763475");
			sig = toSIG(client, orderNo, orderId, packageName, productId, Long.toString(purchaseTime),
					Integer.toString(purchaseState), developerPayload, purchaseToken, sigKey);
			JSONObject d = new JSONObject();
			try {
				d.put("client", client);
				d.put("orderNo", orderNo);
				d.put("orderId", orderId);
				d.put("packageName", packageName);
				d.put("productId", productId);
				d.put("purchaseTime", purchaseTime);
				d.put("purchaseState", purchaseState);
				d.put("developerPayload", developerPayload);
				d.put("purchaseToken", purchaseToken);
				d.put("sig", sig);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String parameterString = "";
			TripleDes tripleDes = new TripleDes();
			try {
				parameterString = URLEncoder.encode(tripleDes.encode(d.toString(), data), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}

			List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
			parameters.add(Pair.create("ejp", parameterString));

			return parameters;
		}

		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "gppde/" + GameConsts.GC + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			GooglePostOrderResultVO grVo = GooglePostOrderResultVO.fromJson_2(responseString);
			if (!grVo.isSuccess()) {
				throw new ApiException(grVo.getCode(), grVo.getMessage());
			}

			LogUtils.d(TAG, "Message: %s", grVo.getMessage());
			
		}

		@Override
		protected void onSuccess() {
			// When the purchase was consumed, the host is told of success; otherwise it is told of
			// failure, even though the server accepted the report.
			if (mIsSuccess) {
				myFinish(true, mPurchase);
			} else {
				myFinish(false, null);
			}
		}

		@Override
		protected void onFailure(ApiException e) {
			// Shows the error code and text in the alert, then reports failure to the host.
			showAlert("(" + e.getErrorCode() + ":" + e.getErrorText() + ") 購買發生錯誤, 請重新再試");
			myFinish(false, null);
		}
	}

	private void myFinish(boolean isSuccess, Purchase purchase) {
		PurchaseInfo info = getPurchaseInfo();
		// The purchase argument does not affect the result. If onActivityResult never ran,
		// mActivity is null and the host is not notified.
		Consts.State state = isSuccess ? Consts.State.Success : Consts.State.Failure;
		// The host activity must be a DornetorSdkActivity, or this cast throws.
		if (mActivity != null)
			((DornetorSdkActivity) mActivity).myFinish(state, info);
	}

	private class IabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
		@Override
		public void onIabSetupFinished(IabResult result) {
			// If setup fails, leftover purchases are not queried, but the pre-order and purchase
			// flow still run.
			if (result.isSuccess()) {
				mHelper.queryInventoryAsync(new QueryInventoryListener());
			}
		}
	}

	private class QueryInventoryListener implements IabHelper.QueryInventoryFinishedListener {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// A failed query is ignored. Null entries are skipped before the first purchase is
			// picked.
			if (!result.isFailure()) {
				// Consume only the first leftover purchase found
				List<Purchase> purchaseList = inventory.getAllPurchases();
				for (Purchase purchase : purchaseList) {
					if (purchase != null) {
						mHelper.consumeAsync(purchase, new ConsumeFinishedListener());
						break;
					}
				}

			}
		}
	}

	private class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			result.isSuccess();
		}
	}

	private class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				// Any failure, including a user cancel, only sets the flag; no server report is
				// sent.
				mIsCancel = true;
			} else {
				// 購買成功 > 消耗項目
				mHelper.consumeAsync(purchase, new PurchaseConsumeFinishedListener());
			}
		}
	}

	private class PurchaseConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// The server is told about the purchase only after consumption ends, with the consume
			// result as the success flag.
			if (result.isSuccess()) {
				new PostPurchaseTask(mActivity, purchase, true).execute();
			} else {
				new PostPurchaseTask(mActivity, null, false).execute();
			}
		}
	}
}
