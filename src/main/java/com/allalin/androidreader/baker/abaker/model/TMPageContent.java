package com.allalin.androidreader.baker.abaker.model;

/**
 * One page of an HPub book: its file relative to the book folder.
 */
public class TMPageContent {
	private String mUrl;

	public TMPageContent(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}
}
