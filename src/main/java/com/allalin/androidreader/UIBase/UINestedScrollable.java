/*
 * Builds a pannable ScrollableView inside the current article's ScrollView, fills it with the
 * scrollable's content image, and handles taps on the elements placed in it.
 * createDynamicScrollable creates the view and loads the image through addContentToScrollable. Its
 * touch listener lets the outer ScrollView intercept events only when the inner view reports
 * hitting a border, and it finishes by starting autoplay media. tapCheckScrollable runs the
 * action, weblink, pagelink, movie and sound checks in that order; each check sets the static
 * interactionTriggerAfterTap flag on a hit, and when none hits the top bar is toggled. Nested
 * movies share static state in UINestedMovie (currentMovie, videocontrols, timer): one TextureView
 * tagged nestedmovietag is moved onto "Placeholder"+id containers, with its controls laid along
 * the movie's bottom edge.
 */
package com.allalin.androidreader.UIBase;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Weblink;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UINestedScrollable extends TMBaseUI {
	
	public static String TAG = "com.allalin.androidreader.UIBase.UINestedScrollable";

	/**
	 * Static, so all scrollables share it: tapCheckScrollable clears it, any check that handles
	 * the tap sets it, and it is read at the end to decide whether to toggle the top bar.
	 */
	private static boolean interactionTriggerAfterTap = false;
	/**
	 * Layout of a fullscreen movie started by a tap on a nested movie; removeFullScreenVideo
	 * detaches it from its parent.
	 */
	public static RelativeLayout fullscreenMovieLayout;
	

	public static void createDynamicScrollable(final TwixlReaderAndroidActivity activity, final Scrollable s) {
		TMLog.ed (UINestedScrollable.class, "createDynamicScrollable");
		// The article's outer ScrollView, whose right to intercept touches is switched by the
		// listener below.
		final ScrollView sv = TMBuilder.getScrollView(ReaderApplication.currentArticle);
		RelativeLayout interactiveLayoutContainer = getInteractiveContainter();

		// Scale at which the whole content is visible; it is handed to ScrollableView and also
		// sizes the image and the movie positions.
		float defaultScale = s.getFullVisibleScale();
		final ScrollableView advancedScrollable = new ScrollableView(activity, null, 0);
		advancedScrollable.setScrollable(s, activity, defaultScale);
		advancedScrollable.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TMLog.ed (getClass(), "setOnTouchListener");
				// Interception is blocked before forwarding, so the outer ScrollView cannot take
				// this event while the inner view pans.
				sv.requestDisallowInterceptTouchEvent(true);
				// onTouchEvent reports whether panning reached a border; in that case interception
				// is allowed again and the outer ScrollView scrolls the page instead.
				boolean hitTheBorder = advancedScrollable.onTouchEvent(event);
				// In case of moving the box, pass over the action so the scrollview doesnt get it
				sv.requestDisallowInterceptTouchEvent(!hitTheBorder);	

				// Every event is consumed here, so the inner view only receives events through the
				// explicit forwarding above.
				return true;
			}
		});
		
		RelativeLayout childContainer = new RelativeLayout(activity);
		RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(s.getScaledContentW(), s.getScaledContentH());
		lp_ivBackground.setMargins(0, 0, 0, 0);
		// tapCheckScrollable finds this container again by this tag, and movies and placeholders
		// are added to it.
		childContainer.setTag("scrollablecontainer");
		childContainer.setLayoutParams(lp_ivBackground);

		addContentToScrollable(activity, s, childContainer, defaultScale);
		advancedScrollable.setLayoutParams(s.getAboveZeroLayoutParams());
		advancedScrollable.addView(childContainer);
		
		// Initialize the movement restrictions
		advancedScrollable.checkForBorderMove(0, 0);
		advancedScrollable.invalidate();
		interactiveLayoutContainer.addView(advancedScrollable);

		// Audio and Video
		checkScrollableAutoplay(activity, s, childContainer, defaultScale); 
	}
	

	/**
	 * On IOException, or when decoding fails, the bitmap stays null and nothing is added to the
	 * container.
	 */
	private static void addContentToScrollable(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout childContainer, float scale) {
		TMLog.ed (UINestedScrollable.class, "addContentToScrollable");
		
		// Get file
		InputStream fis;
		Bitmap b = null;
		try {
			if(ReaderApplication.appType == Publication.Type.magazine){
				
				AssetManager assetManager = ReaderApplication.getAppContext().getAssets();
				// Magazine apps read the image from bundled assets under "magazine/"; other app
				// types read the file that FileLocator maps the URL to.
				fis =  assetManager.open("magazine/" +s.getFile());
			} else {
				fis = new FileInputStream(FileLocator.getPathForUrl(s.getFile()));
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inMutable = true;
			b = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(b != null){
			int scaledWidth = s.getScaledContentW();
			int scaledHeight = s.getScaledContentH();
			// The decoded bitmap is first resized to the content's scaled pixel size, whatever its
			// original size.
			b = Bitmap.createScaledBitmap(b, scaledWidth, scaledHeight, true);
			// If both sides are at most 2048, a single ImageView holds the bitmap with a layout of
			// size times scale; for example 1000 by 800 at scale 0.5 gives 500 by 400. Otherwise
			// the views that Scrollable.superglue returns are added straight to the container.
			if (scaledWidth <= 2048 && scaledHeight <= 2048){
				RelativeLayout.LayoutParams lp_ivBackground =
						new RelativeLayout.LayoutParams((int)(scaledWidth * scale), (int)(scaledHeight * scale));
				lp_ivBackground.setMargins(0, 0, 0, 0);	
				ImageView ivbackground = new ImageView(activity);
				ivbackground.setImageBitmap(b);
				childContainer.addView(ivbackground, lp_ivBackground);
			} else {
				RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
				lp_ivBackground.setMargins(0, 0, 0, 0);
				
				RelativeLayout bigImage = new RelativeLayout(activity);
			    bigImage.setLayoutParams(lp_ivBackground);
			    
			    ArrayList<View> bigviews = Scrollable.superglue(activity, b, s, scale);
			    
				for(View view : bigviews){
					childContainer.addView(view);
				}
			}
		}
		
	}
	
	/**
	 * Sounds marked auto are started at once; autoplay movies are loaded into the container, and
	 * every other movie gets an empty placeholder so that a later tap can find it.
	 */
	public static void checkScrollableAutoplay(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout childContainer, float defaultScale){
		TMLog.ed (UINestedScrollable.class, "checkScrollableAutoplay");
		
		// Run through sounds
		for(int j = 0; j < s.getSounds().size(); j++) {
			Sound sound = s.getSounds().get(j);
			
			if (sound.isAuto()) {
				UISound.createAudio(activity, sound);
			}
		}
	
		// run through movies
		for(int j = 0; j < s.getMovies().size(); j++) {
			Movie autoplaymovie = s.getMovies().get(j);
			
			if (autoplaymovie.isAutoplay()) {
				loadNestedMovie(activity, s, childContainer, autoplaymovie, defaultScale);
			} else {
				addNestedMoviePlaceholder(activity, childContainer, autoplaymovie, defaultScale);
			}
		}
	}
	
	/**
	 * A nested movie's place in the content, where taps find it: the content image is drawn at the
	 * scrollable scale times ReaderApplication.scale, at no offset. Example: x 100, scale 0.5, app
	 * scale 2 gives a margin of 100.
	 */
	private static RelativeLayout.LayoutParams nestedMovieParams(Movie autoplaymovie, float scrollableScale) {
		TMLog.ed (UINestedScrollable.class, "nestedMovieParams");
		int videoH = (int)Math.round(autoplaymovie.getH() * scrollableScale * ReaderApplication.scale);
		int videoW = (int)Math.round(autoplaymovie.getW() * scrollableScale * ReaderApplication.scale);
		int marginX = (int)Math.round(autoplaymovie.getX() * scrollableScale * ReaderApplication.scale);
		int marginY = (int)Math.round(autoplaymovie.getY() * scrollableScale * ReaderApplication.scale);
		
		RelativeLayout.LayoutParams lpnested = new RelativeLayout.LayoutParams(videoW, videoH);
		lpnested.setMargins(marginX, marginY, 0, 0);
		return lpnested;
	}

	/**
	 * The placeholder is an empty view tagged "Placeholder" plus the movie id; checkForMovies
	 * looks it up by that tag to know where the movie belongs.
	 */
	private static void addNestedMoviePlaceholder(TwixlReaderAndroidActivity activity, RelativeLayout childContainer, Movie autoplaymovie, float scrollableScale) {
		TMLog.ed (UINestedScrollable.class, "addNestedMoviePlaceholder");

		RelativeLayout placeholder = new RelativeLayout(activity);
		placeholder.setTag("Placeholder"+autoplaymovie.getId());
		childContainer.addView(placeholder, nestedMovieParams(autoplaymovie, scrollableScale));
	}

	private static void loadNestedMovie(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout childContainer, Movie autoplaymovie, float scrollableScale) {
		TMLog.ed (UINestedScrollable.class, "loadNestedMovie");

		// placed as a placeholder is, so the movie shows where a tap finds it
		RelativeLayout.LayoutParams lpnested = nestedMovieParams(autoplaymovie, scrollableScale);

		// Only when this movie is not already current is the previous nested TextureView released
		// and replaced and new controls added; either way the controls timer is restarted.
		if (UINestedMovie.currentMovie != autoplaymovie) {
			removePreviousMovies(childContainer);
			UINestedMovie uimovie = new UINestedMovie();
			TextureView scaleablemovie = uimovie.createdScaleableMovie(activity, autoplaymovie, UINestedMovie.MovieLayoutType.SCROLLABLE, 0, 0);
			childContainer.addView(scaleablemovie,lpnested);
			
			// Add video controls
			RelativeLayout movieControls = uimovie.initMovieControls(activity, autoplaymovie, s);
			addMovieControlsToContainer(movieControls, childContainer, autoplaymovie, lpnested);
		}
		// Shows the shared controls and restarts their hide timer, if any controls exist.
		startControlsTimer();
	}

	/**
	 * For each movie whose area contains the tap, the single nested TextureView is reused, or
	 * created if none exists, and moved to that movie's placeholder; a new placeholder is left
	 * where the previous current movie was.
	 */
	private static void checkForMovies(TwixlReaderAndroidActivity activity, Scrollable scrollable, int x, int y, RelativeLayout childContainer) {
		TMLog.ed (UINestedScrollable.class, "checkForMovies");

		for(int j = 0; j < scrollable.getMovies().size(); j++) {
			Movie movie = scrollable.getMovies().get(j);
			TMLog.d (UINestedScrollable.class, "Run over movies " + movie.getId());

			// Add the movie to the scrollable
			if(Util.tapAreaCheck(x, y, movie.getX(), movie.getY(), movie.getH(), movie.getW())){
				
				RelativeLayout newMovie = (RelativeLayout) childContainer.findViewWithTag("Placeholder"+movie.getId());
    			// A hit movie without a placeholder ends the loop, so no later movies are checked.
    			if(newMovie == null) break;
				
				// Tapping the movie that is already current skips this block and only restarts the
				// controls timer and marks the tap as handled.
				if(movie.getId() != UINestedMovie.currentMovie.getId()){
					
					TextureView t = (TextureView) childContainer.findViewWithTag(UINestedMovie.nestedmovietag);
						
					// Put a placeholder back where the current movie was
					if(UINestedMovie.currentMovie != null && UINestedMovie.currentMovie.getId() != -1 && t != null){
						RelativeLayout placeholder = new RelativeLayout(activity);
						
						placeholder.setTag("Placeholder"+UINestedMovie.currentMovie.getId());
						childContainer.addView(placeholder, t.getLayoutParams());
					}

					// Add new
					UINestedMovie uimovie = new UINestedMovie();
					if(t == null){
						t = uimovie.createdScaleableMovie(activity, movie, UINestedMovie.MovieLayoutType.SCROLLABLE, 0, 0);
					} 
					TMLog.d (UINestedScrollable.class, "Before remove add");
					// currentMovie is set before the fullscreen branch, so another tap on the same
					// movie does not reopen it until removeFullScreenVideo replaces currentMovie.
					UINestedMovie.currentMovie = movie;
					
					// Fullscreen movies are shown in a separate layout over the interactive
					// container; the early return skips the controls timer and any remaining
					// movies.
					if (movie.isPlayFullscreen()) {
						RelativeLayout interactiveContainter = getInteractiveContainter();
						UIMovie uiMovie = new UIMovie();
						fullscreenMovieLayout = uiMovie.createMovie(activity, movie, UIMovie.MovieLayoutType.SCROLLABLE, 0, 0, interactiveContainter);
						interactionTriggerAfterTap = true;
						return;
					}
					
					// The TextureView takes the placeholder's exact layout, then is removed and
					// added again so it sits last among the children and draws above the
					// placeholder.
					t.setLayoutParams(newMovie.getLayoutParams());
					childContainer.removeView(t);
					childContainer.addView(t);
					TMLog.d (UINestedScrollable.class, "After remove add");
					// The controls are kept in the shared UINestedMovie.videocontrols so that
					// startControlsTimer can show them and restart their timer.
					UINestedMovie.videocontrols = uimovie.initMovieControls(activity, movie, scrollable);
					UINestedMovie.videocontrols.bringToFront();

					addMovieControlsToContainer(UINestedMovie.videocontrols, childContainer, movie, (RelativeLayout.LayoutParams) newMovie.getLayoutParams());
					TMLog.d (UINestedScrollable.class, "Ending the checkForMovies");
				}

				startControlsTimer();
				interactionTriggerAfterTap = true;
			}
		}
	}

	/**
	 * The controls are as wide as the movie and their top margin is moved down by the movie's
	 * scaled height minus the controls height, so both bottom edges line up; for example, top
	 * margin 100, scaled height 300 and a controls height of 40 give a top margin of 360.
	 */
	private static void addMovieControlsToContainer(RelativeLayout movieControls, RelativeLayout childContainer, Movie movie, RelativeLayout.LayoutParams lpnested){
		TMLog.ed (UINestedScrollable.class, "addMovieControlstoContainer");
		// Remove the movie controls from their previous parent
		if(movieControls.getParent() != null){
			((RelativeLayout)movieControls.getParent()).removeView(movieControls);
		}
		
		// Add it at the bottom of the movie's position
		RelativeLayout.LayoutParams movieControlsLayoutParams = new RelativeLayout.LayoutParams(lpnested.width, UINestedMovie.MOVIE_CONTROLS_HEIGHT);		
		
		int movieControlsHeightOffset = movie.getScaledH() - UINestedMovie.MOVIE_CONTROLS_HEIGHT;
		
		movieControlsLayoutParams.setMargins(lpnested.leftMargin, lpnested.topMargin + movieControlsHeightOffset, lpnested.rightMargin, lpnested.bottomMargin);

		// addView rejects a view that still has a parent, which is why the controls were detached
		// above.
		childContainer.addView(movieControls, movieControlsLayoutParams);
	}
	
	private static void startControlsTimer(){
		TMLog.ed (UINestedScrollable.class, "startControlsTimer");
		if(UINestedMovie.videocontrols != null){
			TMLog.d (UINestedScrollable.class, "Show movie indicator bar");
			UINestedMovie.videocontrols.setVisibility(View.VISIBLE);
			
			// Start timer again
			UINestedMovie.timer.cancel();
			UINestedMovie.timer.start();
		}
	}
	
	/**
	 * The view found by the nested-movie tag is cast to TextureView; its SurfaceTexture is
	 * released before the view is removed.
	 */
	public static void removePreviousMovies(RelativeLayout childContainer) {
		TMLog.ed (UINestedScrollable.class, "removePreviousMovies");
		View v = childContainer.findViewWithTag(UINestedMovie.nestedmovietag);
		if(v != null){
			TextureView tv =(TextureView)v;
			if(tv.getSurfaceTexture() != null) tv.getSurfaceTexture().release();
			childContainer.removeView(v);
		}
	}

	/**
	 * Every check runs even after an earlier one hits, so one tap can trigger several overlapping
	 * elements.
	 */
	public static void tapCheckScrollable(TwixlReaderAndroidActivity activity, Scrollable s, ScrollableView ivt, int x, int y) {
		TMLog.ed (UINestedScrollable.class, "tapCheckScrollable");

		TMLog.d (UINestedScrollable.class, "Tapcheck " + x + " en " + y);
		// This is the container created in createDynamicScrollable, found through its
		// "scrollablecontainer" tag.
		RelativeLayout advancedScrollable = (RelativeLayout) ivt.findViewWithTag("scrollablecontainer");
		// The flag is cleared before the checks, so only hits from this tap count.
		interactionTriggerAfterTap = false;

		// Action
		checkForActions(activity, s, x, y);

		// Weblink
		checkForWeblinks(activity, s, x, y);

		// Page
		checkForPagelinks(activity, s, x, y);

		// Nested movie
		checkForMovies(activity, s, x, y, advancedScrollable);

		// Sounds
		checkForSounds(activity, s, x, y);

		if(interactionTriggerAfterTap == false){
			// No interactive element was hit, so we toggle the topbar
			if(ReaderApplication.readeractivity != null){
				ReaderApplication.readeractivity.toggleTopbar();
			}
		}
	}

	private static void checkForActions(TwixlReaderAndroidActivity activity, Scrollable scrollable, int x, int y) {
		TMLog.ed (UINestedScrollable.class, "checkForActions");

		for(int j = 0; j < scrollable.getActions().size(); j++) {
			Action action = scrollable.getActions().get(j);

			if(Util.tapAreaCheck(x, y, action.getX(), action.getY(), action.getH(), action.getW())){

				UIAction.doAction(activity, action, scrollable);
				interactionTriggerAfterTap = true;
			}
		}
	}

	private static void checkForSounds(TwixlReaderAndroidActivity activity,
			Scrollable s, int x, int y) {
		TMLog.ed (UINestedScrollable.class, "checkForSounds");

		for(int j = 0; j < s.getSounds().size(); j++) {
			Sound sound = s.getSounds().get(j);

			// Check if tap area is inside the sound
			if(Util.tapAreaCheck(x, y, sound.getX(), sound.getY(), sound.getH(), sound.getW())){
				TMLog.d (UINestedScrollable.class, "Found audio");
				UISound.createAudio(activity, sound);
				interactionTriggerAfterTap = true;
			}
		}
	}

	private static void checkForPagelinks(TwixlReaderAndroidActivity activity, Scrollable s, int x, int y) {
		TMLog.ed (UINestedScrollable.class, "checkForPagelinks");

		// run through pagelinks
		for(int j = 0; j < s.getPagelinks().size(); j++) {
			Pagelink l = s.getPagelinks().get(j);

			// Check if tap area is inside the pagelink
			if(Util.tapAreaCheck(x, y, l.getX(), l.getY(), l.getH(), l.getW())){
				TMLog.d (UINestedScrollable.class, "Found pagelink");

				activity.doPagelink(l);
				interactionTriggerAfterTap = true;
			}
		}
	}

	private static void checkForWeblinks(TwixlReaderAndroidActivity activity, Scrollable s, int x, int y) {
		TMLog.ed (UINestedScrollable.class, "checkForWeblinks");

		// run through weblink
		for(int j = 0; j < s.getWeblinks().size(); j++) {
			Weblink wl = s.getWeblinks().get(j);

			// Check if tap area is inside the weblink
			if(Util.tapAreaCheck(x, y, wl.getX(), wl.getY(), wl.getH(), wl.getW())){
				TMLog.d (UINestedScrollable.class, "Found weblink");

				UIWeblink.doWeblink(activity, wl.getUrl());
				interactionTriggerAfterTap = true;
			}
		}
	}

	/**
	 * Returns true whenever a fullscreen layout is held, even one that no longer has a parent.
	 * Setting currentMovie to a new Movie makes the next tap on that movie count as a change of
	 * movie.
	 */
	public static boolean removeFullScreenVideo() {
		TMLog.ed (UINestedScrollable.class, "removeFullscreenVideo");

		boolean removed = false;
		if (fullscreenMovieLayout != null) {
			ViewManager videoParentView = (ViewManager) fullscreenMovieLayout.getParent();
			if (videoParentView != null) {
				videoParentView.removeView(fullscreenMovieLayout);
				UINestedMovie.currentMovie = new Movie();
			}
			removed = true;
		}
		return removed;
	}
}
