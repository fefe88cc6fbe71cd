/*
 * Payment access answer: the common code and message plus a URL read as a string, which is empty
 * when the answer lacks one.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentAccessResultVO extends BaseResultVO {
	private static final long serialVersionUID = 1L;

	private String url;

	public String getUrl() {
		return url;
	}

	public static PaymentAccessResultVO fromJson_2(String jsonStr) throws JSONException {
		PaymentAccessResultVO vo = new PaymentAccessResultVO();
		JSONObject json = new JSONObject(jsonStr);
		vo.fromJSON(json);
		vo.url = json.optString("url");
		return vo;
	}
}
