package com.fennetor.pkcheshy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Takes the Lua engine's place: the natives the Java side calls are shadowed here (see
 * robolectric.properties), and what they receive is kept, and printed, in order.
 */
public class LuaEngine {
	public static final List<String> received = new ArrayList<String>();

	/**
	 * Synchronized on the class, the lock await takes, so a size check never sees a call half
	 * added.
	 */
	static synchronized void receive(String call) {
		System.out.println("[lua] " + call);
		received.add(call);
	}

	/** Runs the UI looper, where results reach the engine, until count calls have come or 10 s pass. */
	public static List<String> await(int count) {
		// the clock stands still under Robolectric, so the wait is counted in steps of 10 ms
		for (int step = 0; step < 1000; ++step) {
			// Results are posted to the main looper, so they arrive only while it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (LuaEngine.class) {
				if (received.size() >= count) {
					// A copy, so calls that come later do not change a list a test holds. It may
					// hold more than count.
					return new ArrayList<String>(received);
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, with whatever has come.
				break;
			}
		}
		// After about 10 s the list may hold fewer than count, so a caller's get(count - 1) then
		// throws.
		return new ArrayList<String>(received);
	}

	@Implements(PluginUtils.class)
	public static class PluginUtilsNatives {
		@Implementation
		protected static void onPluginResult(int requestCode, int resultCode, String jsonDetails) {
			receive("onPluginResult(" + requestCode + ", " + resultCode + ", " + jsonDetails + ")");
		}
	}

	@Implements(VelverelActivity.class)
	public static class VelverelActivityNatives extends ShadowActivity {
		@Implementation
		protected static void alertCallback(int pos) {
			receive("alertCallback(" + pos + ")");
		}

		@Implementation
		protected static void sendEvent(int nodeTag, int eventId, String info) {
			receive("sendEvent(" + nodeTag + ", " + eventId + ", " + info + ")");
		}
	}
}
