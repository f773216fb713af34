/*
 * Shows a web page in a full-screen panel that slides up over the reader's root layout, with a
 * coloured top bar and back, forward and refresh buttons. launch hides the reader topbar and calls
 * init, which builds the views, starts loading the URL and then calls show to attach and animate
 * the panel. The webview and the layouts are static, so the static hide can close the panel
 * without an instance, as the tp-close link and the Done button do, and each launch replaces them.
 * Links the page follows are routed in shouldOverrideUrlLoading to mail, call, pagelink, PDF,
 * browser or Facebook handlers, and any other link loads in the same view. isShown tracks whether
 * the panel is attached.
 */
package com.allalin.androidreader.UIBase;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.topbar.UITopbar;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

import java.util.Locale;

public class UIEmbeddedWebviewer implements View.OnClickListener {

  /**
   * Duration in milliseconds of both the slide-up in show and the slide-down in hide.
   */
  private static final int POPUP_SPEED = 300;
  /**
   * Static so hide can reach it; createEmbeddedWebviewComponent replaces it on every launch.
   */
  private static TMWebview webview;

  /**
   * Set true by show and set false by hide, but only when hide finds both the webview and the
   * root.
   */
  public static boolean isShown = false;
  static RelativeLayout rlWebviewRoot;
  static RelativeLayout rlWebviewTopbar;
  static RelativeLayout webviewBottomBar;

  TextView tvWebviewTitle;
  private TwixlReaderAndroidActivity mActivity;
  private ImageButton bRefresh;
  private ImageButton bNext;
  private ImageButton bGoBack;
  private Button bDone;
  private String mUrl;

  /**
   * mActivity and mUrl must be set before init, because the views are inflated with mActivity and
   * the first page load reads mUrl.
   */
  public void launch(TwixlReaderAndroidActivity activity, String url) {
    TMLog.ed(getClass(), "launch");
    mActivity = activity;
    mUrl = url;
    if (TwixlReaderAndroidActivity.topbar != null) {
      TwixlReaderAndroidActivity.topbar.hideEverything();
    }
    init();
  }

