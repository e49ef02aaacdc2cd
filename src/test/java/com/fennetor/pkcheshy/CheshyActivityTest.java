/*
 * Starts CheshyActivity through its full Robolectric setup. It checks that three plugins are
 * registered under slash-separated class names and that the device-info JSON carries every
 * expected key.
 */
package com.fennetor.pkcheshy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginFacebook;
import com.velverel.plugin.PluginTalkingData;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.PluginWeiXin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CheshyActivityTest {
	private ActivityController<CheshyActivity> controller;

	@After
	public void tearDown() {
		// Destroys the activity after each test so the next test starts fresh.
		controller.destroy();
	}

	@Test
	public void startLoadsLifecyclePluginsAndDeviceInfo() throws Exception {
		// setup drives the activity through create, start and resume before the checks run.
		controller = Robolectric.buildActivity(CheshyActivity.class).setup();
		PluginUtils plugins = PluginUtils.getInstance();
		assertTrue(plugins.getPluginByName("com/velverel/plugin/PluginFacebook") instanceof PluginFacebook);
		assertTrue(plugins.getPluginByName("com/velverel/plugin/PluginTalkingData") instanceof PluginTalkingData);
		assertTrue(plugins.getPluginByName("com/velverel/plugin/PluginWeiXin") instanceof PluginWeiXin);

		// getDeviceInfo returns a JSON string, so it is parsed to check individual keys.
		JSONObject info = new JSONObject(VelverelActivity.getDeviceInfo());
		for (String key : new String[] {"platform", "country", "language", "model", "version", "name", "deviceMemory", "deviceId", "uuid"}) {
			assertTrue(key, info.has(key));
		}
		assertEquals("android", info.getString("platform"));
		assertEquals("PK Cheshy", info.getString("name"));
		assertNotNull(VelverelActivity.getDeviceId_2());
	}
}
