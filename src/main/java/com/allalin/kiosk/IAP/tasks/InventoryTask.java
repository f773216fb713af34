/*
 * Fetches the kiosk inventory from the server in a background task and stores it in static fields
 * that the whole class shares. doInBackground builds a form-encoded POST to the server's "content"
 * endpoint with app, device, entitlement, screen and selected-category parameters. It reads the
 * whole response body into one string, clears the product map and hands the parsed JSON to
 * parseResult. parseResult fills the support email, categories, download title, products and
 * subscriptions, or maps a server "error" message to error_code. mContext is static and is read
 * while building the request, so it must be set before the task runs.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskLocation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryTask extends AsyncTask<Void, Void, Void> {
	// Context
	protected static Context mContext;

	// The Log Tag
	private static String TAG = InventoryTask.class.getCanonicalName();

	// Products and subscriptions
	protected static Map<String, Product> mProducts = new LinkedHashMap<String, Product>();
	/**
	 * Cleared and refilled from the "durations" array on each parse that gets past the issues
	 * array; a response without "durations" leaves it empty.
	 */
	protected static ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
	/**
	 * Replaced only when the response has a "categories" key; otherwise the list from the previous
	 * load stays.
	 */
	protected static ArrayList<String> mCategories = new ArrayList<String>();
	protected static String mSupportEmail = "";
	/**
	 * Compared case-insensitively with the selected category; when the two match, parseResult
	 * keeps only downloaded products.
	 */
	protected static String mCategoriesDownloadTitle = "";

	// Whether the inventory was loaded
	protected boolean success = false;

	// Error code
	public static int error_code;

	@Override
	protected Void doInBackground(Void... params) {
		TMLog.i(getClass(), "Get inventory from Twixl Back end");
		HttpClient httpclient;
		HttpPost httppost;

		JSONObject json_result;
		HttpResponse response;

		// Create a new HttpClient and Post Header
		httpclient = new DefaultHttpClient();
		// The endpoint name is appended to the configured server URL as is, with no separator
		// added.
		httppost = new HttpPost(PlistProperties.getServerUrl() + "content");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);

			nameValuePairs.add(new BasicNameValuePair("app_key", PlistProperties
					.getAppKey()));
			nameValuePairs.add(new BasicNameValuePair("uuid", DeviceUtil
					.getUUID(mContext)));
			nameValuePairs.add(new BasicNameValuePair("type", DeviceUtil
					.getDeviceType()));
			// The install date is sent as a plain decimal number.
			nameValuePairs.add(new BasicNameValuePair("install_date", String.format(
					"%d", KioskUtil.getInstallDate(mContext))));
			nameValuePairs.add(new BasicNameValuePair("device_model", DeviceUtil
					.getDeviceModel()));
			nameValuePairs.add(new BasicNameValuePair("entitlement_url", PlistProperties
					.getEntitlementsUrl()));
			nameValuePairs.add(new BasicNameValuePair("entitlement_url_style",
					PlistProperties.getEntitlementsUrlStyle()));
			nameValuePairs.add(new BasicNameValuePair("entitlement_token",
					KioskUtil.getEntitlementsToken(mContext)));
			nameValuePairs.add(new BasicNameValuePair("os_version", ""
					+ Build.VERSION.SDK_INT));
			nameValuePairs.add(new BasicNameValuePair("app_version", PlistProperties
					.getAppVersion()));
			nameValuePairs.add(new BasicNameValuePair("twixl_version",
					PlistProperties.getTwixlPublisherVersion()));
			nameValuePairs.add(new BasicNameValuePair("twixl_build",
					PlistProperties.getTwixlPublisherBuild()));
			nameValuePairs.add(new BasicNameValuePair("screen_width", TMBuilder
					.getScreenWidth() + ""));
			nameValuePairs.add(new BasicNameValuePair("screen_height", TMBuilder
					.getScreenHeight() + ""));
			// The currently selected category
			nameValuePairs.add(new BasicNameValuePair("category", KioskUtil.getSelectedCategory(KioskLocation.kioskActivity)));

			// Log only the parameter names, the values hold tokens
			StringBuilder loggedNames = new StringBuilder();
			for (NameValuePair pair : nameValuePairs) {
				loggedNames.append(pair.getName()).append(' ');
			}
			TMLog.i(getClass(), "content: " + loggedNames.toString().trim());

			// Add your data
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		} catch (Exception e) {
			// Code 6 marks a failure while gathering or encoding the parameters; returning here
			// skips the request.
			success = false;
			error_code = 6;
			e.printStackTrace();
			// no request without its parameters
			return null;
		}
		try {
			// Execute HTTP Post Request
			response = httpclient.execute(httppost);
			TMLog.d(getClass(), "Status " + response.getStatusLine().toString());

			// get the result
			HttpEntity entity = response.getEntity();
			// With no entity, success stays false and the static error_code keeps whatever value
			// an earlier run left.
			if (entity != null) {

				// A Simple JSON Response Read
				InputStream instream = entity.getContent();

				// convert response to string
				InputStreamReader is = new InputStreamReader(instream);
				BufferedReader br = new BufferedReader(is);
				String read;
				StringBuilder jsonResult = new StringBuilder();

				// readLine drops line breaks, which the JSON parser does not need between tokens.
				while ((read = br.readLine()) != null) {
					jsonResult.append(read);
				}

				// The map is cleared before parsing, so a malformed body or a server error leaves
				// no products rather than the previous inventory.
				if (mProducts != null) {
					mProducts.clear();
				}

				json_result = new JSONObject(jsonResult.toString());

				// Parse the result
				success = parseResult(json_result);

				// Close the stream
				instream.close();
			}
		} catch (HttpHostConnectException e) {
			// A host that cannot be reached maps to 7, malformed JSON to 15, and any other failure
			// during the request to 13.
			TMLog.e(getClass(), "HttpHostConnectException", e);
			success = false;
			error_code = 7;
		} catch (JSONException e) {
			TMLog.e(getClass(), "JsonException", e);
			success = false;
			error_code = 15;
		} catch (Exception e) {
			TMLog.e(getClass(), "Exception", e);
			success = false;
			error_code = 13;
		}

		return null;
	}

	// Parse result
	private static boolean parseResult(JSONObject result) {

		try {
			// Parse the result
			if (result.has("error")) {
				// Something went wrong
				String error = result.getString("error");
				// The code comes only from matching words in the message; the false return is what
				// makes the caller clear success.
				inventoryErrorHandling(error);

				TMLog.e(InventoryTask.class, "Error parsing " + error);
				return false;
			} else {
				// We parsed the result
				TMLog.d(InventoryTask.class, "Result from Distribution Platform: " + result.toString(2));
				
				if(result.has("support_email")) {
					mSupportEmail = result.getString("support_email");
				}
				
				// Get all categories
					if (result.has("categories")) {
						mCategories.clear();
						JSONArray categories = result.getJSONArray("categories");
						for(int i = 0; i < categories.length(); i++) {
							mCategories.add(categories.getString(i));
						}
					}
					
					if(result.has("categories_downloaded_title")) {
						mCategoriesDownloadTitle = result.getString("categories_downloaded_title");
					}
				
				String selectedCategory = null;
				// A null selectedCategory turns off the downloaded-only filter below, so the
				// preference is read only when the server sent categories.
				if(mCategories.size() > 0) {
					selectedCategory = KioskUtil.getSelectedCategory(KioskLocation.kioskActivity);
				}

				// Store all the products and subscription
				JSONArray issues = result.getJSONArray("issues");
				// Walking backward inserts the issues into the LinkedHashMap in reverse order: [A,
				// B, C] from the server is stored as C, B, A. A repeated identifier keeps its
				// first position but ends with the product that comes earlier in the array.
				for (int i = issues.length() - 1; i >= 0; i--) {
					JSONObject issue = issues.getJSONObject(i);
					Product prod = new Product(issue);
					
					// A product is left out only when the selected category equals the download
					// title, ignoring case, and the product is not downloaded. For example, with a
					// title of "Downloaded" and a selection of "downloaded", an issue that is not
					// on the device is skipped.
					if(selectedCategory == null || selectedCategory.isEmpty() || !selectedCategory.equalsIgnoreCase(mCategoriesDownloadTitle) || (selectedCategory.equalsIgnoreCase(mCategoriesDownloadTitle) && prod.downloaded())) {
						// A missing "identifier" throws JSONException, which ends the parse with
						// code 15 and leaves the products added so far in the map.
						mProducts.put(issue.getString("identifier"), prod);
					}
				}

				if (mSubscriptions != null) {
					mSubscriptions.clear();
				}

				// Get the subscriptions
				if (result.has("durations")) {
					JSONArray subscriptions = result.getJSONArray("durations");
					for (int i = 0; i < subscriptions.length(); i++) {
						JSONObject subscription = subscriptions.getJSONObject(i);
						Subscription sub = new Subscription(subscription);
						if(sub != null) {
							mSubscriptions.add(sub);
						}
					}
				}
				return true;
			}
		} catch (JSONException e) {
			error_code = 15;
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The checks run in order and each match overwrites the one before, so the last match wins: a
	 * message containing both "uuid" and "type" gives 12. If none match, error_code keeps its
	 * earlier value.
	 */
	private static void inventoryErrorHandling(String error) {
		if (error.contains("app_key")) {
			error_code = 3;
		}
		if (error.contains("uuid")) {
			error_code = 4;
		}
		if (error.contains("type")) {
			error_code = 12;
		}
	}
}
