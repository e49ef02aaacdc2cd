/*
 * Drives the running game through VelverelActivity's static methods and checks their Android
 * effects with Robolectric shadows: dialogs, started activities, clipboard, alarms, notifications,
 * network type, web view and push broadcasts. GameTestBase starts a fresh activity before each
 * test. idle() runs work posted to the main looper, so dialogs exist before they are inspected.
 */
package com.fennetor.pkcheshy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velverel.lib.LocalNotificationReceiver;
import com.velverel.lib.VelverelActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

public class GameActivityTest extends GameTestBase {

	@Test
	public void backShowsTheExitDialogWhoseOkEndsTheProcess() {
		activity.onBackPressed();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel must leave the process alive; a second back press opens a new dialog, whose OK
		// kills it.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		activity.onBackPressed();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void showAlertWithoutSecondButtonKeepsTheGame() {
		// With these arguments, the Cancel button is expected to be hidden, and OK must not end
		// the process.
		VelverelActivity.showAlert("Title", "Message", 1, "OK", 0, "Cancel");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(dialog).getMessage());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void deviceInfoTakesSetValues() throws Exception {
		// A set value appears as its own key in the device info, next to the built-in keys.
		VelverelActivity.setDeviceInfo("server", "s1");
		JSONObject info = new JSONObject(VelverelActivity.getDeviceInfo());
		assertEquals("s1", info.getString("server"));
		assertEquals(info.getString("deviceId"), VelverelActivity.getDeviceId_2());
	}

	@Test
	public void openUrlOpensFacebookProfilesInTheAppAndSkipsWhatNothingHandles() {
		String profile = "https://www.facebook.com/profile.php?id=42";
		// With nothing on the device to handle them, neither URL starts an activity.
		VelverelActivity.openURL("notification");
		VelverelActivity.openURL(profile);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Once a browser handles the profile link, the URL is opened unchanged.
		handles(new Intent(Intent.ACTION_VIEW, Uri.parse(profile)), "com.android.browser");
		VelverelActivity.openURL(profile);
		assertEquals(profile, shadowOf(activity).getNextStartedActivity().getDataString());

		handles(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/42")), "com.facebook.katana");
		VelverelActivity.openURL(profile);
		assertEquals("fb://page/42", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void pasteBoardStringCopiesToTheClipboard() {
		VelverelActivity.pasteBoardString("gift-code");
		idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("gift-code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void sendEmailOpensAMailApp() {
		VelverelActivity.sendEmail("help@example.com", "Bug", "It broke");
		// No mail app is installed, so nothing is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		handles(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@example.com")), "com.android.email");
		VelverelActivity.sendEmail("help@example.com", "Bug", "It broke");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("mailto:help@example.com", mail.getDataString());
		assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Takes the next scheduled alarm, checks its content and that its trigger time equals the when
	 * extra, then delivers it to the receiver as the alarm would.
	 */
	private Intent fire(ShadowAlarmManager alarms, String content) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(content, intent.getStringExtra("content"));
		assertEquals(intent.getLongExtra("when", 0), alarm.triggerAtTime);
		new LocalNotificationReceiver().onReceive(activity, intent);
		return intent;
	}

	@Test
	public void localNotificationsFireInTimeOrder() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted out of time order; the first alarm to fire must still be the earliest, and each
		// firing schedules the next.
		VelverelActivity.postNotification(300, "second");
		VelverelActivity.postNotification(60, "first");
		VelverelActivity.postNotification(600, "third");

		fire(alarms, "first");
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("first", shadowOf(shown).getContentText());
		assertEquals("PK Cheshy", shadowOf(shown).getContentTitle());
		assertEquals(CheshyActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		fire(alarms, "second");
		fire(alarms, "third");
		assertEquals(3, shadowOf(notifications).getAllNotifications().size());
		// The third entry was the last, so nothing is left scheduled.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void clearLocalNotificationCancelsAll() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		VelverelActivity.postNotification(60, "first");
		VelverelActivity.postNotification(120, "second");
		// Clearing cancels the pending alarm; a later post starts a new chain that contains only
		// itself.
		VelverelActivity.clearLocalNotification();
		assertNull(alarms.getNextScheduledAlarm());
		VelverelActivity.postNotification(120, "again");
		fire(alarms, "again");
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void checkNetworkStateTellsNoneMobileWifiOther() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives 0; mobile, wifi and ethernet then give 1, 2 and 3 through i + 1.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(0, VelverelActivity.checkNetworkState());
		int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET};
		for (int i = 0; i < types.length; ++i) {
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
			assertEquals(i + 1, VelverelActivity.checkNetworkState());
		}
	}

	@Test
	public void showAlertJsonListAnswersThePressedItemOnTheGlThread() {
		// Two list items and three buttons; the third button is shown as the neutral one.
		VelverelActivity.showAlertJson("{\"title\":\"Pick\",\"list\":[\"a\",\"b\"],\"buttons\":[\"OK\",\"No\",\"Later\"]}");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] {"a", "b"}, shadowOf(dialog).getItems());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		shadowOf(dialog).clickOnItem(1);
		// The callback is not delivered during the click; it arrives later through await.
		assertTrue(LuaEngine.received.isEmpty());
		assertEquals("[alertCallback(1)]", LuaEngine.await(1).toString());
	}

	@Test
	public void showAlertJsonMessageAnswersTheButton() {
		VelverelActivity.showAlertJson("{\"title\":\"Note\",\"msg\":\"Saved\",\"buttons\":[\"OK\"]}");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(dialog).getMessage());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A button press reports the pressed button's constant, not an index.
		assertEquals("[alertCallback(" + DialogInterface.BUTTON_POSITIVE + ")]", LuaEngine.await(1).toString());
	}

	@Test
	public void showWebViewClosesOnTheCloseUrl() {
		// The first argument becomes the title, the second URL is loaded, and the third is the
		// close URL.
		VelverelActivity.showWebView("Help", "http://127.0.0.1/help", "http://127.0.0.1/close");
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Help", shadowOf(dialog).getTitle());
		WebView web = findWebView(dialog.getWindow().getDecorView());
		assertEquals("http://127.0.0.1/help", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Ordinary links load inside the web view, and the dialog stays open.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/page2"));
		assertTrue(dialog.isShowing());
		// The close URL with a query appended still counts as the close URL and dismisses the
		// dialog.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/close?done=1"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void gcmMessageBecomesANotificationThatOpensTheGame() {
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("message", "Your troops are ready");
		push.putExtra("message_type", "deleted_messages");
		// A push whose message_type is deleted_messages shows no notification.
		activity.sendBroadcast(push);
		idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		push.removeExtra("message_type");
		activity.sendBroadcast(push);
		idle();
		// Without a type, the message is shown as notification 0 under the app name and opens
		// CheshyActivity.
		Notification shown = shadowOf(notifications).getNotification(0);
		assertEquals("Your troops are ready", shadowOf(shown).getContentText());
		assertEquals("PK Cheshy", shadowOf(shown).getContentTitle());
		assertEquals(CheshyActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
