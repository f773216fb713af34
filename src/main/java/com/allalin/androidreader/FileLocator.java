package com.allalin.androidreader;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import java.io.File;

/**
 * Where publication files live on disk: the kiosk root in the app's files folder, each issue
 * below it, and downloaded PDFs.
 */
public class FileLocator {

	/**
	 * A publication-relative url inside the open publication (ReaderApplication.subPath); no url
	 * gives the publication's folder.
	 */
	public static File getPathForUrl(String relativeUrl) {
		TMLog.ed(FileLocator.class, "getPathForUrl");
		String subPath = ReaderApplication.subPath == null ? "" : ReaderApplication.subPath;
		return new File(getPathForUrl(subPath, ReaderApplication.getAppContext(), false), relativeUrl == null ? "" : relativeUrl);
	}

	/** A url below the kiosk root; the folders are made when create is set. */
	public static File getPathForUrl(String relativeUrl, Context ctx, boolean create) {
		TMLog.ed(FileLocator.class, "getPathForUrl");
		Context context = ctx == null ? ReaderApplication.getAppContext() : ctx;
		File file = new File(new File(context.getFilesDir(), "kiosk"), relativeUrl);
		if (create) {
			file.mkdirs();
		}
		return file;
	}

	public static File getpathForPdf(String fileNameOnly) {
		TMLog.ed(FileLocator.class, "getpathForPdf");
		File folder = new File(ReaderApplication.getAppContext().getFilesDir(), "pdf");
		folder.mkdirs();
		return new File(folder, fileNameOnly);
	}
}
