package com.allalin.androidreader.extra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands links the reader does not show itself to other apps: the PDF viewer, mail, the phone
 * and the device browser.
 */
public class ActivityLauncher {

	/** The FileProvider that shares local PDFs with the viewer: the package name plus this. */
	public static final String PDF_AUTHORITY_SUFFIX = ".pdf";

	/**
	 * A local PDF (a downloaded one or a file of the publication) goes to the viewer through the
	 * FileProvider, with read permission for the viewer.
	 */
	public static void launchPdfViewer(Activity activity, File file) {
		TMLog.ed(ActivityLauncher.class, "launchPdfViewer");
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + PDF_AUTHORITY_SUFFIX, file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		start(activity, intent);
	}

	/**
	 * A file: url or a file of the publication (see TMFile.getWebviewUrl) opens as a local file;
	 * any other url is given to the viewer as it is. This never goes back to PdfUtil.handlePdf,
	 * which calls it for urls it does not download.
	 */
	public static void launchPdfViewer(Activity activity, String url) {
		TMLog.ed(ActivityLauncher.class, "launchPdfViewer");
		Uri uri = Uri.parse(TMFile.getWebviewUrl(url));
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			launchPdfViewer(activity, new File(uri.getPath()));
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		start(activity, intent);
	}

	public static void launchMail(Activity activity, String mailtoUrl) {
		TMLog.ed(ActivityLauncher.class, "launchMail");
		start(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUrl)));
	}

	/**
	 * Opens the dialer with the number; a callto: link is dialled as tel:.
	 */
	public static void launchCall(Activity activity, String url) {
		TMLog.ed(ActivityLauncher.class, "launchCall");
		String number = url.substring(url.indexOf(':') + 1);
		start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	public static void launchBrowser(Activity activity, String url) {
		TMLog.ed(ActivityLauncher.class, "launchBrowser");
		start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * A device without an app for the link keeps the reader running.
	 */
	private static void start(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			TMLog.e(ActivityLauncher.class, "No app for " + intent.getData(), e);
		}
	}
}
