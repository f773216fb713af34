/*
 * Stand-in for the kiosk's surroundings under Robolectric (test scope): starts the distribution
 * server replacement over a folder, points the settings at it, and "installs" the stores on the
 * host: the Google Play billing stand-in service (bound when IabHelper binds the billing intent)
 * and the Amazon SDK stand-in's catalogue. Both stores answer unpaid until a test sets them paid.
 */
package com.allalin.kiosk.server;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.BillingStandIn;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class KioskHost {
	public final DistributionServer server;
	public final BillingStandIn billing;
	public final int port;

	/** port 0: any free port, and the settings are pointed at it. */
	public KioskHost(File folder, int port) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		server = new DistributionServer(folder);
		this.port = server.start(port);
		Util.readPlist(app);
		Map<String, Object> p = ReaderApplication.properties;
		p.put("serverUrl", "http://localhost:" + this.port + "/");
		p.put("entitlementsUrl", "http://localhost:" + this.port + "/entitlements/");
		if (!p.containsKey("gcmSenderId")) {
			p.put("gcmSenderId", "000000000000");
		}

		Map<String, String> prices = server.storePrices();
		billing = new BillingStandIn(app, prices);
		p.put("publicKey", billing.publicKey());
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = component.getPackageName();
		info.serviceInfo.name = component.getClassName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, billing);

		PurchasingManager.prices.clear();
		PurchasingManager.prices.putAll(prices);
		PurchasingManager.paid = false;
		PurchasingManager.entitled.clear();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** What the kiosk screen shows: categories, subscriptions, then one line per issue cell. */
	public static String describe(KioskActivity kiosk) {
		StringBuilder text = new StringBuilder("Kiosk");
		Spinner categories = (Spinner) kiosk.findViewById(R.id.kiosk_categories);
		for (int i = 0; i < categories.getCount(); i++) {
			text.append(i == 0 ? " categories: " : ", ").append(categories.getItemAtPosition(i)).append(i == categories.getSelectedItemPosition() ? " (selected)" : "");
		}
		ViewGroup bar = (ViewGroup) kiosk.findViewById(R.id.kiosk_subscriptions);
		for (int i = 0; i < bar.getChildCount(); i++) {
			text.append("\n  [").append(((TextView) bar.getChildAt(i)).getText()).append(']');
		}
		TextView message = (TextView) kiosk.findViewById(R.id.kiosk_message);
		if (message.getVisibility() == View.VISIBLE) {
			text.append("\n  ").append(message.getText());
		}
		GridView grid = (GridView) kiosk.findViewById(R.id.kiosk_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			text.append("\n  | ");
			for (int id : new int[] {R.id.kiosk_title, R.id.kiosk_date, R.id.kiosk_size, R.id.kiosk_price, R.id.kiosk_status}) {
				text.append(((TextView) cell.findViewById(id)).getText()).append(" | ");
			}
		}
		return text.toString();
	}
}
