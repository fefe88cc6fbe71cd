/*
 * Answer with the common code and message plus an order number, returned by getOrdreNo and empty
 * when absent.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class WebResultVO extends BaseResultVO {
	private static final long serialVersionUID = 1L;

	private String orderNo;

	public String getOrdreNo() {
		return orderNo;
	}

	public static WebResultVO fromJson_2(String jsonStr) throws JSONException {
		WebResultVO vo = new WebResultVO();
		JSONObject json = new JSONObject(jsonStr);
		vo.fromJSON(json);
		vo.orderNo = json.optString("orderNo");
		return vo;
	}
}
