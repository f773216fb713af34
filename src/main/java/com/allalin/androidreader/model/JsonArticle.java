package com.allalin.androidreader.model;

import com.allalin.androidreader.TwixlReaderAndroidActivity;

/**
 * One article of the table of contents JSON, with its pages per orientation.
 */
public class JsonArticle {
	private boolean mShowInScrubber;
	private String mAuthor;
	private String mDescription;
	private String mName;
	private int mArticleNumber = -1;
	private JsonPage mLandPages;
	private JsonPage mPortPages;
	// No JSON key fills these; empty means the orientation's own title and tagline are used.
	private String mTitle = "";
	private String mTagLine = "";
	private String mArticleUrlString = "";

	/**
	 * The pages of the current orientation, or of the other one when the current has none.
	 */
	public JsonPage getPages() {
		JsonPage first = TwixlReaderAndroidActivity.isPortrait ? mPortPages : mLandPages;
		JsonPage second = TwixlReaderAndroidActivity.isPortrait ? mLandPages : mPortPages;
		if (first != null) {
			return first;
		}
		return (second != null) ? second : new JsonPage();
	}

	/**
	 * Number of pages present in every orientation the article has.
	 */
	public int getPageCount() {
		int land = (mLandPages == null) ? -1 : mLandPages.getDetailPages().size();
		int port = (mPortPages == null) ? -1 : mPortPages.getDetailPages().size();
		if (land < 0 || port < 0) {
			return Math.max(0, Math.max(land, port));
		}
		return Math.min(land, port);
	}

	public boolean isShowInScrubber() {
		return mShowInScrubber;
	}

	public void setShowInScrubber(boolean showInScrubber) {
		mShowInScrubber = showInScrubber;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public void setAuthor(String author) {
		mAuthor = author;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getArticleNumber() {
		return mArticleNumber;
	}

	public void setArticleNumber(int articleNumber) {
		mArticleNumber = articleNumber;
	}

	public JsonPage getLand_Pages() {
		return mLandPages;
	}

	public void setLandPages(JsonPage landPages) {
		mLandPages = landPages;
	}

	public JsonPage getPort_Pages() {
		return mPortPages;
	}

	public void setPortPages(JsonPage portPages) {
		mPortPages = portPages;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getTagLine() {
		return mTagLine;
	}

	public String getArticleUrlString() {
		return mArticleUrlString;
	}
}
