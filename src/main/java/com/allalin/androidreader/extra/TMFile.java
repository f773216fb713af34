package com.allalin.androidreader.extra;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.Publication;

import java.io.InputStream;

/**
 * Publication-relative files: bundled assets under magazine/ for magazine apps, files found by
 * FileLocator for every other app type.
 */
public class TMFile {

	public static Drawable loadImage(String file) {
		TMLog.ed(TMFile.class, "loadImage");
		try {
			if (ReaderApplication.appType == Publication.Type.magazine) {
				InputStream is = ReaderApplication.getAppContext().getAssets().open("magazine/" + file);
				try {
					return Drawable.createFromStream(is, file);
				} finally {
					is.close();
				}
			}
			return Drawable.createFromPath(FileLocator.getPathForUrl(file).getPath());
		} catch (Exception e) {
			TMLog.e(TMFile.class, "Cannot load image " + file, e);
			return null;
		}
	}

	/**
	 * A url with a scheme is loaded as it is; a publication-relative one from the publication's files.
	 */
	public static String getWebviewUrl(String url) {
		TMLog.ed(TMFile.class, "getWebviewUrl");
		if (Uri.parse(url).getScheme() != null) {
			return url;
		}
		if (ReaderApplication.appType == Publication.Type.magazine) {
			return "file:///android_asset/magazine/" + url;
		}
		return "file://" + FileLocator.getPathForUrl(url).getPath();
	}
}
