/*
 * Drives the kiosk screen end to end under Robolectric against the loopback host set up by
 * KioskTestBase. Each test starts the kiosk expecting four issues, then acts through the grid, the
 * category spinner or direct activity calls, and polls with waitFor until background work shows up
 * on the model or the views. Products are looked up again each time from the static
 * KioskActivity.adapter, so what is checked is what the grid is bound to. Some tests alter files
 * in an issue's folders and reload; others put wrong values into ReaderApplication.properties to
 * provoke error answers.
 */
package com.allalin.kiosk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.baker.abaker.views.BakerPagerAdapter;
import com.allalin.androidreader.model.Publication;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.IAP.tasks.DownloadTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.server.KioskHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** List, category, download and install, open, update and delete. */
@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest extends KioskTestBase {

	@Test
	public void listsIssuesAndFiltersByCategory() throws Exception {
		// Returns only once both the adapter and the laid-out grid hold four issues, so product()
		// and cell() below find them.
		startKiosk(4);
		// The free issue's cell shows a label, while the paid product carries the store's
		// localized price string.
		assertEquals("Free", priceShown("free_issue"));
		assertEquals("1,99 €", product("paid_issue").getPrice());
		Spinner categories = (Spinner) kiosk.findViewById(R.id.kiosk_categories);
		assertEquals(4, categories.getCount());

		categories.setSelection(2); // Books
		// Filtering finishes asynchronously, so the count is polled rather than read right after
		// the selection.
		waitFor(() -> KioskActivity.adapter.getCount() == 1);
		assertNotNull(product("hpub_book"));

		categories.setSelection(3); // Downloaded: nothing installed yet
		waitFor(() -> KioskActivity.adapter.getCount() == 0);
	}

	@Test
	public void showsTheLastOfTwoOverlappingCategoryPicks() throws Exception {
		startKiosk(4);
		// Magazines, then Books before the Magazines issues show; both catalogue answers are in before the store is set up
		kiosk.selectCategory("Magazines");
		kiosk.selectCategory("Books");
		// An empty task queued on AsyncTask's serial executor completes only after everything
		// queued on that executor before it.
		FutureTask<Void> bothAnswered = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(bothAnswered);
		// The 10-second limit makes a stuck queue fail the test with a TimeoutException instead of
		// hanging it.
		bothAnswered.get(10, TimeUnit.SECONDS);
		// Both the adapter and the laid-out children must be at one, so a late Magazines answer
		// that refilled either would keep this false.
		waitFor(() -> KioskActivity.adapter.getCount() == 1 && grid().getChildCount() == 1);
		assertNotNull(product("hpub_book"));
	}

	@Test
	public void fetchesAndShowsEachIssuesCover() throws Exception {
		startKiosk(4);
		for (String id : new String[] {"free_issue", "paid_issue"}) {
			// the cell shows a cover instead of the placeholder shape, the one fetched with its version marker
			waitFor(() -> ((ImageView) cell(id).findViewById(R.id.kiosk_cover)).getDrawable() instanceof BitmapDrawable
					&& "1".equals(product(id).getDownloadedThumbnailsVersion()));
			// Byte-for-byte, the stored cover must equal the file the host serves for that issue.
			assertArrayEquals(Files.readAllBytes(new File("stubs/server/sample/" + id + "/cover.png").toPath()), Files.readAllBytes(product(id).getCoverImageFile().toPath()));
		}

		// an older cover version is fetched again, and its marker follows
		Product paid = product("paid_issue");
		File cover = paid.getCoverImageFile();
		// Renaming the marker to version 0 and emptying the cover makes the kiosk see an outdated,
		// broken thumbnail before the reload.
		new File(paid.getThumbnailPath(), "1.version").renameTo(new File(paid.getThumbnailPath(), "0.version"));
		Files.write(cover.toPath(), new byte[0]);
		kiosk.loadInventory();
		waitFor(() -> "1".equals(paid.getDownloadedThumbnailsVersion()));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/sample/paid_issue/cover.png").toPath()), Files.readAllBytes(cover.toPath()));
		// The old marker is removed, not left beside the new one.
		assertFalse(new File(paid.getThumbnailPath(), "0.version").exists());
	}

	@Test
	public void downloadsInstallsAndOpensInTheReader() throws Exception {
		startKiosk(4);
		Product free = product("free_issue");
		tap("free_issue");
		// The busy marker must also be gone, so the download has fully finished before its files
		// are checked.
		waitFor(() -> free.getStatus() == Product.Status.INSTALLED && !free.hasDownloadBusyFile());
		assertTrue(new File(free.getPath(), "publication.xml").exists());
		assertEquals("1", free.getDownloadedPublicationVersion());
		// After extraction the downloaded zip is deleted.
		assertFalse(free.getZipFilePath().exists());
		assertEquals("Installed", ((TextView) grid().findViewWithTag("pubStatusfree_issue")).getText().toString());
		NotificationManager notifications = (NotificationManager) kiosk.getSystemService(Context.NOTIFICATION_SERVICE);
		// The finished download leaves a "downloads" notification channel registered.
		assertNotNull(notifications.getNotificationChannel("downloads"));

		// A tap on an installed issue opens the reader instead of downloading again.
		tap("free_issue");
		Intent reader = shadowOf(kiosk).getNextStartedActivity();
		assertEquals(TwixlReaderAndroidActivity.class.getName(), reader.getComponent().getClassName());
		// The tap sets the static ReaderApplication fields: kiosk type, the path inside the issue
		// folder, and the title.
		assertEquals(Publication.Type.kiosk, ReaderApplication.appType);
		assertEquals("free_issue/publication/", ReaderApplication.subPath);
		assertEquals("Free issue", ReaderApplication.productTitle);
		// setup() takes the reader through create, start and resume with the started intent; not
		// finishing means it accepted the issue.
		TwixlReaderAndroidActivity opened = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, reader).setup().get();
		assertFalse(opened.isFinishing());
		assertEquals(0, ReaderApplication.currentArticle);
	}

	@Test
	public void opensAnHpubBook() throws Exception {
		startKiosk(4);
		Product book = product("hpub_book");
		tap("hpub_book");
		waitFor(() -> book.getStatus() == Product.Status.INSTALLED);
		tap("hpub_book");
		TwixlReaderAndroidActivity opened = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, shadowOf(kiosk).getNextStartedActivity()).setup().get();
		assertTrue(opened.myPager.getAdapter() instanceof BakerPagerAdapter);
		// The sample book has three pages.
		assertEquals(3, opened.myPager.getAdapter().getCount());
		// on the last page the first, two pages away, is let go of
		opened.myPager.setCurrentItem(2, false);
		idle();
		assertEquals(2, opened.myPager.getChildCount());
	}

	@Test
	public void updatesAndDeletesAnInstalledIssue() throws Exception {
		startKiosk(4);
		Product free = product("free_issue");
		tap("free_issue");
		waitFor(() -> free.getStatus() == Product.Status.INSTALLED);
		// an older version is installed: the kiosk offers the download again
		new File(free.getPath(), "1.version").renameTo(new File(free.getPath(), "0.version"));
		// Rebinding the cells makes them read the renamed marker, so the status text changes.
		KioskActivity.adapter.notifyDataSetChanged();
		idle();
		assertEquals("Update available", ((TextView) grid().findViewWithTag("pubStatusfree_issue")).getText().toString());
		// The tap below is expected to download again, so the cached INSTALLED status is cleared
		// first.
		free.setStatus(null);
		tap("free_issue");
		waitFor(() -> free.getStatus() == Product.Status.INSTALLED);
		// After the reinstall the marker is back at the served version, so no update is offered.
		assertFalse(free.hasUpdate());

		cell("free_issue").findViewById(R.id.kiosk_delete).performClick();
		idle();
		assertFalse(free.downloaded());
		assertFalse(free.getPath().exists());
		// After deletion the status text is empty, not "Installed".
		assertEquals("", ((TextView) grid().findViewWithTag("pubStatusfree_issue")).getText().toString());
	}

	@Test
	public void showsServerAndDownloadErrors() throws Exception {
		startKiosk(4);
		// The startup registration goes out with the real key before the key is broken, so the
		// toast below comes from the download.
		waitFor(() -> host.server.registrations.size() == 1);
		// the request fails: the error is shown and nothing is left behind
		ReaderApplication.properties.put("appKey", "wrong");
		Product free = product("free_issue");
		tap("free_issue");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast ends with the error code's message; it may carry text before it.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(ErrorCodes.getMessage(3)));
		// Neither the busy marker nor installed files may remain after the refused request.
		assertFalse(free.hasDownloadBusyFile() || free.downloaded());

		// the zip does not open (wrong password): the error is shown, the issue folder removed
		ReaderApplication.properties.put("appKey", "5a40b86756c1f2e67749ddeed8ee678f");
		// With the key restored and only the uuid wrong, the request succeeds and the failure
		// moves to opening the zip.
		ReaderApplication.properties.put("twixlUuid", "wrong");
		// Clears the earlier toast so it cannot satisfy the next wait.
		ShadowToast.reset();
		Product paid = product("paid_issue");
		// The download is started directly, since tapping an unpurchased paid issue goes to the
		// store instead.
		DownloadTask download = DownloadHandler.downloadPublication(kiosk, paid);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(ErrorCodes.getMessage(14)));
		assertFalse(paid.getPath().exists() || paid.getZipFilePath().exists());
		assertNull(download.get(10, TimeUnit.SECONDS)); // the task reports the failure too, without a second message
		idle();
		// Exactly one toast: the task's failed result adds no second message.
		assertEquals(1, ShadowToast.shownToastCount());

		// a wrong app key: the catalogue's error is shown on the screen, with Google Play and with Amazon
		ReaderApplication.properties.put("appKey", "wrong");
		kiosk.loadInventory();
		// The text from KioskHost.describe holds the catalogue error on its own line, indented by
		// two spaces.
		waitFor(() -> KioskHost.describe(kiosk).contains("\n  " + ErrorCodes.getMessage(3)));
		// The first kiosk is torn down so a second one can start under the Amazon manufacturer.
		controller.pause().stop().destroy();
		ShadowBuild.setManufacturer("Amazon");
		// Zero issues are expected because the key is still wrong and the catalogue fails.
		startKiosk(0);
		waitFor(() -> KioskHost.describe(kiosk).contains("\n  " + ErrorCodes.getMessage(3)));
	}
}
