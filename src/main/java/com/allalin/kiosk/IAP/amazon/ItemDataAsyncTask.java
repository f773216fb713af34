package com.allalin.kiosk.IAP.amazon;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.allalin.androidreader.extra.TMLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads an Amazon item data response: leaves the price of each SKU it has data for in prices, for
 * onPostExecute (empty when the request failed).
 */
public class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
	final Map<String, String> prices = new HashMap<String, String>();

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
					prices.put(entry.getKey(), entry.getValue().getPrice());
					TMLog.i(getClass(), "Item: " + entry.getKey() + " " + entry.getValue().getPrice());
				}
				break;
			case FAILED:
				TMLog.i(getClass(), "Item data request failed");
				break;
		}
		return null;
	}
}
