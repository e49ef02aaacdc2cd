/*
 * Stand-in for cocos2d-x's Cocos2dxHelper: only the call that hands work to the GL queue.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	public static void runOnGLInnerThread(Runnable runnable, boolean sync) {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(runnable);
	}
}
