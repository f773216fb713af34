/*
 * Runs the actions attached to a tapped button, choosing handlers by comparing the action's widget
 * kind against the movie, sound, slideshow, page link and web link constants in turn. Movie
 * actions, page links and sound plays first call the builder's stopTimer, which cancels media
 * timers, releases the audio stream and unloads webviews. The handlers then work on shared static
 * players in UIMovie and UISound, and on tags kept on each slideshow ViewFlipper: its Multistate,
 * current slide index and current view. Afterwards, every action except a web link hands its url
 * to TpLinkUtil.tpLinkDetect.
 */
package com.allalin.androidreader.UIBase;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.MediaHolder;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.util.TpLinkUtil;

import java.util.ArrayList;

public class UIAction extends TMBaseUI {

	/**
	 * After a button is clicked 1 or more actions can be executed
	 * this method checks if any actions should be executed by checking the a.getActionWidget
	 * :param: TwixlReaderAndroidActivity activity
	 * :param: Action a
	 * :param: MediaHolder ms
	 * 
	 */
	public static void doAction(TwixlReaderAndroidActivity activity, Action a, MediaHolder ms){
		TMLog.ed(UIAction.class, "doAction");
		
		// Movie and sound actions need a MediaHolder to look up their media; with a null holder
		// they are skipped, but the url check at the end still runs.
		if(a.getActionWidget().equals(Action.MOVIE) && ms != null) {
			activity.getBuilder().stopTimer();
			checkForMovies(activity, a, ms);
		}
		
		if(a.getActionWidget().equals(Action.SOUND) && ms != null) {
			// Only PLAY stops other media first; pause, resume and stop must act on the stream
			// already playing, which stopTimer would release and replace.
			if(a.getOption().equals(Sound.PLAY)) activity.getBuilder().stopTimer();
			ArrayList<Sound> sounds = ms.getSounds();
			checkForSounds(activity, a, sounds);
		}
		
		if(a.getActionWidget().equals(Action.SLIDESHOW)) {
			checkForSlideshows(activity, a);
		}
		
		if(a.getActionWidget().equals(Action.PAGELINK)) {
			activity.getBuilder().stopTimer();
			checkForPagelinks(activity, a);
		}
		
		if(a.getActionWidget().equals(Action.WEBLINK)) {
			checkForWeblinks(activity, a);
		}
		
		// Runs for every action but a weblink, whose url UIWeblink.doWeblink gave to TpLinkUtil already.
		if(!a.getActionWidget().equals(Action.WEBLINK)) {
			TpLinkUtil.tpLinkDetect(activity, a.getUrl());
		}
	}

	@SuppressWarnings("deprecation")
	private static void checkForMovies(TwixlReaderAndroidActivity activity, Action a, MediaHolder ms){
		TMLog.ed(UIAction.class, "checkForMovies");
		// The action's movie id is cast to int and made a string so it can be compared with the
		// tag on the current videoview; an id of 3 becomes "3".
		String movieid = (int) a.getMovie() + "";
		// the same videoview is running
		if(	(UIMovie.videoview != null)
			&& movieid.equals(UIMovie.videoview.getTag().toString())){
			
			if(a.getOption().equals(Movie.PAUSE)){
				UIMovie.mMediaPlayer.pause();
			}
			
			if(a.getOption().equals(Movie.STOP)){
				// STOP either rewinds the movie to its start while paused or, when it should
				// return to its poster frame, removes its container from the layout and clears
				// videoview, so the next movie action takes the else branch.
				if(!UIMovie.currentMovie.isReturnToPosterFrame()){
					UIMovie.mMediaPlayer.pause();
					UIMovie.mMediaPlayer.seekTo(0);
				} else {
					//remove movie from view
					UIMovie.currentMovie = new Movie();
					((RelativeLayout) UIMovie.videoview.getParent().getParent()).removeView(UIMovie.globalmoviecontainer);
					UIMovie.videoview = null;				
				}					
			}
									
			if(a.getOption().equals(Movie.RESUME)){
				UIMovie.mMediaPlayer.start();
			}
			
			// Replay the movie
			if(a.getOption().equals(Movie.PLAY) || a.getOption().equals(Movie.START)){
				ArrayList<Movie> movies = ms.getMovies();
				// Every movie in the holder whose id matches the action gets a new UIMovie in the
				// interactive container; currentMovie is reset on each pass.
				for(int i = 0; i < movies.size(); i++){
					UIMovie.currentMovie = new Movie(); // create default movie holder
					Movie mcheck = movies.get(i);
					if(mcheck.getId() == a.getMovie()){
						RelativeLayout interactiveContainter  = TMBaseUI.getInteractiveContainter();
						UIMovie uimovie = new UIMovie();
						uimovie.createMovie(activity, mcheck, UIMovie.MovieLayoutType.VANILLA, -1 , -1, interactiveContainter );
					}
				}			
			}

		} else {
			// a different videoview is running
			if(a.getOption().equals(Movie.PLAY) || a.getOption().equals(Movie.START)){
				ArrayList<Movie> movies = ms.getMovies();
				for(int i = 0; i < movies.size(); i++){
					Movie mcheck = movies.get(i);
					if(mcheck.getId() == a.getMovie()){
						RelativeLayout interactiveContainter  = TMBaseUI.getInteractiveContainter();
						UIMovie uimovie = new UIMovie();
						uimovie.createMovie(activity, mcheck, UIMovie.MovieLayoutType.VANILLA, -1 , -1, interactiveContainter );
					}
				}	
			}			
		}
	}
	
