package com.allalin.androidreader.UIBase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Weboverlay;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.PublicationUtil;

import java.lang.reflect.Method;

public class TMBuilder {
	
	private static int DEFAULT_SYSTEMBAR_HEIGHT = 48; 
	private static int IPAD_STATUSBAR_HEIGHT = 20; 
			
	/* Keeps the movie created by createMovie. */
	public UIMovie mUIMovie;

	public static int xmlWidth, xmlHeight;
		
	/* Set the xml dimensions */
	public static void setDimensions(int w, int h){
		xmlWidth = w;
		xmlHeight = h;		
	}
		
	/* Calculate the scale and the offsets used to draw the page. */
	public static void calcuteScaleAndOffset(){
		TMLog.ed(TMBuilder.class, "calcuteScaleAndOffset");
		calculateScale();
		
		if(TwixlReaderAndroidActivity.isPortrait){
			// Portrait the device view positioned vertically.
			calculateOffSetPortrait();
		} else {
			// Landscape view the device is held horizontally.
			calculateOffSetLandscape();
		}
	}
	
	/* Calculate the scale that makes the xml fit the screen */
	private static void calculateScale(){
		TMLog.ed(TMBuilder.class, "calculateScale");		
		boolean showStatusBar = TwixlReaderAndroidActivity.publicationsettings.isShowStatusBar();

		/* Portrait mode */
		if(TwixlReaderAndroidActivity.isPortrait){
			// if the xml does not exactly match default dimensions make it fit the standard sizes.
				// .. get the portrait mode scale
				double ratiow = (double) ReaderApplication.width / (double)xmlHeight;
				// In portrait the xml is laid out sideways: xmlHeight spans the screen width and
				// xmlWidth, minus the system bar correction, spans the screen height. The smaller
				// of the two ratios wins so the whole page fits. Example: screen 800x1280 with a
				// 1024x768 xml and no correction gives ratiow 800/768 ≈ 1.042 and ratioh 1280/1024
				// = 1.25, so scale ≈ 1.042.
				int newXmlHeightPortrait = xmlWidth - getXmlCorrection(xmlWidth, xmlHeight);
				double ratioh = (double) ReaderApplication.height / (double) newXmlHeightPortrait;
				
				// Use the fitting scale.
				if(ratioh>ratiow){
					ReaderApplication.scale = ratiow;
				}else {
					ReaderApplication.scale = ratioh;
				}
			
		} else { /* Landscape mode */
			// The xml is an ipad xml and has the default dimensions
			if(isiPadXml(xmlWidth, xmlHeight)){
				// With the status bar shown, the scale is based on the xml height minus
				// IPAD_STATUSBAR_HEIGHT, unless the xml is 748 high and so leaves it out already.
				// Example: screen height 800 and xml 1024x768 (or 1024x748) give 800/748 ≈ 1.07.
				ReaderApplication.scale = (double) ReaderApplication.height / (double) ((showStatusBar && xmlHeight == 768) ? xmlHeight - IPAD_STATUSBAR_HEIGHT : xmlHeight);
				
			} else {// the xml does not match the default sizes, use the fitting scale
				// The landscape fit subtracts the measured system bar height from the xml height.
				// It does not use the fixed correction from getXmlCorrection.
				double ratiow = (double) ReaderApplication.height / (double)(xmlHeight - getSystemBarHeight() );
				double ratioh = (double) ReaderApplication.width / (double) xmlWidth;
				
				if(ratioh>ratiow){
					ReaderApplication.scale = ratiow;
				}else {
					ReaderApplication.scale = ratioh;
				}
			}
		}
	}	
	public static int getXmlCorrection(int width, int height){
		TMLog.ed(TMBuilder.class, "getXmlCorrection");
		
		// No system bar correction is required for hpub
		if(ReaderApplication.appType != Publication.Type.hpub){
			
			// Phone and iPad xmls need no correction
			boolean isPhone = false;
			boolean isiPad = false;
			// If the publication xml type is unknown, both flags stay false. A non-hpub app then
			// always gets DEFAULT_SYSTEMBAR_HEIGHT, even for iPad dimensions.
			if(PublicationUtil.getPublicationXmlType() != null){
				isPhone = PublicationUtil.getPublicationXmlType().isPhone();
				isiPad = isiPadXml(width, height);
			}
			
			if (!isPhone && !isiPad){
				return DEFAULT_SYSTEMBAR_HEIGHT ;
			}
			
			return 0;
		}
		return 0;
	}
	
