/*
 * Runs the whole reader activity on the bundled sample in a 1024x768 landscape configuration and
 * drives the top bar as a user would: a touch, button clicks, tp- links and list rows. The
 * controller and activity fields are shared by the helpers; restart destroys the current activity
 * and builds a new one, which is how the bookmark test checks that state survives. The row helpers
 * poll the list until the asynchronous search settles. assertAt compares the reader's current
 * article and page as a single string.
 */
package com.allalin.androidreader.topbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.TpLinkUtil;
import com.allalin.device.DeviceStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The top bar's jobs in the reader running the sample publication (src/main/assets/magazine). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class TopbarTest {

	private ActivityController<TwixlReaderAndroidActivity> controller;
	private TwixlReaderAndroidActivity activity;

	@Before
	public void start() throws Exception {
		// Static reader state is reset because earlier tests may have switched to a kiosk issue or
		// left articles in the map.
		ReaderApplication.appType = Publication.Type.magazine;
		ReaderApplication.subPath = "";
		ReaderApplication.articlemap.clear();
		restart();
	}

	private void restart() throws Exception {
		// On restart the old activity is paused, stopped and destroyed before the next one is
		// built, so only one instance is live.
		if (controller != null) controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(TwixlReaderAndroidActivity.class).setup();
		activity = controller.get();
		DeviceStart.settle();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private ListView list() {
		return (ListView) view(R.id.lvTopbarList);
	}

	/** Waits for the list to settle (a search filters on another thread) and returns its row count. */
	private int rows(int expected) throws Exception {
		// The loop polls up to 100 times, 10 ms apart, until the count matches; the actual count
		// is then returned so a mismatch shows up in the assertion.
		for (int i = 0; i < 100 && list().getAdapter().getCount() != expected; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		DeviceStart.settle();
		return list().getAdapter().getCount();
	}

	private View row(int i) {
		// getChildAt counts only visible rows, so the first visible position is subtracted from
		// the adapter index.
		return list().getChildAt(i - list().getFirstVisiblePosition());
	}

	private String title(int i) {
		// Title and subtitle are joined with a space, giving for example "Features Page 2".
		return ((TextView) row(i).findViewById(R.id.tvTocName)).getText() + " " + ((TextView) row(i).findViewById(R.id.tvTocSubtitle)).getText();
	}

	private int drawable(int id) {
		return drawable(view(id), id);
	}

	private static int drawable(View parent, int id) {
		// The shadow reports which resource id the drawable was created from, which lets icons be
		// compared as R.drawable ids.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void assertAt(int article, int page) {
		// Article and page are compared as one string, so a failure shows both numbers.
		assertEquals(article + "/" + page, ReaderApplication.currentArticle + "/" + ReaderApplication.getCurrentPagePosition());
	}

	@Test
	public void showsAndHides() throws Exception {
		View bar = view(R.id.llTopbar);
		assertEquals(View.GONE, bar.getVisibility());
		// a tap on the page where no element is toggles the bar
		long t = SystemClock.uptimeMillis();
		View page = TwixlReaderAndroidActivity.views.get(0);
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 500, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 600, 500, 0));
		DeviceStart.settle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar's height must equal the height that UITopbar computes for this activity.
		assertEquals(UITopbar.getHeight(activity), view(R.id.llTopbarBar).getHeight());
		// tp-toolbar links hide and toggle the bar the same way the tap did.
		TpLinkUtil.tpLinkDetect(activity, "tp-toolbar://hide");
		assertEquals(View.GONE, bar.getVisibility());
		TpLinkUtil.tpLinkDetect(activity, "tp-toolbar://toggle");
		assertEquals(View.VISIBLE, bar.getVisibility());

		View music = view(R.id.ibTopbarMusic);
		assertEquals(View.GONE, music.getVisibility());
		// pressing it is tested with the music, in ElementsTest
		TwixlReaderAndroidActivity.topbar.setBackgroundMediaButton("bg_music_pause");
		assertEquals(View.VISIBLE, music.getVisibility());
		assertEquals(R.drawable.bg_music_pause, drawable(R.id.ibTopbarMusic));
		// The name given selects the icon, and an empty name hides the button again.
		TwixlReaderAndroidActivity.topbar.setBackgroundMediaButton("bg_music_play");
		assertEquals(R.drawable.bg_music_play, drawable(R.id.ibTopbarMusic));
		TwixlReaderAndroidActivity.topbar.setBackgroundMediaButton("");
		assertEquals(View.GONE, music.getVisibility());
	}

	@Test
	public void contentsListArticlesAndOpenOne() throws Exception {
		TwixlReaderAndroidActivity.topbar.show();
		// The sample has three articles, so the contents list shows three rows.
		view(R.id.bTopbarContents).performClick();
		assertEquals(3, rows(3));
		assertEquals("Welcome A sample publication", title(0));
		assertEquals("Credits Solid colours only", title(2));
		// Picking the second row opens article 1 at page 0, and the bar closes.
		row(1).performClick();
		assertAt(1, 0);
		assertEquals(View.GONE, view(R.id.llTopbar).getVisibility());
	}

	@Test
	public void searchFindsPageText() throws Exception {
		// Search ignores case: "FEATURES page" matches two rows.
		TwixlReaderAndroidActivity.topbar.showSearch("FEATURES page");
		assertEquals(2, rows(2));
		// A tp-search link runs a search for its term; this one matches nothing.
		TpLinkUtil.tpLinkDetect(activity, "tp-search://nowhere");
		assertEquals(0, rows(0));
		TwixlReaderAndroidActivity.topbar.showSearch("");
		assertEquals(3, rows(3));
		TwixlReaderAndroidActivity.topbar.showSearch("page 2");
		assertEquals(2, rows(2));
		assertEquals("Features Page 2", title(1));
		// The second result opens article 1 at page position 1.
		row(1).performClick();
		DeviceStart.settle();
		assertAt(1, 1);
	}

	@Test
	public void bookmarkIsListedLeadsBackAndSurvivesRestart() throws Exception {
		// The page link to page 2 of "second" lands on article 1, page position 1; the bookmark
		// below leads back there.
		TpLinkUtil.tpLinkDetect(activity, "tp-pagelink://second/2");
		TwixlReaderAndroidActivity.topbar.show();
		assertEquals(R.drawable.topbar_unchecked_bookmark, drawable(R.id.ibTopbarBookmark));
		view(R.id.ibTopbarBookmark).performClick();
		assertEquals(R.drawable.topbar_bookmark, drawable(R.id.ibTopbarBookmark));

		// After the restart the reader starts at 0/0, yet the bookmark is still listed, so it was
		// stored beyond the activity.
		restart();
		assertAt(0, 0);
		TpLinkUtil.tpLinkDetect(activity, "tp-bookmarks://show");
		assertEquals(1, rows(1));
		assertEquals("Features Page 2", title(0));
		row(0).performClick();
		DeviceStart.settle();
		assertAt(1, 1);

		// the row's icon removes the bookmark
		TwixlReaderAndroidActivity.topbar.showBookmarks();
		rows(1);
		assertEquals(R.drawable.topbar_bookmark, drawable(row(0), R.id.ivBookmarkCell));
		// The row icon removes the bookmark, and because the current page is that page, the bar's
		// bookmark button turns unchecked.
		row(0).findViewById(R.id.ivBookmarkCell).performClick();
		assertEquals(R.drawable.topbar_unchecked_bookmark, drawable(R.id.ibTopbarBookmark));
		TwixlReaderAndroidActivity.topbar.showBookmarks();
		assertTrue(rows(0) == 0);
	}
}
