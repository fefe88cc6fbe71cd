/*
 * Holds four profile strings that fromJson fills once; the getters only read them.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The Facebook user's profile, from the me-request's JSON.
 */
public class FacebookProfileVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String email;
	private String name;
	private String gender;

	public static FacebookProfileVO fromJson(String jsonStr) throws JSONException {
		JSONObject json = new JSONObject(jsonStr);
		FacebookProfileVO vo = new FacebookProfileVO();
		// The id is required: getString throws JSONException when it is missing, while email, name
		// and gender fall back to empty strings.
		vo.id = json.getString("id");
		vo.email = json.optString("email");
		vo.name = json.optString("name");
		vo.gender = json.optString("gender");
		return vo;
	}

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getGender() {
		return gender;
	}
}
