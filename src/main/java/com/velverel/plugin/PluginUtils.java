/*
 * Keeps the process-wide plugin registry used by the host activity and by native code. Plugins are
 * built by reflection from a class name in '/' or '.' form, cached under that name, and sent
 * activity lifecycle events, activity results and new intents. onCreate must run first: it stores
 * the activity and GL view that plugins and runOnGLThread depend on. It then sends Create to the
 * names registered through registerLifeCycle and drops any that fail. Results go back to native
 * code through onPluginResult, and onPluginResultAsync queues that call onto the GL thread.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.velverel.plugin.helper.MoYuLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The singleton is created eagerly, and every static helper goes through sInstance. Every access
 * to loadedPlugins locks on that map.
 */
public class PluginUtils {
	/**
	 * TAG
	 */
	private static final String TAG = "PluginUtils";

	/**
	 * instance
	 */
	private static PluginUtils sInstance = new PluginUtils();

	/**
	 * 返回结果对应表
	 */
	private Map<Integer, InterfacePlugin> resultTable = new HashMap<Integer, InterfacePlugin>();

	/**
	 * 插件表
	 */
	private Map<String, InterfacePlugin> loadedPlugins = new HashMap<String, InterfacePlugin>();

	/**
	 * 生命周期插件
	 */
	private List<String> lifeCyclePlugins = new ArrayList<String>();
	
	
	/**
	 * Set in onCreate. runOnGLThread uses it, so calling that method earlier throws
	 * NullPointerException.
	 */
	private GLSurfaceView mGLSurfaceView = null;
	
	private Activity mActivity = null;

	/**
	 * Private Constructor
	 */
	private PluginUtils() {

	}

	/**
	 * Get Instance
	 * 
	 * @return Instance
	 */
	public static PluginUtils getInstance() {
		return sInstance;
	}

	/**
	 * 注册requestCode
	 * 
	 * @param plugin
	 *            插件
	 * @param requestCode
	 *            请求CODE
	 * @return 实际使用的请求CODE
	 */
	public int registerRequestCode(InterfacePlugin plugin, int requestCode) {
		// Counts up from the requested code to the first free one. With 100 and 101 taken, asking
		// for 100 registers and returns 102. Callers must use the returned code, which stays
		// reserved until onActivityResult consumes it.
		while (resultTable.containsKey(requestCode)) {
			++requestCode;
		}

		resultTable.put(requestCode, plugin);

		return requestCode;
	}


	public void registerLifeCycle(String pluginName){
		// Names are kept unique, so registering the same name twice still gives one Create in
		// onCreate.
		if(!lifeCyclePlugins.contains(pluginName)){
			lifeCyclePlugins.add(pluginName);
		}
	}
	
	
	/**
	 * 通过名称获取插件
	 * 
	 * @param fullName
	 *            完整名称
	 * @return Plugin or null
	 */
	public InterfacePlugin getPluginByName(String fullName) {
		
		InterfacePlugin plugin = null;
		synchronized (loadedPlugins) {
			if (loadedPlugins.containsKey(fullName)) {
				plugin = loadedPlugins.get(fullName);	
			}
		}
		// A cached plugin is returned as the shared instance without any reflection.
		if (plugin != null) {
			return plugin;
		}
		
		
		
        MoYuLog.i("class name : ----" + fullName + "----");
        Class<?> pluginType;
        try {
        	// The cache key is the name exactly as given, while the class is looked up with '/'
        	// replaced by '.'. So "a/b/C" and "a.b.C" become two separate cache entries.
        	pluginType = Class.forName(fullName.replace('/', '.'));

        	MoYuLog.e("Class.forName(fullName) success", null);
            
		} catch (ClassNotFoundException ex) {
			MoYuLog.e("Class " + fullName + " not found.", ex);
            ex.printStackTrace();
            return null;
		} 
		catch (NoClassDefFoundError ex){
			MoYuLog.e("Class " + fullName + " not found.", null);
            ex.printStackTrace();
            return null;
		}
        
        try
        {
        	MoYuLog.e("cin", null);
            // A plugin needs a no-argument constructor. Any reflection failure, or an exception
            // thrown by the plugin's own constructor, returns null and caches nothing.
            Constructor<?> ctor = pluginType.getDeclaredConstructor();
            InterfacePlugin plugIn = (InterfacePlugin)ctor.newInstance();
            if(plugIn != null){
                MoYuLog.e("success", null);
                synchronized (loadedPlugins) {
                	loadedPlugins.put(fullName, plugIn);
    			}
            }
            return plugIn;
        }
        catch (Exception ex)
        {
        	MoYuLog.e("defult", ex);
            ex.printStackTrace();
            return null;
        }
	}

	/**
	 * remove plugin
	 * 
	 * @param fullName
	 */
	public void removePluginByName(String fullName){
		synchronized (loadedPlugins) {
			if (loadedPlugins.containsKey(fullName)) {
				// Plugins registered for the lifecycle stay loaded. Other plugins receive Destroy
				// and leave the cache, so the next load builds a new instance.
				if(!lifeCyclePlugins.contains(fullName)){
					loadedPlugins.get(fullName).onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
					loadedPlugins.remove(fullName);
				}
			}
		}

	}
	
