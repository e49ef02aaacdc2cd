/*
 * Binds to the Play services advertising-id service and waits up to ten seconds for its binder. It
 * then makes two blocking binder transactions on that binder: code 1 returns the id as a string,
 * and code 2 returns the limit-tracking flag as an int. Once the bind has succeeded, the service
 * is always unbound, even when a transaction throws.
 */
package com.velverel.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Play services' advertising-id service through its binder
 * interface, without the Play services library. Call it off the UI thread.
 */
public class AdvertisingIdClient {
	private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public static final class AdInfo {
		private final String advertisingId;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
			this.advertisingId = advertisingId;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return advertisingId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		if(context.getPackageManager().resolveService(intent, 0) == null) {
			throw new IOException("advertising id service not found");
		}
		// One slot is enough: only the first non-null binder is kept, and offer drops any later
		// one rather than blocking the connection callback.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if(service != null) {
					binders.offer(service);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		if(!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("advertising id service not bound");
		}
		try {
			// Null here means ten seconds passed without onServiceConnected delivering a binder.
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if(binder == null) {
				throw new IOException("advertising id service did not answer");
			}
			String id = call(binder, 1).readString();
			// Any non-zero int counts as limited, and each call gets its own reply parcel.
			boolean limited = call(binder, 2).readInt() != 0;
			return new AdInfo(id, limited);
		} finally {
			// Reached only after bindService returned true, so there is always a binding to
			// release.
			context.unbindService(connection);
		}
	}

	private static Parcel call(IBinder binder, int code) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			if(code == 2) {
				data.writeInt(1);
			}
			binder.transact(code, data, reply, 0);
			// Rethrows any exception the service wrote into the reply, before the caller reads its
			// result from that reply.
			reply.readException();
			return reply;
		} finally {
			data.recycle();
		}
	}
}
