/**
 * Stand-in for the Play billing helper IabHelper (Google's sample billing code, not shipped here): purchases come back
 * unpaid (cancelled) unless a test has called setNextPurchasePaid(true) first.
 */
package com.dornetor.sdk.pgbase.google.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private static volatile boolean nextPurchasePaid;

	private final Context context;
	private int requestCode = -1;
	private OnIabPurchaseFinishedListener purchaseListener;
	private String sku;
	private String developerPayload;

	/**
	 * The key is ignored; Google's sample IabHelper uses it to verify purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
	}

	/** Makes the next answered purchase flow paid (true) or cancelled (false); reset to false after one use. */
	public static void setNextPurchasePaid(boolean paid) {
		nextPurchasePaid = paid;
	}

	/**
	 * Reports success at once on the calling thread, while the sample helper first binds to the
	 * Play billing service.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String developerPayload) {
		this.sku = sku;
		this.requestCode = requestCode;
		this.purchaseListener = listener;
		this.developerPayload = developerPayload;
		act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
	}

	/**
	 * Ignores resultCode and data: nextPurchasePaid alone decides the outcome, where the sample
	 * helper reads the result intent.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		final OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		final boolean paid = nextPurchasePaid;
		nextPurchasePaid = false;
		if (!paid) {
			listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled"), null);
			return true;
		}
		final String orderId = "GPA." + ThreadLocalRandom.current().nextLong(1000000000000000L, 10000000000000000L);
		final Purchase purchase = new Purchase(orderId, context.getPackageName(), sku, System.currentTimeMillis(), 0,
				developerPayload, UUID.randomUUID().toString());
		listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}
}
