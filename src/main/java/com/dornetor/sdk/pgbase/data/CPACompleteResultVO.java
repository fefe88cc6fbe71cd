/*
 * Answer to a CPA completion call with only the common code and message; fromJson_2 throws on text
 * that is not JSON.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CPACompleteResultVO extends BaseResultVO {
	private static final long serialVersionUID = 1L;

	public static CPACompleteResultVO fromJson_2(String jsonStr) throws JSONException {
		CPACompleteResultVO vo = new CPACompleteResultVO();
		vo.fromJSON(new JSONObject(jsonStr));
		return vo;
	}
}
