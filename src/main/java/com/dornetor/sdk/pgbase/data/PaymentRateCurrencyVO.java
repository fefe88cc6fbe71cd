/*
 * Answer with a currency and a rate besides the common code and message. Both are read with
 * optString, so a numeric rate arrives as text and a missing one as an empty string.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRateCurrencyVO extends BaseResultVO {
	private static final long serialVersionUID = 1L;

	private String currency;
	private String rate;

	public String getCurrency() {
		return currency;
	}

	public String getRate() {
		return rate;
	}

	public static PaymentRateCurrencyVO fromJson_2(String jsonStr) throws JSONException {
		PaymentRateCurrencyVO vo = new PaymentRateCurrencyVO();
		JSONObject json = new JSONObject(jsonStr);
		vo.fromJSON(json);
		vo.currency = json.optString("currency");
		vo.rate = json.optString("rate");
		return vo;
	}
}
