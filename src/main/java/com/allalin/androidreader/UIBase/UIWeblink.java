package com.allalin.androidreader.UIBase;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

/**
 * Sends a tapped url where it belongs, in the order the embedded web viewer uses: mail, phone,
 * PDF, the device browser, the reader's own tp-links, and the embedded web viewer for the rest.
 */
public class UIWeblink {

	public static void doWeblink(TwixlReaderAndroidActivity activity, String url) {
		TMLog.ed(UIWeblink.class, "doWeblink");
		if (url == null) {
			return;
		}
		if (url.startsWith("mailto:")) {
			ActivityLauncher.launchMail(activity, url);
		} else if (url.startsWith("tel:") || url.startsWith("callto:")) {
			ActivityLauncher.launchCall(activity, url);
		} else if (url.endsWith(".pdf")) {
			PdfUtil.handlePdf(activity, url);
		} else if (url.contains(TMWebview.EXTERNAL_BROWSER_STRING)) {
			ActivityLauncher.launchBrowser(activity, url);
		} else if (!TpLinkUtil.tpLinkDetect(activity, url)) {
			new UIEmbeddedWebviewer().launch(activity, url);
		}
	}
}
