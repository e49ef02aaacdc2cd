/*
 * Runs a purchase for func 0 by opening a web page in a WebViewDialog and answering the request
 * from the redirects and close events the dialog reports. The page address comes from purchaseUrl
 * via changeConfigs, with query values UTF-8 form-encoded. Only one purchase can be pending at a
 * time.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.WebViewDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PluginVnpay implements InterfacePlugin, WebViewDialog.WebViewDialogDelegate {

	private String webUrl;
	/**
	 * -1 means no purchase is pending; a second func 0 command while this is set gets code 2.
	 */
	private int curRequestCode = -1;

	public int getPluginFunc() {
		return 1;
	}

	public String getPluginInfo() {
		return "SDK Version:Web Version; Platform:Android; Programmer:jdoe";
	}

	@Override
	public void changeConfigs(JSONObject params) {
		if(params == null) {
			return;
		}
		if(params.has("purchaseUrl")) {
			try {
				webUrl = params.getString("purchaseUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void setDebugMode(boolean bDebug) {
	}

	/**
	 * Funcs other than 0 are ignored and never answered.
	 */
	public void sendCommand(int requestCode, int func, JSONObject params) {
		if (func == 0) {
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
				return;
			}
			curRequestCode = requestCode;
			try {
				// Any missing key throws JSONException, which answers with code 4 and a reason and
				// then clears the pending code.
				String productId = params.getString("product");
	            String uid = params.getString("uid");
	            String sid = params.getString("sid");
	            final String platform = params.getString("plat");
				// The game value is fixed at 0. Each value is form-encoded, so a uid of "a b" is
				// sent as "a+b".
				final String requestUrl = String.format("%s?uid=%s&product=%s&platform=%s&game=0&sid=%s", webUrl,
						encodeParam(uid), encodeParam(productId), encodeParam(platform), encodeParam(sid));
				final Activity act = PluginUtils.getInstance().getMainActivity();
				// The dialog is created and shown on the UI thread.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WebViewDialog dialog = new WebViewDialog(act, requestUrl, PluginVnpay.this, true);
		                dialog.show();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
	            PluginUtils.onPluginResultAsync(requestCode, 4, "{\"reason\":\"JSON format error\"}");
	            curRequestCode = -1;
	        }
		}
	}

	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a required charset on the Java platform, so this is rethrown unchecked
			// rather than returned to callers.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
	}

	@Override
	public boolean checkRedirectUrl(String redirectUrl) {
		boolean bHandle = true;
		// Substring match anywhere in the URL; fail and cancel pages both answer with code 4.
		// Returning true reports that the URL was handled here.
		if(redirectUrl.contains("fail.html") || redirectUrl.contains("cancel.html")) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"reason\":\"request format error\"}");
			curRequestCode = -1;
		} else if(redirectUrl.contains("success.php")) {
			PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
			curRequestCode = -1;
		} else {
			// Any other URL returns false and leaves the request pending.
			bHandle = false;
		}
		return bHandle;
	}

	@Override
	public void closeWebView() {
		// Closing answers with code 2 and the plain string usercancel rather than JSON.
		PluginUtils.onPluginResultAsync(curRequestCode, 2, "usercancel");
		curRequestCode = -1;
	}
	
}
