package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

/**
 * A sound, played on a tap on its area or at once when auto is set.
 */
public class Sound extends TwixlElement {
	/** Options of a sound action (Action.SOUND). PLAY_RESUME toggles play and pause. */
	public static final String PLAY = "play";
	public static final String PAUSE = "pause";
	public static final String RESUME = "resume";
	public static final String STOP = "stop";
	public static final String PLAY_RESUME = "playresume";

	private int mId = -1;
	private boolean mAuto;
	private boolean mLoop;
	private String mUrl = "";

	/**
	 * A sound needs a file; an auto sound may have no area.
	 */
	public boolean isValid(Context context) {
		TMLog.ed(getClass(), "isValid");
		return mUrl.length() > 0;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public boolean isAuto() {
		return mAuto;
	}

	public void setAuto(boolean auto) {
		mAuto = auto;
	}

	public boolean isLoop() {
		return mLoop;
	}

	public void setLoop(boolean loop) {
		mLoop = loop;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = (url == null) ? "" : url;
	}
}
