package com.allalin.androidreader.UIBase;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.LockableScrollview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;

import java.io.IOException;

/**
 * Plays one page movie at a time. The statics describe the movie on screen: videoview (tagged with
 * the movie id) sits in globalmoviecontainer, which sits in the interactive container; mMediaPlayer
 * plays it, ctlr is its controls bar and timer hides that bar again. Creating a movie replaces the
 * previous one.
 */
public class UIMovie extends TMBaseUI {

	/** VANILLA: a page movie. SCROLLABLE: a scrollable's movie that asked for full screen. */
	public enum MovieLayoutType { VANILLA, SCROLLABLE }

	/** How long the controls stay visible after a tap, and how often the progress bar moves. */
	static final long CONTROLS_VISIBLE_MS = 3000;
	static final long CONTROLS_TICK_MS = 250;
	static final String CONTROLS_TAG = "moviecontrols";

	public static TextureView videoview;
	public static RelativeLayout globalmoviecontainer;
	public static MediaPlayer mMediaPlayer;
	public static Movie currentMovie = new Movie();
	public static RelativeLayout ctlr;
	public static CountDownTimer timer;

	/**
	 * TMBuilder.stopTimer resets currentMovie before every movie action; these keep what is on
	 * screen so movieCleanup can tell whether the movie is still on the page being read.
	 */
	private static Movie mShownMovie;
	private static MovieLayoutType mShownType;
	private static boolean mShownFullscreen;
	private static int mShownArticle;
	private static int mShownPage;
	private static boolean mPrepared;

