/*
 * Forwards game analytics calls to the TalkingDataGA SDK as a plugin that PluginUtils builds by
 * reflection. The constructor reads the app and channel ids from the main activity's string
 * resources. The Create lifecycle step starts the SDK once, and Resume and Pause pass the activity
 * to it. sendCommand accepts command 3 and uses the integer "callKey" in the JSON payload to pick
 * a handler: account data, currency rewards, item purchase or use, missions, or custom events.
 * Each handler reads its fields from that same payload and logs JSON errors instead of rethrowing
 * them.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.helper.MoYuLog;
import com.fennetor.pkcheshy.R;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * talkingData数据接入
 */
public class PluginTalkingData implements InterfacePlugin {

    private static final String TAG_TALKING_DATA = "PluginTalkingData";

    /**
     * Makes PluginTalkingDataInit call TalkingDataGA.init at most once per instance, even if
     * Create arrives again.
     */
    private boolean inited = false;

    /**
     * Created by the first setUserInfos call and reused afterwards, so later calls only change its
     * level.
     */
    private TDGAAccount mAccount = null;

    private int curRequestCode = -1;

    private Activity mContext;
    private String appId;
    private String channelId;

    public PluginTalkingData() {
    	// The main activity must already be stored in PluginUtils, which its onCreate does before
    	// it builds lifecycle plugins; otherwise getResources is called on null.
    	mContext = PluginUtils.getInstance().getMainActivity();
        appId = mContext.getResources().getString(R.string.talking_data_app_id);
        channelId = mContext.getResources().getString(R.string.talking_data_channel_id);
        
    }

    @Override
    public void changeConfigs(JSONObject configs) {
    }

    @Override
    public String getPluginInfo() {
        return TAG_TALKING_DATA;
    }

    @Override
    public int getPluginFunc() {
        return 8;
    }

