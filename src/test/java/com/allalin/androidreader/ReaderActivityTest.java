/*
 * Runs the reader activity under Robolectric on a 1024x768 landscape mdpi screen, and checks
 * paging, tp-links, rotation, expiry and kiosk-issue handling against the bundled sample
 * publication. Its statics are shared: reset clears the ReaderApplication statics before each
 * test, and start builds the activity and keeps it in controller and activity for the assertions.
 * startIssue first copies the "magazine" assets into kiosk issue folder 7 and edits one text in
 * its publication.xml, then calls start. ReaderRulesTest reuses start, assertAt and drag.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.tasks.SettingsPlistHandler;
import com.allalin.androidreader.util.TpLinkUtil;
import com.allalin.androidreader.util.VersionUtil;
import com.allalin.device.DeviceStart;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/** The reader's jobs, run on the sample publication as the host starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class ReaderActivityTest {

	/**
	 * Static rather than per instance, so other test classes that call start() can read the same
	 * controller and activity.
	 */
	static ActivityController<TwixlReaderAndroidActivity> controller;
	static TwixlReaderAndroidActivity activity;

	@Before
	public void reset() {
		// ReaderApplication keeps these as statics that outlive a test, so a kiosk test would
		// otherwise leave its issue path and type for the next one; resetDidShow lets the
		// once-only version warning show again.
		ReaderApplication.appType = Publication.Type.magazine;
		ReaderApplication.subPath = "";
		ReaderApplication.articlemap.clear();
		VersionUtil.resetDidShow();
	}

	/**
	 * Robolectric's setup() drives the activity through create, start and resume before
	 * DeviceStart.settle runs, so callers see the activity after both steps.
	 */
	static TwixlReaderAndroidActivity start() throws Exception {
		controller = Robolectric.buildActivity(TwixlReaderAndroidActivity.class).setup();
		activity = controller.get();
		DeviceStart.settle(activity);
		return activity;
	}

	/**
	 * Both indices are zero-based, so assertAt(1, 1) means the second page of the second article.
	 */
	static void assertAt(int article, int page) {
		assertEquals("article", article, ReaderApplication.currentArticle);
		assertEquals("page", page, ReaderApplication.getCurrentPagePosition());
	}

	/**
	 * True only once the page's image has loaded into the given article's view, not merely once
	 * the page is current.
	 */
	static boolean shown(int article, int page) {
		return DeviceStart.findPageImage(TwixlReaderAndroidActivity.views.get(article), page).isImageLoaded();
	}

	/** A drag (or, from == to, a tap) on a view, as touch events. */
	static void drag(View v, float x1, float y1, float x2, float y2) {
		// Every event shares the same down time, so the view reads them as one gesture; the moves
		// step 40 ms apart and the up comes at 200 ms.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// For a drag from y 600 to y 100, the five moves land at 600, 475, 350, 225 and 100. When
		// start and end are equal the loop is skipped, so only down and up are sent and the
		// gesture is a tap.
		for (int i = 0; i <= 4 && (x1 != x2 || y1 != y2); i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	@Test
	public void opensOnTheFirstPage() throws Exception {
		start();
		assertEquals(3, TwixlReaderAndroidActivity.articles.size());
		assertEquals(3, activity.myPager.getAdapter().getCount());
		assertAt(0, 0);
		assertTrue(shown(0, 0));
		assertEquals("pages/intro_l1.png", activity.getCurrentPageObject().getFull());
	}

	@Test
	public void movesBySwipesTpLinksAndPagelinks() throws Exception {
		start();
		// The first article has two pages stacked vertically inside a ScrollView, so an upward
		// drag there moves to its second page.
		drag(TwixlReaderAndroidActivity.views.get(0), 500, 600, 500, 100); // up: next page
		assertAt(0, 1);
		DeviceStart.settle(activity);
		// Each page is one screen high, 768 px here, so the second page sits at scroll offset 768
		// once settled.
		assertEquals(768, TwixlReaderAndroidActivity.views.get(0).getScrollY());
		// A horizontal swipe goes to the pager rather than the article's ScrollView, and it
		// changes article.
		drag(activity.myPager, 900, 400, 100, 400); // left: next article
		assertAt(1, 0);
		TpLinkUtil.tpLinkDetect(activity, "tp-next-page://show");
		assertAt(1, 1);
		// With two pages in the second article, a next-page link from page index 1 runs past the
		// end and opens the third article instead.
		TpLinkUtil.tpLinkDetect(activity, "tp-next-page://show"); // past the last page: next article
		assertAt(2, 0);
		TpLinkUtil.tpLinkDetect(activity, "tp-previous-page://show"); // before the first: last page of the previous
		assertAt(1, 1);
		TpLinkUtil.tpLinkDetect(activity, "goto_previous_page");
		TpLinkUtil.tpLinkDetect(activity, "goto_previous_page");
		assertAt(0, 1);
		TpLinkUtil.tpLinkDetect(activity, "tp-article-top://show");
		assertAt(0, 0);
		// The page number in a pagelink is one-based: "/2" lands on page index 1.
		TpLinkUtil.tpLinkDetect(activity, "tp-pagelink://second/2");
		assertAt(1, 1);
		TpLinkUtil.tpLinkDetect(activity, "tp-pagelink://intro/1");
		DeviceStart.settle(activity);
		// Tapping at (100, 80) on the intro's first page hits its pagelink element, which leads to
		// article index 2.
		drag(TwixlReaderAndroidActivity.views.get(0), 100, 80, 100, 80); // tap the pagelink to "third"
		assertAt(2, 0);
		DeviceStart.settle(activity);
		assertTrue(shown(2, 0));
		// The topbar is taken as the last child added to the root layout.
		View bar = TwixlReaderAndroidActivity.root.getChildAt(TwixlReaderAndroidActivity.root.getChildCount() - 1);
		int visibility = bar.getVisibility();
		drag(TwixlReaderAndroidActivity.views.get(2), 600, 600, 600, 600); // a tap on no element toggles the topbar
		assertAt(2, 0);
		assertTrue(visibility != bar.getVisibility());
	}

	@Test
	public void rotatingShowsTheOtherOrientation() throws Exception {
		start();
		TpLinkUtil.tpLinkDetect(activity, "tp-pagelink://second/2");
		// "+port" swaps only the orientation qualifier, giving a 768x1024 portrait screen;
		// configurationChange then hands the new configuration to the live activity.
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		DeviceStart.settle(activity);
		assertTrue(TwixlReaderAndroidActivity.isPortrait);
		assertAt(1, 1);
		assertEquals("pages/second_p2.png", activity.getCurrentPageObject().getFull());
		assertTrue(shown(1, 1));
		// In portrait a page is 1024 px high, so the second page of the article sits at scroll
		// offset 1024.
		assertEquals(1024, TwixlReaderAndroidActivity.views.get(1).getScrollY());
	}

	/** Stands in for a settings.plist whose expiryDate has passed. */
	@Implements(SettingsPlistHandler.class)
	public static class ExpiredSettings {
		/**
		 * While this shadow is active, SettingsPlistHandler.get returns a map holding only an
		 * expiryDate that has already passed, so the settings have no other keys.
		 */
		@Implementation
		public Map<String, Object> get() {
			return Collections.<String, Object>singletonMap("expiryDate", "2001-01-01");
		}
	}

	@Test
	@Config(shadows = ExpiredSettings.class)
	public void expiredPublicationShowsDialogAndCloses() throws Exception {
		start();
		// start() has already run onCreate, so the expiry dialog is the newest AlertDialog by the
		// time this test reads it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(Resource.getStringInt(activity, "publicationexpired")), shadowOf(dialog).getMessage());
		// Showing the dialog does not close the reader; only its positive button does.
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The finish that follows the click is queued on the main looper, so it must be idled
		// before isFinishing turns true.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/** A kiosk issue made by a newer publisher than the reader warns once. */
	@Test
	public void newerKioskPublicationShowsVersionWarning() throws Exception {
		// Raises the publication's version from 3.2, the version in the bundled settings, to 9.0,
		// which is newer than that reader setting.
		startIssue("version=\"3.2\"", "version=\"9.0\"");
		// In kiosk mode the publication takes its name from ReaderApplication.productTitle, which
		// startIssue sets.
		assertEquals("Issue 7", TwixlReaderAndroidActivity.publicationsettings.getName());
		assertTrue(shown(0, 0));
		assertTrue(VersionUtil.isShowing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("9.0"));
	}

	/** scrollEnabled="no" keeps the page under a vertical drag; without the attribute a drag turns it. */
	@Test
	public void scrollEnabledDecidesWhetherDragsTurnPages() throws Exception {
		// The first run replaces "yes" with "no" on the scrollEnabled attribute.
		startIssue("scrollEnabled=\"yes\"", "scrollEnabled=\"no\"");
		drag(TwixlReaderAndroidActivity.views.get(0), 500, 600, 500, 100);
		DeviceStart.settle(activity);
		assertAt(0, 0);
		assertEquals(0, TwixlReaderAndroidActivity.views.get(0).getScrollY());
		// startIssue copies the assets again before each edit, so the earlier "no" is overwritten.
		// Matching the leading space removes the whole attribute, leaving the publication with no
		// scrollEnabled.
		startIssue(" scrollEnabled=\"yes\"", "");
		drag(TwixlReaderAndroidActivity.views.get(0), 500, 600, 500, 100);
		assertAt(0, 1);
	}

	/** A horizontal-only publication has each page as an article: swipes, contents rows and pagelinks go to that page. */
	@Test
	public void horizontalOnlyShowsEveryPageAsItsOwnArticle() throws Exception {
		// The sample's two intro pages, two "second" pages and one "third" page become five
		// separate pager items.
		startIssue("horizontalOnly=\"no\"", "horizontalOnly=\"yes\"");
		assertEquals(5, activity.myPager.getAdapter().getCount());
		drag(activity.myPager, 900, 400, 100, 400);
		assertPage(1, "pages/intro_l2.png");
		TwixlReaderAndroidActivity.topbar.showContents();
		DeviceStart.settle(activity);
		((ListView) activity.findViewById(R.id.lvTopbarList)).getChildAt(2).performClick();
		// The third row of the contents list is the first page of "second", and it opens as pager
		// item 2.
		assertPage(2, "pages/second_l1.png");
		TpLinkUtil.tpLinkDetect(activity, "tp-pagelink://second/2");
		assertPage(3, "pages/second_l2.png");
		// Pagelinks still name the article; they resolve to the pager item that holds that page,
		// so intro/1 becomes item 0.
		TpLinkUtil.tpLinkDetect(activity, "tp-pagelink://intro/1");
		assertPage(0, "pages/intro_l1.png");
		DeviceStart.settle(activity);
		// The same pagelink tap as in the vertical test; here it lands on item 4, the single page
		// of "third".
		drag(TwixlReaderAndroidActivity.views.get(0), 100, 80, 100, 80); // the pagelink to "third"
		assertPage(4, "pages/third_l1.png");
		DeviceStart.settle(activity);
		assertTrue(shown(4, 0));
	}

	private static void assertPage(int article, String full) {
		assertAt(article, 0);
		assertEquals(full, activity.getCurrentPageObject().getFull());
	}

	/** Starts the sample publication as installed kiosk issue 7, with one text of its xml replaced. */
	static void startIssue(String from, String to) throws Exception {
		// Kiosk issue 7's publication folder, to which the sample's asset tree is copied.
		File issue = FileLocator.getPathForUrl("7/publication/", RuntimeEnvironment.getApplication(), true);
		copyAssets(RuntimeEnvironment.getApplication().getAssets(), "magazine", issue);
		File xml = new File(issue, "publication.xml");
		// String.replace changes every occurrence of from, and the file is read and written back
		// as UTF-8.
		FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, "UTF-8").replace(from, to), "UTF-8");
		ReaderApplication.appType = Publication.Type.kiosk;
		ReaderApplication.subPath = "7/publication/";
		ReaderApplication.productTitle = "Issue 7";
		// Type, sub path and product title must all be set before start(), because the activity
		// reads them while it is created.
		start();
	}

	static void copyAssets(AssetManager assets, String path, File to) throws Exception {
		// AssetManager.list returns no children for a file, so an empty array marks a leaf. The
		// leaf is copied as a stream, and any other path recurses into each child with a matching
		// subfolder under the target.
		String[] children = assets.list(path);
		if (children.length == 0) {
			FileUtils.copyInputStreamToFile(assets.open(path), to);
		}
		for (String child : children) {
			copyAssets(assets, path + "/" + child, new File(to, child));
		}
	}
}
