package com.allalin.androidreader.core;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * Scrollview with paging functionality
 */
public class SnappingVerticalScrollView extends ScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private int maxItem = 0;
	private int activeItem = 0;
	private float prevScrollY = 0;

	/**
	 * start makes the next ACTION_MOVE record the swipe's starting Y; busyScrolling is set by
	 * snapToActiveItem and cleared when the scroll lands.
	 */
	private boolean busyScrolling, start = true;

	private int itemHeight = 0;
	private GestureDetector gestureDetector;
	private TwixlReaderAndroidActivity activity;
	private boolean mScrollEnabled; // Enable scrolling or not
	TwixlPageChangedListener pageChangedListener;
	/**
	 * The swipe threshold is itemHeight divided by this value.
	 */
	private static final int SWIPE_PAGE_ON_FACTOR = 15;
	private boolean longPage;

	public SnappingVerticalScrollView(Context context) {
		super(context);
		LayoutParams layoutparams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(layoutparams);
		setVerticalFadingEdgeEnabled(false);
		setFadingEdgeLength(0);
	}

	/**
	 * Paged form: maxitem pages of itemheight each.
	 */
	public SnappingVerticalScrollView(TwixlReaderAndroidActivity activity, int maxitem, int itemheight, boolean scroll) {
		this(activity);
		this.activity = activity;
		setVerticalFadingEdgeEnabled(false);
		setFadingEdgeLength(0);
		setSmoothScrollingEnabled(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		this.maxItem = maxitem;
		this.itemHeight = itemheight;

		gestureDetector = new GestureDetector(activity, this);
		setOnTouchListener(this);
		mScrollEnabled = scroll; // Enable/Disable scrolling
	}

	// Constructor for longpages
	public SnappingVerticalScrollView(TwixlReaderAndroidActivity activity, int itemheight, boolean scroll) {
		this(activity);
		this.activity = activity;
		setVerticalFadingEdgeEnabled(false);
		setFadingEdgeLength(0);

		this.maxItem = 1;
		this.itemHeight = itemheight;
		gestureDetector = new GestureDetector(activity, this);
		setOnTouchListener(this);
		mScrollEnabled = scroll; // Enable/Disable scrolling
		longPage = true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		boolean returnValue = true;

		TMLog.ed(getClass(), "onTouch");

		// The active page is taken from ReaderApplication on every touch, and previousItem stores
		// it so that scrollFinished can tell whether the page changed.
		this.activeItem = ReaderApplication.getCurrentPagePosition();
		ReaderApplication.previousItem = activeItem;

		// Events the detector consumes, such as a single tap, whose handler returns true, skip the
		// paging logic; nothing is paged while scrolling is disabled.
		if (!gestureDetector.onTouchEvent(motionEvent) && mScrollEnabled) {
			
			returnValue = gestureDetector.onTouchEvent(motionEvent);

			int scrollY = (int) motionEvent.getRawY();

			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:

				// Long pages scroll freely and never snap.
				if (!longPage) {
					start = true;

					// With itemHeight 1024 the threshold is 1024/15 = 68; a swipe up from raw Y
					// 600 to 500 differs by 100, so the next page is chosen unless this is the
					// last one.
					int marge = itemHeight / SWIPE_PAGE_ON_FACTOR;
					if (prevScrollY - scrollY > marge) {
						if (activeItem < maxItem - 1) {
							activeItem++;
						}
					} else if (scrollY - prevScrollY > marge) {
						if (activeItem > 0) {
							activeItem--;
						}
					}
					// Snaps even when activeItem did not change, which brings a short swipe back
					// to the current page's top.
					snapToActiveItem();
				}
				returnValue = true;

				break;
			case MotionEvent.ACTION_MOVE:
				
				if (start) {
					prevScrollY = scrollY;
					start = false;
				}
				break;
			}
		}
		return returnValue;
	}

	private void snapToActiveItem() {
		TMLog.ed(getClass(), "snapToActiveItem");
		// For example, page 2 at height 1024 scrolls to 2048.
		int scrollToPos = activeItem * itemHeight;
		// Records the active page of the current article in the shared articlemap.
		ReaderApplication.articlemap.put(ReaderApplication.currentArticle, activeItem);
		smoothScrollTo(0, scrollToPos);
		busyScrolling = true;
	}

	private void scrollFinished() {
		TMLog.ed(getClass(), "scrollFinished");
		if (activeItem != ReaderApplication.previousItem) {
			if (pageChangedListener != null) {
				pageChangedListener.onPageChanged(activeItem);
			}
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
		TMLog.ed(getClass(), "onScrollChanged");

		// Only a top that is an exact multiple of itemHeight counts as landed; busyScrolling makes
		// sure only scrolls started by snapToActiveItem report a change.
		if ((top % itemHeight == 0) && busyScrolling) {
			busyScrolling = false;
			scrollFinished();
		}
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		TMLog.ed(getClass(), "onSingleTapUp");

		// Stores the current page before the activity handles the tap.
		ReaderApplication.articlemap.put(ReaderApplication.currentArticle, activeItem);
		activity.tapCheck(e.getX(), e.getY(), false, true);

		return true;
	}

	public void setPageChangedListener(TwixlPageChangedListener pageChangedListener) {
		this.pageChangedListener = pageChangedListener;
	}

	// These methods navigate inside the scrollable view!
	public void next(boolean changeArticle) {
		TMLog.ed(getClass(), "next");
		ReaderApplication.previousItem = activeItem = ReaderApplication.getCurrentPagePosition();

		// On the last page, the activity's pager is asked to move on, and only when changeArticle
		// is true.
		if (activeItem == maxItem - 1) {
			// ask for an 'article' change
			if (changeArticle) {
				activity.myPager.next();
			}
		} else {
			activeItem++;
			snapToActiveItem();
		}
	}

	public void previous(boolean changeArticle) {
		TMLog.ed(getClass(), "previous");
		ReaderApplication.previousItem = activeItem = ReaderApplication.getCurrentPagePosition();

		if (activeItem == 0) {
			// ask for an 'article' change
			if (changeArticle) {
				int goToArticle = ReaderApplication.currentArticle - 1;
				if (goToArticle >= 0) {
					// The earlier article's view is fetched before the pager moves, then jumped to
					// its last page, so the reader arrives at that article's end.
					ArticleScrollview vs = (ArticleScrollview) TwixlReaderAndroidActivity.views.get(goToArticle);
					activity.myPager.previous();
					vs.last();
				}
			}
		} else {
			activeItem--;
			snapToActiveItem();
		}
	}

	/**
	 * first and last snap to their end and then call the activity's clearViewsAndMakeSkeleton and
	 * renderOrientation.
	 */
	public void first() {
		TMLog.ed(getClass(), "first");
		activeItem = 0;
		snapToActiveItem();
		activity.clearViewsAndMakeSkeleton();
		activity.renderOrientation();
	}

	public void last() {
		TMLog.ed(getClass(), "last");
		activeItem = maxItem - 1;
		snapToActiveItem();
		activity.clearViewsAndMakeSkeleton();
		activity.renderOrientation();
	}

}
