/*
 * Turns an incoming cloud-messaging broadcast into a status-bar notification. onReceive acts only
 * when the intent has extras and the messaging library classifies it as a regular message. It then
 * reads the "message" and "title" extras, picks the activity to open, wraps it in a PendingIntent
 * and builds the notification with the API the running platform supports. Every notification is
 * posted under id 0, so a new message replaces the one still showing.
 */
package com.velverel.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.fennetor.pkcheshy.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.lang.reflect.Method;

public class Coz2GCMReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
    	Bundle extras = intent.getExtras();
    	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    	String messageType = gcm.getMessageType(intent);
    	if (extras.isEmpty() == false) {
	    	String msg = intent.getStringExtra("message");
	    	String title = intent.getStringExtra("title");
	    	// Send errors, deleted-message notices and other non-message types fall through and
	    	// show nothing.
	    	if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) == true) {
				NotificationManager ntmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

				// The target activity is chosen in three layers. It starts as this fixed name,
				// becomes the app's own package plus ".SANActivity" once the package lookup
				// succeeds, and is finally replaced by any "class" extra in the message, which
				// wins over both.
				String className = "com.velverel.irzclash.SANActivity";
				try {
					PackageManager pm = context.getPackageManager();
					ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
					if(title == null) {
						// A message without a title shows the application's label instead.
						title = (String)pm.getApplicationLabel(ai);
					}// end if
					className = context.getPackageName() + ".SANActivity";
				} catch (NameNotFoundException e) { }
				
				if(intent.hasExtra("class") == true) {
					className = intent.getStringExtra("class");
				}// end if

				Intent currentIntent;
	    		try {
					currentIntent = new Intent(context, Class.forName(className));
				} catch (ClassNotFoundException e) {
					// If the named activity cannot be loaded, the message is dropped without any
					// notification.
					return;
				}
	    		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and
	    		// replaces its extras each time.
	    		PendingIntent intent2 = PendingIntent.getActivity(context, 0, currentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    		Notification nt = null;
	    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    			nt = new Notification();
					nt.tickerText = msg;
					nt.icon = R.mipmap.notify_icon;
					nt.defaults = Notification.DEFAULT_SOUND;
					try {
						// Before Honeycomb the content is set through setLatestEventInfo, looked
						// up by reflection. If that lookup or call throws, the notification still
						// posts with only its ticker, icon and sound.
						Method m = nt.getClass().getDeclaredMethod("setLatestEventInfo", new Class[] {Context.class, CharSequence.class, CharSequence.class, PendingIntent.class});
						m.invoke(nt, context, title, msg, intent2);
					} catch(Exception e) {
					}
	    		} else {
	    			Notification.Builder builder = new Notification.Builder(context);
					builder.setContentIntent(intent2);
					builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon));
			        builder.setSmallIcon(R.mipmap.notify_icon);
			        builder.setTicker(msg);
			        builder.setDefaults(Notification.DEFAULT_SOUND);
			        builder.setContentTitle(title);
			        builder.setContentText(msg);
			        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			        	nt = builder.getNotification();
				    } else {
				    	// From Jelly Bean on, BigTextStyle lets a long message expand to its full
				    	// text instead of one truncated line.
				    	Notification.BigTextStyle style = new Notification.BigTextStyle();
				    	style.bigText(msg);
				    	builder.setStyle(style);
				    	nt = builder.build();
				    }
	    		}
				ntmanager.notify(0, nt);
			}
    	}
    }
}
