/*
 * Returns the kiosk root folder as the path FileLocator gives for an empty URL, after switching
 * ReaderApplication.appType to kiosk; kioskActivity must be set first.
 */
package com.allalin.kiosk;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.Publication;

public class KioskLocation {
    public static KioskActivity kioskActivity;

    public static String getKioskRootFolder() {
        ReaderApplication.appType = Publication.Type.kiosk;
        return FileLocator.getPathForUrl("", kioskActivity, false)
                .toString();
    }

}
