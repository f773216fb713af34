/*
 * Dispatches clicks by the class of the view's tag to page links, actions, web links, sounds and
 * web overlays. The class is compared exactly, so a subclass of these types matches no branch.
 * setPageForAction supplies the page that actions and web overlays use, so it has to be set before
 * such clicks. Web links, sounds and overlays also report "assetLoad" with their URL.
 */
package com.allalin.androidreader.UIBase;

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

public class UIClickHandler implements View.OnClickListener {
	Page p;
	TwixlReaderAndroidActivity mActivity;

	public UIClickHandler(TwixlReaderAndroidActivity a){
		mActivity = a;
	}

	public void setPageForAction(Page _p){
		p = _p;
	}

	@Override
	public void onClick(View v) {
		TMLog.ed(getClass(), "onClick");
		if (v.getTag().getClass() == Pagelink.class) {
			Pagelink pl = (Pagelink) v.getTag();
			mActivity.doPagelink(pl);
		}
		if (v.getTag().getClass() == Action.class) {
			Action a = (Action) v.getTag();
			TMBuilder.doAction(mActivity, a, p);
		}

		if (v.getTag().getClass() == Weblink.class) {// WEBLINK
			mActivity.getBuilder();
			// The builder's timer is stopped before the link is opened.
			TMBuilder.stopTimer();
			Weblink wl = (Weblink) v.getTag();
			mActivity.sendMessageBack("assetLoad", wl.getUrl());
			UIWeblink.doWeblink(mActivity, wl.getUrl());
		}

		if (v.getTag().getClass() == Sound.class) {// SOUND
			Sound s = (Sound) v.getTag();
			TMBuilder.createAudio(mActivity, s);
			mActivity.sendMessageBack("assetLoad", s.getUrl());
		}

		if (v.getTag().getClass() == Weboverlay.class) {// WEBOVERLAY
			Weboverlay w = (Weboverlay) v.getTag();
			// URLs ending exactly in ".pdf" open in the PDF viewer; any other overlay is built for
			// a long or a normal page according to p.
			if(w.getUrl().endsWith(".pdf")){
				ActivityLauncher.launchPdfViewer(mActivity, w.getUrl());
			}else{
				TMBuilder.createWebOverlay(mActivity, w, p.isLongPage());
			}
			mActivity.sendMessageBack("assetLoad", w.getUrl());
		}
	}
}
