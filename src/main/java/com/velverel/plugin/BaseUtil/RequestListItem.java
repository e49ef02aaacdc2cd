/*
 * Holds one plugin request's code, type, plugin-supplied object and JSON parameters, and sends a
 * result back through PluginUtils.onPluginResultAsync, keyed by the request code.
 */
package com.velverel.plugin.BaseUtil;

import com.velverel.plugin.PluginUtils;

import org.json.JSONObject;

/**
 * 用于保存插件的请求信息
 */
public class RequestListItem {	
	int requestCode;//请求编号
	int func;//请求类型
	Object pluginParam;//插件传递的参数
	JSONObject params;//请求参数
	
	public RequestListItem(int curRequestCode, int curFunc, Object pluginParam, JSONObject params){
		requestCode = curRequestCode;
		func = curFunc;
		this.pluginParam = pluginParam;
		this.params = params;
	}
	
	/**
	 * 向插件返回结果
	 * @param result 结果状态码
	 * @param retMsg 返回消息
	 */
	public void result(int result, String retMsg){
		// A negative request code marks a request whose result is not reported, so result then
		// does nothing.
		if(requestCode >= 0){
			PluginUtils.onPluginResultAsync(requestCode, result, retMsg);
		}
	}
	
	public int getRequestCode(){
		return requestCode;
	}
	
	public int getFunc(){
		return func;
	}
	
	public Object getPluginParam(){
		return pluginParam;
	}
	
	public JSONObject getParams(){
		return params;
	}
}
