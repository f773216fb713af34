/*
 * Stands in for the Android device: Robolectric (with native graphics) plays the host that
 * launches an activity of the app. It starts the activity named by -Dapp (reader, kiosk), lets it
 * settle, prints what the screen shows and writes a screenshot PNG into the build directory.
 * Run: mvn test -Dtest=DeviceStart -Dapp=reader -Dsurefire.failIfNoSpecifiedTests=false
 * (-Dapp=kiosk also starts the server replacement on stubs/server/sample, port 8765.)
 * Optional: -Dqualifiers=w768dp-h1024dp-port-mdpi for another screen.
 */
package com.allalin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.core.PageImageView;
import com.allalin.androidreader.model.Page;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.server.KioskHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class DeviceStart {

	@Test
	public void start() throws Exception {
		String qualifiers = System.getProperty("qualifiers");
		if (qualifiers != null && !qualifiers.isEmpty()) {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		String app = System.getProperty("app", "reader");
		if ("reader".equals(app)) {
			Activity activity = Robolectric.buildActivity(TwixlReaderAndroidActivity.class).setup().get();
			settle(activity);
			System.out.println(describeReader(activity));
			System.out.println("Screenshot: " + screenshot(activity, "reader"));
		} else if ("kiosk".equals(app)) {
			// the server replacement over -Dfolder on -Dport (settings.plist's serverUrl port), the stores installed
			KioskHost host = new KioskHost(new File(System.getProperty("folder", "stubs/server/sample")), Integer.parseInt(System.getProperty("port", "8765")));
			KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
			for (int i = 0; i < 10 && KioskActivity.adapter.getCount() == 0; i++) {
				settle(kiosk);
			}
			System.out.println(KioskHost.describe(kiosk));
			System.out.println("Screenshot: " + screenshot(kiosk, "kiosk"));
			host.stop();
		} else {
			throw new IllegalArgumentException("Unknown -Dapp=" + app + " (reader, kiosk)");
		}
	}

	/**
	 * Lets the screen settle as a device would: runs the main looper, gives background loaders
	 * (images, network) time, and draws display frames, which drive scroll animations.
	 */
	public static void settle(Activity activity) throws InterruptedException {
		View decor = activity == null ? null : activity.getWindow().getDecorView();
		Bitmap frame = decor == null ? null : Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(70));
			if (decor != null) {
				decor.draw(new Canvas(frame));
			}
			Thread.sleep(15);
		}
	}

	/** settle for the open reader, if any. */
	public static void settle() throws InterruptedException {
		settle(ReaderApplication.readeractivity);
	}

	/** The article and page the reader shows, whether its image is on screen, and any dialog. */
	public static String describeReader(Activity activity) {
		StringBuilder text = new StringBuilder();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("Dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
		}
		if (activity.isFinishing()) {
			return text.append("Reader is closing").toString();
		}
		List<?> articles = TwixlReaderAndroidActivity.articles;
		if (articles == null || articles.isEmpty()) {
			return text.append("Reader shows no publication").toString();
		}
		int article = ReaderApplication.currentArticle;
		List<Page> pages = Util.getCorrectPages(TwixlReaderAndroidActivity.articles.get(article));
		int page = ReaderApplication.getCurrentPagePosition();
		PageImageView image = findPageImage(TwixlReaderAndroidActivity.views.get(article), page);
		text.append(String.format("Reader (%dx%d %s) shows article %d/%d \"%s\", page %d/%d: %s, %s",
				(int) ReaderApplication.width, (int) ReaderApplication.height, TwixlReaderAndroidActivity.isPortrait ? "portrait" : "landscape",
				article + 1, articles.size(), TwixlReaderAndroidActivity.articles.get(article).getName(), page + 1, pages.size(),
				pages.get(page).getFull(), image != null && image.isImageLoaded() ? "image shown" : "image not loaded"));
		return text.toString();
	}

	/** The page image view of page index in an article's scroll view, or null. */
	public static PageImageView findPageImage(ScrollView article, int index) {
		if (article.getChildCount() == 0) {
			return null;
		}
		ViewGroup container = (ViewGroup) article.getChildAt(0);
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof PageImageView && Integer.valueOf(index).equals(child.getTag())) {
				return (PageImageView) child;
			}
		}
		return null;
	}

	/** Draws the activity's window into build-dir/name-screen.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("build.dir", "target"));
		dir.mkdirs();
		File file = new File(dir, name + "-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsoluteFile();
	}
}
