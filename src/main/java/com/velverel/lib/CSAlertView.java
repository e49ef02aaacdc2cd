/*
 * Shows a non-cancelable alert with one or two buttons and shuts the process down when the pressed
 * button's configured action is 2. The constructor both builds the dialog and posts it to the UI
 * thread, so creating an instance is enough to display it. The instance itself is the click
 * listener.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class CSAlertView implements DialogInterface.OnClickListener {
	private Activity activity;
	
	/**
	 * Holds the action codes of the positive button (index 0) and the negative button (index 1).
	 */
	private int[] button;
	
	public CSAlertView(Activity acti, String title, String message, int posi, String posiStr, int negaFlag, String negaStr) {
		activity = acti;
		
		// set button action
		button = new int[2];
		button[0] = posi;
		button[1] = negaFlag;
		
		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(acti)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(posiStr, this);
		// The negative button only appears when its action code is positive.
		if(negaFlag > 0) {
			alertBuilder.setNegativeButton(negaStr, this);
		}
		
		// create and show alert view
		acti.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog dlg = alertBuilder.create();
				dlg.setCancelable(false);
				dlg.show();
			}
		});
		
		delayCall = new Runnable() {
			@Override
			public void run() {
				Process.killProcess(Process.myPid());
			}
		};
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// kill process when the pressed button's action is 2, otherwise return
		if(button[-1 - which] == 2) {
		    // The dialog passes BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2), so -1 - which maps
		    // them to 0 and 1. The GL view is paused and the kill is queued on the GL thread, then
		    // handed back to the UI thread.
		    Cocos2dxGLSurfaceView.getInstance().onPause();
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
				@Override
				public void run() {
					activity.runOnUiThread(delayCall);
				}
			});
		}// end if
	}// endfunc
	
	/**
	 * Kills the current process; it is created in the constructor and run from onClick.
	 */
	protected Runnable delayCall;
}
