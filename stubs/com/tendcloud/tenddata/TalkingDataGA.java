/*
 * Stand-in for TalkingData's game analytics SDK (not served; its server cannot be had): each call
 * is written to the log under the tag TalkingData with its values.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class TalkingDataGA {
	static void log(String call) {
		Log.i("TalkingData", call);
	}

	public static void init(Context context, String appId, String channelId) {
		log("init " + appId + " " + channelId);
	}

	public static void onResume(Activity activity) {
		log("onResume");
	}

	public static void onPause(Activity activity) {
		log("onPause");
	}

	public static void onEvent(String eventId, Map<String, Object> eventData) {
		log("onEvent " + eventId + " " + new TreeMap<String, Object>(eventData));
	}
}
