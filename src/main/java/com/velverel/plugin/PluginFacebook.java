/*
 * Maps plugin commands onto the Facebook SDK for sharing, login, friend lists, logout and
 * analytics events, and reports each outcome through PluginUtils.onPluginResultAsync: 0 for
 * success, 2 for cancel or busy, and 4 for an error. Only one request is open at a time.
 * curRequestCode holds its code, is -1 when idle, and is reset by the callbacks once they answer.
 * Share, login and friend requests all pass through loginToFacebook, which ensures a token with
 * the needed permissions and then calls doAfterRequest, where curRequestType picks the follow-up
 * Graph query. The Create lifecycle event must arrive first, because it builds the callback
 * manager that login, sharing and onActivityResult use.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.velverel.lib.AlphaProgressDialog;
import com.velverel.plugin.helper.MoYuLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginFacebook implements InterfacePlugin {

    @Override
    public void setDebugMode(boolean debugMode) {
        bDebug = debugMode;
    }

    private static final String TAG_FACEBOOK = "PluginFacebook";
    protected static boolean bDebug = false;
    private static final String LOG_TAG = "SocialFacebook";
    /**
     * Guards one-time registration of the login callback. That callback reads the fields at the
     * moment it fires, so one registration serves every later request.
     */
    private boolean m_loginInited = false;
    private CallbackManager callbackManager;
    /**
     * Dismissing the loading spinner reports a cancel (result 2) for the open request and frees
     * the plugin. A Graph callback that arrives later reports nothing, and no share follows.
     */
    private DialogInterface.OnCancelListener mCancelListener =  new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
            curRequestCode = -1;
            curRequestType = 0;
            requestInfos = null;
            mSpinner = null;
        }
    };
    /**
     * The code of the open request, or -1 when idle. sendCommand refuses new commands while it is
     * 0 or more.
     */
    private int curRequestCode = -1;
    /**
     * The request code registered for the latest share dialog. onActivityResult compares incoming
     * codes against it.
     */
    private int lastRequestCode;
    /**
     * Taken from PluginUtils when the plugin is constructed, so the main activity must exist by
     * then.
     */
    private Activity mContext = PluginUtils.getInstance().getMainActivity();
    private ProgressDialog mSpinner = null;
    /**
     * The profile id cached from the last successful profile query. Login cancel, login error and
     * logout clear it.
     */
    private String lastUid = null;
    /**
     * 0 for a plain login, 2 for a friend list, 3 for a share. doAfterRequest branches on it once
     * a token is available.
     */
    private int curRequestType = 0;
    /**
     * Share data for the open share request, under the keys link, picture and backLink.
     */
    private Bundle requestInfos = null;
    /**
     * Set by changeConfigs and read when a share dialog picks its mode.
     */
    private String defaultMode = null;
    @Override
    public String getPluginInfo() {
        return "Brief:Android Facebook Plugin; PluginVersion:0.1; SDK Version:" + FacebookSdk.getSdkVersion() + "; Platform:Android; Programmer:sam";
    }

    @Override
    public void changeConfigs(JSONObject configs) {
        // A null configs, or one without defaultMode, keeps the previous mode. A present value is
        // stored as given.
        if (configs != null) {
            if (configs.has("defaultMode")) {
                try {
                    defaultMode = configs.getString("defaultMode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void sendCommand(int reqCode, int operCode, JSONObject params) {
        // While a request is open, the new code is answered with 2 at once, and the open request
        // continues untouched.
        if (curRequestCode >= 0) {
            PluginUtils.onPluginResultAsync(reqCode, 2, null);
            return;
        }
        MoYuLog.i("PluginFacebook sendCommand ");
        curRequestCode = reqCode;
        switch (operCode) {
            case 1:
                // Maps url to link, image to picture and backUrl to backLink; backUrl is read only
                // when image is present. If a JSONException occurs part way, the keys already read
                // stay in the bundle and the share still goes ahead.
                Bundle shareParams = new Bundle();
                try {
                    if (params != null && params.has("url")) {
                        shareParams.putString("link", params.getString("url"));
                    }
                    if (params != null && params.has("image")) {
                        shareParams.putString("picture", params.getString("image"));
                        if (params.has("backUrl")) {
                            shareParams.putString("backLink", params.getString("backUrl"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Type 3 makes login ask only for public_profile, and makes doAfterRequest fetch
                // the profile before sharing.
                curRequestType = 3; 
                requestInfos = shareParams;
                loginToFacebook();
                break;
            case 4:
                // logout wins over getFriends when both are true. With neither, or with null
                // params, this is a plain login that answers with the profile.
                curRequestType = 0;
                if (params != null) {
                    try {
                        if (params.has("logout") && params.getBoolean("logout")) {
                            MoYuLog.i("logoutFacebook()");
                            logoutFacebook();
                            return;
                        }
                        if (params.has("getFriends") && params.getBoolean("getFriends")) {
                            MoYuLog.i("PluginFacebookGetFriends()");
                            PluginFacebookGetFriends();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                loginToFacebook();
                break;
            case 3:
                try {
                    // A missing event or null params throws, which skips logging but still reports
                    // success below.
                    String event = params.getString("event");
                    AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
                    Bundle eventParam = new Bundle();
                    int logType = -1;
                    // Known names map to standard app events. Any other name is logged under its
                    // own name, with params copied as string pairs. For example, event "Custom"
                    // with params {"a":"1"} logs "Custom" with a set to "1".
                    switch (event) {
                        case "PreUserLevel": logType = 0; break;
                        case "PrePaymentInfo": logType = 1; break;
                        case "PreRegister": logType = 2; break;
                        case "PreTutorial": logType = 3; break;
                        case "PrePurchase": logType = 4; break;
                        case "PreAchievement": logType = 5; break;
                        default:break;
                    }
                    switch (logType) {
                        case 0:
                            eventParam.putString("fb_level", params.optString("params"));
                            logger.logEvent("fb_mobile_level_achieved", eventParam);
                            break;
                        case 1:
                            // getInt throws when params is missing or not numeric, which skips the
                            // event.
                            eventParam.putInt("fb_success", params.getInt("params"));
                            logger.logEvent("fb_mobile_add_payment_info", eventParam);
                            break;
                        case 2:
                            eventParam.putString("fb_registration_method", params.optString("params"));
                            logger.logEvent("fb_mobile_complete_registration", eventParam);
                            break;
                        case 3:
                            eventParam.putString("fb_content_id", params.optString("params"));
                            eventParam.putInt("fb_success", 1);
                            logger.logEvent("fb_mobile_tutorial_completion", eventParam);
                            break;
                        case 4:

                            // For example, params {"itemId":"gem1","price":0.99,"currency":"USD"}
                            // logs a purchase of 0.99 in USD with fb_content_id gem1. A missing
                            // price gives NaN, and BigDecimal.valueOf then throws
                            // NumberFormatException, an IllegalArgumentException caught below.
                            JSONObject purchaseInfos = params.getJSONObject("params");
                            eventParam.putString("fb_content_id", purchaseInfos.optString("itemId"));
                            // Currency.getInstance throws IllegalArgumentException for an empty or
                            // unknown code, which skips the event as a JSON error does.
                            logger.logPurchase(BigDecimal.valueOf(purchaseInfos.optDouble("price")), Currency.getInstance(purchaseInfos.optString("currency")), eventParam);
                            break;
                        case 5:
                            eventParam.putString("fb_description", params.optString("params"));
                            logger.logEvent("fb_mobile_achievement_unlocked", eventParam);
                            break;
                        default:
                            JSONObject tmpParams = params.getJSONObject("params");
                            Iterator<String> names = tmpParams.keys();
                            while(names.hasNext()) {
                                String key = names.next();
                                eventParam.putString(key, tmpParams.getString(key));
                            }
                            logger.logEvent(event, eventParam);
                            break;
                    }
                } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                    e.printStackTrace();
                }
                // Analytics commands finish synchronously, and the result is always 0.
                PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                curRequestCode = -1;
                break;
            default:break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Feeding the callback manager first lets any SDK callback it triggers answer and reset
        // curRequestCode. The curRequestCode check below then reports nothing more.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // A share activity that returns without data is reported as cancelled
        if (requestCode == lastRequestCode && data == null) {
            if (curRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                curRequestCode = -1;
            }
        }
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle status, Bundle params) {
        // Only Create is handled. It must come before any login, share or onActivityResult call,
        // since those use callbackManager.
        switch (status) {
            case Create:
                PluginFacebookInit();
                break;
            default:break;
        }
    }

    private void PluginFacebookInit () {
        MoYuLog.i("PluginFacebookInit()");
        this.callbackManager = CallbackManager.Factory.create();
    }

    private void PluginFacebookGetFriends() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // With no token, the request becomes type 2 and goes through login. doAfterRequest then
        // calls back here once a token exists.
        if(accessToken != null) {
            // A Graph error is answered with result 4.
            GraphRequest friendsRequest= GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray arr, GraphResponse response) {
                    if (response.getError() != null) {
                        MoYuLog.i("PluginFacebookGetFriends getError");
                        PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
                    } else {
                        MoYuLog.i("PluginFacebookGetFriends success" + arr.toString());
                        // On success the result is the friend array as a JSON string, with entries
                        // queried for the id, name and picture fields set below.
                        PluginUtils.onPluginResultAsync(curRequestCode, 0, arr.toString());
                    }
                    curRequestType = 0;
                    curRequestCode = -1;
                }
            });
            Bundle params = friendsRequest.getParameters();
            params.putString("fields", "id,name,picture");
            friendsRequest.executeAsync();
        } else {
            curRequestType = 2;
            loginToFacebook();
        }
    }

    @Override
    public int getPluginFunc() {
        return 26;
    }


    private void shareToFacebook() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestInfos == null) {
                    return;
                }
                ShareContent content;
                // A link takes priority over a picture. The picture value is decoded as a local
                // file path.
                if (requestInfos.getString("link") != null) {
                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                    builder.setContentUrl(Uri.parse(requestInfos.getString("link")));
                    content = builder.build();
                } else {
                    Bitmap image = BitmapFactory.decodeFile(requestInfos.getString("picture"));
                    SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
                    builder.addPhoto(new SharePhoto.Builder().setBitmap(image).build());
                    content = builder.build();
                }
                // For example, defaultMode "feed" selects FEED below, while "web" falls through to
                // WEB just as null does.
                ShareDialog dialog = new ShareDialog(mContext);
                // The dialog is shown in the configured mode; with no defaultMode set, or one it
                // does not know, that is the web dialog.
                ShareDialog.Mode mode = "auto".equals(defaultMode) ? ShareDialog.Mode.AUTOMATIC
                        : "native".equals(defaultMode) ? ShareDialog.Mode.NATIVE
                        : "feed".equals(defaultMode) ? ShareDialog.Mode.FEED : ShareDialog.Mode.WEB;
                // If the dialog cannot show the content in that mode, it falls back to backLink.
                // With no backLink, the content is left unchanged.
                if (!dialog.canShow(content, mode)) {
                    if (requestInfos.getString("backLink") != null) {
                        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                        builder.setContentUrl(Uri.parse(requestInfos.getString("backLink")));
                        content = builder.build();
                    }
                }
                // Register a fresh request code for each share
                lastRequestCode = PluginUtils.getInstance().registerRequestCode(PluginFacebook.this, 3001);
                // The callback is registered under lastRequestCode. Each of its outcomes answers
                // the open request, frees it and drops the share data.
                dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

                    @Override
                    public void onSuccess(Sharer.Result result) {
                        MoYuLog.i("onSuccess" + result.getPostId());
                        PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                        curRequestCode = -1;
                        curRequestType = 0;
                        requestInfos = null;
                    }

                    @Override
                    public void onCancel() {
                        MoYuLog.i("onCancel");
                        PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                        curRequestCode = -1;
                        curRequestType = 0;
                        requestInfos = null;
                    }

                    @Override
                    public void onError(final FacebookException error) {
                        MoYuLog.e("onError" + error.toString(), error);
                        PluginUtils.onPluginResultAsync(curRequestCode, 4, error.toString());
                        curRequestCode = -1;
                        curRequestType = 0;
                        requestInfos = null;
                    }
                }, lastRequestCode);
                dialog.show(content, mode);
            }

        });
    }

    private void loginToFacebook() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<String> permissions = new ArrayList<>();
                permissions.add("public_profile");
                if (curRequestType != 3) {
                    permissions.add("user_friends");
                    permissions.add("email");
                }
                Set<String> permissionSet =  Collections.unmodifiableSet(new HashSet<>(permissions));
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                MoYuLog.i("loginToFacebook()");
                if (!m_loginInited) {
                    m_loginInited = true;
                    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                        @Override
                        public void onSuccess(final LoginResult result) {
                            // Success after a login screen continues the same way as a request
                            // whose token already held every permission.
                            doAfterRequest();
                        }

                        @Override
                        public void onCancel() {
                            // Cancel and error clear the cached id, so the next plain login waits
                            // for a fresh profile query.
                            lastUid = null;
                            PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                            curRequestCode = -1;
                            curRequestType = 0;
                            requestInfos = null;
                        }

                        @Override
                        public void onError(final FacebookException error) {
                            MoYuLog.e(error.toString(), error);
                            lastUid = null;
                            PluginUtils.onPluginResultAsync(curRequestCode, 4, error.toString());
                            curRequestCode = -1;
                            curRequestType = 0;
                            requestInfos = null;
                        }
                    });
                }
                // For example, a token granted only public_profile meets a share's needs and skips
                // the login screen. A plain login also needs user_friends and email, so with that
                // token the login screen is shown.
                if(accessToken == null || !accessToken.getPermissions().containsAll(permissionSet)) {
                    MoYuLog.i("logInWithReadPermissions(mContext, permissions)");
                    LoginManager.getInstance().logInWithReadPermissions(mContext, permissionSet);
                } else {
                    doAfterRequest();
                }

            }

        });
    }

    private void doAfterRequest() {
        // Chooses the follow-up by curRequestType: 2 fetches friends, 3 fetches the profile and
        // then shares, and anything else answers with the profile.
        if (curRequestType == 2) {
            PluginFacebookGetFriends();
            return;
        } else if (curRequestType == 3) {
            // The spinner stays up until the profile query completes, and closeLoading runs on
            // both the error and success paths.
            showLoading();
            GraphRequest meRequest = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject jsonObject,
                                GraphResponse response) {
                            if (response.getError() != null) {
                                PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            } else {
                                // The id is cached before sharing. The share dialog's callback,
                                // not this one, answers the request on success.
                                lastUid = jsonObject.optString("id");
                                shareToFacebook();
                            }
                            closeLoading();
                        }
                    });
            Bundle params = meRequest.getParameters();
            params.putString("fields", "id,name,email,picture");
            meRequest.executeAsync();
            return;
        }
        // When an id is cached, the caller gets it at once and the request closes. The profile
        // query below still runs, only to refresh the id.
        if (lastUid != null) {
            MoYuLog.i("success id" + lastUid);
            PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", lastUid));
            curRequestCode = -1;
        }
        // Captured so the callback can tell whether the request it serves is still open. For
        // example, with lastUid "123" cached, the caller already got {"id":"123"} and
        // curRequestCode is -1. requestCode is then -1, and the callback only stores the new id.
        final int requestCode = curRequestCode;
        showLoading();
        GraphRequest meRequest = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject jsonObject,
                            GraphResponse response) {
                        // A profile error is answered with result 4. Only a request still open
                        // since the query began is answered and freed.
                        boolean open = requestCode >= 0 && requestCode == curRequestCode;
                        if (response.getError() != null) {
                            MoYuLog.i("loginToFacebook getError");
                            if (open) {
                                PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
                            }
                        } else {
                            MoYuLog.i("loginToFacebook" + jsonObject.toString());
                            lastUid = jsonObject.optString("id");
                            if (open) {
                                // On success the whole profile object, queried for the fields set
                                // below, is sent as the result.
                                PluginUtils.onPluginResultAsync(curRequestCode, 0, jsonObject.toString());
                            }
                        }
                        if (open) {
                            curRequestCode = -1;
                        }
                        closeLoading();
                    }
                });
        Bundle params = meRequest.getParameters();
        params.putString("fields", "id,name,email,picture");
        meRequest.executeAsync();
    }

    private void showLoading() {
        // At most one spinner exists, so a call while one is shown does nothing. The spinner is
        // cancelable, so dismissing it runs mCancelListener.
        if (mSpinner == null) {
            mSpinner = new AlphaProgressDialog(mContext);
            mSpinner.show();
            mSpinner.setOnCancelListener(mCancelListener);
            mSpinner.setCancelable(true);
        }
    }

    private void closeLoading() {
        // Nulling the field lets the next showLoading build a new spinner.
        if (mSpinner != null) {
            mSpinner.dismiss();
            mSpinner = null;
        }
    }

    private void logoutFacebook() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Logout always answers 0, whether or not a token existed. The cached id is
                // cleared first, so a later login fetches the profile afresh.
                lastUid = null;
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                curRequestCode = -1;
            }

        });
    }
}
