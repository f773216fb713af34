package com.allalin.androidreader.model;

import android.graphics.drawable.Drawable;

import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;

/**
 * One row of the table of contents: a whole article (page number -1) or one page of it. The
 * article number is the article's index in the publication, the page number is 0-based.
 */
public class TocElement {
	private int mArticleNumber;
	private int mPageNumber;
	private String mTitle;
	private String mTagline;
	private String mThumb;

	/**
	 * A row for one page of an article, e.g. a search hit.
	 */
	public TocElement(JsonOrientationPage page, JsonArticle article) {
		JsonPage pages = article.getPages();
		mArticleNumber = article.getArticleNumber();
		mPageNumber = page.getPageNumber();
		mTitle = pages.getTitle();
		mTagline = pages.getTagline();
		mThumb = page.getThumb();
	}

	private TocElement(JsonArticle article, int articleNumber) {
		JsonPage pages = article.getPages();
		mArticleNumber = articleNumber;
		mPageNumber = -1;
		mTitle = pages.getTitle();
		mTagline = pages.getTagline();
		mThumb = pages.getDetailPages().isEmpty() ? "" : pages.get(0).getThumb();
	}

	/**
	 * One whole-article row per article. Each article is numbered with its index here, so that
	 * page rows built from it later carry the same number.
	 */
	public static ArrayList<TocElement> listFromArticles(ArrayList<JsonArticle> articles) {
		TMLog.ed(TocElement.class, "listFromArticles");
		ArrayList<TocElement> list = new ArrayList<TocElement>();
		for (int i = 0; i < articles.size(); i++) {
			articles.get(i).setArticleNumber(i);
			list.add(new TocElement(articles.get(i), i));
		}
		return list;
	}

	/**
	 * The thumb image, or null when there is none or it cannot be loaded.
	 */
	public Drawable getThumbImage() {
		TMLog.ed(getClass(), "getThumbImage");
		if (mThumb == null || mThumb.length() == 0) {
			return null;
		}
		try {
			return TMFile.loadImage(mThumb);
		} catch (Exception e) {
			TMLog.e(getClass(), "Thumb not loaded: " + mThumb, e);
			return null;
		}
	}

	public int getArticleNumber() {
		return mArticleNumber;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	/** The 1-based page number shown to the reader. */
	public int getHumanPageNumber() {
		return mPageNumber + 1;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getTagline() {
		return mTagline;
	}
}
