/*
 * Tests the WeChat plugin's share, login and pay commands against WeChatClient's simulated client
 * and a local server for the login and order calls. withClient installs the client package,
 * restarts the game, and configures a freshly loaded plugin. Each command sends a request intent
 * to the client, and the test answers through the game's entry activity. The plugin serves one
 * request at a time and frees itself on a worker thread after server calls, so awaitFree polls
 * curRequestCode before the next command. Resuming the game with no answer ends a pending request
 * as cancelled.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fennetor.pkcheshy.GameTestBase;
import com.fennetor.pkcheshy.LocalServer;
import com.fennetor.pkcheshy.LuaEngine;
import com.fennetor.pkcheshy.wxapi.WXEntryActivity;
import com.fennetor.pkcheshy.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class PluginWeiXinTest extends GameTestBase {
	/**
	 * Order params for the pay tests; the server answers according to the product, and the logged
	 * form body lists these fields in a fixed order.
	 */
	private static final String ORDER = "{\"product\":\"gem60\",\"uid\":\"u1\",\"sid\":\"s1\",\"plat\":\"android\",\"ext\":\"x\",\"lan\":\"zh\"}";
	private final LocalServer server;
	private InterfacePlugin weixin;

	public PluginWeiXinTest() throws Exception {
		server = new LocalServer();
	}

	@After
	public void stopServer() {
		server.close();
	}

	private void withClient() throws Exception {
		WeChatClient.install(activity);
		// The game is restarted after the install so it starts with the client package present.
		restartGame();
		weixin = PluginUtils.loadPlugin("com/velverel/plugin/PluginWeiXin");
		weixin.changeConfigs(new JSONObject().put("clientId", 9).put("loginUrl", server.url("/wx/login"))
				.put("generateUrl", server.url("/wx/order")));
	}

	/** Waits until the plugin's worker thread has ended the request it answered. */
	private void awaitFree() throws Exception {
		// Reads the private field by reflection. A negative value means no request is pending, and
		// the loop gives up after about 10 s without failing.
		Field current = PluginWeiXin.class.getDeclaredField("curRequestCode");
		current.setAccessible(true);
		for (int step = 0; step < 1000 && current.getInt(weixin) >= 0; ++step) {
			Thread.sleep(10);
		}
	}

	@Test
	public void shareUrlAndImageReachTheClientAndItsAnswer() throws Exception {
		withClient();
		weixin.sendCommand(1, 1, new JSONObject("{\"url\":\"https://game.example/invite\",\"text\":\"Join\"}"));
		Intent request = WeChatClient.request(activity);
		// Command type 2 is the SDK's send-message request, and both URL and image shares use it.
		assertEquals(2, request.getIntExtra("_wxapi_command_type", 0));
		// A URL share still gets non-empty thumbnail bytes.
		assertTrue(request.getByteArrayExtra("_wxobject_thumbdata").length > 0); // the bundled asset
		SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
		WeChatClient.answer(activity, shared, WXEntryActivity.class);
		assertEquals("onPluginResult(1, 0, null)", LuaEngine.await(1).get(0));

		File image = new File(activity.getFilesDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(image);
		// Copies a packaged drawable into the files dir so the share command gets a real image
		// path.
		out.write(activity.getResources().openRawResource(com.fennetor.pkcheshy.R.drawable.icon).readAllBytes());
		out.close();
		weixin.sendCommand(2, 1, new JSONObject().put("image", image.getPath()));
		assertEquals(2, WeChatClient.request(activity).getIntExtra("_wxapi_command_type", 0));
		// The Resp object is reused, and a user-cancel errCode maps to result 2.
		shared.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		WeChatClient.answer(activity, shared, WXEntryActivity.class);
		assertEquals("onPluginResult(2, 2, null)", LuaEngine.await(2).get(1));

		weixin.sendCommand(3, 1, new JSONObject("{\"url\":\"https://game.example/invite\",\"text\":\"Join\"}"));
		// No answer arrives before the game resumes, so the pending share is reported as
		// cancelled.
		game.pause().resume();
		assertEquals("onPluginResult(3, 2, null)", LuaEngine.await(3).get(2));
	}

	@Test
	public void loginChecksTheAuthStateThenAsksTheLoginServer() throws Exception {
		// Only code c1 gets an openid; any other code gets an error reply whose errmsg becomes the
		// failure data.
		server.answer("/wx/login", (query, body) -> query.contains("code=c1")
				? "{\"code\":0,\"openid\":\"o-1\"}" : "{\"code\":40029,\"errmsg\":\"invalid code\"}");
		withClient();
		weixin.sendCommand(1, 4, null);
		SendAuth.Resp auth = new SendAuth.Resp();
		auth.code = "c1";
		// The answer must carry the state the request sent, so the test copies it from the
		// outgoing intent.
		auth.state = WeChatClient.request(activity).getStringExtra("_wxapi_sendauth_req_state");
		WeChatClient.answer(activity, auth, WXEntryActivity.class);
		assertEquals("onPluginResult(1, 0, {\"id\":\"o-1\"})", LuaEngine.await(1).get(0));
		// The login call is a GET with the code and the configured clientId in its query.
		assertEquals("/wx/login?code=c1&clientId=9", server.requests.get(0));
		awaitFree(); // the login thread frees the plugin right after it answers

		weixin.sendCommand(2, 4, null);
		auth.state = WeChatClient.request(activity).getStringExtra("_wxapi_sendauth_req_state");
		auth.code = "c2";
		WeChatClient.answer(activity, auth, WXEntryActivity.class);
		assertEquals("onPluginResult(2, 4, invalid code)", LuaEngine.await(2).get(1));
		awaitFree();

		weixin.sendCommand(3, 4, null);
		// A state that does not match the request fails with 4 and "state mismatch".
		auth.state = "forged";
		WeChatClient.answer(activity, auth, WXEntryActivity.class);
		assertEquals("onPluginResult(3, 4, state mismatch)", LuaEngine.await(3).get(2));

		weixin.sendCommand(4, 4, null);
		// errCode stays set from here on, and user cancel gives 2.
		auth.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		WeChatClient.answer(activity, auth, WXEntryActivity.class);
		assertEquals("onPluginResult(4, 2, null)", LuaEngine.await(4).get(3));
		weixin.sendCommand(5, 1, new JSONObject("{\"url\":\"https://game.example/invite\",\"text\":\"Join\"}"));
		game.pause().resume(); // back from the client without a reply
		assertEquals("onPluginResult(5, 2, null)", LuaEngine.await(5).get(4));
	}

	@Test
	public void payTakesTheOrderFromTheServerThenTheClient() throws Exception {
		String appId = activity.getString(com.fennetor.pkcheshy.R.string.wei_xin_app_id);
		// The order endpoint reads the POST body. Only gem60 gets a full prepay reply, with the
		// appid taken from the game's own resources; other products get a reply holding only
		// appid.
		server.answer("/wx/order", (query, body) -> body.contains("product=gem60")
				? "{\"appid\":\"" + appId + "\",\"partnerid\":\"p1\",\"prepayid\":\"pre-1\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}"
				: "{\"appid\":\"wxa\"}");
		withClient();
		weixin.sendCommand(1, 0, new JSONObject(ORDER));
		Intent pay = null;
		// The order call runs off the main thread, so the pay request appears later; the loop
		// polls up to 500 rounds.
		for (int step = 0; step < 500 && pay == null; ++step) {
			idle();
			pay = WeChatClient.request(activity);
			Thread.sleep(10);
		}
		assertEquals("pre-1", pay.getStringExtra("_wxapi_payreq_prepayid"));
		// The order call posts clientId and func=wechat ahead of the command's fields, with plat,
		// lan and ext forwarded.
		assertEquals("/wx/order clientId=9&func=wechat&product=gem60&uid=u1&sid=s1&plat=android&lan=zh&ext=x",
				server.requests.get(0));
		WeChatClient.answer(activity, new PayResp(), WXPayEntryActivity.class);
		assertEquals("onPluginResult(1, 0, null)", LuaEngine.await(1).get(0));

		weixin.sendCommand(2, 0, new JSONObject(ORDER.replace("gem60", "gem1")));
		// The appid-only reply for gem1 ends in 4 with "JSON Error".
		assertEquals("onPluginResult(2, 4, JSON Error)", LuaEngine.await(2).get(1));
		awaitFree();
		weixin.sendCommand(3, 0, new JSONObject("{\"product\":\"gem60\"}"));
		// Params missing uid, sid and the rest are refused with a format error.
		assertEquals("onPluginResult(3, 4, {\"reason\":\"JSON format error\"})", LuaEngine.await(3).get(2));
	}

	@Test
	public void withoutTheClientEachAnswersFour() throws Exception {
		// No withClient here, so the client package is absent and the plugin has no config. Each
		// command ends with 4, and no request reaches the client.
		weixin = PluginUtils.loadPlugin("com/velverel/plugin/PluginWeiXin");
		weixin.sendCommand(1, 1, new JSONObject("{\"url\":\"https://game.example/invite\",\"text\":\"Join\"}"));
		weixin.sendCommand(2, 4, null);
		weixin.sendCommand(3, 0, new JSONObject(ORDER));
		assertEquals("[onPluginResult(1, 4, null), onPluginResult(2, 4, null), onPluginResult(3, 4, null)]",
				LuaEngine.await(3).toString());
		assertNull(WeChatClient.request(activity));
	}
}
