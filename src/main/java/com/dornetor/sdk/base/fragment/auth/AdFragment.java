/*
 * Shows a web page whose address comes from the fragment arguments under EXTRA_URL, with a
 * progress view in place of the page until a load finishes. Each finished load posts a delayed
 * MSG_TO_NEXT to a handler, and the close view moves on at once; both paths end in toNextFragment,
 * which drops pending messages and then either runs PlayerTask or swaps in ServerListFragment, as
 * GameConsts.IS_SERVER_CONTROL_BY_OURSELF decides. Tapping the root view hands the same address to
 * an external ACTION_VIEW activity. Layouts and view ids are found by name at run time with
 * getIdentifier in the host package.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dornetor.sdk.base.GameConsts;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.pgbase.utils.LogUtils;

public class AdFragment extends Fragment implements View.OnClickListener{

	private static final String TAG = AdFragment.class.getSimpleName();
	
	/**
	 * Bundle key read twice: once for the page to load and once for the ACTION_VIEW intent.
	 */
	public static final String EXTRA_URL = "Url";

	private View mOpenViewButton;
	private View mCloseViewButton;
	private View mProgress;

	/**
	 * Milliseconds to wait after a finished page load before moving on by itself.
	 */
	private static final long TO_NEXT_DELAY = 5500l;

	private WebView mWebView;

	private final Handler mHandler = new MyHandler();

	/**
	 * The handler compares msg.what with this code and ignores any other message.
	 */
	private static int MSG_TO_NEXT = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mV = inflater.inflate(getResources().getIdentifier(
				"dornetor_ad", "layout",
				getActivity().getPackageName()), container, false);
		mOpenViewButton = mV.findViewById(getResources().getIdentifier(
				"dornetor_ad_root", "id",
				getActivity().getPackageName()));
		mOpenViewButton.setOnClickListener(this);
		mCloseViewButton = mV.findViewById(getResources().getIdentifier(
				"dornetor_ad_close", "id",
				getActivity().getPackageName()));
		mCloseViewButton.setOnClickListener(this);

		mWebView = (WebView) mV.findViewById(getResources().getIdentifier(
				"dornetor_ad_webview", "id",
				getActivity().getPackageName()));
		initWebView(mWebView);
		// The arguments must hold EXTRA_URL before the view is made; FacebookAuthFragment sets
		// them that way.
		mWebView.loadUrl(getArguments().getString(EXTRA_URL));

		mProgress = mV.findViewById(getResources().getIdentifier(
				"dornetor_ad_progress_layout", "id",
				getActivity().getPackageName()));
		// The progress view stays up until onPageFinished calls showWebView.
		showProgress();

		return mV;
	}

	private void showProgress() {
		mProgress.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE, so the WebView keeps its layout space while hidden.
		mWebView.setVisibility(View.INVISIBLE);
	}

	private void showWebView() {
		mProgress.setVisibility(View.INVISIBLE);
		mWebView.setVisibility(View.VISIBLE);
	}

	private WebView initWebView(WebView webview) {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// With automatic window opening and multiple windows turned off, script window requests do
		// not get a new window.
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webview.getSettings().setSupportMultipleWindows(false);

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 使用webview顯示
				view.loadUrl(url);

				// Returning true after loadUrl keeps every link inside this WebView instead of
				// passing it to another app.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				LogUtils.d(TAG, "Page URL: %s", url);
				showWebView();
				// Every finished load schedules another move, including pages reached through
				// links.
				mHandler.sendEmptyMessageDelayed(MSG_TO_NEXT, TO_NEXT_DELAY);
			}
		});
		
		webview.requestFocus(View.FOCUS_DOWN);
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch( View aView, MotionEvent aMotionEvent) {

				// Down and up events give the WebView focus so page inputs can take keyboard
				// input.
				switch (aMotionEvent.getAction()) 
				{
				case MotionEvent.ACTION_DOWN :
				case MotionEvent.ACTION_UP :

					if (!aView.hasFocus()) 
					{
						aView.requestFocus();
					}
					break;

				default :
					break;
			    }

					// Returning false leaves the touch to the WebView, so scrolling and taps still
					// work.
					return false;
				}
			}
		);
		

		webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// A page alert becomes a native dialog that cannot be cancelled, so the page goes
				// on only when OK calls confirm.
				new AlertDialog.Builder(getActivity())
						.setTitle("確認")
						.setMessage(message)
						.setPositiveButton(
								getResources().getIdentifier("ok",
										"string", "android"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();

				// Returning true tells the WebView this dialog handles the JsResult, so its
				// default dialog is not shown.
				return true;
			};

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				// OK answers the page's confirm with true and Cancel with false.
				new AlertDialog.Builder(getActivity())
						.setTitle("確認")
						.setMessage(message)
						.setPositiveButton(
								getResources().getIdentifier("ok",
										"string", "android"),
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
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// Back or a touch outside answers the page as cancel.
								result.cancel();
							}
						}).create().show();

				return true;
			};

		});

		return webview;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Ids are compared with names resolved at run time, so the ids in the layout must match
		// these names.
		if (id == getResources().getIdentifier("dornetor_ad_root", "id",
								getActivity().getPackageName())) {
			
			if (getActivity() != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getArguments().getString(EXTRA_URL)));
				startActivity(intent);
			}
		}

		if (id == getResources().getIdentifier("dornetor_ad_close", "id",
								getActivity().getPackageName())) {
			toNextFragment();
		}

	}

	private void toNextFragment() {
		// Clearing the pending message means the timer does not move on a second time after a
		// close tap.
		mHandler.removeMessages(MSG_TO_NEXT);
		if (getActivity() != null) {
			// Without a server list this SDK controls, PlayerTask runs and closes the activity
			// when it answers. Otherwise the server list fragment replaces this one.
			if (!GameConsts.IS_SERVER_CONTROL_BY_OURSELF) {
				new PlayerTask(getActivity()).execute();
			} else {
				final Fragment fragment = new ServerListFragment();
				((DornetorSdkActivity) getActivity()).toFragment(fragment);
			}
		}
	}

	/**
	 * Created with the no-argument constructor, so it handles messages on the looper of the thread
	 * that built the fragment.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what ==MSG_TO_NEXT) {
				toNextFragment();
			}
		}
	}

}
