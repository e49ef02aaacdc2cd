/*
 * Tests the store-billing plugin against a local HTTP server answering /order and /verify, and a
 * billing service bound to the test activity with fixed prices. A purchase requests an invoice
 * from /order, starts the purchase screen for result, verifies the returned purchase at /verify,
 * then consumes its token, reporting to Lua through LuaEngine. Much of this runs on other threads,
 * so settle and until pump the main looper while waiting. The order and verified fields are
 * volatile because the server thread reads them while tests change them between steps.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.ProxyBillingActivity;
import com.fennetor.pkcheshy.GameTestBase;
import com.fennetor.pkcheshy.LocalServer;
import com.fennetor.pkcheshy.LuaEngine;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PluginWalletTest extends GameTestBase {
	private static final String BUY = "{\"product\":\"gem60\",\"uid\":\"u1\",\"sid\":\"s1\"}";
	private final LocalServer server;
	/**
	 * Read by the server thread at each /order request, so a test can change the reply before the
	 * next purchase.
	 */
	private volatile String order = "{\"invoice\":\"INV-1\"}";
	private volatile String verified = "success";
	private PlayBillingService billing;
	private InterfacePlugin wallet;

	public PluginWalletTest() throws Exception {
		// Each path answers with the field's value at request time. server.requests keeps every
		// request in arrival order, and the tests index into it.
		server = new LocalServer().answer("/order", (query, body) -> order).answer("/verify", (query, body) -> verified);
	}

	@Before
	public void store() {
		billing = PlayBillingService.bind(activity);
		// Prices are keyed by product id, but gem60 is reported under its configured name "Gems",
		// as the price test shows.
		billing.prices.put("gem60", "$0.99");
		billing.prices.put("gem300", "$4.99");
		wallet = PluginUtils.loadPlugin("com/velverel/plugin/PluginWallet");
	}

	@After
	public void stopServer() {
		server.close();
	}

	private void configure() throws Exception {
		// productNames has one entry for two products, so only gem60 gets a name and gem300 keeps
		// its id.
		wallet.changeConfigs(new JSONObject().put("secret", "key").put("clientId", 3)
				.put("verifyUrl", server.url("/verify")).put("generateUrl", server.url("/order"))
				.put("products", new JSONArray().put("gem60").put("gem300")).put("productNames", new JSONArray().put("Gems")));
		// Configuring starts an asynchronous product load, and settle gives it time before a test
		// sends commands.
		settle();
	}

	private static void settle() throws InterruptedException {
		// A fixed 30 rounds of idle plus 10 ms, about 300 ms, with no exit condition.
		for (int step = 0; step < 30; ++step) {
			idle();
			Thread.sleep(10);
		}
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// Stops as soon as done holds, or after 1000 rounds (about 10 s) without failing; the
		// assertion after the call reports a timeout.
		for (int step = 0; step < 1000 && !done.getAsBoolean(); ++step) {
			idle();
			Thread.sleep(10);
		}
	}

	/** Starts a purchase and gives Google Play's purchase screen, started for result. */
	private ActivityController<ProxyBillingActivity> buy(int requestCode) throws Exception {
		wallet.sendCommand(requestCode, 0, new JSONObject(BUY));
		Intent proxy = null;
		// Polls up to 500 rounds, because the order request runs off the main thread before the
		// purchase screen is started.
		for (int step = 0; step < 500 && proxy == null; ++step) {
			idle();
			Thread.sleep(10);
			proxy = shadowOf(activity).getNextStartedActivity();
			if (proxy != null && proxy.getComponent() == null) {
				proxy = null; // the purchase screen as the game's own activity started it before
			}
		}
		// Building the proxy activity from the captured intent lets it start the purchase flow for
		// result, which answer then replies to.
		return Robolectric.buildActivity(ProxyBillingActivity.class, proxy).create();
	}

	private static void answer(ActivityController<ProxyBillingActivity> screen, int resultCode, Intent data) {
		// Takes the activity the proxy started for result and hands it the given result, as a user
		// finishing or backing out would.
		ShadowActivity.IntentForResult shown = shadowOf(screen.get()).getNextStartedActivityForResult();
		shadowOf(screen.get()).receiveResult(shown.intent, resultCode, data);
	}

	@Test
	public void beforeItIsConfiguredEveryCommandAnswersOne() {
		wallet.sendCommand(1, 0, null);
		// Before changeConfigs, any command, even with null params, gets code 1.
		assertEquals("onPluginResult(1, 1, null)", LuaEngine.await(1).get(0));
	}

	@Test
	public void pricesThenAPurchaseVerifiedAndConsumed() throws Exception {
		configure();
		// func 3 asks for prices, and the result is a JSON object mapping each name or id to its
		// price.
		wallet.sendCommand(1, 3, null);
		String prices = LuaEngine.await(1).get(0);
		assertTrue(prices, prices.startsWith("onPluginResult(1, 0, {") && prices.contains("\"Gems\":\"$0.99\"")
				&& prices.contains("\"gem300\":\"$4.99\""));

		answer(buy(2), Activity.RESULT_OK, billing.pay("tok1", 0));
		// Results accumulate across the test, so index 1 follows the price answer at index 0.
		assertEquals("onPluginResult(2, 0, null)", LuaEngine.await(2).get(1));
		until(() -> !billing.consumed.isEmpty());
		assertEquals(Arrays.asList("tok1"), billing.consumed);
		// The order request carries the product and func=google. The verify request carries the
		// purchase's signature and ends with the invoice from the order reply.
		assertTrue(server.requests.get(0), server.requests.get(0).startsWith("/order ")
				&& server.requests.get(0).contains("product=gem60&") && server.requests.get(0).contains("func=google"));
		assertTrue(server.requests.get(1), server.requests.get(1).startsWith("/verify ")
				&& server.requests.get(1).contains("signature=sig-tok1") && server.requests.get(1).endsWith("&invoice=INV-1"));
	}

	@Test
	public void anUnfinishedPurchaseIsVerifiedOnResume() throws Exception {
		configure();
		wallet.sendCommand(1, 3, null);
		LuaEngine.await(1); // the setup's product load has ended and left its one delayed purchases query
		// Moving the main looper 31 s ahead lets that delayed purchases query run, and until waits
		// for the billing service to count it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		until(() -> billing.purchaseQueries > 0);
		settle();
		// The owned purchase's payload carries roleId and sid. When verifying it on resume, the
		// plugin takes uid and sid from this payload, as the request check below shows.
		billing.own("gem300", "tok9", 0, "{\"roleId\":\"r9\",\"sid\":\"s9\"}");
		game.pause().resume();
		// A purchase found on resume raises a PayRefresh event to Lua instead of a request result.
		assertEquals("sendEvent(5, 2, PayRefresh)", LuaEngine.await(2).get(1));
		until(() -> !billing.consumed.isEmpty());
		assertEquals(Arrays.asList("tok9"), billing.consumed);
		assertTrue(server.requests.get(0), server.requests.get(0).contains("uid=r9") && server.requests.get(0).contains("sid=s9"));
	}

	@Test
	public void oneAtATimeAndTheVerifyAnswerCounts() throws Exception {
		configure();
		ActivityController<ProxyBillingActivity> screen = buy(1);
		wallet.sendCommand(2, 0, new JSONObject(BUY));
		// A second purchase while one is open is refused with 2 at once.
		assertEquals("onPluginResult(2, 2, null)", LuaEngine.await(1).get(0));
		verified = "fail";
		answer(screen, Activity.RESULT_OK, billing.pay("tok1", 0));
		// A "fail" verify reply turns a paid purchase into 4, yet the token is still consumed
		// below.
		assertEquals("onPluginResult(1, 4, null)", LuaEngine.await(2).get(1));
		until(() -> !billing.consumed.isEmpty());
		assertEquals(Arrays.asList("tok1"), billing.consumed);

		answer(buy(3), Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals("onPluginResult(3, 4, null)", LuaEngine.await(3).get(2));
	}

	@Test
	public void theOrderReplyNamesTheProductOrGivesAPlainInvoice() throws Exception {
		configure();
		order = "{\"invoice\":\"INV-2\",\"product\":\"gem999\"}";
		wallet.sendCommand(1, 0, new JSONObject(BUY));
		// An order reply that names a product other than the one asked for ends with ItemNotExist,
		// before any purchase screen opens.
		assertEquals("onPluginResult(1, 4, {\"reason\":\"ItemNotExist\"})", LuaEngine.await(1).get(0));

		// A reply that is not JSON is used whole as the invoice.
		order = "INV-3";
		answer(buy(2), Activity.RESULT_OK, billing.pay("tok3", 0));
		assertEquals("onPluginResult(2, 0, null)", LuaEngine.await(2).get(1));
		assertTrue(server.requests.toString(), server.requests.get(server.requests.size() - 1).endsWith("&invoice=INV-3"));
	}
}
