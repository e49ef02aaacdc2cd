/*
 * Drives the Facebook plugin through sendCommand and checks the onPluginResult lines that
 * LuaEngine records, reading them by index in arrival order. The test answers the login and share
 * screens by hand. The activity's shadow yields the intent started for result, and receiveResult
 * feeds back a result code plus an Intent with user_id, name, granted_scopes and friends extras.
 * Function 4 covers login, profile, friends and logout, function 1 covers sharing and function 3
 * logs app events. Results are answered 0 on success, 2 on cancel and 4 on error.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.fennetor.pkcheshy.GameTestBase;
import com.fennetor.pkcheshy.LuaEngine;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PluginFacebookTest extends GameTestBase {
	private InterfacePlugin facebook;

	@Before
	public void signedOut() {
		// Clearing the token makes each test start signed out, so the first login or share opens
		// the login screen.
		AccessToken.setCurrentAccessToken(null);
		facebook = PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook");
	}

	/** The Facebook screen that was started for result answers with resultCode and data. */
	private String answer(String action, int resultCode, Intent data, int results) {
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// Fails unless the next screen started for result has the expected action. results is the
		// total number the test expects so far, and the last of them is returned.
		assertEquals(action, screen.intent.getAction());
		shadowOf(activity).receiveResult(screen.intent, resultCode, data);
		return LuaEngine.await(results).get(results - 1);
	}

	/** Signs in from the login screen a share starts; gives the share screen started then, left open. */
	private Intent shareScreenAfterLogin() {
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, user("public_profile"));
		idle();
		// Peeking instead of taking leaves the share screen queued, so a later answer() can still
		// take it.
		return shadowOf(activity).peekNextStartedActivityForResult().intent;
	}

	private static Intent user(String scopes) {
		// The friends extra is a JSON array string. The comma-separated scopes decide whether a
		// later friends query succeeds.
		return new Intent().putExtra("user_id", "1001").putExtra("name", "Ann")
				.putExtra("granted_scopes", scopes).putExtra("friends", "[{\"id\":\"1002\",\"name\":\"Bo\"}]");
	}

	@Test
	public void loginAnswersTheProfileAndFriendsFollow() throws Exception {
		facebook.sendCommand(7, 4, null);
		facebook.sendCommand(8, 4, null);
		// A second login while the first still waits on its screen answers 2 at once, before the
		// screen is answered.
		assertEquals("onPluginResult(8, 2, null)", LuaEngine.await(1).get(0));
		// The login result carries only id and name, not the friends or scopes.
		assertEquals("onPluginResult(7, 0, {\"id\":\"1001\",\"name\":\"Ann\"})",
				answer("com.facebook.LOGIN", Activity.RESULT_OK, user("public_profile,user_friends,email"), 2));

		facebook.sendCommand(9, 4, null); // the cached id answers before the profile query returns
		// getFriends answers with the friends array that the login screen returned.
		facebook.sendCommand(10, 4, new JSONObject("{\"getFriends\":true}"));
		assertEquals("[onPluginResult(9, 0, {\"id\":\"1001\"}), onPluginResult(10, 0, [{\"id\":\"1002\",\"name\":\"Bo\"}])]",
				LuaEngine.await(4).subList(2, 4).toString());

		// Logout answers with a null detail and clears the current access token.
		facebook.sendCommand(11, 4, new JSONObject("{\"logout\":true}"));
		assertEquals("onPluginResult(11, 0, null)", LuaEngine.await(5).get(4));
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void friendsWithoutATokenLogInFirstAndAGraphErrorAnswersFour() throws Exception {
		facebook.sendCommand(9, 4, new JSONObject("{\"getFriends\":true}"));
		// Without a token, getFriends opens the login screen first and answers the friends once
		// login returns.
		assertEquals("onPluginResult(9, 0, [{\"id\":\"1002\",\"name\":\"Bo\"}])",
				answer("com.facebook.LOGIN", Activity.RESULT_OK, user("public_profile,user_friends,email"), 1));

		// A token with only public_profile makes the friends query fail. The error is answered as
		// 4 with the exception's toString().
		AccessToken.setCurrentAccessToken(new AccessToken(user("public_profile")));
		facebook.sendCommand(10, 4, new JSONObject("{\"getFriends\":true}"));
		assertEquals("onPluginResult(10, 4, com.facebook.FacebookException: (#200) user_friends permission required)",
				LuaEngine.await(2).get(1));
	}

	@Test
	public void loginCancelAndErrorAnswerTwoAndFour() {
		facebook.sendCommand(7, 4, null);
		// A cancel with no data answers 2. A cancel whose data has an error extra answers 4 with
		// that error.
		assertEquals("onPluginResult(7, 2, null)", answer("com.facebook.LOGIN", Activity.RESULT_CANCELED, null, 1));
		facebook.sendCommand(8, 4, null);
		assertEquals("onPluginResult(8, 4, com.facebook.FacebookException: network)", answer("com.facebook.LOGIN",
				Activity.RESULT_CANCELED, new Intent().putExtra("error", "network"), 2));
	}

	@Test
	public void shareLinkGoesThroughTheShareScreen() throws Exception {
		// defaultMode "native" in the config shows up as mode NATIVE on the share screen's intent.
		facebook.changeConfigs(new JSONObject("{\"defaultMode\":\"native\"}"));
		// Sharing while signed out starts the login screen first, which is why
		// shareScreenAfterLogin() is used.
		facebook.sendCommand(11, 1, new JSONObject("{\"url\":\"https://game.example/invite\"}"));
		Intent share = shareScreenAfterLogin();
		assertEquals("NATIVE", share.getStringExtra("mode"));
		assertEquals("https://game.example/invite", share.getStringExtra("link"));
		assertEquals("onPluginResult(11, 0, null)",
				answer("com.facebook.SHARE", Activity.RESULT_OK, new Intent().putExtra("postId", "p1"), 1));

		// Now signed in, the second share goes straight to the share screen, and a cancel answers
		// 2.
		facebook.sendCommand(12, 1, new JSONObject("{\"url\":\"https://game.example/invite\"}"));
		idle();
		assertEquals("onPluginResult(12, 2, null)", answer("com.facebook.SHARE", Activity.RESULT_CANCELED, null, 2));
	}

	@Test
	public void aPhotoTheWebDialogCannotShowFallsBackToTheBackLink() throws Exception {
		// Even with com.facebook.katana installed, an image share is expected to use mode WEB and
		// the backUrl as its link.
		install("com.facebook.katana");
		File image = new File(activity.getFilesDir(), "shot.png");
		// A real file is copied from the icon resource so the plugin has an image it can read.
		Files.copy(activity.getResources().openRawResource(com.fennetor.pkcheshy.R.drawable.icon), image.toPath());
		facebook.sendCommand(11, 1, new JSONObject().put("image", image.getPath()).put("backUrl", "https://game.example/back"));
		Intent share = shareScreenAfterLogin();
		assertEquals("WEB", share.getStringExtra("mode"));
		assertEquals("https://game.example/back", share.getStringExtra("link"));
	}

	@Test
	public void appEventsAreMappedAndLogged() throws Exception {
		// Each Pre-prefixed name maps to a standard fb_mobile event with its own parameter key. An
		// unknown name such as Guild is logged as given, with its params.
		String[] commands = {
				"{\"event\":\"PreUserLevel\",\"params\":\"12\"}",
				"{\"event\":\"PrePaymentInfo\",\"params\":1}",
				"{\"event\":\"PreRegister\",\"params\":\"email\"}",
				"{\"event\":\"PreTutorial\",\"params\":\"t1\"}",
				"{\"event\":\"PrePurchase\",\"params\":{\"itemId\":\"gem\",\"price\":0.99,\"currency\":\"USD\"}}",
				"{\"event\":\"PreAchievement\",\"params\":\"boss\"}",
				"{\"event\":\"Guild\",\"params\":{\"name\":\"red\"}}",
				"{\"event\":\"PrePurchase\",\"params\":{\"itemId\":\"gem\",\"price\":1,\"currency\":\"??\"}}"};
		for (int i = 0; i < commands.length; ++i) {
			facebook.sendCommand(20 + i, 3, new JSONObject(commands[i]));
		}
		// The last purchase, with currency "??", is missing from this list of seven, yet it still
		// answers 0 as request 27.
		assertEquals("[fb_mobile_level_achieved {fb_level=12}, fb_mobile_add_payment_info {fb_success=1}, "
				+ "fb_mobile_complete_registration {fb_registration_method=email}, "
				+ "fb_mobile_tutorial_completion {fb_content_id=t1, fb_success=1}, "
				+ "fb_mobile_purchase 0.99 USD {fb_content_id=gem}, fb_mobile_achievement_unlocked {fb_description=boss}, "
				+ "Guild {name=red}]", logged("AppEventsLogger").toString());
		assertEquals("onPluginResult(27, 0, null)", LuaEngine.await(8).get(7));
	}
}
