/*
 * Tests the Tapjoy plugin with and without a TapjoySecretKey in its config. Function 2 shows
 * content or logs in, and function 3 tracks. Results come back through LuaEngine, and SDK calls
 * are compared through logged("Tapjoy"). A dialog is shown while connecting, and cancelling it
 * answers 2.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.fennetor.pkcheshy.GameTestBase;
import com.fennetor.pkcheshy.LuaEngine;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PluginTapjoyTest extends GameTestBase {
	private InterfacePlugin tapjoy;

	@Before
	public void load() {
		tapjoy = PluginUtils.loadPlugin("com/velverel/plugin/PluginTapjoy");
	}

	@Test
	public void withoutAKeyTheNotSupportedAlertShows() throws Exception {
		tapjoy.sendCommand(1, 2, new JSONObject());
		// Without a key, a show request answers 4 with reason "cannot connect", and a "Not
		// supported" alert follows.
		assertEquals("onPluginResult(1, 4, {\"reason\":\"cannot connect\"})", LuaEngine.await(1).get(0));
		idle();
		assertEquals("Not supported", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Offers are not available right now.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		tapjoy.sendCommand(2, 3, new JSONObject("{\"type\":1,\"level\":3}"));
		// Tracking without a key answers 4 with an empty detail.
		assertEquals("onPluginResult(2, 4, )", LuaEngine.await(2).get(1));
	}

	@Test
	public void offerWallVideoLoginAndTracking() throws Exception {
		tapjoy.changeConfigs(new JSONObject("{\"TapjoySecretKey\":\"key\",\"SenderId\":\"s-3\"}"));
		tapjoy.sendCommand(1, 2, new JSONObject("{\"uid\":\"42\"}"));
		tapjoy.sendCommand(2, 2, new JSONObject());
		// The second show request comes while the first is still connecting and answers 2 first.
		// The first then answers 0.
		assertEquals("[onPluginResult(2, 2, ), onPluginResult(1, 0, )]", LuaEngine.await(2).toString());
		// type 1 shows the Watch Video placement, while no type shows the Offer Wall.
		tapjoy.sendCommand(3, 2, new JSONObject("{\"type\":1}"));
		assertEquals("onPluginResult(3, 0, )", LuaEngine.await(3).get(2));
		tapjoy.sendCommand(4, 2, new JSONObject("{\"login\":true}"));
		assertEquals("onPluginResult(4, 0, )", LuaEngine.await(4).get(3));

		tapjoy.sendCommand(5, 3, new JSONObject("{\"type\":0,\"item\":\"gem\",\"money\":1.99,\"stage\":\"s1\"}"));
		tapjoy.sendCommand(6, 3, new JSONObject("{\"type\":2,\"id\":1,\"value\":\"vip\"}"));
		// Only the last tracking result is awaited. type 0 tracks a purchase in USD, and type 2
		// sets a cohort variable.
		assertEquals("onPluginResult(6, 0, )", LuaEngine.await(6).get(5));
		List<String> calls = logged("Tapjoy");
		// containsAll ignores order and any other logged calls.
		assertTrue(calls.toString(), calls.containsAll(java.util.Arrays.asList("setGcmSender s-3",
				"showContent Offer Wall", "showContent Watch Video", "setUserID 42.android.1.0.tapjoy.TP",
				"trackPurchase gem USD 1.99 s1", "setUserCohortVariable 1 vip")));
	}

	@Test
	public void aRequestCancelledWhileConnectingShowsNothing() throws Exception {
		tapjoy.changeConfigs(new JSONObject("{\"TapjoySecretKey\":\"key\"}"));
		tapjoy.sendCommand(1, 2, new JSONObject());
		Dialog spinner = ShadowDialog.getLatestDialog();
		shadowOf(spinner).getOnCancelListener().onCancel(spinner); // before the connect answers
		// The cancelled request answers 2, and the offer wall is still not shown after pending
		// work runs.
		assertEquals("onPluginResult(1, 2, )", LuaEngine.await(1).get(0));
		idle();
		assertFalse(logged("Tapjoy").contains("showContent Offer Wall"));
	}
}
