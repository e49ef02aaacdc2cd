/*
 * Signs the player in to Google Play Games and gets or removes a GCM push token for the host app.
 * A func 4 command may take several passes through doRequest: build and connect the client, open a
 * resolution dialog, then fetch the player id or sign out once connected. Connection callbacks and
 * onActivityResult call doRequest again while a func 4 request is pending. Play services
 * availability is cached in googleAvaliable and checked before any work. Token work runs on
 * AsyncTask threads, and each request code is reset to -1 once answered.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges plugin commands to Google Play Games sign-in and GCM push tokens. Func 4 drives sign-in,
 * id lookup and sign-out through curRequestCode; func 3 drives push token work through
 * curTokenRequestCode, so one of each can be pending at once.
 */
public class PluginGoogleGameService implements InterfacePlugin, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String LOG_TAG = "GooglePlus";
    private boolean bDebug = false;

    // Google Play Api Client
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Last failure stored by onConnectionFailed; doRequest starts its resolution and then clears
     * it, so a null value while disconnected makes doRequest call connect() instead.
     */
    private ConnectionResult mConnectionResult;
    /**
     * True while a resolution or error dialog is open; failures reported meanwhile are not stored,
     * and Stop leaves the client connected.
     */
    private boolean mIntentInProgress = false;

    private Activity mContext;
    /**
     * Set by the first connection callback, success or failure; until then doRequest builds and
     * connects a new client.
     */
    private boolean mInited = false;
    /**
     * -1 means no func 4 request is pending; a second func 4 command while this is set is answered
     * at once with code 2.
     */
    private int curRequestCode = -1;
    /**
     * -1 means no func 3 request is pending; a second func 3 command while this is set is answered
     * at once with code 2.
     */
    private int curTokenRequestCode = -1;
    /**
     * 1 = fetch player id, 2/3 = sign out. Func 4 sets it, and doRequest is handed it again on
     * every connection callback. Func 3's types (4 = register push token, 5 = unregister, 6 =
     * answer with code 2) are handed to doRequest by sendCommand alone, so they never replace it.
     */
    private int curRequestType = 0;
    /**
     * Request codes registered for the recovery and resolution dialogs; onActivityResult matches
     * them and resets each to -1.
     */
    private int recoverRequest = -1;
    private int signRequest = -1;
    private String mGooglePushToken = null;
    private String mGoogleSenderId = null;
    /**
     * Connection status from isGooglePlayServicesAvailable, refreshed on Resume and after the
     * recovery dialog returns.
     */
    private int googleAvaliable;

    public PluginGoogleGameService() {
        mContext = PluginUtils.getInstance().getMainActivity();
        googleAvaliable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
    }

    public int getPluginFunc() {
        return 24;
    }

    public String getPluginInfo() {
        return "Brief:Android Google+ Plugin; PluginVersion:0.1; Google Play Service SDK Version:7.5+; Platform:Android; Programmer:jdoe";
    }
	
	/**
	 * Only SenderId is read; on a JSONException the previous value is kept.
	 */
	public void changeConfigs(JSONObject params) {
		try {
			if(params.has("SenderId")) {
				mGoogleSenderId = params.getString("SenderId");
			}
		} catch (JSONException e) {
            e.printStackTrace();
        }
	}

    private void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    /**
     * Unlike LogE, which always logs, this logs only after setDebugMode(true).
     */
    private void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public void setDebugMode(boolean bDebug) {
        this.bDebug = bDebug;
    }

	/**
	 * Token types 4 to 6 are handled first, whatever the connection state. For the rest, the
	 * branch order is: no client yet, so build and connect; still connecting, so do nothing and
	 * wait for a callback; disconnected with a stored failure, so start its resolution;
	 * disconnected without one, so connect; connected, so act on type 1, 2 or 3.
	 */
	private void doRequest(int requestType) {
        if(requestType == 4) {
            requestToken();
        } else if(requestType == 5) {
            deleteToken();
        } else if(requestType == 6) {
            PluginUtils.onPluginResultAsync(curTokenRequestCode, 1, "{\"code\":2}");
            curTokenRequestCode = -1;
        } else if (!mInited) {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
            mGoogleApiClient.connect();
        } else if (!mGoogleApiClient.isConnecting()) {
            if (!mGoogleApiClient.isConnected()) {
                if(mConnectionResult != null) {
                    // A result with no resolution, or one arriving while a dialog is already open,
                    // starts nothing here.
                    if (mConnectionResult.hasResolution() && !mIntentInProgress) {
                        try {
                            mIntentInProgress = true;
                            // Registered with PluginUtils so onActivityResult can recognize the
                            // reply to this dialog.
                            signRequest = PluginUtils.getInstance().registerRequestCode(this, 20);
                            mConnectionResult.startResolutionForResult(mContext, signRequest);
                            // Cleared so the pass after the dialog returns calls connect() rather
                            // than reopening the same resolution.
                            mConnectionResult = null;
                        } catch (IntentSender.SendIntentException e) {
                            // The intent was canceled before it was sent. Return to the default
                            // state and attempt to connect to get an updated ConnectionResult.
                            mIntentInProgress = false;
                            mGoogleApiClient.connect();
                            LogD("Error sending the resolution Intent, connect() again.");
                        }
                    }
                } else {
                    mGoogleApiClient.connect();
                }
            } else if(requestType == 1) {
                String uid = Games.Players.getCurrentPlayerId(mGoogleApiClient);
                if (uid != null) {
                    // Success payload, e.g. {"id":"1234"} for a player id of 1234.
                    PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", uid));
                } else {
                    LogD("Cannot get Current Person!");
                    PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":2}");
                }
                curRequestCode = -1;
            } else if(requestType == 2 || requestType == 3) {
                if (mGoogleApiClient.isConnected()) {
                    Games.signOut(mGoogleApiClient);
                    PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                    curRequestCode = -1;
                    // Reconnects after signing out; the new connection's callbacks find
                    // curRequestCode at -1, so they do not call doRequest.
                    mGoogleApiClient.reconnect();
                }
            }
        }
    }

    /**
     * Answers the func 4 request if one is pending, otherwise the token request, so at most one
     * request is failed per call.
     */
    private void onNormalFail() {
        if (curRequestCode >= 0) {
            PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":1}");
            curRequestCode = -1;
        } else if (curTokenRequestCode >= 0) {
            PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, "{\"code\":1}");
            curTokenRequestCode = -1;
        }
    }

    public void sendCommand(int requestCode, int func, JSONObject params) {
        boolean isClick = false;
        int requestType = 0;
        if (func == 4) {
            if (curRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(requestCode, 2, null);
                return;
            }
            curRequestCode = requestCode;
            // Defaults to fetching the player id; if both flags are true, logout wins over
            // signout.
            curRequestType = 1;
            if (params != null) {
                try {
                    if (params.has("click")) {
                        // Only matters when Play services are unavailable: a click shows the
                        // recovery dialog instead of failing.
                        isClick = params.getBoolean("click");
                    }
                    if(params.has("logout") && params.getBoolean("logout")) {
                        curRequestType = 2;
                    } else if(params.has("signout") && params.getBoolean("signout")) {
                        curRequestType = 3;
                    }
                } catch (JSONException e) {
                    LogE("JSON Error", e);
                }
            }
        } else if(func == 3) {
            if(curTokenRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(requestCode, 2, null);
                return;
            }
            curTokenRequestCode = requestCode;
            // Defaults to 6; if both flags are true, init wins over delete.
            requestType = 6;
            if(params != null) {
                try {
                    if(params.has("init") && params.getBoolean("init")) {
                        requestType = 4;
                    } else if(params.has("delete") && params.getBoolean("delete")) {
                        requestType = 5;
                    }
                } catch (JSONException e) {
                    LogE("JSON Error", e);
                }
            }
        }

		if(googleAvaliable != ConnectionResult.SUCCESS) {
            if (isClick) {
                // The error dialog must be created and shown on the UI thread.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (GooglePlayServicesUtil.isUserRecoverableError(googleAvaliable)) {
                            recoverRequest = PluginUtils.getInstance().registerRequestCode(PluginGoogleGameService.this, 10);
                            GooglePlayServicesUtil.getErrorDialog(googleAvaliable, mContext, recoverRequest).show();
                            // Set so that connection failures are ignored until onActivityResult
                            // receives the dialog's reply.
                            mIntentInProgress = true;
                        } else {
                            onNormalFail();
                        }
                    }
                });
            } else if (func == 3) {
                PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, "{\"code\":1}");
                curTokenRequestCode = -1;
            } else {
                onNormalFail();
            }
        } else {
            // Token requests pass their local type. Func 4 passes curRequestType, so later
            // connection callbacks can reuse the same type.
            doRequest(func == 3 ? requestType : curRequestType);
        }
    }

    /**
     * With no SenderId configured, the func 3 request is answered with code 4.
     */
    private void requestToken() {
        if(mGoogleSenderId == null) {
            PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
            curTokenRequestCode = -1;
            return;
        }
        // GoogleCloudMessaging.register blocks on network I/O, so it runs in doInBackground rather
        // than on the calling thread.
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                try {
                    // Runs on a background thread, so the token and curTokenRequestCode are written
                    // off the UI thread.
                    mGooglePushToken = gcm.register(mGoogleSenderId);
                    if(curTokenRequestCode >= 0) {
                        PluginUtils.onPluginResultAsync(curTokenRequestCode, 0, mGooglePushToken);
                        curTokenRequestCode = -1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(curTokenRequestCode >= 0) {
                        PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
                        curTokenRequestCode = -1;
                    }
                }
                return mGooglePushToken;
            }
        };
        task.execute(new String[]{});
    }

    /**
     * Requires a configured SenderId, as requestToken does; without one the request is answered
     * with code 4.
     */
    private void deleteToken() {
        if(mGoogleSenderId == null) {
            PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
            curTokenRequestCode = -1;
            return;
        }
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                try {
                    gcm.unregister();
                    if(curTokenRequestCode >= 0) {
                        // Answers with the token being removed before clearing it, so the caller
                        // gets the old token, or null if none was registered by this instance.
                        PluginUtils.onPluginResultAsync(curTokenRequestCode, 0, mGooglePushToken);
                        curTokenRequestCode = -1;
                    }
                    mGooglePushToken = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    if(curTokenRequestCode >= 0) {
                        PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
                        curTokenRequestCode = -1;
                    }
                }
                return null;
            }
        };
        task.execute(new String[]{});
    }

    /**
     * Handles only the two dialog codes this class registered. After the recovery dialog,
     * availability is checked again. Only a pending func 4 request is continued or answered here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == signRequest || requestCode == recoverRequest) {
            mIntentInProgress = false;
            if (requestCode == signRequest) {
                signRequest = -1;
            } else {
                recoverRequest = -1;
                googleAvaliable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
            }
            
            if (curRequestCode >= 0) {
    			if (resultCode == Activity.RESULT_OK) {
    				// Resolution succeeded; continue the pending request.
    				doRequest(curRequestType);
    			} else {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        LogD("Cancel during resolving recoverable error.");
                        PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                    } else {
                        LogD("Error during resolving recoverable error.");
                        PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
                    }
    				curRequestCode = -1;
    			}
    		}
        }
    }

    /**
     * Marks the client as built even on failure, so the next doRequest takes the resolution path
     * instead of rebuilding the client.
     */
    public void onConnectionFailed(ConnectionResult result) {
        mInited = true;
        if(!mIntentInProgress) {
            mConnectionResult = result;
            if(curRequestCode >= 0) {
                doRequest(curRequestType);
            }
        }
    }

    public void onConnected(Bundle connectionHint) {
        mInited = true;
        if(curRequestCode >= 0) {
            doRequest(curRequestType);
        }
    }

    public void onConnectionSuspended(int cause) {
        // Asks the client to connect again after the connection is suspended.
        mGoogleApiClient.connect();
    }

    public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle, Bundle otherParam) {
        switch (lifeCycle) {
        case Start:
            // Start connects only while a dialog is in progress. Stop disconnects only when no
            // dialog is open. Resume refreshes the cached availability.
            if(mInited && mIntentInProgress) {
                mGoogleApiClient.connect();
            }
            break;
        case Stop:
            if(mInited && mGoogleApiClient.isConnected() && !mIntentInProgress) {
                mGoogleApiClient.disconnect();
            }
            break;
        case Resume:
            googleAvaliable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
            break;
        }
    }
}
