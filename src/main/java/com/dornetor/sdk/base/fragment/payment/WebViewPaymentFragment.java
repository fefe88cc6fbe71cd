/*
 * Hosts a payment web page inside a WebView and reports its outcome back to the SDK activity. On
 * view creation it sizes the container to the screen and starts two requests: one that fetches and
 * stores a payment currency and rate, and one that asks for the payment page URL. A progress
 * layout shows while the URL request runs. When the URL arrives the WebView loads it, and the page
 * talks back through a JavaScript bridge named ANDROID. On each link navigation the WebView passes
 * its current HTML to processHTML, which looks for a marked result block and shows an alert. Other
 * bridge calls close the activity, record purchase details or switch to another payment fragment.
 */
package com.dornetor.sdk.base.fragment.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetor.sdk.base.Consts;
import com.dornetor.sdk.base.GameConsts;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.pgbase.data.PaymentAccessResultVO;
import com.dornetor.sdk.pgbase.data.PaymentRateCurrencyVO;
import com.dornetor.sdk.pgbase.data.WebResultVO;
import com.dornetor.sdk.pgbase.data.payment.PurchaseInfo;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class WebViewPaymentFragment extends BasePaymentFragment implements
		View.OnClickListener {
	private static final String TAG = WebViewPaymentFragment.class
			.getSimpleName();

	private static final String BUTTON_TAG_SUCCESS = "Success";
	private static final String BUTTON_TAG_FAILURE = "Failure";
	/**
	 * Static, so every instance of this fragment shares one WebView, and each onCreateView
	 * replaces it.
	 */
	private static WebView mWebView;
	private View mProgressLayout;
	private View mAlertLayout;
	private TextView mAlert;
	private Button mAlertButton;
	private ImageButton mCloseButton;

	/**
	 * Static like the WebView. AccessPaymentURLTask.onResponse writes it and onSuccess reads it to
	 * load the page.
	 */
	private static String mUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int screenHeight = displaymetrics.heightPixels;
		int screenWidth = displaymetrics.widthPixels;

		// Width and height come from the display's pixel metrics, so the container fills the
		// screen rather than following its parent's size.
		FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(screenWidth,
				screenHeight);
		container.setLayoutParams(mParams);
		final View view = inflater.inflate(getResources().getIdentifier(
				"dornetor_payment_new_webview", "layout",
				getActivity().getPackageName()), container, false);

		// This task only saves currency and rate through SDKUtils. Nothing in this fragment waits
		// for it or reads its result.
		new PaymentRateTask(getActivity()).execute();

		mWebView = (WebView) view.findViewById(getResources().getIdentifier(
				"dornetor_payment_new_webview", "id",
				getActivity().getPackageName()));
		// The bridge and clients are set up before the URL task can call loadUrl. The view stays
		// hidden until onPageFinished shows it.
		initWebView(mWebView);
		mWebView.setVisibility(View.INVISIBLE);
		new AccessPaymentURLTask(getActivity()).execute();

		mProgressLayout = view.findViewById(getResources().getIdentifier(
				"dornetor_payment_new_webview_progress_layout", "id",
				getActivity().getPackageName()));
		mAlertLayout = view.findViewById(getResources().getIdentifier(
				"dornetor_payment_new_webview_alert_layout", "id",
				getActivity().getPackageName()));
		mAlert = (TextView) view.findViewById(getResources().getIdentifier(
				"dornetor_payment_new_webview_alert", "id",
				getActivity().getPackageName()));
		mAlertButton = (Button) view.findViewById(getResources().getIdentifier(
				"dornetor_payment_new_webview_btn", "id",
				getActivity().getPackageName()));
		mAlertButton.setOnClickListener(this);
		mAlertLayout.setVisibility(View.GONE);

		mCloseButton = (ImageButton) view.findViewById(getResources()
				.getIdentifier("dornetor_payment_close_button", "id",
						getActivity().getPackageName()));
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DornetorSdkActivity) getActivity()).finish();
			}
		});
		mCloseButton.setVisibility(View.GONE);

		// This must come after the lookups above, because it touches mWebView, mProgressLayout and
		// mAlertLayout.
		showProgress();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * This and the next two methods switch between three screen states: progress, web page and
	 * alert. Only one is visible at a time.
	 */
	private void showProgress() {
		mWebView.setVisibility(View.INVISIBLE);
		mProgressLayout.setVisibility(View.VISIBLE);
		mAlertLayout.setVisibility(View.GONE);
	}

	private void showWebView() {
		mWebView.setVisibility(View.VISIBLE);
		mProgressLayout.setVisibility(View.GONE);
		mAlertLayout.setVisibility(View.GONE);
	}

	/**
	 * The tag (BUTTON_TAG_SUCCESS or BUTTON_TAG_FAILURE) records on the alert button which outcome
	 * the alert belongs to.
	 */
	private void showAlert(String alert, String buttonText, String tag) {
		mWebView.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.GONE);
		mAlertLayout.setVisibility(View.VISIBLE);

		mAlert.setText(alert);
		mAlertButton.setText(buttonText);
		mAlertButton.setTag(tag);
	}

	private WebView initWebView(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Page scripts reach the bridge's @JavascriptInterface methods through the global object
		// ANDROID, e.g. ANDROID.showToast("text").
		webView.addJavascriptInterface(new HtmlOutJavaScriptInterface(),
				"ANDROID");
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.setWebViewClient(new WebViewClient() {
			// Before each navigation, the script sends the page's full HTML, still the old page's,
			// to processHTML. Returning false lets the WebView load the new URL itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl("javascript:ANDROID.processHTML(document.documentElement.outerHTML);");
				return false; // then it is not handled by default action
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				showWebView();
				mProgressLayout.setVisibility(View.INVISIBLE);
			}
		});

		webView.requestFocus(View.FOCUS_DOWN);
		// A tap, down or up, gives the WebView focus if it lacks it. Returning false passes the
		// event on, so the WebView still handles the touch.
		webView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Page alerts become native dialogs. The dialog cannot be cancelled, so the script
				// resumes only when OK calls result.confirm(). Returning true tells the WebView
				// the alert is handled here.
				new AlertDialog.Builder(getActivity())
						.setTitle("確認")
						.setMessage(message)
						.setPositiveButton(
								getResources().getIdentifier("ok", "string",
										"android"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();

				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				// OK maps to result.confirm() and Cancel to result.cancel(), so a page's confirm()
				// call returns true or false.
				new AlertDialog.Builder(getActivity())
						.setTitle("確認")
						.setMessage(message)
						.setPositiveButton(
								getResources().getIdentifier("ok", "string",
										"android"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setNegativeButton(
								getResources().getIdentifier("cancel",
										"string", "android"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.cancel();
									}
								}).create().show();

				return true;
			}
		});
		return webView;
	}

	private class AccessPaymentURLTask extends BaseApiAsyncTask {

		public AccessPaymentURLTask(Context context) {
			super(context);
		}

		@Override
		protected String getApiURL() {
			// The endpoint is the configured API base followed by "ep/", GameConsts.GC and ".do".
			return SDKUtils.getApiURL(getContext()) + "ep/" + GameConsts.GC
					+ ".do";
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			String client = "pgmobile";
			String gameCode = SDKUtils.getGameCode(getContext());
			String gsId = SDKUtils.getGsId(getContext());
			String internalId = SDKUtils.getInternalID(getContext());
			String extraInfo = SDKUtils.getExtraInfo(getContext());
			// The salt is used only inside the signature and is never sent as a parameter.
			String salt = ConvertUtils
					.doReverse("494745524844484693448690394082843980303628763475");

			// The signature is built from the same five values that are sent, in the order they
			// are listed, plus the salt.
			String sig = toSIG(client, gameCode, gsId, internalId, extraInfo,
					salt);

			List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
			result.add(Pair.create("client", client));
			result.add(Pair.create("gameCode", gameCode));
			result.add(Pair.create("gameServerCode2", gsId));
			result.add(Pair.create("internalId", internalId));
			result.add(Pair.create("extraInfo", extraInfo));
			result.add(Pair.create("sig", sig));

			return result;
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			PaymentAccessResultVO resultVo = PaymentAccessResultVO
					.fromJson_2(responseString);

			// A response that is not a success becomes an ApiException carrying the server's code
			// and message.
			if (resultVo.isSuccess()) {
				mUrl = resultVo.getUrl();
			} else {
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}
		}

		@Override
		protected void onSuccess() {
			mWebView.loadUrl(mUrl);
		}

		@Override
		protected void onFailure(ApiException e) {
			// If the payment page cannot be opened, a long toast appears and the hosting activity
			// closes.
			Toast.makeText(getContext(), "儲值頁面開啟失敗", Toast.LENGTH_LONG).show();
			((DornetorSdkActivity) WebViewPaymentFragment.this.getActivity()).finish();
		}
	}

	/**
	 * WebView runs these bridge methods on its own thread rather than the UI thread. That is why
	 * processHTML posts its view changes through runOnUiThread.
	 */
	public class HtmlOutJavaScriptInterface {

		private static final String HTML_TAG = "###";

		@JavascriptInterface
		public void processHTML(String html) {
			try {
				// The JSON must sit between two "###" markers. For "a###{..}###b", start becomes
				// the index just after the first marker, end is the index of the second, and
				// substring yields "{..}". Without a second marker nothing happens.
				int start = html.indexOf(HTML_TAG);
				if (start != -1) {
					start += HTML_TAG.length();
					int end = html.indexOf(HTML_TAG, start);
					if (end != -1) {
						String jsonStr = html.substring(start, end);
						final WebResultVO vo = WebResultVO.fromJson_2(jsonStr);

						// The order number is stored before checking the result, so it is recorded
						// for failures as well.
						getPurchaseInfo().setOrderNo(vo.getOrdreNo());

						if (vo.isSuccess()) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showAlert(vo.getMessage(), "返回遊戲",
											BUTTON_TAG_SUCCESS);
								}
							});
						} else {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showAlert(vo.getMessage(), "重新再試",
											BUTTON_TAG_FAILURE);
								}
							});
						}
					}
				}
			} catch (Exception e) {

			}
		}

		@JavascriptInterface
		public void showToast(String text) {
			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
		}

		@JavascriptInterface
		public void showLog(String log) {
			LogUtils.d(TAG, log);
		}

		@JavascriptInterface
		public void mWebViewfinish() {
			((DornetorSdkActivity) getActivity()).finish();
		}

		@JavascriptInterface
		public void setPurchaseInfo(String item, String phone, String sex,
				String price) {
			PurchaseInfo purchaseInfo = getPurchaseInfo();
			purchaseInfo.setPaymentMethodCode("google_play");
			purchaseInfo.setItemCode(item);
			purchaseInfo.setPhone(phone);
			purchaseInfo.setGender(sex);
			// The price comes in as text. Integer.valueOf throws NumberFormatException for
			// non-numeric input, before any fragment switch.
			purchaseInfo.setPrice(Integer.valueOf(price));
			// The purchase details, now tagged with a fixed payment method code, are packed into
			// arguments for GooglePaymentFragment. The activity then switches to that fragment.
			Bundle bundle = makePurchaseBundle(purchaseInfo);
			GooglePaymentFragment fragment = new GooglePaymentFragment();
			fragment.setArguments(bundle);
			((DornetorSdkActivity) getActivity()).toFragment(fragment);
		}

		@JavascriptInterface
		public void mWebViewfinish(String itemCode, String orderNo, int price) {
			// This overload always reports success to the activity, using the item, order number
			// and price the page passes in.
			Consts.State state = Consts.State.Success;
			PurchaseInfo pi = getPurchaseInfo();
			pi.setItemCode(itemCode);
			pi.setOrderNo(orderNo);
			pi.setPrice(price);
			((DornetorSdkActivity) getActivity()).myFinish(state, pi);
		}

	}

	/**
	 * Static, so it holds no reference to the fragment and only needs a Context. It requests the
	 * payment currency and rate and saves both through SDKUtils.
	 */
	public static class PaymentRateTask extends BaseApiAsyncTask {

		public PaymentRateTask(Context context) {
			super(context);
		}

		@Override
		protected String getApiURL() {
			return SDKUtils.getApiURL(getContext()) + "cr/" + GameConsts.GC
					+ ".do";
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			String client = "pgmobile";
			String salt = ConvertUtils
					.doReverse("494745524844484693448690394082843980303628763475");

			// It is signed the same way as AccessPaymentURLTask, but only over the client value
			// and the salt.
			String sig = toSIG(client, salt);

			List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
			result.add(Pair.create("client", client));
			result.add(Pair.create("sig", sig));

			return result;
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			PaymentRateCurrencyVO resultVo = PaymentRateCurrencyVO
					.fromJson_2(responseString);

			if (resultVo.isSuccess()) {
				SDKUtils.savePayCurrency(getContext(), resultVo.getCurrency());
				SDKUtils.savePayRate(getContext(), resultVo.getRate());
			} else {
				throw new ApiException(resultVo.getCode(), resultVo.getMessage());
			}
		}

		/**
		 * Both outcome hooks are empty. A failed rate request leaves earlier saved values
		 * unchanged and does not affect the payment page.
		 */
		@Override
		protected void onSuccess() {

		}

		@Override
		protected void onFailure(ApiException e) {

		}
	}
}
