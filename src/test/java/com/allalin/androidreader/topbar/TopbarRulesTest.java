/*
 * Tests the data rules behind the top bar without showing it: JsonParser reading the contents
 * json, JsonHelper splitting articles for horizontal-only reading, BookmarkHandler storage, and
 * the TOCAdapter search filter. setUp fixes the static reader state that the parser and the
 * bookmark store read. parse writes the json to disk first, and a fresh parser then reads it back.
 * filter pumps the main looper because the adapter's result arrives there.
 */
package com.allalin.androidreader.topbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.Publication;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The rules beneath the top bar: the contents json, horizontal-only articles, bookmarks, search. */
@RunWith(RobolectricTestRunner.class)
public class TopbarRulesTest {

	/**
	 * Two pages: the second has no thumb and no number, which lets the tests see the defaults.
	 */
	private static final String PAGES = "\"pages\":[{\"thumb\":\"t1.png\",\"textContents\":\"Alpine Lakes\",\"number\":1},{\"textContents\":\"Glaciers\"}]";
	/**
	 * The smallest article the tests treat as valid: a name plus a landscape block with a title
	 * and the pages.
	 */
	private static final String GOOD = "{\"name\":\"a\",\"landscape\":{\"title\":\"A\"," + PAGES + "}}";

	@Before
	public void setUp() {
		// Kiosk type and sub-path place the json file under this issue's folder.
		ReaderApplication.appType = Publication.Type.kiosk;
		ReaderApplication.subPath = "9/publication/";
		TwixlReaderAndroidActivity.publicationFilename = "shop-issue.xml";
		// A fresh Publication each time, so an orientation set in one test does not carry into the
		// next.
		TwixlReaderAndroidActivity.publicationsettings = new Publication();
		TwixlReaderAndroidActivity.isPortrait = false;
	}

	private ArrayList<JsonArticle> parse(String json) throws Exception {
		// "shop-issue.xml" names its contents "issue.json"
		FileUtils.writeStringToFile(FileLocator.getPathForUrl("issue.json"), json, "UTF-8");
		// A new parser reads back the file just written.
		return new JsonParser().parse();
	}

	@Test
	public void jsonMissingKeysDefaultAndAFaultyArticleEndsTheList() throws Exception {
		// An object root instead of an array gives null and leaves jsonFound false.
		assertNull(parse("{\"articles\":[]}"));
		assertFalse(UITopbar.jsonFound);
		// the second article lacks its required "title": it and all after it are dropped
		ArrayList<JsonArticle> articles = parse("[" + GOOD + ",{\"landscape\":{" + PAGES + "}}," + GOOD + "]");
		assertTrue(UITopbar.jsonFound);
		assertEquals(1, articles.size());
		JsonArticle a = articles.get(0);
		assertFalse(a.isShowInScrubber());
		assertEquals("", a.getAuthor());
		assertEquals("", a.getPages().getTagline());
		JsonOrientationPage second = a.getPages().get(1);
		// A page with no number gets -1 and a page with no thumb gets an empty string.
		assertEquals(-1, second.getPageNumber());
		assertEquals("", second.getThumb());

		// A first element that is not an object ends the list at once, giving an empty list rather
		// than null.
		assertEquals(0, parse("[\"not an article\"," + GOOD + "]").size());
	}

	@Test
	public void horizontalOnlyMakesOneArticlePerPage() throws Exception {
		// Each of GOOD's two pages becomes its own article; only the first stays in the scrubber,
		// and the second keeps title A with its one page renumbered to 0.
		TwixlReaderAndroidActivity.publicationsettings.setBothOrientations("landscape");
		ArrayList<JsonArticle> articles = JsonHelper.convertToHorizontalOnly(parse("[" + GOOD + "]"));
		assertEquals(2, articles.size());
		assertTrue(articles.get(0).isShowInScrubber());
		assertFalse(articles.get(1).isShowInScrubber());
		assertEquals("A", articles.get(1).getPages().getTitle());
		assertEquals(1, articles.get(1).getPages().getDetailPages().size());
		assertEquals("Glaciers", articles.get(1).getPages().get(0).getText());
		assertEquals(0, articles.get(1).getPages().get(0).getPageNumber());
	}

	@Test
	public void bookmarksAreKeptPerPublication() {
		BookmarkHandler bookmarks = new BookmarkHandler(RuntimeEnvironment.getApplication());
		bookmarks.addBookmark(1, 2);
		bookmarks.addBookmark(1, 2); // no duplicate check: two entries
		// The argument order matters: (2, 1) does not match the entry stored as (1, 2).
		assertFalse(bookmarks.isBookmark(2, 1));
		// Removing once drops one of the two entries, and a new handler still finds the other, so
		// the entries are stored outside the handler instance.
		bookmarks.removeBookmark(1, 2);
		assertTrue(new BookmarkHandler(RuntimeEnvironment.getApplication()).isBookmark(1, 2));
		bookmarks.removeBookmark(1, 2);
		assertFalse(new BookmarkHandler(RuntimeEnvironment.getApplication()).isBookmark(1, 2));

		bookmarks.addBookmark(0, 0);
		// A different sub-path finds nothing, so bookmarks are kept per publication.
		ReaderApplication.subPath = "10/publication/";
		assertFalse(new BookmarkHandler(RuntimeEnvironment.getApplication()).isBookmark(0, 0));
	}

	@Test
	public void searchMatchesPageTextIgnoringCase() throws Exception {
		ArrayList<JsonArticle> articles = parse("[" + GOOD + "," + GOOD + "]");
		TOCAdapter adapter = new TOCAdapter(RuntimeEnvironment.getApplication(), articles, null,
				new BookmarkHandler(RuntimeEnvironment.getApplication()));
		// Uppercase input matches "Glaciers" once per article; that page has no number in the
		// json, so its row reports -1.
		assertEquals(2, filter(adapter, "GLACIER"));
		assertEquals(1, adapter.tocarticles_filtered.get(1).getArticleNumber());
		assertEquals(-1, adapter.tocarticles_filtered.get(1).getPageNumber());
		// The text matches across a word boundary inside "Alpine Lakes"; the page numbered 1 in
		// the json is reported as 0.
		assertEquals(2, filter(adapter, "ine la"));
		assertEquals(0, adapter.tocarticles_filtered.get(0).getPageNumber());
		assertEquals(0, filter(adapter, "glacierz"));
		// An empty word brings back both articles.
		assertEquals(2, filter(adapter, ""));
	}

	private static int filter(TOCAdapter adapter, String word) throws Exception {
		adapter.filter(word);
		// the filter runs on its own thread and publishes on the main one
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return adapter.getCount();
	}
}
