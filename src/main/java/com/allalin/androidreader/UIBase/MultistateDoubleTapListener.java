/*
 * Turns touch gestures on one multistate slideshow into UI actions. A double tap toggles the
 * ViewFlipper between its inline place and a full-screen overlay. Horizontal flings step to the
 * next or previous state, and single taps hit-test the visible state's actions, links, movies and
 * sounds. The listener keeps no changing state of its own; it reads and writes the flipper's view
 * tags (current slide, current view, full-screen flag, touch and timer flags) and static fields of
 * UIMultistate, so those tags must be set before gestures arrive.
 */
package com.allalin.androidreader.UIBase;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.model.Weblink;

class MultistateDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    public final String TAG = MultistateDoubleTapListener.class.getName();

    private final TwixlReaderAndroidActivity activity;
    private final ViewFlipper vf;
    private final Multistate ms;
    /**
     * Screen size in pixels, truncated to int and copied once when the listener is built; later
     * changes in ReaderApplication are not seen here.
     */
    private final int width;
    private final int height;

    public MultistateDoubleTapListener(TwixlReaderAndroidActivity activity, ViewFlipper vf, Multistate ms) {
        width = (int) ReaderApplication.width;
        height = (int) ReaderApplication.height;

        this.activity = activity;
        this.vf = vf;
        this.ms = ms;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        TMLog.ed(getClass(), "onDoubleTap");
        // When the multistate does not allow full screen, the tap is still reported as consumed
        // but nothing changes.
        if (!ms.isShowFullscreen()) {
            TMLog.d(getClass(),"No fullscreen allowed");
            return true;
        }

        final ScrollView scrollView = TMBuilder.getScrollView(ReaderApplication.currentArticle);
        final RelativeLayout rl = TMBaseUI.getInteractiveContainter();
        // Index into ms.getStates() of the shown state, and which of the three flipper image views
        // (0, 1 or 2) currently shows it.
        final int currentIndex = (Integer) vf.getTag(UIMultistate.currentslide);
        final int currentView = (Integer) vf.getTag(UIMultistate.currentview);
        final ImageView ivzero = (ImageView) vf.findViewById(UIMultistate.zero);
        final ImageView ivone = (ImageView) vf.findViewById(UIMultistate.one);
        final ImageView ivtwo = (ImageView) vf.findViewById(UIMultistate.two);

        // The full-screen tag makes double tap a toggle: a second double tap, like the close
        // button, takes the same path back to normal mode.
        if ((Boolean) vf.getTag(UIMultistate.multistatefullscreen)) {
            UIMultistate.goToNormaleModeMultistate(activity, ms, rl, vf, ivzero, ivone, ivtwo, currentIndex, currentView);
        } else {

            // The scroll position is stored in the static longpageScrollY before the posted scroll
            // below changes it.
            UIMultistate.longpageScrollY = scrollView.getScrollY();
            // Top of the current page in the scroll content. For example, page 2 at height 1024
            // gives 2048, and a long-page offset of 300 makes it 2348.
            int verticalOffset = (ReaderApplication.getCurrentPagePosition() * height);
            
            // If we are working inside a longpage-article we want to place the image in the correct position
            if (UIMultistate.longpageRecyclerView !=null) {
                verticalOffset += UIMultistate.longpageRecyclerView.getVerticalOffset();
            }
            // The scroll is posted with a 1 ms delay rather than run now, and it targets the page
            // top without the long-page offset.
            scrollView.postDelayed(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0,
                            (ReaderApplication.getCurrentPagePosition() * height));

                }
            }, 1);
            // The flag on the flipper and the static fields record which flipper is currently full
            // screen.
            vf.setTag(UIMultistate.multistatefullscreen, true);
            UIMultistate.isMultistateFullscreen = true;
            UIMultistate.currentFullscreenVF = vf;

            // setting current layoutparams of ivs
            LinearLayout.LayoutParams fullivlp = new LinearLayout.LayoutParams(width, height);

            ivzero.setLayoutParams(fullivlp);
            ivone.setLayoutParams(fullivlp);
            ivtwo.setLayoutParams(fullivlp);

            // Only the visible view gets the full image. For example, currentView 1 sets ivone,
            // and any value other than 0 or 1 sets ivtwo.
            final Drawable fullDrawable = ms.getStates().get(currentIndex).getFullImage();
            if (currentView == 0) {
                ivzero.setImageDrawable(fullDrawable);
            } else if (currentView == 1) {
                ivone.setImageDrawable(fullDrawable);
            } else {
                ivtwo.setImageDrawable(fullDrawable);
            }

            Util.lockRotation(activity);

            // The flipper is sized to the screen, placed at verticalOffset inside the interactive
            // container and raised above its siblings.
            RelativeLayout.LayoutParams fulllp = new RelativeLayout.LayoutParams(width, height);
            fulllp.setMargins(0, verticalOffset, 0, 0);
            vf.setLayoutParams(fulllp);
            vf.setBackgroundColor(Color.BLACK);
            rl.bringChildToFront(vf);

            // The close button's tag includes the multistate id. Its click runs the same exit as a
            // double tap, using the slide index and view captured when full screen was entered.
            ImageView ibClose = UIMultistate.createCloseButton(activity, 0, 0, (int) ReaderApplication.width, (int) ReaderApplication.height, verticalOffset);
            ibClose.setTag("multistateCloseButton" + String.valueOf(ms.getId()));
            ibClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIMultistate.goToNormaleModeMultistate(activity, ms, rl, vf, ivzero, ivone, ivtwo, currentIndex, currentView);
                }
            });
            rl.addView(ibClose);

            // The indicator, found by a tag built from the flipper id, becomes a 40 px strip along
            // the bottom of the full-screen area; with height 1024 and offset 2048 its top is
            // 3032.
            if (ms.isShowScrollViewIndicator()) {
                RelativeLayout scrollviewIndicator = (RelativeLayout) rl.findViewWithTag("multistate" + vf.getId());
                RelativeLayout.LayoutParams scrollviewlp = new RelativeLayout.LayoutParams(width, 40);
                scrollviewlp.setMargins(0, (height - 40) + verticalOffset, 0, 0);
                scrollviewIndicator.setLayoutParams(scrollviewlp);
                rl.bringChildToFront(scrollviewIndicator);
            }

        }

        return true;
    }

    /**
     * GestureDetector passes distanceX as previous minus current x, so subtracting it adds up
     * finger travel, with rightward positive, into a static total that this listener never resets.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        TMLog.ed(getClass(), "onScroll");
        UIMultistate.onScrollDistanceX -= distanceX;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent touchMotion, MotionEvent moveMotion, float velocityX, float velocityY) {
        TMLog.ed(getClass(), "onFling");
        // Distances run from the down event to the fling's last event; a negative horizontal
        // distance means a swipe to the left.
        float horizontalSwipedistance = moveMotion.getX() - touchMotion.getX();
        float verticalSwipeDistance = moveMotion.getY() - touchMotion.getY();

        boolean verticalMove = false;
        // Ties count as horizontal. A mostly vertical fling does nothing but is still reported as
        // consumed.
        if (Math.abs(horizontalSwipedistance) < Math.abs(verticalSwipeDistance)) {
            verticalMove = true;
        }
        if (!verticalMove) {
            doHorizontalMove(horizontalSwipedistance);
        }

        return true;
    }

    private void doHorizontalMove(float horizontalSwipedistance) {
        TMLog.ed(getClass(), "doHorizontalMove");
        // A swipe must travel more than 30 px in either direction, so exactly 30 is ignored. Left
        // goes to the next state, right to the previous.
        if (horizontalSwipedistance < 0) {
            if (-horizontalSwipedistance > 30) {
                // Swipes are ignored while the flipper's touchallowed tag is false. When autoplay
                // is on and its timer has started, resetTimerInInterval is called before the state
                // changes.
                if ((Boolean) vf.getTag(UIMultistate.touchallowed)) {
                    Boolean timerstarted = (Boolean) vf.getTag(UIMultistate.rTimerstarted);
                    if (ms.isAutoPlay() && timerstarted) {
                        UIMultistate.resetTimerInInterval(vf);
                    }
                    UIMultistate.nextMultistateState(ms, null, vf, true, false, true);
                }
            }
        } else {
            if (horizontalSwipedistance > 30) {
                if ((Boolean) vf.getTag(UIMultistate.touchallowed)) {
                    Boolean timerstarted = (Boolean) vf.getTag(UIMultistate.rTimerstarted);
                    if (ms.isAutoPlay() && timerstarted) {
                        UIMultistate.resetTimerInInterval(vf);
                    }
                    UIMultistate.previousMultistateState(ms, null, vf, false);
                }
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        TMLog.ed(getClass(), "onSingleTapConfirmed");
        boolean tapConsumed = false;
        final int x = (int) e.getX();
        final int y = (int) e.getY();
        // The visible image view's tag holds a state's file or full-image name, which picks the
        // state whose hotspots apply.
        final int currentView = (Integer) vf.getTag(UIMultistate.currentview);
        final String stateStringTag;
        if (currentView == 0) {
            stateStringTag = (String) vf.findViewById(UIMultistate.zero).getTag();
        } else if (currentView == 1) {
            stateStringTag = (String) vf.findViewById(UIMultistate.one).getTag();
        } else {
            stateStringTag = (String) vf.findViewById(UIMultistate.two).getTag();
        }
        for (final State state : ms.getStates()) {

            // Matching either name covers both the normal and the full image, and every matching
            // state is checked.
            if (state.getFile().equals(stateStringTag) || state.getFull().equals(stateStringTag)) {
                // Hotspot rectangles are scaled here. For example, scale 1.5 with x 100 and w 200
                // gives a hit span from 150 to 450 px, edges excluded.
                final double scale = ReaderApplication.scale;


                // The loops do not stop at the first hit, so overlapping hotspots all fire, in
                // this order: actions, weblinks, pagelinks, movies, sounds.
                for (Action m : state.getActions()) {

                    if (Util.tapAreaCheck(x, y, m.getX() * scale, m.getY() * scale, m.getH() * scale, m.getW() * scale)) {
                        UIAction.doAction(activity, m, null);
                        tapConsumed = true;
                    }

                }

                for (Weblink w : state.getWeblinks()) {

                    if (Util.tapAreaCheck(x, y, w.getX() * scale, w.getY() * scale, w.getH() * scale, w.getW() * scale)) {
                        UIWeblink.doWeblink(activity, w.getUrl());
                        tapConsumed = true;

                    }

                }

                for (Pagelink p : state.getPagelinks()) {
                    if (Util.tapAreaCheck(x, y, p.getX() * scale, p.getY() * scale, p.getH() * scale, p.getW() * scale)) {
                        activity.doPagelink(p);
                        tapConsumed = true;
                    }
                }

                for (Movie m : state.getMovies()) {
                    if (Util.tapAreaCheck(x, y, m.getX() * scale, m.getY() * scale, m.getH() * scale, m.getW() * scale)) {
                        UIMultistate.addNestedMovieToMainLayout(vf, ms, m);
                        tapConsumed = true;
                    }
                }

                for (Sound s : state.getSounds()) {

                    if (Util.tapAreaCheck(x, y, s.getX() * scale, s.getY() * scale, s.getH() * scale, s.getW() * scale)) {
                        UISound.createAudio(activity, s);
                        tapConsumed = true;
                    }

                }

            }
        }

        // A tap that hits nothing starts or stops the autoplay timer when the multistate is set to
        // tap play/pause; otherwise it toggles the top bar.
        if (!tapConsumed) {
            if (ms.isTapPlayPause()) {
                UIMultistate.startStopTimer(vf);
            } else {
                activity.toggleTopbar();
            }
        }

        return true;
    }
}
