/*
 * Holds one orientation's page list for an article together with the title, tagline and article
 * URL that go with it. The setters and the single-page constructor turn null text into "", so the
 * text getters return "" rather than null. The page list starts empty, and getDetailPages returns
 * the live list, so a caller that adds to it changes this object.
 */
package com.allalin.androidreader.model;

import java.util.ArrayList;

/**
 * The pages of one article in one orientation, with that orientation's title and tagline.
 */
public class JsonPage {
	private String mTitle = "";
	private String mTagline = "";
	private String mArticleUrlString = "";
	private ArrayList<JsonOrientationPage> mDetailPages = new ArrayList<JsonOrientationPage>();

	public JsonPage() {
	}

	/**
	 * Holder of a single page.
	 */
	public JsonPage(JsonOrientationPage page, String title, String tagline, String articleUrlString) {
		mDetailPages.add(page);
		setTitle(title);
		setTagline(tagline);
		mArticleUrlString = (articleUrlString == null) ? "" : articleUrlString;
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 .. size-1, as ArrayList.get does.
	 */
	public JsonOrientationPage get(int index) {
		return mDetailPages.get(index);
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = (title == null) ? "" : title;
	}

	public String getTagline() {
		return mTagline;
	}

	public void setTagline(String tagline) {
		mTagline = (tagline == null) ? "" : tagline;
	}

	public String getArticleUrlString() {
		return mArticleUrlString;
	}

	public ArrayList<JsonOrientationPage> getDetailPages() {
		return mDetailPages;
	}

	public void setDetailPages(ArrayList<JsonOrientationPage> detailPages) {
		mDetailPages = detailPages;
	}
}
