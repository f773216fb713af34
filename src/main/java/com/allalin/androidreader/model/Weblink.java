/*
 * Keeps the URL of a sized tap area.
 */
package com.allalin.androidreader.model;

import com.allalin.androidreader.extra.TMLog;

/**
 * A tap area that opens a URL.
 */
public class Weblink extends TwixlElement {
	private String mUrl;

	public boolean isValid() {
		TMLog.ed(getClass(), "isValid");
		// Needs width and height above zero and a non-empty URL; the URL's form is not checked.
		return hasSize() && mUrl != null && mUrl.length() > 0;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
}
