/*
 * Holds one page's id, number, size, image names, texts and a separate list for each kind of
 * interactive element, filled through the setters. isValid combines the id, a positive size and
 * the presence of the full image file, checked by TwixlElement.fileExists with the given context.
 * As a MediaHolder the page exposes its sounds and movies, so movie and sound actions can look
 * them up by id. Each getter returns the live list, so additions made by a caller change the page
 * itself.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;

/**
 * One page of an article in one orientation, with every interactive element on it. All lists
 * are empty, never null, until the parser sets them.
 */
public class Page implements MediaHolder {
	/**
	 * -1 marks an id that was never set. isValid needs mId >= 0, so -1 fails and 0 is a valid id.
	 */
	private int mId = -1;
	/**
	 * The page number is kept as text, apart from the numeric mId.
	 */
	private String mNumber;
	/**
	 * Width and height stay 0 until set, and isValid needs both above 0. For example, a page with
	 * width 1024 but no height set fails.
	 */
	private double mWidth;
	private double mHeight;
	private boolean mLongPage;
	private String mTitle;
	private String mTagline;
	private String mArticleUrlString;
	private String mThumb;
	/**
	 * mFull is the only file name that isValid checks; the thumb is not checked.
	 */
	private String mFull;
	private ArrayList<Pagelink> mPagelinks = new ArrayList<Pagelink>();
	private ArrayList<Weboverlay> mWeboverlays = new ArrayList<Weboverlay>();
	private ArrayList<Movie> mMovies = new ArrayList<Movie>();
	private ArrayList<Multistate> mMultistates = new ArrayList<Multistate>();
	private ArrayList<Weblink> mWeblinks = new ArrayList<Weblink>();
	private ArrayList<Webviewer> mWebviewers = new ArrayList<Webviewer>();
	private ArrayList<Scrollable> mScrollables = new ArrayList<Scrollable>();
	private ArrayList<Action> mActions = new ArrayList<Action>();
	private ArrayList<Sound> mSounds = new ArrayList<Sound>();
	private ArrayList<ImageSequence> mImagessequences = new ArrayList<ImageSequence>();
	private ArrayList<TMButton> mButtons = new ArrayList<TMButton>();

	/**
	 * A page needs a parsed id and size and a full image that is there.
	 */
	public boolean isValid(Context context) {
		TMLog.ed(getClass(), "isValid");
		// The cheap numeric checks come first, and && stops at the first false, so fileExists only
		// runs for a page that has an id and a size.
		return mId >= 0 && mWidth > 0 && mHeight > 0 && TwixlElement.fileExists(context, mFull);
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public double getWidth() {
		return mWidth;
	}

	public void setWidth(double width) {
		mWidth = width;
	}

	public double getHeight() {
		return mHeight;
	}

	public void setHeight(double height) {
		mHeight = height;
	}

	public boolean isLongPage() {
		return mLongPage;
	}

	public void setLongPage(boolean longPage) {
		mLongPage = longPage;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTagline() {
		return mTagline;
	}

	public void setTagline(String tagline) {
		mTagline = tagline;
	}

	public String getArticleUrlString() {
		return mArticleUrlString;
	}

	public void setArticleUrlString(String articleUrlString) {
		mArticleUrlString = articleUrlString;
	}

	public String getThumb() {
		return mThumb;
	}

	public void setThumb(String thumb) {
		mThumb = thumb;
	}

	public String getFull() {
		return mFull;
	}

	public void setFull(String full) {
		mFull = full;
	}

	public ArrayList<Pagelink> getPagelinks() {
		return mPagelinks;
	}

	/**
	 * Each list setter stores the given list as it is, null included. A null then replaces the
	 * empty default, and the getter returns null.
	 */
	public void setPagelinks(ArrayList<Pagelink> pagelinks) {
		mPagelinks = pagelinks;
	}

	public ArrayList<Weboverlay> getWeboverlays() {
		return mWeboverlays;
	}

	public void setWeboverlays(ArrayList<Weboverlay> weboverlays) {
		mWeboverlays = weboverlays;
	}

	/**
	 * getMovies and getSounds fulfil MediaHolder. They return the same list objects the setters
	 * stored, so an id lookup sees every movie or sound added to those lists.
	 */
	@Override
	public ArrayList<Movie> getMovies() {
		return mMovies;
	}

	public void setMovies(ArrayList<Movie> movies) {
		mMovies = movies;
	}

	public ArrayList<Multistate> getMultistates() {
		return mMultistates;
	}

	public void setMultistates(ArrayList<Multistate> multistates) {
		mMultistates = multistates;
	}

	public ArrayList<Weblink> getWeblinks() {
		return mWeblinks;
	}

	public void setWeblinks(ArrayList<Weblink> weblinks) {
		mWeblinks = weblinks;
	}

	public ArrayList<Webviewer> getWebviewers() {
		return mWebviewers;
	}

	public void setWebviewers(ArrayList<Webviewer> webviewers) {
		mWebviewers = webviewers;
	}

	public ArrayList<Scrollable> getScrollables() {
		return mScrollables;
	}

	public void setScrollables(ArrayList<Scrollable> scrollables) {
		mScrollables = scrollables;
	}

	public ArrayList<Action> getActions() {
		return mActions;
	}

	public void setActions(ArrayList<Action> actions) {
		mActions = actions;
	}

	@Override
	public ArrayList<Sound> getSounds() {
		return mSounds;
	}

	public void setSounds(ArrayList<Sound> sounds) {
		mSounds = sounds;
	}

	public ArrayList<ImageSequence> getImagessequences() {
		return mImagessequences;
	}

	public void setImagessequences(ArrayList<ImageSequence> imagessequences) {
		mImagessequences = imagessequences;
	}

	public ArrayList<TMButton> getButtons() {
		return mButtons;
	}

	public void setButtons(ArrayList<TMButton> buttons) {
		mButtons = buttons;
	}
}
