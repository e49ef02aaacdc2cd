/*
 * Stand-in for the Tapjoy SDK (not served; the ad service is not rebuilt). Connecting fails
 * without an SDK key; tracking calls are written to the log under the tag Tapjoy.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
	private static void log(String call) {
		Log.i("Tapjoy", call);
	}

	public static void setDebugEnabled(boolean enabled) {
		log("setDebugEnabled " + enabled);
	}

	public static void setGcmSender(String senderId) {
		log("setGcmSender " + senderId);
	}

	/**
	 * Unlike the SDK, no server is contacted: any non-empty key gives onConnectSuccess on the main
	 * looper, and the method always returns true.
	 */
	public static boolean connect(Context context, final String sdkKey, Hashtable<String, ?> flags, final TJConnectListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(sdkKey)) {
					listener.onConnectFailure();
				} else {
					listener.onConnectSuccess();
				}
			}
		});
		return true;
	}

	public static void setUserID(String userId) {
		log("setUserID " + userId);
	}

	public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
		log("trackPurchase " + productId + " " + currencyCode + " " + price + " " + campaignId);
	}

	public static void setUserLevel(int level) {
		log("setUserLevel " + level);
	}

	public static void setUserCohortVariable(int index, String value) {
		log("setUserCohortVariable " + index + " " + value);
	}

	public static void trackEvent(String category, String name, String parameter1, String parameter2,
			String value1name, long value1, String value2name, long value2, String value3name, long value3) {
		log("trackEvent " + category + " " + name + " " + parameter1 + " " + parameter2 + " " + value1name + "="
				+ value1 + " " + value2name + "=" + value2 + " " + value3name + "=" + value3);
	}

	public static void onActivityStart(Activity activity) {
		log("onActivityStart");
	}

	public static void onActivityStop(Activity activity) {
		log("onActivityStop");
	}
}
