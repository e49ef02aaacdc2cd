/*
 * Stand-in for the APK expansion downloader library's DownloaderClientMarshaller (not served):
 * only the call that GpAlarmReceiver makes.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	/**
	 * No download state is kept here, so every call needs the licence check: the service is
	 * started to make it.
	 */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException {
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		Intent intent = new Intent(context, serviceClass);
		if (notificationClient != null) {
			intent.putExtras(notificationClient);
		}
		context.startService(intent);
		return LVL_CHECK_REQUIRED;
	}
}
