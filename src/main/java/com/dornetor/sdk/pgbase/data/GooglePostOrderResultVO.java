/*
 * Answer to posting a Google order, holding only the common code and message, parsed by the shared
 * fromJSON.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePostOrderResultVO extends BaseResultVO {
	private static final long serialVersionUID = 1L;

	public static GooglePostOrderResultVO fromJson_2(String jsonStr) throws JSONException {
		GooglePostOrderResultVO vo = new GooglePostOrderResultVO();
		vo.fromJSON(new JSONObject(jsonStr));
		return vo;
	}
}
