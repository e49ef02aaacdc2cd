/*
 * Turns incoming GCM broadcasts into a status-bar notification. Only non-empty extras of the
 * regular message type are handled. The "message" extra becomes the text and the "title" extra the
 * heading, with the app label as the fallback title. Tapping opens an activity found by class
 * name: the package name plus ".CheshyActivity" by default, or the "class" extra when present.
 * Each post uses id 0, so a new message replaces the previous one.
 */
package com.fennetor.pkcheshy;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMReceiver extends BroadcastReceiver {

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
			
			String msg = intent.getStringExtra("message");
			String title = intent.getStringExtra("title");
			
			int icon = R.drawable.icon;

            /*
             * Only regular GCM messages are shown; any other message types
             * are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                
            	NotificationManager mNotificationManager = (NotificationManager) context
    				.getSystemService(Context.NOTIFICATION_SERVICE);
    			Notification notif = null;
    			
    			// Used only if looking up this package's own info throws NameNotFoundException;
    			// otherwise it is replaced below.
    			String pkg = "com.louis.hclwar.HeroClashActivity";
    			try {
    				PackageManager packageManager = context.getPackageManager();
    				ApplicationInfo applicationInfo = packageManager
    					.getApplicationInfo(context.getPackageName(), 0);
    				if(title == null)
    					title = (String) packageManager.getApplicationLabel(applicationInfo);
    				pkg = context.getPackageName()+".CheshyActivity";
    				
    			} catch (final PackageManager.NameNotFoundException e) {
    			}
    			
    			//A class given in the message overrides the default one
				Class<?> go = null;
				if(intent.hasExtra("class")){
					pkg = intent.getStringExtra("class");
				}
				try {
					go = Class.forName(pkg);
				} catch (ClassNotFoundException e) {
					// If the named class cannot be loaded, the message is dropped without a
					// notification.
					return;
				}
							
				//Build the notification
    			Intent notificationIntent = new Intent(context, go);
    			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
    			// message instead of creating new ones.
    			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
    				PendingIntent.FLAG_UPDATE_CURRENT);
    	
    			// Before API 11, only the ticker, icon and sound are set on a bare Notification.
    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    				notif = new Notification();
    				notif.tickerText = msg;
    				notif.icon = icon;
    				notif.defaults = Notification.DEFAULT_SOUND;
    			} else {
    				Notification.Builder builder = new Notification.Builder(context);
    				builder.setContentIntent(pendingIntent);
    				builder.setSmallIcon(icon);
    				builder.setTicker(msg);
    				builder.setDefaults(Notification.DEFAULT_SOUND);
    				builder.setContentTitle(title);
    				builder.setContentText(msg);
    				// API 11 to 15 use getNotification; from API 16 on, BigTextStyle lets long
    				// messages expand to their full text.
    				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    					notif = builder.getNotification();
    				} else {
    					builder.setStyle(new Notification.BigTextStyle().bigText(msg));
    					notif = builder.build();
    				}
    			}
    			mNotificationManager.notify(0, notif);
            }
		}

	}

}
