package com.allalin.androidreader.model;

import android.net.Uri;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

import java.util.List;

/**
 * A tap area that jumps to a page of an article. The page number is 1-based as in the XML; 0
 * means no page was given (the article's first page). The article name is matched without regard
 * to case; an empty name means the current article.
 */
public class Pagelink extends TwixlElement {
	private int mPageNumber = 0;
	private String mArticleName = "";

	/**
	 * Handles "tp-pagelink://&lt;article&gt;/&lt;page&gt;" by building a Pagelink and passing it to
	 * the activity. A page that is missing or not a number leaves page 0.
	 */
	public static void checkForTpPagelink(TwixlReaderAndroidActivity activity, String url) {
		TMLog.ed(Pagelink.class, "checkForTpPagelink");
		if (url == null) {
			return;
		}
		Uri uri = Uri.parse(url);
		Pagelink pagelink = new Pagelink();
		pagelink.setArticleName(uri.getHost());
		List<String> segments = uri.getPathSegments();
		if (segments != null && segments.size() > 0) {
			try {
				pagelink.setPageNumber(Integer.parseInt(segments.get(0).trim()));
			} catch (NumberFormatException e) {
				TMLog.d(Pagelink.class, "No page number in " + url);
			}
		}
		activity.doPagelink(pagelink);
	}

	/**
	 * A pagelink needs an area and a target: an article name or a page.
	 */
	public boolean isValid() {
		TMLog.ed(getClass(), "isValid");
		return hasSize() && (mArticleName.length() > 0 || mPageNumber > 0);
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public void setPageNumber(int pageNumber) {
		mPageNumber = pageNumber;
	}

	public String getArticleName() {
		return mArticleName;
	}

	public void setArticleName(String articleName) {
		mArticleName = (articleName == null) ? "" : articleName;
	}
}
