package com.allalin.androidreader.model;

/**
 * One page of the table of contents JSON: thumb, searchable text and 0-based page number (-1 when
 * the JSON has none).
 */
public class JsonOrientationPage {
	private String mThumb = "";
	private String mText = "";
	private int mPageNumber = -1;

	public String getThumb() {
		return mThumb;
	}

	public void setThumb(String thumb) {
		mThumb = thumb;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public void setPageNumber(int pageNumber) {
		mPageNumber = pageNumber;
	}
}
