/*
 * Stand-in for the APK expansion downloader library's DownloaderService (not served). The
 * expansion files sit behind Google Play's licence check; the licence server's stand-in always
 * refuses, so this service downloads nothing and says so in the log.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
	public static final int STATUS_UNLICENSED = 2;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.w("LVLDL", "licence check refused for " + getPackageName()
				+ ": no expansion file is downloaded (status " + STATUS_UNLICENSED + ")");
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
