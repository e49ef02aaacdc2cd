/*
 * Stand-in for the Tapjoy SDK's TJPlacement (not served): content is ready after requestContent
 * and is dismissed after showContent, each step on the UI looper.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TJPlacement {
	private final String mName;
	private final TJPlacementListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mContentAvailable = false;

	public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
		mName = placementName;
		mListener = listener;
	}

	public void requestContent() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mContentAvailable = true;
				mListener.onRequestSuccess(TJPlacement.this);
				mListener.onContentReady(TJPlacement.this);
			}
		});
	}

	public boolean isContentAvailable() {
		return mContentAvailable;
	}

	public void showContent() {
		Log.i("Tapjoy", "showContent " + mName);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onContentShow(TJPlacement.this);
				mContentAvailable = false;
				mListener.onContentDismiss(TJPlacement.this);
			}
		});
	}
}
