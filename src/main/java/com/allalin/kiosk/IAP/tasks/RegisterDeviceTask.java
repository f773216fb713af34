/*
 * Registers the device with the server's "registerDevice" endpoint in a background task and shows
 * a toast when that fails. The constructor stores the registration id, uuid, install date, context
 * and debug flag. doInBackground posts these together with app, device, entitlement and screen
 * parameters, and scans the first line of the response for "error". inventoryErrorHandling turns
 * that text into a code. success and error_code are static, so all instances share them, and
 * onPostExecute reads both on the UI thread to decide on the toast.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RegisterDeviceTask extends AsyncTask<String, Void, HttpResponse> {

	// Member variables
	private String mRegId;
	private String mUuid;
	public Context mContext;
	public HttpResponse mResponse;
	/**
	 * Static, so every instance reads and writes the same flag; each doInBackground sets it back
	 * to true before building the request.
	 */
	private static boolean success = false;
	/**
	 * Never reset at the start of a run; only failure paths assign it, so onPostExecute may show a
	 * code left by an earlier run.
	 */
	private static int error_code;
	
	// The log TAG
	private static String TAG = RegisterDeviceTask.class.getCanonicalName();
	
	// Flag used to check if we want to register a device from the debug dialog
	private boolean mIsFromDebugDialog;
	
	// The device InstallDate
	private long mInstallDate;

	/** Register the device
	 * @param c, the context of the app
	 * @param regId, the registration id of the device
	 * @param deviceUuid, the device uuid
	 * @param installDate, the InstallDate of the app
	 * */
	public RegisterDeviceTask(String regId, String deviceUuid, long installDate, Context c, boolean fromDebugDialog) {
		mRegId = regId;
		mUuid = deviceUuid;
		mInstallDate = installDate;
		mContext = c;
		mIsFromDebugDialog = fromDebugDialog;
	}

	@Override
	protected HttpResponse doInBackground(String... c) {
		HttpClient httpclient;
		HttpPost httppost;
		HttpResponse response;

		// Create a new HttpClient and Post Header
		httpclient = new DefaultHttpClient();
		httppost = new HttpPost(PlistProperties.getServerUrl()
				+ "registerDevice");
		success = true;

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>(12);

			// The uuid is logged with its hyphens removed, in the same form that is sent as the
			// uuid parameter.
			TMLog.d(getClass(), "Values: " + PlistProperties.getAppKey() + " ; " + mUuid.replace("-", ""));
			params.add(new BasicNameValuePair("app_key", PlistProperties
					.getAppKey()));
			params.add(new BasicNameValuePair("token", mRegId));
			// Hyphens are removed before sending, so "1234-abcd" goes out as "1234abcd".
			params.add(new BasicNameValuePair("uuid", mUuid
					.replace("-", "")));
			params.add(new BasicNameValuePair("install_date", String.format("%d", mInstallDate)));
			params.add(new BasicNameValuePair("type", DeviceUtil
					.getDeviceType()));
			params.add(new BasicNameValuePair("os_version", ""
					+ Build.VERSION.SDK_INT));
			params.add(new BasicNameValuePair("device_model", DeviceUtil
					.getDeviceModel()));
			
			// Only a registration from the debug dialog sends the device name and marks it with
			// test_device set to "1".
			if(mIsFromDebugDialog) {
				params.add(new BasicNameValuePair("name", KioskUtil
						.getDeviceName(mContext)));
				params.add(new BasicNameValuePair("test_device", "1"));
			}

			params.add(new BasicNameValuePair("app_version", PlistProperties
					.getAppVersion()));
			params.add(new BasicNameValuePair("twixl_version",
					PlistProperties.getTwixlPublisherVersion()));
			params.add(new BasicNameValuePair("twixl_build",
					PlistProperties.getTwixlPublisherBuild()));

			params.add(new BasicNameValuePair("entitlement_url", PlistProperties
					.getEntitlementsUrl()));
			params.add(new BasicNameValuePair("entitlement_url_style",
					PlistProperties.getEntitlementsUrlStyle()));
			params.add(new BasicNameValuePair("entitlement_token",
					KioskUtil.getEntitlementsToken(mContext)));

			params.add(new BasicNameValuePair("screen_width", TMBuilder
					.getScreenWidth() + ""));
			params.add(new BasicNameValuePair("screen_height", TMBuilder
					.getScreenHeight() + ""));

			// Log only the parameter names, the values hold tokens
			StringBuilder loggedNames = new StringBuilder();
			for (NameValuePair pair : params) {
				loggedNames.append(pair.getName()).append(' ');
			}
			TMLog.i(getClass(), "register: " + loggedNames.toString().trim());

			// register device
			httppost.setEntity(new UrlEncodedFormEntity(params));

		} catch (Exception e) {
			success = false;
			error_code = 6;
			// A null result makes onPostExecute show the toast with code 6.
			return null;
		}
		try {
			// Execute HTTP Post Request

			response = httpclient.execute(httppost);
			// an answer without a body reports no error
			if (response.getEntity() == null) {
				return response;
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));

			// A Simple JSON Response Read

			String result = reader.readLine();
			reader.close();
			// The match is case-insensitive here, but inventoryErrorHandling matches its keys as
			// written. Either way, success is cleared. An empty body (null) is no error.
			if (result != null && result.toLowerCase(Locale.ENGLISH).contains("error")) {
				inventoryErrorHandling(result);
			}
			TMLog.d(getClass(), "Response " + result);
			// The response is returned even when inventoryErrorHandling has cleared success;
			// onPostExecute checks both.
			return response;

		} catch (HttpHostConnectException e) {
			success = false;
			error_code = 7;
		} catch (ClientProtocolException e) {
			success = false;
			error_code = 8;
		} catch (IOException e) {
			success = false;
			error_code = 9;
		}

		if (!success) {
			TMLog.e(getClass(), "Error registering push " + error_code);
		}

		return null;
	}

	// Handle the errors of registering the device
	private static void inventoryErrorHandling(String error) {
		// Each key that matches overwrites the code, so the last match wins: a message containing
		// both "token" and "uuid" gives 4. When none match, error_code keeps its earlier value,
		// but success is still cleared. The app key check looks for "application key", not
		// "app_key".
		success = false;
		TMLog.e(RegisterDeviceTask.class,
				"Error while registering your device " + error);
		if (error.contains("type")) {
			error_code = 1;
		}
		if (error.contains("token")) {
			error_code = 2;
		}
		if (error.contains("application key")) {
			error_code = 3;
		}
		if (error.contains("uuid")) {
			error_code = 4;
		}
		if (error.contains("os_version")) {
			error_code = 5;
		}
	}

	@Override
	protected void onPostExecute(HttpResponse result) {

		// A null result covers failures in building the parameters and network failures; a false
		// success covers an error reported in the response body.
		if (result == null || !success) {
			TMLog.e(getClass(),
					"There was an error while registering your device. Error message "
							+ ErrorCodes.getMessage(error_code));
			// The toast uses the application context, so mContext must be non-null when this runs.
			Toast.makeText(
					mContext.getApplicationContext(),
					"There was an error while registering your device. Error message "
							+ ErrorCodes.getMessage(error_code),
					Toast.LENGTH_LONG).show();
		}
	}
}
