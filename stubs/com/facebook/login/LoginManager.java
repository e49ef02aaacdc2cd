/*
 * Stand-in for the Facebook SDK's LoginManager (not served; sign-in is not rebuilt). The login
 * screen is started for result; its answer (user_id, granted_scopes, name, email, friends, or
 * error) reaches the registered callback through CallbackManager.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

public class LoginManager {
	public static final int LOGIN_REQUEST_CODE = 64206;
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";

	private static final LoginManager sInstance = new LoginManager();

	public static LoginManager getInstance() {
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				if (data != null && data.hasExtra("error")) {
					callback.onError(new FacebookException(data.getStringExtra("error")));
				} else if (resultCode == Activity.RESULT_OK && data != null) {
					AccessToken token;
					try {
						token = new AccessToken(data);
					} catch (JSONException e) {
						callback.onError(new FacebookException(e.getMessage()));
						return true;
					}
					AccessToken.setCurrentAccessToken(token);
					callback.onSuccess(new LoginResult(token));
				} else {
					callback.onCancel();
				}
				return true;
			}
		});
	}

	/**
	 * Unlike the SDK, which opens its own login screen or the Facebook app, this stub fires an
	 * implicit com.facebook.LOGIN intent, so startActivityForResult throws when nothing handles
	 * that action.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
