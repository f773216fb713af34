/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (package com.amazon.inapp.purchasing, the vendor jar),
 * which cannot be had here. Only the members the kiosk calls; compiled with the app as the jar would be.
 */
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse {
	public enum GetUserIdRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final GetUserIdRequestStatus mStatus;
	private final String mUserId;

	GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
		mStatus = status;
		mUserId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return mStatus;
	}

	public String getUserId() {
		return mUserId;
	}
}
