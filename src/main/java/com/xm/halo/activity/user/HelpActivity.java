/*
 * Help screen with an embedded FAQ web page plus rows for live chat, feedback and calling support.
 * onCreate first clears the app cache directory when the stored clear time is missing or more than
 * a day old, then initView wires the title bar, a one-time guide and the WebView. Both the title
 * bar back button and the hardware back key step back through the web history first, and close the
 * screen only when there is no history left. Live chat asks the server for a chat link, built from
 * the account base URL, the chat path and the first stored layout's sn, then opens that link in
 * WebViewActivity. The three row handlers take a View, the form used for XML onClick handlers.
 */
package com.xm.halo.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.common.Constants;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.entity.resp.RespLayoutInfo;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.FileUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.MediaPlayerUtils;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.LoadingDialog;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class HelpActivity extends BaseActivity {
    private static final String TAG = HelpActivity.class.getSimpleName();
    /**
     * Appended to XMAccountController.getURL() to form the chat-link endpoint.
     */
    private static final String CHAT_SUFFIX_URL = "/user/chat";
    ProgressBar progressBar;
    CommonTitleBar titleBar;
    WebView webView;
    private LinearLayout mOnlineChatLl;
    private GuideView.Builder mBuilder;
    private GuideView mGuideView;

    @Override
    protected int initLayout() {
        return R.layout.activity_help_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Time of the last cache clear; the default 0 means it was never cleared.
        long webViewMills = MMKVUtils.getWebViewInstant().decodeLong("webview_timer_help", 0L);

        long nowMills = System.currentTimeMillis();
        // 缓存超过一天则清除
        if (webViewMills == 0 || nowMills - webViewMills > 86400000L) {
            FileUtils.deleteCacheAllFile(getApplicationContext().getCacheDir().getAbsoluteFile());
            MMKVUtils.getWebViewInstant().encode("webview_timer_help", System.currentTimeMillis());
        }
        initView();

    }

    private void initView() {
        webView = findViewById(R.id.help_web_view);
        titleBar = findViewById(R.id.help_title_bar);
        progressBar = findViewById(R.id.web_view_progress);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        mOnlineChatLl = findViewById(R.id.help_online_chat_ll);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // Same rule as onKeyDown: go back in the web history if possible, otherwise close
                // the screen.
                if (action == 2) {
                     /*返回按钮*/
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            }
        });

        initGuideView();

        //webView
        initWebSetting();

    }

    /**
     * 引导
     */
    private void initGuideView() {
        // While this flag is false, the chat-row guide has not been dismissed yet and is shown.
        boolean isShowLiveChat = MMKVUtils.getGuideInstant().decodeBool(Constants.GUIDE_CHAT);
        if (!isShowLiveChat) {
            new GuideView.Builder(this).setGravity(Gravity.center).setConfirm(getString(R.string.dialog_ok)).setDismissType(DismissType.selfView)
                    .setGuideListener(new GuideListener() {
                        @Override
                        public void onDismiss(View view) {
                            // The flag is stored only when the dismissed view is the chat row.
                            if (view.equals(mOnlineChatLl)) {
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_CHAT, true);
                                finish();
                            }
                        }
                    }).setContentText(getString(R.string.guide_help_online_chat_string))
                    .setTargetView(mOnlineChatLl)
                    .build()
                    .show();

            // Along with the visual guide, passes the stored country code (1 if none) and a clip
            // key to MediaPlayerUtils.
            int countryCode = MMKVUtils.getUserInstant().getInt("country_code", 1);
            MediaPlayerUtils.getInstance().startPlayHomeGuide(this, countryCode, "contact_us_online");
        }
    }

    private void initWebSetting() {

        // The WebView is configured and loaded only when it is visible in the layout.
        if (webView.getVisibility() == View.VISIBLE) {
            webSetting();
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView webView, String s) {
                    super.onPageFinished(webView, s);
                    LogPrint.print_s("加载结束");
                }

                @Override
                public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                    super.onPageStarted(webView, s, bitmap);
                    LogPrint.print_s("开始加载");
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                    LogPrint.print_s("Url：" + s);
                    // Every link is loaded inside this same WebView, and returning true stops the
                    // system from handling it elsewhere.
                    webView.loadUrl(s);
                    return true;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);

                    // At 100 the progress bar is hidden; below that it is shown with the current
                    // percent.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    LogPrint.print_s("标题：" + title);
                }
            });

            webView.loadUrl("http://api.vendor.example:8080/faq");
        }
    }

    private void webSetting() {
        //1.启用Javascript
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        //3.调整窗口适应
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        //4.允许缩放
        settings.setSupportZoom(true);
        // Pinch zoom is enabled while the next line hides the on-screen zoom buttons.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        //5.允许自动加载图片
        settings.setLoadsImagesAutomatically(true);

        settings.setDefaultTextEncodingName("utf-8");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back steps through the web history first and falls through to the default only
        // when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onLiveChat(View view) {
        // Shown before the request; dismissed on success and on failure.
        LoadingDialog.showDialog(this);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(XMAccountController.getURL()).append(CHAT_SUFFIX_URL);

        // The sn of the first stored layout entry is added as a query parameter; with no entries
        // the bare endpoint is used.
        List<RespLayoutInfo> respLayoutInfos = DBUtils.getInstance().getLayoutIndex();
        if (null != respLayoutInfos && respLayoutInfos.size() > 0) {
            RespLayoutInfo layoutInfo = respLayoutInfos.get(0);
            if (null != layoutInfo) {
                String sn = layoutInfo.getSn();
                stringBuilder.append("?sn=").append(sn);
            }
        }
        XMAccountController.getChatUrl(stringBuilder.toString(), new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String addStr) {
                LoadingDialog.dismissDialog();
                JSONObject jsonObject = null;
                String url = "";
                try {
                    // The body is expected in the form {"payload":{"chat_url":...}}. A parse error
                    // or a missing key lands in the catch block and shows a loading-error
                    // snackbar.
                    jsonObject = new JSONObject(addStr);
                    JSONObject payload = jsonObject.getJSONObject("payload");
                    url = payload.getString("chat_url");
                    String finalUrl = url;
                    // The new screen is started on the main thread, and only when the link is
                    // non-empty.
                    HelpActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(finalUrl)) {

                                Intent liveChatIn = new Intent(HelpActivity.this, WebViewActivity.class);
                                liveChatIn.putExtra("url", finalUrl);
                                liveChatIn.putExtra("title", getResources().getString(R.string.help_live_chat));
                                startActivity(liveChatIn);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    SnackBarUtils.topErrorMessage(HelpActivity.this, titleBar, getString(R.string.loading_error_string));
                }
            }

            @Override
            public void failed(Call call, IOException exception) {

                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                // Only a "network unavailable" error produces a snackbar.
                if (errorInfo != null) {
                    if (!errorInfo.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(HelpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                    }
                }
            }
        });

    }

    public void onFeedback(View view) {
        // Opens the feedback screen.
        Intent feedBackIn = new Intent(this, FeedbackActivity.class);
        startActivity(feedBackIn);
    }

    public void onCallUs(View view) {
        // Opens the call-us screen.
        Intent feedBackIn = new Intent(this, CallUsActivity.class);
        startActivity(feedBackIn);
    }
}
