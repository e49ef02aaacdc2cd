package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.fennetor.pkcheshy.GameTestBase;
import com.fennetor.pkcheshy.LocalServer;
import com.fennetor.pkcheshy.LuaEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PluginGoogleAccountTest extends GameTestBase {
	private final LocalServer server;
	private InterfacePlugin google;

	public PluginGoogleAccountTest() throws Exception {
		server = new LocalServer();
	}

	@Before
	public void configure() throws Exception {
		google = PluginUtils.loadPlugin("com/velverel/plugin/PluginGoogleAccount");
		// Requests such as /google/sign are resolved under this base.
		google.changeConfigs(new JSONObject().put("loginUrl", server.url("/google")));
	}

	@After
	public void stopServer() {
		server.close();
	}

	@Test
	public void loginAnswersTheGuidAndLogoutForgetsIt() throws Exception {
		server.answer("/google/sign", (query, body) -> "{\"guid\":\"g-77\"}");
		google.sendCommand(1, 4, null);
		assertEquals("onPluginResult(1, 0, {\"id\":\"g-77\"})", LuaEngine.await(1).get(0));
		google.sendCommand(2, 4, null);
		// The second login answers from the kept guid without calling the server, so only one
		// request is recorded, and its code is empty.
		assertEquals("onPluginResult(2, 0, {\"id\":\"g-77\"})", LuaEngine.await(2).get(1));
		assertEquals("[/google/sign?code=&deviceType=android]", server.requests.toString());

		// After logout the next login asks the server again, which makes two requests in total.
		google.sendCommand(3, 4, new JSONObject("{\"logout\":true}"));
		assertEquals("onPluginResult(3, 0, null)", LuaEngine.await(3).get(2));
		google.sendCommand(4, 4, null);
		LuaEngine.await(4);
		assertEquals(2, server.requests.size());
	}

	@Test
	public void loginThroughTheBrowserPageAndItsCallback() throws Exception {
		String page = server.url("/page");
		server.answer("/google/sign", (query, body) -> new JSONObject().put("redirect", page).toString());
		game.newIntent(new Intent(Intent.ACTION_VIEW, // no login page is open: not taken
				Uri.parse("com.fennetor.pkcheshy://google?frombrowse=1&guid=g-99&code=c9")));
		google.sendCommand(1, 4, null);
		// The server answered a redirect but nothing can open the page, so login answers 4.
		assertEquals("onPluginResult(1, 4, null)", LuaEngine.await(1).get(0));

		// Once a browser app claims the page's URL, the plugin opens it and the login waits.
		handles(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), "com.android.chrome");
		google.sendCommand(2, 4, null);
		idle();
		assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
		// The callback arrives while the game is paused. On resume, request 2 answers with the
		// callback's guid, g-88.
		game.pause();
		game.newIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("com.fennetor.pkcheshy://google?frombrowse=1&guid=g-88&code=c1")));
		game.resume();
		assertEquals("[onPluginResult(1, 4, null), onPluginResult(2, 0, {\"id\":\"g-88\"})]", LuaEngine.await(2).toString());
	}

	@Test
	public void backFromTheBrowserWithoutCallbackAnswersCancel() throws Exception {
		String page = server.url("/page");
		server.answer("/google/sign", (query, body) -> new JSONObject().put("redirect", page).toString());
		handles(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), "com.android.chrome");
		google.sendCommand(1, 4, null);
		idle();
		// Resuming without any callback answers 2.
		game.pause().resume();
		assertEquals("onPluginResult(1, 2, null)", LuaEngine.await(1).get(0));
	}

	@Test
	public void loginServerFailureAnswersFour() {
		server.answer("/google/sign", (query, body) -> { throw new IllegalStateException("down"); });
		google.sendCommand(1, 4, null);
		// The thrown exception makes LocalServer reply 500, and the plugin answers 4 with code 1.
		assertEquals("onPluginResult(1, 4, {\"code\":1})", LuaEngine.await(1).get(0));
	}

	@Test
	public void pushTokenNeedsASenderIdAndPlayServices() throws Exception {
		// Push init (function 3) answers 4 without a SenderId, and answers 4 again with one while
		// Play services is not installed.
		google.sendCommand(4, 3, new JSONObject("{\"init\":true}"));
		assertEquals("onPluginResult(4, 4, null)", LuaEngine.await(1).get(0));
		google.changeConfigs(new JSONObject().put("SenderId", "s-1"));
		google.sendCommand(5, 3, new JSONObject("{\"init\":true}"));
		assertEquals("onPluginResult(5, 4, null)", LuaEngine.await(2).get(1));

		install("com.google.android.gms");
		google.sendCommand(6, 3, new JSONObject("{\"init\":true}"));
		String token = LuaEngine.await(3).get(2);
		// The token is a 36-character UUID-form string, then a colon and the sender id.
		assertTrue(token, token.matches("onPluginResult\\(6, 0, [0-9a-f-]{36}:s-1\\)"));
		google.sendCommand(7, 3, new JSONObject("{\"delete\":true}"));
		// delete answers with the same token under the new request code.
		assertEquals(token.replace("(6,", "(7,"), LuaEngine.await(4).get(3));
		google.sendCommand(8, 3, null);
		// A function 3 command without params answers 1 with code 2.
		assertEquals("onPluginResult(8, 1, {\"code\":2})", LuaEngine.await(5).get(4));
	}
}
