package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UINestedScrollable;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Scrollable;

/**
 * The frame of a scrollable. Its content (the child container) keeps its own size, larger than
 * the frame (a FrameLayout does not fit it in), and is panned by scrolling this view,
 * never past the content's edges, and zoomed by scaling the child when the scrollable allows it.
 * With paging the content snaps to whole frames. A tap is handed to
 * UINestedScrollable.tapCheckScrollable in content coordinates.
 */
public class ScrollableView extends FrameLayout {

	/** A drag beyond this part of the frame turns the page. */
	private static final int PAGE_TURN_FACTOR = 5;
	/** Zooming in goes at least this far beyond the full-visible scale. */
	private static final float MIN_ZOOM_RANGE = 2f;

	private TwixlReaderAndroidActivity mActivity;
	private Scrollable mScrollable;
	/** The scale the content image was drawn at, and content px per content unit at zoom 1. */
	private float mContentScale;
	private float mUnitScale;
	private float mZoom = 1f;
	private float mMaxZoom = 1f;
	private int mFrameW;
	private int mFrameH;
	private int mMaxScrollX;
	private int mMaxScrollY;

	private final int mTouchSlop;
	private final ScaleGestureDetector mScaleDetector;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private float mLastY;
	private int mDownScrollX;
	private int mDownScrollY;
	private boolean mMoved;
	private boolean mZoomed;

	public ScrollableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				TMLog.ed(getClass(), "onScale");
				setZoom(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				mZoomed = true;
				return true;
			}
		});
	}

	/**
	 * scale is the scale the content image was drawn at (the full-visible scale). Zooming, when
	 * enabled, runs from that scale up to the content's own size, and at least MIN_ZOOM_RANGE.
	 */
	public void setScrollable(Scrollable s, TwixlReaderAndroidActivity activity, float scale) {
		TMLog.ed(getClass(), "setScrollable");
		mScrollable = s;
		mActivity = activity;
		mContentScale = scale;
		mUnitScale = (float) (ReaderApplication.scale * scale);
		mFrameW = (int) Math.round(s.getW() * ReaderApplication.scale);
		mFrameH = (int) Math.round(s.getH() * ReaderApplication.scale);
		mMaxZoom = s.isEnableZooming() ? Math.max(MIN_ZOOM_RANGE, 1f / scale) : 1f;
	}

	/**
	 * Zooms the content around the focus point (in frame px), kept within 1..max zoom; the focus
	 * point stays over the same content.
	 */
	void setZoom(float zoom, float focusX, float focusY) {
		TMLog.ed(getClass(), "setZoom");
		float newZoom = Math.max(1f, Math.min(zoom, mMaxZoom));
		float factor = newZoom / mZoom;
		mZoom = newZoom;
		View content = getChildAt(0);
		if (content != null) {
			content.setPivotX(0);
			content.setPivotY(0);
			content.setScaleX(mZoom);
			content.setScaleY(mZoom);
		}
		int targetX = Math.round((getScrollX() + focusX) * factor - focusX);
		int targetY = Math.round((getScrollY() + focusY) * factor - focusY);
		checkForBorderMove(0, 0);
		checkForBorderMove(targetX - getScrollX(), targetY - getScrollY());
	}

	/**
	 * Moves the content by dx/dy px, never past its edges; (0, 0) recomputes the limits for the
	 * current zoom. Returns true when the move along its main direction was stopped by an edge,
	 * so the page around may take the gesture.
	 */
	public boolean checkForBorderMove(int dx, int dy) {
		TMLog.ed(getClass(), "checkForBorderMove");
		int contentW = Math.round(mScrollable.getScaledContentW() * mContentScale * mZoom);
		int contentH = Math.round(mScrollable.getScaledContentH() * mContentScale * mZoom);
		mMaxScrollX = Math.max(0, contentW - mFrameW);
		mMaxScrollY = Math.max(0, contentH - mFrameH);

		int newX = Math.max(0, Math.min(getScrollX() + dx, mMaxScrollX));
		int newY = Math.max(0, Math.min(getScrollY() + dy, mMaxScrollY));
		boolean blockedX = newX - getScrollX() != dx;
		boolean blockedY = newY - getScrollY() != dy;
		scrollTo(newX, newY);
		if (dx == 0 && dy == 0) {
			return false;
		}
		return Math.abs(dx) >= Math.abs(dy) ? blockedX : blockedY;
	}

	/**
	 * Drags pan the content, two fingers zoom it, and a tap goes to tapCheckScrollable. Returns
	 * true when a drag hit the content's edge.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		TMLog.ed(getClass(), "onTouchEvent");
		if (mScrollable.isEnableZooming()) {
			mScaleDetector.onTouchEvent(event);
		}
		boolean hitTheBorder = false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = event.getX();
				mDownY = mLastY = event.getY();
				mDownScrollX = getScrollX();
				mDownScrollY = getScrollY();
				mMoved = false;
				mZoomed = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mMoved && Math.abs(event.getX() - mDownX) < mTouchSlop && Math.abs(event.getY() - mDownY) < mTouchSlop) {
					break;
				}
				mMoved = true;
				if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
					hitTheBorder = checkForBorderMove(Math.round(mLastX - event.getX()), Math.round(mLastY - event.getY()));
				}
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The remaining finger continues from where it is.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				mLastX = event.getX(remaining);
				mLastY = event.getY(remaining);
				break;
			case MotionEvent.ACTION_UP:
				if (!mMoved && !mZoomed) {
					int x = Math.round((event.getX() + getScrollX()) / (mZoom * mUnitScale));
					int y = Math.round((event.getY() + getScrollY()) / (mZoom * mUnitScale));
					UINestedScrollable.tapCheckScrollable(mActivity, mScrollable, this, x, y);
				} else if (mScrollable.isEnablePaging()) {
					snapToPage(event.getX(), event.getY());
				}
				break;
			default:
				break;
		}
		return hitTheBorder;
	}

	/**
	 * Snaps to the frame-sized page the drag started on, or the next one in the drag's direction
	 * when the drag went further than a fifth of the frame.
	 */
	private void snapToPage(float upX, float upY) {
		TMLog.ed(getClass(), "snapToPage");
		int pageX = targetPage(mDownScrollX, mDownX - upX, mFrameW, mMaxScrollX);
		int pageY = targetPage(mDownScrollY, mDownY - upY, mFrameH, mMaxScrollY);
		checkForBorderMove(pageX * mFrameW - getScrollX(), pageY * mFrameH - getScrollY());
	}

	private static int targetPage(int startScroll, float drag, int frame, int maxScroll) {
		if (frame <= 0) return 0;
		int page = Math.round(startScroll / (float) frame);
		if (drag > frame / PAGE_TURN_FACTOR) {
			page++;
		} else if (drag < -frame / PAGE_TURN_FACTOR) {
			page--;
		}
		int lastPage = (maxScroll + frame - 1) / frame;
		return Math.max(0, Math.min(page, lastPage));
	}
}
