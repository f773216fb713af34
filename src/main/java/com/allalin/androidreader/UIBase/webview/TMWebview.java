package com.allalin.kiosk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class TMWebview extends WebView {
    public final String TAG = "com.allalin.androidreader.UIBase.webview.TMWebView";
    public static final String EXTERNAL_BROWSER_STRING = "tp-open-in-device-browser=1";
    private FrameLayout mLayout;
    public static boolean isPlayingFullscreen = false;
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

    public TMWebview(Context context, AttributeSet attrs, Webcomponent webcomponent) {
        super(context, attrs);
        init(context, webcomponent);
    }

    public TMWebview(Context context, AttributeSet attrs, int defStyle, Webcomponent webcomponent) {
        super(context, attrs, defStyle);
        init(context, webcomponent);
    }

    public void init(Context context, Webcomponent webcomponent) {
        mContext = context;
        mActivity = mContext;
        initWebSettings();
        mWebChromeClient = new MyWebChromeClient();
        this.setWebChromeClient(mWebChromeClient);
    }

    private WebSettings initWebSettings() {
        WebSettings webViewSettings = getSettings();
        webViewSettings.setBuiltInZoomControls(false);
        webViewSettings.setSaveFormData(true);


        webViewSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webViewSettings.setAllowUniversalAccessFromFileURLs(true);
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

    public boolean inCustomView() {
        return (mCustomView != null);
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
            TMWebview.this.setVisibility(View.GONE);
            if (mCustomView != null) {
                callback.onCustomViewHidden();
            } else {
                FrameLayout fl = (FrameLayout) view;
                SurfaceView surface_view = (SurfaceView) fl.getChildAt(0);
                mHolder = surface_view.getHolder().getSurface();

                mCustomViewContainer.addView(view);
                mCustomView = view;
                mCustomViewCallback = callback;
                mCustomViewContainer.setVisibility(View.VISIBLE);
                mFullscreenWebChromeClient = mWebChromeClient;
                isPlayingFullscreen = true;
            }
        }

        @Override
        public void onHideCustomView() {

            if (mCustomView != null) {

                mHolder.release();
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;

                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();
                TMWebview.this.setVisibility(View.VISIBLE);
                mFullscreenWebChromeClient = null;
                isPlayingFullscreen = false;


            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            return new View(mActivity);
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
        }
        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            Log.i("TMWebView","Console : " + cmsg.message() + " : "
                    + cmsg.lineNumber());
            return false;
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                return true;
            } else if (mCustomView == null && canGoBack()) {
                goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
