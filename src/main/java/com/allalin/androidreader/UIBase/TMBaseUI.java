package com.allalin.androidreader.UIBase;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.extra.TMLog;

public class TMBaseUI {


    // return the interaciveContainer, you must use this method instead of getting the child of the scrollview at position 0
    // With this method you will always get the correct container on which to add views


    public static RelativeLayout getInteractiveContainter() {
        ScrollView scrollview = TMBuilder.getScrollView(ReaderApplication.currentArticle);
        return interactiveContainerFromParent(scrollview);
    }

    /**
     * The scroll view's first child must be a RelativeLayout, or the cast throws.
     */
    public static RelativeLayout interactiveContainerFromParent(ScrollView scrollView) {
        RelativeLayout interactiveLayoutContainer;

        TMLog.ed(TMBaseUI.class, "interaciveContainerFromParent");
        RelativeLayout scrollviewChild = (RelativeLayout) scrollView.getChildAt(0);

        if (scrollviewChild instanceof LongpageScrollview) {

            RelativeLayout result = ((LongpageScrollview) scrollviewChild).getInteractiveLayoutContainer();
            // A longpage without its own interactive container falls back to the longpage layout
            // itself.
            if (result == null) {
                interactiveLayoutContainer = scrollviewChild;
            } else {
                interactiveLayoutContainer = result;
            }
        } else {
            interactiveLayoutContainer = scrollviewChild;
            // Not a long page, so a full-screen multistate must not add a long page's scroll offset.
            UIMultistate.longpageRecyclerView = null;
        }
        // An untagged container is tagged "default", so callers reading the tag never get null.
        if (interactiveLayoutContainer.getTag() == null) {
            interactiveLayoutContainer.setTag("default");
        }
        return interactiveLayoutContainer;
    }


}
