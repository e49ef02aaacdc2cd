/*
 * Stand-in for cocos2d-x's Cocos2dxActivity (the engine is not in this repository): the members
 * the game's Java side calls, with no renderer and no Lua engine behind them.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
	private Cocos2dxGLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGLSurfaceView = onCreateView();
		setContentView(mGLSurfaceView);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public Cocos2dxGLSurfaceView getGLSurfaceView() {
		return mGLSurfaceView;
	}

	public void runOnGLThread(Runnable runnable) {
		mGLSurfaceView.queueEvent(runnable);
	}

	/** The engine calls this when Back is pressed. */
	protected void showExitDialog() {
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}
}
