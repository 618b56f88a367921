/*
 * Lets the signed-in user view and edit account details and log out. onResume reloads the name,
 * id, region and avatar from DBUtils each time the page is shown. An avatar change is a chain: an
 * action sheet picks camera or gallery, permissions are checked or requested, the image passes
 * through the system crop activity into a fixed temp file, and onActivityResult hands off to the
 * PhotoCallBack from initPhotoCallBack. That callback fetches a payload holding avatar_url and
 * avatar_time, uploads the cropped file to that url, renames it after the time and shows it. The
 * fields file, photoUri and path carry state from photo() across the camera round trip.
 */
package com.xm.halo.activity.user;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.shehuan.niv.NiceImageView;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.listener.OnItemClickListener;
import com.xm.halo.listener.PhotoCallBack;
import com.xm.halo.service.MyMqttClient;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.FileUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.PermissionsUtils;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.AlertView;
import com.xm.halo.views.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;

public class AccountSettingActivity extends BaseActivity {

    /**
     * Request codes TAKE_PICTURE, RESULT_LOAD_IMAGE and CUT_PHOTO_REQUEST_CODE tell apart the
     * three results that onActivityResult receives.
     */
    private static final int TAKE_PICTURE = 0;
    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    private static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int CUT_PHOTO_REQUEST_CODE = 2;
    private static final int CHANGE_NAME_REQUEST = 3;
    private static final int CHANGE_NAME_RESPT = 4;
    private CommonTitleBar titleBar;
    private NiceImageView avatarIcon;
    /**
     * Assigned in onCreate by initPhotoCallBack and null-checked before use in onActivityResult.
     */
    public PhotoCallBack callBack;
    /**
     * Camera output location: a FileProvider content URI on Android N and later, a file URI before
     * that. It is reused as the crop input.
     */
    public Uri photoUri;
    /**
     * Filesystem path of the last camera file, empty until photo() runs. It is passed to
     * callBack.doSuccess, which only logs it; the upload reads the crop output file.
     */
    public String path = "";
    /**
     * Set to null at the start of photo() and only non-null when external storage is mounted. The
     * TAKE_PICTURE case checks it.
     */
    private File file;
    private TextView emailTv;
    private TextView nameTv;
    private TextView countryTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initPhotoCallBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the same <time>.jpg naming as the rename after upload; a stored avatar time of 42
        // looks for <temp>/42.jpg, and if that file is absent the view keeps its current image.
        String date = FileUtils.getTempImagePath() + "/" + DBUtils.getInstance().getAvatarTime() + ".jpg";
        File file = new File(date);
        if (file.exists()) {
            Glide.with(this).load(Uri.fromFile(file)).into(avatarIcon);
        }
        nameTv.setText(DBUtils.getInstance().getUserName());
        emailTv.setText(DBUtils.getInstance().getUserId());
        String region = DBUtils.getInstance().getUserInfo().getRegion();
        // With no stored region, falls back to the country code saved in MMKV, defaulting to 1.
        // Code 86 shows China's display name and any other value, such as 44 or the default 1,
        // shows the United States.
        if (region == null) {
            int code = MMKVUtils.getUserInstant().getInt("country_code", 1);
            try {
                if (code == 86) {
                    Locale cn = new Locale("", "CN");
                    countryTv.setText(cn.getDisplayCountry());
                } else {
                    Locale us = new Locale("", "US");
                    countryTv.setText(us.getDisplayCountry());
                }
            } catch (Exception e) {
                LogPrint.print_s(e.toString());
            }
        } else {
            try {
                // The stored region is used as a country code with an empty language, and its name
                // is rendered in the device's locale.
                Locale locale = new Locale("", region);
                countryTv.setText(locale.getDisplayCountry());
            } catch (Exception e) {
                LogPrint.print_s(e.toString());
            }
        }
    }

    public void onAccountSettingAvatar(View view) {
        new AlertView(null, null, getString(R.string.dialog_cancel), null,
                new String[]{getString(R.string.camera), getString(R.string.album)}, this, AlertView.Style.ActionSheet, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // Positions follow the order of the string array: 0 is camera and 1 is album.
                if (position == 0) {

                    // Below API 23 checkPermission returns true, so the camera opens directly.
                    if (checkPermission(CAMERA_PERMISSION)) {
                        //有相机权限，dosomething
                        photo();
                    } else {
                        // Requests camera and storage access together; photo() runs only from the
                        // granted callback.
                        startRequestPhotoPermision();
                    }

                } else if (position == 1) {

                    if (checkPermission(READ_EXTERNAL_STORAGE)) {
                        //有读取存储权限，打开相册
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, RESULT_LOAD_IMAGE);
                    } else {
                        startRequestrReadPermision();
                    }


                }
            }
        }).show();
    }

    public void onAccountSettingNickName(View view) {
        Intent intent = new Intent(AccountSettingActivity.this, ChangeNameActivity.class);
        String userId = emailTv.getText().toString();

        // The text before "@" becomes the suggested name, so "abc@def" gives "abc"; an id without
        // "@" suggests the current name instead.
        if (userId.contains("@")) {
            String[] name = userId.split("@");
            intent.putExtra("email_name", name[0]);
        } else {
            intent.putExtra("email_name", nameTv.getText().toString());
        }

        intent.putExtra("name", nameTv.getText().toString());
        startActivity(intent);
    }

    public void onAccountSettingEmail(View view) {
        Intent intent = new Intent(AccountSettingActivity.this, EmailActivity.class);
        intent.putExtra("email", emailTv.getText().toString());
        startActivity(intent);


    }

    public void onAccountSettingPassword(View view) {

        Intent intent = new Intent(AccountSettingActivity.this, ChangerAuthTabActivity.class);
        startActivity(intent);

    }

    public void onAccountSettingReceiveUpdates(View view) {

    }

    public void onAccountSettingLogOut(View view) {
        new CircleDialog.Builder().
                setTitle(getString(R.string.account_setting_log_out))
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.styleText = Typeface.BOLD;
                        params.textSize = 18;
                    }
                }).setWidth(0.8f)
                .setTitleColor(Color.parseColor("#000000"))
                .setText(getString(R.string.dialog_log_out_message))
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = Color.parseColor("#000000");
                    }
                })
                .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The MQTT service is stopped before the logout request, so it stays
                        // stopped whatever the server answers.
                        MyMqttClient.getInstance().stopService();
                        LoadingDialog.showDialog(AccountSettingActivity.this);
                        XMAccountController.exitUserId(new OkHttpUtil.NetCall() {
                            @Override
                            public void success(Result data, Call call, String successful) {
                                LogPrint.print_s(successful);
                                LoadingDialog.dismissDialog();
                                // The page stays open when the server reports a false result; only
                                // a true result leads to the login screen.
                                if (data.isResult()) {
                                    Intent intent = new Intent(AccountSettingActivity.this, LoginActivity.class);
                                    intent.putExtra("exit", true);
                                    // NEW_TASK with CLEAR_TASK empties the back stack, so Back
                                    // cannot return to the signed-in pages.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }

                            }

                            @Override
                            public void failed(Call call, IOException e) {
                                LoadingDialog.dismissDialog();

                                // A transport failure still goes to login, so the local sign-out
                                // goes ahead without the server.
                                Intent intent = new Intent(AccountSettingActivity.this, LoginActivity.class);
                                intent.putExtra("exit", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            }

                            @Override
                            public void error(HttpErrorInfo errorInfo) {
                                // The snackbar is shown only when the error says the network is
                                // unavailable.
                                if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                                    SnackBarUtils.topErrorMessage(AccountSettingActivity.this, titleBar, getString(R.string.network_loading_error_string));
                                }
                            }
                        });
                    }
                }).configPositive(new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
                params.textColor = Color.parseColor("#FD4A2E");
            }
        }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).configNegative(new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
                params.textColor = Color.parseColor("#999999");
            }
        })
                .show(getSupportFragmentManager());
    }

    private void initView() {
        titleBar = findViewById(R.id.account_setting_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        avatarIcon = (NiceImageView) findViewById(R.id.account_setting_avatar_icon);
        emailTv = (TextView) findViewById(R.id.account_setting_email_tv);
        nameTv = (TextView) findViewById(R.id.account_setting_name_tv);
        countryTv = (TextView) findViewById(R.id.account_setting_country_tv);
        avatarIcon.isCircle(true);

        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // action 2 closes the page
                if (action == 2) {
                    finish();
                }
            }
        });

    }

    /**
     * A fixed name under the temp image folder. It is the crop output, the upload source and the
     * rename source, so each new crop overwrites the previous one.
     */
    private String fileName = "/format.JPEG";

    private void initPhotoCallBack() {
        callBack = new PhotoCallBack() {
            @Override
            public void doSuccess(String path) {

                LogPrint.print_s("path-->" + path);
                LoadingDialog.showDialog(AccountSettingActivity.this);
                XMAccountController.getUserAvatarUploadUrl(new OkHttpUtil.NetCall() {
                    @Override
                    public void success(Result data, Call call, String successful) {
                        LogPrint.print_s(successful);

                        // The raw response text is parsed again with fastjson to reach the payload
                        // object.
                        JSONObject json = JSONObject.parseObject(successful);
                        JSONObject jsonData = json.getJSONObject("payload");
                        // A false result or a missing payload ends the chain here, after closing
                        // the loading dialog.
                        if (!data.isResult() || jsonData == null) {
                            LoadingDialog.dismissDialog();
                            return;
                        }

                        String avatarUrl = jsonData.getString("avatar_url");
                        // getLongValue yields 0 when avatar_time is absent, which would name the
                        // file 0.jpg.
                        long aLong = jsonData.getLongValue("avatar_time");


                        // Uploads the fixed crop file to the url returned in the payload.
                        XMAccountController.putAvatarFileLoad(avatarUrl, FileUtils.getTempImagePath() + fileName, new OkHttpUtil.NetCall() {
                            @Override
                            public void success(Result data, Call call, String successful) {

                                LogPrint.print_s("---->" + successful);

                                // The rename and the Glide load are posted to the UI thread
                                // because the image view must be touched there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Names the file after the server's avatar_time, the
                                        // pattern onResume builds from the stored time;
                                        // avatar_time 42 gives <temp>/42.jpg.
                                        String date = FileUtils.getTempImagePath() + "/" + aLong + ".jpg";
                                        // The rename outcome is only logged; renameFile returns
                                        // the target File either way.
                                        File file = renameFile(FileUtils.getTempImagePath() + fileName, date);

                                        Glide.with(AccountSettingActivity.this).load(Uri.fromFile(file)).into(avatarIcon);
                                    }
                                });

                                // The dialog is dismissed right after posting the UI update, so it
                                // can close before the image appears.
                                LoadingDialog.dismissDialog();

                            }

                            @Override
                            public void failed(Call call, IOException e) {
                                LoadingDialog.dismissDialog();
                            }

                            @Override
                            public void error(HttpErrorInfo errorInfo) {
                                LoadingDialog.dismissDialog();
                                if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                                    SnackBarUtils.topErrorMessage(AccountSettingActivity.this, titleBar, getString(R.string.network_loading_error_string));
                                }
                            }
                        });

                    }

                    @Override
                    public void failed(Call call, IOException e) {
                        LoadingDialog.dismissDialog();
                    }

                    @Override
                    public void error(HttpErrorInfo errorInfo) {
                        LoadingDialog.dismissDialog();
                        if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(AccountSettingActivity.this, titleBar, getString(R.string.network_loading_error_string));
                        }

                    }
                });

            }

            @Override
            public void doError() {
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches by request code. The camera case tests whether the output file exists rather
        // than checking resultCode.
        switch (requestCode) {
            case TAKE_PICTURE:
                if (file != null && file.exists()) {
                    startPhotoZoom(photoUri);
                }
                break;
            case RESULT_LOAD_IMAGE:
                // A cancelled gallery pick returns no data, so nothing is cropped.
                if (data != null) {
                    Uri uri = data.getData();

                    if (uri != null) {
                        startPhotoZoom(uri);
                    }
                }
                break;
            case CUT_PHOTO_REQUEST_CODE:
                // Only a confirmed crop continues; cancelling the cropper ends the flow.
                if (resultCode == RESULT_OK) {
                    // The cropped image is read from the fixed output file, which must exist.
                    if (!isFileExist(FileUtils.getTempImagePath() + fileName)) {
                        return;
                    }
                    if (callBack != null) {
                        callBack.doSuccess(path);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void startPhotoZoom(Uri uri) {
        SimpleDateFormat sim = new SimpleDateFormat("yyyyMMddhhmmss");
        String date = sim.format(new Date());
        // 新建一个Uri 访问文件
        Uri photouri = Uri.parse("file:///sdcard" + FileUtils.Folder_Path + FileUtils.Folder_TempImage + fileName);
        // The implicit crop action is served by whichever installed app handles it; the read and
        // write grants let that app open content URIs such as the FileProvider one.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 进入到裁切
        intent.putExtra("crop", "true");
        // 裁切的宽高的比例 1:1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 裁切后的图片尺寸
        intent.putExtra("outputX", 240);
        intent.putExtra("outputY", 240);
        intent.putExtra("output", photouri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CUT_PHOTO_REQUEST_CODE);
    }


    /**
     * Runtime permissions start at API 23; below that, permissions are granted at install, so true
     * is returned.
     */
    private boolean checkPermission(String permission) {
        //6.0才用动态权限
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {

                Log.e("checkPermission", "PERMISSION_GRANTED" + ContextCompat.checkSelfPermission(this, permission));
                return true;
            } else {
                Log.e("checkPermission", "PERMISSION_DENIED" + ContextCompat.checkSelfPermission(this, permission));
                return false;
            }
        } else {
            Log.e("checkPermission", "M以下" + ContextCompat.checkSelfPermission(this, permission));
            return true;
        }
    }

    /**
     * onGranted runs only once all three permissions are granted; a denial does nothing, so the
     * user must tap again.
     */
    private void startRequestPhotoPermision() {
        //动态请求权限
        PermissionsUtils.setPermission(AccountSettingActivity.this, new AcpListener() {
            @Override
            public void onGranted() {
                LogPrint.print_s("当所有权限都允许之后，返回true");

                photo();
            }

            @Override
            public void onDenied(List<String> permissions) {
            }
        }, CAMERA_PERMISSION, READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void photo() {
        try {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            String storageState = Environment.getExternalStorageState();
            String folderPath = FileUtils.getTempImagePath() + "/";
            // Reset so that a file left from an earlier attempt cannot pass the existence check in
            // onActivityResult.
            file = null;
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                File fileDir = new File(folderPath);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                // The millisecond timestamp gives each capture its own name, for example
                // 1700000000000.JPEG.
                long tim = System.currentTimeMillis();
                file = new File(folderPath + tim + ".JPEG");
            }
            // 从文件中创建uri
            if (file != null) {
                // 缓存下路径
                path = file.getPath();
                photoUri = Uri.fromFile(file);
                // From Android N, file URIs passed to another app raise FileUriExposedException,
                // so a FileProvider content URI replaces the one assigned above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoUri = FileProvider.getUriForFile(AccountSettingActivity.this, "com.xm.adorcam.fileProvider", file);
                } else {
                    photoUri = Uri.fromFile(file);
                }
                // EXTRA_OUTPUT makes the camera write the full image into the file instead of
                // returning a thumbnail.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, TAKE_PICTURE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only for an existing regular file; a null or empty path, or a directory, gives false.
     */
    public static boolean isFileExist(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File f = new File(path);
        if (f.exists() && f.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * Picking from the gallery needs only read access, so only that permission is requested;
     * onGranted opens the picker directly.
     */
    private void startRequestrReadPermision() {
        //动态请求权限
        PermissionsUtils.setPermission(AccountSettingActivity.this, new AcpListener() {
            @Override
            public void onGranted() {
                LogPrint.print_s("startRequestrReadPermision------>");
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, RESULT_LOAD_IMAGE);
            }

            @Override
            public void onDenied(List<String> permissions) {
            }
        }, READ_EXTERNAL_STORAGE);
    }


    /**
     * Returns null for an empty path; otherwise it returns the target File even when renameTo
     * fails.
     */
    private File renameFile(String oldPath, String newPath) {
        if (TextUtils.isEmpty(oldPath)) {
            return null;
        }
        if (TextUtils.isEmpty(newPath)) {
            return null;
        }
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        boolean renameTo = oldFile.renameTo(newFile);
        LogPrint.print_s("renameTo----->" + renameTo);
        return newFile;
    }


    @Override
    protected int initLayout() {
        return R.layout.activity_account_setting;
    }

}
