/*
 * Stand-in for the Facebook SDK's GraphRequest (not served; the Graph server cannot be had): "me"
 * and "my friends" are answered from the signed-in user's token, asynchronously on the UI looper.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the SDK, which sends the request to the Graph API over the network, this stub contacts no
 * server: it answers from the AccessToken's own profile and friends list, with the callback posted
 * to the main looper.
 */
public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public interface GraphJSONArrayCallback {
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	private final Bundle mParameters = new Bundle();
	private final AccessToken mToken;
	private final GraphJSONObjectCallback mObjectCallback;
	private final GraphJSONArrayCallback mArrayCallback;

	private GraphRequest(AccessToken token, GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback arrayCallback) {
		mToken = token;
		mObjectCallback = objectCallback;
		mArrayCallback = arrayCallback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback, null);
	}

	public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
		return new GraphRequest(token, null, callback);
	}

	public Bundle getParameters() {
		return mParameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mToken == null) {
					complete(null, null, new FacebookException("An active access token must be used"));
				} else if (mArrayCallback != null && !mToken.getPermissions().contains("user_friends")) {
					complete(null, null, new FacebookException("(#200) user_friends permission required"));
				} else if (mArrayCallback != null) {
					complete(null, mToken.getFriends(), null);
				} else {
					complete(selectFields(), null, null);
				}
			}
		});
	}

	private JSONObject selectFields() {
		JSONObject result = new JSONObject();
		String fields = mParameters.getString("fields", "id,name");
		try {
			for (String field : fields.split(",")) {
				if (mToken.getProfile().has(field)) {
					result.put(field, mToken.getProfile().get(field));
				}
			}
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		return result;
	}

	private void complete(JSONObject object, JSONArray array, FacebookException error) {
		GraphResponse response = new GraphResponse(error);
		if (mObjectCallback != null) {
			mObjectCallback.onCompleted(object, response);
		} else {
			mArrayCallback.onCompleted(array, response);
		}
	}
}
