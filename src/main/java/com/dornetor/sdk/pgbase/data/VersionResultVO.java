/*
 * Version check answer: the common code and message plus hasNewVersion. optBoolean reads that flag
 * as false when absent and also accepts the strings true and false.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionResultVO extends BaseResultVO {
	private static final long serialVersionUID = 1L;

	private boolean hasNewVersion;

	public boolean isHasNewVersion() {
		return hasNewVersion;
	}

	public static VersionResultVO fromJson_2(String jsonStr) throws JSONException {
		VersionResultVO vo = new VersionResultVO();
		JSONObject json = new JSONObject(jsonStr);
		vo.fromJSON(json);
		vo.hasNewVersion = json.optBoolean("hasNewVersion");
		return vo;
	}
}
