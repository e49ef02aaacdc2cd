package com.fennetor.pkcheshy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts CheshyActivity as Android does before each test, and ends it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected ActivityController<CheshyActivity> game;
	protected CheshyActivity activity;

	@Before
	public void startGame() {
		// Cleared first so calls from an earlier test do not count.
		LuaEngine.received.clear();
		// setup() drives create, start and resume, as a real launch does.
		game = Robolectric.buildActivity(CheshyActivity.class).setup();
		activity = game.get();
	}

	/** Ends the game and starts it again, as after installing an app it looks for at start. */
	protected void restartGame() {
		endGame();
		game = Robolectric.buildActivity(CheshyActivity.class).setup();
		activity = game.get();
	}

	@After
	public void endGame() {
		// Pause, stop, destroy in Android's order; restartGame calls this itself, so @After ends
		// the new instance.
		game.pause().stop().destroy();
	}

	/** Puts a package on the device, as when Play services or the WeChat client is installed. */
	protected void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// Makes the package visible to later package manager lookups.
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/** Makes an app on the device handle the intent. */
	protected void handles(Intent intent, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		// A class name is needed for the resolved entry to form a component.
		info.activityInfo.name = packageName + ".Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** The web view inside a dialog's window. */
	protected static WebView findWebView(View view) {
		// Depth-first; the first WebView found wins, null if none.
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The messages written to the log under tag, as the stand-ins write what their SDK got. */
	protected static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	protected static void idle() {
		// Runs tasks posted to the main looper, such as showing dialogs; call it after any action
		// that posts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
