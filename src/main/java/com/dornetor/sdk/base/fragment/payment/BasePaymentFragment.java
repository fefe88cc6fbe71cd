/*
 * Base for payment fragments that pass one PurchaseInfo between them: makePurchaseBundle packs it
 * under a fixed key as the next fragment's arguments, and getPurchaseInfo unpacks it on first use
 * and keeps the same instance afterwards.
 */
package com.dornetor.sdk.base.fragment.payment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dornetor.sdk.pgbase.data.payment.PurchaseInfo;

public class BasePaymentFragment extends Fragment {

	private static final String EXTRA_PURCHASE_INFO = "PurchaseInfo";

	private PurchaseInfo mPurchaseInfo;

	// Cached, so an order number set by one task is read back by the next
	protected PurchaseInfo getPurchaseInfo() {
		if (mPurchaseInfo == null) {
			Bundle args = getArguments();
			if (args != null && args.containsKey(EXTRA_PURCHASE_INFO)) {
				mPurchaseInfo = (PurchaseInfo) args.getSerializable(EXTRA_PURCHASE_INFO);
			} else {
				// With no arguments, or no purchase entry in them, an empty PurchaseInfo is cached
				// and returned instead of null.
				mPurchaseInfo = new PurchaseInfo();
			}
		}
		return mPurchaseInfo;
	}

	protected Bundle makePurchaseBundle(PurchaseInfo info) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_PURCHASE_INFO, info);
		return bundle;
	}
}
