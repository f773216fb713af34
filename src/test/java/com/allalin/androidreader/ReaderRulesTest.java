/*
 * Checks the rules beneath the reader's behaviour, apart from the full page flows: choosing the
 * best-fitting publication xml for a screen, computing the layout scale and offsets, how tp-links
 * and pagelinks are dispatched and resolved, and the drag threshold for turning a page. The screen
 * helper writes the static width, height and orientation that those rules read. Tests that need a
 * live activity borrow ReaderActivityTest.start, assertAt and drag.
 */
package com.allalin.androidreader;

import static com.allalin.androidreader.ReaderActivityTest.assertAt;
import static com.allalin.androidreader.ReaderActivityTest.drag;
import static com.allalin.androidreader.util.PublicationUtil.XmlTypes.PHONE_L;
import static com.allalin.androidreader.util.PublicationUtil.XmlTypes.TABLET_IPAD;
import static com.allalin.androidreader.util.PublicationUtil.XmlTypes.TABLET_M;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ScrollView;

import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.PublicationUtil;
import com.allalin.androidreader.util.PublicationUtil.XmlTypes;
import com.allalin.androidreader.util.TpLinkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The rules the reader's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class ReaderRulesTest {

	/**
	 * Every XmlTypes value, standing for a publication that offers every layout.
	 */
	static final List<XmlTypes> ALL = Arrays.asList(XmlTypes.values());

	/**
	 * Only the app type and article map are cleared here; the other statics these tests touch are
	 * written by screen or by start.
	 */
	@Before
	public void reset() {
		ReaderApplication.appType = Publication.Type.magazine;
		ReaderApplication.articlemap.clear();
	}

	/**
	 * Sets the statics directly instead of resizing a real display, and derives portrait from
	 * height greater than width; 1080x1920, for example, counts as portrait.
	 */
	static void screen(int width, int height) {
		ReaderApplication.width = width;
		ReaderApplication.height = height;
		TwixlReaderAndroidActivity.isPortrait = height > width;
	}

	/**
	 * On the phone screen, PHONE_L is chosen when all layouts are offered. With only tablet
	 * layouts on offer, the rule falls back to the nearest found, TABLET_M.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-port-mdpi")
	public void phoneTakesNearestPhoneXmlElseNearestFound() {
		screen(1080, 1920);
		assertEquals(PHONE_L, PublicationUtil.determineBestFitPublicationXml(ALL));
		assertEquals(TABLET_M, PublicationUtil.determineBestFitPublicationXml(Arrays.asList(TABLET_IPAD, TABLET_M)));
	}

	/**
	 * A tablet picks TABLET_M from the full list, and gets null rather than a phone layout when
	 * only PHONE_L is offered.
	 */
	@Test
	public void tabletTakesTabletXmlsOnly() {
		screen(1280, 800);
		assertEquals(TABLET_M, PublicationUtil.determineBestFitPublicationXml(ALL));
		assertNull(PublicationUtil.determineBestFitPublicationXml(Arrays.asList(PHONE_L)));
	}

	@Test
	public void scaleAndOffsetsCentreTheLayout() {
		TwixlReaderAndroidActivity.publicationsettings = new Publication();
		screen(800, 1280);
		// Portrait 800x1280 on the 1024x768 layout: the 768-wide side fits the 800 width, giving a
		// scale of 800/768 with no x offset. The scaled height is about 1066.7, leaving (1280 -
		// 1066.7) / 2 ≈ 106.7 as the y offset that centres it.
		PublicationUtil.setCorrectXmlAndDimension(); // the sample's publication.xml, 1024x768
		TMBuilder.calcuteScaleAndOffset();
		assertEquals(800 / 768d, ReaderApplication.scale, 1e-9);
		assertEquals(0, ReaderApplication.offsetX, 1e-9);
		assertEquals((1280 - 1024 * 800 / 768d) / 2, ReaderApplication.offsetY, 1e-9);

		TwixlReaderAndroidActivity.publicationsettings.setShowStatusBar(true);
		screen(1280, 800);
		TMBuilder.calcuteScaleAndOffset();
		// With the status bar on, the expected scale fits 748 layout points into the 800 px
		// height, about 1.0695. The scaled width is then about 1095, and offsetX ≈ 92.4 centres it
		// within 1280.
		assertEquals(800 / 748d, ReaderApplication.scale, 1e-9);
		assertEquals((1280 - 1024 * 800 / 748d) / 2, ReaderApplication.offsetX, 1e-9);
		assertEquals(0, ReaderApplication.offsetY, 1e-9); // taller than the screen: pinned to the top
		// an iPad xml 748 high leaves the status bar out already: it is not taken off again
		TMBuilder.xmlHeight = 748;
		// Setting xmlHeight to 748 must not shrink the scale further, so the result stays at
		// 800/748.
		TMBuilder.calcuteScaleAndOffset();
		assertEquals(800 / 748d, ReaderApplication.scale, 1e-9);
	}

	/**
	 * start() opens the sample at article 0, page 0, and each assertAt below follows on from the
	 * previous link.
	 */
	@Test
	public void tpLinksAndPagelinksDispatch() throws Exception {
		TwixlReaderAndroidActivity a = ReaderActivityTest.start();
		// Null input, and a tp-link that is only part of a longer http URL, are both left
		// unhandled and return false.
		assertFalse(TpLinkUtil.tpLinkDetect(a, null));
		assertFalse(TpLinkUtil.tpLinkDetect(a, "http://localhost/tp-next-page://show"));
		assertFalse(TpLinkUtil.tpLinkDetect(a, "tp-store://show")); // not a kiosk
		// The scheme and host are matched whatever their case, and the article name in a pagelink
		// is matched that way too.
		assertTrue(TpLinkUtil.tpLinkDetect(a, "TP-Last-Article://Show"));
		assertAt(2, 0);
		assertTrue(TpLinkUtil.tpLinkDetect(a, "tp-pagelink://Second/2"));
		assertAt(1, 1);
		// A page number that isn't a number falls back to the first page of the named article.
		TpLinkUtil.tpLinkDetect(a, "tp-pagelink://second/x"); // no page number: first page
		assertAt(1, 0);
		// An unknown article name keeps the current article, here article 1, and still applies the
		// page number.
		TpLinkUtil.tpLinkDetect(a, "tp-pagelink://nosuch/2"); // unknown article: this one
		assertAt(1, 1);
		TpLinkUtil.tpLinkDetect(a, "tp-pagelink://intro/9"); // past the end: last page
		assertAt(0, 1);
		// In kiosk mode tp-store is handled, and it closes the reader activity.
		ReaderApplication.appType = Publication.Type.kiosk;
		assertTrue(TpLinkUtil.tpLinkDetect(a, "tp-store://show"));
		assertTrue(a.isFinishing());
	}

	/**
	 * The article page is 768 px high, and 768 / 15 is 51 in integer division, so a 51 px drag
	 * stays put and a 52 px drag turns the page.
	 */
	@Test
	public void dragTurnsThePageOnlyBeyondAFifteenthOfIt() throws Exception {
		ReaderActivityTest.start();
		ScrollView article = TwixlReaderAndroidActivity.views.get(0);
		// Exactly 51 px upward: not beyond the threshold, so the page stays at index 0.
		drag(article, 500, 600, 500, 600 - 768 / 15);
		assertAt(0, 0);
		// One pixel more, 52 px, passes the threshold and moves to page index 1.
		drag(article, 500, 600, 500, 600 - 768 / 15 - 1);
		assertAt(0, 1);
		drag(article, 500, 600, 500, 100); // already on the last page
		assertAt(0, 1);
		drag(article, 500, 100, 500, 600);
		assertAt(0, 0);
	}
}
