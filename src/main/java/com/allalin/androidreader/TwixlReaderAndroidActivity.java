package com.allalin.androidreader;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.UIBase.TMBaseUI;
import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UIClickHandler;
import com.allalin.androidreader.UIBase.UIEmbeddedWebviewer;
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UINestedScrollable;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.baker.abaker.model.BookJson;
import com.allalin.androidreader.baker.abaker.views.BakerPagerAdapter;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.TwixlElement;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.tasks.PublicationXmlHandler;
import com.allalin.androidreader.topbar.UITopbar;
import com.allalin.androidreader.util.PublicationUtil;
import com.allalin.androidreader.util.VersionUtil;
import com.allalin.androidreader.viewpager.TMViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * The reader: shows the articles of one publication side by side in a horizontal pager, each
 * article a vertical, snapping column of pages.
 */
public class TwixlReaderAndroidActivity extends Activity {

	/** Presses on a long-page button shorter than this count as a click. */
	private static final int MAX_CLICK_DURATION = 1125;

	public static boolean isPortrait;
	public static Publication publicationsettings;
	public static ArrayList<Article> articles;
	public static ArrayList<ScrollView> views = new ArrayList<ScrollView>();
	public static UITopbar topbar;
	public static RelativeLayout root;
	public static String publicationFilename;

	public TMViewPager myPager;
	public Properties properties;

	private final TMBuilder mBuilder = new TMBuilder();
	private long mButtonClickedTime;
	private ImageView mClickedButtonView;
	private TMButton mClickedButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TMLog.ed(getClass(), "onCreate");
		// pages fill the whole screen: ReaderApplication.height is the display height
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ReaderApplication.readeractivity = this;

		Util.readPlist(this);
		updateScreen();
		properties = new Properties();

		root = new RelativeLayout(this);
		setContentView(root);

