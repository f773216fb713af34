/*
 * Builds an image sequence view inside the current article's interactive container. The view shows
 * the first image scaled to fit, and every touch is forwarded to it while the article's scroll
 * view is kept from taking the gesture.
 */
package com.allalin.androidreader.UIBase;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.scrollable.ImageSequenceView;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.ImageSequence;

public class UIImageSequence extends TMBaseUI {

  public static void createImageSequence(final TwixlReaderAndroidActivity activity, final ImageSequence is) {
    TMLog.ed(TMBaseUI.class, "createImageSequence");
    ScrollView sv = TMBuilder.getScrollView(ReaderApplication.currentArticle);
    RelativeLayout rl = getInteractiveContainter();

    // ScrollView clears this flag at the start of each new gesture, so it is set again on every
    // touch below.
    sv.requestDisallowInterceptTouchEvent(true);
    final RelativeLayout container = new RelativeLayout(activity);
    Drawable initial_image = TMFile.loadImage(is.getFirstImageUrl());
    final ImageSequenceView imageSequenceView = new ImageSequenceView(activity, null, is);
    imageSequenceView.setImageDrawable(initial_image);
    imageSequenceView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    container.addView(imageSequenceView, layoutParams);
    imageSequenceView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        TMLog.ed(getClass(), "setOnTouchListener");
        sv.requestDisallowInterceptTouchEvent(true);
        imageSequenceView.onTouchEvent(event);
        // Returning true consumes the event after the sequence view has handled it.
        return true;
      }
    });
    imageSequenceView.renderImageSequence();

    // Placement comes from the model's own layout params.
    rl.addView(container, is.getAboveZeroLayoutParams());
  }
}