	public static void checkForSlideshows(TwixlReaderAndroidActivity activity, Action a){
		TMLog.ed(UIAction.class, "checkForSlideshows");
		RelativeLayout interactiveContainer = TMBaseUI.getInteractiveContainter();
		ViewFlipper vf = null;
		
		// The defaults "-1" and "-2" never match, so only a ViewFlipper child whose numeric id, as
		// a string, equals the slideshow name is chosen; id 57 matches slideshow "57".
		for(int j=0; j < interactiveContainer.getChildCount(); j++){
			String x = "-1";
			String y = "-2";
			if(interactiveContainer.getChildAt(j).getClass().equals(ViewFlipper.class)){
				x = String.valueOf(interactiveContainer.getChildAt(j).getId());
			}
			if(a.getSlideshow() != null){
				y = a.getSlideshow();
			}
			if(x.equals(y)){
				vf = (ViewFlipper) interactiveContainer.getChildAt(j);
				break;
			}
		}
		
		if(vf!=null){	
			if(a.getOption().equals(Multistate.GO_TO_STATE)){
				
				String mSlide = a.getSlide();
				int initialslide = 0;
				
				// These tags hold the Multistate and the index of the slide now shown, and this
				// method updates the index before switching images.
				Multistate ms = (Multistate) vf.getTag(UIMultistate.rMultistate);
		
				int currentSlideIndex = (Integer) vf.getTag(UIMultistate.currentslide);
				State currentState = ms.getStates().get(currentSlideIndex);
				
				// States are matched by name ignoring case; with no match the first state, index
				// 0, is used.
				for(int i = 0; i < ms.getStates().size(); i++){
					State s = ms.getStates().get(i);
					if(s.getName().equalsIgnoreCase(mSlide)){
						initialslide = i;
						break;
					}
				}

				vf.setTag(UIMultistate.currentslide, initialslide);
				
				final ImageView ivzero = (ImageView) vf.findViewById(UIMultistate.zero);
				final ImageView ivone = (ImageView) vf.findViewById(UIMultistate.one);
				State newVisibleState = ms.getStates().get((Integer)vf.getTag(UIMultistate.currentslide));
				
				// Animation case
				if(!ms.getTransitionStyle().equals("none")){
					// Called only when the transition style is not "none".
					UIMultistate.disableViewflipperOnAnimation(vf, ms);
				}
				
				// The flipper has two image containers, zero and one; a target at index 0 goes
				// straight onto zero, any other target is shown by flipping from zero to one.
				vf.setDisplayedChild(0);	
				if(initialslide == 0){ // put the image on the zero container
					setAnimationToViewFlipper(vf, ms);
					vf.setTag(UIMultistate.currentview, 0);
					ivzero.setImageDrawable(newVisibleState.getImage());
					ivzero.setTag(newVisibleState.getFile());					
				} else {
					
					// The current image is copied onto the zero container so the flip to container
					// one animates from what was visible; going from state 2 to state 4 puts state
					// 2 on zero and state 4 on one.
					ivzero.setImageDrawable(currentState.getImage());
					ivzero.setTag(currentState.getFile());		
					
					if(vf.getDisplayedChild() != 0){
						vf.showPrevious();
					}
					// put the image on the one container
					setAnimationToViewFlipper(vf, ms);
					ivone.setImageDrawable(newVisibleState.getImage());
					ivone.setTag(newVisibleState.getFile());
					
					vf.setDisplayedChild(1);
					vf.setTag(UIMultistate.currentview, 1);
				}
		
				// move the indicator to the new state
				UIMultistate.moveMultistateIndicator(ms, vf, initialslide);
				
			} // end of go to state
			
			if(a.getOption().equals(Multistate.GO_TO_NEXT_STATE)){
				// Next and previous moves are left to UIMultistate, which reads the Multistate
				// from the same tag.
				UIMultistate.nextMultistateState((Multistate) vf.getTag(UIMultistate.rMultistate), a, vf, true, false, true);
			}
			
			if(a.getOption().equals(Multistate.GO_TO_PREVIOUS_STATE)) {
				UIMultistate.previousMultistateState((Multistate) vf.getTag(UIMultistate.rMultistate), a, vf, false);
			}
			
		}
		
	}
	
