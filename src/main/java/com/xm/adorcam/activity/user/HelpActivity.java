/*
 * Shows the help page in a WebView and offers entries for feedback, calling support and live chat.
 * onCreate clears the app cache at most once a day, then initView wires up the title bar. It also
 * shows a one-time guide over the chat entry and configures and loads the page. Back, from the
 * title bar or the back key, steps through the page history before leaving. onLiveChat asks the
 * server for a chat address and opens it in WebViewActivity.
 */
package com.xm.adorcam.activity.user;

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
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.common.Constants;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.resp.RespLayoutInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.MediaPlayerUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;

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
    ProgressBar progressBar;
    CommonTitleBar titleBar;
    WebView webView;
    /**
     * Path appended to XMAccountController.getURL() in onLiveChat to form the chat request.
     */
    private static final String CHAT_SUFFIX_URL = "/user/chat";

    @Override
    protected int initLayout() {
        return R.layout.activity_help_layout;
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
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            }
        });

        // The guide is shown before the WebView is set up; dismissing it on the chat entry closes
        // this activity.
        initGuideView();

        initWebSetting();
    }

    private GuideView.Builder mBuilder;
    private GuideView mGuideView;
    private LinearLayout mOnlineChatLl;

    /**
     * The guide appears only until the GUIDE_CHAT flag is stored, which happens when the guide on
     * mOnlineChatLl is dismissed. Dismissing it also finishes the activity, so a first visit ends
     * at that point.
     */
    private void initGuideView() {
        //确定文字引导图
        if (!MMKVUtils.getGuideInstant().decodeBool(Constants.GUIDE_CHAT)) {
            new GuideView.Builder(HelpActivity.this)
                    .setGravity(Gravity.center)
                    .setConfirm(getString(R.string.dialog_ok))
                    .setDismissType(DismissType.selfView)
                    //传值一个监听器监听是哪一个view消失了
                    .setGuideListener(new GuideListener() {
                        @Override
                        public void onDismiss(View view) {
                            if (view.equals(mOnlineChatLl)) {
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_CHAT, true);
                                finish();
                            }
                        }
                    })
                    .setContentText(getString(R.string.guide_help_online_chat_string))
                    .setTargetView(mOnlineChatLl)
                    .build()
                    .show();
            // The stored country code, or 1 when none is stored, is passed with the
            // "contact_us_online" key to the audio guide played alongside the overlay.
            int userCode = MMKVUtils.getUserInstant().getInt("country_code", 1);
            MediaPlayerUtils.getInstance().startPlayHomeGuide(this, userCode, "contact_us_online");
        }
    }

    private void initWebSetting() {
        // Setup and loading happen only when the layout leaves the WebView visible; otherwise no
        // page is ever loaded.
        if (webView.getVisibility() == View.VISIBLE) {
            webSetting();
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    AppLog.log("加载结束");
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    AppLog.log("开始加载");
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // 监控跳转的URL地址
                    AppLog.log("Url：" + url);
                    // Every link is loaded inside this same WebView, and returning true tells the
                    // WebView that the app has handled the navigation itself.
                    view.loadUrl(url);
                    return true;
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // The bar shows and tracks progress while it is below 100 and hides at 100.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);//加载完网页进度条消失
                    } else {
                        progressBar.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                        progressBar.setProgress(newProgress);//设置进度值
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    AppLog.log("标题：" + title);
                }
            });
            // The page is loaded only after both clients are set, so its progress and link
            // handling go through them.
            webView.loadUrl("https://api.vendor.example:6443/faq");
        }
    }

    /**
     * Enables JavaScript, DOM storage, a wide viewport and pinch zoom without on-screen zoom
     * controls for the help page.
     */
    private void webSetting() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        //扩大比例的缩放
        webSettings.setSupportZoom(true);
        //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setBuiltInZoomControls(true);
        //隐藏原生的缩放控件
        webSettings.setDisplayZoomControls(false);
        //设置url可访问，若想加载本地网页，必须为true
        webSettings.setAllowFileAccess(true);

        //是否允许JavaScript打开新窗口，默认false
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //是否允许自动加载图片，默认true
        webSettings.setLoadsImagesAutomatically(true);
        //设置编码格式
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
    }

    /**
     * Has the public View-parameter signature Android requires of a layout onClick handler; opens
     * CallUsActivity.
     */
    public void onCallUs(View view) {
        startActivity(new Intent(HelpActivity.this, CallUsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 超过一天清除一次缓存
        long webViewLastTimerHelp = MMKVUtils.getWebViewInstant().decodeLong("webview_timer_help", 0);
        if (webViewLastTimerHelp == 0 || (System.currentTimeMillis() - webViewLastTimerHelp) > (24 * 60 * 60 * 1000)) {
            FileUtils.deleteCacheAllFile(getApplicationContext().getCacheDir().getAbsoluteFile());
            // The new timestamp is stored right after clearing, so the next clear waits another
            // full day.
            MMKVUtils.getWebViewInstant().encode("webview_timer_help", System.currentTimeMillis());
        }
        initView();
    }

    public void onFeedback(View view) {
        Intent intent = new Intent(HelpActivity.this, FeedbackActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through the WebView history and falls through to the
        // default handling only when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 在线客服
     *
     * @param view
     */
    public void onLiveChat(View view) {
        LoadingDialog.showDialog(HelpActivity.this);
        StringBuilder url = new StringBuilder();
        // The request URL is the account server base plus the chat path, with ?sn= added from the
        // first stored layout entry when one exists.
        url.append(XMAccountController.getURL()).append(CHAT_SUFFIX_URL);
        List<RespLayoutInfo> respLayoutInfos = DBUtils.getInstance().getLayoutIndex();
        if (respLayoutInfos != null && respLayoutInfos.size() > 0) {
            RespLayoutInfo info = respLayoutInfos.get(0);
            if (info != null) {
                String sn = info.getSn();
                url.append("?sn=").append(sn);
            }
        }
        XMAccountController.getChatUrl(url.toString(), new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String returnStr) {
                LoadingDialog.dismissDialog();
                try {
                    // The reply must hold payload.chat_url; a missing key or malformed JSON lands
                    // in the catch, which shows a loading error.
                    JSONObject object = new JSONObject(returnStr);
                    JSONObject payloadJson = object.getJSONObject("payload");
                    String url = payloadJson.getString("chat_url");

                    // The chat screen is started on the UI thread and only when chat_url is not
                    // empty; an empty value leaves the user on this screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(url)) {
                                Intent intent = new Intent(HelpActivity.this, WebViewActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("title", HelpActivity.this.getResources().getString(R.string.help_live_chat));
                                startActivity(intent);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    SnackBarUtils.topErrorMessage(HelpActivity.this, titleBar, getString(R.string.loading_error_string));
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo info) {
                // Only a missing network produces a message for the user.
                if (info != null) {
                    if (!info.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(HelpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                    }
                }
            }
        });
    }
}
