package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.widget.Toast;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.KioskActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts issue downloads. Amazon purchases are matched back to their product through the request
 * id PurchasingManager.initiatePurchaseRequest returned (amazonRequestMap).
 */
public class DownloadHandler {
	public static Map<String, Product> amazonRequestMap = new HashMap<String, Product>();

	/**
	 * Returns the started task, or null when there is no product (an unknown purchase request).
	 */
	public static DownloadTask downloadPublication(final Context context, Product product) {
		TMLog.ed(DownloadHandler.class, "downloadPublication");
		if (product == null) {
			TMLog.e(DownloadHandler.class, "No product to download");
			return null;
		}
		DownloadTask task = new DownloadTask(context, product) {
			@Override
			protected void onPostExecute(Long elapsed) {
				// the request or the transfer failed: tell the user (unzipDone tells of unzip failures, codes 10 and 14)
				if (elapsed == null && !success && error_code != 10 && error_code != 14) {
					// a transfer that broke off leaves its busy marker and part of the zip
					new File(downloadedProduct.getPath(), "downloadfile").delete();
					downloadedProduct.getZipFilePath().delete();
					if (KioskActivity.adapter != null) {
						KioskActivity.adapter.notifyDataSetChanged();
					}
					Toast.makeText(context, "An error occured while downloading your publication. Error : " + ErrorCodes.getMessage(error_code), Toast.LENGTH_LONG).show();
				}
			}
		};
		task.execute();
		return task;
	}
}
