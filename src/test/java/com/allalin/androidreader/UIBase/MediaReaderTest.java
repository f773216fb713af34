package com.allalin.androidreader.UIBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.TappableRecyclerview;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.core.PageImageView;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.TpLinkUtil;
import com.allalin.device.DeviceStart;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Movies, scrollables and long pages of test resource media/publication.xml, opened as a kiosk issue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class MediaReaderTest {
	private TwixlReaderAndroidActivity activity;

	@Before
	public void open() throws Exception {
		ReaderApplication.appType = Publication.Type.kiosk;
		ReaderApplication.subPath = "m/publication/";
		for (String name : new String[] { "publication.xml", "p.png" }) {
			File file = FileLocator.getPathForUrl(name);
			file.getParentFile().mkdirs();
			try (InputStream in = getClass().getResourceAsStream("/media/" + name)) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		for (String movie : new String[] { "one", "two", "three", "four", "five", "six", "seven" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileLocator.getPathForUrl(movie + ".mp4").toString()),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		activity = Robolectric.buildActivity(TwixlReaderAndroidActivity.class).setup().get();
		awaitImage(0, 0);
	}

	/** Page images load on the image loader's threads; the page's elements are built after them. */
	private static void awaitImage(int article, int page) throws InterruptedException {
		PageImageView image = DeviceStart.findPageImage(TwixlReaderAndroidActivity.views.get(article), page);
		for (int i = 0; i < 500 && !image.isImageLoaded(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(image.isImageLoaded());
	}

	@After
	public void close() {
		ImageLoader.getInstance().resume();
		ReaderApplication.appType = Publication.Type.magazine;
		ReaderApplication.subPath = "";
	}

	private static Action movieAction(String option, int movie) {
		Action a = new Action();
		a.setActionWidget(Action.MOVIE);
		a.setOption(option);
		a.setMovie(movie);
		return a;
	}

	private static ShadowMediaPlayer player() {
		return shadowOf(UIMovie.mMediaPlayer);
	}

	/** Autoplay with the page, a tap starts another that replaces it, movie actions, poster frame, article change. */
	@Test
	public void movies() {
		RelativeLayout container = TMBaseUI.getInteractiveContainter();
		RelativeLayout first = UIMovie.globalmoviecontainer;
		assertEquals("1", UIMovie.videoview.getTag().toString());
		assertTrue(UIMovie.mMediaPlayer.isPlaying());
		assertEquals(100, ((RelativeLayout.LayoutParams) first.getLayoutParams()).leftMargin);
		assertNotNull(UIMovie.ctlr);

		activity.tapCheck(600, 150, false, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", UIMovie.videoview.getTag().toString());
		assertNull(first.getParent());
		assertEquals(container, UIMovie.globalmoviecontainer.getParent());
		assertEquals(1024, UIMovie.globalmoviecontainer.getLayoutParams().width);
		assertNull(UIMovie.ctlr);
		assertTrue(UIMovie.mMediaPlayer.isLooping());

		Page page = activity.getCurrentPageObject();
		UIAction.doAction(activity, movieAction(Movie.PAUSE, 2), page);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		UIAction.doAction(activity, movieAction(Movie.RESUME, 2), page);
		assertTrue(UIMovie.mMediaPlayer.isPlaying());
		UIAction.doAction(activity, movieAction(Movie.STOP, 2), page);
		assertEquals(0, UIMovie.mMediaPlayer.getCurrentPosition());
		assertEquals("2", UIMovie.videoview.getTag().toString());
		activity.onBackPressed(); // leaves the full-screen movie, not the reader
		assertNull(UIMovie.videoview);
		assertFalse(activity.isFinishing());

		// movie 1 returns to its poster frame when it ends
		UIAction.doAction(activity, movieAction(Movie.PLAY, 1), page);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, UIMovie.currentMovie.getId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertNull(UIMovie.videoview);

		UIAction.doAction(activity, movieAction(Movie.PLAY, 2), page);
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer running = UIMovie.mMediaPlayer;
		activity.myPager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(UIMovie.videoview);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(running).getState());
	}

	private static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static ScrollableView findScrollable() {
		RelativeLayout container = TMBaseUI.getInteractiveContainter();
		ScrollableView sv = null;
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof ScrollableView) sv = (ScrollableView) container.getChildAt(i);
		}
		return sv;
	}

	/** The content keeps its size under the frame; drags pan it within its bounds and snap to whole frames; a tap starts the nested movie under it. */
	@Test
	public void scrollable() {
		ScrollableView sv = findScrollable();
		assertEquals(200, sv.getWidth());
		assertEquals(400, sv.getChildAt(0).getWidth());
		assertEquals(800, sv.getChildAt(0).getHeight());
		touch(sv, MotionEvent.ACTION_DOWN, 150, 150);
		touch(sv, MotionEvent.ACTION_MOVE, 150, 100);
		touch(sv, MotionEvent.ACTION_MOVE, 150, 20);
		assertEquals(130, sv.getScrollY());
		touch(sv, MotionEvent.ACTION_UP, 150, 20);
		assertEquals(200, sv.getScrollY());

		// content point (100, 270) lies in movie 3
		touch(sv, MotionEvent.ACTION_DOWN, 100, 70);
		touch(sv, MotionEvent.ACTION_UP, 100, 70);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, UINestedMovie.currentMovie.getId());
		assertTrue(UINestedMovie.mMediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, UINestedMovie.videocontrols.getVisibility());
		assertNotNull(sv.findViewWithTag(UINestedMovie.nestedmovietag));
	}

	/** The long page scrolls in pieces, its interactive layer follows, taps land on the page and tp links scroll it. */
	@Test
	public void longPage() {
		activity.myPager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		TappableRecyclerview recycler = UIMultistate.longpageRecyclerView;
		RelativeLayout layer = TMBaseUI.getInteractiveContainter();
		assertEquals(recycler.getParent(), ((View) layer.getParent()).getParent());
		assertEquals(3, recycler.getAdapter().getItemCount());

		// a press on the first of two buttons acts on that one
		View first = layer.getChildAt(0), second = layer.getChildAt(1);
		touch(first, MotionEvent.ACTION_DOWN, 10, 10);
		assertTrue(activity.tapCheck(550, 125, false, false));
		assertFalse(((TMButton) first.getTag()).normalIsVisible());
		assertTrue(((TMButton) second.getTag()).normalIsVisible());

		recycler.scrollBy(0, 1000);
		assertEquals(1000, recycler.getVerticalOffset());
		assertEquals(1000, ((View) layer.getParent()).getScrollY());

		// screen y 150 is page y 1150: movie 5
		touch(recycler, MotionEvent.ACTION_DOWN, 200, 150);
		touch(recycler, MotionEvent.ACTION_UP, 200, 150);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("5", UIMovie.videoview.getTag().toString());
		assertEquals(layer, UIMovie.globalmoviecontainer.getParent());

		TpLinkUtil.tpLinkDetect(activity, "tp-article-bottom://show");
		assertEquals(2400 - recycler.getHeight(), recycler.getVerticalOffset());
		// only the recycler scrolls, also on a drag past the end
		View article = TwixlReaderAndroidActivity.views.get(1);
		assertEquals(0, article.getScrollY());
		touch(recycler, MotionEvent.ACTION_DOWN, 200, 600);
		touch(recycler, MotionEvent.ACTION_MOVE, 200, 300);
		touch(recycler, MotionEvent.ACTION_MOVE, 200, 100);
		touch(recycler, MotionEvent.ACTION_UP, 200, 100);
		assertEquals(0, article.getScrollY());
		TpLinkUtil.tpLinkDetect(activity, "tp-article-top://show");
		assertEquals(0, ((View) layer.getParent()).getScrollY());
	}

	/** In portrait the long page's interactive layer starts where the page image does. */
	@Test
	@Config(qualifiers = "w800dp-h1024dp-port")
	public void longPageLayerLinesUpInPortrait() {
		activity.myPager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		View layer = (View) TMBaseUI.getInteractiveContainter().getParent();
		assertTrue(ReaderApplication.offsetX > 0);
		assertEquals(UIMultistate.longpageRecyclerView.getLeft(), layer.getLeft());
	}

	/** A play action picks the page movie with its id; a later stop uses that movie's settings (poster frame). */
	@Test
	public void playActionPicksMovieById() {
		Page page = activity.getCurrentPageObject();
		UIAction.doAction(activity, movieAction(Movie.PLAY, 1), page);
		assertEquals("1", UIMovie.videoview.getTag().toString());
		UIAction.doAction(activity, movieAction(Movie.STOP, 1), page);
		assertNull(UIMovie.videoview);
	}

	/** A drag to the next page stops the page's movie, nested movie and sound, and starts the new page's sound. */
	@Test
	public void pageChangeStopsMedia() throws Exception {
		MediaPlayer movie = UIMovie.mMediaPlayer;
		assertTrue(UINestedMovie.mMediaPlayer.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // a moment on the page: the snap scrolls smoothly
		View article = TwixlReaderAndroidActivity.views.get(0);
		touch(article, MotionEvent.ACTION_DOWN, 500, 600);
		touch(article, MotionEvent.ACTION_MOVE, 500, 600);
		touch(article, MotionEvent.ACTION_MOVE, 500, 100);
		touch(article, MotionEvent.ACTION_UP, 500, 100);
		DeviceStart.settle(activity);
		awaitImage(0, 1);
		assertEquals(768, article.getScrollY());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(movie).getState());
		assertFalse(UINestedMovie.mMediaPlayer.isPlaying());
		assertTrue(UISound.audiostream.isPlaying());
	}

	/** A page image that loads only after a swipe to the next article builds nothing there. */
	@Test
	public void lateImageBuildsNothingOnTheNextArticle() throws Exception {
		ImageLoader.getInstance().pause();
		TpLinkUtil.tpLinkDetect(activity, "tp-first-page://show"); // rebuilds the pages, whose images load anew
		activity.myPager.setCurrentItem(1, false);
		ImageLoader.getInstance().resume();
		awaitImage(0, 0);
		assertNull(findScrollable());
		assertNull(UIMovie.videoview);
	}

	/** On a scaled screen an autoplay nested movie sits where taps find it: its area times the reader's scale. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
	public void nestedMovieOnAScaledScreen() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findScrollable().findViewWithTag(UINestedMovie.nestedmovietag).getLayoutParams();
		assertEquals(Math.round(20 * ReaderApplication.scale), lp.leftMargin);
		assertEquals(Math.round(160 * ReaderApplication.scale), lp.width);
	}
}
