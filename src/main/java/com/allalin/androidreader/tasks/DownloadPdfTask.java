package com.allalin.androidreader.tasks;

import android.os.AsyncTask;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a remote PDF to FileLocator.getpathForPdf(<file name>) and opens it in the PDF
 * viewer. While it runs, its url counts as running, so PdfUtil says the download is busy instead
 * of starting a second one or opening the partial file.
 */
public class DownloadPdfTask extends AsyncTask<Void, Void, File> {

	/** Urls being downloaded; touched on the main thread only. */
	private static final Set<String> mRunningUrls = new HashSet<String>();

	private TwixlReaderAndroidActivity mActivity;
	private String mUrl;

	public DownloadPdfTask(TwixlReaderAndroidActivity activity, String url) {
		mActivity = activity;
		mUrl = url;
	}

	public static boolean tasksRunning(String url) {
		TMLog.ed(DownloadPdfTask.class, "tasksRunning");
		return mRunningUrls.contains(url);
	}

	public AsyncTask<Void, Void, File> executeToPool() {
		TMLog.ed(getClass(), "executeToPool");
		return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onPreExecute() {
		mRunningUrls.add(mUrl);
	}

	/**
	 * Returns the downloaded file, or null after a failure, which deletes the partial file.
	 */
	@Override
	protected File doInBackground(Void... params) {
		TMLog.ed(getClass(), "doInBackground");
		File file = FileLocator.getpathForPdf(FilenameUtils.getName(mUrl));
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode());
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					IOUtils.copy(in, out);
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			return file;
		} catch (IOException e) {
			TMLog.e(getClass(), "PDF download failed: " + mUrl, e);
			file.delete();
			return null;
		}
	}

	@Override
	protected void onPostExecute(File file) {
		TMLog.ed(getClass(), "onPostExecute");
		mRunningUrls.remove(mUrl);
		if (file != null) {
			ActivityLauncher.launchPdfViewer(mActivity, file);
		}
	}
}
