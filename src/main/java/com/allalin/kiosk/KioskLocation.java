package com.allalin.kiosk;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.Publication;

public class KioskLocation {
    public static KioskActivity kioskActivityActivity;

    public static String getKioskRootFolder() {
        ReaderApplication.appType = Publication.Type.kiosk;
        return FileLocator.getPathForUrl("", kioskActivityActivity, false)
                .toString();
    }

}
