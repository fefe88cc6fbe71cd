/*
 * Wraps a JSON array of widget entries. getCount gives the array's length, or zero for a null
 * array, and getItem wraps the object at that position in an Item whose getters read fields by
 * name.
 */
package com.dornetor.sdk.base.widget;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetAdapter {

	private final JSONArray mArray;

	public WidgetAdapter(Context context, JSONArray array) {
		mArray = array;
	}

	public int getCount() {
		return mArray == null ? 0 : mArray.length();
	}

	public Item getItem(int position) {
		return new Item(mArray.optJSONObject(position));
	}

	public static class Item {
		private final JSONObject mJson;

		Item(JSONObject json) {
			mJson = json;
		}

		public String getDescription() {
			// optString gives an empty string for a missing key, and optInt gives zero, so absent
			// fields come back as defaults rather than null.
			return mJson.optString("description");
		}

		public String getIcon() {
			return mJson.optString("icon");
		}

		public String getUrl() {
			return mJson.optString("url");
		}

		public int getAction() {
			return mJson.optInt("action");
		}

		public String getAppId() {
			return mJson.optString("appId");
		}
	}
}
