/*
 * Each alarm delivers one notification and then re-arms the same broadcast with the next stored
 * entry. This forms a chain that walks the local_notification.xml list from its end toward index 0
 * until the count reaches zero.
 */
package com.velverel.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Shows the local notification that VelverelActivity.postNotification scheduled, then sets the
 * alarm for the next one. The list in local_notification.xml is kept latest first, so the entry
 * that fired is the last one.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String content = intent.getStringExtra("content");
		int num = intent.getIntExtra("num", 0);
		try {
			// If the named class is missing, no notification is shown, but the code below still
			// pops the entry and schedules the next one.
			Intent open = new Intent(context, Class.forName(intent.getStringExtra("class")));
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification.Builder(context)
				.setSmallIcon(intent.getIntExtra("icon", 0))
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(content)
				.setTicker(content)
				.setContentIntent(pendingIntent)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setAutoCancel(true)
				.build();
			((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(num, notification);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		SharedPreferences sp = context.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
		int count = sp.getInt("n", 0);
		if(count == 0) {
			return;
		}
		// The count is read before removal. For example, with count 3, entry n2 is the one that
		// fired and is removed, n becomes 2, and n1 is the next to schedule; with count 1, nothing
		// is left to schedule.
		String next = count > 1 ? sp.getString("n" + (count - 2), null) : null;
		sp.edit().remove("n" + (count - 1)).putInt("n", count - 1).commit();
		if(next == null) {
			return;
		}
		// Each entry is the trigger time, a tab, then the content; the limit of 2 keeps any tabs
		// inside the content.
		String[] parts = next.split("\t", 2);
		long when = Long.parseLong(parts[0]);
		Intent it = new Intent(intent);
		it.putExtra("content", parts[1]);
		it.putExtra("when", when);
		// Raising num gives each notification its own id, so a later one does not replace an
		// earlier one.
		it.putExtra("num", num + 1);
		PendingIntent alarm = PendingIntent.getBroadcast(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and the same target make this the same pending broadcast, so any alarm
		// already set for it is dropped first.
		am.cancel(alarm);
		am.set(AlarmManager.RTC_WAKEUP, when, alarm);
	}
}
