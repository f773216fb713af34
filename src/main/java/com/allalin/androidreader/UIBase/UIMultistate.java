package com.allalin.androidreader.UIBase;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.TappableRecyclerview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.State;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Multistates and slideshows: a ViewFlipper (id = multistate id) in the interactive container
 * with three ImageViews, each in a LinearLayout wrapper. The flipper carries its state in tags.
 */
public class UIMultistate extends TMBaseUI {

	// Tag keys on the flipper
	public static final int rMultistate = R.id.multistate_object;
	public static final int currentslide = R.id.multistate_currentslide;
	public static final int currentview = R.id.multistate_currentview;
	public static final int multistatefullscreen = R.id.multistate_fullscreen;
	public static final int touchallowed = R.id.multistate_touchallowed;
	public static final int rTimerstarted = R.id.multistate_timerstarted;
	public static final int rTimer = R.id.multistate_timer;
	public static final int rTimertask = R.id.multistate_timertask;
	// Ids of the three ImageViews inside the flipper
	public static final int zero = R.id.multistate_zero;
	public static final int one = R.id.multistate_one;
	public static final int two = R.id.multistate_two;

	/** Height in px of the state indicator bar under a multistate in normal mode. */
	private static final int INDICATOR_HEIGHT = 20;
	private static final int INDICATOR_DOT = 8;
	private static final int CLOSE_BUTTON_SIZE = 60;

