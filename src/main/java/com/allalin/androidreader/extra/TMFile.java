package com.allalin.androidreader.extra;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.Publication;

import java.io.IOException;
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
	 * A web url is loaded as it is; a publication-relative one from the publication's files.
	 * PublicationXmlHandler.parseUrl has put "http://" before a relative url, so a url whose
	 * remainder is a publication file is taken as that file.
	 */
	public static String getWebviewUrl(String url) {
		TMLog.ed(TMFile.class, "getWebviewUrl");
		String relative = url.startsWith("http://") ? url.substring("http://".length()) : url;
		if (Uri.parse(relative).getScheme() == null) {
			if (ReaderApplication.appType == Publication.Type.magazine) {
				try {
					ReaderApplication.getAppContext().getAssets().open("magazine/" + relative).close();
					return "file:///android_asset/magazine/" + relative;
				} catch (IOException e) {
					// not in the publication: a web address
				}
			} else if (FileLocator.getPathForUrl(relative).exists()) {
				return "file://" + FileLocator.getPathForUrl(relative).getPath();
			}
		}
		return url;
	}
}
