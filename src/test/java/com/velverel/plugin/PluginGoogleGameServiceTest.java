/*
 * Tests Google game-services sign-in. The plugin starts a resolution screen for result, and the
 * test answers it. The answered id is the Google account that is on the device when that screen
 * returns. Without Play services, login answers 4 with code 1. A click command instead waits on a
 * dialog whose positive button resumes the flow once Play services is installed.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fennetor.pkcheshy.GameTestBase;
import com.fennetor.pkcheshy.LuaEngine;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PluginGoogleGameServiceTest extends GameTestBase {
	private static final String NAME = "com/velverel/plugin/PluginGoogleGameService";

	/** The screen started for result answers; a Google account is on the device once it signed in. */
	private void answer(int resultCode, boolean signedIn) {
		idle();
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		if (signedIn) {
			// The account is added before the result is delivered, because the plugin reads the
			// answered id from it then.
			shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
		}
		shadowOf(activity).receiveResult(screen.intent, resultCode, null);
	}

	@Test
	public void signInThroughTheResolutionScreenThenLogout() throws Exception {
		install("com.google.android.gms");
		InterfacePlugin games = PluginUtils.loadPlugin(NAME);
		games.sendCommand(1, 4, null);
		answer(Activity.RESULT_OK, true);
		assertEquals("onPluginResult(1, 0, {\"id\":\"ann@example.com\"})", LuaEngine.await(1).get(0));

		games.sendCommand(2, 4, new JSONObject("{\"logout\":true}"));
		assertEquals("onPluginResult(2, 0, null)", LuaEngine.await(2).get(1));
	}

	@Test
	public void resolutionCancelAnswersTwoAndFailureFour() {
		install("com.google.android.gms");
		InterfacePlugin games = PluginUtils.loadPlugin(NAME);
		games.sendCommand(3, 4, null);
		answer(Activity.RESULT_CANCELED, false);
		assertEquals("onPluginResult(3, 2, null)", LuaEngine.await(1).get(0));
		games.sendCommand(4, 4, null);
		// A result code other than OK or CANCELED, 5 here, answers 4.
		answer(5, false);
		assertEquals("onPluginResult(4, 4, null)", LuaEngine.await(2).get(1));
	}

	@Test
	public void withoutPlayServicesOnlyAClickOffersToRecover() throws Exception {
		InterfacePlugin games = PluginUtils.loadPlugin(NAME);
		games.sendCommand(1, 4, null);
		// Without Play services, a plain login fails at once with code 1.
		assertEquals("onPluginResult(1, 4, {\"code\":1})", LuaEngine.await(1).get(0));

		games.sendCommand(2, 4, new JSONObject("{\"click\":true}"));
		idle();
		games.sendCommand(3, 3, new JSONObject("{\"init\":true}")); // fails alone, the sign-in waits on
		assertEquals("onPluginResult(3, 4, {\"code\":1})", LuaEngine.await(2).get(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		install("com.google.android.gms");
		answer(Activity.RESULT_OK, false);
		// After the dialog's button, two screens are answered in turn, the first with no account
		// and the second with one. Only then does request 2 answer the id.
		answer(Activity.RESULT_OK, true);
		assertEquals("onPluginResult(2, 0, {\"id\":\"ann@example.com\"})", LuaEngine.await(3).get(2));
	}

	@Test
	public void pushTokenInitAndDeleteWhileSigningIn() throws Exception {
		install("com.google.android.gms");
		InterfacePlugin games = PluginUtils.loadPlugin(NAME);
		games.changeConfigs(new JSONObject("{\"SenderId\":\"s-2\"}"));
		games.sendCommand(4, 4, null); // waits for the connection
		games.sendCommand(5, 3, new JSONObject("{\"init\":true}"));
		answer(Activity.RESULT_OK, true);
		List<String> results = LuaEngine.await(2);
		// The two results may come in either order, so the sign-in result is removed by value and
		// the token is what remains.
		assertTrue(results.toString(), results.remove("onPluginResult(4, 0, {\"id\":\"ann@example.com\"})"));
		String token = results.get(0);
		// The token is a UUID-form string, a colon and the configured sender id s-2.
		assertTrue(token, token.matches("onPluginResult\\(5, 0, [0-9a-f-]{36}:s-2\\)"));
		games.sendCommand(6, 3, new JSONObject("{\"delete\":true}"));
		assertEquals(token.replace("(5,", "(6,"), LuaEngine.await(3).get(2));
	}
}
