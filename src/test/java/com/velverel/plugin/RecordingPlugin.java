/*
 * Implements the plugin interface with empty config and command handling. It records only activity
 * results and lifecycle callbacks in one shared static list, so registry tests can check which
 * callbacks PluginUtils forwards and in what order.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** A plugin that keeps what PluginUtils hands it, for the registry's tests. */
public class RecordingPlugin implements InterfacePlugin {
	/**
	 * Static and never cleared here, so entries pile up across instances and tests unless readers
	 * clear it.
	 */
	public static final List<String> events = new ArrayList<String>();

	public void setDebugMode(boolean debugMode) {
	}

	public String getPluginInfo() {
		return "RecordingPlugin";
	}

	public void changeConfigs(JSONObject configs) {
	}

	public void sendCommand(int requestCode, int func, JSONObject params) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		events.add("result " + requestCode + " " + resultCode);
	}

	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle params) {
		events.add(lifeCycle.name());
	}

	public int getPluginFunc() {
		return 0;
	}
}
