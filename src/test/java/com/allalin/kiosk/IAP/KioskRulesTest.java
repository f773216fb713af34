/*
 * Tests kiosk rules that need no store connection: error keywords mapped to codes, device
 * registration against a local HTTP server, the zip password hash, product folder layout and
 * version checks, the SKU list and IabResult text, and entitlement URL styles. The error checks
 * reach private members by reflection; codes resets the static error_code before each message, so
 * 0 means no keyword matched. Tests that change ReaderApplication.properties clear it afterwards,
 * since the map is shared.
 */
package com.allalin.kiosk.IAP;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.DownloadTask;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.tasks.RegisterDeviceTask;
import com.allalin.kiosk.IAP.util.IabResult;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.entitlements.EntitlementsUtil;
import com.allalin.kiosk.server.DistributionServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Rules beneath the kiosk jobs. */
@RunWith(RobolectricTestRunner.class)
public class KioskRulesTest {

	/** Maps each message through the class's private error handler and returns the codes. */
	private static String codes(Class<?> c, Object target, String... messages) throws Exception {
		// The method and field are private, so both are made accessible; the field is read and
		// written with a null target, so it is static.
		Method m = c.getDeclaredMethod("inventoryErrorHandling", String.class);
		m.setAccessible(true);
		Field f = c.getDeclaredField("error_code");
		f.setAccessible(true);
		StringBuilder out = new StringBuilder();
		for (String message : messages) {
			// The code is reset for each message; otherwise a message that matches nothing would
			// report the previous message's code.
			f.setInt(null, 0);
			m.invoke(target, message);
			out.append(f.getInt(null)).append(' ');
		}
		return out.toString().trim();
	}

	@Test
	public void errorKeywordsMapToCodes() throws Exception {
		// A message holding both "app_key" and "type" gives 12, the same code as "type" alone.
		assertEquals("3 4 12 12 0", codes(InventoryTask.class, null, "app_key", "uuid", "type", "app_key type", "other"));
		DownloadTask download = new DownloadTask(RuntimeEnvironment.getApplication(), new Product());
		// "invalid device type" gives 1, the same as "type", and not 12 as "device" does.
		assertEquals("1 2 3 4 5 12 13 1", codes(DownloadTask.class, download, "type", "token", "app_key", "uuid", "os_version", "device", "error", "invalid device type"));
		// Here "application key" gives 3 while "app_key" gives 0, unlike InventoryTask, which maps
		// "app_key" to 3.
		assertEquals("1 2 3 4 5 0", codes(RegisterDeviceTask.class, null, "type", "token", "application key", "uuid", "os_version", "app_key"));
	}

	@Test
	public void registrationTakesAnAnswerWithoutBody() throws Exception {
		// Binding to port 0 on loopback lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends the 200 answer with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// The task builds its request from serverUrl, so it points at the local server.
		ReaderApplication.properties.put("serverUrl", "http://localhost:" + server.getAddress().getPort() + "/");
		try {
			RegisterDeviceTask task = new RegisterDeviceTask("token", "uuid", 0, RuntimeEnvironment.getApplication(), false);
			// The task must give a non-null result within 10 seconds even though the answer has no
			// body.
			assertNotNull(task.execute().get(10, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
			ReaderApplication.properties.clear();
		}
	}

	@Test
	public void zipPasswordIsSha1OfUpperAppKeyAndTwixlUuid() throws Exception {
		// A fixed input and digest pin down the hash and its lower-case hex form.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", KioskUtil.sha1Hash("abc"));
		// The stub server's password must equal the hash of the upper-cased key followed by the
		// uuid.
		DistributionServer server = new DistributionServer(new File("stubs/server/sample"));
		assertEquals(server.zipPassword(), KioskUtil.sha1Hash("5a40b86756c1f2e67749ddeed8ee678f".toUpperCase() + "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0"));
	}

	@Test
	public void folderLayoutAndVersionComparison() throws Exception {
		Product p = new Product();
		p.setIdentifier("x1");
		p.setVersion("2");
		String root = RuntimeEnvironment.getApplication().getFilesDir() + "/kiosk";
		// The layout is filesDir/kiosk/<identifier>/publication, with the zip stored next to it as
		// publication_<identifier>.zip.
		assertEquals(new File(root + "/x1/publication"), p.getPath());
		assertEquals(new File(root + "/x1/publication_x1.zip"), p.getZipFilePath());
		p.createAllFolders();
		// A 1.version marker against product version 2 means an update is due; once the marker is
		// renamed to 2.version, none is.
		new File(p.getPath(), "1.version").createNewFile();
		assertTrue(p.hasUpdate());
		new File(p.getPath(), "1.version").renameTo(new File(p.getPath(), "2.version"));
		assertFalse(p.hasUpdate());
	}

	@Test
	public void skuListIsACopyAndResultsCarryCodes() {
		Map<String, Product> products = new LinkedHashMap<String, Product>();
		products.put("a", new Product());
		products.put("b", new Product());
		// Removing a product afterwards leaves the list at two, so the list does not track the
		// map.
		List<String> skus = KioskUtil.skusFromProducts(products);
		products.remove("a");
		assertEquals(2, skus.size());
		assertTrue(new IabResult(0, "Setup successful.").isSuccess());
		// With a null message, the text comes from the description of code -1003.
		IabResult failed = new IabResult(-1003, null);
		assertTrue(failed.isFailure());
		assertEquals("IabResult: Purchase signature verification failed", failed.toString());
		// For code 4 the response description is added to the message in brackets.
		assertEquals("Unable to buy item (response: Item unavailable)", new IabResult(4, "Unable to buy item").getMessage());
	}

	@Test
	public void entitlementUrlsFollowTheStyle() {
		ReaderApplication.properties.put("entitlementsUrl", "https://ent.example/api");
		ReaderApplication.properties.put("entitlementsUrlStyle", "path");
		// In path style the action becomes a path segment, and the space in the query value is
		// encoded as %20.
		assertEquals("https://ent.example/api/signin_error?error=bad%20password", EntitlementsUtil.urlForAction("signin_error", "error", "bad password"));
		ReaderApplication.properties.put("entitlementsUrlStyle", "");
		// Any other style passes the action as a do= query parameter.
		assertEquals("https://ent.example/api?do=signin_succeeded&token=t1", EntitlementsUtil.urlForAction("signin_succeeded", "token", "t1"));
		ReaderApplication.properties.clear();
	}
}
