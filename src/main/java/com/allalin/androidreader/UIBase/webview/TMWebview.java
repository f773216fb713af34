/*
 * Builds a JavaScript-enabled WebView for the reader and wraps it in a FrameLayout that also holds
 * a hidden container for full-screen video and, when asked for, a centred loading spinner; callers
 * place getLayout() in their view tree, not the webview itself. Page webviews take their zoom,
 * scrollbar, transparency and link rules from a Webviewer and are kept in a static list, so
 * unloadAllWebviews can stop them together. The inner chrome client swaps the webview for the
 * page's full-screen video view and records that client in static fields, which exitFullscreen,
 * the back key and unloadWebview use to leave full screen.
 */
package com.allalin.androidreader.UIBase.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIWeblink;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class TMWebview extends WebView {
    public final String TAG = "com.allalin.androidreader.UIBase.webview.TMWebView";
    public static final String EXTERNAL_BROWSER_STRING = "tp-open-in-device-browser=1";
    private FrameLayout mLayout;
    /**
     * Static, so shared by all instances: true from onShowCustomView until onHideCustomView of
     * whichever webview went full screen last.
     */
    public static boolean isPlayingFullscreen = false;
    /**
     * Chrome client of the webview now showing full-screen video, or null; exitFullscreen reaches
     * it without holding a webview reference.
     */
    public static MyWebChromeClient mFullscreenWebChromeClient;
    public enum Webcomponent {
        Webviewer, Weboverlay, EmbeddedWebviewer
    }

    private Context mContext;
    Context mActivity;
    private View mCustomView;
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private FrameLayout mCustomViewContainer;
    private MyWebChromeClient mWebChromeClient;
    private Webviewer mWebviewer;
    private Webcomponent mWebcomponent;
    private ProgressBar mProgressBar;
    /** Webviewers and weboverlays that are loaded, so that unloadAllWebviews reaches them. */
    private static final ArrayList<TMWebview> mWebviews = new ArrayList<TMWebview>();


    /**
     * Only the constructors that take a Webcomponent call init; this one and the next leave
     * mLayout, the chrome client and the custom settings unset, so getLayout returns null for
     * them.
     */
    public TMWebview(Context context) {
        super(context);
    }

    public TMWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TMWebview(Context context, Webcomponent webcomponent) {
        super(context);
        init(context, webcomponent);
    }

    /**
     * A webview with the settings of the given webviewer (or weboverlay). Its layout holds the
     * webview, the loading indicator and the container for full screen video.
     */
    public TMWebview(Context context, Webviewer webviewer, Webcomponent webcomponent) {
        super(context);
        mWebviewer = webviewer;
        init(context, webcomponent);
    }

    public TMWebview(Context context, AttributeSet attrs, Webcomponent webcomponent) {
        super(context, attrs);
        init(context, webcomponent);
    }

    public TMWebview(Context context, AttributeSet attrs, int defStyle, Webcomponent webcomponent) {
        super(context, attrs, defStyle);
        init(context, webcomponent);
    }

    /**
     * Settings come first, so initPageWebview can override the viewport and overview defaults per
     * webviewer. The webview is added to mLayout before the custom view container, so the
     * container is drawn above it once a video goes full screen.
     */
    public void init(Context context, Webcomponent webcomponent) {
        mContext = context;
        mActivity = mContext;
        mWebcomponent = webcomponent;
        initWebSettings();
        mWebChromeClient = new MyWebChromeClient();
        this.setWebChromeClient(mWebChromeClient);

        mLayout = new FrameLayout(context);
        mLayout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCustomViewContainer = new FrameLayout(context);
        mCustomViewContainer.setVisibility(View.GONE);
        mLayout.addView(mCustomViewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The embedded viewer is closed through its own hide(); page webviews go with stopTimer.
        if (webcomponent != Webcomponent.EmbeddedWebviewer) {
            initPageWebview(context);
            mWebviews.add(this);
        }
    }

    /**
     * Applies the webviewer's attributes to a webview shown on a page.
     */
    private void initPageWebview(Context context) {
        TMLog.ed(getClass(), "initPageWebview");
        // Without a webviewer the webview keeps the defaults from initWebSettings and gets no
        // loading indicator and no WebViewClient, so link handling stays with the WebView itself.
        if (mWebviewer == null) {
            return;
        }
        if (mWebviewer.isTransparent()) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        // Scale to fit overrides both viewport settings that initWebSettings turned on; false lets
        // the page lay out at its own width instead of zooming out to fit.
        getSettings().setLoadWithOverviewMode(mWebviewer.isScaleToFit());
        getSettings().setUseWideViewPort(mWebviewer.isScaleToFit());
        setVerticalScrollBarEnabled(mWebviewer.isShowScrollbars());
        setHorizontalScrollBarEnabled(mWebviewer.isShowScrollbars());
        if (mWebviewer.isShowLoadingIndicator()) {
            mProgressBar = new ProgressBar(context);
            mProgressBar.setVisibility(View.GONE);
            // Added last, so it sits centred above both the webview and the video container;
            // onProgressChanged toggles its visibility.
            mLayout.addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                TMLog.ed(getClass(), "shouldOverrideUrlLoading");
                // Inline links stay in this webview, unless the reader handles them itself.
                if (mWebviewer.isOpenLinksInline() && URLUtil.isValidUrl(url) && !url.endsWith(".pdf")
                        && !url.contains(EXTERNAL_BROWSER_STRING)) {
                    return false;
                }
                // Everything else, for example a link ending in .pdf or one carrying
                // tp-open-in-device-browser=1, goes to UIWeblink and the webview does not
                // navigate; mActivity must be a TwixlReaderAndroidActivity or the cast throws.
                UIWeblink.doWeblink((TwixlReaderAndroidActivity) mActivity, url);
                return true;
            }
        });
    }

    /**
     * Defaults for each webview built through init: JavaScript and DOM storage on, file and
     * content access on, universal access from file URLs off where API 16 or later offers the
     * setting, and a wide viewport in overview mode.
     */
    private WebSettings initWebSettings() {
        WebSettings webViewSettings = getSettings();
        webViewSettings.setBuiltInZoomControls(false);
        webViewSettings.setSaveFormData(true);


        webViewSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webViewSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webViewSettings.setAllowContentAccess(true);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setPluginState(WebSettings.PluginState.ON);

        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);


        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setLoadWithOverviewMode(true);

        return webViewSettings;
    }



    public FrameLayout getLayout() {
        return mLayout;
    }

    /**
     * True while a full-screen video view from the page is shown in place of the webview.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Stops the page and its media and takes the webview off the screen.
     */
    public void unloadWebview() {
        TMLog.ed(getClass(), "unloadWebview");
        // Closing full-screen video first calls the page's callback and clears the static
        // full-screen state, which would otherwise keep pointing at this destroyed webview.
        if (inCustomView()) {
            mWebChromeClient.onHideCustomView();
        }
        stopLoading();
        // Loading a blank page replaces the current one, which ends its audio and video before the
        // webview is destroyed.
        loadUrl("about:blank");
        if (mLayout.getParent() != null) {
            ((ViewGroup) mLayout.getParent()).removeView(mLayout);
        }
        // Dropped from the registry so unloadAllWebviews skips it; after destroy the webview must
        // not be used again.
        mWebviews.remove(this);
        destroy();
    }

    public static void exitFullscreen() {
        TMLog.ed(TMWebview.class, "exitFullscreen");
        if (mFullscreenWebChromeClient != null) {
            mFullscreenWebChromeClient.onHideCustomView();
        }
    }

    public static void unloadAllWebviews() {
        TMLog.ed(TMWebview.class, "unloadAllWebviews");
        // Iterates a copy because each unloadWebview removes itself from mWebviews, and changing
        // the list mid-loop would throw ConcurrentModificationException.
        for (TMWebview webview : new ArrayList<TMWebview>(mWebviews)) {
            webview.unloadWebview();
        }
    }

    /**
     * A webview without user interaction leaves its touches to the page below it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mWebviewer != null && !mWebviewer.isUserInteractionAllowed()) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    private class MyWebChromeClient extends WebChromeClient {
        private LinearLayout mVideoProgressView;
        private Surface mHolder;


        @Override
        public Bitmap getDefaultVideoPoster() {

            return super
                    .getDefaultVideoPoster();
        }
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The webview is hidden first, in both branches; when a custom view is already shown,
            // the new one is refused at once through its own callback and the existing one stays.
            TMWebview.this.setVisibility(View.GONE);
            if (mCustomView != null) {
                callback.onCustomViewHidden();
            } else {
                mCustomViewContainer.addView(view, COVER_SCREEN_PARAMS);
                mCustomView = view;
                mCustomViewCallback = callback;
                mCustomViewContainer.setVisibility(View.VISIBLE);
                // mWebChromeClient is the outer webview's field, so the static points at the
                // client of the webview now in full screen.
                mFullscreenWebChromeClient = mWebChromeClient;
                isPlayingFullscreen = true;
            }
        }

        @Override
        public void onHideCustomView() {

            // Does nothing when no custom view is shown, so the back key, exitFullscreen and
            // unloadWebview may all call it without checking first.
            if (mCustomView != null) {

                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;

                mCustomViewContainer.setVisibility(View.GONE);
                // Telling the page its custom view is gone lets the video element leave
                // full-screen mode.
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
                TMWebview.this.setVisibility(View.VISIBLE);
                mFullscreenWebChromeClient = null;
                isPlayingFullscreen = false;


            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mProgressBar != null) {
                // Example: progress 40 shows the spinner, 100 hides it. mProgressBar is null
                // unless the webviewer asked for a loading indicator.
                mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            // An empty view, so nothing is drawn while a video buffers.
            return new View(mActivity);
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // no page learns the location: the reader asks for no location permission
            callback.invoke(origin, false, false);
        }
        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            Log.i("TMWebView","Console : " + cmsg.message() + " : "
                    + cmsg.lineNumber());
            // Returning false leaves the message to the WebView's default handling as well as this
            // log line.
            return false;
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves full-screen video, then steps back in page history; only when neither
        // applies does the default key handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inCustomView()) {
                mWebChromeClient.onHideCustomView();
                return true;
            } else if (canGoBack()) {
                goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
