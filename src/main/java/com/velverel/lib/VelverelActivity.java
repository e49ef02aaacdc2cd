/*
 * Main game activity that also serves as a static bridge for native code. onCreate keeps the first
 * live instance in the static me, which onDestroy clears, and fills a shared static JSON object
 * with device facts. Two background threads later add the advertising id to that object. Each
 * lifecycle callback is forwarded to the plugin layer after the framework call. Static helpers
 * cover links, clipboard, email, network type, alerts, web views and a queue of local
 * notifications kept in shared preferences, in which only the earliest entry has a scheduled
 * alarm.
 */
package com.velverel.lib;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.velverel.plugin.InterfacePlugin.ActivityLifeCycle;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelverelActivity extends Cocos2dxActivity implements DialogInterface.OnClickListener {
	/**
	 * Holds the first created instance and is only replaced after onDestroy sets it to null.
	 * Static helpers that do not check it must only be called while an instance is live.
	 */
	static private VelverelActivity me;
	
	/**
	 * Device facts shared across instances and threads. onCreate, initDeviceId, the two
	 * advertising-id threads and setDeviceInfo write into it, and getDeviceInfo serializes it.
	 */
	static private JSONObject mDeviceInfo = new JSONObject();
	static private String mDeviceId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(me == null) {
			me = this;
		}
		
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String country = Locale.getDefault().getCountry();
		PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = this.getApplicationInfo();
		try {
			mDeviceInfo.put("platform", "android");
			mDeviceInfo.put("country", country);
			// Example: language "en" with country "US" gives "en_US".
			mDeviceInfo.put("language", Locale.getDefault().getLanguage() + "_" + country);
			mDeviceInfo.put("model", Build.MODEL);
			mDeviceInfo.put("version", Build.VERSION.SDK_INT);
			mDeviceInfo.put("name", pm.getApplicationLabel(applicationInfo).toString());
			
			// 保存当前应用可以使用的最大内存大小，单位是byte
			long maxMemory = Runtime.getRuntime().maxMemory();
			if(maxMemory > Integer.MAX_VALUE) {
				maxMemory = Integer.MAX_VALUE;	// 不能比int数值上界还大。
			}
			// The value is stored as a string; for example, a limit of 4294967296 bytes becomes
			// "2147483647" after the clamp above.
			mDeviceInfo.put("deviceMemory", "" + maxMemory);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Both lookups run on their own threads and write the same "adId" key, so whichever
		// finishes last decides the value. The key is absent until one of them succeeds.
		getAdvertiseId();//获取adid
		getAdId();//获取广告id
		initDeviceId(StaticUtil.getDeviceId(this), country);
		
		// Plugins are initialised last, after the device info and device id exist.
		PluginUtils.getInstance().onCreate(this, Cocos2dxGLSurfaceView.getInstance(), savedInstanceState);
	}

	/**
	 * Reads the id through the Play services client off the main thread; any failure is only
	 * printed.
	 */
	private void getAdvertiseId() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adIdInfo = null;
				try {
					adIdInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(VelverelActivity.this);
					mDeviceInfo.put("adId", adIdInfo.getId());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Falls back to the generated UUID when no device id is given. The "uuid" key is stored in
	 * both branches, and mDeviceId always ends up equal to the stored "deviceId".
	 */
	private void initDeviceId(String myid, String country) {
		if(myid != null) {
			try {
				mDeviceInfo.put("deviceId", myid);
				MoYuLog.i("deviceId:" + myid);
				mDeviceInfo.put("uuid", StaticUtil.getUUID(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			myid = StaticUtil.getUUID(this);
			try {
				mDeviceInfo.put("deviceId", myid);
				MoYuLog.i("deviceId:" + myid);
				mDeviceInfo.put("uuid", StaticUtil.getUUID(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mDeviceId = myid;
	}
	
	/**
	 * Returns the id chosen in initDeviceId, or null before the first onCreate.
	 */
	public static String getDeviceId_2() {
		MoYuLog.i("deviceId:" + mDeviceId);
		return mDeviceId;
	}
	
	public static String getDeviceInfo() {
		MoYuLog.i("getDeviceInfo:" + mDeviceInfo);
		return mDeviceInfo.toString();
	}
	/**
	 * Adds or overwrites one key; the whole object is logged after each change.
	 */
	public static void setDeviceInfo(String key, String value) {
		try {
			mDeviceInfo.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.e("setDeviceInfo", mDeviceInfo.toString());
	}
	
	@Override
	protected void onDestroy() {
		// Clearing me lets the next onCreate claim the slot.
		me = null;
		super.onDestroy();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Destroy, null);
	}
	
	@Override
	protected void onResume() {
		MoYuLog.i("PluginGoogleAccount");
		super.onResume();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Resume, null);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Pause, null);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Stop, null);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Start, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Save, outState);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		return new LuaGLSurfaceView(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MoYuLog.i("PluginGoogleAccount");

		// Plugins get the result first; the framework only sees it when no plugin consumed it.
		if (!PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		MoYuLog.i("PluginGoogleAccount");

		super.onNewIntent(intent);
		PluginUtils.getInstance().setNewIntent(intent);
	}
	
	public static void openURL(String url) {
		// The literal "notification" is treated as a no-op rather than a link.
		if (url.equals("notification")) {
			return;
		} else {
			PackageManager pm = me.getPackageManager();
			Intent it = new Intent(Intent.ACTION_VIEW);

			//打开fb链接 特殊处理
			if (url.contains("https://www.facebook.com/profile.php?id=")) {
				it.setData(Uri.parse("fb://page/" + url.split("=")[1]));
				List<ResolveInfo> fbs = pm.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
				if (fbs.size() == 0) {
					it.setData(Uri.parse(url));
				}
			}else {
				it.setData(Uri.parse(url));
			}
			// If no activity can view the URI, nothing happens and no error reaches the caller.
			List<ResolveInfo> l = pm.queryIntentActivities(it, 0);
			if(l.size() == 0) {
				return;
			}
			try {
				me.startActivity(it);
			} catch(Exception e) {}
		}
	}
	public static void pasteBoardString(final String content) {
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// ClipData exists from Honeycomb on; older versions set plain text on the legacy
				// clipboard.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		        ClipboardManager cmb = (ClipboardManager)me.getSystemService(Context.CLIPBOARD_SERVICE);
    		        ClipData clipData = ClipData.newPlainText("label", content);
    		        cmb.setPrimaryClip(clipData);
				} else {
					android.text.ClipboardManager cmb = (android.text.ClipboardManager)me.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(content);
				}
			}
		});
	}
	
	/**
	 * Implemented in native code; it receives the which value of a click in a showAlertJson
	 * dialog.
	 */
	public static native void alertCallback(int pos);
	
	public static void sendEmail(String recipient, String subject, String body) {
		Intent it = new Intent(Intent.ACTION_SENDTO);
		// The recipient goes straight into the mailto URI, while the subject and body travel as
		// extras.
		it.setData(Uri.parse("mailto:" + recipient));
		it.putExtra(Intent.EXTRA_SUBJECT, subject);
		it.putExtra(Intent.EXTRA_TEXT, body);
		PackageManager pm = me.getPackageManager();
		List<ResolveInfo> l = pm.queryIntentActivities(it, 0);
		if(l.size() == 0) {
			return;
		}
		try {
			me.startActivity(it);
		} catch(Exception e) {
			MoYuLog.e("not found email", e);
		}
	}
	
	static private int notifyNum = 0;
	
	/**
	 * Queues a local notification to fire delay seconds from now.
	 */
	public static void postNotification(int delay, String info) {
		if(me == null) {
			return;
		}
		// Storage layout: "n" holds the count, and "n0" through "n{count-1}" hold "when<TAB>text"
		// entries ordered from latest to earliest time.
		SharedPreferences sp = me.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
		int num = sp.getInt("n", 0);
		
		// find current alarm time
		long when = System.currentTimeMillis() + delay * 1000L;
		
		// Finds the first stored entry earlier than the new time. A missing entry, or one shorter
		// than 10 characters, aborts the whole call without storing anything.
		int i = 0;
		for(; i < num; ++i) {
			String info2 = sp.getString("n" + i, null);
			if(info2 == null || info2.length() < 10) {
				return;
			}
			if(Long.parseLong(info2.split("\t")[0]) < when) {
				break;
			}
		}
		
		// put info into storage
		SharedPreferences.Editor editor = sp.edit();
		// Shifts entries i through num-1 up by one to open slot i. Example: stored times 3000 and
		// 2000 with a new 2500 give i = 1 and the list 3000, 2500, 2000.
		for(int j = num; j > i; --j) {
			String info2 = sp.getString("n" + (j - 1), null);
			editor.putString("n" + j, info2);
		}
		editor.putString("n" + i, when + "\t" + info);
		editor.putInt("n", num + 1);
		editor.putString("localClass", me.getClass().getName());
		editor.commit();
		
		// set alarm
		if(i == num) {
			AlarmManager am = (AlarmManager)me.getSystemService(ALARM_SERVICE);
			Intent it = new Intent(me, LocalNotificationReceiver.class);
			it.setAction("lib.action.notify");
			it.putExtra("content", info);
			it.putExtra("when", when);
			it.putExtra("class", me.getClass().getName());
			it.putExtra("num", 0);
			try {
				PackageManager pm = me.getApplicationContext().getPackageManager();
		        ApplicationInfo ai = pm.getApplicationInfo(me.getPackageName(), 0);
				it.putExtra("title", (String)pm.getApplicationLabel(ai));
				it.putExtra("icon", ai.icon);
			} catch (PackageManager.NameNotFoundException e) { }
			PendingIntent intent = PendingIntent.getBroadcast(me, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Request code 0 with the same action and component makes this the single alarm slot,
			// so cancel then set replaces any earlier alarm.
			am.cancel(intent);
			am.set(AlarmManager.RTC_WAKEUP, when, intent);
		}// end if
	}
	
	static private int deleteNum;
	
	/**
	 * Cancels the pending alarm, removes all of the app's shown notifications and deletes the
	 * stored queue.
	 */
	public static void clearLocalNotification() {
		if(me == null) {
			return;
		}
		AlarmManager am = (AlarmManager)me.getSystemService(ALARM_SERVICE);
		Intent it = new Intent(me, LocalNotificationReceiver.class);
		it.setAction("lib.action.notify");
		// The intent matches the one in postNotification in action and component, so it resolves
		// to the same alarm even without extras.
		PendingIntent intent = PendingIntent.getBroadcast(me, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(intent);
		((NotificationManager)me.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
		
		SharedPreferences sp = me.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
		int num = sp.getInt("n", 0);
		SharedPreferences.Editor editor = sp.edit();
		for(int i = 0; i < num; ++i) {
			editor.remove("n" + i);
		}
		editor.remove("n");
		editor.commit();
	}
	
	/**
	 * Returns 0 without an active network, 1 for mobile, 2 for Wi-Fi and 3 for any other type.
	 */
	public static int checkNetworkState() {
		ConnectivityManager cm = (ConnectivityManager)me.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni!=null) {
			int netType = ni.getType();
			if(netType == ConnectivityManager.TYPE_MOBILE) {
				return 1;
			} else if(netType == ConnectivityManager.TYPE_WIFI) {
				return 2;
			} else {
				return 3;
			}
		} else {
			return 0;
		}
	}

	public static void showAlert(String title, String message, int posi, String posiStr, int negaFlag, String negaStr) {
		// The alert displays itself from its constructor, so no reference is kept.
		new CSAlertView(me, title, message, posi, posiStr, negaFlag, negaStr);
	}
	
	public static void showWebView(final String title, final String url, final String closeUrl)
	{
		if (null == me)
			return ;

		// The dialog is built and shown on the UI thread, so the work is posted there.
		me.runOnUiThread(
			new Runnable() {
				@Override
				public void run()
				{
					new CSWebView(me, title, url, closeUrl).show();
				}
			}
		);
	}
	private void getAdId() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					AdvertisingIdClient.AdInfo adinfo = AdvertisingIdClient.getAdvertisingIdInfo(me);
					mDeviceInfo.put("adId", adinfo.getId());
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Expects "title", a "buttons" array of one to three labels (positive, negative, neutral) and
	 * either a "list" of items or a "msg". Malformed JSON only prints a stack trace and shows
	 * nothing.
	 */
	public static void showAlertJson(String szJsonText) {
		if(me == null) {
			return;
		}
		try {
			final JSONObject json = new JSONObject(szJsonText);
			final String title = json.getString("title");
			final JSONArray buttons = json.getJSONArray("buttons");
			final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(me)
				.setTitle(title);
			if(json.has("list") == true) {
				JSONArray szArray = json.getJSONArray("list");
				String[] szList = new String[szArray.length()];
				for(int i = 0; i < szList.length; ++i) {
					szList[i] = szArray.getString(i);
				}
				// This activity is the listener for both items and buttons, so every click arrives
				// in onClick.
				alertBuilder.setItems(szList, me);
			} else {
				alertBuilder.setMessage(json.getString("msg"));
			}
			alertBuilder.setPositiveButton(buttons.getString(0), me);
			if(buttons.length() > 1) {
				alertBuilder.setNegativeButton(buttons.getString(1), me);
			}
			if(buttons.length() > 2) {
				alertBuilder.setNeutralButton(buttons.getString(2), me);
			}
			me.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog dlg = alertBuilder.create();
					dlg.setCancelable(false);
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
				}
			});
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// The which value reaches native code on the GL thread. A list tap gives the item index
		// from 0, while buttons give the negative dialog constants, such as -1 for positive.
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				alertCallback(which);
			}
		});
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results also go to StaticUtil after the framework has handled them.
		StaticUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
	/*
	 * event dispatcher for lua
	 */
	public native static void sendEvent(int nodeTag, int eventId, String info);
	
}
