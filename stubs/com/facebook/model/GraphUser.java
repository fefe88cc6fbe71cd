/** Stand-in for the Facebook Android SDK's GraphUser (not served by any registry): the user's JSON. */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {
	JSONObject getInnerJSONObject();
}
