/*
 * Stand-in for cocos2d-x's Cocos2dxGLSurfaceView: there is no GL thread here, so queued events run
 * on the UI thread's looper.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static Cocos2dxGLSurfaceView mInstance;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setFocusableInTouchMode(true);
		mInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return mInstance;
	}

	@Override
	public void queueEvent(Runnable r) {
		mHandler.post(r);
	}

	/**
	 * Unlike this empty body, GLSurfaceView's own onPause would throw here, since no renderer is
	 * ever set.
	 */
	@Override
	public void onPause() {
		// no renderer thread to pause
	}
}
