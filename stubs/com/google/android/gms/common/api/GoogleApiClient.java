/*
 * Stand-in for Google Play services' GoogleApiClient (not served; sign-in is not rebuilt). The
 * signed-in account is the device's first Google account (AccountManager); with none, or after a
 * sign-out, connecting fails with the sign-in screen as its resolution.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context mContext;
		private ConnectionCallbacks mCallbacks;
		private OnConnectionFailedListener mFailedListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListener = listener;
			return this;
		}

		/**
		 * The API is ignored here, whereas the real Builder records it and needs at least one
		 * before it will build.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(Object scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mConnecting = false;
	private String mAccountName = null;

	private GoogleApiClient(Builder builder) {
		mContext = builder.mContext;
		mCallbacks = builder.mCallbacks;
		mFailedListener = builder.mFailedListener;
	}

	public void connect() {
		if (mConnecting || mAccountName != null) {
			return;
		}
		mConnecting = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mConnecting = false;
				// Unlike Play services, no service is contacted: the first Google account on the
				// device counts as signed in unless signOut was called.
				Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
				boolean signedOut = mContext.getSharedPreferences(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE,
						Context.MODE_PRIVATE).getBoolean("signedOut", false);
				if (accounts.length > 0 && !signedOut) {
					mAccountName = accounts[0].name;
					mCallbacks.onConnected(null);
				} else {
					mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
							AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
									null, null, null, null)));
				}
			}
		});
	}

	public void disconnect() {
		mAccountName = null;
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public boolean isConnected() {
		return mAccountName != null;
	}

	public boolean isConnecting() {
		return mConnecting;
	}

	/** The signed-in account's name, for Games. */
	public String getAccountName() {
		return mAccountName;
	}

	/** Games.signOut: the next connect needs the sign-in screen again. */
	public void signOut() {
		mContext.getSharedPreferences(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE, Context.MODE_PRIVATE)
				.edit().putBoolean("signedOut", true).commit();
		mAccountName = null;
	}
}
