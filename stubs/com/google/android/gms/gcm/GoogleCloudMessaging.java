/*
 * Stand-in for Google Cloud Messaging (not served; the push service is not rebuilt). A token is
 * this installation's instance id with the sender ids, and needs Play services on the device.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	/**
	 * Unlike GCM, no server is contacted and the result is registered nowhere: it is a random id
	 * kept in preferences, a colon, and the sender ids joined by commas.
	 */
	public String register(String... senderIds) throws IOException {
		SharedPreferences sp = preferences();
		String instanceId = sp.getString("instanceId", null);
		if (instanceId == null) {
			instanceId = UUID.randomUUID().toString();
			sp.edit().putString("instanceId", instanceId).commit();
		}
		return instanceId + ":" + TextUtils.join(",", senderIds);
	}

	public void unregister() throws IOException {
		preferences().edit().remove("instanceId").commit();
	}

	private SharedPreferences preferences() throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		return mContext.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}
}
