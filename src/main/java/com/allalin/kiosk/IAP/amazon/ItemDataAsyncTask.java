package com.allalin.kiosk.IAP.amazon;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.allalin.androidreader.extra.TMLog;

import java.util.Map;

/**
 * Reads an Amazon item data response: leaves the SKU and price of the item in current_sku and
 * price for onPostExecute (null when the request failed or returned no item).
 */
public class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
	String current_sku;
	String price;

	@Override
	protected Void doInBackground(ItemDataResponse... params) {
		TMLog.ed(getClass(), "doInBackground");
		final ItemDataResponse itemDataResponse = params[0];
		switch (itemDataResponse.getItemDataRequestStatus()) {
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				TMLog.i(getClass(), "Item data: some SKUs are unavailable");
				// fall through: the available ones still have data
			case SUCCESSFUL:
				for (Map.Entry<String, Item> entry : itemDataResponse.getItemData().entrySet()) {
					current_sku = entry.getKey();
					price = entry.getValue().getPrice();
					TMLog.i(getClass(), "Item: " + current_sku + " " + price);
				}
				break;
			case FAILED:
				TMLog.i(getClass(), "Item data request failed");
				break;
		}
		return null;
	}
}
