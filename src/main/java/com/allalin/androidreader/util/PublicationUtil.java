/*
 * Picks which publication layout XML fits the device and records its scaled size, filename and
 * pixel multiplier in shared static state. setCorrectXmlAndDimension first finds which of the
 * enum's layouts exist, as bundled assets for magazine apps or as files located through
 * FileLocator otherwise. It narrows them to tablet or phone layouts and keeps the one whose scaled
 * size is closest on either side of the screen. The chosen layout then feeds TMBuilder's
 * dimensions, the activity's publication filename, image names with an @Nx suffix and scaled
 * dimensions. getQualifiedFilename runs the selection lazily when nothing has been chosen yet,
 * while getEffectiveDimension applies the multiplier only once a choice exists.
 */
package com.allalin.androidreader.util;

import android.content.res.AssetManager;
import android.os.Build;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class PublicationUtil {

    public static final String TAG = PublicationUtil.class.getSimpleName();

    /**
     * Layout chosen by the last setCorrectXmlAndDimension call; it stays null until then, or when
     * no layout file was found.
     */
    private static XmlTypes publicationXml;

    public static void setCorrectXmlAndDimension() {
        TMLog.ed(PublicationUtil.class, "setCorrectXmlAndDimension");

        // Detect publication.xml to be used
        publicationXml = determineBestFitPublicationXml(findAllPublicationXmls());

        // When nothing is found, the previous dimensions and filename are left untouched.
        if (publicationXml == null) {
            TMLog.e(PublicationUtil.class, "determineBestFitPublicationXml failed to find an xml file");
        } else {
            TMLog.d(PublicationUtil.class, publicationXml.name());

            // Set dimensions
            TMLog.i(PublicationUtil.class, "Set xml dimension " + publicationXml.getWidth() + " x " + publicationXml.getHeight());
            TMBuilder.setDimensions(publicationXml.getWidth(), publicationXml.getHeight());

            // Set publication xml filename
            TMLog.i(PublicationUtil.class, "Set xml filename " + publicationXml.filename());
            TwixlReaderAndroidActivity.publicationFilename = publicationXml.filename();
            if (ReaderApplication.appType == Publication.Type.kiosk) {
                // Kiosk apps resolve the path of the chosen file through FileLocator here; the
                // returned File is not kept.
                FileLocator.getPathForUrl(TwixlReaderAndroidActivity.publicationFilename);
            }
        }
    }

    private static Iterable<XmlTypes> findAllPublicationXmls() {
        TMLog.ed(PublicationUtil.class, "findAllPublicationXmls");
        Collection<XmlTypes> foundXmls = new ArrayList<XmlTypes>();

        // Every enum constant is probed in declaration order, so the returned collection keeps
        // that order, which later decides ties in findNearestXml.
        for (XmlTypes publicationXml : XmlTypes.values()) {

            TMLog.d(PublicationUtil.class, publicationXml.filename());
            if (ReaderApplication.appType == Publication.Type.magazine) {
                AssetManager assetManager = ReaderApplication.getAppContext()
                        .getResources().getAssets();
                InputStream is;
                try {
                    is = assetManager.open("magazine/" + publicationXml.filename());
                    is.close();
                    foundXmls.add(publicationXml);
                } catch (IOException e) {
                }

            } else {
                File xmlFile = FileLocator.getPathForUrl(publicationXml.filename());
                TMLog.d(PublicationUtil.class, "Checking: " + xmlFile.toString());
                if (xmlFile != null && xmlFile.exists()) {
                    TMLog.d(PublicationUtil.class, "Found: " + xmlFile.toString());
                    foundXmls.add(publicationXml);
                }
            }
        }

        return foundXmls;
    }

    public static XmlTypes determineBestFitPublicationXmlForDevice() {
        TMLog.ed(PublicationUtil.class, "determineBestFitPublicationXmlForDevice");

        // Treats every known layout as present, so the result depends only on the screen size and
        // device class, not on which files the publication ships.
        List<XmlTypes> typesList = Arrays.asList(XmlTypes.values());
        TMLog.d(PublicationUtil.class, "typesList: " + typesList);
        return determineBestFitPublicationXml(typesList);
    }

    public static XmlTypes determineBestFitPublicationXml(Iterable<XmlTypes> foundXmls) {
        TMLog.ed(PublicationUtil.class, "determineBestFitPublicationXml");
        XmlTypes chosenXml = null;
        // Longer and shorter side of the screen
        int width = (int) ReaderApplication.width;
        int height = (int) ReaderApplication.height;
        // "longer" is the larger screen side and "shorter" the smaller. A 800x1280 screen gives 1280
        // and 800 in either orientation.
        int longer = width > height ? width : height;
        int shorter = width > height ? height : width;

        TMLog.d(PublicationUtil.class, "----------------------------");
        TMLog.d(PublicationUtil.class, "Determine best fit for : width = " + longer + " ||  height = " + shorter);
        TMLog.d(PublicationUtil.class, "foundXmls: " + foundXmls);

        chosenXml = findNearestXml(foundXmls, longer, shorter);

        if (chosenXml != null) {
            TMLog.d(PublicationUtil.class, "The chosen xml : " + chosenXml.filename());
        } else {
            TMLog.e(PublicationUtil.class, "While determine best publication xml, no publication xmls found");
        }
        TMLog.d(PublicationUtil.class, "----------------------------");
        return chosenXml;
    }

    private static XmlTypes findNearestXml(Iterable<XmlTypes> foundXmls, int longer, int shorter) {
        TMLog.ed(PublicationUtil.class, "findNearestXml");
        XmlTypes nearXml = null;
        // Starts high so that the first allowed layout becomes the initial candidate.
        double lastDiff = Integer.MAX_VALUE;
        double methodDiff;
        double widthDiff;
        double heightDiff;

        TMLog.d(PublicationUtil.class, "Finding nearest xml for : " + longer + "x" + shorter);

        foundXmls = getAllowedXmls(foundXmls);

        for (XmlTypes type : foundXmls) {
            TMLog.d(PublicationUtil.class, "Allowed & found xml type : " + type.name());
        }
        for (XmlTypes xmlType : foundXmls) {
            widthDiff = Math.abs(longer - xmlType.getWidth());
            heightDiff = Math.abs(shorter - xmlType.getHeight());
            // Only the closer of the two sides counts, so a layout that matches one side exactly
            // wins even if the other side is far off. Example: a 1280x800 screen scores 0 against
            // TABLET_M (1280x800), min(256, 200) = 200 against TABLET_S (1024x600), and min(256,
            // 32) = 32 against TABLET_IPAD (1024x768), so TABLET_M wins.
            methodDiff = Math.min(widthDiff, heightDiff);

            TMLog.d(PublicationUtil.class, "Xml  = width : " + xmlType.getWidth() + " || height = " + xmlType.getHeight());
            TMLog.d(PublicationUtil.class, "Diff = width " + widthDiff + " || height " + heightDiff);
            TMLog.d(PublicationUtil.class, "---");


            // Strict less-than keeps the earlier layout on a tie, so declaration order breaks
            // ties.
            if (methodDiff < lastDiff) {
                lastDiff = methodDiff;
                nearXml = xmlType;
            }
        }
        return nearXml;
    }

    private static Iterable<XmlTypes> getAllowedXmls(Iterable<XmlTypes> foundXmls) {
        TMLog.ed(PublicationUtil.class, "getAllowedXmls");
        // The device class comes from the isTablet boolean resource and is forced to true for one
        // specific model name.
        boolean isTablet = ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);

        String deviceName = Build.MODEL;
        if ("ASUS Transformer Pad TF300T".equals(deviceName)) {
            isTablet = true;
        }

        TMLog.d(PublicationUtil.class, "Device type is " + (isTablet ? "tablet" : "phone"));
        // Tablets only get tablet layouts, even if that leaves an empty list. Phones get phone
        // layouts when any exist and otherwise keep the full list, tablet layouts included.
        if (isTablet) {
            foundXmls = extractXmls(foundXmls, false);
        } else if (hasPhoneXmls(foundXmls)) {
            foundXmls = extractXmls(foundXmls, true);
        }

        return foundXmls;
    }

    private static List<XmlTypes> extractXmls(Iterable<XmlTypes> xmlList, boolean phoneOnly) {
        TMLog.ed(PublicationUtil.class, "extractXmls");
        List<XmlTypes> phoneOnlyXml = new ArrayList<XmlTypes>();

        // Filter phone or tablet xmls
        for (XmlTypes xmlType : xmlList) {
            // phoneOnly set to true keeps phone layouts and false keeps tablet layouts; the input
            // order is preserved.
            if (xmlType.isPhone() == phoneOnly) {
                phoneOnlyXml.add(xmlType);
            }
        }
        return phoneOnlyXml;
    }

    private static boolean hasPhoneXmls(Iterable<XmlTypes> xmlList) {
        TMLog.ed(PublicationUtil.class, "hasPhoneXmls");
        // Check if at least one phone xml is present
        for (XmlTypes xmlType : xmlList) {
            if (xmlType.isPhone()) return true;
        }
        return false;
    }

    public static String getDeviceType()
    {
        TMLog.ed(PublicationUtil.class, "getDeviceType");
        // Turns enum names into labels: TABLET_M becomes tablet_m and then android10, while phone
        // names just become lower case, such as phone_l.
        return determineBestFitPublicationXmlForDevice().name().toLowerCase().replaceAll("tablet_s", "android7").replaceAll("tablet_m", "android10").replaceAll("tablet_ipad", "ipad");
    }

    // Append effective multiplier to the end of the filename like: image@2x.png
    public static String getQualifiedFilename(String inputFile) {
        TMLog.ed(PublicationUtil.class, "getQualifiedFilename");
        String filename = inputFile;

        // Check to see if the publication xml is set, if not determine it
        if (publicationXml == null)
            setCorrectXmlAndDimension();

        // Append @ with effective multiplier as part of the filename
        if (publicationXml != null && publicationXml.getMultiplier() > 1 && filename.indexOf("@" + publicationXml.getMultiplier() + "x.") == -1) {
            int extensionPosition = filename.lastIndexOf('.');
            if (extensionPosition != -1) {
                String multiplier = "@" + publicationXml.getMultiplier() + "x";
                String filenameExclExt = filename.substring(0, extensionPosition);
                filename = filenameExclExt + multiplier + filename.substring(extensionPosition);
            }
        }

        return filename;
    }

    public static int getEffectiveDimension(double dimension) {
        TMLog.ed(PublicationUtil.class, "getEffectiveDimension");
        // Scales a layout-space length by the multiplier and rounds: 10.4 with multiplier 3 gives
        // 31.2, rounded to 31. With no layout chosen it only rounds.
        return publicationXml != null ? (int) Math.round(dimension * (double) publicationXml.getMultiplier()) : (int) Math.round(dimension);
    }

    public static XmlTypes getPublicationXmlType() {
        return publicationXml;
    }

    /**
     * Each constant holds a layout's base size, its pixel multiplier and whether it is a phone
     * layout. getWidth and getHeight return the multiplied size, so PHONE_L at 736x414 with
     * multiplier 3 gives 2208x1242.
     */
    public enum XmlTypes {
        /**
         * Small phone
         */
        PHONE_S(568, 320, 2, true),
        /**
         * Medium phone
         */
        PHONE_M(667, 375, 2, true),
        /**
         * Large phone
         */
        PHONE_L(736, 414, 3, true),
        /**
         * Small tablet
         */
        TABLET_S(1024, 600, 1, false),
        /**
         * Medium tablet
         */
        TABLET_M(1280, 800, 1, false),
        /**
         * Ipad
         */
        TABLET_IPAD(1024, 768, 1, false);

        private int width;
        private int height;
        private int multiplier;
        private boolean isPhone;

        XmlTypes(int width, int height, int multiplier, boolean phone) {
            this.width = width;
            this.height = height;
            this.multiplier = multiplier;
            this.isPhone = phone;
        }

        // Raw width & height, without the pixel density multiplier
        public int getRawWidth() {
            return width;
        }

        public int getRawHeight() {
            return height;
        }

        public int getWidth() {
            return width * getMultiplier();
        }

        public int getHeight() {
            return height * getMultiplier();
        }

        public int getMultiplier() {
            return multiplier;
        }

        public String filename() {
            // The 1024x768 layout uses the plain name publication.xml; the others embed their base
            // size, as in publication_568x320.xml.
            return width == 1024 && height == 768 ? "publication.xml" : "publication_" + width + "x" + height + ".xml";
        }

        public boolean isPhone() {
            return isPhone;
        }

    }


}
