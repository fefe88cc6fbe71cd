/*
 * Login answer: the common code and message plus an internal ID, an ad page URL and a session key.
 * Each of these is read as a string and is empty when absent.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseAuthResultVO extends BaseResultVO {
	private static final long serialVersionUID = 1L;

	private String internalId;
	private String adUrl;
	private String sessionKey;

	public String getInternalId() {
		return internalId;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public static BaseAuthResultVO fromJson_2(String jsonStr) throws JSONException {
		BaseAuthResultVO vo = new BaseAuthResultVO();
		// Throws JSONException for text that is not a JSON object, whereas BaseResultVO.fromJson
		// only logs that case.
		JSONObject json = new JSONObject(jsonStr);
		vo.fromJSON(json);
		vo.internalId = json.optString("internalId");
		vo.adUrl = json.optString("adUrl");
		vo.sessionKey = json.optString("sessionKey");
		return vo;
	}
}
