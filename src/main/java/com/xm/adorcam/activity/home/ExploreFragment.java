/*
 * Shows a web page in a WebView, built from the account base URL plus "/explore/adorcam", with the
 * sn of the first stored layout entry added as a query parameter when there is one. The root view
 * is inflated once and kept, and the WebView is set up and loaded again only when the sn changes.
 * Each time a page starts, the title bar's left button gets a Boolean tag saying whether the
 * WebView can go back, and its icon changes to match. Both the button click and onBackPressed read
 * that tag to choose between going back in web history and passing control on.
 */
package com.xm.adorcam.activity.home;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.entity.resp.RespLayoutInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.XMAccountController;

import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class ExploreFragment extends Fragment{

    CommonTitleBar titleBar;

    ProgressBar progressBar;
    private WebView mWebView;

    private ScrollView scrollView;

    private String mUrl;

    String title;

    private boolean show = true; // 是否显示 explore

    private View rootView;
    /**
     * Sn of the last load; null at first, and sn is never null, so the first onCreateView always
     * loads.
     */
    private String mLastSn;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Rebuilt on every call; with sn ABC it ends in /explore/adorcam?sn=ABC, and with no
        // usable sn it has no query.
        mUrl =XMAccountController.getURL()+ "/explore/adorcam" ;
        List<RespLayoutInfo> layoutInfos = DBUtils.getInstance().getLayoutIndex();
        String sn = "";
        show = true;
        // Needs a non-null, non-empty list whose first entry is non-null with a non-empty sn;
        // otherwise sn stays "".
        if (layoutInfos != null && layoutInfos.size() > 0 && layoutInfos.get(0) != null && !TextUtils.isEmpty(layoutInfos.get(0).getSn())) {
            sn = layoutInfos.get(0).getSn();
            mUrl += "?sn=" + sn;
            AppLog.log("mUrl = " + mUrl);
        }

        // The fragment keeps rootView across view recreation, so inflating and initView run once,
        // and later calls reuse the same WebView and its history.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_web_view, container, false);
            initView(rootView);
            OverScrollDecoratorHelper.setUpOverScroll(scrollView);

            if (show) {
                scrollView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                titleBar.setVisibility(View.VISIBLE);
            } else {
                scrollView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                titleBar.setVisibility(View.GONE);
            }
        }
        // Reloads only when the sn differs, so returning to this tab with the same sn keeps the
        // current page.
        if(!sn.equals(mLastSn)) {
            settingWebView();
            mLastSn = sn;
        }
        return rootView;
    }

    /**
     * The left button starts with the menu icon and no tag; the tag is set once a page starts.
     */
    private void initView(View rootView) {
        titleBar = rootView.findViewById(R.id.web_view_title_bar);
        titleBar.setVisibility(View.GONE);
        ImageButton leftImageButton = titleBar.getLeftImageButton();

        leftImageButton.setImageResource(R.drawable.title_bar_menu_green);
        progressBar = rootView.findViewById(R.id.web_view_progress);
        scrollView = rootView.findViewById(R.id.web_view_scroll);
        mWebView = rootView.findViewById(R.id.web_view);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // A true tag steps back in web history; otherwise the click goes to the host's
                // menu, which needs the host activity to be a HomeTabHostActivity.
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    ImageButton imageButton = titleBar.getLeftImageButton();
                    boolean canGoBack = false;
                    try {
                        // Before any page has started, the tag is null and unboxing it throws. The
                        // catch leaves canGoBack false, so the button opens the menu.
                        canGoBack = (boolean)(imageButton.getTag());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppLog.log("imageButton tag = " + canGoBack);
                    if (canGoBack) {
                        if (mWebView.canGoBack()) mWebView.goBack();
                    } else {
                        HomeTabHostActivity activity  = (HomeTabHostActivity)getActivity();
                        if (activity != null) {
                            activity.clickMenu();
                        }
                    }
                }
            }
        });
    }

    /**
     * The clients are set before loadUrl so the first load already drives the progress bar and the
     * button tag; LOAD_NO_CACHE fetches each page from the network.
     */
    private void settingWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(getWebViewClient());
        mWebView.setWebChromeClient(getWebChromeClient());
        mWebView.loadUrl(mUrl);
    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The stored value is what the click handler and onBackPressed read later.
                setTitleBarLeftView(view.canGoBack());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link inside this WebView; returning true stops the default handling,
                // so the URL is not loaded a second time.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        };
    }

    private WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar hides; any other value shows it at that value, e.g. 40 shows the
                // bar at 40.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

        };
    }

    /**
     * Keeps the icon and the tag in step: back arrow with true, menu icon with false.
     */
    private void setTitleBarLeftView(boolean canGoBack) {
        ImageButton imageButton = titleBar.getLeftImageButton();
        if (canGoBack){
            imageButton.setImageResource(R.drawable.title_back);
        } else {
            imageButton.setImageResource(R.drawable.title_bar_menu_green);
        }
        imageButton.setTag(canGoBack);
    }

    /**
     * Returns true when it took the back press. It returns false before any page has started (no
     * tag) and when the tag is false, leaving the press to the caller.
     */
    public boolean onBackPressed() {
        ImageButton imageButton = titleBar.getLeftImageButton();
        if (imageButton.getTag() == null) return false;
        boolean canGoBack = false;
        try {
            canGoBack = (boolean) imageButton.getTag();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (canGoBack) {
            if (mWebView.canGoBack()) mWebView.goBack();
            return true;
        } else {
            return false;
        }
    }
}
