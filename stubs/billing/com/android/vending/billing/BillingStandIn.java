/*
 * Stand-in for the Google Play Store's billing service (the store side of In-app Billing v3).
 * It answers with the SKUs and prices it is configured with, owns no purchases, and every purchase
 * flow ends unpaid (user canceled) unless a test calls setPaid(true). Purchases are signed with a
 * key pair made at start; publicKey() is the key the app must verify them with.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStandIn extends IInAppBillingService.Stub {
	static BillingStandIn sCurrent;

	private final Context mContext;
	private final Map<String, String> mPrices;
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
	private final KeyPair mKeys;
	private boolean mPaid = false;

	public BillingStandIn(Context context, Map<String, String> prices) throws Exception {
		mContext = context;
		mPrices = prices;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		mKeys = generator.generateKeyPair();
		sCurrent = this;
	}

	public String publicKey() {
		return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/** For tests only. */
	public void setPaid(boolean paid) {
		mPaid = paid;
	}

	/**
	 * Answers 0 only for API version 3 and 3 for any other, whatever the package name and type;
	 * the Play Store also checks the type and supports later API versions.
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mPrices.containsKey(sku)) {
				details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + mPrices.get(sku) + "\"}");
			}
		}
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	/**
	 * The developerPayload argument is ignored here, so it never appears in the purchase data,
	 * whereas the Play Store returns it there.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mPrices.containsKey(sku)) {
			return response(4);
		}
		if (mOwned.containsKey(sku)) {
			return response(7);
		}
		Intent intent = new Intent(mContext, BillingStandInActivity.class).putExtra("sku", sku).putExtra("type", type);
		Bundle b = response(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	/**
	 * The type and continuationToken arguments are ignored: every owned SKU comes back in one page
	 * with no INAPP_CONTINUATION_TOKEN, whereas the Play Store filters by type and pages the list.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String> owned : mOwned.entrySet()) {
			skus.add(owned.getKey());
			data.add(owned.getValue());
			signatures.add(sign(owned.getValue()));
		}
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	/** The end of the purchase screen: user canceled, or (paid) the signed purchase. */
	Intent finishPurchase(String sku) throws Exception {
		Intent result = new Intent();
		if (!mPaid) {
			result.putExtra("RESPONSE_CODE", 1);
			return result;
		}
		String json = new JSONObject().put("orderId", "standin." + System.currentTimeMillis()).put("packageName", mContext.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", "token." + sku).toString();
		mOwned.put(sku, json);
		result.putExtra("RESPONSE_CODE", 0);
		result.putExtra("INAPP_PURCHASE_DATA", json);
		result.putExtra("INAPP_DATA_SIGNATURE", sign(json));
		return result;
	}

	private String sign(String data) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(mKeys.getPrivate());
			s.update(data.getBytes());
			return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
