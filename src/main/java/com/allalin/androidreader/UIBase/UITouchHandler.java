/*
 * Records, on ACTION_DOWN, when a press began and the touched view's tag, without consuming the
 * event. checkClick is called later: if less than MAX_CLICK_DURATION milliseconds have passed, it
 * acts according to the tag's exact class. Pagelinks, actions, weblinks, sounds and web overlays
 * each go to their own handler, and PDF overlay URLs open a PDF viewer instead. It returns true
 * for any short press.
 */
package com.allalin.androidreader.UIBase;

import android.view.MotionEvent;
import android.view.View;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Weblink;
import com.allalin.androidreader.model.Weboverlay;

public class UITouchHandler implements View.OnTouchListener {
	
	/**
	 * A time in milliseconds, compared against differences of System.currentTimeMillis.
	 */
	private final int MAX_CLICK_DURATION = 1125;
	private long pressStartTime;
	private Object tag;
	TwixlReaderAndroidActivity mActivity;
	/**
	 * The page set by setPageForAction; it is passed to actions and is read for web overlays.
	 */
	Page p;
	
	public UITouchHandler(TwixlReaderAndroidActivity activity) {
		mActivity = activity;
		// Set here as well, so a checkClick call before any touch measures from construction.
		pressStartTime = System.currentTimeMillis();
	}
	
	public void setPageForAction(Page p){
		this.p = p;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        pressStartTime = System.currentTimeMillis();
	        tag = v.getTag();
	        return false; // allow for other onTouch listeners
	    }

		return false;
	}
	
	public boolean checkClick(){
		boolean stay = false;
		long pressDuration = System.currentTimeMillis() - pressStartTime;
		
	    if (pressDuration < MAX_CLICK_DURATION) {
	    	TMLog.ed (getClass(), "onClick");
    		// Classes are compared exactly, so a subclass tag matches none of these branches.
    		if(tag != null && tag.getClass() == Pagelink.class)
    		mActivity.doPagelink((Pagelink)tag);
    		if(tag != null && tag.getClass() == Action.class)
    			TMBuilder.doAction(mActivity, (Action)tag, p);
    		if(tag != null && tag.getClass() == Weblink.class){
    			mActivity.getBuilder();
    			TMBuilder.stopTimer();
    			Weblink wl = (Weblink)tag;
    			mActivity.sendMessageBack("assetLoad", wl.getUrl());
    			UIWeblink.doWeblink(mActivity, wl.getUrl());
    		}
    		if(tag != null && tag.getClass() == Sound.class){
    			Sound s = (Sound)tag;
    			TMBuilder.createAudio(mActivity, s);
    			mActivity.sendMessageBack("assetLoad", s.getUrl());
    		}
    		if(tag != null && tag.getClass() == Weboverlay.class){
    			Weboverlay w = (Weboverlay)tag;
    			// Check if it is a pdf url, then show the pdf viewer (getting at the last 4 characters in the string)
    			if(w.getUrl().endsWith(".pdf")){
    				ActivityLauncher.launchPdfViewer(mActivity, w.getUrl());
    			} else {
    				// p.isLongPage() is called here, so setPageForAction must have been called
    				// before a web overlay is clicked.
    				TMBuilder.createWebOverlay(mActivity, w, p.isLongPage());
    			}
    			mActivity.sendMessageBack("assetLoad", w.getUrl());
    		}
    		// A short press returns true even when the tag matched no branch.
    		stay = true;
	    }
	    return stay;
	}


}
