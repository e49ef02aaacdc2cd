/*
 * Bridges host plugin commands to the Tapjoy SDK and reports each outcome back through
 * PluginUtils.onPluginResultAsync. A func 2 command stores one pending request code, connects
 * lazily on the UI thread behind a cancelable spinner, then sets the user ID and either answers at
 * once for login or requests an "Offer Wall" or "Watch Video" placement whose listener callbacks
 * close the spinner and report. A func 3 command forwards purchase, level, cohort or event
 * tracking once connected. The curRequestCode field is the shared state: each reporting path
 * resets it to -1, and onConnectSuccess re-enters sendCommand to resume the waiting request.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.AlphaProgressDialog;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginTapjoy implements InterfacePlugin,TJConnectListener {
	// current activity context
	private Activity mActivity;
	
    /**
     * The spinner reference is dropped without dismissing, and mCanceled stops onContentReady from
     * showing content later; the pending request is answered with code 2.
     */
    private DialogInterface.OnCancelListener onCommandCancelLister=new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			mSpinner=null;
			mCanceled=true;	
			if(curRequestCode>=0)
			{
				PluginUtils.onPluginResultAsync(curRequestCode, 2, "");
				curRequestCode=-1;
			}
		}
	};	
	
	private TJPlacementListener mPlacementListener=new TJPlacementListener() {
		
		@Override
		public void onRequestSuccess(TJPlacement placement) {
			// When content is available nothing is reported here; onContentReady shows it and
			// onContentDismiss reports the result.
			if(!placement.isContentAvailable())
			{
				// 广告拉取成功但无广告
				closeLoading();
				if(curRequestCode>=0)
				{
					PluginUtils.onPluginResultAsync(curRequestCode, 4, "empty");
					curRequestCode=-1;
				}
			}	
		}
		
		@Override
		public void onRequestFailure(TJPlacement placement, TJError error) {
			closeLoading();
			
			if(curRequestCode>=0)
			{
                //拉取广告失败
				PluginUtils.onPluginResultAsync(curRequestCode, 4, "");
				curRequestCode=-1;
			}
		}
		
		@Override
		public void onContentShow(TJPlacement placement) {
			closeLoading();
		}
		
		@Override
		public void onContentReady(TJPlacement placement) {
			closeLoading();
			// After a cancel, the request was already answered with code 2 and reset, so the
			// content is skipped.
			if(!mCanceled)
			{
				placement.showContent();
			}
		}
		
		@Override
		public void onContentDismiss(TJPlacement placement) {
			closeLoading();
			// Success is reported only once the user closes the shown content, not when it
			// appears.
			if(curRequestCode>=0)
			{
				//广告显示成功
				PluginUtils.onPluginResultAsync(curRequestCode, 0, "");
				curRequestCode=-1;
			}
		}

		@Override
		public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
		}

		@Override
		public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
		}
		
	};
	
	// 启动参数
	private boolean connected=false;
	private boolean connecting=false;
	/**
	 * Holds TapjoySecretKey and SenderId from changeConfigs, and uid and sid copied from func 2
	 * commands; later values overwrite earlier ones.
	 */
	private Hashtable<String, String> mConfig=new Hashtable<String, String>();
	private AlphaProgressDialog mSpinner=null;
	/**
	 * -1 means idle; any non-negative value is the code still waiting for a result.
	 */
	private int curRequestCode=-1;
	/**
	 * If a command has both "type" and "login", "type" wins and the value is 1.
	 */
	private int curAdsType=0;	// 0 list, 1 video, 2 login
    // debug mode
    private boolean mDebug=false;
    
	/**
	 * Reset only when showLoading creates a new spinner, so it describes the latest spinner.
	 */
	private boolean mCanceled=false;
	
    /**
     * Constructor
     */
    public PluginTapjoy() {
    }

    public int getPluginFunc() {
        return 12;
    }

    /**
     * Get plugin information
     * 
     * @retrun plugin information
     */
    public String getPluginInfo() {
        return "Brief: Android Tapjoy Plugin; PluginVersion:0.1; SDK Version:10.0; Platform:Android; Programmer:jdoe";
    }
    
    private void showLoading()
    {
    	// Only one spinner exists at a time; a second call while one is shown leaves mCanceled
    	// unchanged.
    	if(mSpinner==null)
    	{
    		mSpinner=new AlphaProgressDialog(mActivity);
    		mSpinner.show();
    		mSpinner.setCancelable(true);
    		mSpinner.setOnCancelListener(onCommandCancelLister);
    		mCanceled=false;
    	}
    }
    
    private void closeLoading()
    {
    	if(mSpinner!=null)
    	{
    		mSpinner.dismiss();
    		mSpinner=null;
    	}
    }

    /**
     * 设置渠道配置参数
     * 
     * @param config 配置参数 (TapjoySecretKey, SenderId)
     */
    public void changeConfigs(JSONObject config) {
    	try {
			// Keys missing from config keep their earlier values; a JSONException on the first key
			// skips the second.
			if(config.has("TapjoySecretKey"))
			{
				mConfig.put("TapjoySecretKey", config.getString("TapjoySecretKey"));
			}
			if(config.has("SenderId"))
			{
				mConfig.put("SenderId", config.getString("SenderId"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	public void startConnect() {
		// The connecting flag blocks duplicate connects while one is in flight; both connect
		// callbacks clear it, and the result arrives on this object.
		if (!connected && !connecting) {
            connecting=true;
			Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
			// Debug mode and SDK logging follow setDebugMode.
			connectFlags.put("TJC_OPTION_ENABLE_LOGGING", String.valueOf(mDebug));
			// Debug settings are read only at connect time, so setDebugMode must be called before
			// the first func 2 command to take effect.
			Tapjoy.setDebugEnabled(mDebug);
			if(mConfig.containsKey("SenderId"))
			{
				Tapjoy.setGcmSender(mConfig.get("SenderId"));
			}
			// 使用应用密钥连接到Tapjoy服务器
			Tapjoy.connect(mActivity,
					mConfig.get("TapjoySecretKey"), connectFlags,
					this);
		} 
	}

    /**
     * set debug mode of plugin
     * 
     * @param debug debug mode
     */
    public void setDebugMode(boolean debug) {
        mDebug=debug;
    }

    /**
     * 发送命令，report the command to plugin
     *
     * @param requestCode reqeust code
     * @param command command sent to plugin
     */
    public void sendCommand(final int requestCode, int func, JSONObject command) {
    	// A null command means a resume from onConnectSuccess, which reuses the stored
    	// curRequestCode and curAdsType.
    	if(func==2)
        {
    		if(command!=null)
    		{
    			// While a request is pending, the new one is answered at once with code 2 and the
    			// pending one carries on.
    			if(curRequestCode>=0)
    			{
    				PluginUtils.onPluginResultAsync(requestCode, 2, "");
    				return;
    			}
    			
    			curRequestCode=requestCode;
    			
    			if(command.has("uid"))
                {
                	mConfig.put("uid", command.optString("uid"));
                }
                if(command.has("sid"))
                {
                	mConfig.put("sid", command.optString("sid"));
                }
                
                if(command.has("type"))
                {
                    curAdsType=1;
                }
                else if(command.has("login"))
                {
                    curAdsType=2;
                }
                else
                {
                    curAdsType=0;
                }
    		}

            // The activity is fetched on first use; connecting needs it, and lifecycle forwarding
            // runs only after a connect.
            if(mActivity==null)
            {
            	mActivity=PluginUtils.getInstance().getMainActivity();
            }
            
            if(!connected)
            {
            	mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Login requests connect without a spinner; their result comes after
						// onConnectSuccess resumes them.
						if(curAdsType!=2)
                        {
    			        	showLoading();
                        }
			        	startConnect();	
					}
				});
            }
            else
            {
            	// The ID is the stored uid plus a fixed suffix; for example, uid "42" gives
            	// "42.android.1.0.tapjoy.TP".
            	Tapjoy.setUserID(mConfig.get("uid")+".android.1.0.tapjoy.TP");
            	// Login needs only the connection and user ID, so it reports code 0 without
            	// showing anything.
            	if(curAdsType==2)
            	{
            		PluginUtils.onPluginResultAsync(curRequestCode, 0, "");
    			curRequestCode=-1;
            	}
            	else
            	{
            		mActivity.runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
			    			showLoading();
			    			TJPlacement mPlacement=null;
			    			if(curAdsType==0)
			    			{
			    				// 弹出广告墙 
			    				mPlacement=new TJPlacement(mActivity, "Offer Wall", mPlacementListener);
			    			}
			    			else
			    			{
			    				// 弹出广告视频
			    				mPlacement=new TJPlacement(mActivity, "Watch Video", mPlacementListener);
			    			}
			    			// The outcome arrives only through mPlacementListener callbacks, which
			    			// close the spinner and report.
			    			mPlacement.requestContent();
    					}
    				});
            	}
            }
        }
        else if(func==3)
        {
        	// Tracking does not touch curRequestCode, so it can run while an ad request is
        	// pending.
        	if(!connected || command==null)
        	{
        		PluginUtils.onPluginResultAsync(requestCode, 4, "");
        	}
        	else
        	{
        		if(command.has("type"))
        		{
        			// Missing fields fall back to the org.json opt defaults: "", 0, or NaN for
        			// money.
        			int stype=command.optInt("type");
        			if(stype==0)
        			{
        				// purchase item
        				Tapjoy.trackPurchase(command.optString("item"), 
        						"USD", 
        						command.optDouble("money"), 
        						command.optString("stage"));
        			}
        			else if(stype==1)
        			{
        				// upate level
        				Tapjoy.setUserLevel(command.optInt("level"));
        			}
        			else if(stype==2)
        			{
        				// register cohort variable
        				Tapjoy.setUserCohortVariable(command.optInt("id"), command.optString("value"));
        			}
        			else if(stype==3)
        			{
        				// custom event
        				Tapjoy.trackEvent(command.optString("group"), 
        									command.optString("name"), 
        									command.optString("param1"), 
        									command.optString("param2"), 
        									command.optString("key1"), 
        									command.optInt("value1"), 
        									command.optString("key2"), 
        									command.optInt("value2"), 
        									command.optString("key3"), 
        									command.optInt("value3"));
        			}
        		}
        		
        		// Code 0 is sent even when "type" is absent or not 0 to 3 and nothing was tracked.
        		PluginUtils.onPluginResultAsync(requestCode, 0, "");
        	}
        }
    }

    /**
     * The parent activity will delegate onActivityResult to plugin by this interface
     * 
     */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onConnectFailure() {
        connecting=false;
		closeLoading();
        showNotSupport();
        // Failure is reported with code 4 and a JSON reason, after an alert is shown to the user,
        // unless the request was cancelled already.
        if(curRequestCode>=0)
        {
            PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"reason\":\"cannot connect\"}");
            curRequestCode=-1;
        }
	}

	@Override
	public void onConnectSuccess() {
        connecting=false;
		connected=true;
        closeLoading();
        // Re-enters sendCommand with a null command so the pending request keeps its stored
        // curRequestCode and curAdsType; only the connected branch runs now because connected was
        // set just above. A request cancelled while connecting is not served.
        if(curRequestCode>=0)
        {
            sendCommand(curRequestCode, 2 ,null);
        }
	}
	
	private void showNotSupport()
	{
        // Posting to the UI thread lets this be called from any thread.
        mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder builder=new AlertDialog.Builder(mActivity);
		        builder.setTitle(R.string.tapjoy_notsupport_title);
		        builder.setMessage(R.string.tapjoy_notsupport_text);
		        builder.setNegativeButton(R.string.tapjoy_notsupport_cancel, null);
		        builder.create().show();
			}
		});
	}

    /**
     * 生命周期事件，提供各plugin到生命周期事件
     */
    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
    	// Start and Stop are forwarded to Tapjoy only after a successful connect; every other
    	// lifecycle event is ignored.
    	switch(lifeCycle)
        {
            case Start:
            	if(connected)
            	{
            		Tapjoy.onActivityStart(mActivity);
            	}
                break;

            case Stop:
            	if(connected)
            	{
            		Tapjoy.onActivityStop(mActivity);
            	}
                break;

            default:
                break;
        }
    }
    
}
