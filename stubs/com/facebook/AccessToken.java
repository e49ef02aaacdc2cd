/*
 * Stand-in for the Facebook SDK's AccessToken (not served): the token the login screen answered
 * with, holding the signed-in user's id, granted permissions, profile and friends.
 */
package com.facebook;

import android.content.Intent;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken {
	private static AccessToken sCurrent;

	private final String mUserId;
	private final Set<String> mPermissions;
	private final JSONObject mProfile;
	private final JSONArray mFriends;

	/** Reads the login screen's answer: user_id, granted_scopes, name, email and friends. */
	public AccessToken(Intent data) throws JSONException {
		mUserId = data.getStringExtra("user_id");
		String scopes = data.getStringExtra("granted_scopes");
		mPermissions = Collections.unmodifiableSet(new HashSet<String>(
				TextUtils.isEmpty(scopes) ? Collections.<String>emptyList() : Arrays.asList(scopes.split(","))));
		mProfile = new JSONObject();
		mProfile.put("id", mUserId);
		for (String field : new String[] {"name", "email", "picture"}) {
			if (data.hasExtra(field)) {
				mProfile.put(field, data.getStringExtra(field));
			}
		}
		String friends = data.getStringExtra("friends");
		mFriends = friends == null ? new JSONArray() : new JSONArray(friends);
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	/**
	 * This stub holds the token only in memory; the Facebook SDK also persists it across launches.
	 */
	public static void setCurrentAccessToken(AccessToken token) {
		sCurrent = token;
	}

	public Set<String> getPermissions() {
		return mPermissions;
	}

	String getUserId() {
		return mUserId;
	}

	JSONObject getProfile() {
		return mProfile;
	}

	JSONArray getFriends() {
		return mFriends;
	}
}
