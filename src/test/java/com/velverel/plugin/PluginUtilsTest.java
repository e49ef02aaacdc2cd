/*
 * Checks PluginUtils' registry and dispatch using RecordingPlugin, whose events list records each
 * call it receives and is cleared before every test. The tests load plugins by name and unload
 * them. They then check that lifecycle events and activity results reach the right plugin. Results
 * to Lua are only delivered when the main looper runs.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fennetor.pkcheshy.GameTestBase;
import com.fennetor.pkcheshy.LuaEngine;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class PluginUtilsTest extends GameTestBase {
	private static final String NAME = "com/velverel/plugin/RecordingPlugin";

	@Before
	public void clearEvents() {
		RecordingPlugin.events.clear();
	}

	@Test
	public void pluginsLoadByNameOnceAndUnloadUnlessLifecycle() {
		InterfacePlugin plugin = PluginUtils.loadPlugin(NAME);
		assertSame(plugin, PluginUtils.loadPlugin(NAME));
		// A name with no loadable plugin gives null.
		assertNull(PluginUtils.loadPlugin("com/velverel/plugin/PluginWeChat"));

		// Unloading sends Destroy and drops the instance, so the next load makes a new one.
		PluginUtils.unloadPlugin(plugin);
		assertEquals(Arrays.asList("Destroy"), RecordingPlugin.events);
		assertNotSame(plugin, PluginUtils.loadPlugin(NAME));

		// The Facebook plugin survives unloadPlugin, so loading it again returns the same
		// instance.
		InterfacePlugin facebook = PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook");
		PluginUtils.unloadPlugin(facebook);
		assertSame(facebook, PluginUtils.loadPlugin("com/velverel/plugin/PluginFacebook"));
	}

	@Test
	public void lifecycleReachesEveryLoadedPlugin() {
		PluginUtils.loadPlugin(NAME);
		game.pause().resume();
		assertEquals(Arrays.asList("Pause", "Resume"), RecordingPlugin.events);
	}

	@Test
	public void resultsGoToTheRegisteredPluginOnceElseToLifecyclePlugins() {
		PluginUtils utils = PluginUtils.getInstance();
		InterfacePlugin plugin = PluginUtils.loadPlugin(NAME);
		int code = utils.registerRequestCode(plugin, 500);
		// A second registration on the same base is given 501.
		assertEquals(501, utils.registerRequestCode(plugin, 500));

		activity.onActivityResult(code, Activity.RESULT_OK, null);
		activity.onActivityResult(code, Activity.RESULT_OK, null);
		// The registered plugin gets the result once, with RESULT_OK as -1. The repeated result is
		// not passed to it.
		assertEquals(Arrays.asList("result 500 -1"), RecordingPlugin.events);

		// Once registered for the lifecycle, the plugin gets results no one claimed. It also gets
		// a new intent as a result with -10000 for both codes.
		utils.registerLifeCycle(NAME);
		activity.onActivityResult(code, Activity.RESULT_CANCELED, null);
		game.newIntent(new Intent(Intent.ACTION_VIEW));
		assertEquals(Arrays.asList("result 500 -1", "result 500 0", "result -10000 -10000"), RecordingPlugin.events);
	}

	@Test
	public void resultsReachLuaOnTheGlThread() {
		PluginUtils.onPluginResultAsync(3, 0, "{}");
		// Nothing is delivered during the call. The result arrives only when await runs the main
		// looper.
		assertTrue(LuaEngine.received.isEmpty());
		assertEquals("[onPluginResult(3, 0, {})]", LuaEngine.await(1).toString());
	}

	@Test
	public void notifyDownStackMarksTheActivityIntent() {
		PluginUtils.notifyDownStack();
		// notifyDownStack sets both the plugin and isDownStack extras on the activity's current
		// intent.
		assertTrue(activity.getIntent().getBooleanExtra("plugin", false));
		assertTrue(activity.getIntent().getBooleanExtra("isDownStack", false));
	}
}