	/**
	 * Puts the movie in the container and starts it. A VANILLA movie takes its own place on the
	 * page unless it plays full screen; a SCROLLABLE one always covers the visible screen. x and y
	 * (px, -1 = none) move the movie frame from that place.
	 */
	public RelativeLayout createMovie(final TwixlReaderAndroidActivity activity, final Movie m, MovieLayoutType type, int x, int y, RelativeLayout container) {
		TMLog.ed(getClass(), "createMovie");
		// A second movie replaces the first; a scrollable's movie going full screen replaces the
		// scrollable's playing one.
		releaseMovie();
		if (type == MovieLayoutType.SCROLLABLE && UINestedMovie.mMediaPlayer != null && UINestedMovie.mMediaPlayer.isPlaying()) {
			UINestedMovie.mMediaPlayer.pause();
		}

		final boolean fullscreen = type == MovieLayoutType.SCROLLABLE || m.isPlayFullscreen();
		final RelativeLayout movieContainer = new RelativeLayout(activity);
		RelativeLayout.LayoutParams containerParams;
		RelativeLayout.LayoutParams videoParams;
		if (fullscreen) {
			int frameW = (int) ReaderApplication.width;
			int frameH = (int) ReaderApplication.height;
			int top = ReaderApplication.getCurrentPagePosition() * frameH;
			// On a long page the interactive layer scrolls with the content and is only as high as
			// the visible part.
			if (container.getParent() instanceof LockableScrollview) {
				View scrollview = (View) container.getParent();
				top = scrollview.getScrollY();
				frameH = scrollview.getLayoutParams().height;
			}
			containerParams = new RelativeLayout.LayoutParams(frameW, frameH);
			containerParams.setMargins(Math.max(x, 0), top + Math.max(y, 0), 0, 0);
			movieContainer.setBackgroundColor(Color.BLACK);

			// Keep the movie's aspect ratio inside the frame.
			int videoW = frameW;
			int videoH = (int) Math.round(frameW * m.getH() / m.getW());
			if (videoH > frameH) {
				videoH = frameH;
				videoW = (int) Math.round(frameH * m.getW() / m.getH());
			}
			videoParams = new RelativeLayout.LayoutParams(videoW, videoH);
			videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			containerParams = new RelativeLayout.LayoutParams(m.getAboveZeroLayoutParams());
			if (x >= 0 && y >= 0) {
				containerParams.setMargins(x, y, 0, 0);
			}
			videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		}

		final MediaPlayer player = new MediaPlayer();
		try {
			setMovieSource(player, m.getUrl());
		} catch (IOException e) {
			TMLog.e(UIMovie.class, "Could not open movie " + m.getUrl(), e);
			player.release();
			return movieContainer;
		}
		player.setLooping(m.isLoop());
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				TMLog.ed(getClass(), "onPrepared");
				if (mp != mMediaPlayer) return;
				mPrepared = true;
				mp.start();
				UIBackgroundMusic.otherAudioStarted();
				updateControls(ctlr, mp, true);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				TMLog.ed(getClass(), "onCompletion");
				if (mp == mMediaPlayer) {
					movieCompleted();
				}
			}
		});

		final TextureView textureView = new TextureView(activity);
		// UIAction compares the tag with the id of a movie action.
		textureView.setTag(Integer.valueOf(m.getId()));
		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				if (textureView == videoview) {
					player.setSurface(new Surface(surface));
				}
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				if (textureView == videoview) {
					player.setSurface(null);
				}
				return true;
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});
		movieContainer.addView(textureView, videoParams);

		RelativeLayout controls = null;
		if (m.isShowControls()) {
			controls = createControls(activity, player);
			RelativeLayout.LayoutParams controlsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UINestedMovie.MOVIE_CONTROLS_HEIGHT);
			controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			movieContainer.addView(controls, controlsParams);
			timer = createControlsTimer(controls, player);
		}

		// A tap shows the controls, or without controls pauses and resumes the movie. Taps are
		// consumed so the page below does not start the movie again.
		final GestureDetector tapDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				TMLog.ed(getClass(), "onSingleTapUp");
				movieTapped();
				return true;
			}
		});
		movieContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return tapDetector.onTouchEvent(event);
			}
		});
		// A movie taken off the screen (page change, back from full screen) must not play on.
		movieContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				if (v == globalmoviecontainer) {
					pauseMovie(false);
				}
			}
		});

		container.addView(movieContainer, containerParams);

		mMediaPlayer = player;
		mPrepared = false;
		videoview = textureView;
		globalmoviecontainer = movieContainer;
		ctlr = controls;
		currentMovie = m;
		mShownMovie = m;
		mShownType = type;
		mShownFullscreen = fullscreen;
		mShownArticle = ReaderApplication.currentArticle;
		mShownPage = ReaderApplication.getCurrentPagePosition();
		if (timer != null) {
			timer.start();
		}
		player.prepareAsync();
		trackAnalytics(m);
		return movieContainer;
	}

	/**
	 * Pauses the movie if it plays. byBackgroundMusic is true when the background music asks, so
	 * the music is not told to resume.
	 */
	public static void pauseMovie(boolean byBackgroundMusic) {
		TMLog.ed(UIMovie.class, "pauseMovie");
		if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			updateControls(ctlr, mMediaPlayer, true);
			if (!byBackgroundMusic) {
				UIBackgroundMusic.otherAudioStopped();
			}
		}
	}

	/**
	 * Runs from TMBuilder.stopTimer after the movie was paused. A movie still on the page being
	 * read stays (paused) and current, so the movie action that called stopTimer can act on it; any
	 * other movie is taken off the screen and its player released.
	 */
	public static void movieCleanup() {
		TMLog.ed(UIMovie.class, "movieCleanup");
		if (videoview != null && isOnCurrentPage()) {
			currentMovie = mShownMovie;
			ctlr = (RelativeLayout) globalmoviecontainer.findViewWithTag(CONTROLS_TAG);
			return;
		}
		releaseMovie();
	}

	private static boolean isOnCurrentPage() {
		return mShownArticle == ReaderApplication.currentArticle
				&& mShownPage == ReaderApplication.getCurrentPagePosition()
				&& globalmoviecontainer.getParent() == getInteractiveContainter();
	}

	/** Stops and removes the movie on screen and resets the static state. */
	private static void releaseMovie() {
		TMLog.ed(UIMovie.class, "releaseMovie");
		MediaPlayer player = mMediaPlayer;
		View movieContainer = globalmoviecontainer;
		boolean wasPlaying = player != null && mPrepared && player.isPlaying();
		if (timer != null) {
			timer.cancel();
		}
		mMediaPlayer = null;
		mPrepared = false;
		videoview = null;
		globalmoviecontainer = null;
		ctlr = null;
		timer = null;
		mShownMovie = null;
		currentMovie = new Movie();
		if (player != null) {
			player.release();
			if (wasPlaying) {
				UIBackgroundMusic.otherAudioStopped();
			}
		}
		if (movieContainer != null && movieContainer.getParent() != null) {
			((ViewGroup) movieContainer.getParent()).removeView(movieContainer);
		}
	}

	/** Back on a full-screen movie takes it off the screen; false when none shows. */
	public static boolean leaveFullscreen() {
		TMLog.ed(UIMovie.class, "leaveFullscreen");
		if (videoview == null || !mShownFullscreen || globalmoviecontainer.getParent() == null) {
			return false;
		}
		releaseMovie();
		return true;
	}

	/**
	 * A movie that returns to its poster frame, or plays full screen, leaves the screen when it
	 * ends; otherwise it stays on its last frame. Looping movies never end.
	 */
	private static void movieCompleted() {
		TMLog.ed(UIMovie.class, "movieCompleted");
		UIBackgroundMusic.otherAudioStopped();
		if (mShownMovie.isReturnToPosterFrame() || mShownFullscreen) {
			if (mShownType == MovieLayoutType.SCROLLABLE) {
				UINestedScrollable.removeFullScreenVideo();
			}
			mPrepared = false;
			releaseMovie();
		} else {
			updateControls(ctlr, mMediaPlayer, true);
		}
	}

	private static void movieTapped() {
		TMLog.ed(UIMovie.class, "movieTapped");
		if (ctlr != null) {
			ctlr.setVisibility(View.VISIBLE);
			if (timer != null) {
				timer.cancel();
				timer.start();
			}
		} else if (mMediaPlayer != null && mPrepared) {
			if (mMediaPlayer.isPlaying()) {
				pauseMovie(false);
			} else {
				mMediaPlayer.start();
				UIBackgroundMusic.otherAudioStarted();
			}
		}
	}

	/** Movie urls are publication-relative, read from the assets for magazine builds. */
	static void setMovieSource(MediaPlayer player, String url) throws IOException {
		TMLog.ed(UIMovie.class, "setMovieSource");
		if (ReaderApplication.appType == Publication.Type.magazine) {
			AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + url);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} else {
			player.setDataSource(FileLocator.getPathForUrl(url).toString());
		}
	}

	/**
	 * A controls bar: a play/pause button and a seek bar. The caller places it at the bottom of
	 * the movie.
	 */
	static RelativeLayout createControls(Context context, final MediaPlayer player) {
		TMLog.ed(UIMovie.class, "createControls");
		RelativeLayout controls = new RelativeLayout(context);
		controls.setTag(CONTROLS_TAG);
		controls.setBackgroundColor(0x99000000);

		final ImageView playPause = new ImageView(context);
		playPause.setImageResource(android.R.drawable.ic_media_pause);
		playPause.setId(android.R.id.button1);
		playPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TMLog.ed(getClass(), "onClick");
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.start();
				}
				playPause.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			}
		});
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(UINestedMovie.MOVIE_CONTROLS_HEIGHT, UINestedMovie.MOVIE_CONTROLS_HEIGHT);
		controls.addView(playPause, buttonParams);

		SeekBar seekBar = new SeekBar(context);
		seekBar.setId(android.R.id.progress);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser) {
					player.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		RelativeLayout.LayoutParams seekParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		seekParams.addRule(RelativeLayout.RIGHT_OF, android.R.id.button1);
		controls.addView(seekBar, seekParams);
		return controls;
	}

	/** Shows the player's state and position on a bar made by createControls. */
	static void updateControls(RelativeLayout controls, MediaPlayer player, boolean prepared) {
		if (controls == null || player == null || !prepared) return;
		boolean playing = player.isPlaying();
		((ImageView) controls.findViewById(android.R.id.button1)).setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		SeekBar seekBar = (SeekBar) controls.findViewById(android.R.id.progress);
		seekBar.setMax(player.getDuration());
		seekBar.setProgress(player.getCurrentPosition());
	}

	/** Moves the bar's progress while it shows and hides it when the time is up. */
	private static CountDownTimer createControlsTimer(final RelativeLayout controls, final MediaPlayer player) {
		return new CountDownTimer(CONTROLS_VISIBLE_MS, CONTROLS_TICK_MS) {
			@Override
			public void onTick(long millisUntilFinished) {
				updateControls(controls, player, player == mMediaPlayer && mPrepared);
			}

			@Override
			public void onFinish() {
				controls.setVisibility(View.INVISIBLE);
			}
		};
	}

	private static void trackAnalytics(Movie m) {
		TMLog.ed(UIMovie.class, "trackAnalytics");
		String analyticsName = m.getAnalyticsName();
		// An empty analytics name falls back to the movie id.
		String[] labels = {"movie", (analyticsName == null || analyticsName.equals("")) ? Integer.toString(m.getId()) : analyticsName};
		Analytics.trackPageView(false, labels);
	}
}