	private static void setAnimationToViewFlipper(ViewFlipper viewFlipper, Multistate multistate){
		TMLog.ed(UIAction.class, "setAnimationToViewFlipper");
		viewFlipper.setInAnimation( UIMultistate.getAnimation(multistate.getTransitionStyle(), true, multistate, false, false) );
		viewFlipper.setOutAnimation( UIMultistate.getAnimation(multistate.getTransitionStyle(), false, multistate, false, false) );
	}
	
	private static void checkForSounds(TwixlReaderAndroidActivity activity, Action a, ArrayList<Sound> sounds){
		TMLog.ed(UIAction.class, "checkForSounds");
		// Check if sound matches...
		for(int i = 0; i < sounds.size(); i++){
			Sound s = sounds.get(i);
			
			// Sound options only run when the holder has a sound with the action's id; PLAY builds
			// a new stream, the other options act on the shared audiostream whatever it plays and
			// do nothing when it is null.
			if(s.getId() == a.getSound()){
				if(a.getOption().equals(Sound.PLAY)){
					UISound.createAudio(activity, s);
				}	
				
				if(a.getOption().equals(Sound.PAUSE)){
					if(UISound.audiostream != null){			
						UISound.audiostream.pause();
					}
				}
				
				if(a.getOption().equals(Sound.RESUME)){
					if(UISound.audiostream != null){
						UISound.audiostream.start();
					}
				}
				
				if(a.getOption().equals(Sound.STOP)){
					if(UISound.audiostream != null){
						UISound.audiostream.stop();
					}
				}
				
				// PLAY_RESUME toggles: a playing stream is paused, a paused or stopped one is
				// started.
				if(a.getOption().equals(Sound.PLAY_RESUME)){
					if(UISound.audiostream != null){
						if(UISound.audiostream.isPlaying()){
							UISound.audiostream.pause();
						} else {
							UISound.audiostream.start();
						}
					}
				}
				
			}
		}
	}
	

	private static void checkForPagelinks(TwixlReaderAndroidActivity activity, Action a){
		TMLog.ed(UIAction.class, "checkForPagelinks");
		Pagelink.checkForTpPagelink(activity, "tp-pagelink://" + a.getArticle() + "/" + a.getPage());
	}
	
	private static void checkForWeblinks(TwixlReaderAndroidActivity activity, Action a){
		TMLog.ed(UIAction.class, "checkForWeblinks");
		UIWeblink.doWeblink(activity, a.getUrl());
	}	
}
