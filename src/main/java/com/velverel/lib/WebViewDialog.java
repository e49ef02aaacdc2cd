package com.velverel.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog holding a WebView. Each navigation is offered to the delegate, and the dialog closes
 * when the delegate takes it; closed any other way, it tells the delegate through closeWebView.
 */
public class WebViewDialog extends Dialog {
	public interface WebViewDialogDelegate {
		boolean checkRedirectUrl(String url);
		void closeWebView();
	}

	/**
	 * Lets the dismiss listener tell a taken redirect from back or cancel.
	 */
	private boolean mRedirected = false;

	public WebViewDialog(Context context, String url, final WebViewDialogDelegate delegate, boolean cancelable) {
		super(context);
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String redirectUrl) {
				// The flag is set before dismiss because dismiss runs the listener that reads it.
				if(delegate.checkRedirectUrl(redirectUrl)) {
					mRedirected = true;
					dismiss();
					// true stops the WebView loading the taken URL; false lets it load.
					return true;
				}
				return false;
			}
		});
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setCancelable(cancelable);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!mRedirected) {
					delegate.closeWebView();
				}
			}
		});
		// Loaded after the client is set, so the first navigation already goes to the delegate.
		webView.loadUrl(url);
	}
}
