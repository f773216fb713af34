/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (package com.amazon.inapp.purchasing, the vendor jar),
 * which cannot be had here. Only the members the kiosk calls; compiled with the app as the jar would be.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers every request asynchronously on the main thread, as the SDK does. Prices come from
 * {@link #prices} (what the store is configured with); every purchase answers FAILED (unpaid)
 * unless a test sets {@link #paid}. A SKU bought while paid answers ALREADY_ENTITLED afterwards.
 */
public final class PurchasingManager {
	/** SKU to price, the store's catalogue. */
	public static final Map<String, String> prices = new HashMap<String, String>();
	/** Set only by tests: purchases succeed. */
	public static boolean paid = false;

	/** SKUs the user owns; filled by paid purchases (or a test). */
	public static final Set<String> entitled = new HashSet<String>();
	private static PurchasingObserver sObserver;

	private PurchasingManager() {
	}

	public static void registerObserver(final PurchasingObserver observer) {
		sObserver = observer;
		post(new Runnable() {
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		post(new Runnable() {
			public void run() {
				sObserver.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, "standin-user"));
			}
		});
		return newRequestId();
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final Map<String, Item> items = new HashMap<String, Item>();
		for (String sku : skus) {
			if (prices.containsKey(sku)) {
				items.put(sku, new Item(sku, prices.get(sku)));
			}
		}
		final ItemDataResponse.ItemDataRequestStatus status = items.size() == skus.size()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
		post(new Runnable() {
			public void run() {
				sObserver.onItemDataResponse(new ItemDataResponse(status, items));
			}
		});
		return newRequestId();
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = newRequestId();
		final PurchaseResponse.PurchaseRequestStatus status;
		if (!prices.containsKey(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		} else if (entitled.contains(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		} else if (paid) {
			entitled.add(sku);
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
		} else {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		}
		post(new Runnable() {
			public void run() {
				sObserver.onPurchaseResponse(new PurchaseResponse(requestId, status));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		post(new Runnable() {
			public void run() {
				sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("standin-user"));
			}
		});
		return newRequestId();
	}

	private static void post(Runnable r) {
		if (sObserver != null) {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	private static String newRequestId() {
		return UUID.randomUUID().toString();
	}
}
