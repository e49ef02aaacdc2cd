/*
 * Connects the host app's plugin commands to the WeChat open SDK for link and image sharing, login
 * and payment, with one pending request at a time held in curRequestCode (-1 when idle).
 * sendCommand picks the action. Shares and the auth request are sent on the UI thread, while the
 * login code exchange and order creation run on background threads over HTTP. Outcomes are
 * reported through PluginUtils.onPluginResultAsync under the stored request code, and the slot is
 * then reset by onResp, getLoginMessage, onError, judgeSupport or the Resume branch of
 * onLifeCycle. The Create lifecycle event must come before any command, since it builds and
 * registers the api that every send uses; changeConfigs supplies the server URLs and clientId.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.velverel.plugin.helper.MoYuLog;
import com.velverel.plugin.weiXinUtil.Util;
import com.fennetor.pkcheshy.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWeiXin implements InterfacePlugin {

    private static final String TAG_WEI_XIN = "PluginWeiXin";
    /**
     * Sent as the func form field when asking the server to create an order.
     */
    private static final String PayFunc = "wechat";
    private static final String REFRESH_TOKEN = "refresh_token";

    /**
     * Request code of the one command in flight; -1 means idle, and any value of 0 or more makes
     * sendCommand turn new commands away.
     */
    private int curRequestCode = -1;
    private int clientId;
    private int mTargetScene = 1; // 分享到朋友圈
    private String appId;
    private Activity mContext;
    /**
     * Result of registerApp in pluginWeiXinInit; judgeSupport refuses the guarded SDK actions
     * while it is false.
     */
    private Boolean registerFlag = false;

    private IWXAPI api;
    /**
     * Set from the auth send result so the Resume handler does not report a cancel while a sent
     * login is still waiting; cleared by each login outcome.
     */
    private Boolean isLogin = false;//记录当前是否为登陆操作
    /**
     * Order-creation endpoint posted to by getDataForServer; null until changeConfigs provides it.
     */
    private String generateUrl = null;
    /**
     * Base URL that getLoginMessage appends the code and clientId to.
     */
    private String loginUrl = null;
    private boolean firstRefresh = false;
    /**
     * Random state sent with the auth request; onResp accepts an auth answer only when its state
     * matches, then clears this so a repeated answer is dropped.
     */
    private String authState = null;

    /**
     * Needs PluginUtils to already hold the main activity, because the app id is read from its
     * resources here; the api itself is only created on the Create lifecycle event.
     */
    public PluginWeiXin() {
        mContext = PluginUtils.getInstance().getMainActivity();
        appId = mContext.getResources()
                .getString(R.string.wei_xin_app_id);
    }


    // 父类继承的接口
    @Override
    public int getPluginFunc() {
        return 18;
    }


    @Override
    public String getPluginInfo() {
        return TAG_WEI_XIN;
    }


    @Override
    public void setDebugMode(boolean isDebug) {

    }

    /**
     * 接收配置参数
     * <p/>
     * generateUrl 服务器生成prepayId的网址
     * <p/>
     * loginUrl 微信登陆回调网址
     *
     * @param configs
     */
    @Override
    public void changeConfigs(JSONObject configs) {
        MoYuLog.i("" + configs);
        // Each key is applied only when present, so a partial config keeps the earlier values of
        // the other fields.
        if (configs.has("generateUrl")) {
            generateUrl = configs.optString("generateUrl");
        }
        if( configs.has("clientId")){
            clientId = configs.optInt("clientId");
        }
        if( configs.has("loginUrl")){
            loginUrl = configs.optString("loginUrl");
        }
    }

    /**
     * 分发分享（1）、登陆（4）和支付（0）命令，同一时间只处理一个请求。
     *
     * @param requestCode
     * @param funcCode
     * @param param
     */
    @Override
    public void sendCommand(int requestCode, int funcCode, JSONObject param) {
        MoYuLog.i("params:" + param + requestCode);
        // A second command while one is pending is answered at once with code 2 under its own
        // request code, leaving the pending one untouched.
        if (curRequestCode >= 0) {
            PluginUtils.onPluginResultAsync(requestCode,
                    2, null);
            return;
        }
        // Claimed before dispatch so every later result path reports against this code.
        curRequestCode = requestCode;
        //分享行为
        if (funcCode == 1) {
            MoYuLog.i("share" + param);
            // A link share needs both url and text; failing that, an image key alone selects an
            // image share.
            if (param.has("url") && param.has("text")) {
                shareUrl(param);
            } else if (param.has("image")) {
                shareImage(param);
            }
        } else if (funcCode == 4) {
            try {
                // A true logout flag returns here, so no auth request is sent.
                if (param != null && param.has("logout")) {
                    if( param.getBoolean("logout")) {
                        //登出时不调用回调
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //登陆行为
            sendOAuthRequest();
        } else if (funcCode == 0) {
            // Payment first asks the server for signed order data; pay then launches the client
            // with it.
            getDataForServer(param);
        }
    }

    /**
     * Builds a link card titled with the text field; the thumbnail is the image at the given path
     * when that yields a bitmap, otherwise a bundled asset, and is left out if both fail.
     */
    private void shareUrl(JSONObject param) {
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = param.getString("url");
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = param.getString("text");
            Bitmap thumb = null;
            String image = param.optString("image");
            if (image != null) {
                thumb = Util.getSDCardImg(image);
            }
            if (thumb == null) {
                thumb = getImageFromAssetsFile(
                        "res/image/weixin_image.png");
            }
            if (thumb != null) {
                msg.thumbData = Util.bmpToByteArray(thumb, true);
            }

            final SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = mTargetScene;
            // The send runs on the UI thread; a false return reports code 4 at once, while a true
            // return leaves the request pending for onResp or the Resume check.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Boolean ret = api.sendReq(req);
                    if (!ret) {
                        onError(null);
                        MoYuLog.i("share url failed");
                    }
                    MoYuLog.i(ret.toString());
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            onError("JSON Error");
        }

    }

    /**
     * Shares a whole picture loaded from the given path, after judgeSupport has checked
     * registration and that the client is installed.
     */
    private void shareImage(JSONObject param) {
        if (!judgeSupport()) return;
        try {
            Bitmap bitmap = Util.getSDCardImg(param.getString("image"));
            WXImageObject imageObject = new WXImageObject(bitmap);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imageObject;

            final SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = mTargetScene;
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Boolean ret = api.sendReq(req);
                    // A rejected send reports code 4 directly and frees the slot.
                    if (!ret) {
                        PluginUtils.onPluginResultAsync(curRequestCode,
                                4, null);
                        curRequestCode = -1;
                        MoYuLog.i("share failed");
                    }
                    MoYuLog.i(ret.toString());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            curRequestCode = -1;
        }

    }

    /**
     * Requests started by the WeChat client are ignored.
     */
    public void onReq(BaseReq baseReq) {

    }

    /**
     * This is the single exit point for results that come back from the WeChat client. Codes used
     * here: 0 is success, 2 is cancel, 1 is unsupported, and 4 is every other failure. Each branch
     * clears curRequestCode, and each failure also ends a login.
     */
    public void onResp(BaseResp baseResp) {
        MoYuLog.i("" + curRequestCode);

        // errCode picks the outcome; only on success does the response type decide between a
        // direct result and the login exchange.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK: {
                //分享或支付
                if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX
                        || baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                    PluginUtils.onPluginResultAsync(curRequestCode,
                            0, null);
                    curRequestCode = -1;
                    MoYuLog.i("resp ok");
                } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    //微信登陆认证操作
                    SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
                    String expectedState = authState;
                    // A matching state starts the code-for-openid exchange, and curRequestCode
                    // stays set until that finishes.
                    if (expectedState != null && expectedState.equals(authResp.state)) {
                        authState = null;
                        getLoginMessage(authResp.code);
                    } else if (expectedState != null) {
                        authState = null;
                        isLogin = false;
                        onError("state mismatch");
                    } else {
                        MoYuLog.i("unexpected auth response");
                    }
                }
                break;
            }
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                PluginUtils.onPluginResultAsync(curRequestCode,
                        2, baseResp.errStr);
                curRequestCode = -1;
                isLogin = false;
                MoYuLog.i("resp cancel");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                PluginUtils.onPluginResultAsync(curRequestCode,
                        4, baseResp.errStr);
                curRequestCode = -1;
                isLogin = false;
                MoYuLog.i("resp auth denied");
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                PluginUtils
                        .onPluginResultAsync(curRequestCode,
                                1,
                                baseResp.errStr);
                curRequestCode = -1;
                isLogin = false;
                MoYuLog.i("resp unsupport");
                break;
            default:
                PluginUtils.onPluginResultAsync(curRequestCode,
                        4, baseResp.errStr);
                curRequestCode = -1;
                isLogin = false;
                MoYuLog.i("resp unknow error");
                break;
        }
    }


    // 用授权code向服务器换取openid
    private void getLoginMessage(final String code) {
        // For code abc and clientId 7 this gives loginUrl followed by ?code=abc&clientId=7; the
        // code is inserted as received.
        final String url = loginUrl +"?code="+ code +"&clientId="+ clientId;
        // The exchange runs on its own thread, and its outcome is reported from there through
        // onPluginResultAsync.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resultStr = Util.executeHttpGet(url);
                try {
                    JSONObject result = new JSONObject(resultStr);
                    // Success needs a code field equal to 0; the openid is then wrapped as a JSON
                    // id field, so openid o1 is reported as {"id":"o1"}.
                    if (result.has("code") && result.getInt("code") == 0) {
                        String wxopenid = result.getString("openid");
                        String wxuserinfo = String.format("{\"id\":\"%s\"}", wxopenid);
                        PluginUtils
                                .onPluginResultAsync(curRequestCode,
                                        0,
                                        wxuserinfo);
                        MoYuLog.i("login success" + wxuserinfo + curRequestCode);
                        curRequestCode = -1;
                        isLogin = false;
                    } else {
                        String err_msg = result.optString("errmsg");
                        PluginUtils
                                .onPluginResultAsync(curRequestCode,
                                        4,
                                        err_msg);
                        curRequestCode = -1;
                        isLogin = false;
                        MoYuLog.i("getLoginMessage failed:" + err_msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not a JSON object ends the login as code 4 through onError.
                    onError("JSON Error");
                    isLogin = false;
                }
            }
        }).start();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle savedInstanceState) {
        switch (lifeCycle) {
            case Create: {
                // Create builds and registers the api, which every later send and handleIntent
                // needs.
                pluginWeiXinInit(mContext);
            }
            break;
            case Resume: {
                MoYuLog.i("onResume" + curRequestCode);
                // A non-login request still pending when the activity resumes is reported as code
                // 2, the code onResp uses for a cancel. A sent login is skipped because its answer
                // comes through onResp and then the server exchange.
                if (curRequestCode >= 0 && !isLogin) {
                    PluginUtils
                            .onPluginResultAsync(
                                    curRequestCode,
                                    2,
                                    null);
                    curRequestCode = -1;
                }
            }
            break;
            default:
                break;
        }
    }

    // 微信 SDK接口

    public Boolean pluginWeiXinInit(Activity context) {
        // The true flag asks the SDK to check the app signature; the registerApp result is kept in
        // registerFlag for judgeSupport.
        api = WXAPIFactory.createWXAPI(context, appId, true);
        registerFlag = api.registerApp(appId);
        MoYuLog.i(registerFlag.toString());
        return registerFlag;
    }

    public Boolean handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        // Hands an incoming intent to the SDK, which calls back onReq or onResp on eventHandler.
        Boolean ret = api.handleIntent(intent, eventHandler);
        MoYuLog.i(ret.toString());
        return ret;
    }


    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        AssetManager am = mContext.getResources().getAssets();

        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;

    }

    private void sendOAuthRequest() {
        if (!judgeSupport())
            return;

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";//官方要求填这个字段
        // 130 random bits written in base 32 give a state of up to 26 characters, since each
        // base-32 digit carries 5 bits.
        authState = new BigInteger(130, new SecureRandom()).toString(32);
        req.state = authState;//初始化状态，避免劫持，校验重要字段

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A rejected send reports code 4 through onError, and isLogin then stays false.
                Boolean ret = api.sendReq(req);
                if(!ret){
                    onError(null);
                }
                // Only a login the client was opened for waits for its answer past Resume.
                isLogin = ret;
                MoYuLog.i(ret.toString() + curRequestCode);
            }
        });
    }

    private void getDataForServer(final JSONObject param) {
        if (!judgeSupport())
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String product = null;
                String uid = null;
                String sid = null;
                String plat = null;
                String ext = null;
                String lan = null;
                // All six keys are required; a missing one reports code 4 and stops before any
                // request is made.
                try {
                    product = param.getString("product");
                    uid = param.getString("uid");
                    sid = param.getString("sid");
                    plat = param.getString("plat");
                    ext = param.getString("ext");
                    lan = param.getString("lan");

                } catch (JSONException e) {
                    onError("{\"reason\":\"JSON format error\"}");
                    return;
                }

                // The fields go out as a UTF-8 form body, with clientId and func added to the
                // caller's six values.
                HttpPost httpRequest = new HttpPost(generateUrl);
                try {
                    List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
                    httpParams.add(new BasicNameValuePair("clientId",
                            String.valueOf(clientId)));
                    httpParams.add(new BasicNameValuePair("func", PayFunc));
                    httpParams.add(new BasicNameValuePair("product", product));
                    httpParams.add(new BasicNameValuePair("uid", uid));
                    httpParams.add(new BasicNameValuePair("sid", sid));
                    httpParams.add(new BasicNameValuePair("plat", plat));
                    httpParams.add(new BasicNameValuePair("lan", lan));
                    httpParams.add(new BasicNameValuePair("ext", ext));
                    httpRequest.setEntity(new UrlEncodedFormEntity(httpParams,
                            HTTP.UTF_8));
                } catch (UnsupportedEncodingException e) {
                    onError("{\"reason\":\"Http Param error\"}");
                    return;
                }

                // A failed request, a status of 300 or more (which BasicResponseHandler turns into
                // an exception) or a reply that is not a JSON object is reported as code 4.
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    final String orderInfo = httpClient.execute(httpRequest,
                            new BasicResponseHandler());
                    final JSONObject orderParams = new JSONObject(orderInfo);
                    // pay runs on the UI thread with the parsed order.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MoYuLog.i("orderInfo" + orderInfo);
                            pay(orderParams);
                        }
                    });
                } catch (Exception e) {
                    onError("{\"reason\":\"Http Request error\"}");
                } finally {
                    // The connection manager is shut down on every path once the request ends.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Copies the server's signed order fields into a PayReq; every key except ext is required, and
     * a missing one reports code 4 without launching the client.
     */
    private void pay(JSONObject param) {
        try {
            PayReq request = new PayReq();
            request.appId = param.getString("appid");
            request.partnerId = param.getString("partnerid");
            request.prepayId = param.getString("prepayid");
            request.nonceStr = param.getString("noncestr");
            request.timeStamp = param.getString("timestamp");
            request.packageValue = param.getString("package");
            request.sign = param.getString("sign");
            request.extData = param.optString("ext");

            // A true return leaves the request pending until onResp reports the payment result.
            Boolean ret = api.sendReq(request);

            if (!ret) {
                onError(null);
                MoYuLog.i("pay failed");
            }
            MoYuLog.i("正常拉起支付" + ret);

        } catch (JSONException e) {
            e.printStackTrace();
            onError("JSON Error");
            MoYuLog.i("pay failed");
        }

    }

    /**
     * Shared failure path that reports code 4 with errstr as payload and frees the slot; it leaves
     * isLogin and authState alone, so login callers clear isLogin themselves.
     */
    private void onError(String errstr) {
        PluginUtils.onPluginResultAsync(curRequestCode,
                4, errstr);
        curRequestCode = -1;

        MoYuLog.i("onError_" + errstr);

    }

    /**
     * Checks registration first, then that the WeChat client is installed; either failure reports
     * code 4, frees the slot, shows a toast on the UI thread and returns false.
     */
    private Boolean judgeSupport() {
        if (!registerFlag) {
            PluginUtils
                    .onPluginResultAsync(curRequestCode,
                            4, null);
            curRequestCode = -1;
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "微信应用注册失败，请检查配置！",
                            Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }

        if (!api.isWXAppInstalled()) {
            PluginUtils
                    .onPluginResultAsync(curRequestCode,
                            4, null);
            curRequestCode = -1;
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "暂不支持微信功能",
                            Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }

        return true;

    }

    /**
     * Appends the current time in milliseconds to type for a time-based transaction tag, e.g. type
     * img at 1234 ms gives img1234; a null type gives the milliseconds alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

}
