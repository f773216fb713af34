/*
 * Holds the URL and display flags of web content placed in the element's area on the page. The
 * flags start false and are only stored here, and isValid needs both an area and a non-empty URL.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

/**
 * Web content shown in place on the page.
 */
public class Webviewer extends TwixlElement {
	/**
	 * Null until setUrl is called, and stored as given: unlike Sound and State, null is not turned
	 * into "".
	 */
	private String mUrl;
	private boolean mUserInteractionAllowed;
	private boolean mTransparent;
	private boolean mScaleToFit;
	private boolean mShowScrollbars;
	private boolean mOpenLinksInline;
	private boolean mShowLoadingIndicator;

	public boolean isValid(Context context) {
		TMLog.ed(getClass(), "isValid");
		// hasSize needs both width and height above zero, so a viewer without a size fails even
		// with a URL. The null test comes first, so a null URL fails without throwing.
		return hasSize() && mUrl != null && mUrl.length() > 0;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public boolean isUserInteractionAllowed() {
		return mUserInteractionAllowed;
	}

	public void setUserInteractionAllowed(boolean userInteractionAllowed) {
		mUserInteractionAllowed = userInteractionAllowed;
	}

	public boolean isTransparent() {
		return mTransparent;
	}

	public void setTransparent(boolean transparent) {
		mTransparent = transparent;
	}

	public boolean isScaleToFit() {
		return mScaleToFit;
	}

	public void setScaleToFit(boolean scaleToFit) {
		mScaleToFit = scaleToFit;
	}

	public boolean isShowScrollbars() {
		return mShowScrollbars;
	}

	public void setShowScrollbars(boolean showScrollbars) {
		mShowScrollbars = showScrollbars;
	}

	public boolean isOpenLinksInline() {
		return mOpenLinksInline;
	}

	public void setOpenLinksInline(boolean openLinksInline) {
		mOpenLinksInline = openLinksInline;
	}

	public boolean isShowLoadingIndicator() {
		return mShowLoadingIndicator;
	}

	public void setShowLoadingIndicator(boolean showLoadingIndicator) {
		mShowLoadingIndicator = showLoadingIndicator;
	}
}
