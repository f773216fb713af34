package com.allalin.androidreader.UIBase;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Weboverlay;

/**
 * A popup with the overlay's url over the visible part of the page, on a background of the
 * overlay's colour and opacity. A tap on the background closes it.
 */
public class UIWeboverlay {

	/**
	 * The result covers the screen from scrollY down in the scroll view's first child; null when
	 * the overlay has no url. A PDF url never comes here: the click handlers open it in the viewer.
	 */
	public static RelativeLayout createWebOverlay(TwixlReaderAndroidActivity activity, Weboverlay w, boolean isLongpage, int scrollY) {
		TMLog.ed(UIWeboverlay.class, "createWebOverlay");
		if (w.getUrl() == null) {
			return null;
		}
		final RelativeLayout overlay = new RelativeLayout(activity);
		RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height);
		overlayParams.setMargins(0, scrollY, 0, 0);
		overlay.setLayoutParams(overlayParams);

		final TMWebview webview = new TMWebview(activity, w, TMWebview.Webcomponent.Weboverlay);
		// The popup is placed like the page: scaled, and offset except on long pages, which fill
		// the screen from the top.
		double scale = ReaderApplication.scale;
		FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(
				(int) Math.round(w.getPopupW() * scale), (int) Math.round(w.getPopupH() * scale));
		popupParams.setMargins((int) Math.round(ReaderApplication.offsetX + w.getPopupX() * scale),
				(int) Math.round((isLongpage ? 0 : ReaderApplication.offsetY) + w.getPopupY() * scale), 0, 0);
		webview.setLayoutParams(popupParams);

		FrameLayout background = webview.getLayout();
		background.setBackgroundColor(Util.getColorFromStringWithOpacity(w.getBackgroundColor(), w.getBackgroundOpacity()));
		background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TMLog.ed(getClass(), "onClick");
				webview.unloadWebview();
				if (overlay.getParent() != null) {
					((ViewGroup) overlay.getParent()).removeView(overlay);
				}
			}
		});
		overlay.addView(background, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		webview.loadUrl(TMFile.getWebviewUrl(w.getUrl()));
		return overlay;
	}
}
