package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.UIBase.UIMultistate;
import com.allalin.androidreader.extra.TMLog;

/**
 * The full-height layout of a long page. It holds the recycler view showing the page and, above
 * it, a scroll view with the interactive layer.
 */
public class LongpageScrollview extends RelativeLayout {

	public LongpageScrollview(Context context) {
		super(context);
	}

	/**
	 * The layout inside the interactive scroll view, or null before that is added. It is asked
	 * for whenever the long page is the current article, so this also makes its recycler view the
	 * one a full-screen multistate takes its offset from.
	 */
	public RelativeLayout getInteractiveLayoutContainer() {
		TMLog.ed(getClass(), "getInteractiveLayoutContainer");
		RelativeLayout interactiveLayout = null;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof TappableRecyclerview) {
				UIMultistate.longpageRecyclerView = (TappableRecyclerview) child;
			} else if (child instanceof ScrollView && ((ScrollView) child).getChildAt(0) instanceof RelativeLayout) {
				interactiveLayout = (RelativeLayout) ((ScrollView) child).getChildAt(0);
			}
		}
		return interactiveLayout;
	}
}
