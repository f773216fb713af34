/*
 * Runs the reader on the test elements publication, opened as kiosk issue "elements", and drives
 * its buttons, sounds, background music, multistates and image sequences through touch events,
 * clicks and the main looper. setUp copies the xml and placeholder media into the issue folder,
 * clears the static players and builds the activity. The helpers below find views in the
 * interactive container, read state from view tags and idle Robolectric's main looper so posted
 * work and timers run. tearDown destroys the activity and restores the magazine defaults.
 */
package com.allalin.androidreader.UIBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.scrollable.ImageSequenceView;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.util.TpLinkUtil;
import com.allalin.device.DeviceStart;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

/**
 * Buttons, sounds, background music, multistates and image sequences in the running reader, on the
 * publication in src/test/resources/elements (opened as an installed kiosk issue).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class ElementsTest {

	/**
	 * Every image path the publication refers to; each one receives a copy of p.png, because these
	 * tests check tags and state, not pixels.
	 */
	private static final String[] IMAGES = { "p.png", "ms/s1.png", "ms/s2.png", "ms/s3.png", "ms/f.png", "btn/n.png", "btn/c.png",
			"seq/f1.png", "seq/f2.png", "seq/f3.png", "seq/f4.png" };
	/**
	 * Folder under the issue whose subfolders, Ambient and Calm here, hold the playlists.
	 */
	private static final String MUSIC = "MediaResources/BackgroundMusic/";

	private ActivityController<TwixlReaderAndroidActivity> controller;
	private TwixlReaderAndroidActivity activity;
	private File folder;

	@Before
	public void setUp() throws Exception {
		// every data source plays as a one second medium
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ReaderApplication.appType = Publication.Type.kiosk;
		ReaderApplication.subPath = "elements/publication/";
		folder = FileLocator.getPathForUrl("");
		FileUtils.copyURLToFile(getClass().getResource("/elements/publication.xml"), new File(folder, "publication.xml"));
		for (String image : IMAGES) {
			FileUtils.copyURLToFile(getClass().getResource("/elements/p.png"), new File(folder, image));
		}
		// The songs are empty files, because the shadow player needs no real audio. b.mp3 is
		// created before a.mp3, yet the music test expects a.mp3 to play first.
		for (String song : new String[] { "Ambient/b.mp3", "Ambient/a.mp3", "Calm/c.mp3" }) {
			FileUtils.touch(new File(folder, MUSIC + song));
		}
		// the music and sound players are statics that outlive an earlier test's activity
		ReflectionHelpers.setStaticField(UIBackgroundMusic.class, "mediaPlayer", null);
		ReflectionHelpers.setStaticField(UIBackgroundMusic.class, "currentPlaylistName", "");
		UISound.audiostream = null;

		controller = Robolectric.buildActivity(TwixlReaderAndroidActivity.class).setup();
		activity = controller.get();
		// setup() returns before the page has been built, so the test waits until the multistate
		// flipper is in the view tree.
		waitFor(() -> flipper() != null);
	}

	@After
	public void tearDown() {
		// a destroyed reader's flippers are off screen, so their autoplay timers stop
		controller.pause().stop().destroy();
		ReaderApplication.appType = Publication.Type.magazine;
		ReaderApplication.subPath = "";
	}

	@Test
	public void buttonSwapsImageAndRunsItsActions() throws Exception {
		// The button's TMButton model is stored as the ImageView's tag.
		ImageView button = (ImageView) find(v -> v.getTag() instanceof TMButton);
		TMButton tmButton = (TMButton) button.getTag();
		assertTrue(tmButton.normalIsVisible());

		button.performClick();
		assertFalse(tmButton.normalIsVisible());
		// The button's actions step the multistate as well, so each click moves it on by one
		// slide.
		assertEquals(1, slide());

		button.performClick();
		assertTrue(tmButton.normalIsVisible());
		assertEquals(2, slide());

		// sound and movie actions on the second article's page
		showArticle(1);
		// tapCheck hit-tests the page element at these page coordinates, here sound 1's
		// play-resume control.
		activity.tapCheck(325, 125, false, true); // sound 1 play-resume: pauses the auto sound
		assertFalse(UISound.audiostream.isPlaying());
		activity.tapCheck(325, 125, false, true);
		assertTrue(UISound.audiostream.isPlaying());

		activity.tapCheck(325, 225, false, true); // movie 9 play
		// The movie is started through a posted callback, so the looper must run before the video
		// view exists.
		idle();
		assertEquals(9, UIMovie.videoview.getTag());
		assertTrue(UIMovie.mMediaPlayer.isPlaying());
		// Pausing keeps the video view in place and only stops its player.
		activity.tapCheck(325, 325, false, true); // movie 9 pause
		assertNotNull(UIMovie.videoview);
		assertFalse(UIMovie.mMediaPlayer.isPlaying());
	}

	@Test
	public void soundsToggleLoopAndPauseTheMusic() throws Exception {
		showArticle(1);
		// the auto sound started with the page and paused the music
		assertTrue(UISound.audiostream.isPlaying());
		assertFalse(music().isPlaying());

		// Kept so the test can check that the stopped player itself reached END, since audiostream
		// then points elsewhere.
		MediaPlayer playing = UISound.audiostream;
		activity.tapCheck(150, 150, false, true); // a tap on a sound while one plays stops it
		assertFalse(UISound.audiostream.isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState()); // and lets its player go
		assertTrue(music().isPlaying());

		activity.tapCheck(150, 150, false, true);
		// Tapping again creates a new player, which starts only after its prepared callback has
		// passed through the looper.
		idle(); // the player reports prepared through the looper
		assertTrue(UISound.audiostream.isPlaying());
		assertTrue(UISound.audiostream.isLooping());
		assertFalse(music().isPlaying());
	}

	@Test
	public void backgroundMusicPlaysThePlaylistInOrderAndFollowsTheArticle() throws Exception {
		assertSong("Ambient/a.mp3");
		// With a 1000 ms song, 1100 ms of looper time lets completion fire and move on to the next
		// song; after b.mp3 the playlist wraps back to a.mp3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertSong("Ambient/b.mp3");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertSong("Ambient/a.mp3");

		View musicButton = activity.findViewById(R.id.ibTopbarMusic);
		assertEquals(View.VISIBLE, musicButton.getVisibility());
		musicButton.performClick();
		assertFalse(music().isPlaying());
		musicButton.performClick();
		assertTrue(music().isPlaying());

		controller.pause();
		assertFalse(music().isPlaying());
		controller.resume();
		assertTrue(music().isPlaying());

		// Each article names its own playlist: article 1 switches to Calm, and article 2 has none,
		// so the music stops and the topbar's music button is hidden.
		activity.myPager.setCurrentItem(1, false);
		assertSong("Calm/c.mp3");
		activity.myPager.setCurrentItem(2, false);
		assertFalse(music().isPlaying());
		assertEquals(View.GONE, musicButton.getVisibility());
	}

	@Test
	public void multistateStepsByAutoplaySwipesAndTaps() throws Exception {
		ViewFlipper vf = flipper();
		assertEquals(0, slide());
		assertEquals("ms/s1.png", shownImage(vf).getTag());
		assertDot(vf, 0);
		// The autoplay timer's running flag is kept on the flipper as a tag.
		assertTrue((Boolean) vf.getTag(UIMultistate.rTimerstarted));

		// Runs the autoplay step once directly rather than waiting for the timer's delay.
		tick(vf);
		assertEquals(1, slide());
		assertDot(vf, 1);
		assertEquals("ms/s2.png", shownImage(vf).getTag());

		swipe(vf, 300, 100); // left: next
		assertEquals(2, slide());
		swipe(vf, 300, 100); // at the end without loop nothing moves
		assertEquals(2, slide());
		// Without looping the step at the last slide fails, and autoplay switches itself off
		// rather than staying on that slide.
		tick(vf); // and the autoplay stops there
		assertFalse((Boolean) vf.getTag(UIMultistate.rTimerstarted));
		swipe(vf, 100, 300); // right: previous
		assertEquals(1, slide());

		// At (50, 50) on the second state there is a hotspot that jumps by name to the first
		// state.
		tap(vf, 50, 50); // the hotspot of the second state goes to the state "first"
		assertEquals(0, slide());
		tap(vf, 300, 200); // a tap on nothing starts the autoplay again
		assertTrue((Boolean) vf.getTag(UIMultistate.rTimerstarted));
	}

	@Test
	public void multistateDoubleTapOpensFullscreenAndCloseReturns() throws Exception {
		ViewFlipper vf = flipper();
		// Double tap enlarges the 400-wide multistate to the full 1024 screen width and adds a
		// close button tagged with the element's id.
		doubleTap(vf);
		assertTrue((Boolean) vf.getTag(UIMultistate.multistatefullscreen));
		assertEquals(1024, vf.getLayoutParams().width);
		View close = container().findViewWithTag("multistateCloseButton501");
		assertNotNull(close);

		close.performClick();
		assertFalse((Boolean) vf.getTag(UIMultistate.multistatefullscreen));
		assertEquals(400, vf.getLayoutParams().width);
		assertNull(container().findViewWithTag("multistateCloseButton501"));

		// on a second page the full-screen slideshow and its indicator bar stay on that page
		TpLinkUtil.tpLinkDetect(activity, "tp-pagelink://three/2");
		waitFor(() -> flipper() != null);
		doubleTap(flipper());
		assertEquals(768, ((RelativeLayout.LayoutParams) flipper().getLayoutParams()).topMargin);
		// The indicator bar's top margin puts it 40 px above the bottom of that second page, which
		// starts at 768: 768 + 768 - 40.
		assertEquals(768 + 768 - 40, ((RelativeLayout.LayoutParams) container().findViewWithTag("multistate502").getLayoutParams()).topMargin);
	}

	@Test
	public void closingTheReaderStopsItsMusic() throws Exception {
		assertTrue(music().isPlaying());
		// The old activity is destroyed before the next one is built, so any music still playing
		// could only come from the static player it left behind.
		controller.pause().stop().destroy();
		// the bundled sample, which has no music, opens next
		ReaderApplication.appType = Publication.Type.magazine;
		controller = Robolectric.buildActivity(TwixlReaderAndroidActivity.class).setup();
		waitFor(() -> DeviceStart.findPageImage(TwixlReaderAndroidActivity.views.get(0), 0).isImageLoaded());
		assertFalse(music().isPlaying());
		assertEquals(View.GONE, controller.get().findViewById(R.id.ibTopbarMusic).getVisibility());
	}

	@Test
	public void imageSequenceFollowsADrag() throws Exception {
		// The drag moves 100 px to the right in a single step; the test only checks that a
		// different frame drawable is shown.
		ImageSequenceView view = (ImageSequenceView) find(v -> v instanceof ImageSequenceView);
		assertNotNull(view.getDrawable());
		Drawable before = view.getDrawable();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 110, 10, 0));
		assertNotSame(before, view.getDrawable());
	}

	// helpers

	private RelativeLayout container() {
		return TMBaseUI.getInteractiveContainter();
	}

	/**
	 * Searches the current interactive container, which holds the page's elements.
	 */
	private View find(java.util.function.Predicate<View> p) {
		return findIn(container(), p);
	}

	/**
	 * Depth-first, returning the first match. It does not descend into ViewFlipper children, so
	 * the multistate's slide images are never matched instead of the flipper itself.
	 */
	private static View findIn(ViewGroup group, java.util.function.Predicate<View> p) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (p.test(child)) {
				return child;
			}
			if (child instanceof ViewGroup && !(child instanceof ViewFlipper)) {
				View found = findIn((ViewGroup) child, p);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private ViewFlipper flipper() {
		// The exact class check matches a plain ViewFlipper and passes over subclasses.
		return (ViewFlipper) find(v -> v.getClass() == ViewFlipper.class);
	}

	private int slide() {
		// The multistate keeps its current slide index as a view tag under
		// UIMultistate.currentslide.
		return (Integer) flipper().getTag(UIMultistate.currentslide);
	}

	private static ImageView shownImage(ViewFlipper vf) {
		// Each slide is a ViewGroup whose first child is the image; the image's tag holds its
		// path.
		return (ImageView) ((ViewGroup) vf.getCurrentView()).getChildAt(0);
	}

	private void assertDot(ViewFlipper vf, int index) {
		// The dot bar is the first child of the view tagged multistate501. The dot at index has
		// the first colour and every other dot the second.
		LinearLayout dots = (LinearLayout) ((ViewGroup) container().findViewWithTag("multistate501")).getChildAt(0);
		for (int i = 0; i < dots.getChildCount(); i++) {
			int colour = ((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor();
			assertEquals(i == index ? 0xFFFF0000 : 0xFF0000FF, colour);
		}
	}

	private void showArticle(int index) throws Exception {
		activity.myPager.setCurrentItem(index, false);
		// Changing article starts that page's auto sound, so waiting for it to play shows the page
		// is set up.
		waitFor(() -> UISound.audiostream != null && UISound.audiostream.isPlaying());
	}

	private MediaPlayer music() {
		// UIBackgroundMusic's player is private, so it is read by reflection.
		return ReflectionHelpers.getStaticField(UIBackgroundMusic.class, "mediaPlayer");
	}

	private void assertSong(String song) {
		assertTrue(music().isPlaying());
		// The shadow player records its data source, so matching against the expected file's Uri
		// identifies the song.
		assertEquals(DataSource.toDataSource(activity, Uri.fromFile(new File(folder, MUSIC + song))), shadowOf(music()).getDataSource());
	}

	private static void doubleTap(ViewFlipper vf) {
		long t = SystemClock.uptimeMillis();
		// Two down/up pairs at the same spot, 100 ms apart, fall within the double-tap timeout.
		for (int i = 0; i < 2; i++) {
			vf.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 50, 50, 0));
			vf.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		}
		idle();
	}

	private static void tick(ViewFlipper vf) {
		((TimerTask) vf.getTag(UIMultistate.rTimertask)).run();
		idle();
	}

	private static void swipe(ViewFlipper vf, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		vf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 150, 0));
		vf.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 150, 0));
		vf.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 150, 0));
		// The 1100 ms idle lets the transition finish, because the flipper ignores new swipes
		// while one is running.
		idle();
		// transitions block swipes for their duration
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	private static void tap(ViewFlipper vf, float x, float y) {
		long t = SystemClock.uptimeMillis();
		vf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		vf.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		// Idling past the double-tap timeout keeps this tap from pairing with a later one, so it
		// is handled as a single tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Page images load on the image loader's threads; their callbacks come through the main looper. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 500 rounds of 10 ms, about five seconds, and then fails on the final
		// assert.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
