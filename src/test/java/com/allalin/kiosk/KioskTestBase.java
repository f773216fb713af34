/*
 * Shared fixture for the kiosk tests: each test gets a fresh KioskHost serving the sample folder,
 * and helpers start KioskActivity, find products and grid cells by identifier, tap cells, replay
 * store answers and poll for conditions. Tests run with a 600x1024dp screen configuration.
 * Products and cells are looked up each time through the static KioskActivity.adapter and the live
 * grid, so a helper's answer reflects the latest binding. waitFor, tap and storeAnswers drain the
 * main looper, so posted callbacks run before state is read.
 */
package com.allalin.kiosk;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.server.KioskHost;
import com.android.vending.billing.BillingStandInActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kiosk as the host starts it, against the server replacement on loopback. */
@Config(qualifiers = "w600dp-h1024dp")
public abstract class KioskTestBase {
	protected KioskHost host;
	protected KioskActivity kiosk;
	protected ActivityController<KioskActivity> controller;

	@Before
	public void startHost() throws Exception {
		host = new KioskHost(new File("stubs/server/sample"), 0);
	}

	@After
	public void stopHost() throws Exception {
		// Only a kiosk that was started is taken down before the host stops.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		host.stop();
		// ReaderApplication.properties is static, so keys changed by one test would otherwise leak
		// into the next.
		ReaderApplication.properties.clear();
	}

	/** Starts the kiosk and waits for its grid. */
	protected void startKiosk(int expectedIssues) throws Exception {
		controller = Robolectric.buildActivity(KioskActivity.class).setup();
		kiosk = controller.get();
		// Both counts must match, since the adapter can change before the grid has laid out its
		// children.
		waitFor(() -> grid().getChildCount() == expectedIssues && KioskActivity.adapter.getCount() == expectedIssues);
	}

	protected GridView grid() {
		return (GridView) kiosk.findViewById(R.id.kiosk_grid);
	}

	protected Product product(String id) {
		for (int i = 0; i < KioskActivity.adapter.getCount(); i++) {
			Product p = (Product) KioskActivity.adapter.getItem(i);
			if (p.getIdentifier().equals(id)) return p;
		}
		// Returns null when no loaded issue has that identifier.
		return null;
	}

	protected View cell(String id) {
		// A cell is found through its status text, tagged "pubStatus" plus the id; its parent is
		// the cell, and the result is null while that text is not laid out.
		return grid().findViewWithTag("pubStatus" + id) == null ? null : (View) grid().findViewWithTag("pubStatus" + id).getParent();
	}

	protected String priceShown(String id) {
		return ((TextView) cell(id).findViewById(R.id.kiosk_price)).getText().toString();
	}

	protected void tap(String id) {
		for (int i = 0; i < KioskActivity.adapter.getCount(); i++) {
			if (((Product) KioskActivity.adapter.getItem(i)).getIdentifier().equals(id)) {
				// Clicks through the grid's listener with the child at the same index as the
				// adapter item.
				grid().performItemClick(grid().getChildAt(i), i, i);
			}
		}
		idle();
	}

	/** The store's purchase screen answers, and the answer goes back to the kiosk. */
	protected void storeAnswers(int requestCode) {
		// The kiosk's last intent-sender request and the purchase intent it started are what the
		// store screen is built from.
		ShadowActivity.IntentSenderRequest request = shadowOf(kiosk).getLastIntentSenderRequest();
		Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		BillingStandInActivity store = Robolectric.buildActivity(BillingStandInActivity.class, buy).create().get();
		assertTrue(request.requestCode == requestCode);
		// The store screen's result is handed back as the activity result the kiosk would receive.
		kiosk.onActivityResult(requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		idle();
	}

	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Each wait gets 15 seconds, after which the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// The looper is drained before each check, so callbacks posted from background threads
			// have run.
			idle();
			if (condition.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static void idle() {
		// Advances the main looper's clock by 50 ms, running posts due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}