	public static int longpageScrollY;
	/** Set by the long-page code while a long page is shown, so fullscreen can add its scroll offset. */
	public static TappableRecyclerview longpageRecyclerView;
	public static boolean isMultistateFullscreen = false;
	public static ViewFlipper currentFullscreenVF;
	public static float onScrollDistanceX;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void createMultiState(final TwixlReaderAndroidActivity activity, final Multistate ms) {
		TMLog.ed(UIMultistate.class, "createMultiState");
		RelativeLayout rl = getInteractiveContainter();

		final ViewFlipper vf = new ViewFlipper(activity);
		// UIAction finds the flipper of a slideshow action by comparing its id with the action's slideshow
		vf.setId(ms.getId());
		int initial = getInitialIndex(ms);
		vf.setTag(rMultistate, ms);
		vf.setTag(currentslide, initial);
		vf.setTag(currentview, 0);
		vf.setTag(multistatefullscreen, Boolean.FALSE);
		vf.setTag(touchallowed, Boolean.TRUE);
		vf.setTag(rTimerstarted, Boolean.FALSE);
		// ArticleScrollview cancels these on every flipper, so each one has them even without autoplay
		vf.setTag(rTimer, new Timer(true));
		vf.setTag(rTimertask, newAutoPlayTask(vf));

		int[] ids = {zero, one, two};
		for (int id : ids) {
			LinearLayout wrapper = new LinearLayout(activity);
			ImageView iv = new ImageView(activity);
			iv.setId(id);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			wrapper.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			vf.addView(wrapper, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		State state = ms.getStates().get(initial);
		ImageView ivzero = (ImageView) vf.findViewById(zero);
		ivzero.setImageDrawable(state.getImage());
		ivzero.setTag(state.getFile());
		vf.setDisplayedChild(0);

		final GestureDetector detector = new GestureDetector(activity, new MultistateDoubleTapListener(activity, vf, ms));
		vf.setOnTouchListener(new View.OnTouchListener() {
			private float downX, downY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
					downY = event.getY();
				} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
						&& Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)) {
					// a horizontal drag belongs to the multistate, not to the pager around it
					v.getParent().requestDisallowInterceptTouchEvent(true);
				}
				detector.onTouchEvent(event);
				return true;
			}
		});
		rl.addView(vf, ms.getAboveZeroLayoutParams());

		if (ms.isShowScrollViewIndicator()) {
			createIndicator(activity, ms, vf, rl);
			moveMultistateIndicator(ms, vf, initial);
		}
		if (ms.isAutoPlay()) {
			startTimer(vf, (long) ((ms.getDelay() + ms.getInterval()) * 1000));
		}
	}

	/** The state named by initialSlide (case-insensitive), else the first one. */
	private static int getInitialIndex(Multistate ms) {
		for (int i = 0; i < ms.getStates().size(); i++) {
			if (ms.getStates().get(i).getName() != null && ms.getStates().get(i).getName().equalsIgnoreCase(ms.getInitialSlide())) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The index one step forward or back from index among count states; past either end it wraps
	 * when loop is set, else it is -1 (no move).
	 */
	static int stepIndex(int index, int count, boolean forward, boolean loop) {
		int next = forward ? index + 1 : index - 1;
		if (next >= count) {
			return loop ? 0 : -1;
		}
		if (next < 0) {
			return loop ? count - 1 : -1;
		}
		return next;
	}

	/**
	 * Shows the next state. At the last state it wraps when the multistate (or the action) loops;
	 * otherwise nothing moves, and a timer-driven call stops the autoplay.
	 */
	public static void nextMultistateState(Multistate ms, Action a, ViewFlipper vf, boolean animate, boolean fromTimer, boolean moveIndicator) {
		TMLog.ed(UIMultistate.class, "nextMultistateState");
		changeState(ms, a, vf, true, animate, fromTimer, moveIndicator);
	}

	public static void previousMultistateState(Multistate ms, Action a, ViewFlipper vf, boolean fromTimer) {
		TMLog.ed(UIMultistate.class, "previousMultistateState");
		changeState(ms, a, vf, false, true, fromTimer, true);
	}

	private static void changeState(Multistate ms, Action a, ViewFlipper vf, boolean forward, boolean animate, boolean fromTimer, boolean moveIndicator) {
		boolean loop = ms.isLoop() || (a != null && a.isLoop());
		int newIndex = stepIndex((Integer) vf.getTag(currentslide), ms.getStates().size(), forward, loop);
		if (newIndex < 0) {
			if (fromTimer) {
				stopTimer(vf);
			}
			return;
		}
		// the incoming state goes on the ImageView that is not shown, the outgoing one stays visible
		int newView = ((Integer) vf.getTag(currentview) == 0) ? 1 : 0;
		ImageView iv = (ImageView) vf.findViewById(newView == 0 ? zero : one);
		State state = ms.getStates().get(newIndex);
		boolean fullscreen = (Boolean) vf.getTag(multistatefullscreen);
		iv.setImageDrawable(fullscreen ? state.getFullImage() : state.getImage());
		iv.setTag(fullscreen ? state.getFull() : state.getFile());

		if (animate && !ms.getTransitionStyle().equals("none")) {
			vf.setInAnimation(getAnimation(ms.getTransitionStyle(), true, ms, !forward, false));
			vf.setOutAnimation(getAnimation(ms.getTransitionStyle(), false, ms, !forward, false));
			disableViewflipperOnAnimation(vf, ms);
		} else {
			vf.setInAnimation(null);
			vf.setOutAnimation(null);
		}
		vf.setDisplayedChild(newView);
		vf.setTag(currentslide, newIndex);
		vf.setTag(currentview, newView);
		if (moveIndicator) {
			moveMultistateIndicator(ms, vf, newIndex);
		}
	}

	/**
	 * The in- or out-animation of a transition: "none" gives null, a style naming a fade or dissolve
	 * cross-fades, any other style pushes the states sideways (backwards when reverse is set, along
	 * the y axis when vertical is set). It lasts the multistate's transitionDuration in ms.
	 */
	public static Animation getAnimation(String transitionStyle, boolean in, Multistate ms, boolean reverse, boolean vertical) {
		TMLog.ed(UIMultistate.class, "getAnimation");
		if (transitionStyle == null || transitionStyle.equals("none")) {
			return null;
		}
		Animation animation;
		String style = transitionStyle.toLowerCase();
		if (style.contains("fade") || style.contains("dissolve")) {
			animation = new AlphaAnimation(in ? 0f : 1f, in ? 1f : 0f);
		} else {
			float from = in ? (reverse ? -1f : 1f) : 0f;
			float to = in ? 0f : (reverse ? 1f : -1f);
			int p = Animation.RELATIVE_TO_PARENT;
			animation = vertical ? new TranslateAnimation(p, 0, p, 0, p, from, p, to) : new TranslateAnimation(p, from, p, to, p, 0, p, 0);
		}
		animation.setDuration((long) ms.getTransitionDuration());
		return animation;
	}

	/** Ignores swipes on the flipper while its transition runs. */
	public static void disableViewflipperOnAnimation(final ViewFlipper vf, Multistate ms) {
		TMLog.ed(UIMultistate.class, "disableViewflipperOnAnimation");
		vf.setTag(touchallowed, Boolean.FALSE);
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				vf.setTag(touchallowed, Boolean.TRUE);
			}
		}, (long) ms.getTransitionDuration());
	}

	private static void createIndicator(TwixlReaderAndroidActivity activity, Multistate ms, ViewFlipper vf, RelativeLayout rl) {
		RelativeLayout indicator = new RelativeLayout(activity);
		indicator.setTag("multistate" + vf.getId());
		indicator.setBackgroundColor(Util.getColorFromStringWithOpacity(ms.getScrollViewIndicatorBackgroundColor(), ms.getScrollViewIndicatorOpacity()));
		LinearLayout dots = new LinearLayout(activity);
		dots.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < ms.getStates().size(); i++) {
			View dot = new View(activity);
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			dot.setBackground(circle);
			LinearLayout.LayoutParams dotlp = new LinearLayout.LayoutParams(INDICATOR_DOT, INDICATOR_DOT);
			dotlp.setMargins(INDICATOR_DOT / 2, 0, INDICATOR_DOT / 2, 0);
			dots.addView(dot, dotlp);
		}
		RelativeLayout.LayoutParams dotslp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dotslp.addRule(RelativeLayout.CENTER_IN_PARENT);
		indicator.addView(dots, dotslp);
		rl.addView(indicator, getIndicatorParams(ms));
	}

	/** The indicator bar along the bottom edge of the multistate. */
	private static RelativeLayout.LayoutParams getIndicatorParams(Multistate ms) {
		RelativeLayout.LayoutParams mslp = ms.getAboveZeroLayoutParams();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mslp.width, INDICATOR_HEIGHT);
		lp.setMargins(mslp.leftMargin, mslp.topMargin + mslp.height - INDICATOR_HEIGHT, 0, 0);
		return lp;
	}

	/** Colours the indicator dot of state index with the active colour, the others inactive. */
	public static void moveMultistateIndicator(Multistate ms, ViewFlipper vf, int index) {
		TMLog.ed(UIMultistate.class, "moveMultistateIndicator");
		if (!ms.isShowScrollViewIndicator()) {
			return;
		}
		RelativeLayout indicator = (RelativeLayout) getInteractiveContainter().findViewWithTag("multistate" + vf.getId());
		LinearLayout dots = (LinearLayout) indicator.getChildAt(0);
		int active = Util.getColorFromStringWithOpacity(ms.getScrollViewIndicatorActiveColor(), 1.0);
		int inactive = Util.getColorFromStringWithOpacity(ms.getScrollViewIndicatorInactiveColor(), 1.0);
		for (int i = 0; i < dots.getChildCount(); i++) {
			((GradientDrawable) dots.getChildAt(i).getBackground()).setColor(i == index ? active : inactive);
		}
	}

	/** Undoes the fullscreen set-up of MultistateDoubleTapListener.onDoubleTap. */
	public static void goToNormaleModeMultistate(TwixlReaderAndroidActivity activity, Multistate ms, RelativeLayout rl, ViewFlipper vf,
			ImageView zero, ImageView one, ImageView two, int currentIndex, int currentView) {
		TMLog.ed(UIMultistate.class, "goToNormaleModeMultistate");
		vf.setTag(multistatefullscreen, Boolean.FALSE);
		isMultistateFullscreen = false;
		currentFullscreenVF = null;

		LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		zero.setLayoutParams(ivlp);
		one.setLayoutParams(ivlp);
		two.setLayoutParams(ivlp);
		// the state may have changed by swipes while fullscreen, so the flipper's tags decide
		int index = (Integer) vf.getTag(UIMultistate.currentslide);
		int view = (Integer) vf.getTag(UIMultistate.currentview);
		ImageView shown = view == 0 ? zero : (view == 1 ? one : two);
		State state = ms.getStates().get(index);
		shown.setImageDrawable(state.getImage());
		shown.setTag(state.getFile());

		vf.setLayoutParams(ms.getAboveZeroLayoutParams());
		vf.setBackgroundColor(Color.TRANSPARENT);

		View close = rl.findViewWithTag("multistateCloseButton" + ms.getId());
		if (close != null) {
			rl.removeView(close);
		}
		if (ms.isShowScrollViewIndicator()) {
			View indicator = rl.findViewWithTag("multistate" + vf.getId());
			indicator.setLayoutParams(getIndicatorParams(ms));
			rl.bringChildToFront(indicator);
		}
		TMBuilder.getScrollView(ReaderApplication.currentArticle).scrollTo(0, longpageScrollY);
		// releases the rotation lock taken when going fullscreen
		Util.resetSensorToOrientation(activity);
	}

	/** The close button in the top right corner of the fullscreen area (x, y, width, height) shifted down by verticalOffset. */
	public static ImageView createCloseButton(TwixlReaderAndroidActivity activity, int x, int y, int width, int height, int verticalOffset) {
		TMLog.ed(UIMultistate.class, "createCloseButton");
		ImageView close = new ImageView(activity);
		close.setImageResource(R.drawable.multistate_close);
		close.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(CLOSE_BUTTON_SIZE, CLOSE_BUTTON_SIZE);
		lp.setMargins(x + width - CLOSE_BUTTON_SIZE - CLOSE_BUTTON_SIZE / 4, y + verticalOffset + CLOSE_BUTTON_SIZE / 4, 0, 0);
		close.setLayoutParams(lp);
		return close;
	}

	/** Starts autoplay when it is stopped, stops it when it runs. */
	public static void startStopTimer(ViewFlipper vf) {
		TMLog.ed(UIMultistate.class, "startStopTimer");
		if ((Boolean) vf.getTag(rTimerstarted)) {
			stopTimer(vf);
		} else {
			startTimer(vf, getIntervalMillis(vf));
		}
	}

	/** After a manual change the next automatic one waits a full interval. */
	public static void resetTimerInInterval(ViewFlipper vf) {
		TMLog.ed(UIMultistate.class, "resetTimerInInterval");
		startTimer(vf, getIntervalMillis(vf));
	}

	private static long getIntervalMillis(ViewFlipper vf) {
		return (long) (((Multistate) vf.getTag(rMultistate)).getInterval() * 1000);
	}

	/** A cancelled Timer cannot be scheduled again, so every start makes a new Timer and TimerTask. */
	private static void startTimer(ViewFlipper vf, long firstDelay) {
		stopTimer(vf);
		Timer timer = new Timer(true);
		TimerTask task = newAutoPlayTask(vf);
		vf.setTag(rTimer, timer);
		vf.setTag(rTimertask, task);
		vf.setTag(rTimerstarted, Boolean.TRUE);
		timer.schedule(task, Math.max(0, firstDelay), Math.max(1, getIntervalMillis(vf)));
	}

	private static void stopTimer(ViewFlipper vf) {
		((TimerTask) vf.getTag(rTimertask)).cancel();
		Timer timer = (Timer) vf.getTag(rTimer);
		timer.cancel();
		timer.purge();
		vf.setTag(rTimerstarted, Boolean.FALSE);
	}

	/** Each tick moves the flipper one state on, on the main thread. */
	private static TimerTask newAutoPlayTask(final ViewFlipper vf) {
		return new TimerTask() {
			@Override
			public void run() {
				final TimerTask tick = this;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// a flipper no longer on screen stops; a tick queued before the timer was stopped does nothing
						if (!vf.isAttachedToWindow()) {
							stopTimer(vf);
						} else if (vf.getTag(rTimertask) == tick && (Boolean) vf.getTag(rTimerstarted)) {
							nextMultistateState((Multistate) vf.getTag(rMultistate), null, vf, true, true, true);
						}
					}
				});
			}
		};
	}

	/** A movie hotspot of a state plays in the interactive container, placed relative to the multistate. */
	public static void addNestedMovieToMainLayout(ViewFlipper vf, Multistate ms, Movie m) {
		TMLog.ed(UIMultistate.class, "addNestedMovieToMainLayout");
		int x = -1;
		int y = -1;
		if (!m.isPlayFullscreen()) {
			RelativeLayout.LayoutParams lp = m.getAboveZeroLayoutParams();
			x = lp.leftMargin + (int) Math.round(ms.getX() * ReaderApplication.scale);
			y = lp.topMargin + (int) Math.round(ms.getY() * ReaderApplication.scale);
		}
		new UIMovie().createMovie((TwixlReaderAndroidActivity) vf.getContext(), m, UIMovie.MovieLayoutType.VANILLA, x, y, getInteractiveContainter());
	}
}
