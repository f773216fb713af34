/*
 * Handles the answer to a user-id request on a worker thread. On success it stores the id in
 * AmazonObserver.currentUser, which registerSubscription later sends with each subscription. Then,
 * back on the UI thread, it asks the store for every purchase update from the start.
 */
package com.allalin.kiosk.IAP.amazon;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.allalin.androidreader.extra.TMLog;

public class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

	private String TAG = "com.allalin.kiosk.IAP.amazon.GetUserIdAsyncTask";

	@Override
	protected Boolean doInBackground(GetUserIdResponse... params) {
		final GetUserIdResponse getUserIdResponse = params[0];
		if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			final String currentUserId = getUserIdResponse.getUserId();
			// Remember which user is logged in
			AmazonObserver.currentUser = currentUserId;
			return true;
		} else {
			TMLog.i(getClass(), "onGetUserIdResponse: Unable to get user ID.");
			// A false result reaches onPostExecute, so no purchase-updates request is made and
			// currentUser keeps its previous value.
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			// Request all purchase updates for this user
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		}
	}

}
