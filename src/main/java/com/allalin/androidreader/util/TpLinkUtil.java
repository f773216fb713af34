/*
 * Interprets reader-specific link strings, carries out the action each one names and reports
 * whether the link was one of them. tpLinkDetect lowercases the URL, first tries exact matches for
 * article, page, scroll and toolbar commands, and then tries scheme-based links for page links and
 * search. Page and scroll actions act on the current article's view, looked up in the activity's
 * static views by ReaderApplication.currentArticle. A false result means the link is not handled
 * here.
 */
package com.allalin.androidreader.util;

import android.net.Uri;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.longpage.LockableScrollview;
import com.allalin.androidreader.core.SnappingVerticalScrollView;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Publication;

import java.util.Locale;

public class TpLinkUtil {

    public static boolean tpLinkDetect(TwixlReaderAndroidActivity activity, String url) {
        TMLog.ed(TpLinkUtil.class, "tpLinkDetect");

        boolean tpLink = true;
        if (activity == null || activity.myPager == null || url == null) {
            return false;
        }

        // Matching ignores case because every case below is lower case; the lowered string is also
        // what Pagelink receives.
        url = url.toLowerCase(Locale.ENGLISH);

        // Parameter links are tried only when no exact command matched, because && skips the
        // second call once the first negation is false.
        if (!detectSpecificAction(activity, url) && !detectParameterActions(activity, url)) {
            tpLink = false;
        }

        return tpLink;
    }

    private static boolean detectSpecificAction(TwixlReaderAndroidActivity activity, String url) {
        TMLog.ed(TpLinkUtil.class, "detectSpecificAction");

        boolean tpLink = true;

        // The view is fetched before the switch for the scroll cases; the page cases cast it again
        // through getPage.
        ScrollView view = getScrollView();
        switch (url) {
            case "tp-next-article://show":
                activity.myPager.next();
                break;
            case "tp-previous-article://show":
                activity.myPager.previous();
                break;
            case "tp-first-article://show":
                activity.myPager.first();
                break;
            case "tp-last-article://show":
                activity.myPager.last();
                break;
            case "tp-next-page://show":
            case "goto_next_page":
                // Page commands cast the current view to SnappingVerticalScrollView, so the
                // current article must use that view class.
                getPage().next(true);
                break;
            case "tp-previous-page://show":
            case "goto_previous_page":
                getPage().previous(true);
                break;
            case "tp-first-page://show":
            case "goto_first_page":
                getPage().first();
                break;
            case "tp-last-page://show":
            case "goto_last_page":
                getPage().last();
                break;
            case "tp-article-top://show":
                // A snapping view jumps to its first page and a lockable one scrolls to the top;
                // any other view is left alone, yet the link still counts as handled.
                if (view instanceof SnappingVerticalScrollView) {
                    getPage().first();
                }
                if (view instanceof LockableScrollview) {
                    LockableScrollview scrollview = (LockableScrollview) view;
                    scrollview.scrollToTop();
                }
                break;
            case "tp-article-bottom://show":
                if (view instanceof SnappingVerticalScrollView) {
                    getPage().last();
                }
                if (view instanceof LockableScrollview) {
                    LockableScrollview scrollview = (LockableScrollview) view;
                    scrollview.scrollToBottom();
                }
                break;
            case "tp-toolbar://toggle":
                TwixlReaderAndroidActivity.topbar.toggle();
                break;
            case "tp-toolbar://hide":
                TwixlReaderAndroidActivity.topbar.hideEverything();
                break;
            case "tp-toolbar://show":
                TwixlReaderAndroidActivity.topbar.show();
                break;
            case "tp-bookmarks://show":
                TwixlReaderAndroidActivity.topbar.showBookmarks();
                break;
            case "tp-store://show":
                // In kiosk apps the store link closes the reader activity; elsewhere it is
                // reported as unhandled.
                if (ReaderApplication.appType == Publication.Type.kiosk) {
                    activity.finish();
                } else {
                    tpLink = false;
                }
                break;
            default:
                tpLink = false;
                break;
        }
        return tpLink;
    }

    private static boolean detectParameterActions(TwixlReaderAndroidActivity activity, String url) {
        TMLog.ed(TpLinkUtil.class, "detectParameterActions");

        boolean tpLink = true;

        Uri uri = Uri.parse(url);
        if (uri != null && uri.getScheme() != null) {
            switch (uri.getScheme()) {
                case "tp-pagelink":
                    Pagelink.checkForTpPagelink(activity, url);
                    break;
                case "tp-search":
                    TwixlReaderAndroidActivity.topbar.showSearch(uri.getHost());
                    break;
                default:
                    tpLink = false;
                    break;
            }
        } else {
            tpLink = false;
        }
        return tpLink;
    }

    private static ScrollView getScrollView() {
        TMLog.ed(TpLinkUtil.class, "getScrollView");
        return TwixlReaderAndroidActivity.views.get(ReaderApplication.currentArticle);
    }

    private static SnappingVerticalScrollView getPage() {
        TMLog.ed(TpLinkUtil.class, "getPage");
        return (SnappingVerticalScrollView) TwixlReaderAndroidActivity.views.get(ReaderApplication.currentArticle);
    }
}