	private static boolean isiPadXml(int width, int height){
		// 748 is 768 minus IPAD_STATUSBAR_HEIGHT, so iPad xmls with and without the status bar
		// area both match.
		return width == 1024 && (height == 768 || height == 748);
	}
	
	/* Landscape xml movement of the edges. */
	private static void calculateOffSetLandscape(){
		TMLog.ed(TMBuilder.class, "calculateOffSetLandscape");
		
		// All right landscape view, calculate width and height
		double deltaw = (double) ReaderApplication.width - (xmlWidth * ReaderApplication.scale);		
		int newXmlHeight = xmlHeight - getXmlCorrection(xmlWidth, xmlHeight);
	
		
		// If the screen height matches the corrected xml height exactly, offsetY is 0 whatever the
		// scale.
		if(ReaderApplication.height != newXmlHeight ){
			double deltah = (double) ReaderApplication.height - (newXmlHeight * ReaderApplication.scale);
			// Negative deltas are clamped to 0, so a page larger than the screen is pinned to the
			// top-left edge instead of being shifted off-screen.
			deltah = (deltah < 0) ? 0 : deltah;
			ReaderApplication.offsetY = (double) deltah / 2;
		} else {
			ReaderApplication.offsetY = 0;	
		}
		ReaderApplication.offsetX = (double) ((deltaw < 0) ? 0 : deltaw) / 2;
	}
	/* Portrait xml movement of the edges. */
	private static void calculateOffSetPortrait(){
		TMLog.ed(TMBuilder.class, "calculateOffSetPortrait");
		boolean showStatusBar = TwixlReaderAndroidActivity.publicationsettings.isShowStatusBar();
		
		// All right portrait view, this is actually landscape view so deltah stands for deltaw and vice versa.
		double deltah = 0.0;
		double deltaw = 0.0;
		
		// there is no exactly fitting xml, use the scale to 
		// set the missing pixellines equally left and right.
		int newHeight = 0;		
		
		// Workaround for the tablet statusbar
		if(isiPadXml(xmlWidth, xmlHeight)){
			newHeight = (showStatusBar) ? xmlWidth - IPAD_STATUSBAR_HEIGHT : xmlWidth;
		} else {
			newHeight = xmlWidth -  getXmlCorrection(xmlWidth, xmlHeight);
		}
		
		// Checking if there is something to be offset 
		if(ReaderApplication.height != newHeight){
			// The offsets centre the scaled page. Continuing the 800x1280 example: deltah = 1280 -
			// 1.042*1024 ≈ 213, so offsetY ≈ 107, and deltaw = 800 - 1.042*768 = 0, so offsetX =
			// 0.
			deltah = ReaderApplication.height - (ReaderApplication.scale * newHeight);
		} else if (ReaderApplication.height == xmlHeight){
			if(ReaderApplication.scale == 1.0){
				deltah = 0;
			} else {			
				deltah = ReaderApplication.height - (ReaderApplication.scale * newHeight);
			}
		}
		
		deltaw =  ReaderApplication.width - (ReaderApplication.scale * xmlHeight);
		ReaderApplication.offsetX = (deltaw < 0) ? 0 : deltaw  / 2;
		ReaderApplication.offsetY = (deltah < 0) ? 0 : deltah  / 2;
	}
	
	@SuppressWarnings("deprecation")
	private static Display getDisplay(){
		TMLog.ed(TMBuilder.class, "getDisplay");
		WindowManager wm = (WindowManager) ReaderApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}
	
	public static int getContentHeight(){
		TMLog.ed(TMBuilder.class, "getContentHeight");
		int height = 0;
		try {
			Display display = getDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			height = dm.heightPixels;
		} catch(Exception e){
			TMLog.e(TMBuilder.class, "Failed to get content height", e);
		}
		return height;
	}
	
