package com.allalin.kiosk.IAP.amazon;

import android.os.AsyncTask;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.tasks.SubscriptionTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AmazonObserver extends BasePurchasingObserver {

	private String TAG = "com.allalin.kiosk.IAP.amazon.AmazonObserver";
	private KioskActivity mKioskActivity;
	private static Map<String, Product> mProducts = new HashMap<String, Product>();
	private static ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
	private static ArrayList<String> mCategories = new ArrayList<String>();
	public static String currentUser;
	/** Subscriptions by the id of the purchase request that buys them. */
	public static Map<String, Subscription> subscriptionRequests = new HashMap<String, Subscription>();

	public AmazonObserver(KioskActivity activity) {
		super(activity);
		mKioskActivity = activity;
		getInventory();
	}

	private void getInventory() {
		// Get all the products from the server and wait for the inventory results
		AsyncTask<Void, Void, Void> getInventoryTask = new InventoryTask() {
			@Override
			protected void onPreExecute() {
				mContext = mKioskActivity;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (!success) {
					TMLog.e(getClass(), "There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code));
					Toast.makeText(mContext.getApplicationContext(), "There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code), Toast.LENGTH_LONG).show();
					mKioskActivity.onSetupFinished(false);
				} else {
					// Store the inventory results in the observer
					AmazonObserver.mProducts = this.mProducts;
					AmazonObserver.mSubscriptions = this.mSubscriptions;
					AmazonObserver.mCategories = this.mCategories;
					getProductsInformation();
				}
			}
		};
		getInventoryTask.execute();

	}

	/**
	 * Get the product information for this app.
	 * 
	 * Takes the current set stored in mProducts and requests additional information from the server.
	 */
	private void getProductsInformation() {

		/* To get item data, call initiateItemDataRequest() with a set of SKUs that you want item data for. */
		final HashSet<String> skus_set = KioskUtil.skusFromProductsAsSet(mProducts);

		if (skus_set.size() != 0) {
			PurchasingManager.initiateItemDataRequest(skus_set);
		}

		// Update the grid. Prices might come later asynchronously
		mKioskActivity.onInventoryFinished(mProducts, mSubscriptions, mCategories);

	}

	/**
	 * Call back from PurchasingManager.initiateItemDataRequest() asynchronously
	 */
	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		TMLog.i(getClass(), "On item data response");

		AsyncTask<ItemDataResponse, Void, Void> itemDataTask = new ItemDataAsyncTask() {
			protected void onPostExecute(Void result) {
				for (Map.Entry<String, String> item : prices.entrySet()) {
					if (AmazonObserver.mProducts.containsKey(item.getKey())) {
						AmazonObserver.mProducts.get(item.getKey()).price = item.getValue();
					}
				}
				KioskActivity.adapter.notifyDataSetChanged();
			};
		};
		itemDataTask.execute(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				TMLog.i(getClass(), "PurchaseResponse -- SUCCESSFUL");
				if (registerSubscription(purchaseResponse.getRequestId())) {
					break;
				}
				final Product purchasedProduct = DownloadHandler.amazonRequestMap.get(purchaseResponse.getRequestId());
				DownloadHandler.downloadPublication(mKioskActivity, purchasedProduct);
				break;

			case FAILED:
				TMLog.i(getClass(), "PurchaseResponse -- FAILED");
				break;
			case INVALID_SKU:
				TMLog.i(getClass(), "PurchaseResponse -- INVALID_SKU");
				break;
			case ALREADY_ENTITLED:
				TMLog.i(getClass(), "PurchaseResponse -- ALREADY_ENTITLED");
				if (registerSubscription(purchaseResponse.getRequestId())) {
					break;
				}
				final Product downloadedProduct = DownloadHandler.amazonRequestMap.get(purchaseResponse.getRequestId());
				DownloadHandler.downloadPublication(mKioskActivity, downloadedProduct);
				break;
			default:
				TMLog.i(getClass(), "PurchaseResponse -- Undefined");
				break;
		}
	}

	/**
	 * A subscription bought (or already owned) is registered with the server, as a Google Play one
	 * is; its receipt is the Amazon user. Returns false when the request bought no subscription.
	 */
	private boolean registerSubscription(String requestId) {
		TMLog.ed(getClass(), "registerSubscription");
		Subscription subscription = subscriptionRequests.remove(requestId);
		if (subscription != null) {
			new SubscriptionTask(mKioskActivity, subscription, currentUser).execute();
		}
		return subscription != null;
	}

	/**
	 * Note: This implementation assumes only one user, i.e. the one authenticated for this app.
	 */
	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		TMLog.i(getClass(), "onGetUserIdResponse");
		AsyncTask<GetUserIdResponse, Void, Boolean> getUserIdTask = new GetUserIdAsyncTask();
		getUserIdTask.execute(getUserIdResponse);
	}

	/**
	 * Call back from PurchasingManager.initiatePurchaseUpdatesRequest()
	 */
	@Override
	public void onPurchaseUpdatesResponse(
			final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		super.onPurchaseUpdatesResponse(purchaseUpdatesResponse);
		TMLog.i(getClass(), "onPurchaseUpdatesResponse");
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		super.onSdkAvailable(isSandboxMode);
		TMLog.i(getClass(), "onSdkAvailable: sandboxed ? " + isSandboxMode);
	}

}
