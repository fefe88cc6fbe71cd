/*
 * Answer carrying a googleAppId string besides the common code and message; the string is empty
 * when the field is absent.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppKeyResultVO extends BaseResultVO {
	private static final long serialVersionUID = 1L;

	private String googleAppId;

	public String getGoogleAppId() {
		return googleAppId;
	}

	public static GoogleInAppKeyResultVO fromJson_2(String jsonStr) throws JSONException {
		GoogleInAppKeyResultVO vo = new GoogleInAppKeyResultVO();
		JSONObject json = new JSONObject(jsonStr);
		vo.fromJSON(json);
		vo.googleAppId = json.optString("googleAppId");
		return vo;
	}
}