    @Override
    public void setDebugMode(boolean isDebug) {
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle savedInstanceState) {
        // Only Create, Resume and Pause act here; any other stage, including the Destroy sent when
        // PluginUtils unloads the plugin, does nothing.
        switch (lifeCycle) {
            case Create:
                this.PluginTalkingDataInit();
                MoYuLog.i("PluginTalkingDataInit");
                break;
            case Resume:
                TalkingDataGA.onResume(mContext);
                MoYuLog.i("TalkingDataGA.onResume(mContext);");
                break;
            case Pause:
                TalkingDataGA.onPause(mContext);
                MoYuLog.i("TalkingDataGA.onPause(mContext);");
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int retCode, Intent data) {
    }

    @Override
    public void sendCommand(int requestCode, int command, JSONObject paramObject) {
        // Other command values are ignored. A missing or non-integer callKey throws and is only
        // logged, and a callKey outside 0 to 5 matches no case and has no effect.
        if (command == 3) {
            try {
                int callKey = paramObject.getInt("callKey");
                switch (callKey) {
                    case 0:
                        this.setUserInfos(paramObject);
                        break;
                    case 1:
                        this.onReward(paramObject);
                        break;
                    case 2:
                        this.onPurchase(paramObject);
                        break;
                    case 3:
                        this.onUse(paramObject);
                        break;
                    case 4:
                        this.onGameTask(paramObject);
                        break;
                    case 5:
                        this.onEvent(paramObject);
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void PluginTalkingDataInit() {

        if (!this.inited) {
            this.inited = true;
            TalkingDataGA.init(mContext, appId, channelId);
        }
    }
    /**
     * 设置用户数据
     */
    public void setUserInfos(JSONObject paramObject){
                // accountType defaults to "type7" when "aType" is missing; a missing level leaves
                // it 0.
                String userId = null,accountType = "type7",gameServerId = null;
                int level = 0;
                try {
                     userId = paramObject.optString("uid");
      			gameServerId = paramObject.optString("sid");
                     accountType =  paramObject.optString("aType", accountType);
                   // The level is read last, so if it is missing or not a number, uid, sid and
                   // aType are already read and the account is still set up with level 0.
                   level  = paramObject.getInt("level");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The uid, server and type are applied only on the first call. For example, a
                // second call with uid "b" and level 5 only sets level 5 on the account created
                // first.
                if(this.mAccount == null) {
                    this.mAccount = TDGAAccount.setAccount(userId);
                    this.mAccount.setGameServer(gameServerId);

      			// An aType that matches none of these strings leaves the account type unset,
      			// though the level is still applied.
      			switch (accountType) {
					case "gamecenter":
					    this.mAccount.setAccountType(TDGAAccount.AccountType.TYPE2);
					    break;
					case "facebook":
					    this.mAccount.setAccountType(TDGAAccount.AccountType.TYPE1);
					    break;
					case "type3":
					    this.mAccount.setAccountType(TDGAAccount.AccountType.TYPE4);
					    break;
					case "Anonymous":
					    this.mAccount.setAccountType(TDGAAccount.AccountType.TYPE3);
					    break;
					case "type4":
					    this.mAccount.setAccountType(TDGAAccount.AccountType.TYPE5);
					    break;
					case "type5":
					    this.mAccount.setAccountType(TDGAAccount.AccountType.TYPE6);
					    break;
					case "type7":
					    this.mAccount.setAccountType(TDGAAccount.AccountType.TYPE7);
					    break;
	  			}

      			
                  this.mAccount.setLevel(level);

                

                }
                else{
                    this.mAccount.setLevel(level);
                }
    }

    /**
     * 虚拟币奖励
     * @param paramObject number,reason
     */
    public void onReward(JSONObject paramObject){
        try {
        	// Both fields are required; if either is missing, the reward is not reported.
        	double number = paramObject.getDouble("number");
            String reason = paramObject.getString("reason");
            TDGAVirtualCurrency.onReward(number, reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 购买
     * @param paramObject item,itemNumber,itemPrice
     */
    public void onPurchase(JSONObject paramObject){
        try {
            // itemPrice is the price of a single item and is passed as pricePerOne together with
            // the count. If any of the three fields is missing, nothing is reported.
            String item = paramObject.getString("item");
            int itemNumber = paramObject.getInt("itemNumber");
            double pricePerOne = paramObject.getDouble("itemPrice");
            TDGAItem.onPurchase(item, itemNumber, pricePerOne);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 使用
     * @param paramObject item,itemNumber
     */
    public void onUse(JSONObject paramObject){
        try {
            String item = paramObject.getString("item");
            int itemNumber = paramObject.getInt("itemNumber");
            TDGAItem.onUse(item, itemNumber);
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 任务
     * @param paramObject taskType,missionId,cause
     */
    public void onGameTask(JSONObject paramObject){
        try {
            String taskType = paramObject.getString("taskType");
            // The match is case-sensitive, so only "Begin", "Completed" and "Failed" report
            // anything. "Failed" also needs "cause"; without it, no failure is sent.
            switch (taskType){
                case "Begin":
                    TDGAMission.onBegin(paramObject.optString("missionId"));
                    break;
                case "Completed":
                    TDGAMission.onCompleted(paramObject.optString("missionId"));
                    break;
                case "Failed":
                    TDGAMission.onFailed(paramObject.optString("missionId"),
                            paramObject.getString("cause"));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void onEvent(JSONObject paramObject){
        // A missing eventId stays null and skips the report at the end, but params are still read
        // first.
        String eventId = null;
        try {
            eventId = paramObject.getString("eventId");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map paramMap = null;
        try {
            // The map exists before params is read, so a missing or non-object params still sends
            // the event with an empty map. Each value is copied as org.json holds it, so nested
            // objects stay JSONObject or JSONArray.
            paramMap = new HashMap();
                 JSONObject obj = paramObject.getJSONObject("params");
                 Iterator<String> keys = obj.keys();
                 while (keys.hasNext()) {
                     String keyString = keys.next();
                     Object valueObject = obj.get(keyString);
                     paramMap.put(keyString, valueObject);
                        }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(eventId != null){
            TalkingDataGA.onEvent(eventId, paramMap);
        }

    }
}
