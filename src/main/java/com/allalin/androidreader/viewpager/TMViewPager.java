/*
 * A ViewPager whose swipe paging is off until setPagingEnabled(true), since the flag starts false
 * and both touch hooks then return false, leaving touches to other views. The navigation methods
 * read the current position from ReaderApplication.currentArticle and the page count from
 * TwixlReaderAndroidActivity.views, and jump to the target page without animation.
 */
package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

public class TMViewPager extends ViewPager {

	private boolean enabled;

	public TMViewPager(Context context) {
		super(context);
	}

	public TMViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		TMLog.ed(getClass(), "onTouchEvent");
		if (this.enabled) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		TMLog.ed(getClass(), "onInterceptTouchEvent");
		if (this.enabled) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}

	public void setPagingEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void next() {

		TMLog.ed(getClass(), "next");
		// With 5 views and currentArticle 4, the test 4 < 4 fails, so next does nothing on the
		// last page.
		if (ReaderApplication.currentArticle < getTotalItems() - 1) {
			setActiveItem(ReaderApplication.currentArticle + 1);
		}
	}

	public void previous() {
		TMLog.ed(getClass(), "previous");
		if (ReaderApplication.currentArticle != 0) {
			setActiveItem(ReaderApplication.currentArticle - 1);
		}
	}

	public void first() {

		TMLog.ed(getClass(), "first");
		if (ReaderApplication.currentArticle != 0) {
			setActiveItem(0);
		}
	}

	public void last() {
		TMLog.ed(getClass(), "last");
		if (ReaderApplication.currentArticle != getTotalItems() - 1) {
			setActiveItem(getTotalItems() - 1);
		}
	}

	private void setActiveItem(int position) {

		TMLog.ed(getClass(), "setActiveItem");
		// A zero-duration scroller makes setCurrentItem jump at once; the same scroller is then
		// set to 250 ms, so later swipes animate normally.
		ViewPagerScroller scroller = new ViewPagerScroller(getContext());
		scroller.setInstantSpeed(this);
		setCurrentItem(position);
		scroller.setDefaultSpeed(this);
	}

	private int getTotalItems() {
		return TwixlReaderAndroidActivity.views.size();
	}

}
