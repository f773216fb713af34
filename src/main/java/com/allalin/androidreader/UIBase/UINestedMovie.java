package com.allalin.androidreader.UIBase;

import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Scrollable;

import java.io.IOException;

/**
 * Plays the movies inside a scrollable. One shared player and one TextureView (tagged
 * nestedmovietag) serve them all: UINestedScrollable moves the view to the tapped movie's place
 * and initMovieControls loads that movie. Its statics are separate from UIMovie's.
 */
public class UINestedMovie {

	public enum MovieLayoutType { SCROLLABLE }

	public static final Object nestedmovietag = "nestedmovie";
	public static final int MOVIE_CONTROLS_HEIGHT = (int) (40 * Resources.getSystem().getDisplayMetrics().density);

	public static RelativeLayout videocontrols;
	public static Movie currentMovie = new Movie();
	public static MediaPlayer mMediaPlayer;
	public static CountDownTimer timer;

	/** The TextureView that shows the player; a moved view gets a new surface. */
	private static TextureView mVideoView;
	/** TMBuilder.stopTimer resets the player and currentMovie; the loaded movie is then no longer current. */
	private static Movie mLoadedMovie;
	private static boolean mPrepared;

	/**
	 * The view the scrollable movies are shown in, with no parent yet. The movie starts playing
	 * from initMovieControls.
	 */
	public TextureView createdScaleableMovie(TwixlReaderAndroidActivity activity, Movie movie, MovieLayoutType type, int x, int y) {
		TMLog.ed(getClass(), "createdScaleableMovie");
		final TextureView textureView = new TextureView(activity);
		textureView.setTag(nestedmovietag);
		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				if (textureView == mVideoView && mMediaPlayer != null) {
					mMediaPlayer.setSurface(new Surface(surface));
				}
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				if (textureView == mVideoView && mMediaPlayer != null) {
					mMediaPlayer.setSurface(null);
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
		mVideoView = textureView;
		currentMovie = movie;
		return textureView;
	}

	/**
	 * Loads the movie into the shared player and starts it, and returns its controls bar (also
	 * kept in videocontrols). A movie without controls gets an empty bar. The timer hides the bar
	 * once it runs out.
	 */
	public RelativeLayout initMovieControls(TwixlReaderAndroidActivity activity, Movie movie, Scrollable s) {
		TMLog.ed(getClass(), "initMovieControls");
		if (timer != null) {
			timer.cancel();
		}
		playMovie(movie);

		final RelativeLayout controls;
		if (movie.isShowControls()) {
			controls = UIMovie.createControls(activity, mMediaPlayer);
		} else {
			controls = new RelativeLayout(activity);
		}
		timer = new CountDownTimer(UIMovie.CONTROLS_VISIBLE_MS, UIMovie.CONTROLS_TICK_MS) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (controls.getChildCount() > 0) {
					UIMovie.updateControls(controls, mMediaPlayer, mPrepared && mLoadedMovie == currentMovie);
				}
			}

			@Override
			public void onFinish() {
				controls.setVisibility(View.INVISIBLE);
			}
		};
		videocontrols = controls;
		return controls;
	}

	private static void playMovie(Movie movie) {
		TMLog.ed(UINestedMovie.class, "playMovie");
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		} else {
			mMediaPlayer.reset();
		}
		mPrepared = false;
		mLoadedMovie = movie;
		try {
			UIMovie.setMovieSource(mMediaPlayer, movie.getUrl());
		} catch (IOException e) {
			TMLog.e(UINestedMovie.class, "Could not open movie " + movie.getUrl(), e);
			return;
		}
		mMediaPlayer.setLooping(movie.isLoop());
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				TMLog.ed(getClass(), "onPrepared");
				mPrepared = true;
				mp.start();
			}
		});
		if (mVideoView != null && mVideoView.getSurfaceTexture() != null) {
			mMediaPlayer.setSurface(new Surface(mVideoView.getSurfaceTexture()));
		}
		mMediaPlayer.prepareAsync();
	}
}
