/*
 * Tests the in-app purchase flow end to end under Robolectric, against the local ApiServer that
 * SdkTestBase starts. DornetorSDK.purchase starts DornetorSdkActivity, which waits for a saved pay
 * rate and then loads a payment page into a WebView. The tests drive that page through its
 * "ANDROID" JavaScript interface. A web payment ends with mWebViewfinish. The Google Play path
 * runs setPurchaseInfo, a billing screen and then its result. Each test checks the activity's
 * result intent and the listener's recorded responses. The fields sdk and pageUrl are filled by
 * loadPaymentPage, and IabHelper's static paid flag is reset after every test.
 */
package com.dornetor.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dornetor.sdk.base.fragment.payment.WebViewPaymentFragment.HtmlOutJavaScriptInterface;
import com.dornetor.sdk.pgbase.google.util.IabHelper;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PurchaseTest extends SdkTestBase {
	/**
	 * The SDK activity whose payment page is open, replaced on each loadPaymentPage call.
	 */
	private DornetorSdkActivity sdk;
	/**
	 * Assigned inside the waitFor condition, so it holds the WebView's URL from the check that
	 * succeeded.
	 */
	private String pageUrl;

	@After
	public void unpay() {
		// The paid flag is static on IabHelper, so a true set by one test would otherwise carry
		// into the next, which unpaidGooglePlayPurchaseReportsNothing depends on.
		IabHelper.setNextPurchasePaid(false);
	}

	/** purchase(game, "gs1") up to the loaded payment page; returns the page's script interface. */
	private HtmlOutJavaScriptInterface openPaymentPage() {
		DornetorSDK.purchase(game, "gs1", listener);
		// purchase only asks the game activity to start the SDK screen, so startNext builds and
		// runs the activity the game started last.
		return loadPaymentPage(startNext(game, DornetorSdkActivity.class));
	}

	private HtmlOutJavaScriptInterface loadPaymentPage(DornetorSdkActivity activity) {
		sdk = activity;
		WebView web = (WebView) view(sdk, "dornetor_payment_new_webview");
		// The && stops the URL from being read until the rate is "10". Both have to hold together,
		// because the page loads only once the rate task has returned.
		waitFor("rate and payment page", () -> "10".equals(SDKUtils.getPayRate(sdk))
				&& (pageUrl = shadowOf(web).getLastLoadedUrl()) != null);
		return (HtmlOutJavaScriptInterface) shadowOf(web).getJavascriptInterface("ANDROID");
	}

	@Test
	public void webPurchaseReturnsPriceTimesRate() throws Exception {
		HtmlOutJavaScriptInterface page = openPaymentPage();
		// The game server code given to purchase is sent to the ep call as gameServerCode2.
		assertEquals("gs1", lastCall("ep").params.get("gameServerCode2"));
		// The page is served by the local API server, with an order number in its /pay/EP path.
		assertTrue(pageUrl, pageUrl.matches("http://127\\.0\\.0\\.1:\\d+/pay/EP\\d+"));

		// Fetches the real page over HTTP and feeds its HTML to processHTML as the page's script
		// would, after which the alert view shows the page's text.
		try (InputStream in = new URL(pageUrl).openStream()) {
			page.processHTML(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals("儲值成功", text(sdk, "dornetor_payment_new_webview_alert"));
		// Arguments are item name, order id and price; this call ends the payment and finishes the
		// activity.
		page.mWebViewfinish("gem30", "EP7", 30);

		assertTrue(sdk.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sdk).getResultCode());
		Intent result = shadowOf(sdk).getResultIntent();
		assertEquals(30, result.getIntExtra("Price", 0));
		assertEquals("EP7", result.getStringExtra("OrderId"));
		assertEquals("gem30", result.getStringExtra("ItemName"));
		assertEquals("TWD", result.getStringExtra("Currency"));
		// VirtualAmount is price times the pay rate: 30 × 10 = 300.
		assertEquals(300, result.getIntExtra("VirtualAmount", 0));
		assertEquals(1, responses.size());
		assertEquals(Activity.RESULT_OK, responses.get(0)[0]);
		// The listener gets the very intent that was set as the activity result, exactly once.
		assertEquals(result, responses.get(0)[1]);
	}

	@Test
	public void backAsksBeforeLeavingThePaymentPage() {
		openPaymentPage();
		// Back does not leave straight away but shows a confirm dialog.
		sdk.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("確認離開儲值頁面", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idles the looper so any work posted by the negative button runs before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sdk.isFinishing());

		sdk.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Finishing after the positive button may happen through posted work, so the test waits
		// instead of asserting at once.
		waitFor("the activity to finish", sdk::isFinishing);
		// Leaving the page is not reported to the listener.
		assertTrue(responses.isEmpty());
	}

	@Test
	public void purchaseVariantsSaveGsIdAndExtraInfo() throws Exception {
		JSONObject extra = new JSONObject().put("role", "r1");
		DornetorSDK.purchaseWithExtraInfo(game, "gs2", extra, listener);
		// Both purchase variants first save the game server code and the extra info in SDKUtils.
		assertEquals("gs2", SDKUtils.getGsId(game));
		assertEquals(extra.toString(), SDKUtils.getExtraInfo(game));
		DornetorSDK.purchaseWithExtraInfo(game, "gs2", null, listener);
		// A null extra is saved as an empty string, not as null.
		assertEquals("", SDKUtils.getExtraInfo(game));

		// The arguments are the request code (77) followed by the userId, creditId, gsId,
		// gameCode, lsId and orderId values that make up the saved JSON.
		DornetorSDK.purchaseForEfun(game, 77, "u1", "r1", "gs3", "gc1", "ls1", "tag1");
		assertEquals("gs3", SDKUtils.getGsId(game));
		JSONObject efun = new JSONObject(SDKUtils.getExtraInfo(game));
		assertEquals("u1 r1 gs3 gc1 ls1 tag1", efun.getString("userId") + " " + efun.getString("creditId") + " "
				+ efun.getString("gsId") + " " + efun.getString("gameCode") + " " + efun.getString("lsId") + " "
				+ efun.getString("orderId"));
		// Unlike purchase, this variant starts the SDK activity for a result, with the given
		// request code and Page "Payment".
		IntentForResult efunStart = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(77, efunStart.requestCode);
		assertEquals("Payment", efunStart.intent.getStringExtra("Page"));
		// The earlier purchase's listener is not told of this one
		loadPaymentPage(Robolectric.buildActivity(DornetorSdkActivity.class, efunStart.intent).setup().get())
				.mWebViewfinish("gem30", "EP8", 30);
		// loadPaymentPage has switched sdk to the activity built from that intent, so its outcome
		// reaches the game only as the activity result.
		assertEquals(Activity.RESULT_OK, shadowOf(sdk).getResultCode());
		assertTrue(responses.isEmpty());
	}

	/** The page's setPurchaseInfo up to the billing stand-in's purchase screen. */
	private IntentForResult openBilling() {
		// The page reports item, phone number, a code and price "30"; this starts the Google Play
		// path.
		openPaymentPage().setPurchaseInfo("gem30", "0912345678", "M", "30");
		// peek leaves the intent queued, so the get below still returns this billing intent.
		waitFor("gpcoe/ and the billing screen", () -> "com.android.vending.billing.PURCHASE"
				.equals(shadowOf(sdk).peekNextStartedActivityForResult().intent.getAction()));
		// The gpcoe call is made before the billing screen opens.
		assertTrue(called("gpcoe"));
		IntentForResult billing = shadowOf(sdk).getNextStartedActivityForResult();
		// The billing screen is asked for the item the page reported, as its sku.
		assertEquals("gem30", billing.intent.getStringExtra("sku"));
		return billing;
	}

	@Test
	public void googlePlayPurchaseIsConsumedAndReported() {
		IntentForResult billing = openBilling();
		// Set before the result is delivered, so IabHelper treats the returned purchase as paid.
		IabHelper.setNextPurchasePaid(true);
		shadowOf(sdk).receiveResult(billing.intent, Activity.RESULT_OK, null);
		// Finishing comes only after the gppde call returns, so the test waits on it.
		waitFor("gppde/ and the result", sdk::isFinishing);

		assertTrue(called("gppde"));
		assertEquals(Activity.RESULT_OK, shadowOf(sdk).getResultCode());
		Intent result = shadowOf(sdk).getResultIntent();
		assertEquals(30, result.getIntExtra("Price", 0));
		// Same rule as the web path: price 30 × rate 10 = 300.
		assertEquals(300, result.getIntExtra("VirtualAmount", 0));
		// Google Play orders get an id of GP followed by digits.
		assertTrue(result.getStringExtra("OrderId"), result.getStringExtra("OrderId").matches("GP\\d+"));
		assertEquals(1, responses.size());
	}

	@Test
	public void unpaidGooglePlayPurchaseReportsNothing() throws Exception {
		IntentForResult billing = openBilling();
		// The paid flag is still false here, so the billing result carries no paid purchase.
		shadowOf(sdk).receiveResult(billing.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// A fixed pause, with idles before and after, lets background tasks and their posted
		// callbacks run; a waitFor cannot be used, since the test checks that nothing happens.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(called("gppde"));
		assertFalse(sdk.isFinishing());
		assertTrue(responses.isEmpty());
	}
}
