/*
 * Shows a web page in a WebView and lets the page's file inputs receive a photo taken with the
 * camera or picked from the gallery. onCreate reads the url, title and app_flag extras, and
 * initView configures and loads the WebView. When the page asks for a file, the WebView callback
 * is stored in mFilePathCallback. The choice then runs through a permission request, photo() or a
 * gallery pick, and onActivityResult. Every path ends in remoteSendPict, which answers the stored
 * callback and clears it.
 */
package com.xm.adorcam.activity.user;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.mylhyl.acp.AcpListener;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.listener.OnItemClickListener;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.PermissionsUtils;
import com.xm.adorcam.views.AlertView;

import java.io.File;
import java.util.List;

public class WebViewActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private final static int TAKE_PICTURE = 0;
    private final static int RESULT_LOAD_IMAGE = 1;
    private static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String CAMERA_PERMISSION = "android.permission.CAMERA";
    /**
     * Path of the last photo file; it is only written here.
     */
    public String path = "";
    /**
     * Uri handed to the camera as its output target; onActivityResult returns this same Uri to the
     * page when the photo file exists.
     */
    public Uri photoUri;
    private CommonTitleBar titleBar;
    private String url;
    private String title;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Pending WebView file-chooser callback; non-null only while the page is still waiting for an
     * answer.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Target file of the current camera capture; null when storage was not mounted or no capture
     * has started.
     */
    private File file;
    /**
     * Zero (the default when the extra is missing) lets Back walk the page history; any other
     * value closes the activity at once.
     */
    private int app_flag;//入口标志

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        app_flag = getIntent().getIntExtra("app_flag", 0);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so a picked image is delivered first and the
        // callback is null by then. A callback still pending here, such as after a gallery pick
        // that returned no data, is answered with null so the page is not left waiting.
        if (mFilePathCallback != null) {
            remoteSendPict(null);
        }
    }

    private void initView() {
        titleBar = findViewById(R.id.web_view_title_bar);
        webView = findViewById(R.id.web_view);
        webView.setVisibility(View.VISIBLE);
        progressBar = findViewById(R.id.web_view_progress);
        webSetting();
        TextPaint tp = titleBar.getCenterTextView().getPaint();
        tp.setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    onBackPressed();
                }
            }
        });
        titleBar.getCenterTextView().setText(title);
        webSetting();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each navigation is loaded inside this same WebView and reported as handled, so
                // links never open an outside browser.
                AppLog.log("Url：" + url);
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is hidden only when loading reaches 100; any lower value shows it with
                // that progress.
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
                AppLog.log(view.toString());
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true means this activity now owns the callback and must answer it
                // once, which remoteSendPict does.
                return onShowFileChoosers(filePathCallback);
            }
        });
        webView.loadUrl(url);
    }


    @Override
    public void onBackPressed() {
        if (0 == app_flag) {
            //允许页面回退时
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
            return;
        } else {
            super.onBackPressed();
        }

    }

    private void webSetting() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        webSettings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放。
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSupportZoom(true); // 支持缩放，默认为true。
        webSettings.setBuiltInZoomControls(true); // 设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDisplayZoomControls(false); // 隐藏原生的缩放控件
        // File access is switched off, so pages cannot read local files through file URLs. Camera
        // output reaches the page only as the Uri passed to the callback.
        webSettings.setAllowFileAccess(false); // 不允许访问本地文件
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
        webSettings.setLoadsImagesAutomatically(true); // 支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式
        webSettings.setDomStorageEnabled(true);
    }

    private boolean onShowFileChoosers(ValueCallback<Uri[]> filePathCallback) {
        // The callback is kept until a branch below, onActivityResult or onResume answers it.
        mFilePathCallback = filePathCallback;
        //调用相机和相册的
        new AlertView(null, null,
                getString(R.string.dialog_cancel), null, new String[]{getString(R.string.camera), getString(R.string.album)},
                this, AlertView.Style.ActionSheet, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                switch (position) {
                    // Position -1 is the sheet's cancel button; the page gets null so its file
                    // input is released.
                    case -1:
                        AppLog.log("cancel");
                        remoteSendPict(null);
                        break;
                    case 0://跳转到相机
                        if (!checkPermission(CAMERA_PERMISSION)) {
                            startRequestPhotoPermision();
                        } else {
                            photo();
                        }
                        break;
                    case 1://相册
                        // Below API 29 the gallery pick first needs read-storage permission; from
                        // 29 on the picker is started directly.
                        if (Build.VERSION.SDK_INT < 29) {
                            if (!checkPermission(READ_EXTERNAL_STORAGE)) {
                                startRequestrReadPermision();
                            } else {
                                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, RESULT_LOAD_IMAGE);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, RESULT_LOAD_IMAGE);
                        }
                        break;
                }
            }
        }).show();
        return true;
    }

    /**
     * Returns true when the permission is granted. Below Android M it always returns true, because
     * permissions there are granted at install time.
     */
    private boolean checkPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //检查权限（参数：上下文context、权限String）
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            boolean hasPermission = (permissionCheck == PackageManager.PERMISSION_GRANTED);
            if (hasPermission) {//有权限
                Log.e("checkPermission", "PERMISSION_GRANTED" + ContextCompat.checkSelfPermission(this, permission));//0
                return true;
            } else {//无权限
                Log.e("checkPermission", "PERMISSION_DENIED" + ContextCompat.checkSelfPermission(this, permission));//-1
                return false;
            }
        } else {
            Log.e("checkPermission", "M以下" + ContextCompat.checkSelfPermission(this, permission));//0
        }
        return true;
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TAKE_PICTURE:
                AppLog.log("onActivityResult TAKE_PICTURE file = " + file + " file.exists() = " + (file != null && file.exists()));
                // Success is judged by whether the camera wrote the target file, not by
                // resultCode. A cancelled capture leaves no file, so the page receives null.
                if (file != null && file.exists()) {
                    remoteSendPict(photoUri);
                } else {
                    remoteSendPict(null);
                }
                break;
            case RESULT_LOAD_IMAGE:
                // With null data nothing is answered here; the pending callback is answered with
                // null in onResume.
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        remoteSendPict(uri);
                    } else {
                        remoteSendPict(null);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void remoteSendPict(Uri uri) {
        // Returns early when the callback was already answered, so repeat calls are harmless.
        if (mFilePathCallback == null) {
            return;
        }
        if (uri == null) {
            mFilePathCallback.onReceiveValue(null);
        } else {
            mFilePathCallback.onReceiveValue(new Uri[]{uri});
        }
        // Clearing the field ensures the callback is answered at most once.
        mFilePathCallback = null;

    }

    /**
     * Reached only when read permission is missing. Once it is granted, the gallery picker starts
     * with RESULT_LOAD_IMAGE. A denial does nothing, which leaves the callback pending.
     */
    private void startRequestrReadPermision() {
        if (Build.VERSION.SDK_INT < 29) {
            PermissionsUtils.setPermission(this, new AcpListener() {
                @Override
                public void onGranted() {
                    AppLog.log("startRequestrReadPermision------>");
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, RESULT_LOAD_IMAGE);
                }

                @Override
                public void onDenied(List<String> permissions) {
                }
            }, READ_EXTERNAL_STORAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, RESULT_LOAD_IMAGE);
        }
    }

    /**
     * Camera permission is asked first. Below API 29, read and write storage permission is then
     * asked before photo() runs. A denial at either step leaves the callback pending.
     */
    private void startRequestPhotoPermision() {
        PermissionsUtils.setPermission(this, new AcpListener() {
            @Override
            public void onGranted() {
                AppLog.log("当所有权限都允许之后，返回true");
                if (Build.VERSION.SDK_INT < 29) {
                    PermissionsUtils.setPermission(WebViewActivity.this, new AcpListener() {
                        @Override
                        public void onGranted() {
                            AppLog.log("当所有权限都允许之后，返回true");
                            photo();
                        }

                        @Override
                        public void onDenied(List<String> permissions) {
                        }
                    }, READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    photo();
                }

            }

            @Override
            public void onDenied(List<String> permissions) {
            }
        }, CAMERA_PERMISSION);
    }

    /**
     * 调用系统相机拍照
     */
    public void photo() {
        try {

            Intent intent = new Intent(
                    "android.media.action.IMAGE_CAPTURE");

            String state = Environment.getExternalStorageState();
            // 检查SD卡是否存在
            String sdPath = FileUtils.getTempImagePath(this.getApplicationContext()) + "/";
            // file stays null when external storage is not mounted; the camera is then not started
            // and the chooser is answered with null.
            file = null;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File vDirPath = new File(sdPath);
                if (!vDirPath.exists()) {
                    vDirPath.mkdirs();
                }

                long timestamp = System.currentTimeMillis();
                file = new File(sdPath + timestamp + ".JPEG");
            }

            if (file != null) {
                path = file.getPath();
                photoUri = Uri.fromFile(file);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoUri = FileProvider.getUriForFile(this, "com.xm.adorcam.fileProvider", file);
                } else {
                    photoUri = Uri.fromFile(file);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                this.startActivityForResult(intent, TAKE_PICTURE);
            } else {
                remoteSendPict(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            remoteSendPict(null);
        }
    }
}
