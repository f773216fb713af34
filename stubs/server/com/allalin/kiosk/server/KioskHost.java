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

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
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
}
