/*
 * Holds publication-wide settings as plain fields with getters and setters. Defaults: orientations
 * "both", scrolling on, the data model 0, every other boolean false and every other string null
 * until set. isConvertedPDFToPublication has no setter, so it can only return its initial value.
 */
package com.allalin.androidreader.model;

/**
 * Settings read from the attributes of the publication element.
 */
public class Publication {

	/**
	 * App types. The constants are lower case because the parser compares their names as text.
	 */
	public enum Type {
		/**
		 * Renaming a constant or changing its case changes the text that attribute values are
		 * compared with.
		 */
		kiosk, magazine, hpub, preview, single
	}

	/**
	 * Held as text, not as an enum. Any string passed in is kept, and only null is mapped back to
	 * "both".
	 */
	private String mBothOrientations = "both";
	private boolean mValidPublication;
	private String mNumber;
	private String mName;
	/**
	 * mHorizontalOnly is stored apart from mBothOrientations, and nothing here keeps the two
	 * consistent.
	 */
	private boolean mHorizontalOnly;
	private String mEdition;
	private boolean mShowStatusBar;
	private boolean mScrubber;
	private boolean mAllowSharing;
	// a publication without the scrollEnabled attribute scrolls
	private boolean mScrollEnabled = true;
	private int mDataModel;
	/**
	 * Version and build are kept as strings, not parsed into numbers.
	 */
	private String mVersion;
	private String mBuild;
	// No publication attribute marks a PDF conversion, so this stays false.
	private boolean mConvertedPDFToPublication = false;

	/**
	 * "both", "landscape" or "portrait".
	 */
	public String getBothOrientations() {
		return mBothOrientations;
	}

	public void setBothOrientations(String bothOrientations) {
		// Mapping null to "both" means getBothOrientations never returns null.
		mBothOrientations = (bothOrientations == null) ? "both" : bothOrientations;
	}

	public boolean isValidPublication() {
		return mValidPublication;
	}

	public void setValidPublication(boolean validPublication) {
		mValidPublication = validPublication;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public boolean isHorizontalOnly() {
		return mHorizontalOnly;
	}

	public void setHorizontalOnly(boolean horizontalOnly) {
		mHorizontalOnly = horizontalOnly;
	}

	public String getEdition() {
		return mEdition;
	}

	public void setEdition(String edition) {
		mEdition = edition;
	}

	public boolean isShowStatusBar() {
		return mShowStatusBar;
	}

	public void setShowStatusBar(boolean showStatusBar) {
		mShowStatusBar = showStatusBar;
	}

	public boolean isScrubber() {
		return mScrubber;
	}

	public void setScrubber(boolean scrubber) {
		mScrubber = scrubber;
	}

	public boolean isAllowSharing() {
		return mAllowSharing;
	}

	public void setAllowSharing(boolean allowSharing) {
		mAllowSharing = allowSharing;
	}

	public boolean isScrollEnabled() {
		return mScrollEnabled;
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		mScrollEnabled = scrollEnabled;
	}

	public int getDataModel() {
		return mDataModel;
	}

	public void setDataModel(int dataModel) {
		mDataModel = dataModel;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public String getBuild() {
		return mBuild;
	}

	public void setBuild(String build) {
		mBuild = build;
	}

	public boolean isConvertedPDFToPublication() {
		return mConvertedPDFToPublication;
	}
}
