/*
 * Stand-in for Google Play services' advertising id client (not served): it needs Play services
 * on the device and reads the id from their service through com.velverel.lib.AdvertisingIdClient.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class AdvertisingIdClient {
	public static final class Info {
		private final String mId;
		private final boolean mLimitAdTracking;

		Info(String id, boolean limitAdTracking) {
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTracking;
		}
	}

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (status != ConnectionResult.SUCCESS) {
			// The repairable exception is never thrown here; the library throws it for errors the
			// user can fix.
			throw new GooglePlayServicesNotAvailableException(status);
		}
		try {
			com.velverel.lib.AdvertisingIdClient.AdInfo info = com.velverel.lib.AdvertisingIdClient.getAdvertisingIdInfo(context);
			return new Info(info.getId(), info.isLimitAdTrackingEnabled());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