		// Checked before anything else, so no start (kiosk, hpub, a broken publication) skips it.
		if (Util.isPublicationExpired(this)) {
			return;
		}

		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}

		myPager = new TMViewPager(this);
		myPager.setPagingEnabled(true);
		root.addView(myPager, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		PublicationUtil.setCorrectXmlAndDimension();
		if (ReaderApplication.appType == Publication.Type.hpub || (PublicationUtil.getPublicationXmlType() == null
				&& ReaderApplication.appType != Publication.Type.magazine && FileLocator.getPathForUrl("book.json").exists())) {
			showHpub();
			return;
		}

		try {
			parsePublication();
			if (articles.isEmpty()) {
				throw new IllegalStateException("no valid article");
			}
			VersionUtil.showVersionWarningIfNeeded(this);
		} catch (Exception e) {
			TMLog.e(getClass(), "Could not read publication " + publicationFilename, e);
			finish();
			return;
		}

		// A recreated activity (after rotation) keeps the article and page it showed.
		if (savedInstanceState == null || ReaderApplication.currentArticle >= articles.size()) {
			ReaderApplication.currentArticle = 0;
			Util.createEmptyHashMap();
		}
		Util.resetSensorToOrientation(this);
		updateScreen();
		TMBuilder.calcuteScaleAndOffset();

		myPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				articleChanged(position);
			}
		});
		// the music has its context before the first article change starts it
		topbar = new UITopbar(this);
		UIBackgroundMusic.setup(this, ReaderApplication.currentArticle);
		clearViewsAndMakeSkeleton();
		renderOrientation();
	}

	/** Stores the screen size for the current orientation. */
	private void updateScreen() {
		ReaderApplication.setWidthHeight(this);
		isPortrait = ReaderApplication.height > ReaderApplication.width;
	}

	private void parsePublication() throws Exception {
		TMLog.ed(getClass(), "parsePublication");
		InputStream is;
		if (ReaderApplication.appType == Publication.Type.magazine) {
			is = getAssets().open("magazine/" + publicationFilename);
		} else {
			is = new FileInputStream(FileLocator.getPathForUrl(publicationFilename));
		}
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			PublicationXmlHandler handler = new PublicationXmlHandler(this);
			factory.newSAXParser().parse(is, handler);
			articles = handler.getArticle();
			publicationsettings = handler.getPublicationSettings();
		} finally {
			is.close();
		}
	}

	/** An HPub book (book.json, no publication xml) is shown page by page through Baker. */
	private void showHpub() {
		TMLog.ed(getClass(), "showHpub");
		ReaderApplication.appType = Publication.Type.hpub;
		File folder = FileLocator.getPathForUrl("");
		myPager.setAdapter(new BakerPagerAdapter(BookJson.fromFile(new File(folder, "book.json")), folder.toString(), this));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		TMLog.ed(getClass(), "onConfigurationChanged");
		updateScreen();
		if (articles == null || myPager == null || myPager.getAdapter() instanceof BakerPagerAdapter) {
			return;
		}
		TMBuilder.stopTimer();
		TMBuilder.calcuteScaleAndOffset();
		clearViewsAndMakeSkeleton();
		renderOrientation();
	}

	/** Rebuilds views as one placeholder per article, freeing the page bitmaps of the old ones. */
	public void clearViewsAndMakeSkeleton() {
		TMLog.ed(getClass(), "clearViewsAndMakeSkeleton");
		for (ScrollView view : views) {
			if (view instanceof ArticleScrollview) {
				((ArticleScrollview) view).cleanUp();
			}
		}
		// a new list: a pager still showing the old one keeps its own
		views = new ArrayList<ScrollView>();
		for (int i = 0; i < articles.size(); i++) {
			views.add(new ScrollView(this));
		}
	}

	/** Fills views with the articles' pages for the current orientation and shows the current page. */
	public void renderOrientation() {
		TMLog.ed(getClass(), "renderOrientation");
		for (int i = 0; i < articles.size(); i++) {
			ArrayList<Page> pages = Util.getCorrectPages(articles.get(i));
			if (pages.size() > 0 && pages.get(0).isLongPage()) {
				mBuilder.createLongPage(this, pages.get(0), i);
			} else {
				views.set(i, new ArticleScrollview(this, i, pages, ReaderApplication.height, publicationsettings.isScrollEnabled()));
			}
			// the page index may not exist in this orientation
			int page = ReaderApplication.articlemap.containsKey(i) ? ReaderApplication.articlemap.get(i) : 0;
			ReaderApplication.articlemap.put(i, Math.max(0, Math.min(page, pages.size() - 1)));
		}
		myPager.setAdapter(new ArticlePagerAdapter());
		myPager.setCurrentItem(ReaderApplication.currentArticle, false);
		articleChanged(ReaderApplication.currentArticle);
	}

	private void articleChanged(int position) {
		TMLog.ed(getClass(), "articleChanged");
		ScrollView previous = views.get(ReaderApplication.currentArticle);
		if (previous instanceof ArticleScrollview && position != ReaderApplication.currentArticle) {
			((ArticleScrollview) previous).removePreviousAutoPlay();
		}
		ReaderApplication.currentArticle = position;
		ScrollView view = views.get(position);
		ReaderApplication.currentArticleType = view instanceof ArticleScrollview ? ArticleScrollview.DEFAULT_PAGE_TYPE : "long";
		TMBuilder.stopTimer();
		UIBackgroundMusic.pageChanged(position);
		showCurrentPage();
	}

	/** Scrolls the current article to its stored page and renders that page and its neighbours. */
	private void showCurrentPage() {
		final ScrollView view = views.get(ReaderApplication.currentArticle);
		final int page = ReaderApplication.getCurrentPagePosition();
		if (view instanceof ArticleScrollview) {
			final int y = (int) (page * ReaderApplication.height);
			view.scrollTo(0, y);
			// before its first layout a scroll view cannot scroll yet
			if (!view.isLaidOut()) {
				view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
						v.removeOnLayoutChangeListener(this);
						v.scrollTo(0, y);
					}
				});
			}
			((ArticleScrollview) view).onPageChanged(page);
		} else {
			RelativeLayout container = TMBaseUI.getInteractiveContainter();
			if (!(container instanceof LongpageScrollview)) {
				container.removeAllViews();
			}
			checkAutoPlay(getCurrentPageObject());
		}
	}

	/** Adds the page's interactive elements to the current article and starts its autoplay media. */
	public void checkAutoPlay(Page p) {
		TMLog.ed(getClass(), "checkAutoPlay");
		if (p == null) {
			return;
		}
		for (Multistate ms : p.getMultistates()) {
			mBuilder.createMultiState(this, ms);
		}
		for (ImageSequence is : p.getImagessequences()) {
			mBuilder.createImageSequence(this, is);
		}
		for (Scrollable s : p.getScrollables()) {
			mBuilder.createScrollable(this, s);
		}
		for (Webviewer w : p.getWebviewers()) {
			mBuilder.createWebviewer(this, w);
		}
		for (TMButton b : p.getButtons()) {
			mBuilder.createButton(this, b);
		}
		for (Movie m : p.getMovies()) {
			if (m.isAutoplay()) {
				mBuilder.createMovie(this, m);
			}
		}
		for (Sound s : p.getSounds()) {
			if (s.isAuto()) {
				TMBuilder.createAudio(this, s);
			}
		}
	}

	public TMBuilder getBuilder() {
		return mBuilder;
	}

	public void setButtonClicked(long time, ImageView view, TMButton button) {
		TMLog.ed(getClass(), "setButtonClicked");
		mButtonClickedTime = time;
		mClickedButtonView = view;
		mClickedButton = button;
	}

	public Page getCurrentPageObject() {
		if (articles == null || ReaderApplication.currentArticle >= articles.size()) {
			return null;
		}
		ArrayList<Page> pages = Util.getCorrectPages(articles.get(ReaderApplication.currentArticle));
		int position = ReaderApplication.getCurrentPagePosition();
		return position < pages.size() ? pages.get(position) : null;
	}

	/**
	 * Routes a tap on the current page to the first element under it. x/y are screen pixels; with
	 * hasOffset the page is inset by the offsets. A tap that hits nothing toggles the topbar unless
	 * consumed says a view already handled it.
	 */
	public boolean tapCheck(double x, double y, boolean consumed, boolean hasOffset) {
		TMLog.ed(getClass(), "tapCheck");
		// a long-page button pressed just before this tap
		if (mClickedButton != null) {
			TMButton button = mClickedButton;
			mClickedButton = null;
			if (System.currentTimeMillis() - mButtonClickedTime < MAX_CLICK_DURATION) {
				UIButton.doClickActions(mClickedButtonView, button);
				return true;
			}
		}
		Page p = getCurrentPageObject();
		if (p != null) {
			ArrayList<TwixlElement> tappable = new ArrayList<TwixlElement>(p.getPagelinks());
			tappable.addAll(p.getWeblinks());
			tappable.addAll(p.getWeboverlays());
			tappable.addAll(p.getMovies());
			tappable.addAll(p.getSounds());
			tappable.addAll(p.getActions());
			for (TwixlElement element : tappable) {
				if (Util.tapAreaCheckWithScale(x, y, element.getX(), element.getY(), element.getH(), element.getW(), hasOffset)) {
					if (element instanceof Movie) {
						mBuilder.createMovie(this, (Movie) element);
					} else {
						// the click handler acts on the element its view carries
						UIClickHandler clickHandler = new UIClickHandler(this);
						clickHandler.setPageForAction(p);
						View hit = new View(this);
						hit.setTag(element);
						clickHandler.onClick(hit);
					}
					return true;
				}
			}
		}
		if (!consumed) {
			toggleTopbar();
		}
		return false;
	}

	/** Goes to the linked article (by name, case-insensitive; none = this one) and page (1-based). */
	public void doPagelink(Pagelink pagelink) {
		TMLog.ed(getClass(), "doPagelink");
		int target = ReaderApplication.currentArticle;
		for (int i = 0; i < articles.size(); i++) {
			if (articles.get(i).getName() != null && articles.get(i).getName().equalsIgnoreCase(pagelink.getArticleName())) {
				target = i;
			}
		}
		int page = pagelink.getPageNumber() - 1;
		if (publicationsettings.isHorizontalOnly()) {
			// the article's pages are one-page articles in a row under its name: count from its first
			String name = articles.get(target).getName();
			while (target > 0 && TextUtils.equals(name, articles.get(target - 1).getName())) target--;
			for (; page > 0 && target + 1 < articles.size() && TextUtils.equals(name, articles.get(target + 1).getName()); page--) target++;
		}
		int pages = Util.getCorrectPages(articles.get(target)).size();
		ReaderApplication.articlemap.put(target, Math.max(0, Math.min(page, pages - 1)));
		TMBuilder.stopTimer();
		if (target != ReaderApplication.currentArticle) {
			// the pager reports the change through articleChanged
			myPager.setCurrentItem(target, false);
		} else {
			showCurrentPage();
		}
	}

	/** Reports an asset opened from the publication (weblink, sound, weboverlay). */
	public void sendMessageBack(String event, String url) {
		TMLog.i(getClass(), event + ": " + url);
		Analytics.trackPageView(false, new String[] { event, url });
	}

	public void toggleTopbar() {
		TMLog.ed(getClass(), "toggleTopbar");
		if (topbar != null) {
			topbar.toggle();
		}
	}

	@Override
	public void onBackPressed() {
		TMLog.ed(getClass(), "onBackPressed");
		if (UIEmbeddedWebviewer.isShown) {
			UIEmbeddedWebviewer.hide();
		} else if (UINestedScrollable.fullscreenMovieLayout != null && UINestedScrollable.fullscreenMovieLayout.getParent() != null) {
			UINestedScrollable.removeFullScreenVideo();
		} else if (!UIMovie.leaveFullscreen()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		UIBackgroundMusic.onActivityPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UIBackgroundMusic.onActivityResume();
	}

	@Override
	protected void onDestroy() {
		TMLog.ed(getClass(), "onDestroy");
		if (ReaderApplication.readeractivity == this) {
			TMBuilder.stopTimer();
			UIBackgroundMusic.onActivityDestroy();
			ReaderApplication.readeractivity = null;
		}
		super.onDestroy();
	}

	/** One page per article: the article's scroll view from views. */
	private static class ArticlePagerAdapter extends PagerAdapter {
		private final ArrayList<ScrollView> mViews = views;

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ScrollView view = mViews.get(position);
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
