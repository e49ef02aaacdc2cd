/*
 * Acts as the Play Store's in-app billing service inside Robolectric. bind() registers a component
 * for the billing BIND action and makes the application hand this binder to anyone binding it.
 * onTransact then decodes each IInAppBillingService call by its transaction code. Tests fill
 * prices to choose which SKUs getSkuDetails returns, and call own() or pay() to add purchases.
 * getPurchases lists what is owned, and consume moves a token from owned to consumed. buySku and
 * buyProfileId carry state from the getBuyIntent call to the later pay(), so pay() must come after
 * a buy intent was requested.
 */
package com.velverel.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays Google Play's billing service, which is another program: the real billing client binds
 * to it in Robolectric and calls it through its binder interface (IInAppBillingService). It sells
 * the products it is given and owns no purchase until the test's own call pays for one.
 */
public class PlayBillingService extends Binder {
	/**
	 * The interface token every incoming parcel must start with; enforceInterface checks it.
	 */
	private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	private final Activity activity;
	public final Map<String, String> prices = new LinkedHashMap<String, String>();
	/** Purchases made and not consumed, by token. */
	public final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	public final List<String> consumed = new ArrayList<String>();
	/**
	 * Counts getPurchases calls. It is volatile so tests can read it without taking the lock that
	 * onTransact holds.
	 */
	public volatile int purchaseQueries;
	/**
	 * Set by getBuyIntentExtraParams and read by pay(). Both stay null until a buy intent has been
	 * requested.
	 */
	private String buySku, buyProfileId;

	private PlayBillingService(Activity activity) {
		this.activity = activity;
	}

	public static PlayBillingService bind(Activity activity) {
		PlayBillingService service = new PlayBillingService(activity);
		ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		// The package manager must know the service and its intent filter, or resolving the BIND
		// action finds nothing. The application shadow then returns this binder when that
		// component is bound.
		shadowOf(activity.getPackageManager()).addServiceIfNotPresent(component);
		shadowOf(activity.getPackageManager()).addIntentFilterForService(component,
				new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(component, service);
		return service;
	}

	/** A purchase of sku is owned (state 0 bought, 4 pending). */
	public JSONObject own(String sku, String token, int purchaseState, String profileId) throws JSONException {
		// The order id and signature come from the token. For example, token "t1" gives order
		// "GPA.t1" here and signature "sig-t1" in getPurchases.
		JSONObject purchase = new JSONObject().put("orderId", "GPA." + token).put("packageName", activity.getPackageName())
				.put("productId", sku).put("purchaseTime", 1).put("purchaseState", purchaseState)
				.put("purchaseToken", token).put("obfuscatedAccountId", "test").put("obfuscatedProfileId", profileId);
		// Purchases are keyed by token, so owning an existing token again replaces that purchase
		// and keeps its place in the order.
		owned.put(token, purchase);
		return purchase;
	}

	/** The player pays on the purchase screen: the purchase is owned, and the screen's answer given. */
	public Intent pay(String token, int purchaseState) throws JSONException {
		JSONObject purchase = own(buySku, token, purchaseState, buyProfileId);
		// These are the extras the purchase screen returns: response 0, the purchase JSON, and the
		// same "sig-" + token signature that getPurchases reports.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
				.putExtra("INAPP_DATA_SIGNATURE", "sig-" + token);
	}

	private static Bundle readBundle(Parcel data) {
		// A nullable Parcelable is written with an int flag first. 0 means null; otherwise the
		// Bundle follows.
		return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
	}

	@Override
	protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		// Codes from FIRST_CALL_TRANSACTION + 1000 upward are not handled. Returning false reports
		// them as unknown transactions.
		if (code >= FIRST_CALL_TRANSACTION + 1000) {
			return false;
		}
		data.enforceInterface(DESCRIPTOR);
		// Every call starts with the API version and the package name, which are read and ignored.
		data.readInt();
		data.readString();
		Bundle answer = new Bundle();
		// Every branch starts from RESPONSE_CODE 0. Only the default case, for unhandled codes,
		// replaces it with 3.
		answer.putInt("RESPONSE_CODE", 0);
		switch (code) {
			case 1: // isBillingSupported
			case 10: // isBillingSupportedExtraParams
				// These calls return a bare int response code instead of a Bundle.
				reply.writeNoException();
				reply.writeInt(0);
				return true;
			case 2: // getSkuDetails
			case 901: // getSkuDetailsExtraParams
				// The product type string comes before the SKU bundle and is skipped.
				data.readString();
				ArrayList<String> details = new ArrayList<String>();
				for (String sku : readBundle(data).getStringArrayList("ITEM_ID_LIST")) {
					// SKUs without a price are left out instead of failing. Asking for [a, b] with
					// only a priced returns one entry.
					if (prices.containsKey(sku)) {
						details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + prices.get(sku)
								+ "\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"" + sku + "\"}");
					}
				}
				answer.putStringArrayList("DETAILS_LIST", details);
				break;
			case 8: // getBuyIntentExtraParams
				buySku = data.readString();
				data.readString();
				data.readString();
				Bundle extra = readBundle(data);
				buyProfileId = extra.getString("obfuscatedProfileId", extra.getString("accountName"));
				// The pending intent only has to exist, because the test answers the purchase
				// screen itself through pay().
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0,
						new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
				break;
			case 4: // getPurchases
			case 11: // getPurchasesExtraParams
				++purchaseQueries;
				ArrayList<String> skus = new ArrayList<String>(), purchases = new ArrayList<String>(), signatures = new ArrayList<String>();
				// The three lists are filled in the same order from owned, so index i of each list
				// describes the same purchase.
				for (JSONObject purchase : owned.values()) {
					skus.add(purchase.optString("productId"));
					purchases.add(purchase.toString());
					signatures.add("sig-" + purchase.optString("purchaseToken"));
				}
				answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
				answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				break;
			case 5: // consumePurchase
			case 12: // consumePurchaseExtraParams
				String token = data.readString();
				consumed.add(token);
				owned.remove(token);
				// Plain consumePurchase returns a bare int. The ExtraParams form goes on to the
				// Bundle reply.
				if (code == 5) {
					reply.writeNoException();
					reply.writeInt(0);
					return true;
				}
				break;
			default:
				answer.putInt("RESPONSE_CODE", 3);
		}
		reply.writeNoException();
		// The flag 1 marks a non-null Bundle, the same form readBundle reads.
		reply.writeInt(1);
		answer.writeToParcel(reply, 0);
		return true;
	}
}
