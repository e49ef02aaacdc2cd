package com.velverel.lib;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading spinner shown while a plugin waits for an answer.
 */
public class AlphaProgressDialog extends ProgressDialog {
	public AlphaProgressDialog(Context context) {
		super(context);
		// No progress value is shown, and a touch outside does not close the spinner.
		setIndeterminate(true);
		setCanceledOnTouchOutside(false);
	}
}