  private void init() {
    TMLog.ed(getClass(), "init");
    createEmbeddedWebviewComponent();
    // The webview's layout is added first, so the bottom bar added after it is drawn on top of it.
    rlWebviewRoot.addView(webview.getLayout());
    // on tablets the bottom bar is added with zero height
    final int bottomBarHeight = mActivity.getResources().getBoolean(R.bool.isTablet) ? 0
        : mActivity.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
    // On phones the bar is toolbar_height tall and pinned to the bottom; on tablets initGui looks
    // for the navigation buttons in the root instead.
    RelativeLayout.LayoutParams bottomViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bottomBarHeight);
    bottomViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    rlWebviewRoot.addView(webviewBottomBar, bottomViewLayoutParams);
    // Clicks on the root go to onClick, which acts only on the four button ids.
    rlWebviewRoot.setOnClickListener(this);
    // Called last, so the panel is attached only after it is fully built and loading has begun.
    show();
  }

  /**
   * The root and the bottom bar are inflated before initGui, which colours them and finds the
   * buttons in them. The buttons therefore exist before the client below can enable or disable
   * them.
   */
  private void createEmbeddedWebviewComponent() {
    TMLog.ed(getClass(), "createEmbeddedWebviewComponent");
    rlWebviewRoot = (RelativeLayout) LayoutInflater.from(mActivity)
        .inflate(R.layout.embedded_webview, null);
    rlWebviewTopbar = (RelativeLayout) rlWebviewRoot
        .findViewById(R.id.rlWebviewTopbar);
    webviewBottomBar = (RelativeLayout) LayoutInflater.from(mActivity)
        .inflate(R.layout.bottom_webview_bar, null);
    tvWebviewTitle = (TextView) rlWebviewRoot
        .findViewById(R.id.tvWebviewTitle);
    // fill in all fancy stuff:
    initGui();
    Webviewer webviewer = new Webviewer();
    webviewer.setUserInteractionAllowed(true);
    webview = new TMWebview(mActivity, webviewer,
        TMWebview.Webcomponent.EmbeddedWebviewer);
    // Overview mode zooms the content out so the page fits the screen width.
    webview.getSettings().setLoadWithOverviewMode(true);
    webview.setWebViewClient(new WebViewClient() {

      @Override
      public WebResourceResponse shouldInterceptRequest(
          WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        TMLog.ed(getClass(), "shouldOverrideUrlLoading");
        // bundled webkit assets are not loaded
        if (url.startsWith("file:///android_asset/webkit/")
            || url.startsWith("file://android_asset/webkit/")) {
          return true;
        }

        // The mail app gets the link; the webview stays on its page.
        if (url.startsWith("mailto:")) {
          ActivityLauncher.launchMail(mActivity, url);
          return true;
        }

        if (url.startsWith("tel:") || url.startsWith("callto:")) {
          ActivityLauncher.launchCall(mActivity, url);
          return true;
        }
        if (url.toLowerCase(Locale.ENGLISH).startsWith(
            "tp-pagelink")) {
          Pagelink.checkForTpPagelink(mActivity, url);
          return true;
        }

        // Closes the panel through the static hide.
        if (url.equalsIgnoreCase("tp-close://self")) {
          hide();
          return true;
        }

        // The suffix test is case-sensitive, so "doc.PDF" or a PDF URL with a query string falls
        // through to the checks below.
        if (url.endsWith(".pdf")) {
          PdfUtil.handlePdf(mActivity, url);
          return true;
        }
        // external links are opened in your regular browser
        if (url.contains("tp-open-in-device-browser=1")) {
          ActivityLauncher.launchBrowser(mActivity, url);
          return true;
        }

        // A true result means TpLinkUtil handled the link itself.
        if (TpLinkUtil.tpLinkDetect(mActivity, url)) {
          TMLog.w(UIWeblink.class, "Special tp link detected : " + url);
          return true;
        } else {
          // A parse failure is ignored, and the URL then loads in this view.
          try {
            Uri uri = Uri.parse(url);

            if ("fb".equals(uri.getScheme()) || "facebook".equals(uri.getScheme())) {

              Intent fbIntent = new Intent(Intent.ACTION_VIEW, uri);
              mActivity.startActivity(fbIntent);
              return true;
            }
          } catch (Exception e) {
          }
          // Loads the URL in this view itself and then returns false.
          view.loadUrl(url);
        }
        return false;
      }

      @Override
      public void onPageStarted(WebView view, String url,
                                Bitmap favicon) {
        TMLog.ed(getClass(), "onPageStarted");
        if (bGoBack != null)
          bGoBack.setEnabled(false);
        if (bNext != null)
          bNext.setEnabled(false);
        if (bRefresh != null)
          bRefresh.setEnabled(false);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        TMLog.ed(getClass(), "onPageFinished");
        if (bGoBack != null)
          bGoBack.setEnabled(view.canGoBack());
        if (bNext != null)
          bNext.setEnabled(view.canGoForward());
        if (bRefresh != null)
          bRefresh.setEnabled(true);
      }
    });

    load(mUrl);
    int topbarHeight = UITopbar.getHeight(mActivity);

    // The webview fills the width and sits below the topbar. For example, with a screen height of
    // 1920 and a topbar of 144, it is 1776 tall with a 144 top margin.
    FrameLayout.LayoutParams webview_lp = new FrameLayout.LayoutParams(
        (int) ReaderApplication.width,
        (int) ReaderApplication.height - topbarHeight);
    webview_lp.setMargins(0, topbarHeight, 0, 0);
    webview.setLayoutParams(webview_lp);
  }

  /**
   * Both colours come from the plist at full opacity (1.0). Done is looked up in the root, while
   * the navigation buttons are looked up in the root on tablets and in the bottom bar on phones.
   * Each lookup is null-checked, so a layout without a given button still works.
   */
  private void initGui() {
    TMLog.ed(getClass(), "initGui");
    String backgroundColor = PlistProperties.getNavigationBarBackgroundColor();
    String foregroundColor = PlistProperties.getNavigationBarForegroundColor();
    int bgColor = Util.getColorFromStringWithOpacity(backgroundColor, 1.0);
    int fgColor = Util.getColorFromStringWithOpacity(foregroundColor, 1.0);

    rlWebviewTopbar.setBackgroundColor(bgColor);
    rlWebviewRoot.setBackgroundColor(bgColor);
    webviewBottomBar.setBackgroundColor(bgColor);

    if (tvWebviewTitle != null) {
      tvWebviewTitle.setTextColor(fgColor);
    }

    // Ids are resolved from their names at runtime through Resource.getIdInt.
    bDone = (Button) rlWebviewRoot.findViewById(Resource.getIdInt(mActivity, "bWebviewDone"));
    if (bDone != null) {
      bDone.setTextColor(fgColor);
      bDone.setOnClickListener(this);
    }
    View webviewUIParent;
    if (mActivity.getResources().getBoolean(R.bool.isTablet)) {
      webviewUIParent = rlWebviewRoot;
    } else {
      webviewUIParent = webviewBottomBar;
    }
    if (webviewUIParent != null) {
      bNext = (ImageButton) webviewUIParent
          .findViewById(Resource.getIdInt(mActivity, "bWebviewForward"));
      if (bNext != null) {
        bNext.setColorFilter(fgColor);
        bNext.setOnClickListener(this);
      }
      bGoBack = (ImageButton) webviewUIParent
          .findViewById(Resource.getIdInt(mActivity, "bWebviewBack"));
      if (bGoBack != null) {
        bGoBack.setColorFilter(fgColor);
        bGoBack.setOnClickListener(this);
      }
      bRefresh = (ImageButton) webviewUIParent
          .findViewById(Resource.getIdInt(mActivity, "bWebviewRefresh"));
      if (bRefresh != null) {
        bRefresh.setColorFilter(fgColor);
        bRefresh.setOnClickListener(this);
      }
    }

  }

  public void show() {
    TMLog.ed(getClass(), "show");
    // The panel starts one screen height below its place and slides up to 0.
    TranslateAnimation move_up_animation = new TranslateAnimation(0, 0, (float) ReaderApplication.height, 0);
    move_up_animation.setDuration(POPUP_SPEED);
    rlWebviewRoot.setAnimation(move_up_animation);

    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        (int) ReaderApplication.width, (int) ReaderApplication.height);

    getEmbeddedWebviewParent().addView(rlWebviewRoot, lp);
    // Keeps the panel above any other children of the root.
    getEmbeddedWebviewParent().bringChildToFront(rlWebviewRoot);
    isShown = true;
  }

  /**
   * Does nothing until a webview exists; the URL is first passed through TMFile.getWebviewUrl.
   */
  private void load(String url) {
    TMLog.ed(getClass(), "load");
    if (webview != null) {
      String new_url = TMFile.getWebviewUrl(url);
      webview.loadUrl(new_url);
    }
  }

  /**
   * Does nothing unless both a webview and a root exist. The page is unloaded before the root is
   * detached.
   */
  public static void hide() {
    TMLog.ed(UIEmbeddedWebviewer.class, "hide");
    if (webview != null && rlWebviewRoot != null) {
      webview.unloadWebview();
      TranslateAnimation hide_animation = new TranslateAnimation(0, 0, 0,
          (float) ReaderApplication.height);
      hide_animation.setDuration(POPUP_SPEED);
      rlWebviewRoot.setAnimation(hide_animation);

      getEmbeddedWebviewParent().removeView(rlWebviewRoot);
      isShown = false;
    }
  }

  @Override
  public void onClick(View v) {
    TMLog.ed(getClass(), "onClick");
    // Each click is compared against all four ids, which are resolved by name on every click.
    if (v.getId() == Resource.getIdInt(mActivity, "bWebviewDone")) {
      hide();
    }
    if (v.getId() == Resource.getIdInt(mActivity, "bWebviewForward")) {
      webview.goForward();
    }
    if (v.getId() == Resource.getIdInt(mActivity, "bWebviewBack")) {
      webview.goBack();
    }
    if (v.getId() == Resource.getIdInt(mActivity, "bWebviewRefresh")) {
      webview.reload();
    }
  }

  /**
   * show and hide both use this root, so the panel is added to and removed from the same parent.
   */
  private static RelativeLayout getEmbeddedWebviewParent() {
    return TwixlReaderAndroidActivity.root;
  }
}
