/*
 * Activity that receives payment callbacks through the OpenSDK IWXAPIEventHandler interface and
 * relays them to the PluginWeiXin instance registered under a fixed name in PluginUtils. Incoming
 * intents from onCreate or onNewIntent go to the plugin's handleIntent with this activity as
 * handler, and payment responses return through onResp. A request instead opens CheshyActivity.
 */
package com.fennetor.pkcheshy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fennetor.pkcheshy.CheshyActivity;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.PluginWeiXin;
import com.velverel.plugin.helper.MoYuLog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Assigned only in onCreate; the other callbacks look the plugin up again.
	 */
	private PluginWeiXin plugin;

    public WXPayEntryActivity() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            plugin = (PluginWeiXin) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWeiXin");
            if(plugin == null){
                finish();
                return ;
            }
            // A false result closes the activity at once instead of leaving it open.
            boolean succ = plugin.handleIntent(getIntent(),this);
            if(!succ){
                finish();
            }
        }catch (Exception ex){
            ex.printStackTrace();
            finish();
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return this new intent rather than the launch one.
        setIntent(intent);
        PluginWeiXin plugin = (PluginWeiXin) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWeiXin");
        if(plugin == null){
            finish();
            return ;
        }
        plugin.handleIntent(getIntent(),this);
        finish();
    }

    public void onReq(BaseReq req) {
        Log.e("PluginWeiXin", "onReq");
        try {
            Intent intent = new Intent(this, CheshyActivity.class);
            startActivity(intent);
        }catch (Exception ex){}
        finish();
    }

    public void onResp(BaseResp resp) {
        Log.d("PluginWeiXin", "onPayFinish, errCode = " + resp.errCode);
        // Only pay-type responses reach the plugin and close the activity; any other type is only
        // logged with its errCode and the activity stays open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
        	MoYuLog.i("支付回调");
    		Log.e("PluginWeiXin", "onResp");
            PluginWeiXin plugin = (PluginWeiXin) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWeiXin");
            if(plugin != null){
                plugin.onResp(resp);
            }

            finish();
		}
    }
}
