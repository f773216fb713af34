/*
 * Holds the area and playback flags of one video element, as set through its setters. isValid
 * accepts it only when the inherited area is set and the URL is not empty. getScaledH turns the
 * stored height into screen pixels with the shared ReaderApplication.scale. The string constants
 * are the option words that a movie action carries.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

/**
 * A video on the page. A fresh Movie has id -1, which stands for "no current movie".
 */
public class Movie extends TwixlElement {
	/** Options of a movie action (Action.MOVIE). */
	public static final String PLAY = "play";
	public static final String START = "start";
	public static final String PAUSE = "pause";
	public static final String STOP = "stop";
	public static final String RESUME = "resume";

	private int mId = -1;
	private String mUrl;
	private boolean mAutoplay;
	private boolean mShowControls;
	private boolean mLoop;
	private boolean mPlayFullscreen;
	private boolean mReturnToPosterFrame;

	public boolean isValid(Context context) {
		TMLog.ed(getClass(), "isValid");
		// An empty URL string counts as no URL, the same as null.
		return hasSize() && mUrl != null && mUrl.length() > 0;
	}

	/**
	 * The height on screen in px.
	 */
	public int getScaledH() {
		// Rounds to the nearest pixel. Height 100 at scale 1.5 gives 150, and 101 at 1.5 gives
		// 151.5, which rounds to 152. The long from Math.round is then cast to int.
		return (int) Math.round(getH() * ReaderApplication.scale);
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public boolean isAutoplay() {
		return mAutoplay;
	}

	public void setAutoplay(boolean autoplay) {
		mAutoplay = autoplay;
	}

	public boolean isShowControls() {
		return mShowControls;
	}

	public void setShowControls(boolean showControls) {
		mShowControls = showControls;
	}

	public boolean isLoop() {
		return mLoop;
	}

	public void setLoop(boolean loop) {
		mLoop = loop;
	}

	public boolean isPlayFullscreen() {
		return mPlayFullscreen;
	}

	public void setPlayFullscreen(boolean playFullscreen) {
		mPlayFullscreen = playFullscreen;
	}

	public boolean isReturnToPosterFrame() {
		return mReturnToPosterFrame;
	}

	public void setReturnToPosterFrame(boolean returnToPosterFrame) {
		mReturnToPosterFrame = returnToPosterFrame;
	}
}
