package com.velverel.lib;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's GL view, made by VelverelActivity.onCreateView.
 */
public class LuaGLSurfaceView extends Cocos2dxGLSurfaceView {
	/**
	 * Adds nothing to Cocos2dxGLSurfaceView.
	 */
	public LuaGLSurfaceView(Context context) {
		super(context);
	}
}
