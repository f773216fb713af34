/*
 * Shows one article as a vertical strip of page images that snaps from page to page, built on
 * SnappingVerticalScrollView. init stacks one PageImageView per Page in a RelativeLayout, placing
 * each image below the one before it by its generated id. When the parent reports a page change,
 * onPageChanged stops timers and removes overlay children. It then renders the current page with a
 * listener that checks autoplay, renders both neighbours, and resets the pages two positions away.
 * The current article and page are read from ReaderApplication statics.
 */
package com.allalin.androidreader.core;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.UIBase.UIMultistate;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.util.ViewUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ArticleScrollview extends SnappingVerticalScrollView implements TwixlPageChangedListener {

	public static final String DEFAULT_PAGE_TYPE = "default";
	private RelativeLayout pagesContainerLayout;

	/**
	 * Index i here holds the image for articlePages.get(i); renderPage and cleanUp rely on this
	 * match.
	 */
	private final ArrayList<PageImageView> pageImageViews = new ArrayList<PageImageView>();
	private TwixlReaderAndroidActivity activity;
	/**
	 * Starts at 0, which RelativeLayout treats as no anchor, so the first image sits at the top of
	 * the container.
	 */
	private int previousPageViewId;

	private ArrayList<Page> articlePages = new ArrayList<Page>();
	private final int articleIndex;
	private final boolean isLongPage;

	/**
	 * The long-page form leaves articlePages empty, so init adds an empty container of height 0
	 * and no images, and no page-changed listener is registered.
	 */
	public ArticleScrollview(final TwixlReaderAndroidActivity activity, int articleIndex, int maxitem, boolean scroll) {
		super(activity, maxitem, scroll);
		this.activity = activity;
		this.articleIndex = articleIndex;
		articlePages = new ArrayList<Page>();
		isLongPage = true;

		init();
	}

	public ArticleScrollview(TwixlReaderAndroidActivity activity, int articleIndex, ArrayList<Page> articlePages, double itemheight, boolean scroll) {
		// The snapping height is the truncated itemheight, while init sizes the layout from
		// ReaderApplication.height.
		super(activity, articlePages.size(), (int) itemheight, scroll);
		this.activity = activity;
		this.articlePages = articlePages;
		this.articleIndex = articleIndex;
		isLongPage = false;
		// Registering itself means the parent's scrollFinished ends up in onPageChanged here.
		setPageChangedListener(this);
		init();
	}
	

	public void init() {
		TMLog.ed(getClass(), "init");

		int itemWidth = (int) ReaderApplication.width;
		int itemHeight = (int) ReaderApplication.height;

		// The tag carries the article index so this view can be matched to its article later.
		setTag(Integer.valueOf(articleIndex));

		pagesContainerLayout = new RelativeLayout(activity);
		// The container is as tall as all pages together, for example 3 pages at height 1024 give
		// 3072.
		pagesContainerLayout.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, articlePages.size() * itemHeight));
		pagesContainerLayout.setBackgroundColor(Util.getColorFromStringWithOpacity(activity.properties.getScrollerBackground(), 1.0d));
		pagesContainerLayout.setTag(DEFAULT_PAGE_TYPE);

		for (int i = 0; i < articlePages.size(); i++) {

			PageImageView pageBackgroundImageView = new PageImageView(activity, articlePages.get(i));
			final int id = ViewUtil.getNextViewId();
			pageBackgroundImageView.setId(id);
			pageBackgroundImageView.setTag(Integer.valueOf(i));

			int offsetX = (int) Math.round(ReaderApplication.offsetX);
			int offsetY = (int) Math.round(ReaderApplication.offsetY);

			// Each image is inset by the offsets on every side, for example width 768 with offsetX
			// 10.4 rounds to 10 and gives an image 748 wide.
			RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(itemWidth - offsetX * 2, itemHeight - (offsetY * 2));
			imageLayoutParams.addRule(RelativeLayout.BELOW, previousPageViewId);
			imageLayoutParams.setMargins(offsetX, offsetY, offsetX, offsetY);
			imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			pageImageViews.add(pageBackgroundImageView);
			pageBackgroundImageView.setLayoutParams(imageLayoutParams);
			pagesContainerLayout.addView(pageBackgroundImageView, imageLayoutParams);
			// The next image is anchored below this one, which chains the pages top to bottom.
			previousPageViewId = id;
		}
		
		addView(pagesContainerLayout);

	}

	/**
	 * Resets every page image, in contrast to cleanUp(int), which resets a single index.
	 */
	public void cleanUp() {
		TMLog.ed(getClass(), "cleanUP");
		for (PageImageView pageImageView : pageImageViews) {
			pageImageView.reset();
		}
	}

	@Override
	public void onPageChanged(final int pageIndex) {
		TMLog.ed(getClass(), "onPageChanged");
		// the page left takes its media with it, as on an article change
		TMBuilder.stopTimer();
		removePreviousAutoPlay();

		// Only the current page gets this listener, so autoplay is checked for the visible page
		// only, and only after its full image is shown, if the reader is still on that page then.
		PageImageView.ArticleLoadingListener articleLoadingListener = new PageImageView.ArticleLoadingListener() {
			@Override
			public void articleLoaded() {
				if (articleIndex != ReaderApplication.currentArticle || pageIndex != ReaderApplication.getCurrentPagePosition()) {
					return;
				}
				final Page page = articlePages.get(pageIndex);
				activity.checkAutoPlay(page);
			}
		};

		renderPage(pageIndex, articleLoadingListener);
		// Neighbours are loaded without a listener, so only the visible page triggers autoplay;
		// indexes past either end are ignored by renderPage.
		renderPage(pageIndex + 1);
		renderPage(pageIndex - 1);
		// Pages two away are released, so moving forward frees the page that has fallen out of the
		// window.
		cleanUp(pageIndex - 2);
		cleanUp(pageIndex + 2);

	}

	/**
	 * Children of the container that are not page images, such as flippers and pagers, belong to
	 * the page that was left and are dropped here.
	 */
	public void removePreviousAutoPlay() {
		TMLog.ed(getClass(), "removePreviousAutoPlay");

		// remove every child that is not a page image
		for (int i = 0; i < pagesContainerLayout.getChildCount(); i++) {
			View v = pagesContainerLayout.getChildAt(i);
			if (v != null && !(v instanceof PageImageView)) {

				if (v instanceof ViewFlipper) {
					// stop the view flipper's timer
					Timer t = (Timer) v.getTag(UIMultistate.rTimer);
					TimerTask tt = (TimerTask) v.getTag(UIMultistate.rTimertask);
					tt.cancel();
					t.cancel();
					t.purge();
				}

				if (v instanceof ViewPager) {
					((ViewPager) v).removeAllViews();
				}

				try {
					pagesContainerLayout.removeView(v);
				} catch (Exception e) {
					TMLog.e(getClass(), e);
				}

				// the removed child shifted the following ones down by one
				i--;

			}

		}
	}

	public void renderPage(int index) {
		this.renderPage(index, null);
	}

	public void renderPage(int index, PageImageView.ArticleLoadingListener articleLoadingListener) {

		TMLog.ed(getClass(), "renderPage");
		// Out-of-range indexes do nothing, so callers can pass index+1 and index-1 without
		// checking.
		if (index >= 0 && index < pageImageViews.size()) {
			PageImageView pageView = pageImageViews.get(index);
			if (pageView != null) {
				pageView.render(articleLoadingListener);
			}
		}
	}

	public void cleanUp(int index) {
		TMLog.ed(getClass(), "cleanUp");
		// Like renderPage, silently skips indexes outside the list.
		if (index < pageImageViews.size() && index >= 0) {
			if (pageImageViews.get(index) != null) {
				PageImageView pageView = pageImageViews.get(index);
				pageView.reset();
			}
		}
	}

}
