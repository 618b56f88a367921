/*
 * Shows a web page in a WebView and answers the page's file inputs with one image from the camera
 * or the gallery. The page address and the title bar text come from the launching Intent's "url"
 * and "title" extras. When the page asks for a file, onShowFileChoosers stores the WebView
 * callback in mFilePathCallback and opens an action sheet. The chosen branch checks or requests
 * permissions and starts an outside activity, and onActivityResult passes the resulting Uri to
 * remoteSendPict, which answers the stored callback once and clears it. onResume answers null for
 * any request still pending when the activity comes back to the foreground.
 */
package com.xm.halo.activity.user;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.listener.OnItemClickListener;
import com.xm.halo.utils.FileUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.PermissionsUtils;
import com.xm.halo.views.AlertView;

import java.io.File;
import java.util.List;

public class WebViewActivity extends BaseActivity {

    private static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    /**
     * Request codes that onActivityResult uses to tell a gallery pick (1) from a camera shot (0).
     */
    private static final int RESULT_LOAD_IMAGE = 0x1;
    private static final int TAKE_PICTURE = 0;
    /**
     * WebView callback for the file request in progress, null when none is waiting; set by
     * onShowFileChoosers and cleared by remoteSendPict after its single answer.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Uri handed to the camera as EXTRA_OUTPUT, and sent to the page when the shot's file exists.
     */
    public Uri photoUri;
    /**
     * File the camera is asked to write; onActivityResult checks whether it exists to decide if a
     * photo was taken.
     */
    private File file;
    /**
     * Filesystem path of the latest camera target file, set in photo().
     */
    public String path = "";
    private CommonTitleBar titleBar;
    private WebView webView;
    private String url;
    private String title;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read before initView, which uses them for the title text and the first
        // page load.
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        initView();

    }

    @Override
    protected int initLayout() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void onResume() {
        super.onResume();

        //OnActivityResult()方法不执行时，手动在此触发 相关操
        if (mFilePathCallback != null) {
            // When returning from the camera or gallery, onActivityResult runs before onResume and
            // has already cleared the callback, so this only answers requests left open, such as a
            // gallery result that came back with no data.
            remoteSendPict(null);
        }
    }

    private void initView() {
        titleBar = (CommonTitleBar) findViewById(R.id.web_view_title_bar);
        webView = (WebView) findViewById(R.id.web_view);
        webView.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.web_view_progress);
        webSetting();
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {

            @Override
            public void onClicked(View v, int action, String title) {

                switch (action) {
                    // Action 2 is treated as the back button: it walks back through the WebView's
                    // history and closes the screen only once there is no earlier page.
                    case 2: {//返回上一页
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            WebViewActivity.this.finish();
                        }
                    }
                    break;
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
                LogPrint.print_s("Url："+url);
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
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
                LogPrint.print_s(view.toString());
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true means the app will call filePathCallback itself; the chooser
                // Intent offered by fileChooserParams is not used.
                return onShowFileChoosers(filePathCallback);
            }
        });
        webView.loadUrl(url);
    }

    private void webSetting() {
        // JavaScript, file and content access are turned on so the page can run scripts and reach
        // local files and content Uris; wide viewport with overview mode fits wide pages to the
        // screen width.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);            //设置js可用
        settings.setAllowContentAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);                  //支持缩放
        settings.setBuiltInZoomControls(true);          //设置内置的缩放控件
        settings.setDisplayZoomControls(false);         //隐藏缩放控件
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);                                //支持通过JS打开新窗口
        settings.setLoadsImagesAutomatically(true);                                             //支持自动加载图片
        settings.setDefaultTextEncodingName("utf-8");    //设置编码格式
    }


    /**
     * 打开文件选择器，让用户选择拍照或相册
     */
    private boolean onShowFileChoosers(ValueCallback<Uri[]> filePathCallback) {
        // Stored before the sheet is shown so that every branch below, including cancel and the
        // later activity results, answers this same callback.
        mFilePathCallback = filePathCallback;
        new AlertView(null,null, getString(R.string.dialog_cancel), null, new String[]{getString(R.string.camera), getString(R.string.album)}, this, AlertView.Style.ActionSheet, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Position 0 is the first button (camera) and 1 the second (album), matching the
                // array order; -1 is handled as cancel and answers the page with null at once.
                switch (position) {
                    case 0: {//相机
                        // Only the camera permission is checked here, while the request path also
                        // asks for both storage permissions.
                        if (checkPermission(CAMERA_PERMISSION)) {
                            photo();
                        } else {
                            startRequestPhotoPermision();
                        }
                        break;
                    }
                    case 1: {//相册
                        if (checkPermission(READ_EXTERNAL_STORAGE)) {
                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, RESULT_LOAD_IMAGE);
                        } else {
                            startRequestrReadPermision();
                        }
                        break;
                    }
                    case -1:
                        LogPrint.print_s("cancel");
                        remoteSendPict(null);
                        break;
                }
            }
        }).show();
        // Tells WebView the chooser is handled and the reply will come through mFilePathCallback.
        return true;
    }

    /**
     * 委托app检查权限的方法  (判断用户是否有相应的权限)
     *
     * @param permission 权限类型
     * @return boolean 是否允许
     */
    private boolean checkPermission(String permission) {
        // On API 23 and above the answer comes from ContextCompat.checkSelfPermission; each log
        // line calls it again only to print the raw value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, permission)) {
                Log.e("checkPermission", "PERMISSION_GRANTED" + ContextCompat.checkSelfPermission(this, permission));
                return true;
            } else {
                Log.e("checkPermission", "PERMISSION_DENIED" + ContextCompat.checkSelfPermission(this, permission));
                return false;
            }
        } else {
            //6.0才用动态权限
            Log.e("checkPermission", "M以下" + ContextCompat.checkSelfPermission(this, permission));
            return true;
        }
    }

    /**
     * 通知文件选择返回信息给web
     * 选择文件后的回调（文件选择器或者拍照等）
     * mFilePathCallback.onReceiveValue()方法是回传文件内容
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code picks the branch and the result code is not consulted, so the camera
        // branch judges success only by whether the output file exists.
        switch (requestCode) {
            case TAKE_PICTURE: {
                LogPrint.print_s("onActivityResult TAKE_PICTURE file = " + file + " file.exists() = " + (file != null && file.exists()));
                if (file != null && file.exists()) {
                    remoteSendPict(photoUri);
                } else {
                    remoteSendPict(null);
                }
                break;
            }
            case RESULT_LOAD_IMAGE: {
                // With no data Intent nothing is sent here, and the callback stays pending until
                // onResume answers it with null.
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        remoteSendPict(uri);
                    } else {
                        remoteSendPict(null);
                    }
                }
                break;
            }

        }

    }

    /**
     * 区分回调的图片获取方式
     *
     * @param uri 图片uri
     */
    private void remoteSendPict(Uri uri) {
        // A null answer tells WebView the choice was cancelled. Without a pending callback nothing
        // is sent, and clearing it afterwards keeps onResume from answering a second time.
        if (mFilePathCallback == null) {
            return;
        }
        if (uri == null) {
            mFilePathCallback.onReceiveValue(null);
        } else {
            // The page receives a one-element array, so a single image is returned.
            mFilePathCallback.onReceiveValue(new Uri[]{uri});
        }
        mFilePathCallback = null;
    }


    /**
     * 申请读相册权限
     */
    private void startRequestrReadPermision() {
        // On grant the gallery opens with the same request code as the direct path, so
        // onActivityResult handles both alike.
        PermissionsUtils.setPermission(this, new AcpListener() {
            @Override
            public void onGranted() {
                LogPrint.print_s("startRequestrReadPermision------>");
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, RESULT_LOAD_IMAGE);
            }

            @Override
            public void onDenied(List<String> permissions) {
            }
        }, READ_EXTERNAL_STORAGE);
    }

    /**
     * 申请相机权限、存储卡读写权限
     */
    private void startRequestPhotoPermision() {
        // Camera plus read and write storage are requested together; photo() runs only from
        // onGranted, after all of them are allowed.
        String[] per = new String[3];
        per[0] = CAMERA_PERMISSION;
        per[1] = READ_EXTERNAL_STORAGE;
        per[2] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        PermissionsUtils.setPermission(this, new AcpListener() {
            @Override
            public void onGranted() {
                LogPrint.print_s("当所有权限都允许之后，返回true");
                photo();
            }

            @Override
            public void onDenied(List<String> permissions) {
            }
        }, per);
    }


    /**
     * The camera opens only when external storage is mounted. Otherwise, or on any exception,
     * nothing starts and the page is answered with no file.
     */
    public void photo() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String sdStatus = Environment.getExternalStorageState();
            // The directory from FileUtils gets a trailing slash so the file name can be appended
            // directly.
            String storage = FileUtils.getTempImagePath() + "/";
            // Reset first so a failed mount check leaves file null and the else branch answers the
            // page, rather than reusing the previous shot's file.
            file = null;
            if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {// 检测sd是否可用
                File out = new File(storage);
                if (!out.exists()) {
                    out.mkdirs();
                }
                long timeStamp = System.currentTimeMillis();
                // Named by the current time in milliseconds, as <dir>/<millis>.JPEG, so successive
                // shots get distinct names.
                file = new File(storage + timeStamp + ".JPEG");
            }
            if (file != null) {
                path = file.getPath();
                photoUri = Uri.fromFile(file);
                if (Build.VERSION.SDK_INT >= 24) {
                    photoUri = FileProvider.getUriForFile(this, "com.xm.adorcam.fileProvider", file);
                } else
                    photoUri = Uri.fromFile(file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // The camera writes into photoUri, and onActivityResult later checks the file held
                // in this same field.
                startActivityForResult(intent, TAKE_PICTURE);
            } else {
                remoteSendPict(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            remoteSendPict(null);
        }

    }


}
