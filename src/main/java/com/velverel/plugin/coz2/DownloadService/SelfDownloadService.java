/*
 * Started service that runs a SelfDownloadThread over a list of files decoded from an intent and
 * relays the download's outcome as broadcasts. An ACTION_DOWNLOAD_UPDATE intent starts the thread.
 * ACTION_DOWNLOAD_PROGRESS and ACTION_DOWNLOAD_ERROR intents sent to the service are rebroadcast
 * to the application, and an error also stops the service. The shared mThread reference decides
 * whether a new thread may start, whether progress keeps the service alive, and whether onDestroy
 * reports an interrupted download.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public class SelfDownloadService extends Service{

	/**
	 * 接收到的Intent的Action，执行下载并会反馈下载情况
	 */
	public static final String ACTION_DOWNLOAD_UPDATE = "ACTION_DOWNLOAD_UPDATE";
	/** 发送的Intent的Action，反馈下载进度  */
	public static final String ACTION_DOWNLOAD_PROGRESS = "ACTION_DOWNLOAD_PROGRESS";
	/** 发送的Intent的Action，通知下载错误 */
	public static final String ACTION_DOWNLOAD_ERROR = "ACTION_DOWNLOAD_ERROR";
	
	/**
	 * 输入参数的键，代表需要下载的文件及参数列表
	 */
	public static final String EXTRA_DOWNLOAD_FILES = "EXT_DOWNLOAD_FILES"; 
	/**
	 * 输入参数的键，代表回调所用的PendingIntent
	 */
	public static final String EXTRA_PENDING_INTENT = "EXT_PENDING_INTENT";
	/** 输出参数的键，反馈要下载的总量（字节数） */
	public static final String EXTRA_DOWNLOAD_TOTAL = "EXTRA_DOWNLOAD_TOTAL";
	/** 输出参数的键，反馈已经下载的总量（字节数） */
	public static final String EXTRA_DOWNLOAD_FINISHED = "EXTRA_DOWNLOAD_FINISHED";
	public static final String EXTRA_ERROR_REASON = "EXTRA_ERROR_REASON";
	
	private List<DownloaderFile> mDownloadFiles = null;
	private SelfDownloadThread mThread = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent.getAction().equals(ACTION_DOWNLOAD_UPDATE)) {
			
			// If the decoded list is null or empty, no thread is started.
			mDownloadFiles = DownloaderFile.decodeFiles(intent.getStringExtra(EXTRA_DOWNLOAD_FILES));
			
			// Only one download thread runs; a repeat update while mThread is running replaces
			// mDownloadFiles but does not start a second thread.
			if(mDownloadFiles != null && mDownloadFiles.size() > 0 && (mThread == null || !mThread.isAlive())) {
				mThread = new SelfDownloadThread(SelfDownloadService.this, mDownloadFiles);
				mThread.start();
			}
			
		} else if(intent.getAction().equals(ACTION_DOWNLOAD_ERROR)) {
			
			String reason = intent.getStringExtra(EXTRA_ERROR_REASON);
			
			Intent errorIntent = new Intent(ACTION_DOWNLOAD_ERROR);
	        // The rebroadcast uses the literal key "reason", not EXTRA_ERROR_REASON, so receivers
	        // must read that key; the same holds for "total" and "finish" below.
	        errorIntent.putExtra("reason", reason);
	        getApplicationContext().sendBroadcast(errorIntent); 
	        
			// Clearing the reference before stopSelf keeps onDestroy from sending a second error
			// broadcast.
			if(mThread != null) mThread = null;
			stopSelf();
			
		} else if(intent.getAction().equals(ACTION_DOWNLOAD_PROGRESS)) {
			
			// Missing extras default to 0.
			int total = intent.getIntExtra(EXTRA_DOWNLOAD_TOTAL, 0);
			int finished = intent.getIntExtra(EXTRA_DOWNLOAD_FINISHED, 0);
			
			Intent progressIntent = new Intent(ACTION_DOWNLOAD_PROGRESS);
	        progressIntent.putExtra("total", total);
	        progressIntent.putExtra("finish", finished);
	        getApplicationContext().sendBroadcast(progressIntent); 

	        
			// With no thread reference the service has nothing left to run, so it stops after
			// relaying the progress.
			if(mThread == null) stopSelf();
			
		}
		
		// If the system kills the service it is not restarted, so an interrupted download needs a
		// new update intent.
		return Service.START_NOT_STICKY; 
	}
	
	@Override
	public void onDestroy(){
		// A still-running thread means the service was stopped mid-download, so listeners are
		// told it failed.
		if(mThread != null && mThread.isAlive()){
			Intent errorIntent = new Intent(ACTION_DOWNLOAD_ERROR);
	        errorIntent.putExtra("reason", "Service stoped!");
	        getApplicationContext().sendBroadcast(errorIntent); 
		}
	}
}