	@SuppressLint("NewApi")
	public static int getScreenHeight(){
		TMLog.ed(TMBuilder.class, "getScreenHeight");
		Display display = getDisplay(); 
		int nHeight = 0;
	    // getRealMetrics, available from API 17, includes the system decoration area, while
	    // getMetrics in getContentHeight does not. The difference between them is the system bar
	    // height.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
	        DisplayMetrics dm = new DisplayMetrics();
	        display.getRealMetrics(dm);
	        nHeight = dm.heightPixels;
	    } else {
	        // Pre 4.2, use (slightly incorrect) Reflection
	   	 	try {
	            // getRawHeight is not public API, so it is looked up by reflection. If the lookup
	            // fails, getSize is used, and that excludes decorations.
	            Method mGetRawH = Display.class.getMethod("getRawHeight");
	            nHeight = (Integer) mGetRawH.invoke(display);
	        } catch (Exception e) {
	        	Point size = new Point();
				getDisplay().getSize(size);
	        	TMLog.e(TMBuilder.class, "Failed to get display height, try with backup value " + size.y, e);
	            nHeight = size.y;
	        }	   
	    }
	    return nHeight;
	}
	
	@SuppressLint("NewApi")
	public static int getScreenWidth(){
		TMLog.ed(TMBuilder.class, "getScreenWidth");
		Display display = getDisplay();  
		int nWidth = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
	        DisplayMetrics dm = new DisplayMetrics();
	        display.getRealMetrics(dm);
	        nWidth = dm.widthPixels;
	    } else {
	        // Pre 4.2, use (slightly incorrect) Reflection
	        try {
	            Method mGetRawW = Display.class.getMethod("getRawWidth");
	            nWidth = (Integer) mGetRawW.invoke(display);
	        } catch (Exception e) {
	        	Point size = new Point();
				getDisplay().getSize(size);
				 TMLog.e(TMBuilder.class, "Failed to get display width, try with backup value " + size.x, e);
	            nWidth = size.x;
	        }
	    }
	    return nWidth;     
	}
	
	public static int getSystemBarHeight(){
		TMLog.ed(TMBuilder.class, "getSystemBarHeight");
		int contentHeight = getContentHeight();
		int screenHeight = getScreenHeight();
		TMLog.d(TMBuilder.class, "Systembar height : " + screenHeight + " - " + contentHeight + " = " + (screenHeight - contentHeight));
		// Real screen height minus the usable content height. If getContentHeight failed and
		// returned 0, this is the full screen height.
		return screenHeight - contentHeight;
	}
	

	
	/* Long pages */
	public void createLongPage(TwixlReaderAndroidActivity activity, Page p, int articlenumber) {
		TMLog.ed(getClass(), "createLongPage");
		UILongPage.createLongPage(activity, p, articlenumber);
	}

	/* Weboverlays */
	public static void createWebOverlay(TwixlReaderAndroidActivity activity, Weboverlay w, boolean isLongpage){
		TMLog.ed(TMBuilder.class, "createWebOverlay");
		ScrollView scrollview = getScrollView(ReaderApplication.currentArticle);
		// The scroll view's first child must be a RelativeLayout. The current scrollY is passed so
		// the overlay is placed relative to the visible part of the scroll view.
		RelativeLayout rl = (RelativeLayout) scrollview.getChildAt(0);
		RelativeLayout webOverlay = UIWeboverlay.createWebOverlay(activity, w, isLongpage, scrollview.getScrollY());
		if(webOverlay != null){ rl.addView(webOverlay);}
	}
	
	/* Movies */
	public void createMovie(TwixlReaderAndroidActivity activity, Movie m){
		TMLog.ed(getClass(), "createMovie");
		RelativeLayout interactiveContainter  = TMBaseUI.getInteractiveContainter();

		mUIMovie = new UIMovie();
		mUIMovie.createMovie(activity, m, UIMovie.MovieLayoutType.VANILLA, -1 , -1, interactiveContainter);
	}	
		
	/* Webviewer */
	public void createWebviewer(TwixlReaderAndroidActivity activity, Webviewer w){
		TMLog.ed(getClass(), "createWebviewer");
		UIWebviewer uiwebviewer = new UIWebviewer();
		uiwebviewer.createUIWebviewer(activity, w);
	}
	
	public void createScrollable(TwixlReaderAndroidActivity activity, Scrollable s){
		TMLog.ed(getClass(), "createScrollable");
		UINestedScrollable.createDynamicScrollable(activity, s);
	}
	
	/* Sound */
	public static void createAudio(TwixlReaderAndroidActivity activity, Sound s){
		TMLog.ed(TMBuilder.class, "createAudio");
		UISound.createAudio(activity, s);
	}

	/* Image sequence */
	public void createImageSequence(TwixlReaderAndroidActivity activity, ImageSequence is){
		TMLog.ed(getClass(), "createImageSequence");
		UIImageSequence.createImageSequence(activity, is);
	}
	
	/* Multistate images */
	public void createMultiState(TwixlReaderAndroidActivity activity, Multistate ms){
		TMLog.ed(getClass(), "createMultiState");
		UIMultistate.createMultiState(activity, ms);
	}
	
	/* Actions */
	public static void doAction(TwixlReaderAndroidActivity activity, Action a, Page p){
		TMLog.ed(TMBuilder.class, "doAction");
		UIAction.doAction(activity, a, p);
	}
	
	/* Buttons */
	public void createButton(TwixlReaderAndroidActivity activity, TMButton b){
		TMLog.ed(getClass(), "createButton");
		UIButton.createButton(activity, b);
	}	
	
	/**
	 * Stops any audio or movies that are playing and unloads the webviews.
	 */
	@SuppressWarnings("deprecation")
	public static void stopTimer() {
		TMLog.ed(TMBuilder.class, "stopTimer");
		
		// The timer is cancelled before the movie is paused and its state reset.
		if (UIMovie.timer != null) {
			UIMovie.timer.cancel();
		}
		
		// Reset all movie data and the timer handler.
		UIMovie.pauseMovie(false);		
		UIMovie.currentMovie = new Movie();
		UIMovie.ctlr = null;
		UIMovie.movieCleanup();

		// if there is a mediaplayer, reset it
		if(UISound.audiostream != null){
			if(UISound.audiostream.isPlaying()){
				UIBackgroundMusic.otherAudioStopped();
			}
			UISound.audiostream.release();
			// The released player is replaced with a fresh one, so later null checks still pass
			// but never reach a released instance.
			UISound.audiostream = new MediaPlayer();
		}
		
		// The nested movie is reset only if its player exists. Its timer is cancelled first.
		if(UINestedMovie.mMediaPlayer != null){
			if(UINestedMovie.timer != null){
				UINestedMovie.timer.cancel();
			}
			UINestedMovie.currentMovie = new Movie();
			UINestedMovie.mMediaPlayer.reset();
		}
		
		if(TMWebview.isPlayingFullscreen){
			TMWebview.exitFullscreen();
		}
		
		// Unload webviewers
		TMWebview.unloadAllWebviews();
	}

	/* Fetches the content view of an article */	
	public static ScrollView getScrollView(int iarticle) {
		TMLog.ed(TMBuilder.class, "getScrollView");
		return TwixlReaderAndroidActivity.views.get(iarticle);
	}
	
	public static RelativeLayout.LayoutParams getRelativeParam(int x, int y, int w, int h, boolean defaultPage){
		TMLog.ed(TMBuilder.class, "getRelativeParam");
		RelativeLayout.LayoutParams lpvf = new RelativeLayout.LayoutParams(w, h);
		if(defaultPage) {	
			// Pages are stacked vertically, each one screen height tall, so the top margin adds
			// the page position times the height. Example: position 2, height 800, offsetY 107 and
			// y 50 give 1757.
			lpvf.setMargins( 
					(int) Math.round(ReaderApplication.offsetX + x),	// offsetX	
					(int) Math.round((ReaderApplication.getCurrentPagePosition() * ReaderApplication.height) + (ReaderApplication.offsetY + y)),	//offsetY 
					0,0);
		} else {
			// For other pages in portrait, no offsets are added and the top margin is truncated
			// rather than rounded.
			if(TwixlReaderAndroidActivity.isPortrait){
				lpvf.setMargins(	
						x,	// offsetX	
						(int) ((ReaderApplication.getCurrentPagePosition() * ReaderApplication.height) + y),	//offsetY 
						0,0);				
			} else {
					lpvf.setMargins( 
							(int) Math.round(ReaderApplication.offsetX + x),
							(int) ((ReaderApplication.getCurrentPagePosition() * ReaderApplication.height) + y),
							0,0);
			}
		}	
		return lpvf;
	}

}
