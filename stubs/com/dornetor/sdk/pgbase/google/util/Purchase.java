/** Stand-in for the Play billing helper's Purchase (Google's sample billing code, not shipped here): one paid in-app order. */
package com.dornetor.sdk.pgbase.google.util;

public class Purchase {

	private final String orderId;
	private final String packageName;
	private final String sku;
	private final long purchaseTime;
	private final int purchaseState;
	private final String developerPayload;
	private final String token;

	/**
	 * Takes each field directly, unlike the sample Purchase, which parses them from purchase JSON
	 * and a signature.
	 */
	public Purchase(String orderId, String packageName, String sku, long purchaseTime, int purchaseState,
			String developerPayload, String token) {
		this.orderId = orderId;
		this.packageName = packageName;
		this.sku = sku;
		this.purchaseTime = purchaseTime;
		this.purchaseState = purchaseState;
		this.developerPayload = developerPayload;
		this.token = token;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}
}
