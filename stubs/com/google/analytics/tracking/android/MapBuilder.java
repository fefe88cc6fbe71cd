/** Stand-in for Google Analytics v3's MapBuilder (not served by any registry): builds an event's fields as a map. */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public final class MapBuilder {

	private final Map<String, String> fields = new HashMap<String, String>();

	private MapBuilder() {
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		final MapBuilder builder = new MapBuilder();
		// Plain key names here; the library uses its own keys, such as &ec.
		builder.fields.put("category", category);
		builder.fields.put("action", action);
		builder.fields.put("label", label);
		if (value != null) {
			builder.fields.put("value", value.toString());
		}
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}
}
