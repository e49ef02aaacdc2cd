package com.velverel.plugin.BaseUtil;

/**
 * 异步任务完成的回调接口
 */
public interface TaskCallback {	
	/**
	 * 响应异步任务完成
	 * @param success 第一个参数表示该任务是否执行成功
	 * @param result 第二个参数表示执行结果字符串或错误信息
	 */
	public void onTaskCallback(boolean success, String result);
}
