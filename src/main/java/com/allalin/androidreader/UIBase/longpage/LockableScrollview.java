package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.allalin.androidreader.extra.TMLog;

/**
 * A ScrollView whose user scrolling can be switched off. Switched off it takes no touches at all,
 * so they reach the views below it (the long page's recycler view). Code can still scroll it.
 */
public class LockableScrollview extends ScrollView {

	private boolean mScrollingEnabled = true;

	public LockableScrollview(Context context) {
		super(context);
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mScrollingEnabled && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mScrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	/** Switched off it takes no scroll left over by a view inside it (the recycler view at its end) either. */
	@Override
	public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
		return mScrollingEnabled && super.onStartNestedScroll(child, target, nestedScrollAxes);
	}

	/** Shows the top of the long page: its recycler view scrolls there, and so does this view. */
	public void scrollToTop() {
		TMLog.ed(getClass(), "scrollToTop");
		TappableRecyclerview recyclerview = findRecyclerview(this);
		if (recyclerview != null) {
			recyclerview.scrollToTop();
		}
		scrollTo(getScrollX(), 0);
	}

	/** Shows the bottom of the long page: only its recycler view scrolls there, this view would show a blank screen. */
	public void scrollToBottom() {
		TMLog.ed(getClass(), "scrollToBottom");
		TappableRecyclerview recyclerview = findRecyclerview(this);
		if (recyclerview != null) {
			recyclerview.scrollToBottom();
		}
	}

	private static TappableRecyclerview findRecyclerview(View view) {
		if (view instanceof TappableRecyclerview) {
			return (TappableRecyclerview) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TappableRecyclerview found = findRecyclerview(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
