/** Stand-in for Google Play services' GoogleCloudMessaging (not served by any registry): registering hands out a fresh random id. */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private GoogleCloudMessaging() {
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// A new object each call; the library returns one shared instance.
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		return "gcm-" + UUID.randomUUID();
	}
}
