/*
 * Drives Google Play In-app Billing version 3 through the bound IInAppBillingService: it binds to
 * the service, gathers owned purchases and SKU details into an Inventory, starts the purchase
 * screen, and checks the result's RSA signature before building a Purchase. startSetup must finish
 * with mSetupDone set before launchPurchaseFlow or queryInventoryAsync, which otherwise throw
 * IllegalStateException. The mAsyncInProgress flag allows one operation at a time and throws on
 * overlap rather than queueing. A purchase keeps its request code, listener and item type in
 * fields between launchPurchaseFlow and handleActivityResult, which the activity must call from
 * onActivityResult. dispose unbinds the service and clears the setup flag.
 */
package com.allalin.kiosk.IAP.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Inventory;
import com.allalin.kiosk.IAP.model.Purchase;
import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Google Play billing service (In-app Billing v3): binds to it, queries SKU details
 * and owned purchases into an Inventory, launches the purchase screen and turns its result (handed
 * in through handleActivityResult) into a verified Purchase. One asynchronous operation at a time.
 */
public class IabHelper {
	// Billing response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * These values index the billing array in getResponseDesc, so 7 reads "Item Already Owned".
	 * Code 2 has no constant here but still maps to "Unknown".
	 */
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// Helper error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Helper codes are negative so they never collide with service codes. getResponseDesc looks
	 * them up at index -1000 - code, so -1003 gives "Purchase signature verification failed".
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

	/**
	 * Passed to every service call and stored in each Purchase and SkuDetails built from its
	 * results.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// Keys of the billing service bundles
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * queryPurchases keeps requesting pages while the reply carries a non-empty value under this
	 * key.
	 */
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Set only in onServiceConnected, after version 3 in-app support is confirmed. It is cleared
	 * by dispose, which lets startSetup run again.
	 */
	boolean mSetupDone = false;
	/**
	 * Checked separately from in-app support. It gates subscription purchases and the subscription
	 * part of the inventory query.
	 */
	boolean mSubscriptionsSupported = false;
	/**
	 * Set by flagStartAsync and cleared by flagEndAsync, which the inventory query calls from its
	 * background thread.
	 */
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";

