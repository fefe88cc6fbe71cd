/*
 * Base for the API answer objects. Subclasses call fromJSON from their own fromJson_2 to fill code
 * and message, and then read their extra fields.
 */
package com.dornetor.sdk.pgbase.data;

import com.dornetor.sdk.pgbase.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * An API answer's "code" (1 is success) and "message".
 */
public class BaseResultVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private int code;
	private String message;

	public void fromJSON(JSONObject json) {
		// A missing code reads as 0, so isSuccess is false for an answer without one.
		code = json.optInt("code");
		message = json.optString("message");
	}

	/**
	 * An answer that is not JSON gives code 0.
	 */
	public static BaseResultVO fromJson(String jsonStr) {
		BaseResultVO vo = new BaseResultVO();
		try {
			vo.fromJSON(new JSONObject(jsonStr));
		} catch (JSONException e) {
			// The failure is only logged; the object keeps its defaults of code 0 and a null
			// message.
			LogUtils.e("BaseResultVO", "Not JSON: %s", jsonStr);
		}
		return vo;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return code == 1;
	}
}
