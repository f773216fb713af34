/*
 * Exercises both stores' purchase flows through the grid and the subscription bar, each time first
 * with the store unpaid and then paid. On the Google Play side a purchase goes out as an
 * intent-sender request, which storeAnswers plays back through BillingStandInActivity, and
 * host.billing.setPaid decides the answer. On the Amazon side the static PurchasingManager.paid
 * flag decides, and answers arrive as callbacks posted to the main looper. What the kiosk sends
 * the server for subscriptions is read from host.server.subscriptions.
 */
package com.allalin.kiosk;

import android.view.View;
import android.widget.LinearLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.kiosk.IAP.amazon.AmazonObserver;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.server.KioskHost;
import com.amazon.inapp.purchasing.PurchasingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Buying an issue through Google Play and Amazon, subscribing; each once unpaid, once paid. */
@RunWith(RobolectricTestRunner.class)
public class KioskPurchaseTest extends KioskTestBase {

	@Test
	public void buysAnIssueWithGooglePlay() throws Exception {
		startKiosk(4);
		Product paid = product("paid_issue");
		// A paid issue starts out unpurchased before any store answer.
		assertEquals(Product.Status.UNPURCHASED, paid.getStatus());
		tap("paid_issue");
		// storeAnswers asserts that the kiosk's last intent-sender request used this code, the one
		// issue purchases use here.
		storeAnswers(1336);
		assertEquals(kiosk.getString(R.string.kiosk_purchase_failed), ShadowToast.getTextOfLatestToast());
		// The pause lets work started by the failed answer run, so the checks below would see any
		// download it began.
		Thread.sleep(300);
		idle();
		assertFalse(paid.downloaded() || paid.hasDownloadBusyFile());
		// A failed purchase leaves the store price in place.
		assertEquals("1,99 €", paid.getPrice());

		// From now on the store answers purchases as paid.
		host.billing.setPaid(true);
		tap("paid_issue");
		storeAnswers(1336);
		// the encrypted zip opens with the password derived from the app key and Twixl uuid
		waitFor(() -> paid.getStatus() == Product.Status.INSTALLED);
		assertTrue(new File(paid.getPath(), "publication.xml").exists());
	}

	@Test
	public void buysAnIssueWithAmazon() throws Exception {
		ShadowBuild.setManufacturer("Amazon");
		startKiosk(4);
		Product paid = product("paid_issue");
		// every paid issue gets its price from the one item data answer
		waitFor(() -> "1,99 €".equals(priceShown("paid_issue")) && "2,99 €".equals(priceShown("paid_issue_2")) && "standin-user".equals(AmazonObserver.currentUser));
		tap("paid_issue");
		// No storeAnswers here: PurchasingManager answers through posted callbacks, which idle()
		// runs.
		Thread.sleep(300);
		idle();
		assertFalse(paid.downloaded() || paid.hasDownloadBusyFile());

		// Purchases now answer SUCCESSFUL, and the SKU is recorded as entitled.
		PurchasingManager.paid = true;
		tap("paid_issue");
		waitFor(() -> paid.getStatus() == Product.Status.INSTALLED);
		assertTrue(paid.downloaded());
	}

	@Test
	public void subscribesThroughGooglePlay() throws Exception {
		startKiosk(4);
		LinearLayout bar = (LinearLayout) kiosk.findViewById(R.id.kiosk_subscriptions);
		// Child 0 is the one-month subscription, as the recorded id below shows.
		bar.getChildAt(0).performClick();
		// Subscriptions use 1337, issue purchases 1336.
		storeAnswers(1337);
		assertEquals(kiosk.getString(R.string.kiosk_purchase_failed), ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		// An unpaid answer sends nothing to the server.
		assertTrue(host.server.subscriptions.isEmpty());

		host.billing.setPaid(true);
		// a subscription the server refuses (wrong app key) unlocks no issue
		String appKey = ReaderApplication.properties.put("appKey", "wrong").toString();
		bar.getChildAt(1).performClick();
		storeAnswers(1337);
		kiosk.loadInventory(); // its request follows the subscription's, and fails on the same key
		waitFor(() -> KioskHost.describe(kiosk).contains(ErrorCodes.getMessage(3)));
		ReaderApplication.properties.put("appKey", appKey);
		Product before = product("paid_issue");
		kiosk.loadInventory();
		// A different Product object proves a fresh catalogue arrived, and the unchanged price
		// shows the refused subscription unlocked nothing.
		waitFor(() -> product("paid_issue") != before && "1,99 €".equals(priceShown("paid_issue")));

		bar.getChildAt(0).performClick();
		storeAnswers(1337);
		waitFor(() -> host.server.subscriptions.size() == 1);
		assertEquals("sub_1month", host.server.subscriptions.get(0).get("id"));
		// The receipt sent to the server is the store's JSON purchase data, carrying the
		// subscription's productId.
		assertTrue(host.server.subscriptions.get(0).get("receipt").contains("\"productId\":\"sub_1month\""));
		// right after, the grid shows the issues it covers as free
		waitFor(() -> "Free".equals(priceShown("paid_issue")));
	}

	@Test
	public void subscribesThroughAmazon() throws Exception {
		ShadowBuild.setManufacturer("Amazon");
		startKiosk(4);
		View subscribe = ((LinearLayout) kiosk.findViewById(R.id.kiosk_subscriptions)).getChildAt(0);
		subscribe.performClick();
		Thread.sleep(300);
		idle();
		// An unpaid Amazon subscription sends nothing to the server.
		assertTrue(host.server.subscriptions.isEmpty());

		PurchasingManager.paid = true;
		subscribe.performClick();
		waitFor(() -> host.server.subscriptions.size() == 1);
		assertEquals("sub_1month", host.server.subscriptions.get(0).get("id"));
		waitFor(() -> "Free".equals(priceShown("paid_issue")));
	}

	@Test
	public void purchasesFailingVerificationLeaveTheIssuesUnpriced() throws Exception {
		// Paid from the start, so the first purchase succeeds and the issue is installed.
		host.billing.setPaid(true);
		startKiosk(4);
		tap("paid_issue");
		storeAnswers(1336);
		waitFor(() -> product("paid_issue").getStatus() == Product.Status.INSTALLED);
		// The first kiosk is destroyed so a new one starts with the changed key.
		controller.pause().stop().destroy();

		// the store's purchase no longer verifies against the app's key: IabHelper answers -1003
		ReaderApplication.properties.put("publicKey", new com.android.vending.billing.BillingStandIn(kiosk, new java.util.HashMap<String, String>()).publicKey());
		startKiosk(4);
		// Prices stay at their "..." placeholder, and no subscription buttons are added.
		assertEquals("...", product("paid_issue").getPrice());
		assertEquals(0, ((LinearLayout) kiosk.findViewById(R.id.kiosk_subscriptions)).getChildCount());
	}
}