	// The purchase in flight
	int mRequestCode;
	String mPurchasingItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Binding and package queries go through the application context, not the caller's activity.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Binding is asynchronous, so success, and most failures, reach the listener from
	 * onServiceConnected. If no service resolves or bindService returns false, the listener is
	 * called before startSetup returns.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		TMLog.ed(getClass(), "startSetup");
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the service reference is dropped; mSetupDone stays true, so later calls
				// pass checkSetupDone with a null mService.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				String packageName = mContext.getPackageName();
				try {
					// In-app support at API version 3 is required; a non-zero code from the
					// service becomes the setup result as-is.
					int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// A subscription check that fails does not fail setup; it only leaves
					// subscriptions marked unsupported.
					mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					mSetupDone = true;
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package restricts binding to the Play Store's billing service. Android 5.0
		// and later also refuse to bind implicit service intents.
		serviceIntent.setPackage("com.android.vending");
		List<?> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		// The || chain tries bindService only when at least one matching service was found.
		if (services == null || services.isEmpty() || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * mAsyncInProgress is left as it is, so an operation still marked as running keeps blocking
	 * new ones after a later setup.
	 */
	public void dispose() {
		TMLog.ed(getClass(), "dispose");
		mSetupDone = false;
		if (mServiceConn != null && mContext != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// A shortcut for an in-app item with an empty developer payload.
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, "");
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		TMLog.ed(getClass(), "launchPurchaseFlow");
		// checkSetupDone runs first, so a helper that is not set up throws without leaving the
		// async flag set. Each early return calls flagEndAsync before the listener, so the
		// listener can start a new operation.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");

		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
			return;
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			// On the success path the async flag stays set until handleActivityResult clears it.
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored so handleActivityResult can tell this purchase's result apart from other
			// activity results.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * To be called from the activity's onActivityResult. Returns whether the result was the
	 * purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		TMLog.ed(getClass(), "handleActivityResult");
		// Results with a different request code, or arriving when no purchase is pending (for
		// example after dispose), are left to the activity by returning false.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before it is called, so a repeated result with the same code
		// returns false instead of reporting twice.
		mPurchaseListener = null;
		flagEndAsync();

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		// Outcomes: RESULT_OK with service code 0 leads to parsing and verification; RESULT_OK
		// with any other code reports that code; RESULT_CANCELED gives -1005; any other result
		// code gives -1006.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				// The JSON is parsed before verification so a failed check can name the SKU.
				// Malformed JSON gives -1002 and no purchase.
				purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
				// A purchase whose signature fails is still handed to the listener, alongside a
				// failure result.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Owned purchases (in-app and, when supported, subscriptions) and, if querySkuDetails, the
	 * details of the owned SKUs plus moreSkus, on a background thread; the listener is called on
	 * the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		TMLog.ed(getClass(), "queryInventoryAsync");
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// The handler is tied to the main looper, so the listener runs on the main thread
		// whichever thread called this method.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					// Order: owned in-app purchases, then SKU details for the SKUs in moreSkus
					// only, then owned subscriptions. Each step runs only if the one before
					// returned 0, and subscription details are never requested.
					response = queryPurchases(inv, ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(ITEM_TYPE_INAPP, inv, moreSkus);
					}
					if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
						response = queryPurchases(inv, ITEM_TYPE_SUBS);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				// A failure keeps whatever the earlier steps added, and the listener still gets
				// that partial inventory. For example, one bad in-app signature yields -1003,
				// skips subscriptions, and keeps the verified in-app purchases.
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
				// The flag is cleared before posting, so asyncInProgress already reads false when
				// the listener runs.
				flagEndAsync();
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	public void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	public boolean asyncInProgress() {
		return mAsyncInProgress;
	}

	void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation(" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Adds the verified purchases to inv; VERIFICATION_FAILED if any signature did not verify.
	 */
	int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		// An unverified purchase is skipped and the loop goes on, so verified purchases on every
		// page are still added even when the method returns -1003.
		boolean verificationFailed = false;
		String continueToken = null;
		do {
			// The first request passes a null token; later pages pass the token the previous reply
			// returned.
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			// All three lists must be present. The item list is only checked, while data and
			// signatures are read at the same index.
			if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
				return IABHELPER_BAD_RESPONSE;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				if (verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
				} else {
					TMLog.e(getClass(), "Purchase signature verification FAILED");
					verificationFailed = true;
				}
			}
			// A missing token reads as null, and TextUtils.isEmpty(null) is true, so the loop
			// ends.
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String>();
		if (moreSkus != null) {
			skuList.addAll(moreSkus);
		}
		// With moreSkus null or empty, the service is not called and OK comes back with no details
		// added.
		if (skuList.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType, querySkus);
		// When the list is missing, a non-zero service code is passed on; an OK or absent code
		// becomes -1002.
		if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
			int response = getResponseCodeFromBundle(skuDetails);
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
			inv.addSkuDetails(new SkuDetails(itemType, json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * True when signature is the SHA1withRSA signature of data under the base64 X.509 public key.
	 */
	static boolean verifyPurchase(String base64PublicKey, String data, String signature) {
		// Any empty argument returns false before any key is built, so an empty public key makes
		// every purchase fail verification.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is a base64 X.509 SubjectPublicKeyInfo. Bad base64, a bad key or a bad
			// signature throws, is caught below and returns false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			sig.update(data.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			TMLog.e(IabHelper.class, "Signature verification failed", e);
			return false;
		}
	}

	static int getResponseCodeFromBundle(Bundle b) {
		// A missing RESPONSE_CODE counts as success. The value may be stored as Integer or Long,
		// and a Long is narrowed to int.
		Object o = b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		return o instanceof Integer ? (Integer) o : (int) ((Long) o).longValue();
	}

	static int getResponseCodeFromIntent(Intent i) {
		// An intent without extras is read as an empty bundle, which therefore counts as OK.
		return getResponseCodeFromBundle(i.getExtras() == null ? new Bundle() : i.getExtras());
	}

	/**
	 * Readable text for a billing response code or a helper error code.
	 */
	public static String getResponseDesc(int code) {
		// Splitting on "/" gives arrays in code order, so billing[4] is "Item unavailable" and
		// helper[9] is "Subscriptions not available".
		String[] billing = ("OK/User Canceled/Unknown/Billing Unavailable/Item unavailable/"
				+ "Developer Error/Error/Item Already Owned/Item not owned").split("/");
		String[] helper = ("IAB Helper error/Remote exception during initialization/Bad response received/"
				+ "Purchase signature verification failed/Send intent failed/User cancelled/"
				+ "Unknown purchase response/Missing token/Unknown error/"
				+ "Subscriptions not available/Invalid consumption attempt").split("/");
		// Worked values: -1000 gives helper[0] "IAB Helper error"; -1011 gives index 11, past the
		// end, hence "-1011:Unknown IAB Helper Error". Codes from -999 to -1 and codes of 9 or
		// more give "code:Unknown".
		if (code <= -1000) {
			int index = -1000 - code;
			return index < helper.length ? helper[index] : code + ":Unknown IAB Helper Error";
		}
		return code >= 0 && code < billing.length ? billing[code] : code + ":Unknown";
	}
}
