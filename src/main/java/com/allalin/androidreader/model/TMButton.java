package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;

/**
 * An image button with a normal and an optional click image, running its actions on a tap.
 */
public class TMButton extends TwixlElement {
	private String mNormal;
	private String mClick;
	private boolean mNormalVisible = true;
	private ArrayList<Action> mActions = new ArrayList<Action>();

	/**
	 * A button needs an area and a normal image that is there.
	 */
	public boolean isValid(Context context) {
		TMLog.ed(getClass(), "isValid");
		return hasSize() && fileExists(context, mNormal);
	}

	public void addAction(Action action) {
		mActions.add(action);
	}

	public ArrayList<Action> getActions() {
		return mActions;
	}

	/**
	 * Shows the normal image again.
	 */
	public void reset() {
		mNormalVisible = true;
	}

	public boolean normalIsVisible() {
		return mNormalVisible;
	}

	/**
	 * Switches between the normal and the click image.
	 */
	public void toggle() {
		mNormalVisible = !mNormalVisible;
	}

	public String getNormal() {
		return mNormal;
	}

	public void setNormal(String normal) {
		mNormal = normal;
	}

	public String getClick() {
		return mClick;
	}

	public void setClick(String click) {
		mClick = click;
	}
}
