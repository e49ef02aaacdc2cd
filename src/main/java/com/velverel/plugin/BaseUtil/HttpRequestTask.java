/*
 * Posts a string map as a UTF-8 form body to one URL on a background thread, then hands the
 * response text, or a short JSON error string, to a TaskCallback. Callers build the task with the
 * URL and callback, fill params through setParams or setGenerateParams, then execute it.
 * doInBackground makes the network call. onPostExecute then runs on the main thread and chooses
 * success or failure by whether the returned string is null.
 */
package com.velverel.plugin.BaseUtil;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 执行Http请求的异步任务
 */
public class HttpRequestTask extends AsyncTask<Void, Integer, String> {
	private String url; //联网地址
	private Map<String, String> params; //参数列表
	private TaskCallback listener;	//返回监听器
	/**
	 * Filled just before each null return in doInBackground, with "http error" or "other error" as
	 * the reason, and read by onPostExecute.
	 */
	private String errorMessage;//发生错误时的错误信息
	
	public HttpRequestTask(String url, TaskCallback listener) {
		this.url = url;
		this.listener = listener;
		errorMessage = null;
	}
	
	/**
	 * 设置参数
	 */
	public void setParams(Map<String, String> newParams) {
		this.params = newParams;
	}
	
	/**
	 * 设置参数
	 * @param clientId 当前程序使用的计费点编号
	 * @param payFunc 当前购买的道具编号
	 * @param othParams 其他的参数
	 */
	public void setGenerateParams(int clientId, String payFunc, JSONObject othParams){
		Map<String, String> newParams = new HashMap<String, String>();
		newParams.put("clientId", String.valueOf(clientId));		
		newParams.put("func", payFunc);
		// optString yields an empty string for a missing key, so all eight form fields are still
		// sent; a null othParams throws here, on the caller's thread.
		newParams.put("product", othParams.optString("product"));
		newParams.put("uid", othParams.optString("uid"));
		newParams.put("sid", othParams.optString("sid"));
		newParams.put("plat", othParams.optString("plat"));
		newParams.put("lan", othParams.optString("lan"));
		newParams.put("ext", othParams.optString("ext"));		
		setParams(newParams);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try{
			//通过POST方式调用联网接口
			HttpPost httpPost = new HttpPost(url);
			try {
				List<NameValuePair> nvps = new ArrayList <NameValuePair>();
				// params must be set before execute; if it is still null this throws, the inner
				// catch does not take it, and the outer catch reports "other error".
				for(String key : this.params.keySet()){
					nvps.add(new BasicNameValuePair(key, this.params.get(key)));
				}
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				//生成POST参数失败
				errorMessage = "{\"reason\":\"http error\"}";
				return null;
			}
	
			try {
				//请求获得返回的字符串
				DefaultHttpClient httpClient = new DefaultHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				try {
					// BasicResponseHandler throws for status codes of 300 and above, so such
					// replies land in the catch below as "http error".
					return httpClient.execute(httpPost, responseHandler);
				} finally {
					// Runs on both success and failure, so the client's connections are released
					// after each request.
					httpClient.getConnectionManager().shutdown();
				}
				
			} catch (Exception e){
				//网络请求获得返回字符串失败
				errorMessage = "{\"reason\":\"http error\"}";
				return null;
			}
		}catch(Exception e){
			//生成网络请求到返回字符串过程中发生其他异常
			errorMessage = "{\"reason\":\"other error\"}";
			return null;
		}
	}
		
	@Override
	protected void onPostExecute(String result) {
		//异步任务已经完成，使用设置好的监听器，将返回字符串（或错误信息）传回去
		if(result != null) listener.onTaskCallback(true, result);
		else listener.onTaskCallback(false, errorMessage);
	}
}
