package com.allalin.androidreader.model;

import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;

/**
 * One article: its name and a page list per orientation. A list stays null while the
 * orientation has no valid pages.
 */
public class Article {
	private String mName;
	private ArrayList<Page> mLandpages = null;
	private ArrayList<Page> mPortpages = null;
	private int mPagescount;
	private boolean mShowInScrubber = true;
	private String mBackgroundMusicPlaylist;

	/**
	 * An article is kept when at least one orientation has pages.
	 */
	public boolean isValid() {
		TMLog.ed(getClass(), "isValid");
		return hasPages(mLandpages) || hasPages(mPortpages);
	}

	/**
	 * For publications in both orientations every article needs pages in each of them.
	 */
	public boolean invalidPagesCombination() {
		TMLog.ed(getClass(), "invalidPagesCombination");
		return !hasPages(mLandpages) || !hasPages(mPortpages);
	}

	private static boolean hasPages(ArrayList<Page> pages) {
		return pages != null && pages.size() > 0;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public ArrayList<Page> getLandpages() {
		return mLandpages;
	}

	public void setLandpages(ArrayList<Page> landpages) {
		mLandpages = landpages;
	}

	public ArrayList<Page> getPortpages() {
		return mPortpages;
	}

	public void setPortpages(ArrayList<Page> portpages) {
		mPortpages = portpages;
	}

	public int getPagescount() {
		return mPagescount;
	}

	public void setPagescount(int pagescount) {
		mPagescount = pagescount;
	}

	public boolean isShowInScrubber() {
		return mShowInScrubber;
	}

	public void setShowInScrubber(boolean showInScrubber) {
		mShowInScrubber = showInScrubber;
	}

	/**
	 * Null or empty means no playlist.
	 */
	public String getBackgroundMusicPlaylist() {
		return mBackgroundMusicPlaylist;
	}

	public void setBackgroundMusicPlaylist(String backgroundMusicPlaylist) {
		mBackgroundMusicPlaylist = backgroundMusicPlaylist;
	}
}
