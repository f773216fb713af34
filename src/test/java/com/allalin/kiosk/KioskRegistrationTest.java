/*
 * Checks what the kiosk sends when it registers the device and how it reports a refused
 * registration, the test-device registration reached through the options menu, and entitlements
 * sign-in through a WebView dialog. Server-side effects are read from host.server.registrations,
 * one map of request parameters per registration. Sign-in is driven by handing URLs to the
 * dialog's WebViewClient, as a form submit would.
 */
package com.allalin.kiosk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.entitlements.EntitlementsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device registration, test device, entitlements sign-in. */
@RunWith(RobolectricTestRunner.class)
public class KioskRegistrationTest extends KioskTestBase {

	@Test
	public void registersTheDeviceAndShowsAnErrorAnswer() throws Exception {
		startKiosk(4);
		waitFor(() -> host.server.registrations.size() == 1);
		Map<String, String> r = host.server.registrations.get(0);
		// The server receives the device UUID with its dashes removed.
		assertEquals(DeviceUtil.getUUID(kiosk).replace("-", ""), r.get("uuid"));
		// The install date is sent as its decimal string.
		assertEquals(String.valueOf(KioskUtil.getInstallDate(kiosk)), r.get("install_date"));
		assertTrue(r.get("token").startsWith("standin-"));
		// An ordinary registration carries no test_device parameter.
		assertNull(r.get("test_device"));

		ReaderApplication.properties.put("appKey", "wrong");
		// Re-registering with a broken key makes the server refuse, and the refusal surfaces as a
		// toast.
		kiosk.registerDevice(false);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(ErrorCodes.getMessage(3)));
	}

	@Test
	public void registersANamedTestDeviceFromTheOptionsMenu() throws Exception {
		startKiosk(4);
		waitFor(() -> host.server.registrations.size() == 1);
		// Menu item 2 opens a dialog whose view is the name field.
		shadowOf(kiosk).clickMenuItem(2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("QA tablet");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The named registration is a second request, not a replacement of the first record.
		waitFor(() -> host.server.registrations.size() == 2);
		assertEquals("QA tablet", host.server.registrations.get(1).get("name"));
		assertEquals("1", host.server.registrations.get(1).get("test_device"));
	}

	@Test
	public void signsInWithEntitlements() throws Exception {
		startKiosk(4);
		// Menu item 1 opens a dialog whose view is the sign-in WebView.
		shadowOf(kiosk).clickMenuItem(1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		WebView web = (WebView) shadowOf(dialog).getView();
		ShadowWebView shadow = shadowOf(web);
		String signin = EntitlementsUtil.urlForAction("signin");
		assertEquals(signin, shadow.getLastLoadedUrl());

		// Handing the sign-in URL with credentials to the client stands for submitting the form.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, signin + "&username=reader&password=wrong");
		waitFor(() -> shadow.getLastLoadedUrl().contains("signin_error"));
		// A failed sign-in stores no token.
		assertEquals("", KioskUtil.getEntitlementsToken(kiosk));

		shadow.getWebViewClient().shouldOverrideUrlLoading(web, signin + "&username=reader&password=secret");
		waitFor(() -> shadow.getLastLoadedUrl().contains("signin_succeeded"));
		assertFalse(KioskUtil.getEntitlementsToken(kiosk).isEmpty());

		// the token rides on the next catalogue request: the entitled issue is free
		dialog.dismiss();
		// The null check covers the moment the catalogue reloads and the adapter does not yet hold
		// the issue.
		waitFor(() -> product("paid_issue") != null && product("paid_issue").isFree());
	}
}
