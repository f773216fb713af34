package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import java.util.Locale;

/**
 * A sequence of count images, named basepath + number + "." + format with numbers 1..count
 * (e.g. "seq/frame" and "png" give seq/frame1.png ... seq/frameN.png). Reverse turns the drag
 * direction around.
 */
public class ImageSequence extends TwixlElement {
	private String mBasepath;
	private String mFormat;
	private int mCount;
	private boolean mReverse;

	/**
	 * A sequence needs an area, at least one image and its first image there.
	 */
	public boolean isValid(Context context) {
		TMLog.ed(getClass(), "isValid");
		return hasSize() && mCount > 0 && mBasepath != null && mFormat != null && fileExists(context, getFirstImageUrl());
	}

	/**
	 * Image of a 0-based index, 0 .. count-1.
	 */
	public String getImageUrl(int index) {
		String extension = mFormat.startsWith(".") ? mFormat.substring(1) : mFormat;
		return String.format(Locale.ENGLISH, "%s%d.%s", mBasepath, index + 1, extension);
	}

	public String getFirstImageUrl() {
		return getImageUrl(0);
	}

	public String getBasepath() {
		return mBasepath;
	}

	public void setBasepath(String basepath) {
		mBasepath = basepath;
	}

	public String getFormat() {
		return mFormat;
	}

	public void setFormat(String format) {
		mFormat = format;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		mCount = count;
	}

	public boolean isReverse() {
		return mReverse;
	}

	public void setReverse(boolean reverse) {
		mReverse = reverse;
	}
}
