/*
 * Tests the payment plugin that shows a purchase web page in a dialog. Each purchase command opens
 * the page with the order's fields as a query string. Where the page then navigates decides the
 * result the plugin reports to Lua. configure loads a fresh plugin before each test and points it
 * at a loopback page. buyAndGoTo drives one purchase through the page's web client, and the tests
 * read the collected results from LuaEngine.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennetor.pkcheshy.GameTestBase;
import com.fennetor.pkcheshy.LuaEngine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PluginVnpayTest extends GameTestBase {
	/**
	 * The page is never fetched, because the shadowed WebView only records the URL it is told to
	 * load.
	 */
	private static final String PAGE = "http://127.0.0.1:8/vnpay/buy";
	private InterfacePlugin vnpay;

	@Before
	public void configure() throws Exception {
		vnpay = PluginUtils.loadPlugin("com/velverel/plugin/PluginVnpay");
		vnpay.changeConfigs(new JSONObject().put("purchaseUrl", PAGE));
	}

	/** Opens the purchase page and follows it to url; gives whether the dialog is still open. */
	private boolean buyAndGoTo(int requestCode, String url) throws Exception {
		vnpay.sendCommand(requestCode, 0, new JSONObject("{\"product\":\"gem 60\",\"uid\":\"u&1\",\"sid\":\"s1\",\"plat\":\"android\"}"));
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = findWebView(dialog.getWindow().getDecorView());
		// The uid's "&" is encoded as %26 and the product's space as "+". plat is renamed platform
		// and game=0 is added. Any change in key order or encoding breaks this string.
		assertEquals(PAGE + "?uid=u%261&product=gem+60&platform=android&game=0&sid=s1", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A page inside the flow that is not an end page is left to the WebView (false), so the
		// dialog stays open.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8/vnpay/step2"));
		// null plays the user closing the dialog instead of the page reaching an end page.
		if (url == null) {
			dialog.cancel();
		} else {
			// true means the plugin took over the navigation, which for an end page finishes the
			// purchase and dismisses the dialog.
			assertTrue(client.shouldOverrideUrlLoading(web, url));
		}
		return dialog.isShowing();
	}

	@Test
	public void successFailCancelAndCloseMapToTheirResults() throws Exception {
		assertFalse(buyAndGoTo(1, "http://127.0.0.1:8/vnpay/success.php?order=9"));
		assertFalse(buyAndGoTo(2, "http://127.0.0.1:8/vnpay/fail.html"));
		assertFalse(buyAndGoTo(3, "http://127.0.0.1:8/vnpay/cancel.html"));
		assertFalse(buyAndGoTo(4, null));
		// The success page gives 0 with no data. The fail and cancel pages both give 4 with the
		// same reason. Cancelling the dialog gives 2 with "usercancel".
		assertEquals("[onPluginResult(1, 0, null), onPluginResult(2, 4, {\"reason\":\"request format error\"}), "
				+ "onPluginResult(3, 4, {\"reason\":\"request format error\"}), onPluginResult(4, 2, usercancel)]",
				LuaEngine.await(4).toString());
	}

	@Test
	public void oneAtATimeAndAllFieldsNeeded() throws Exception {
		// Without uid, sid and plat the command is refused at once with 4. Command 2 is accepted
		// and keeps the plugin busy, so command 3 gets 2, and command 2 has no result because its
		// page never finishes.
		vnpay.sendCommand(1, 0, new JSONObject("{\"product\":\"gem\"}"));
		vnpay.sendCommand(2, 0, new JSONObject("{\"product\":\"gem\",\"uid\":\"u\",\"sid\":\"s\",\"plat\":\"a\"}"));
		vnpay.sendCommand(3, 0, new JSONObject("{\"product\":\"gem\",\"uid\":\"u\",\"sid\":\"s\",\"plat\":\"a\"}"));
		assertEquals("[onPluginResult(1, 4, {\"reason\":\"JSON format error\"}), onPluginResult(3, 2, null)]",
				LuaEngine.await(2).toString());
	}
}
