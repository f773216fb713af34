package com.allalin.kiosk.IAP.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one SKU, parsed from the JSON the billing service returns in DETAILS_LIST.
 */
public class SkuDetails {
	String mItemType;
	String mSku;
	String mPrice;
	String mJson;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mItemType = itemType;
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
