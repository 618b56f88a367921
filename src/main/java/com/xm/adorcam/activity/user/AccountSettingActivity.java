/*
 * Account settings screen that shows the stored avatar, name, user id and country, sends taps to
 * the name, email, password and log-out flows, and runs the avatar change pipeline. The avatar
 * pipeline goes: action sheet, then camera capture (photo) or gallery pick, then onActivityResult,
 * then startPhotoZoom launches a crop, then a successful crop result calls
 * callBack.doSuccess(path). That callback asks the server for an upload URL, PUTs the cropped file
 * to it, and renames the file to "<avatar_time>.jpg" in the temp image folder. onResume looks for
 * the avatar under that same name, using the avatar time stored in DBUtils. The fields file, path
 * and photoUri are written by photo and startPhotoZoom and read later in onActivityResult, so a
 * crop or capture result is only meaningful after those methods have set them.
 */
package com.xm.adorcam.activity.user;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.widget.Toast;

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
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.listener.OnItemClickListener;
import com.xm.adorcam.listener.PhotoCallBack;
import com.xm.adorcam.service.MyMqttClient;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.PermissionsUtils;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.XMActivityManager;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.AlertView;
import com.xm.adorcam.views.LoadingDialog;
import com.xm.adorcam.views.NiceImageView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;

public class AccountSettingActivity extends BaseActivity {


    /**
     * Permission names passed to checkPermission and to the runtime request helpers.
     */
    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    private static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;


    /**
     * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart.
     */
    private static final int TAKE_PICTURE = 0;
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int CUT_PHOTO_REQUEST_CODE = 2;

    private static final int CHANGE_NAME_REQUEST = 3;
    private static final int CHANGE_NAME_RESPT = 4;

    /**
     * Target file of the latest camera capture or crop output; every photo or startPhotoZoom call
     * replaces it, and the camera result only moves on to cropping if this file exists.
     */
    private File file;
    /**
     * Path of the crop output, checked and handed to callBack when the crop result arrives.
     */
    public String path = "";
    /**
     * Uri of file: a FileProvider content uri on newer releases, otherwise a file uri; after a
     * camera capture it becomes the crop input.
     */
    public Uri photoUri;
    private String fileName = "/format.JPEG";

    private CommonTitleBar titleBar;

    private NiceImageView avatarIcon;
    private TextView emailTv;
    private TextView nameTv;
    private TextView countryTv;

    /**
     * Set in initPhotoCallBack and called only when a crop ends with RESULT_OK and leaves a real
     * file at path.
     */
    public PhotoCallBack callBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initPhotoCallBack();

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Avatars are cached as "<temp image dir>/<avatar time>.jpg", the same name the upload
        // step gives the file; for avatar time 1700 this is ".../1700.jpg". If no such file
        // exists, the view keeps whatever image it already shows.
        String pathUrl = FileUtils.getTempImagePath(getApplicationContext()) + "/" + DBUtils.getInstance().getAvatarTime() + ".jpg";


        File fileIma = new File(pathUrl);
        if (fileIma.exists()) {
            AppLog.log("filePath = " + pathUrl);
            Glide.with(this).load(Uri.fromFile(fileIma)).into(avatarIcon);

        }

        // Name and user id are read again on every resume, so changes made on a screen opened from
        // here show when this one comes back into view.
        nameTv.setText(DBUtils.getInstance().getUserName());
        emailTv.setText(DBUtils.getInstance().getUserId());

