/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (package com.amazon.inapp.purchasing, the vendor jar),
 * which cannot be had here. Only the members the kiosk calls; compiled with the app as the jar would be.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver implements PurchasingObserver {
	private final Context mContext;

	public BasePurchasingObserver(Context context) {
		mContext = context;
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
