/*
 * Downloads one product's publication as a zip from the server's "purchase" endpoint and unpacks
 * it into a kiosk folder named after the product identifier, reporting progress in a notification
 * and in the matching shelf views. doInBackground builds a form, posts it, streams the body to a
 * zip file, then calls unzipPublication, which extracts the archive while a Timer polls the zip4j
 * monitor. unzipDone runs from that timer thread; it writes the version marker, marks the product
 * installed and refreshes the UI. The flags success and error_code are read and written by every
 * step and decide the outcome. publishProgress sends [max, current, type] triples to
 * onProgressUpdate, which throttles them.
 */
package com.allalin.kiosk.IAP.tasks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The result is the elapsed download time in milliseconds, or null on any failure; progress values
 * are Integer triples as read by onProgressUpdate.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Long> {

	private String TAG = "com.allalin.kiosk.IAP.tasks.DownloadTask";
	Context mContext;


	/**
	 * A random notification id in [0, 10000000), used for every notify and cancel call of this
	 * task so that it updates only its own notification.
	 */
	int mId;
	NotificationCompat.Builder mBuilder;
	NotificationManager mNotificationManager;
	/**
	 * Holds the time of the last applied progress update. It is set in createNotification and
	 * after each notification refresh, and it drives the 500 ms throttle.
	 */
	Date prevDate;

	Product downloadedProduct;
	/**
	 * Holds the id sent as download_id; it is set while the request form is built.
	 */
	public String downloadId;

	// Constructor that takes the context and the product to download as input
	public DownloadTask(Context context, Product productToDownload) {
		mId = (int) (Math.random() * 10000000);
		mContext = context;
		downloadedProduct = productToDownload;
	}

	protected boolean success = false;
	/**
	 * This field is static, so all DownloadTask instances share one value. Each doInBackground
	 * resets it to 0, and later steps overwrite it with the code of the failure, which
	 * ErrorCodes.getMessage turns into text.
	 */
	protected static int error_code;


	private static final int REFRESH_INTERVAL = 500; // Refresh interval for the progress bars in milliseconds

	@Override
	protected Long doInBackground(Void... params) {

		// Assume OK
		success = true;
		error_code = 0;

		String url = PlistProperties.getServerUrl() + "purchase";

		// Create the HTTP Client
		createNotification();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		try {
			// 13 is only the initial capacity; the list grows to hold all seventeen fields.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(13);

			nameValuePairs.add(new BasicNameValuePair("app_key", PlistProperties.getAppKey()));
			nameValuePairs.add(new BasicNameValuePair("uuid", DeviceUtil.getUUID(mContext)));
			nameValuePairs.add(new BasicNameValuePair("id", downloadedProduct.getIdentifier()));
			nameValuePairs.add(new BasicNameValuePair("type", DeviceUtil.getDeviceType()));
			nameValuePairs.add(new BasicNameValuePair("receipt", ""));

			nameValuePairs.add(new BasicNameValuePair("device_model", DeviceUtil.getDeviceModel()));
			nameValuePairs.add(new BasicNameValuePair("entitlement_url", PlistProperties.getEntitlementsUrl()));
			nameValuePairs.add(new BasicNameValuePair("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle()));
			nameValuePairs.add(new BasicNameValuePair("entitlement_token", KioskUtil.getEntitlementsToken(mContext)));

			// Tracking
			nameValuePairs.add(new BasicNameValuePair("os_version", Build.VERSION.SDK_INT+""));
			nameValuePairs.add(new BasicNameValuePair("app_version", PlistProperties.getAppVersion()));
			nameValuePairs.add(new BasicNameValuePair("twixl_version", PlistProperties.getTwixlPublisherVersion()));
			nameValuePairs.add(new BasicNameValuePair("twixl_build", PlistProperties.getTwixlPublisherBuild()));
			nameValuePairs.add(new BasicNameValuePair("download_id", generateDownloadId()));
			nameValuePairs.add(new BasicNameValuePair("install_date", String.format("%d", KioskUtil.getInstallDate(mContext))));
			nameValuePairs.add(new BasicNameValuePair("screen_width", TMBuilder.getScreenWidth() + ""));
			nameValuePairs.add(new BasicNameValuePair("screen_height", TMBuilder.getScreenHeight() + ""));


			// Don't log the parameter values, they contain the app key and the entitlement token
			TMLog.i(getClass(), "download: " + downloadedProduct.getIdentifier());

			// The values are UTF-8 form-encoded into the POST body.
			HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			httppost.setEntity(entity);
		} catch (Exception e) {
			TMLog.e(getClass(), e);
			// Something went wrong while building the request parameters
			error_code = 6;
			// The request is still executed below; only the success check after the body is
			// written ends the run.
			success = false;
		}
		try {

			// Check file path
			File pathtopublicationroot = new File(KioskLocation.getKioskRootFolder() + "/" + downloadedProduct.getIdentifier() + "/");
			// mkdirs creates the product folder and any missing parents. The zip is saved inside
			// it as publication_<identifier>.zip, and its content is unpacked into the publication
			// subfolder.
			pathtopublicationroot.mkdirs();
			String path = pathtopublicationroot.toString() + "/publication_" + downloadedProduct.getIdentifier() + ".zip";
			String publicationunzippath = pathtopublicationroot.toString() + "/publication/";
			new File(publicationunzippath).mkdir();
			long startDownloadTime = System.currentTimeMillis();

			// Execute the HTTP Request
			HttpResponse response = httpclient.execute(httppost);
			// Failure is detected by the word "error" in the status line or by an error status code
			// (e.g. 404). Any other status line has its body written out as the zip.
			if (response.getStatusLine().toString().toLowerCase(Locale.ENGLISH).contains("error") || response.getStatusLine().getStatusCode() >= 400) {

				success = false;

				// From the Status line, get the reason and map it to an error code
				String error_message = response.getStatusLine().toString().toLowerCase(Locale.ENGLISH);
				// For example, the status line "http/1.1 400 invalid token" sets error_code to 2.
				inventoryErrorHandling(error_message);

				//Clear notifications
				clearNotifications();
				// The notification is cleared and null is returned before any file is written.
				return null;
			}


			// Prepare for downloading publication
			mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText("Download in progress ...");
			mNotificationManager.notify(mId, mBuilder.build());

			InputStream input = response.getEntity().getContent();
			BufferedInputStream bufferinput = new BufferedInputStream(input);
			// An empty "downloadfile" marker in the publication folder shows that a download is
			// under way; unzipDone deletes it once extraction has been handled.
			new File(publicationunzippath, "downloadfile").createNewFile();
			FileOutputStream fos = new FileOutputStream(path);
			OutputStream stream = new BufferedOutputStream(fos);
			// 16K buffer
			int bufferSize = 16384;
			byte data[] = new byte[bufferSize];
			long total = 0;
			int count;
			// getContentLength returns -1 when the server sends no length; both this value and the
			// running total are cast to int for the progress bar.
			long fileLength = response.getEntity().getContentLength();
			while ((count = bufferinput.read(data)) != -1) {
				total += count;
				// publishing the progress....
				publishProgress((int) fileLength, (int) total, 0);
				stream.write(data, 0, count);
			}

			if (stream != null) {
				// Closing flushes the buffered output to the file, so the zip is complete on disk
				// before unzipping starts.
				stream.close();
			}

			// At this point success is false only if building the form failed; the run then ends
			// with null and nothing is unpacked.
			if (!success) {
				// Download failed - clear notifications
				clearNotifications();
				return null;
			}

			// Get the elapsed time
			long elapsedTime = System.currentTimeMillis() - startDownloadTime;

			// Continue to the unzipping part
			unzipPublication(path, publicationunzippath);


			// Remove the ZIP file (clean up)
			cleanupZipFile(path);

			// Remove notification
			clearNotifications();

			// Return the elapsed download time, or null when the unzip failed
			return success ? elapsedTime : null;
		} catch (HttpHostConnectException e) {
			// HttpHostConnectException and ClientProtocolException are subclasses of IOException,
			// so they must be caught before it to get codes 7 and 8. Each catch logs, clears
			// success and falls through to return null.
			TMLog.e(getClass(), "Download failed", e);
			success = false;
			error_code = 7; // Cannot connect to the WEB
		} catch (ClientProtocolException e) {
			TMLog.e(getClass(), "Download failed", e);
			success = false;
			error_code = 8; // HttpClient error
		} catch (IOException e) {
			TMLog.e(getClass(), "Download failed", e);
			success = false;
			error_code = 9; // IO Error
		}

		// Nothing downloaded
		return null;

	}

	/**
	 * Maps the lower-cased status line to an error code by the first keyword found, checked in the
	 * order type, token, app_key, uuid, os_version, device; any other line gives 13. For example,
	 * "http/1.1 400 invalid device type" contains "type" and so gives 1, not 12.
	 */
	private void inventoryErrorHandling(String error_message) {
		TMLog.e(getClass(), error_message);
		success = false;
		if (error_message.contains("type")) {
			error_code = 1;
		} else if (error_message.contains("token")) {
			error_code = 2;
		} else if (error_message.contains("app_key")) {
			error_code = 3;
		} else if (error_message.contains("uuid")) {
			error_code = 4;
		} else if (error_message.contains("os_version")) {
			error_code = 5;
		} else if (error_message.contains("device")) {
			error_code = 12;
		} else {
			error_code = 13;
		}
	}

	/**
	 * Shows a final "Download complete." state without a progress bar, then cancels that
	 * notification id. It does nothing when createNotification has not run.
	 */
	private void clearNotifications() {

		if (mBuilder == null || mNotificationManager == null) {
			return;
		}

		TMLog.i(getClass(), "Publication: " + downloadedProduct.getTitle() + " / Download complete");
		mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle())
				.setContentText("Download complete.");
		// Removes the progress bar
		mBuilder.setProgress(0, 0, false);
		mNotificationManager.notify(mId, mBuilder.build());
		mNotificationManager.cancel(mId);
	}

	/**
	 * Runs on the doInBackground thread, and extractAll blocks until extraction ends or throws. On
	 * failure it only sets success and error_code (14 for zip4j errors, 10 for any other
	 * exception); the polling timer reacts to that.
	 */
	private void unzipPublication(String filePath, String destinationPath) {
		TMLog.i(getClass(), "Publication: " + downloadedProduct.getTitle() + " / Installing the publication...");
		mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText("Installing the publication ...");
		mNotificationManager.notify(mId, mBuilder.build());
		File archive = new File(filePath);
		File outputFile = new File(destinationPath);

		outputFile.mkdirs();


		try {
			ZipFile zipfile = new ZipFile(archive);
			// The monitor is started before the headers are read so the timer also sees a failure
			// there and during extraction.
			initUnzipProgress(zipfile, outputFile);
			if (zipfile.isEncrypted()) {
				// For encrypted archives, the password is KioskUtil.sha1Hash of the app key,
				// upper-cased in the English locale, followed by the UUID configured in
				// PlistProperties.
				String password = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
				zipfile.setPassword(password);
			}

			zipfile.extractAll(destinationPath);
			// zip4j 1.3.3 leaves a synchronous extraction's monitor short of 100%
			zipfile.getProgressMonitor().setPercentDone(100);
		} catch (ZipException e) {
			e.printStackTrace();
			success = false;
			error_code = 14;
		} catch (Exception e) {
			success = false;
			error_code = 10;
		}
	}

	/**
	 * Polls the zip4j monitor every REFRESH_INTERVAL ms, starting at once. It stops itself when
	 * there is no monitor, when the work reaches 100% or when it failed.
	 */
	private void initUnzipProgress(final ZipFile zipfile, final File outputFile) {
		// The monitor is captured once; zip4j updates this same object during extraction.
		final ProgressMonitor progress = zipfile.getProgressMonitor();
		final Timer t = new Timer();

		// The TimerTask runs on the Timer's own thread, and publishProgress still posts its values
		// to onProgressUpdate on the UI thread. Because these ticks run independently, unzipDone
		// can run after doInBackground has already returned.
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				if(progress == null) {
					t.cancel();
					return;
				}

				TMLog.i(getClass(), "Unzip progress: "+ progress.getPercentDone()+" %");
				// a failed extraction never reaches 100%
				if(progress.getPercentDone() == 100 || !success) {
					unzipDone(outputFile, t);
				} else {
					// Unzip progress uses max 100 and type 1, so the bar shows percent done and
					// the status text reads "Unzipping".
					publishProgress(100, progress.getPercentDone(), 1);
				}
			}
		}, 0, REFRESH_INTERVAL);
	}

	/**
	 * Cancelling the timer first stops later ticks from calling this method again.
	 */
	private void unzipDone(File outputFile, Timer t) {
		t.cancel();

		try {
			// The marker is removed whether or not extraction succeeded.
			File downloadFile = new File(outputFile, "downloadfile");
			downloadFile.delete();
			// The "<version>.version" marker is created even on failure; when success is false it
			// is removed below along with the whole folder.
			File versionfile = new File(outputFile, downloadedProduct.getVersion() + ".version");
			versionfile.createNewFile();


			if (!success) {
				// Couldn't unzip the downloaded file: leave no half-installed issue behind
				KioskUtil.deleteRecursive(outputFile);
				TMLog.e(getClass(), "An error occured while downloading your publication. Error : " + ErrorCodes.getMessage(error_code));
			}


			if (downloadedProduct != null && success) {
				// Set the status of the publication
				downloadedProduct.setStatus(Product.Status.INSTALLED);
			}

			final ProgressBar pb = getProgressbar();
			// Hiding the bar, showing the failure toast and refreshing the shelf adapter touch
			// views, so they are posted to the UI thread of KioskActivity.mKioskActivity.
			KioskActivity.mKioskActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (pb != null) {
						pb.setVisibility(View.INVISIBLE);
					}
					if (!success) {
						// TODO: move this error message to the strings.xml
						Toast.makeText(mContext, "An error occured while downloading your publication. Error : " + ErrorCodes.getMessage(error_code), Toast.LENGTH_SHORT).show();
					}
					if (KioskActivity.adapter != null) {
						KioskActivity.adapter.notifyDataSetChanged();
					}

				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called after unzipPublication returns, whatever the value of success. It updates the
	 * notification text when the notification exists, then deletes the zip if it is present.
	 */
	private void cleanupZipFile(String path) {

		if (mBuilder != null && mNotificationManager != null) {
			TMLog.i(getClass(), "Publication : " + downloadedProduct.getTitle() + " / Finishing installation ...");
			mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText("Finishing installation ...");
			mNotificationManager.notify(mId, mBuilder.build());
		}

		File zip = new File(path);
		if (zip.exists()) {
			zip.delete();
		}
	}

	/**
	 * Must run before any progress update: it creates mBuilder and mNotificationManager and sets
	 * prevDate, which onProgressUpdate reads without a null check.
	 */
	private void createNotification() {
		prevDate = new Date(System.currentTimeMillis());
		mBuilder = new NotificationCompat.Builder(mContext);
		Intent notificationIntent = new Intent(mContext, KioskActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Tapping the notification opens KioskActivity in a fresh task and clears any existing
		// one; FLAG_IMMUTABLE prevents other apps from filling in the intent.
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		mBuilder.setContentIntent(pIntent);

		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// since Android 8 a notification shows only on a channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not change its importance, so
			// repeating this call on each download keeps a single channel.
			mNotificationManager.createNotificationChannel(new NotificationChannel("downloads", "Downloads", NotificationManager.IMPORTANCE_LOW));
			mBuilder.setChannelId("downloads");
		}
		mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText("Connecting to the server ...").setSmallIcon(R.drawable.app_icon);
		mNotificationManager.notify(mId, mBuilder.build());

	}

	/**
	 * Runs on the UI thread; progress[0] is the maximum, progress[1] the current value and
	 * progress[2] the step type. An update is applied only if more than 500 ms have passed since
	 * prevDate. For example, with prevDate at t=1000, calls at 1300 and 1500 are dropped, while
	 * one at 1501 is shown and resets prevDate. Views are found by tags built from the product
	 * identifier, so each task drives only its own shelf item.
	 */
	protected void onProgressUpdate(Integer... progress) {

		double currentProgress = progress[1];
		double maxProgress = progress[0];

		// Operation type: 0 = downloading, 1 = unzipping
		int type = progress[2];

		// Check the time
		Date newDate = new Date(System.currentTimeMillis());
		long delta = newDate.getTime() - prevDate.getTime();

		// Only update after 500 milliseconds ..
		if (delta > REFRESH_INTERVAL) {

			if (KioskActivity.mKioskActivity != null) {

				// Show (and hide)
				FrameLayout fel = (FrameLayout) KioskActivity.mKioskActivity.findViewById(R.id.content_frame);

				// Check if the content frame exists
				if (fel != null) {
					// Each lookup tolerates a missing view, so a shelf item that is not on screen
					// is simply skipped.
					LinearLayout llProgressWrapper = (LinearLayout) fel.findViewWithTag("progresswrapper" + downloadedProduct.getIdentifier());
					if (llProgressWrapper != null) {
						if (llProgressWrapper.getVisibility() != View.VISIBLE) {
							llProgressWrapper.setVisibility(View.VISIBLE);
						}
					}

					ProgressBar pb = (ProgressBar) fel.findViewWithTag("progress" + downloadedProduct.getIdentifier());
					if (pb != null) {
						if (pb.getVisibility() != View.VISIBLE) {
							pb.setVisibility(View.VISIBLE);
						}
						pb.setMax((int) maxProgress);
						pb.setProgress((int) currentProgress);
					}

					ImageView downloadicon = (ImageView) fel.findViewWithTag("downloadicon" + downloadedProduct.getIdentifier());
					if (downloadicon != null) {
						// The download icon stays hidden while progress is shown.
						downloadicon.setVisibility(View.INVISIBLE);
					}

					TextView pubStatus = (TextView) fel.findViewWithTag("pubStatus" + downloadedProduct.getIdentifier());
					if (pubStatus != null) {
						if (pubStatus.getVisibility() != View.VISIBLE) {
							pubStatus.setVisibility(View.VISIBLE);
						}
						pubStatus.setText((type == 0) ? "Downloading" : "Unzipping");
					}


					// TODO: don't update the publication text if unzipping

					TMLog.i(getClass(), "Progress: " + currentProgress + "/" + maxProgress);
				}

			}

			// Update the notification progress
			if (mBuilder != null && mNotificationManager != null) {
				// prevDate is reset only here, inside the notification check.
				prevDate = new Date(System.currentTimeMillis());
				mBuilder.setProgress((int) maxProgress, (int) currentProgress, false);
				mNotificationManager.notify(mId, mBuilder.build());
			}
		}

	}


	/**
	 * Returns this product's progress bar from the activity's content frame, or null when the
	 * activity, the frame or the tagged view is absent.
	 */
	public ProgressBar getProgressbar() {
		if (KioskActivity.mKioskActivity != null) {
			FrameLayout fel = (FrameLayout) KioskActivity.mKioskActivity.findViewById(R.id.content_frame);
			// Check if the content frame exists
			if (fel != null) {
				return (ProgressBar) fel.findViewWithTag("progress" + downloadedProduct.getIdentifier());
			}
		}
		return null;
	}

	/**
	 * Each call makes a new random UUID and also stores it in downloadId, so callers can read the
	 * id that was sent.
	 */
	private String generateDownloadId() {
		downloadId = String.valueOf(UUID.randomUUID());
		return downloadId;
	}

}
