/*
 * Stand-in for Google Play services' ConnectionResult (not served). Its resolution is the
 * sign-in screen, started for result.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mStatusCode;
	private final Intent mResolution;

	public ConnectionResult(int statusCode, Intent resolution) {
		mStatusCode = statusCode;
		mResolution = resolution;
	}

	public int getErrorCode() {
		return mStatusCode;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	/** The user goes through the sign-in screen, so a sign-out no longer holds. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.getSharedPreferences(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE, Context.MODE_PRIVATE)
				.edit().remove("signedOut").commit();
		try {
			// The resolution is a plain intent here; the library starts a PendingIntent's sender.
			activity.startActivityForResult(mResolution, requestCode);
		} catch (ActivityNotFoundException e) {
			throw new IntentSender.SendIntentException(e);
		}
	}
}
