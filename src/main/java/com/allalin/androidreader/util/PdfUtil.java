/*
 * Opens a PDF link from the reader. Remote addresses are served from a local copy when one exists
 * and are downloaded in the background otherwise, while local files and other non-web strings go
 * straight to the viewer. DownloadPdfTask's record of running downloads for a URL keeps a second
 * tap from starting another download.
 */
package com.allalin.androidreader.util;

import android.net.Uri;
import android.widget.Toast;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.TwixlElement;
import com.allalin.androidreader.tasks.DownloadPdfTask;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class PdfUtil {


    public static void handlePdf(final TwixlReaderAndroidActivity activity, final String url){
        TMLog.ed(PdfUtil.class, "handlePdf");
        // A file of the publication (parseUrl put "http://" before its path) opens from there.
        final String filename = TMFile.getWebviewUrl(url);
        // Uri.parse takes any string, so a path with spaces also reaches its branch.
        Uri uri = Uri.parse(filename);

        // Only web URLs whose scheme is not file take the download path; a file URI goes to the
        // viewer directly.
        if (TwixlElement.isValidWebUrl(filename) && !uri.getScheme().equalsIgnoreCase("file")) {
            final String filenameOnly = FilenameUtils.getName(filename);
            // The local copy is looked up by bare file name, so two URLs ending in the same name
            // share one cached file.
            final File path = FileLocator.getpathForPdf(filenameOnly);

            boolean tasksRunning = DownloadPdfTask.tasksRunning(filename);
            // The cached copy opens only when no download for this URL is running; otherwise the
            // user is told to wait, or a new download is started.
            if (path.exists() && !tasksRunning) {
                ActivityLauncher.launchPdfViewer(activity, path);
            } else {
                if(tasksRunning) {
                    Toast.makeText(activity,
                            activity.getString(Resource.getStringInt(activity,
                                    "pdfDownloadBusy")), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    DownloadPdfTask downloadPdfTask = new DownloadPdfTask(activity, filename);
                    downloadPdfTask.executeToPool();

                    Toast.makeText(activity,
                            activity.getString(Resource.getStringInt(activity,
                                    "pdfDownloadStarted")), Toast.LENGTH_SHORT)
                            .show();
                }

            }
        } else {
            ActivityLauncher.launchPdfViewer(activity, filename);
        }
    }
}
