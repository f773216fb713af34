package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.allalin.androidreader.extra.TMLog;

/**
 * Scrolls a long page's pieces. The locked interactive scroll view above it is kept at the same
 * offset, so the page's interactive elements move with the content.
 */
public class TappableRecyclerview extends RecyclerView {

	private final LockableScrollview mInteractiveScrollview;

	public TappableRecyclerview(Context context, LockableScrollview interactiveScrollview) {
		super(context);
		mInteractiveScrollview = interactiveScrollview;
		addOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				mInteractiveScrollview.scrollTo(0, getVerticalOffset());
			}
		});
	}

	/** How far the page is scrolled, in px from its top. */
	public int getVerticalOffset() {
		if (getChildCount() == 0 || !(getAdapter() instanceof LongpageRecyclerviewAdapter)) {
			return 0;
		}
		View first = getChildAt(0);
		int pieceTop = ((LongpageRecyclerviewAdapter) getAdapter()).getPieceTop(getChildAdapterPosition(first));
		return pieceTop - (getLayoutManager().getDecoratedTop(first) - getPaddingTop());
	}

	public void scrollToTop() {
		TMLog.ed(getClass(), "scrollToTop");
		scrollBy(0, -getVerticalOffset());
	}

	public void scrollToBottom() {
		TMLog.ed(getClass(), "scrollToBottom");
		if (getAdapter() instanceof LongpageRecyclerviewAdapter) {
			int bottom = ((LongpageRecyclerviewAdapter) getAdapter()).getTotalHeight() - getHeight();
			scrollBy(0, bottom - getVerticalOffset());
		}
	}
}