	/**
	 * Get main activity.
	 * @return Activity
	 */
	public Activity getMainActivity() {
		return this.mActivity;
	}
	
	
	public void runOnGLThread(Runnable r){
		this.mGLSurfaceView.queueEvent(r);
	}

    
	/**
	 * 创建回调
	 * 
	 * @param mainActivity
	 *            主Activity
	 * @param glSurfaceView
	 *            GL视图
	 * @param savedInstanceState
	 *            保存状态
	 */
	public void onCreate(Activity mainActivity, GLSurfaceView glSurfaceView, Bundle savedInstanceState) {
		// Names whose plugin can't be loaded, or whose Create throws, are collected here and
		// removed after the loop. Removing them during iteration would throw
		// ConcurrentModificationException.
		List<String> expireList = new ArrayList<String>();
		
		// Stored before any plugin is built, because plugin constructors such as
		// PluginTalkingData's read getMainActivity.
		this.mActivity = mainActivity;
		this.mGLSurfaceView = glSurfaceView;
		
		
		for (String fullName : this.lifeCyclePlugins) {
			InterfacePlugin plugin =  this.getPluginByName(fullName);
			if(plugin != null){
				try {
					MoYuLog.e("ActivityLifeCycle.Create", null);
					plugin.onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, savedInstanceState);
				} catch (Exception e) {
					expireList.add(fullName);
				}
			}else{
				expireList.add(fullName);
			}
		}
		this.lifeCyclePlugins.removeAll(expireList);
	}
	

	/**
	 * 回调通知
	 * 
	 * @param reqCode
	 *            请求CODE
	 * @param retCode
	 *            操作结果
	 * @param data
	 *            返回数据
	 * @return 是否已做处理
	 */
	public boolean onActivityResult(int reqCode, int retCode, Intent data) {
		// A registered code goes to its one plugin and is then released, so a repeated result with
		// that code is broadcast instead. Codes that are not registered go to every cached
		// lifecycle plugin and return false.
		if (resultTable.containsKey(reqCode)) {

			InterfacePlugin plugin = resultTable.get(reqCode);

			plugin.onActivityResult(reqCode, retCode, data);

			resultTable.remove(reqCode);

			return true;
		}else{
			List<String> expireList = new ArrayList<String>();
			for (String fullName : this.lifeCyclePlugins) {
				InterfacePlugin plugin = null;
				synchronized (loadedPlugins) {
					// Only the cache is checked here, so a lifecycle name missing from
					// loadedPlugins is removed from the list rather than reloaded.
					plugin = loadedPlugins.get(fullName);
				}
				if(plugin != null){
					plugin.onActivityResult(reqCode, retCode, data);
				}else{
					expireList.add(fullName);
				}
			}
			this.lifeCyclePlugins.removeAll(expireList);
		}

		return false;
	}

	/**
	 * 新Intent回调,以-10000通知生命周期插件
	 * @param data
	 */
	public void setNewIntent(Intent data) {
		MoYuLog.i("PluginGoogleAccount");
		List<String> expireList = new ArrayList<String>();
		for (String fullName : this.lifeCyclePlugins) {
			InterfacePlugin plugin = null;
			synchronized (loadedPlugins) {
				plugin = loadedPlugins.get(fullName);
			}
			if(plugin != null){
				// Using -10000 for both codes lets lifecycle plugins tell a new intent from a real
				// activity result.
				plugin.onActivityResult(-10000, -10000, data);
			}else{
				expireList.add(fullName);
			}
		}
		this.lifeCyclePlugins.removeAll(expireList);
	}
	
	/**
	 * 生命周期回调
	 * 
	 * @param lifeCycle
	 *            生命周期
	 * @param savedInstanceState
	 *            保存状态
	 */
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle,
			Bundle savedInstanceState) {
		
		synchronized (this.loadedPlugins) {
			// Every cached plugin gets the event, not only the lifecycle-registered ones. An
			// exception from one plugin stops delivery to the rest.
			for (String name : loadedPlugins.keySet()) {
				loadedPlugins.get(name).onLifeCycle(lifeCycle,
						savedInstanceState);
			}
		}
		
		// After Destroy, all cached plugins and lifecycle registrations are dropped, so
		// registerLifeCycle must be called again before the next onCreate.
		if(lifeCycle == InterfacePlugin.ActivityLifeCycle.Destroy){
			synchronized (loadedPlugins) {
				this.loadedPlugins.clear();
			}
			this.lifeCyclePlugins.clear();
		}
		
	}
	
	public static void notifyDownStack(){
		// Replaces the activity's intent with one carrying the "plugin" and "isDownStack" flags,
		// which requires onCreate to have stored the activity.
		Intent tmpIntent = new Intent();
		tmpIntent.putExtra("plugin", true);
		tmpIntent.putExtra("isDownStack", true);
		sInstance.getMainActivity().setIntent(tmpIntent);
	}

	
	public static void unloadPlugin(InterfacePlugin plugin){
		// The class name is converted to '/' form, so only plugins cached under a slash-separated
		// name are found and removed.
		sInstance.removePluginByName(plugin.getClass().getName().replace(".", "/"));
	}
	

	public static InterfacePlugin loadPlugin(String pluginKey){
		return sInstance.getPluginByName(pluginKey);
	}
	
	
	public static void onPluginResultAsync(final int requestCode, final int resultCode, final String jsonDetails)
    {
    	// Defers the native callback onto the GL thread. The arguments are final so the Runnable
    	// can capture them.
    	Cocos2dxHelper.runOnGLInnerThread(new Runnable(){
			@Override
			public void run() {
    			onPluginResult(requestCode, resultCode, jsonDetails);
			}
        }, false);
    }
	
	
	/**
	 * Implemented in native code; callers that are not on the GL thread go through
	 * onPluginResultAsync.
	 */
	public static native void onPluginResult(int requestCode, int resultCode, String jsonDetails);
}
