/*
 * Makes a web component for the webviewer, starts loading its url as a webview url, and adds that
 * component's layout to the current page's interactive container.
 */
package com.allalin.androidreader.UIBase;

import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;

/**
 * Shows a webviewer's url in place on the current page. TMBuilder.stopTimer unloads it again.
 */
public class UIWebviewer extends TMBaseUI {

	public void createUIWebviewer(TwixlReaderAndroidActivity activity, Webviewer w) {
		TMLog.ed(getClass(), "createUIWebviewer");
		RelativeLayout interactiveContainter = getInteractiveContainter();
		TMWebview webview = new TMWebview(activity, w, TMWebview.Webcomponent.Webviewer);
		webview.loadUrl(TMFile.getWebviewUrl(w.getUrl()));
		// The container gets the layout returned by getLayout, not the TMWebview itself, placed by
		// the webviewer's above-zero layout params.
		interactiveContainter.addView(webview.getLayout(), w.getAboveZeroLayoutParams());
	}
}
