package com.allalin.androidreader.UIBase;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.tasks.DownloadPdfTask;
import com.allalin.androidreader.util.PdfUtil;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Weblinks, webviewers, web overlays and PDF links in the running reader, on the publication in
 * src/test/resources/web (opened as an installed kiosk issue); remote PDFs come from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class WebTest {

	private HttpServer server;
	private final AtomicInteger downloads = new AtomicInteger();
	/** Holds the PDF response back until the test lets it go. */
	private final CountDownLatch release = new CountDownLatch(1);
	private String base;
	private File folder;
	private TwixlReaderAndroidActivity activity;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			downloads.incrementAndGet();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] pdf = "%PDF-1.4".getBytes(UTF_8);
			boolean found = !exchange.getRequestURI().getPath().contains("missing");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? pdf.length : -1);
			exchange.getResponseBody().write(found ? pdf : new byte[0]);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();

		ReaderApplication.appType = Publication.Type.kiosk;
		ReaderApplication.subPath = "web/publication/";
		UIEmbeddedWebviewer.isShown = false;
		// FileProvider keeps the files folder of the first test; each test has its own
		ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		folder = FileLocator.getPathForUrl("");
		String xml = IOUtils.toString(getClass().getResource("/web/publication.xml"), UTF_8).replace("http://pdf", base);
		FileUtils.write(new File(folder, "publication.xml"), xml, UTF_8);
		FileUtils.copyURLToFile(getClass().getResource("/web/p.png"), new File(folder, "p.png"));
		FileUtils.copyURLToFile(getClass().getResource("/web/guide.pdf"), new File(folder, "docs/guide.pdf"));
		FileUtils.write(new File(folder, "web/page.html"), "<p>page</p>", UTF_8);

		activity = Robolectric.buildActivity(TwixlReaderAndroidActivity.class).setup().get();
		waitFor(() -> webviewer() != null);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
		ReaderApplication.appType = Publication.Type.magazine;
		ReaderApplication.subPath = "";
		// the webviews of this test's activity would otherwise be unloaded by the next test's
		TMWebview.unloadAllWebviews();
	}

	@Test
	public void weblinksReachViewerMailPhoneBrowserAndTpLinks() {
		TwixlReaderAndroidActivity.topbar.show();
		tap(0, 0);
		assertTrue(UIEmbeddedWebviewer.isShown);
		assertEquals(View.GONE, ((View) activity.findViewById(R.id.llTopbarBar).getParent()).getVisibility());
		TMWebview viewer = ReflectionHelpers.getStaticField(UIEmbeddedWebviewer.class, "webview");
		assertEquals("http://www.example.com/news", shadowOf(viewer).getLastLoadedUrl());
		shadowOf(viewer).pushEntryToHistory("http://www.example.com/news");
		shadowOf(viewer).pushEntryToHistory("http://www.example.com/more");
		activity.findViewById(R.id.bWebviewBack).performClick();
		activity.findViewById(R.id.bWebviewForward).performClick();
		activity.findViewById(R.id.bWebviewRefresh).performClick();
		assertEquals(1, shadowOf(viewer).getGoBackInvocations());
		assertEquals(1, shadowOf(viewer).getGoForwardInvocations());
		assertEquals(1, shadowOf(viewer).getReloadInvocations());
		// mail and phone links go to their apps; the viewer stays on its page
		assertTrue(shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "mailto:ed@example.com"));
		assertStarted(Intent.ACTION_SENDTO, "mailto:ed@example.com");
		assertTrue(shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "tel:+3212345"));
		assertStarted(Intent.ACTION_DIAL, "tel:+3212345");
		assertEquals(1, shadowOf(viewer).getGoBackInvocations());
		shadowOf(viewer).getWebViewClient().shouldOverrideUrlLoading(viewer, "tp-close://self");
		assertFalse(UIEmbeddedWebviewer.isShown);
		assertNull(viewer.getLayout().getParent());

		tap(0, 0);
		activity.onBackPressed();
		assertFalse(UIEmbeddedWebviewer.isShown);
		tap(0, 0);
		activity.findViewById(R.id.bWebviewDone).performClick();
		assertFalse(UIEmbeddedWebviewer.isShown);

		tap(100, 0);
		assertStarted(Intent.ACTION_SENDTO, "mailto:ed@example.com");
		tap(200, 0);
		assertStarted(Intent.ACTION_DIAL, "tel:+3212345");
		tap(300, 0);
		assertStarted(Intent.ACTION_VIEW, "http://www.example.com/?tp-open-in-device-browser=1");

		// a tp-link goes one page on, from a weblink and from a weblink action alike
		tap(400, 0);
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		ReaderApplication.articlemap.put(0, 0);
		tap(0, 200);
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		assertFalse(UIEmbeddedWebviewer.isShown);

		// a weblink with an empty url is dropped: a tap there hits nothing
		ReaderApplication.articlemap.put(0, 0);
		assertFalse(activity.tapCheck(725, 25, false, true));
		assertFalse(UIEmbeddedWebviewer.isShown);
	}

	@Test
	public void webviewerShowsItsPublicationFileInPlaceUntilStopTimer() {
		TMWebview webview = webviewer();
		assertEquals("file://" + new File(folder, "web/page.html").getPath(), shadowOf(webview).getLastLoadedUrl());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webview.getLayout().getLayoutParams();
		assertEquals(300, lp.width);
		assertEquals(600, lp.leftMargin);
		assertEquals(Color.TRANSPARENT, shadowOf(webview).getBackgroundColor());
		assertTrue(webview.getSettings().getLoadWithOverviewMode());
		assertFalse(webview.isVerticalScrollBarEnabled());
		// page scripts reach neither other origins from files nor the location
		assertFalse(webview.getSettings().getAllowUniversalAccessFromFileURLs());
		boolean[] located = { true };
		shadowOf(webview).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com", (origin, allow, retain) -> located[0] = allow);
		assertFalse(located[0]);
		// the loading indicator shows while the page loads
		View progress = ((ViewGroup) webview.getLayout()).getChildAt(2);
		shadowOf(webview).getWebChromeClient().onProgressChanged(webview, 30);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(webview).getWebChromeClient().onProgressChanged(webview, 100);
		assertEquals(View.GONE, progress.getVisibility());
		// a link not opened inline goes to the embedded viewer
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "http://example.com/x"));
		assertTrue(UIEmbeddedWebviewer.isShown);

		// back leaves full screen video, and the next back goes back in the page's history
		boolean[] hidden = { false };
		shadowOf(webview).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
		assertTrue(webview.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(hidden[0]);
		assertEquals(View.VISIBLE, webview.getVisibility());
		shadowOf(webview).pushEntryToHistory("file:///a.html");
		shadowOf(webview).pushEntryToHistory("file:///b.html");
		webview.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webview).getGoBackInvocations());

		// full screen video plays in the webviewer's own container, and stopTimer ends it
		View video = new View(activity);
		hidden[0] = false;
		shadowOf(webview).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		assertTrue(TMWebview.isPlayingFullscreen);
		assertEquals(View.GONE, webview.getVisibility());
		assertEquals(webview.getLayout(), ((View) video.getParent()).getParent());
		TMBuilder.stopTimer();
		assertTrue(hidden[0]);
		assertFalse(TMWebview.isPlayingFullscreen);
		assertNull(video.getParent());
		assertNull(webview.getLayout().getParent());
		assertTrue(shadowOf(webview).wasDestroyCalled());
		assertTrue(UIEmbeddedWebviewer.isShown);
	}

	@Test
	public void weboverlayOpensAPopupOverItsBackgroundAndCloses() {
		tap(0, 100);
		TMWebview popup = (TMWebview) find(v -> v instanceof TMWebview && v != webviewer());
		assertEquals("file://" + new File(folder, "web/page.html").getPath(), shadowOf(popup).getLastLoadedUrl());
		FrameLayout background = popup.getLayout();
		assertEquals(Color.argb(127, 0, 0, 0), ((ColorDrawable) background.getBackground()).getColor());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) popup.getLayoutParams();
		assertEquals(100, lp.leftMargin);
		assertEquals(200, lp.topMargin);
		assertEquals(300, lp.width);
		View overlay = (View) background.getParent();
		background.performClick();
		assertNull(overlay.getParent());
		assertTrue(shadowOf(popup).wasDestroyCalled());
	}

	@Test
	public void pdfOpensThePublicationsFileOrDownloadsOnce() throws Exception {
		tap(500, 0);
		assertEquals("Downloading the PDF…", ShadowToast.getTextOfLatestToast());
		assertTrue(DownloadPdfTask.tasksRunning(base + "/a/guide.pdf"));
		// busy rule: a second tap while the download runs starts nothing and opens nothing
		tap(500, 0);
		assertEquals("The PDF is still downloading.", ShadowToast.getTextOfLatestToast());
		release.countDown();
		waitFor(() -> !DownloadPdfTask.tasksRunning(base + "/a/guide.pdf"));
		assertPdfOpened();

		// the local copy is named by the file name only, so another url with that name opens it too
		PdfUtil.handlePdf(activity, base + "/b/guide.pdf");
		assertPdfOpened();
		assertEquals(1, downloads.get());
		// a weboverlay's pdf goes to the viewer as it is
		tap(100, 100);
		assertStarted(Intent.ACTION_VIEW, base + "/b/guide.pdf");
		assertEquals("%PDF-1.4", FileUtils.readFileToString(FileLocator.getpathForPdf("guide.pdf"), UTF_8));

		// a PDF in the publication opens its file, from a weblink and a weboverlay alike
		tap(600, 0);
		assertEquals("/files/kiosk/web/publication/docs/guide.pdf", assertPdfOpened());
		tap(200, 100);
		assertEquals("/files/kiosk/web/publication/docs/guide.pdf", assertPdfOpened());
		assertEquals(1, downloads.get());
		// a bundled publication's file is an asset: a copy in the PDF folder opens
		ReaderApplication.appType = Publication.Type.magazine;
		PdfUtil.handlePdf(activity, "http://publication.json");
		assertEquals("/files/pdf/publication.json", assertPdfOpened());
	}

	@Test
	public void failedPdfDownloadLeavesNoFile() throws Exception {
		release.countDown();
		PdfUtil.handlePdf(activity, base + "/missing.pdf");
		waitFor(() -> !DownloadPdfTask.tasksRunning(base + "/missing.pdf"));
		assertFalse(FileLocator.getpathForPdf("missing.pdf").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void weblinkRoutingOrder() {
		// mail before pdf, pdf (a file: one opens at once) before the device browser, that before tp-links
		UIWeblink.doWeblink(activity, "mailto:x@example.com?subject=a.pdf");
		assertStarted(Intent.ACTION_SENDTO, "mailto:x@example.com?subject=a.pdf");
		UIWeblink.doWeblink(activity, "file://" + folder.getPath() + "/tp-open-in-device-browser=1/a.pdf");
		assertPdfOpened();
		UIWeblink.doWeblink(activity, "file://" + folder.getPath() + "/my guide.pdf"); // a space is no URI character
		assertPdfOpened();
		UIWeblink.doWeblink(activity, "goto_next_page?tp-open-in-device-browser=1");
		assertStarted(Intent.ACTION_VIEW, "goto_next_page?tp-open-in-device-browser=1");
		assertEquals(0, ReaderApplication.getCurrentPagePosition());
		UIWeblink.doWeblink(activity, "goto_next_page");
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		assertFalse(UIEmbeddedWebviewer.isShown);
	}

	private void tap(int x, int y) {
		activity.tapCheck(x + 25, y + 25, false, true);
	}

	private void assertStarted(String action, String data) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
	}

	/** Returns the path of the content uri the viewer got. */
	private String assertPdfOpened() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/pdf", intent.getType());
		assertEquals("content", intent.getData().getScheme());
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		return intent.getData().getPath();
	}

	private TMWebview webviewer() {
		return (TMWebview) find(v -> v instanceof TMWebview);
	}

	private View find(Predicate<View> p) {
		return findIn(TMBaseUI.getInteractiveContainter(), p);
	}

	private static View findIn(ViewGroup group, Predicate<View> p) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (p.test(child)) {
				return child;
			}
			View found = child instanceof ViewGroup ? findIn((ViewGroup) child, p) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
