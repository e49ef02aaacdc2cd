package com.fennetor.pkcheshy;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (see README): Android starts CheshyActivity, and this example does the Lua engine's
 * part: it prints the device info and what the natives receive, and sends one plugin command
 * given as -Dplugin, -Dconfig, -Dfunc and -Dparams, idling the loopers until the answer comes.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaEngineExample {
	@Test
	public void run() throws Exception {
		// setup() runs create, start and resume, as Android would at launch.
		ActivityController<CheshyActivity> game = Robolectric.buildActivity(CheshyActivity.class).setup();
		System.out.println("[lua] getDeviceInfo() = " + VelverelActivity.getDeviceInfo());
		String name = System.getProperty("plugin");
		// Without -Dplugin, only the device info is printed.
		if (name != null) {
			InterfacePlugin plugin = PluginUtils.loadPlugin(name);
			plugin.changeConfigs(new JSONObject(System.getProperty("config", "{}")));
			int func = Integer.parseInt(System.getProperty("func", "0"));
			System.out.println("[lua] " + name + ".sendCommand(1, " + func + ", " + System.getProperty("params", "{}") + ")");
			// Request code 1. Params are parsed only here; the line above prints them as given.
			plugin.sendCommand(1, func, new JSONObject(System.getProperty("params", "{}")));
			LuaEngine.await(1);
		}
		// Runs the rest of the lifecycle, so plugins see pause, stop and destroy.
		game.pause().stop().destroy();
	}
}
