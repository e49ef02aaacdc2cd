/*
 * Activity that receives intents from the OpenSDK and passes them to the PluginWeiXin instance
 * looked up by name from PluginUtils, with itself as the IWXAPIEventHandler. onCreate, onNewIntent
 * and onActivityResult forward intents, onResp forwards responses to the plugin, and onReq opens
 * CheshyActivity. It shows nothing of its own, so most paths end in finish().
 */
package com.fennetor.pkcheshy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fennetor.pkcheshy.CheshyActivity;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.PluginWeiXin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Set only in onCreate so onActivityResult can forward results; stays null if the lookup
     * failed.
     */
    private PluginWeiXin plugin;
    public WXEntryActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            plugin = (PluginWeiXin) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWeiXin");
            if(plugin == null){
                finish();
                return ;
            }
            // False means the intent was not handled, so the activity closes instead of staying
            // open empty.
            boolean succ = plugin.handleIntent(getIntent(), this);
            if(!succ){
                finish();
            }
        }catch (Exception ex){
            ex.printStackTrace();
            finish();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(plugin != null){
            plugin.handleIntent(data, this);
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent() below returns the new one.
        setIntent(intent);
        PluginWeiXin plugin = (PluginWeiXin) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWeiXin");
        if(plugin == null){
            finish();
            return ;
        }
        // Unlike onCreate, the handled result is ignored and the activity always finishes.
        plugin.handleIntent(getIntent(), this);
        finish();
    }

    public void onReq(BaseReq baseReq) {
        Log.e("PluginWeiXin", "onReq");
        try {
            Intent intent = new Intent(this, CheshyActivity.class);
            startActivity(intent);
        }catch (Exception ex){}
        finish();
    }

    public void onResp(BaseResp baseResp) {
        Log.e("PluginWeiXin", "onResp");
        PluginWeiXin plugin = (PluginWeiXin) PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWeiXin");
        if(plugin != null){
            plugin.onResp(baseResp);
        }
        finish();
    }
}
