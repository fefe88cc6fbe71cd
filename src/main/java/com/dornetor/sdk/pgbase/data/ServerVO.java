/*
 * Built only through fromJSON, which is package-private. Its four fields are read as strings, are
 * empty when absent, and are read-only afterwards.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A game server: internal code, the game's own code2, name, and the player's character there.
 */
public class ServerVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String code;
	private String code2;
	private String name;
	private String character;

	static ServerVO fromJSON(JSONObject json) {
		ServerVO vo = new ServerVO();
		vo.code = json.optString("code");
		vo.code2 = json.optString("code2");
		vo.name = json.optString("name");
		vo.character = json.optString("character");
		return vo;
	}

	public String getCode() {
		return code;
	}

	public String getCode2() {
		return code2;
	}

	public String getName() {
		return name;
	}

	public String getCharacter() {
		return character;
	}

	@Override
	public String toString() {
		// For example, code 2, code2 s2 and name Alpha give the text 2/s2 Alpha.
		return code + "/" + code2 + " " + name;
	}
}
