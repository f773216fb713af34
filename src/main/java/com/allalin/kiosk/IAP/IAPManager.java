/*
 * Keeps the kiosk's in-app billing state in static fields shared across the app. takeoff first
 * loads the product catalog from the server through InventoryTask, copies it here, then creates an
 * IabHelper with the public key and starts its setup. getInventory then asks the store for prices
 * and owned items and marks each product, and launchPurchase needs both a helper and that
 * inventory before it starts a product or subscription purchase flow. Callbacks from a helper that
 * has since been replaced are ignored.
 */
package com.allalin.kiosk.IAP;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Inventory;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Purchase;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.tasks.SubscriptionTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.IabHelper;
import com.allalin.kiosk.IAP.util.IabResult;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.IAP.util.SkuDetails;
import com.allalin.kiosk.KioskActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class IAPManager {
	private static Context mContext;
    public static IabHelper mHelper;
	private static Inventory mInventory;
    private static String TAG = IAPManager.class.getName();

	/**
	 * Products from the server keyed by identifier; takeoff replaces this map with the task's map,
	 * and addPriceAndStatusInfo removes entries the store cannot price.
	 */
	private static Map<String, Product> mProducts = new LinkedHashMap<String, Product>();
	private static ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
    protected static ArrayList<String> mCategories = new ArrayList<String>();
    public static String mSupportEmail = "";
    public static String mCategoriesDownloadTitle = "";
	/**
	 * Set by getInventory: true after a successful store query, false after any failure.
	 */
	public static boolean connected = false;

	public static void takeoff(final Context c, final SetupFinishedListener listener) {

		mContext = c;

        InventoryTask inventoryTask = new InventoryTask(){

            @Override
            protected void onPreExecute() {
                // The task reads the context through its own static field, so it is set before the
                // background work starts.
                InventoryTask.mContext = c;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The caller's listener is told only when the server request fails; on success
                // setup reports to KioskActivity.mKioskActivity instead, and with an empty public
                // key only an error is logged and no listener is called.
                if (!success) {
                    TMLog.e(getClass(),"There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code));
                    Toast.makeText(mContext.getApplicationContext(), "There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code), Toast.LENGTH_LONG).show();
                    listener.onSetupFinished(false);
                } else {
                    // The unqualified names here are the task's own fields, filled by its
                    // background work and copied into this class's static fields.
                    IAPManager.mProducts = mProducts;
                    IAPManager.mSubscriptions = mSubscriptions;
                    IAPManager.mCategories = mCategories;
                    IAPManager.mSupportEmail = mSupportEmail;
                    IAPManager.mCategoriesDownloadTitle = mCategoriesDownloadTitle;

                    //Check if there is a public key available.
                    if (!"".equals(PlistProperties.getPublicKey())) {
                        // Any earlier helper is disposed first; the identity check in
                        // setupIabHelper then ignores its late callbacks.
                        releaseIAP();
                        mHelper = new IabHelper(mContext, PlistProperties.getPublicKey());
                        setupIabHelper(KioskActivity.mKioskActivity);
                    } else {
                        TMLog.e(IAPManager.class, "Android Public key is missing");
                    }
                }

            }
        };
        inventoryTask.execute();
	}

    public static void setupIabHelper(final SetupFinishedListener listener) {
        // The helper is captured so a callback arriving after releaseIAP or a new takeoff, when
        // mHelper is another object or null, returns without acting.
        final IabHelper helper = mHelper;
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (helper != mHelper) {
                    return;
                }
                if (!result.isSuccess()) {
                    TMLog.e(getClass(), "Unable to connect to the store: " + result.getMessage());
                    Toast.makeText(IAPManager.mContext, "Unable to connect to the store", Toast.LENGTH_LONG).show();
                    listener.onSetupFinished(false);
                } else {

                    listener.onSetupFinished(true);
                    // flagEndAsync is called only after a successful setup; getInventory queries
                    // only while asyncInProgress is false.
                    mHelper.flagEndAsync();
                }
            }
        });
    }

	public static void getInventory(final InventoryFinishedListener listener) {

		final IabHelper helper = mHelper;
		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (helper != mHelper) {
					return;
				}

				if (result.isFailure()) {
					TMLog.e(IAPManager.class, "Failed to query inventory: " + result);
					connected = false;
					// For response -1003 the subscriptions are cleared but the listener still gets
					// the server's products and categories; every other failure calls
					// onInventoryFailed.
					if (result.getResponse() == -1003) {
						mSubscriptions.clear();
						listener.onInventoryFinished(mProducts, mSubscriptions, mCategories);
					} else {
						listener.onInventoryFailed();
					}
				} else {
					TMLog.d(IAPManager.class, "Query inventory was successful.");
					mInventory = inventory;

					// Each product SKU gets its store price and purchase state; the inventory is
					// kept for the ownership check in launchPurchase.
					for (String detailsku : KioskUtil.skusFromProducts(mProducts)) {
						SkuDetails detail = inventory.getSkuDetails(detailsku);
						addPriceAndStatusInfo(detail, detailsku, inventory.hasPurchase(detailsku));
					}
					connected = true;
					listener.onInventoryFinished(mProducts, mSubscriptions, mCategories);
				}
			}
		};

        // While another async call runs, the query is skipped and the listener is never called.
        if (!mHelper.asyncInProgress()) {
            mHelper.queryInventoryAsync(true, KioskUtil.skusFromProducts(mProducts), mGotInventoryListener);
        }
	}

	// Public methods
	public static void launchPurchase(Activity activity, Product p, Subscription s, PurchaseListener listener) {
		if (mHelper == null) {
			alert("No connection was made with Google Play");
		} else if (mInventory == null) {
			alert("No inventory found. Please retrieve an inventory first");
		} else {

            // Check if it's subscription first.
            if (s != null) {
                purchaseSubscription(activity, s, listener);
            }

            if (p != null) {
                // Ownership comes from the inventory of the last getInventory, not from a new
                // store query.
                if (mInventory.hasPurchase(p.identifier)) {
                    listener.onAlreadyPurchased(p);
                } else {
                    purchase(activity, p, listener);
                }
            }
		}
	}

	private static void purchase(Activity activity, final Product p, final PurchaseListener listener) {

		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

				TMLog.d(IAPManager.class, "Purchase finished: " + result + ", purchase: " + purchase);

				if (result.isFailure()) {
					TMLog.e(IAPManager.class, "Error purchasing: " + result);
					listener.onPurchasedFailed(result);
				} else if (purchase.getSku().equals(p.identifier)) {

					TMLog.d(IAPManager.class, "Purchase successful.");
					listener.onPurchasedFinished(purchase, p);

				} else {
					// A mismatched SKU is only logged; the listener receives no callback in that
					// case.
					TMLog.e(IAPManager.class, "The SKUs don't match when the item was bought!");
				}
			}
		};
        // Request code handed to the purchase flow; subscriptions use 1337, so the two flows carry
        // different codes.
        int request_token = 1336;
		mHelper.launchPurchaseFlow(activity, p.identifier, request_token, mPurchaseFinishedListener);
	}

    private static void purchaseSubscription(final Activity a, final Subscription s, final PurchaseListener listener) {
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                TMLog.d(IAPManager.class, "Purchase subscription finished: " + result + ", purchase: " + purchase);
                // a cancelled or failed purchase comes without a purchase
                if (purchase != null || result.isFailure()) {
                    if (result.isFailure()) {
                        TMLog.e(IAPManager.class, "Error subscription purchasing: " + result);
                        listener.onPurchasedFailed(result);

                    } else if (purchase.getSku().equals(s.getIdentifier())) {

                        // The purchase's original JSON goes to SubscriptionTask; the listener is
                        // notified right away without waiting for that task.
                        SubscriptionTask subscription_task = new SubscriptionTask(mContext, s, purchase.getOriginalJson());
                        subscription_task.execute();

                        listener.onPurchasedFinished(purchase, s);

                    } else {
                        TMLog.e(IAPManager.class, "The SKUs don't match when the item was bought!");
                    }
                }
            }
        };
        int request_token = 1337;
        TMLog.e(IAPManager.class, "Start purchase subscription " + s.getIdentifier());
        // Launched as type subs with an empty extra-data string.
        mHelper.launchPurchaseFlow(a, s.getIdentifier(), "subs", request_token, mPurchaseFinishedListener, "");
    }

	private static void alert(String message) {
		// Needs KioskActivity.mKioskActivity set, since the dialog is built on it.
		AlertDialog.Builder bld = new AlertDialog.Builder(KioskActivity.mKioskActivity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);

		bld.create().show();
	}

	private static void addPriceAndStatusInfo(SkuDetails detail, String detailsku, boolean alreadyPurchased) {
		Product p = mProducts.get(detailsku);
		// A purchased product becomes free with status PURCHASED; an unpurchased one takes the
		// store price and UNPURCHASED; a paid product with no store details is removed from
		// mProducts, while a free one stays as it is.
		if (alreadyPurchased) {
			p.setFree(true);
			p.setStatus(Product.Status.PURCHASED);
		} else {
			if (p != null) {
				if (detail != null) {
					p.setPrice(detail.getPrice());
					p.setStatus(Product.Status.UNPURCHASED);
				} else if (!p.isFree()) {
					// we found a product without detail from Google Play and paid in TDP
					TMLog.e(IAPManager.class, "Found a product without detail from Google Play and paid in TDP " + p.getIdentifier());
                    mProducts.remove(p.getIdentifier());
				}

			}
		}
	}

	public static void releaseIAP() {
		if (mHelper != null) {
			mHelper.dispose();
		}

		// With mHelper null, launchPurchase shows its no-connection alert until takeoff creates a
		// new helper.
		mHelper = null;
	}

	public interface SetupFinishedListener {
		void onSetupFinished(boolean success);
	}

	public interface InventoryFinishedListener {
		void onInventoryFinished(Map<String, Product> products, ArrayList<Subscription> subscriptions, ArrayList<String> categories);

		void onInventoryFailed();
	}

	public interface PurchaseListener {

		void onAlreadyPurchased(Product p);

		void onPurchasedFinished(Purchase p, Product product);

		void onPurchasedFinished(Purchase p, Subscription subscription);

		void onPurchasedFailed(IabResult error);
	}
}
