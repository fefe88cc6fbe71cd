/*
 * Answer to creating a Google order: the common code and message plus an order number, which is an
 * empty string when the answer has none.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePreOrderResultVO extends BaseResultVO {
	private static final long serialVersionUID = 1L;

	private String orderNo;

	public String getOrderNo() {
		return orderNo;
	}

	public static GooglePreOrderResultVO fromJson_2(String jsonStr) throws JSONException {
		GooglePreOrderResultVO vo = new GooglePreOrderResultVO();
		JSONObject json = new JSONObject(jsonStr);
		vo.fromJSON(json);
		vo.orderNo = json.optString("orderNo");
		return vo;
	}
}
