/*
 * Broadcast receiver, named by GpDownloaderService as its alarm receiver, that asks the expansion
 * downloader library to start GpDownloaderService if a download is still required.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * 定时器接收对象
 */
public class GpAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, GpDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup is only logged, and no download starts.
			e.printStackTrace();
		}
	}
}
