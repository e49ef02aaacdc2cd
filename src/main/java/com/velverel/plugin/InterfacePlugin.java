package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * The interface every plugin implements; PluginUtils loads plugins by name and hands them the
 * activity's lifecycle and results, and the Lua game calls changeConfigs and sendCommand.
 */
public interface InterfacePlugin {
	/**
	 * The activity steps passed to onLifeCycle, each with a Bundle.
	 */
	enum ActivityLifeCycle {
		Create, Start, Resume, Pause, Stop, Destroy, Save
	}

	void setDebugMode(boolean debugMode);

	String getPluginInfo();

	void changeConfigs(JSONObject configs);

	void sendCommand(int requestCode, int func, JSONObject params);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle params);

	int getPluginFunc();
}
