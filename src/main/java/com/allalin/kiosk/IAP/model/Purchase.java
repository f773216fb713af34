package com.allalin.kiosk.IAP.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store purchase: the purchase JSON as the billing service returned it, and its signature.
 */
public class Purchase {
	String mItemType;
	String mSku;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = new JSONObject(mOriginalJson).getString("productId");
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
