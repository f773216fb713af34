/*
 * Stand-in for the push registration of Google Cloud Messaging (com.google.android.gms.gcm of
 * Google Play services), which cannot be had here. register() blocks as the real call does and
 * answers a registration id that stays the same for this install.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		android.content.SharedPreferences prefs = mContext.getSharedPreferences("gcm_standin", 0);
		String id = prefs.getString(senderIds[0], null);
		if (id == null) {
			id = "standin-" + senderIds[0] + "-" + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(senderIds[0], id).commit();
		}
		return id;
	}
}
