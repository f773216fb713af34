/*
 * Builds a kiosk issue on disk and parses its publication.xml the way the reader does, so each
 * test checks one part of the resulting model. Before each test, static ReaderApplication settings
 * are set, empty media files and the xml are put where FileLocator resolves them, PublicationUtil
 * picks the xml, and a SAX parse fills the articles and publication fields. The tests only read
 * those two fields: the first covers publication settings, articles and pages per orientation; the
 * second covers elements on one page; the third covers lists nested in multistates and
 * scrollables. The after-step puts the shared statics back to magazine defaults.
 */
package com.allalin.androidreader.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Weboverlay;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.PublicationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Parses test resource model/publication.xml as an installed kiosk issue, the way the reader
 * does: the xml is found by PublicationUtil and read by a namespace-aware SAX parser.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationXmlHandlerTest {
	/** The only media files that exist; elements naming others are dropped. */
	private static final String[] FILES = { "l1.png", "p1.png", "ms/a.png", "b/n.png", "sc/big.png", "seq/f1.png" };

	/**
	 * The handler's article list, rebuilt before every test so that no test sees another's model.
	 */
	private ArrayList<Article> articles;
	private Publication publication;

	@Before
	public void parse() throws Exception {
		// These fields are static and shared by the whole reader, so FileLocator resolves every
		// path below under the issue's sub-path.
		ReaderApplication.appType = Publication.Type.kiosk;
		ReaderApplication.subPath = "issue1/publication/";
		ReaderApplication.productTitle = "Issue One";
		// The long-page checks in the first test are measured against this 1024x768 screen.
		ReaderApplication.width = 1024;
		ReaderApplication.height = 768;
		// Each listed name becomes an empty file; mkdirs is needed for nested names such as
		// ms/a.png.
		for (String name : FILES) {
			File file = FileLocator.getPathForUrl(name);
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		// The leading slash makes the resource resolve from the classpath root, and
		// REPLACE_EXISTING lets a file left by an earlier test be overwritten.
		try (InputStream in = getClass().getResourceAsStream("/model/publication.xml")) {
			Files.copy(in, FileLocator.getPathForUrl("publication.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The assertion after this call makes sure the parse below reads the copied xml and not
		// some other file.
		PublicationUtil.setCorrectXmlAndDimension();
		assertEquals("publication.xml", TwixlReaderAndroidActivity.publicationFilename);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// The activity is only built, not taken through its lifecycle; the handler is given the
		// instance.
		PublicationXmlHandler handler = new PublicationXmlHandler(Robolectric.buildActivity(TwixlReaderAndroidActivity.class).get());
		try (InputStream is = new FileInputStream(FileLocator.getPathForUrl(TwixlReaderAndroidActivity.publicationFilename))) {
			factory.newSAXParser().parse(is, handler);
		}
		// Both results are read after the parse has finished, so they hold the whole document.
		articles = handler.getArticle();
		publication = handler.getPublicationSettings();
	}

	@After
	public void reset() {
		// Statics outlive the test, so without this reset later tests in the same process would
		// resolve files under the kiosk sub-path.
		ReaderApplication.appType = Publication.Type.magazine;
		ReaderApplication.subPath = "";
	}

	@Test
	public void keepsValidArticlesAndPagesPerOrientation() {
		assertEquals("Issue One", publication.getName());
		assertTrue(publication.isShowStatusBar());
		assertEquals("3.2", publication.getVersion());
		assertEquals(2, publication.getDataModel());
		// "second" has no portrait pages in a publication for both orientations
		assertFalse(publication.isValidPublication());

		// "ghost" has no page with an image
		assertEquals(2, articles.size());
		// The article is kept even though it has no portrait pages; only its portrait list is left
		// null.
		assertEquals("second", articles.get(1).getName());
		assertNull(articles.get(1).getPortpages());

		// The first article carries both orientations with two pages each.
		Article intro = articles.get(0);
		assertFalse(intro.isShowInScrubber());
		assertEquals("Calm", intro.getBackgroundMusicPlaylist());
		ArrayList<Page> land = intro.getLandpages();
		ArrayList<Page> port = intro.getPortpages();
		assertEquals(2, land.size());
		assertEquals(2, port.size());
		assertEquals("Intro", land.get(0).getTitle());
		// The url is kept as written, with no scheme added.
		assertEquals("www.example.com/intro", land.get(0).getArticleUrlString());
		assertEquals("t1.png", land.get(0).getThumb());
		assertEquals("Intro", port.get(0).getTitle());
		// long page: more than 2 over 768 (landscape) or 1024 (portrait)
		assertFalse(land.get(0).isLongPage());
		// Only the second page of each orientation is tall enough to count as long.
		assertTrue(land.get(1).isLongPage());
		assertFalse(port.get(0).isLongPage());
		assertTrue(port.get(1).isLongPage());
	}

	@Test
	public void readsPageElementsAndDropsInvalidOnes() {
		// Most element types sit on this one landscape page, so the next test and the one after it
		// start here.
		Page p = articles.get(0).getLandpages().get(0);

		assertEquals(1, p.getPagelinks().size());
		assertEquals("second", p.getPagelinks().get(0).getArticleName());
		assertEquals(2, p.getPagelinks().get(0).getPageNumber());

		// Both a web address and a mail link are kept as weblinks, in document order.
		assertEquals(2, p.getWeblinks().size());
		assertEquals("http://www.example.com", p.getWeblinks().get(0).getUrl());
		assertEquals(11.0, p.getWeblinks().get(0).getH(), 0);
		assertEquals("mailto:a@b.c", p.getWeblinks().get(1).getUrl());

		assertEquals(1, p.getWeboverlays().size());
		Weboverlay overlay = p.getWeboverlays().get(0);
		assertEquals("goto_page2", overlay.getUrl());
		assertEquals(300, overlay.getPopupW());
		assertTrue(overlay.isScaleToFit());

		Webviewer viewer = p.getWebviewers().get(0);
		assertTrue(viewer.isTransparent());
		assertFalse(viewer.isUserInteractionAllowed());

		// Only one movie remains on the page, with id 3.
		assertEquals(1, p.getMovies().size());
		Movie movie = p.getMovies().get(0);
		assertEquals(3, movie.getId());
		assertTrue(movie.isAutoplay() && movie.isPlayFullscreen());

		ArrayList<Sound> sounds = p.getSounds();
		// Two sounds remain, with ids 1 and 3.
		assertEquals(2, sounds.size());
		assertEquals(1, sounds.get(0).getId());
		assertEquals("Tune", sounds.get(0).getAnalyticsName());
		assertEquals(3, sounds.get(1).getId());

		assertEquals(1, p.getImagessequences().size());
		assertEquals("seq/f1.png", p.getImagessequences().get(0).getFirstImageUrl());

		assertEquals(1, p.getButtons().size());
		TMButton button = p.getButtons().get(0);
		// The click image b/c.png is not among FILES, yet the button is still kept.
		assertEquals("b/c.png", button.getClick());
		assertEquals(2, button.getActions().size());
		Action buttonAction = button.getActions().get(0);
		// A button action stores its widget and option as constants that other model classes
		// define.
		assertEquals(Action.SLIDESHOW, buttonAction.getActionWidget());
		assertEquals(Multistate.GO_TO_NEXT_STATE, buttonAction.getOption());
		// Actions keep their own geometry, checked here by x and height.
		assertEquals(600.0, buttonAction.getX(), 0);
		assertEquals(40.0, buttonAction.getH(), 0);

		// Actions placed directly on the page are held apart from those inside the button.
		assertEquals(1, p.getActions().size());
		assertEquals(Action.PAGELINK, p.getActions().get(0).getActionWidget());
	}

	@Test
	public void attachesListsToStatesAndScrollables() {
		Page p = articles.get(0).getLandpages().get(0);

		assertEquals(1, p.getMultistates().size());
		Multistate ms = p.getMultistates().get(0);
		assertEquals(4, ms.getId());
		assertEquals("fade", ms.getTransitionStyle());
		// the last state's missing full image switches fullscreen off again
		assertFalse(ms.isShowFullscreen());
		// Only one state remains in the multistate.
		assertEquals(1, ms.getStates().size());
		State state = ms.getStates().get(0);
		assertEquals("ms/a.png", state.getFile());
		assertEquals(1, state.getPagelinks().size());
		assertEquals("https://x.test", state.getWeblinks().get(0).getUrl());
		assertEquals(2, state.getActions().size());
		// State actions take their options from the Sound and Action constants.
		assertEquals(Sound.PLAY, state.getActions().get(0).getOption());
		assertEquals(Action.WEBLINK, state.getActions().get(1).getActionWidget());
		assertEquals(9.0, state.getActions().get(1).getH(), 0);

		// The portrait page's multistate has no transition and allows no user interaction.
		Multistate slideshow = articles.get(0).getPortpages().get(0).getMultistates().get(0);
		assertEquals("none", slideshow.getTransitionStyle());
		assertFalse(slideshow.isUserInteractionAllowed());
		assertEquals(1, slideshow.getStates().size());

		// The scrollable holds its own movies, sounds, weblinks and actions, apart from the page's
		// lists.
		assertEquals(1, p.getScrollables().size());
		Scrollable s = p.getScrollables().get(0);
		assertEquals(800, s.getContentW());
		assertEquals("Scroll", s.getAnalyticsName());
		assertEquals(8, s.getMovies().get(0).getId());
		assertEquals(9, s.getSounds().get(0).getId());
		assertEquals("http://x.test", s.getWeblinks().get(0).getUrl());
		assertEquals(2, s.getActions().size());
		assertEquals(Movie.PLAY, s.getActions().get(0).getOption());
		assertEquals(Sound.STOP, s.getActions().get(1).getOption());
		assertEquals(0.5f, s.getFullVisibleScale(), 0);
	}
}
