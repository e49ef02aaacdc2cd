/*
 * Static device helpers: getDeviceId reads the system Android id, and getUUID keeps its own random
 * id in the device_info preferences. Permission results are only logged; nothing is requested
 * again.
 */
package com.velverel.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

public class StaticUtil {
	private static final String PREFS = "device_info";

	/**
	 * The device's Android id, or null where the device gives none.
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return TextUtils.isEmpty(id) ? null : id;
	}

	/**
	 * A random id made on the first call and kept across starts.
	 */
	public static String getUUID(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uuid = sp.getString("uuid", null);
		if(uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so later calls find the same id.
			sp.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		// Bounded by both arrays, so arrays of different lengths cannot index past either one.
		for(int i = 0; i < permissions.length && i < grantResults.length; ++i) {
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				Log.w("StaticUtil", "permission denied: " + permissions[i]);
			}
		}
	}
}