        // The stored region is used as a country code; Locale("", region).getDisplayCountry names
        // it in the device language, so "US" shows "United States" on an English device.
        String region = DBUtils.getInstance().getUserInfo().getRegion();
        if (region != null) {

            Locale locale = null;
            try {
                locale = new Locale("", region);
                String displayCountry = locale.getDisplayCountry();
                countryTv.setText(displayCountry);

            } catch (Exception e) {
                AppLog.log(e.toString());
            }

        }else {
            // Without a region, the stored country_code decides the label, with 1 as the default:
            // 86 maps to CN, and every other value, including the default, maps to US.
            int countryCode = MMKVUtils.getUserInstant().getInt("country_code", 1);

            Locale locale = null;
            try {
                if (countryCode == 86) {
                    locale = new Locale("", "CN");

                    String displayCountry = locale.getDisplayCountry();
                    countryTv.setText(displayCountry);

                } else {
                    locale = new Locale("", "US");

                    String displayCountry = locale.getDisplayCountry();
                    countryTv.setText(displayCountry);
                }

            } catch (Exception e) {
                AppLog.log(e.toString());
            }

        }

    }

    @Override
    protected int initLayout() {
        return R.layout.activity_account_setting;

    }


    public void onAccountSettingAvatar(View view) {

        // Action sheet items: position 0 is the camera and 1 is the album; cancel and any other
        // position do nothing.
        new AlertView(null, null, getString(R.string.dialog_cancel), null, new String[]{getString(R.string.camera), getString(R.string.album)},
                this, AlertView.Style.ActionSheet, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                switch (position) {
                    case 0:
                        // With the camera permission the capture starts at once; otherwise the
                        // request flow calls photo() only after the permission is granted.
                        if (checkPermission(CAMERA_PERMISSION)) {
                            photo();
                        } else {
                            startRequestPhotoPermision();
                        }
                        break;
                    case 1:
                        //需要适配安卓10

                        if (Build.VERSION.SDK_INT < 29) {
                            if (checkPermission(READ_EXTERNAL_STORAGE)) {
                                Intent intent = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, RESULT_LOAD_IMAGE);
                            } else {
                                startRequestrReadPermision();
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, RESULT_LOAD_IMAGE);
                        }

                        break;
                    default:
                        break;
                }
            }
        }).show();

    }

    public void onAccountSettingNickName(View view) {
        Intent intent = new Intent(AccountSettingActivity.this, ChangeNameActivity.class);
        final String email = emailTv.getText().toString();

        if (email.contains("@")) {
            String[] split = email.split("@");
            intent.putExtra("email_name", split[0]);
        } else {
            intent.putExtra("email_name", nameTv.getText().toString());

        }
        intent.putExtra("name", nameTv.getText().toString());
        startActivity(intent);
    }

    public void onAccountSettingEmail(View view) {
        Intent intent = new Intent(AccountSettingActivity.this, EmailActivity.class);
        // Passes the text shown in emailTv, which onResume fills with the stored user id.
        intent.putExtra("email", emailTv.getText().toString());
        startActivity(intent);
    }

    public void onAccountSettingPassword(View view) {
        Intent intent = new Intent(AccountSettingActivity.this, ChangerAuthTabActivity.class);
        startActivity(intent);

    }

    public void onAccountSettingLogOut(View view) {

        new CircleDialog.Builder()
                .setTitle(getString(R.string.account_setting_log_out))
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.styleText = Typeface.BOLD;
                        params.textSize = 18;
                    }
                })
                .setWidth(0.8f)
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
                        // The MQTT service is stopped before the log-out request is sent, so it
                        // stays stopped whatever the request returns.
                        MyMqttClient.getInstance().stopService();

                        LoadingDialog.showDialog(AccountSettingActivity.this);

                        XMAccountController.exitUserId(new OkHttpUtil.NetCall() {
                            @Override
                            public void success(Result result, Call call, String response) {

                                AppLog.log(response);
                                LoadingDialog.dismissDialog();
                                // Only a positive result finishes every activity the manager
                                // tracks and opens login in a fresh task with "exit" set; a
                                // negative result closes the loading dialog and leaves the user on
                                // this screen.
                                if (result.isResult()) {
                                    XMActivityManager.getInstance().finishActivityAll();
                                    Intent intent = new Intent(AccountSettingActivity.this, LoginActivity.class);
                                    intent.putExtra("exit", true);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);

                                }

                            }

                            @Override
                            public void failed(Call call, IOException e) {
                                LoadingDialog.dismissDialog();
                                //无论请求是否失败都要进行回退到登录界面
                                Intent intent = new Intent(AccountSettingActivity.this, LoginActivity.class);
                                intent.putExtra("exit", true);
                                // NEW_TASK together with CLEAR_TASK clears the existing task
                                // before login starts, so Back cannot return to the account
                                // screens even though the manager is not asked to finish them on
                                // this path.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                            @Override
                            public void error(HttpErrorInfo error) {
                                // A snackbar is shown only when the error reports that the network
                                // is unavailable.
                                if (error != null && !error.isNetworkAvailable()) {
                                    SnackBarUtils.topErrorMessage(AccountSettingActivity.this, titleBar,
                                            getString(R.string.network_loading_error_string));
                                }
                                return;
                            }
                        });

                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = Color.parseColor("#FD4A2E");
                    }
                })
                .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                    }
                })
                .configNegative(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = Color.parseColor("#999999");

                    }
                })
                .show(getSupportFragmentManager());


    }

    public void onAccountSettingReceiveUpdates(View view) {


    }

    private void initView() {
        titleBar = findViewById(R.id.account_setting_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);


        avatarIcon = findViewById(R.id.account_setting_avatar_icon);
        emailTv = findViewById(R.id.account_setting_email_tv);
        nameTv = findViewById(R.id.account_setting_name_tv);
        countryTv = findViewById(R.id.account_setting_country_tv);


        avatarIcon.isCircle(true);


        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {

                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }

            }
        });

    }

    private void initPhotoCallBack() {


        // doSuccess makes two network calls in a row, one for the upload target and then the
        // upload itself, with a loading dialog open from the start; doError does nothing.
        this.callBack = new PhotoCallBack() {
            @Override
            public void doError() {

            }

            @Override
            public void doSuccess(String path) {
                AppLog.log("path-->" + path);
                File f = new File(path);
                AppLog.log(f.length() + " --->File length");
                LoadingDialog.showDialog(AccountSettingActivity.this);

                XMAccountController.getUserAvatarUploadUrl(new OkHttpUtil.NetCall() {
                    @Override
                    public void success(Result result, Call call, String response) {
                        AppLog.log(response);

                        JSONObject jsonObject = JSONObject.parseObject(response);

                        // A response that does not parse, has no "payload" object, or comes with a
                        // negative result ends the flow here after closing the dialog.
                        JSONObject resObj = jsonObject == null ? null : jsonObject.getJSONObject("payload");
                        if (!result.isResult() || resObj == null) {
                            LoadingDialog.dismissDialog();
                            return;
                        }
                        // avatar_url is where the file is uploaded, and avatar_time becomes the
                        // local file name once the upload succeeds.
                        String avatarUrl = resObj.getString("avatar_url");

                        long time = resObj.getLongValue("avatar_time");


                        // Uploads the cropped file found at path; the nested callbacks close the
                        // loading dialog on every outcome.
                        XMAccountController.putAvatarFileLoad(avatarUrl, path, new OkHttpUtil.NetCall() {
                            @Override
                            public void success(Result result, Call call, String response) {

                                AppLog.log("PUT ---->" + response);

                                // The rename and the Glide load are posted to the main thread,
                                // because Glide's into() must be called there and this callback's
                                // thread is not guaranteed to be main.
                                AccountSettingActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // With avatar_time 1700 the cropped "<millis>.JPEG"
                                        // becomes "1700.jpg", matching the name onResume builds
                                        // from the stored avatar time.
                                        String name = time + ".jpg";

                                        String newFileName = FileUtils.getTempImagePath(getApplicationContext()) + "/" + name;

                                        AppLog.log("newFileName = " + newFileName);

                                        File file = renameFile(path, newFileName);

                                        Glide.with(AccountSettingActivity.this).load(Uri.fromFile(file)).into(avatarIcon);

                                    }
                                });

                                // The dialog is closed right after the runnable is posted, which
                                // can happen before the rename has run.
                                LoadingDialog.dismissDialog();

                            }

                            @Override
                            public void failed(Call call, IOException e) {
                                AppLog.log(e.toString());
                                LoadingDialog.dismissDialog();

                            }

                            @Override
                            public void error(HttpErrorInfo error) {
                                LoadingDialog.dismissDialog();
                                if (error != null && !error.isNetworkAvailable()) {
                                    SnackBarUtils.topErrorMessage(AccountSettingActivity.this, titleBar,
                                            getString(R.string.network_loading_error_string));
                                }
                            }
                        });

                    }

                    @Override
                    public void failed(Call call, IOException e) {
                        LoadingDialog.dismissDialog();


                    }

                    @Override
                    public void error(HttpErrorInfo error) {
                        LoadingDialog.dismissDialog();
                        if (error != null && !error.isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(AccountSettingActivity.this, titleBar,
                                    getString(R.string.network_loading_error_string));
                        }
                        return;
                    }
                });


            }
        };

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // resultCode and data are not checked for the camera; the crop starts only if the file
            // created in photo() now exists.
            case TAKE_PICTURE:
                if (file != null && file.exists()) {
                    //启用裁减功能
                    startPhotoZoom(photoUri);
                }
                break;
            case RESULT_LOAD_IMAGE:
                // A gallery result with no data, for example after a cancel, is ignored; data that
                // carries a null uri reaches startPhotoZoom, which then closes this screen.
                if (data != null) {
                    startPhotoZoom(data.getData());
                }
                break;
            case CUT_PHOTO_REQUEST_CODE:
                // The upload starts only when the crop reports RESULT_OK and path names an
                // existing regular file.
                if (resultCode == RESULT_OK) {
                    if (isFileExist(path)) {
                        if (callBack != null) {
                            callBack.doSuccess(path);
                        }
                    }
                }
                break;
        }

    }

    public void startPhotoZoom(Uri uri) {
        // A null uri ends this screen instead of starting a crop.
        if (uri == null) {
            finish();
            return;
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        // From API 29 the picked uri is turned into a File by FileUtils, and its FileProvider uri
        // serves as both the crop input and the crop output.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            // android 10及以上版本

            file = FileUtils.uriToFileApiQ(uri, this);
            photoUri = FileProvider.getUriForFile(AccountSettingActivity.this,
                    "com.xm.adorcam.fileProvider",
                    file);
            intent.setDataAndType(photoUri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        } else {
            // Below API 29 the crop reads the original uri and writes a new timestamped JPEG in
            // the temp image folder through a file uri.
            intent.setDataAndType(uri, "image/*");
            // 创建临时文件 photoFile

            String sdcardPathDir = FileUtils.getTempImagePath(getApplicationContext()) + "/";

            file = new File(sdcardPathDir, System.currentTimeMillis() + ".JPEG");
            photoUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + file.getAbsolutePath()));
        }

        // Records the crop output path so the CUT_PHOTO_REQUEST_CODE result can find it.
        path = file.getPath();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Lets the crop app read and write the content uris passed to it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", true);
        intent.putExtra("scale", true);

        //解决华为手机裁剪图片输出界限异常的问题
        if (Build.MANUFACTURER.equals("HUAWEI")) {
            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);
        } else {
            // aspectX,aspectY是宽高的比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }

        /* outputX,outputY 是剪切图片的宽高 */
        intent.putExtra("outputX", 240);
        intent.putExtra("outputY", 240);

        intent.putExtra("return-data", false);
        /* 设置输出格式 */
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        try {
            // If no app handles the crop intent, the exception is only printed and the avatar flow
            // stops with no message to the user.
            startActivityForResult(intent, CUT_PHOTO_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private boolean checkPermission(String permisson) {

        // Below API 23 permissions are granted at install time, so the method returns true; the
        // Log calls only record the raw check values.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, permisson) == PackageManager.PERMISSION_GRANTED
            ) {
                Log.e("checkPermission", "PERMISSION_GRANTED" + ContextCompat.checkSelfPermission(this, permisson));
                //用户已经同意该权限
                return true;
            } else {
                Log.e("checkPermission", "PERMISSION_DENIED" + ContextCompat.checkSelfPermission(this, permisson));
                return false;
            }
        } else {
            //M以下不需要动态申请

            Log.e("checkPermission", "M以下" + ContextCompat.checkSelfPermission(this, permisson));
            return true;

        }

    }

    private void startRequestPhotoPermision() {
        // The camera permission is asked for first; below API 29 a grant is followed by a second
        // request for read and write storage before photo() runs. A denial at either step ends the
        // flow silently.
        PermissionsUtils.setPermission(this, new AcpListener() {
            @Override
            public void onGranted() {
                AppLog.log("当所有权限都允许之后，返回true");

                if (android.os.Build.VERSION.SDK_INT < 29) {
                    // 调用拍照，拍完之后想要开启裁剪
                    PermissionsUtils.setPermission(AccountSettingActivity.this, new AcpListener() {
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


    public void photo() {

        try {

            // ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT makes the camera app write the full image
            // into the given uri.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


            String status = Environment.getExternalStorageState();

            String sdcardPathDir = FileUtils.getTempImagePath(getApplicationContext()) + "/";

            AppLog.log("sdcardPathDir -->" + sdcardPathDir);


            file = null;
            // The temp folder is created if it is missing, so the camera has somewhere to write.
            File dir = new File(sdcardPathDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            long time = System.currentTimeMillis();
            // The file is named after the current millis, for example "12345.JPEG", so each
            // capture gets a new name.
            file = new File(sdcardPathDir + time + ".JPEG");

            AppLog.log("camera file exits " + file.exists());


            if (file != null) {
                path = file.getPath();

                AppLog.log("sdcardPathDir path -->" + path);
                // From API 24 a file uri sent to another app throws FileUriExposedException, so a
                // FileProvider content uri is used there instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoUri = FileProvider.getUriForFile(AccountSettingActivity.this,
                            "com.xm.adorcam.fileProvider",
                            file);
                } else {
                    photoUri = Uri.fromFile(file);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, TAKE_PICTURE);

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns false for a null or empty path, a missing file, or a path that points to a
     * directory.
     */
    public static boolean isFileExist(String path) {

        if (path == null || path.length() == 0) {
            return false;
        }

        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        return true;


    }

    private void startRequestrReadPermision() {
        // Below API 29 the pick starts only after READ_EXTERNAL_STORAGE is granted, and a denial
        // does nothing; from 29 on, the pick starts directly.
        if (Build.VERSION.SDK_INT < 29) {//动态申请读取权限
            PermissionsUtils.setPermission(this, new AcpListener() {
                @Override
                public void onGranted() {
                    AppLog.log("startRequestrReadPermision------>");

                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, RESULT_LOAD_IMAGE);
                }

                @Override
                public void onDenied(List<String> permissions) {

                }
            }, READ_EXTERNAL_STORAGE);

        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, RESULT_LOAD_IMAGE);
        }


    }

    /**
     * 重命名
     *
     * @param oldFilePath
     * @param newFileString
     */
    private File renameFile(String oldFilePath, String newFileString) {

        // Returns null if either path is empty; otherwise it returns newFile whatever renameTo
        // reported, and that outcome is only logged.
        if (TextUtils.isEmpty(oldFilePath)) {
            return null;
        }

        if (TextUtils.isEmpty(newFileString)) {
            return null;
        }

        File file = new File(oldFilePath);

        File newFile = new File(newFileString);
        boolean renameTo = file.renameTo(newFile);
        AppLog.log("renameTo----->" + renameTo);
        return newFile;
    }

    /**
     * 相册选择的结果处理
     *
     * @param data
     */
    private void albumResultHandle(Intent data) {
        // Sets the file field to a new timestamped JPEG, which startPhotoZoom then replaces with
        // its own output file.
        String sdcardPathDir = FileUtils.getTempImagePath(getApplicationContext()) + "/";

        long time = System.currentTimeMillis();
        file = new File(sdcardPathDir + time + ".JPEG");


        if (data != null) {
            Uri uri = data.getData();
            // A uri with an authority is resolved through MediaStore's DATA column to a real path;
            // a uri without one goes to the crop unchanged.
            if (!TextUtils.isEmpty(uri.getAuthority())) {
                //查询选择图片
                Cursor cursor = getContentResolver().query(
                        uri,
                        new String[]{MediaStore.Images.Media.DATA},
                        null,
                        null,
                        null);
                //返回 没找到选择图片
                if (null == cursor) {
                    Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
                    return;
                }
                //光标移动至开头 获取图片路径
                cursor.moveToFirst();
                String pathImage = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));

                File f = new File(pathImage);
                AppLog.log("filePath = " + pathImage + ", exites = " + f.exists() + ", length = " + f.length());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    Uri fileUri = FileProvider.getUriForFile(AccountSettingActivity.this,
                            "com.xm.adorcam.fileProvider",
                            f);

                    startPhotoZoom(fileUri);

                } else {
                    startPhotoZoom(Uri.fromFile(f));

                }
                // The cursor is closed after the crop has been launched; the early return above
                // never received a cursor, so there is nothing to close on that path.
                if (null != cursor) {
                    cursor.close();
                }
            } else {
                startPhotoZoom(uri);

            }
        }
    }
}
