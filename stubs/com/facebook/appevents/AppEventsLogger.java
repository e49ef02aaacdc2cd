/*
 * Stand-in for the Facebook SDK's AppEventsLogger (not served): each event is written to the log
 * under the tag AppEventsLogger.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

/**
 * Unlike the SDK, which sends events to Facebook's servers, this stub only writes them to the log.
 */
public class AppEventsLogger {
	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName, Bundle parameters) {
		Log.i("AppEventsLogger", eventName + " " + describe(parameters));
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
		Log.i("AppEventsLogger", "fb_mobile_purchase " + purchaseAmount + " " + currency.getCurrencyCode()
				+ " " + describe(parameters));
	}

	private static String describe(Bundle parameters) {
		StringBuilder text = new StringBuilder("{");
		for (String key : new TreeSet<String>(parameters.keySet())) {
			text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(parameters.get(key));
		}
		return text.append('}').toString();
	}
}
