/*
 * Sends a completed subscription purchase to the server's "subscribe" endpoint and, when that
 * succeeds, asks the open kiosk screen to reload its inventory. The constructor stores the
 * context, the subscription and the JSON purchase receipt. doInBackground resets success and
 * error_code, then posts a UTF-8 form with the receipt, the subscription id and device, app,
 * entitlement and screen parameters. It judges the answer only by the status line. onPostExecute
 * runs on the UI thread and calls loadInventory only while success is still true.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SubscriptionTask extends AsyncTask<Void, Void, Void> {
	// The Log TAG
	private final String TAG = SubscriptionTask.class.getCanonicalName();
	
	// Context
	private Context mContext;

	// Subscription registration success
	protected boolean success = false;

	// Error code
	protected static int error_code;
	
	// Subscription to register
	private Subscription mSubscription;
	
	// Json string purchase receipt
	private String mJsonPurchaseReceipt;
	
	/**
	 * The subscription must be non-null, because doInBackground reads its identifier before
	 * anything else.
	 */
	public SubscriptionTask(Context c, Subscription s, String json_receipt) {
		// Set the context
		mContext = c;
		
		// Set the subscription
		mSubscription = s;
		
		// Set the json purchase receipt
		mJsonPurchaseReceipt = json_receipt;
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		TMLog.d(getClass(), "Register subscription " + mSubscription.getIdentifier());
		
		String serverUrl = PlistProperties.getServerUrl() + "subscribe";

		success = true;
		// error_code is static, so this reset to 0 is seen by every instance, and a later run
		// overwrites an earlier one's code.
		error_code = 0;

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(serverUrl);

		try {
			// Add your data

			List<NameValuePair> params = new ArrayList<NameValuePair>(12);

			// Add all parameters
			params.add(new BasicNameValuePair("app_key", PlistProperties.getAppKey()));
			params.add(new BasicNameValuePair("uuid", DeviceUtil.getUUID(mContext)));
			params.add(new BasicNameValuePair("install_date", String.format("%d", KioskUtil.getInstallDate(mContext))));
			params.add(new BasicNameValuePair("id", mSubscription.getIdentifier()));
			params.add(new BasicNameValuePair("type", DeviceUtil.getDeviceType()));
			params.add(new BasicNameValuePair("receipt", mJsonPurchaseReceipt));
			params.add(new BasicNameValuePair("device_model", DeviceUtil.getDeviceModel()));
			params.add(new BasicNameValuePair("entitlement_url", PlistProperties.getEntitlementsUrl()));
			params.add(new BasicNameValuePair("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle()));
			params.add(new BasicNameValuePair("entitlement_token", KioskUtil.getEntitlementsToken(mContext)));
			params.add(new BasicNameValuePair("os_version", "" + Build.VERSION.SDK_INT));
			params.add(new BasicNameValuePair("app_version", PlistProperties.getAppVersion()));
			params.add(new BasicNameValuePair("twixl_version", PlistProperties.getTwixlPublisherVersion()));
			params.add(new BasicNameValuePair("twixl_build", PlistProperties.getTwixlPublisherBuild()));
			params.add(new BasicNameValuePair("screen_width", TMBuilder.getScreenWidth() + ""));
			params.add(new BasicNameValuePair("screen_height", TMBuilder.getScreenHeight()+ ""));

			// For debugging; only the parameter names, the values hold the receipt and tokens
			StringBuilder loggedNames = new StringBuilder();
			for (NameValuePair pair : params) {
				loggedNames.append(pair.getName()).append(' ');
			}
			TMLog.i(getClass(), "subscribe: " + loggedNames.toString().trim());

			HttpEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
			httppost.setEntity(ent);
		} catch (Exception e) {
			// Nothing returns here, so the request below is still sent without a form body, but
			// success is already false and onPostExecute will not reload.
			error_code = 6;
			success = false;
		}
		try {
			
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			// Only the status line text is checked and the body is never read. "HTTP/1.1 500
			// Internal Server Error" contains "error" and counts as a failure, while "HTTP/1.1 404
			// Not Found" does not, so the 404 still counts as success.
			if (response.getStatusLine().toString().toLowerCase(Locale.ENGLISH)
					.contains("error")) {
				Log.e(TAG, "Download task error "
						+ response.getStatusLine().toString());
				success = false;
			} else {
				Log.d(TAG, "Unzipping is done");
			}
		} catch (HttpHostConnectException e) {
			// Network failures map to 7 for a host that cannot be reached, 8 for a protocol error
			// and 9 for any other I/O error.
			success = false;
			error_code = 7;
		} catch (ClientProtocolException e) {
			success = false;
			error_code = 8;
		} catch (IOException e) {
			success = false;
			error_code = 9;
		}
		return null;
	}

	/**
	 * Once the server has the subscription, the kiosk reloads the issues, which the server now lists
	 * as the subscription makes them.
	 */
	@Override
	protected void onPostExecute(Void result) {
		TMLog.ed(getClass(), "onPostExecute");
		// When no kiosk screen is registered, the successful subscription triggers no reload.
		if (success && KioskActivity.mKioskActivity != null) {
			KioskActivity.mKioskActivity.loadInventory();
		}
	}
}
