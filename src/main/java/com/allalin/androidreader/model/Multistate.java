/*
 * Holds the area, indicator look, autoplay timing and list of states of one multistate or
 * slideshow element. The field defaults stay until a setter replaces them. isValid checks only the
 * inherited area, so a multistate with an empty state list still passes. The string constants are
 * the option words a slideshow action carries to pick the target state.
 */
package com.allalin.androidreader.model;

import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;

/**
 * A multistate object or a slideshow: states shown one at a time in the same area.
 */
public class Multistate extends TwixlElement {
	/** Options of a slideshow action (Action.SLIDESHOW). */
	public static final String GO_TO_STATE = "gotostate";
	public static final String GO_TO_NEXT_STATE = "gotonextstate";
	public static final String GO_TO_PREVIOUS_STATE = "gotopreviousstate";

	/**
	 * Starts at 0, not at -1 as the ids in Movie and Page do.
	 */
	private int mId;
	private boolean mShowScrollViewIndicator = false;
	private double mScrollViewIndicatorOpacity = 0.5;
	/**
	 * The three colour defaults are six hex digits with no leading "#".
	 */
	private String mScrollViewIndicatorActiveColor = "FFFFFF";
	private String mScrollViewIndicatorInactiveColor = "AAAAAA";
	private String mScrollViewIndicatorBackgroundColor = "000000";
	private boolean mUserInteractionAllowed = true;
	private boolean mShowScrollBars = false;
	/**
	 * Stays "" until set. Unlike setTransitionStyle, setInitialSlide keeps a null argument as
	 * null.
	 */
	private String mInitialSlide = "";
	private String mTransitionStyle = "none";
	private boolean mAutoPlay = false;
	/**
	 * Delay, interval and transition duration are stored as given, with no unit conversion or
	 * range check here. A zero or negative value is kept, so whatever reads these getters must
	 * know each value's unit and handle such values.
	 */
	private double mDelay = 0;
	private double mInterval = 1.0;
	private double mTransitionDuration = 1000;
	private boolean mTapPlayPause = false;
	private boolean mLoop = false;
	private boolean mShowFullscreen = false;
	/**
	 * Starts as an empty list. getStates returns this same list, so states added through it belong
	 * to this multistate. setStates replaces the list outright and stores null if given null.
	 */
	private ArrayList<State> mStates = new ArrayList<State>();

	/**
	 * The area must be there; the parser checks the states itself.
	 */
	public boolean isValid() {
		TMLog.ed(getClass(), "isValid");
		return hasSize();
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public boolean isShowScrollViewIndicator() {
		return mShowScrollViewIndicator;
	}

	public void setShowScrollViewIndicator(boolean showScrollViewIndicator) {
		mShowScrollViewIndicator = showScrollViewIndicator;
	}

	public double getScrollViewIndicatorOpacity() {
		return mScrollViewIndicatorOpacity;
	}

	public void setScrollViewIndicatorOpacity(double scrollViewIndicatorOpacity) {
		mScrollViewIndicatorOpacity = scrollViewIndicatorOpacity;
	}

	public String getScrollViewIndicatorActiveColor() {
		return mScrollViewIndicatorActiveColor;
	}

	public void setScrollViewIndicatorActiveColor(String scrollViewIndicatorActiveColor) {
		mScrollViewIndicatorActiveColor = scrollViewIndicatorActiveColor;
	}

	public String getScrollViewIndicatorInactiveColor() {
		return mScrollViewIndicatorInactiveColor;
	}

	public void setScrollViewIndicatorInactiveColor(String scrollViewIndicatorInactiveColor) {
		mScrollViewIndicatorInactiveColor = scrollViewIndicatorInactiveColor;
	}

	public String getScrollViewIndicatorBackgroundColor() {
		return mScrollViewIndicatorBackgroundColor;
	}

	public void setScrollViewIndicatorBackgroundColor(String scrollViewIndicatorBackgroundColor) {
		mScrollViewIndicatorBackgroundColor = scrollViewIndicatorBackgroundColor;
	}

	public boolean isUserInteractionAllowed() {
		return mUserInteractionAllowed;
	}

	public void setUserInteractionAllowed(boolean userInteractionAllowed) {
		mUserInteractionAllowed = userInteractionAllowed;
	}

	public boolean isShowScrollBars() {
		return mShowScrollBars;
	}

	public void setShowScrollBars(boolean showScrollBars) {
		mShowScrollBars = showScrollBars;
	}

	public String getInitialSlide() {
		return mInitialSlide;
	}

	public void setInitialSlide(String initialSlide) {
		mInitialSlide = initialSlide;
	}

	/**
	 * "none" means no animation.
	 */
	public String getTransitionStyle() {
		return mTransitionStyle;
	}

	public void setTransitionStyle(String transitionStyle) {
		// Mapping null back to "none" keeps getTransitionStyle from ever returning null. The field
		// starts as "none", and this setter is the only other way it is written.
		mTransitionStyle = (transitionStyle == null) ? "none" : transitionStyle;
	}

	public boolean isAutoPlay() {
		return mAutoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		mAutoPlay = autoPlay;
	}

	public double getDelay() {
		return mDelay;
	}

	public void setDelay(double delay) {
		mDelay = delay;
	}

	public double getInterval() {
		return mInterval;
	}

	public void setInterval(double interval) {
		// The interval is stored without checking, as the delay and the duration are.
		mInterval = interval;
	}

	public double getTransitionDuration() {
		return mTransitionDuration;
	}

	public void setTransitionDuration(double transitionDuration) {
		mTransitionDuration = transitionDuration;
	}

	public boolean isTapPlayPause() {
		return mTapPlayPause;
	}

	public void setTapPlayPause(boolean tapPlayPause) {
		mTapPlayPause = tapPlayPause;
	}

	public boolean isLoop() {
		return mLoop;
	}

	public void setLoop(boolean loop) {
		mLoop = loop;
	}

	public boolean isShowFullscreen() {
		return mShowFullscreen;
	}

	public void setShowFullscreen(boolean showFullscreen) {
		mShowFullscreen = showFullscreen;
	}

	public ArrayList<State> getStates() {
		return mStates;
	}

	public void setStates(ArrayList<State> states) {
		mStates = states;
	}
}
