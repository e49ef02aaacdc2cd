/*
 * Launcher activity: registers six plugin lifecycle class paths with the PluginUtils singleton,
 * then runs the base creation. It also overrides the exit prompt with a two-button alert built
 * from string resources, and loads the cocos2dlua native library when the class is initialized.
 */
package com.fennetor.pkcheshy;

import android.os.Bundle;

import com.velverel.lib.CSAlertView;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

/***************************************************************************
 游戏入口类。
 
 ***************************************************************************/

public class CheshyActivity extends VelverelActivity {

	/**
     * onCreate，activity创建。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// All registrations run before super.onCreate, so they are already in place when the base
    	// class's creation logic executes.
    	PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFacebook");
    	PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginTalkingData");
    	PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginWeChat");
    	PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginAvidlyAds");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginWeiXin");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginGoogleAccount");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void showExitDialog() {
	      
	      new CSAlertView(this,getString(R.string.exit_title),getString(R.string.exit_content),2,getString(R.string.exit_ok),1,getString(R.string.exit_cancel));
	}

    static {
        // Runs once at class initialization, before any instance's onCreate, so the native code is
        // loaded first.
        System.loadLibrary("cocos2dlua");
    }
}
