/*
 * Signs the user in through a login server and a browser page, signs out or disconnects, and
 * registers or removes a push token. sendCommand records the caller's request code and a request
 * type, then doRequest acts on that type. For sign-in, the cached code is sent to the server's
 * sign endpoint. A returned guid is reported at once; otherwise the returned redirect page is
 * opened in a browser. Pause marks that the app left for that page. The browser's callback intent
 * reaches onActivityResult through Create with the -10000 pair and answers the request, while
 * Resume without an answer reports status 2. The request-code and page-code fields hold -1 when
 * nothing is pending.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginGoogleAccount implements InterfacePlugin {
    private static final String LOG_TAG = "GoogleAccount";
    private boolean bDebug = false;

    /**
     * Base URL that the sign, signout and disconnect paths are appended to with a slash, so it
     * should not end in one; changeConfigs can replace it.
     */
    private String configLoginUrl = "http://login-server.example:9991/google";
    /**
     * Shared between doRequest and openUrlRunnable, so it must hold the page address before the
     * runnable is posted.
     */
    private String requestingUrl;
    private Runnable openUrlRunnable = new Runnable () {
        @Override
        public void run() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(requestingUrl));

            // Pins the intent to the first activity matching the VIEW intent so no chooser is
            // shown; with no match no page can come back, so the pending request gets status 4 and
            // the page and request codes are released.
            List<ResolveInfo> appChooser = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (appChooser.size() >= 1) {
                ResolveInfo appInfo = appChooser.get(0);
                if (appInfo.activityInfo != null) {
                    intent.setClassName(appInfo.activityInfo.packageName, appInfo.activityInfo.name);
                }
                mContext.startActivity(intent);
            }else {
                PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
                curPageCode = -1;
                curRequestCode = -1;
            }
        }
    };

    /**
     * Taken from PluginUtils when the plugin is constructed; preference access, UI-thread posting
     * and intent launches all go through it.
     */
    private Activity mContext = PluginUtils.getInstance().getMainActivity();

    /**
     * Request code of the pending sign-in, logout or disconnect; -1 means none, and while it is
     * set a new func 4 command is refused.
     */
    private int curRequestCode = -1;
    /**
     * 0 while the login page is open, 1 while the disconnect page is open, -1 otherwise; the
     * lifecycle and callback handlers act only when it is 0 or more.
     */
    private int curPageCode = -1;
    /**
     * Request code of the pending token command, tracked apart from curRequestCode so both kinds
     * can be pending together.
     */
    private int curTokenRequestCode = -1;
    /**
     * Selects the doRequest branch: 1 sign-in, 2 logout, 3 disconnect, 4 register token, 5 delete
     * token, 6 token command with neither flag.
     */
    private int curRequestType = 0;

    private String mGooglePushToken = null;
    private String mGoogleSenderId = null;
    /**
     * Set on Pause while a page is open, so the callback and Resume know the app went to the
     * browser.
     */
    private boolean loginJumped = false;

    /**
     * In-memory signed-in id; while set, sign-in answers without contacting the server.
     */
    private String loginedGoogleId = null;

    @Override
    public int getPluginFunc() {
        return 24;
    }

    @Override
    public String getPluginInfo() {
        return "Brief:Android Google+ Plugin; PluginVersion:0.1; Google Play Service SDK Version:7.5+; Platform:Android; Programmer:jdoe";
    }

    @Override
    public void changeConfigs(JSONObject jsonObject) {
        // Only keys that are present replace the current values; a JSONException on SenderId stops
        // loginUrl in the same object from being applied.
        try {
            if (jsonObject.has("SenderId")){
                mGoogleSenderId = jsonObject.getString("SenderId");
            }
            if (jsonObject.has("loginUrl")) {
                configLoginUrl = jsonObject.getString("loginUrl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * LogE always logs, whereas LogD writes only while debug mode is on.
     */
    private void LogE(String Tag, Exception ex){
        Log.e(LOG_TAG, Tag, ex);
        ex.printStackTrace();
    }
    private void LogD(String Tag){
        if (bDebug){
            Log.d(LOG_TAG, Tag);
        }
    }
    @Override
    public void setDebugMode(boolean bDebug) {
        this.bDebug = bDebug;
    }

    /**
     * Runs on the thread that called sendCommand, so the sign-in branch performs its HTTP request
     * on that thread and blocks it.
     */
    private void doRequest() {
        if (curRequestType == 4){
            requestToken();
        }else
        if (curRequestType == 5){
            deleteToken();
        }else if (curRequestType == 6){
            // Answers without contacting the messaging service: status 1 with payload {"code":2},
            // then frees the token slot.
            PluginUtils.onPluginResultAsync(curTokenRequestCode, 1, "{\"code\":2}");
            curTokenRequestCode = -1;
        }else if (curRequestType == 1) {
            if (loginedGoogleId != null){
                PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", loginedGoogleId));
                curRequestCode = -1;
                return;
            }
            SharedPreferences preferences = mContext.getSharedPreferences("GoogleCache", mContext.MODE_PRIVATE);
            // The server reply is then checked for a guid or a redirect.
            String code = preferences.getString("code", "");
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("code", code));
                params.add(new BasicNameValuePair("deviceType", "android"));

                // Form-encodes the pairs as UTF-8, e.g. code "a b" gives
                // "code=a+b&deviceType=android", appended after "/sign?".
                String paramStr = EntityUtils.toString(new UrlEncodedFormEntity(params, "utf-8"));
                requestingUrl = String.format(Locale.US, "%s/sign?%s", configLoginUrl, paramStr);
                HttpGet httpget = new HttpGet(requestingUrl);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String response;
                try {
                    response = httpClient.execute(httpget, responseHandler);
                } finally {
                    // Runs whether execute returns or throws. BasicResponseHandler throws for
                    // statuses of 300 and up, so those replies end in the catch below.
                    httpClient.getConnectionManager().shutdown();
                }
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("guid")){
                    // Kept so that later sign-ins in this process skip the server.
                    loginedGoogleId = jsonObject.getString("guid");
                    PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", loginedGoogleId));
                    curRequestCode = -1;
                    return;
                }
                // Not signed in yet: open the returned page in a browser
                requestingUrl = jsonObject.getString("redirect");
            }catch(Exception e){
                // Network errors, error statuses, unparsable JSON and a reply with neither guid
                // nor redirect all end here; curPageCode stays -1, so no page is tracked.
                e.printStackTrace();
                onNormalFail();
                return;
            }
            // Set before posting so Pause marks the jump and the callback is accepted as a
            // login-page result; the runnable resets it if no browser exists.
            curPageCode = 0;
            mContext.runOnUiThread(openUrlRunnable);
        }else if (curRequestType == 2) {
            // Logout opens no page. It drops the in-memory id and the whole GoogleCache store, so
            // the next sign-in has no cached code, then reports status 0 right away.
            requestingUrl = String.format(Locale.US, "%s/signout?deviceType=android", configLoginUrl);
            curPageCode = 1;
            loginedGoogleId = null;
            SharedPreferences preferences = mContext.getSharedPreferences("GoogleCache", mContext.MODE_PRIVATE);
            preferences.edit().clear().commit();
            curPageCode = -1;
            PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
            curRequestCode = -1;
            return;
        }else if (curRequestType == 3) {
            // Clears the same state as logout but opens the page with curPageCode 1; the request
            // is answered later by the callback with status 0 or by Resume with status 2.
            requestingUrl = String.format(Locale.US, "%s/disconnect?deviceType=android", configLoginUrl);
            curPageCode = 1;
            loginedGoogleId = null;
            SharedPreferences preferences = mContext.getSharedPreferences("GoogleCache", mContext.MODE_PRIVATE);
            preferences.edit().clear().commit();
            mContext.runOnUiThread(openUrlRunnable);
        }
    }

    /**
     * Fails the sign-in request first; a pending token request is failed only when no sign-in
     * request is pending, so with both pending only one gets status 4 with {"code":1}.
     */
    private void onNormalFail() {
        if (curRequestCode >= 0) {
            PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":1}");
            curRequestCode = -1;
        }else if (curTokenRequestCode >= 0){
            PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, "{\"code\":1}");
            curTokenRequestCode = -1;
        }
    }

    @Override
    public void sendCommand(final int requestCode, final int func, JSONObject jsonParam) {
        if (func == 4) {
            // Only one sign-in, logout or disconnect runs at a time; the new caller gets status 2
            // and the pending request is kept.
            if (curRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(requestCode, 2, null);
                return;
            }
            curRequestCode = requestCode;
            curRequestType = 1;

            if (jsonParam != null){
                try {
                    if (jsonParam.has("click")){
                        boolean click = jsonParam.getBoolean("click");
                    }
                    // Logout is tested before signout, so logout wins when both are true; a
                    // JSONException keeps whatever type was set before it.
                    if (jsonParam.has("logout") && jsonParam.getBoolean("logout")){
                        curRequestType = 2;
                    } else if (jsonParam.has("signout") && jsonParam.getBoolean("signout")){
                        curRequestType = 3;
                    }
                } catch (JSONException e) {
                    LogE("JSON Error", e);
                }
            }
        }else if (func == 3) {
            if (curTokenRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(requestCode, 2, null);
                return;
            }
            curTokenRequestCode = requestCode;
            curRequestType = 6;
            if (jsonParam != null){
                try {
                    // init selects 4, delete 5, and neither stays 6.
                    if (jsonParam.has("init") && jsonParam.getBoolean("init")){
                        curRequestType = 4;
                    } else if (jsonParam.has("delete") && jsonParam.getBoolean("delete")){
                        curRequestType = 5;
                    }
                } catch (JSONException e) {
                    LogE("JSON Error", e);
                }
            }
        }
        doRequest();
    }

    /**
     * Registering blocks, so it runs in an AsyncTask and reports from the background thread;
     * without a configured sender id the request fails with status 4 at once.
     */
    private void requestToken(){
        if (mGoogleSenderId != null){
            Log.i(LOG_TAG, "Start Request Token:" + mGoogleSenderId);
            AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                    Log.i(LOG_TAG, "Get gcm Token:" + (gcm == null? "GCM INSTANCE":"None"));
                    try {
                        Log.i(LOG_TAG, "Register gcm Token:" + mGoogleSenderId);
                        // The registration id is stored so a later delete can return it.
                        mGooglePushToken = gcm.register(mGoogleSenderId);

                        Log.i(LOG_TAG, "Get Token:" + mGooglePushToken);
                        if (curTokenRequestCode >= 0){
                            PluginUtils.onPluginResultAsync(curTokenRequestCode, 0, mGooglePushToken);
                            curTokenRequestCode = -1;
                        }
                    } catch (IOException e) {
                        // An IOException from the service and any other exception give the same
                        // reply: status 4 with no payload.
                        e.printStackTrace();
                        if (curTokenRequestCode >= 0){
                            PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
                            curTokenRequestCode = -1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogE(LOG_TAG, e);
                        if (curTokenRequestCode >= 0){
                            PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
                            curTokenRequestCode = -1;
                        }
                    }
                    return mGooglePushToken;
                }
            };
            task.execute();
        }else {
            PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
            curTokenRequestCode = -1;
        }
    }

    /**
     * Unregisters in an AsyncTask; without a sender id the request fails with status 4 at once.
     */
    private void deleteToken(){
        if (mGoogleSenderId != null){
            AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                    try {
                        gcm.unregister();
                        if (curTokenRequestCode >= 0){
                            // Reports the previous token with status 0 before clearing it; if
                            // nothing was registered in this instance the payload is null.
                            PluginUtils.onPluginResultAsync(curTokenRequestCode, 0, mGooglePushToken);
                            curTokenRequestCode = -1;
                        }
                        mGooglePushToken = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (curTokenRequestCode >= 0){
                            PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
                            curTokenRequestCode = -1;
                        }
                    }
                    return null;
                }
            };
            task.execute();
        }else {
            PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
            curTokenRequestCode = -1;
        }
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle arg) {
        switch (lifeCycle){
            case Create:
                // Handle a browser callback that launched the activity
                onActivityResult(-10000, -10000, mContext.getIntent());
                break;
            case Resume:
                // Back from the browser with a page still pending means no callback answered, so
                // the caller gets status 2.
                if (loginJumped && curPageCode >= 0) {
                    if (curRequestCode >= 0) {
                        PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                        curRequestCode = -1;
                    }
                }
                // Reset on every Resume, so a callback that arrives after this is ignored.
                loginJumped = false;
                curPageCode = -1;
                break;
            case Pause:
                // Pauses with no page open are ignored.
                if (curPageCode >= 0) {
                    loginJumped = true;
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the -10000 pair used by Create is handled here; other request or result codes fall
        // through.
        if (requestCode == -10000 && resultCode == -10000) {
            if (data == null)
                return;
            Uri uri = data.getData();
            if (uri == null){
                return;
            }
            String scheme = uri.getScheme();
            if (scheme == null){
                return;
            }
            // Only the callback of the login page this plugin opened is taken
            if (loginJumped && curPageCode == 0 && "1".equals(uri.getQueryParameter("frombrowse")) && uri.getQueryParameter("guid") != null){
                // For a callback query "?frombrowse=1&guid=abc&code=xyz" the id becomes "abc" and
                // "xyz" is cached, so the next sign-in sends code=xyz.
                loginedGoogleId = uri.getQueryParameter("guid");
                SharedPreferences preferences = mContext.getSharedPreferences("GoogleCache", mContext.MODE_PRIVATE);
                preferences.edit().putString("code", uri.getQueryParameter("code")).commit();
            }
            // Answers the pending request: the login page gives status 0 with the id, or status 4
            // if none arrived, and the disconnect page gives status 0 without a payload. The reset
            // stops Resume from reporting status 2 afterwards.
            if (loginJumped && curPageCode >= 0){
                if (curRequestCode >= 0) {
                    if (curPageCode == 0){
                        if (loginedGoogleId != null){
                            PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", loginedGoogleId));
                        }else {
                            PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
                        }
                    }else {
                        PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                    }
                    curRequestCode = -1;
                }
                loginJumped = false;
                curPageCode = -1;
            }
        }
    }
}
