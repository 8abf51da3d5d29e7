// Stand-in for Google Play services' GoogleCloudMessaging (push registration), which no Maven
// registry serves. It is a plain stand-in, not the push service: register() hands out a fresh
// registration id for the given sender ids, as the service does on a first registration.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		return mContext.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
	}
}
