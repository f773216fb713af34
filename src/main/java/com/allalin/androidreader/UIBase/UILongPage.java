/*
 * Builds a page taller than the screen. A recycler view renders the content, and an interactive
 * layer sits in the same container at the same size and margins. Both are wrapped in scroll views
 * whose scrolling is switched off, and the outer one replaces this article's entry in
 * TwixlReaderAndroidActivity.views. A single tap on the recycler view reaches activity.tapCheck
 * with its y moved into page coordinates by the recycler's vertical offset.
 */
package com.allalin.androidreader.UIBase;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.LockableScrollview;
import com.allalin.androidreader.UIBase.longpage.LongpageRecyclerviewAdapter;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.longpage.TappableRecyclerview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;

public class UILongPage {

  public static void createLongPage(final TwixlReaderAndroidActivity activity, Page page, int articlenumber) {
    TMLog.ed(UILongPage.class, "createLongPage");
    // Must run first, since every size below reads ReaderApplication.scale and the offsets.
    TMBuilder.calcuteScaleAndOffset();
    // The full height is the page height times the scale, rounded; for example, a 3000 page at
    // scale 0.5 gives 1500.
    RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams(
        (int) ReaderApplication.width, (int) Math.round(page.getHeight() * ReaderApplication.scale));

    final LockableScrollview lockableScrollview = new LockableScrollview(activity);
    lockableScrollview.setScrollingEnabled(false);

    final LongpageScrollview container = new LongpageScrollview(activity);
    container.setTag("default");
    final RelativeLayout interactiveContainerLayout = new RelativeLayout(activity);
    // Holds the interactive layer at the full scaled page height; it is also handed to the
    // recycler view below.
    final LockableScrollview interactiveScrollview = new LockableScrollview(activity);
    interactiveScrollview.setScrollingEnabled(false);
    interactiveScrollview.addView(interactiveContainerLayout,
        new RelativeLayout.LayoutParams((int) ReaderApplication.width,
            (int) Math.round(page.getHeight() * ReaderApplication.scale)));

    // Add the recyclerview
    final TappableRecyclerview recyclerView = new TappableRecyclerview(activity, interactiveScrollview);
    recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(new LongpageRecyclerviewAdapter(activity, page));

    // The recycler is the screen height minus offsetY at the top and bottom. For example, with a
    // height of 1920 and offsetY 60, it is 1800 tall with 60 margins.
    int topBottomOffset = (int) ReaderApplication.offsetY;
    RelativeLayout.LayoutParams recyclerviewLayoutParams = new RelativeLayout.LayoutParams((int) ReaderApplication.width,
        (int) ReaderApplication.height - (topBottomOffset * 2));
    recyclerviewLayoutParams.setMargins((int) ReaderApplication.offsetX, topBottomOffset, (int) ReaderApplication.offsetX, topBottomOffset);
    container.addView(recyclerView, recyclerviewLayoutParams);

    RelativeLayout.LayoutParams interactiveScrollviewLayoutParams = new RelativeLayout.LayoutParams((int) ReaderApplication.width,
        (int) ReaderApplication.height - (topBottomOffset * 2));
    // In landscape the elements carry the left offset themselves (TMBuilder.getRelativeParam), so
    // only in portrait does the interactive layer get the recycler view's left margin.
    interactiveScrollviewLayoutParams.setMargins(TwixlReaderAndroidActivity.isPortrait ? (int) ReaderApplication.offsetX : 0, topBottomOffset, (int) ReaderApplication.offsetX, topBottomOffset);
    container.addView(interactiveScrollview, interactiveScrollviewLayoutParams);

    lockableScrollview.addView(container, fullPageParams);

    RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
            (int) ReaderApplication.width, (int) Math.round(page.getHeight() * ReaderApplication.scale));
    lockableScrollview.setLayoutParams(rootLayoutParams);
    // Replaces whatever view was stored for this article number.
    TwixlReaderAndroidActivity.views.set(articlenumber, lockableScrollview);

    lockableScrollview.setVerticalScrollBarEnabled(false);
    lockableScrollview.setHorizontalScrollBarEnabled(false);

    interactiveScrollview.setVerticalScrollBarEnabled(false);
    interactiveScrollview.setHorizontalScrollBarEnabled(false);
    // The scroller background is drawn at full opacity.
    int scrollerBackgroundColor = Util.getColorFromStringWithOpacity(activity.properties.getScrollerBackground(), 1.0);
    lockableScrollview.setBackgroundColor(scrollerBackgroundColor);

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        TMLog.ed(getClass(), "onSingleTapConfirmed");
        // Adding the scroll offset turns a screen tap into a page position. For example, a tap at
        // y 200 with an offset of 1000 is checked at 1200. It fires only after the double-tap
        // window has passed.
        activity.tapCheck(e.getX(), e.getY() + recyclerView.getVerticalOffset(), false, false);
        return super.onSingleTapConfirmed(e);
      }
    }
    final GestureDetector gesturedetector = new GestureDetector(activity, new GestureListener());

    View.OnTouchListener gestureListener = new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        // Delegate all touch events to the gesture detector
        return gesturedetector.onTouchEvent(event);
      }
    };

    // The detector's result decides whether each touch event counts as consumed.
    recyclerView.setOnTouchListener(gestureListener);
  }
}
