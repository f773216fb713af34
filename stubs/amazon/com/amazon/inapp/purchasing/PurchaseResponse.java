/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (package com.amazon.inapp.purchasing, the vendor jar),
 * which cannot be had here. Only the members the kiosk calls; compiled with the app as the jar would be.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String mRequestId;
	private final PurchaseRequestStatus mStatus;

	PurchaseResponse(String requestId, PurchaseRequestStatus status) {
		mRequestId = requestId;
		mStatus = status;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}
}
