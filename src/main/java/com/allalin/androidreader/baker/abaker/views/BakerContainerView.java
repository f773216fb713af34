package com.allalin.androidreader.baker.abaker.views;

import android.net.Uri;
import android.webkit.WebView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;

/**
 * One page of an HPub (Baker) book: a web view showing the page's HTML file from the book folder.
 */
public class BakerContainerView extends WebView {

	public BakerContainerView(TwixlReaderAndroidActivity activity, File file) {
		super(activity);
		TMLog.ed(getClass(), "BakerContainerView");
		// HPub pages are local HTML5 files that may run scripts and load files beside them.
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccess(true);
		loadUrl(Uri.fromFile(file).toString());
	}

}
