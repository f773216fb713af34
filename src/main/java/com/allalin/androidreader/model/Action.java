package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

/**
 * What a tap on an area or a button does. The widget (XML attribute "action") picks the kind, the
 * option what it does: Movie.PLAY..., Sound.PLAY..., Multistate.GO_TO_STATE...
 */
public class Action extends TwixlElement {
	public static final String MOVIE = "movie";
	public static final String SOUND = "sound";
	public static final String SLIDESHOW = "slideshow";
	public static final String PAGELINK = "pagelink";
	public static final String WEBLINK = "weblink";

	private String mActionWidget = "";
	private String mOption = "";
	private String mSlideshow;
	private String mSlide;
	private double mMovie = -1;
	private double mSound = -1;
	private boolean mLoop;
	private String mArticle;
	private String mPage;
	private String mUrl;

	/**
	 * An action inside a button takes the button's area.
	 */
	public void copyDimensionsFromButton(TMButton button) {
		TMLog.ed(getClass(), "copyDimensionsFromButton");
		setX(button.getX());
		setY(button.getY());
		setW(button.getW());
		setH(button.getH());
	}

	/**
	 * An action needs an area and something to do: a widget or a URL.
	 */
	public boolean isValid(Context context) {
		TMLog.ed(getClass(), "isValid");
		return hasSize() && (mActionWidget.length() > 0 || (mUrl != null && mUrl.length() > 0));
	}

	public String getActionWidget() {
		return mActionWidget;
	}

	public void setActionWidget(String actionWidget) {
		mActionWidget = (actionWidget == null) ? "" : actionWidget;
	}

	public String getOption() {
		return mOption;
	}

	public void setOption(String option) {
		mOption = (option == null) ? "" : option;
	}

	public String getSlideshow() {
		return mSlideshow;
	}

	public void setSlideshow(String slideshow) {
		mSlideshow = slideshow;
	}

	public String getSlide() {
		return mSlide;
	}

	public void setSlide(String slide) {
		mSlide = slide;
	}

	public double getMovie() {
		return mMovie;
	}

	public void setMovie(double movie) {
		mMovie = movie;
	}

	public double getSound() {
		return mSound;
	}

	public void setSound(double sound) {
		mSound = sound;
	}

	public boolean isLoop() {
		return mLoop;
	}

	public void setLoop(boolean loop) {
		mLoop = loop;
	}

	public String getArticle() {
		return mArticle;
	}

	public void setArticle(String article) {
		mArticle = article;
	}

	public String getPage() {
		return mPage;
	}

	public void setPage(String page) {
		mPage = page;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
}
