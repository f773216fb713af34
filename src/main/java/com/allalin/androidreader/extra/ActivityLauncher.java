package com.allalin.androidreader.extra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.allalin.androidreader.FileLocator;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hands links the reader does not show itself to other apps: the PDF viewer, mail, the phone
 * and the device browser.
 */
public class ActivityLauncher {

	/** The FileProvider that shares local PDFs with the viewer: the package name plus this. */
	public static final String PDF_AUTHORITY_SUFFIX = ".pdf";

	/** Where a file: url of a bundled publication's asset points. */
	private static final String ASSET_FOLDER = "/android_asset/";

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
	 * A file: url or a file of the publication (see TMFile.getWebviewUrl) opens as a local file; a
	 * bundled publication's asset, which the FileProvider can't share, is copied to the PDF folder
	 * first. Any other url is given to the viewer as it is. This never goes back to
	 * PdfUtil.handlePdf, which calls it for urls it does not download.
	 */
	public static void launchPdfViewer(Activity activity, String url) {
		TMLog.ed(ActivityLauncher.class, "launchPdfViewer");
		Uri uri = Uri.parse(TMFile.getWebviewUrl(url));
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			File file = new File(uri.getPath());
			if (uri.getPath().startsWith(ASSET_FOLDER)) {
				file = FileLocator.getpathForPdf(file.getName());
				try (InputStream in = activity.getAssets().open(uri.getPath().substring(ASSET_FOLDER.length()))) {
					FileUtils.copyInputStreamToFile(in, file);
				} catch (IOException e) {
					TMLog.e(ActivityLauncher.class, "Cannot copy " + url, e);
					return;
				}
			}
			launchPdfViewer(activity, file);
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
