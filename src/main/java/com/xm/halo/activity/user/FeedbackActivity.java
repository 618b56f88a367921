/*
 * Collects a feedback report: a chosen indicator-light pattern, quick-question labels picked in a
 * popup list, contact email, message, serial number, a serial-label photo and extra photos. Photos
 * come from the camera or the gallery through onLoadImages, and onActivityResult shrinks each one
 * into the temp image folder and records its path in pathList. The snFile flag, set just before a
 * pick starts, decides whether the result goes to the label image or to the thumbnail grid.
 * onSubmit asks XMAccountController for one upload URL per path, starts the uploads, then posts a
 * FeedbackInfo built by getFeedbackInfo with the returned pic_id; with no photos, or when that
 * request fails, it posts with pic_id 0. initView must run first because it creates the adapters,
 * fields and popup that every handler uses.
 */
package com.xm.halo.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.ImageUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.codingending.popuplayout.PopupLayout;
import com.donkingliang.labels.LabelsView;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.adapter.AdapterFastQuestion;
import com.xm.halo.adapter.FeedbackThumbAdapter;
import com.xm.halo.adapter.LedAdapter;
import com.xm.halo.entity.FeedbackInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.listener.OnItemClickListener;
import com.xm.halo.listener.PhotoCallBack;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.FileUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.PermissionsUtils;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.SystemUtil;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.views.AlertView;
import com.xm.halo.views.ExpandableGridView;
import com.xm.halo.views.LoadingDialog;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {

    /**
     * Permission names passed to checkPermission and to the PermissionsUtils requests; CAMERA
     * gates photo(), READ_EXTERNAL_STORAGE gates the gallery pick.
     */
    private static final String CAMERA_PERMISSION = "android.permission.CAMERA";
    private static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    /**
     * Request codes matched by the switch in onActivityResult: camera capture, gallery pick and
     * crop.
     */
    private static final int TAKE_PICTURE = 0;
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int CUT_PHOTO_REQUEST_CODE = 2;
    private static final int CHANGE_NAME_REQUEST = 3;
    private static final int CHANGE_NAME_RESPT = 4;


    /**
     * Where the current camera capture is written; photo() sets it, and the TAKE_PICTURE branch
     * reads it and then deletes it. It stays null when external storage is not mounted, and then
     * no capture is started.
     */
    private File file;

    private CommonTitleBar titleBar;

    /**
     * gridView lists the indicator-light patterns through ledAdapter; thumbGrid shows the extra
     * photo thumbnails through feedbackThumbAdapter.
     */
    private ExpandableGridView gridView,thumbGrid;

    /**
     * Shows the serial-label photo; tapping it starts a pick with snFile set to true.
     */
    private ImageView labelIV;

    LedAdapter ledAdapter;

    FeedbackThumbAdapter feedbackThumbAdapter;

    /**
     * Set true by both popup buttons; the dismiss listener copies the selected questions into the
     * labels only when it is true. Nothing here sets it back to false, so after the first button
     * press every later dismissal copies the selection.
     */
    boolean isPopupSubimt;
    /**
     * Text of the chosen light pattern, shown in the reminder dialog and logged on submit; the
     * submitted light status is taken from the adapter position, not from this text.
     */
    String message="";

    /**
     * Path of the compressed label photo written by the camera branch.
     */
    String snImages;

    /**
     * Local paths of every compressed photo to upload, label photo included. Its size sets how
     * many upload URLs onSubmit requests, and index i is paired with the i-th returned URL, so the
     * order of entries matters.
     */
    List<String> pathList = new ArrayList<>();

    @Override
    protected int initLayout() {
        return R.layout.activity_feedback;
    }

    /**
     * initView runs before initPhotoCallBack and before any user action, because the click
     * handlers and onActivityResult rely on the views, adapters and popup it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initPhotoCallBack();
    }

    /**
     * Holds the camera capture path set by photo() and the crop target set by startPhotoZoom; the
     * CUT_PHOTO_REQUEST_CODE branch hands it to callBack.
     */
    public String path = "";

    /**
     * Uri passed to the camera as EXTRA_OUTPUT, a content uri on N and later, a file uri before.
     */
    public Uri photoUri;

    /**
     * Name of the crop output inside the temp image folder, used by startPhotoZoom.
     */
    private String fileName = "/SN.JPEG";

    /**
     * Thumbnails in display order; onDeleteThumb removes an entry by position and its file path
     * from pathList by value.
     */
    private List<FeedbackThumbAdapter.ThumbInfo> list = new ArrayList<>();

    /**
     * True when the pick was started from labelIV, false when started from the thumbnail grid; it
     * must be set before onLoadImages so that onActivityResult routes the result correctly.
     */
    private boolean snFile = false;
    /**
     * Running counter that names thumbnail files; it is never lowered on delete, so a new photo
     * never reuses the file name of a thumbnail still in the list.
     */
    private int thumbIndex = 0;

    /**
     * Handles the three request codes; each photo branch compresses the source into the temp
     * folder, records the compressed path and deletes the full-size source.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TAKE_PICTURE:
                // the camera was cancelled, nothing was captured
                if (resultCode != RESULT_OK) {
                    break;
                }
                // Label photo: the fixed name sn.jpg means a retake overwrites the previous label
                // file, and the contains check keeps only one pathList entry for it.
                if (snFile){
                    snImages = FileUtils.getTempImagePath()+"/sn.jpg";
                    Bitmap bitmap = ImageUtils.getBitmap(this.file);
                    // Scales width and height by 0.2 each, so a 4000x3000 capture becomes 800x600,
                    // then re-encodes as JPEG at quality 60; the true flags let the library
                    // recycle the source bitmap after each step.
                    bitmap = ImageUtils.compressByScale(bitmap,0.2f,0.2f,true);
                    byte[] thumbArray = ImageUtils.compressByQuality(bitmap, 60, true);
                    Bitmap bitmapOrigin = ImageUtils.bytes2Bitmap(thumbArray);
                    ImageUtils.save(bitmapOrigin,snImages, Bitmap.CompressFormat.JPEG,true);
                    LogPrint.print_s("sdcardPathDir --->"+snImages);
                    if (!pathList.contains(snImages)) {
                        pathList.add(snImages);
                    }
                    // Both caches are skipped because sn.jpg is reused; a cached copy would show
                    // the previous label photo after a retake.
                    Glide.with(this)
                            .load("file://"+snImages)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(labelIV);
                }else{
                    // Thumbnail photo: each capture gets its own numbered file and a new list
                    // entry.
                    FeedbackThumbAdapter.ThumbInfo info = new FeedbackThumbAdapter .ThumbInfo();
                    // The index is a running counter, so the first photo is saved as 0.jpg and
                    // the second as 1.jpg.
                    info.setIndex(thumbIndex++);
                    // Uses the index just taken, e.g. a third photo with the counter at 2 is saved
                    // as 2.jpg in the temp folder.
                    String sdcardPathDir = FileUtils.getTempImagePath()+"/"+info.getIndex()+".jpg";

                    Bitmap bitmap = ImageUtils.getBitmap(this.file);
                    bitmap = ImageUtils.compressByScale(bitmap,0.2f,0.2f,true);
                    byte[] thumbArray = ImageUtils.compressByQuality(bitmap, 60, true);
                    Bitmap bitmapOrigin = ImageUtils.bytes2Bitmap(thumbArray);
                    ImageUtils.save(bitmapOrigin,sdcardPathDir, Bitmap.CompressFormat.JPEG,true);
                    LogPrint.print_s("sdcardPathDir --->"+sdcardPathDir);
                    info.setPath(sdcardPathDir);
                    list.add(info);
                    pathList.add(sdcardPathDir);
                    // Hands the updated list to the adapter so the grid shows the new thumbnail.
                    feedbackThumbAdapter.setList(list);
                }
                // Removes the full-size capture once the compressed copy is saved; only the
                // compressed file is kept for upload.
                if (file!=null&&file.exists()){
                    file.delete();
                }
                break;
            case RESULT_LOAD_IMAGE:
                // A cancelled pick returns no data, so nothing is recorded; resultCode is not
                // consulted in this branch.
                if (data != null) {
                    // 得到图片的全路径
                    Uri uri = data.getData();
                    if (uri != null) {
                        FeedbackThumbAdapter .ThumbInfo info = new FeedbackThumbAdapter .ThumbInfo();
                        // The index is taken before the snFile branch, so a label pick also
                        // advances the counter; thumbnail names remain unique either way.
                        info.setIndex(thumbIndex++);
                        // getFilePathForN copies the picked content into the app's files directory
                        // and returns the copy's path; null means the copy failed and the pick is
                        // dropped.
                        String path = getFilePathForN(this,uri);
                        if (path == null) {
                            break;
                        }
                        File f = new File(path);
                        LogPrint.print_s("path --->"+path);
                        if (snFile){
                            // Same fixed sn.jpg as the camera branch, so a label photo from either
                            // source replaces the earlier one.
                            String sdcardPathDir = FileUtils.getTempImagePath()+"/sn.jpg";
                            Bitmap bitmap = ImageUtils.getBitmap(f);
                            bitmap = ImageUtils.compressByScale(bitmap,0.2f,0.2f,true);
                            byte[] thumbArray = ImageUtils.compressByQuality(bitmap, 60, true);
                            Bitmap bitmapOrigin = ImageUtils.bytes2Bitmap(thumbArray);
                            ImageUtils.save(bitmapOrigin,sdcardPathDir, Bitmap.CompressFormat.JPEG,true);
                            LogPrint.print_s("sdcardPathDir --->"+sdcardPathDir);
                            Glide.with(this)
                                    .load("file://"+sdcardPathDir)
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(labelIV);
                            if (!pathList.contains(sdcardPathDir)) {
                                pathList.add(sdcardPathDir);
                            }
                        }else{
                            String sdcardPathDir = FileUtils.getTempImagePath()+"/"+info.getIndex()+".jpg";
                            Bitmap bitmap = ImageUtils.getBitmap(f);
                            bitmap = ImageUtils.compressByScale(bitmap,0.2f,0.2f,true);
                            byte[] thumbArray = ImageUtils.compressByQuality(bitmap, 60, true);
                            Bitmap bitmapOrigin = ImageUtils.bytes2Bitmap(thumbArray);
                            ImageUtils.save(bitmapOrigin,sdcardPathDir, Bitmap.CompressFormat.JPEG,true);
                            info.setPath(sdcardPathDir);
                            list.add(info);
                            pathList.add(sdcardPathDir);
                            feedbackThumbAdapter.setList(list);
                        }
                        // Deletes the copy in the files directory made by getFilePathForN, not the
                        // gallery original.
                        if (f.exists()){
                            f.delete();
                        }
                    }
                }
                break;
            // Result of the crop started by startPhotoZoom; on success callBack shows the file at
            // path in the label image.
            case CUT_PHOTO_REQUEST_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    if (callBack != null) {
                        callBack.doSuccess(path);
                    }
                }
                break;
        }
    }

    /**
     * Reads the display name of the content uri, reduces it to a bare file name, and copies the
     * stream into a file of that name under getFilesDir(). Returns the copy's path, or null if any
     * step throws, including a null cursor or a name that would resolve outside the files
     * directory.
     */
    private static String getFilePathForN(Context context, Uri uri) {
        Cursor returnCursor = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            returnCursor = context.getContentResolver().query(uri, null, null, null, null);
            /*
             * Get the column index of the display name,
             * move to the first row in the Cursor and read it.
             * */
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            // getName keeps only the last path component, so a display name like "a/b/photo.jpg"
            // becomes "photo.jpg".
            String name = new File(returnCursor.getString(nameIndex)).getName();
            File filesDir = context.getFilesDir();
            File file = new File(filesDir, name);
            // A name such as ".." survives getName, and filesDir/.. has a canonical parent other
            // than filesDir, so the check throws and the method returns null instead of writing
            // outside the directory.
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(filesDir.getCanonicalFile())) {
                returnCursor.close();
                throw new IOException("Invalid file name: " + name);
            }
            // An existing file with the same name in the files directory is overwritten.
            inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(file);
            int read = 0;
            // The buffer is the smaller of available() and 1 MiB: a 300 KB stream gets a 300 KB
            // buffer, a 5 MB stream a 1 MiB buffer copied in several passes.
            int maxBufferSize = 1 * 1024 * 1024;
            int bytesAvailable = inputStream.available();
            LogPrint.print_s("文件大小---》"+bytesAvailable);

            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            // available() may report 0; an empty buffer would never reach the end of the stream
            if (bufferSize <= 0) {
                bufferSize = maxBufferSize;
            }

            final byte[] buffers = new byte[bufferSize];
            // Copies until read returns -1, writing only the bytes actually read in each pass.
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            // Closed before returning so the copy is complete on disk; the finally block closes
            // them again through closeQuietly, which also covers the exception path.
            returnCursor.close();
            inputStream.close();
            outputStream.close();
            return file.getPath();
        } catch (Exception e) {
            // Any failure ends here and the method falls through to return null.
            e.printStackTrace();
        } finally {
            closeQuietly(returnCursor);
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return null;
    }

    /**
     * Cursor and both streams are Closeable; an IOException on close is printed, not rethrown, so
     * one failed close does not skip the others.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the dismiss listener each time before showing the popup built in initView; on dismissal
     * the labels show the adapter's selected questions when isPopupSubimt is set.
     */
    public  void onFastQuestion(View view){
        popupLayout.setDismissListener(new PopupLayout.DismissListener() {
            @Override
            public void onDismiss() {
                if (isPopupSubimt){
                    ArrayList<String> list = adapterFastQuestion.getSelectedQuestions();
                    labelsView.setLabels(list);
                }
            }
        });
        popupLayout.setUseRadius(true);
        popupLayout.show();
    }

    /**
     * 图片截取
     *
     * @param uri
     */
    private void startPhotoZoom(Uri uri) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
        String date = dateFormat.format(new Date());
        // The crop app writes its 240x240 result to this file uri, while path records the
        // temp-folder location that the CUT_PHOTO_REQUEST_CODE branch later passes to callBack.
        Uri imageUri = Uri.parse("file:///sdcard"+FileUtils.Folder_Path + FileUtils.Folder_TempImage + fileName);


        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // The grant flags let the crop app read the source uri and write the output.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 240);
        intent.putExtra("outputY", 240);
        intent.putExtra("output", imageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        path = FileUtils.getTempImagePath() + "/" + fileName;

        startActivityForResult(intent, CUT_PHOTO_REQUEST_CODE);
    }

    public PhotoCallBack callBack;

    /**
     * The callback loads the given path into labelIV with both caches off, so a rewritten file is
     * shown fresh; doError does nothing.
     */
    private void initPhotoCallBack() {
        callBack = new PhotoCallBack() {
            @Override
            public void doSuccess(String path) {
                LogPrint.print_s("path-->"+path);
                Glide.with(FeedbackActivity.this)
                        .load(path)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(labelIV);
            }

            @Override
            public void doError() {

            }
        };
    }

    public void onSubmit(View view){
        // With photos, upload URLs are requested first and the feedback is posted with the
        // returned pic_id; without photos the feedback is posted straight away with pic_id 0. Both
        // paths show the loading dialog, which submitMessage's callbacks dismiss.
        if ( pathList.size()>0){
            LoadingDialog.showDialog(this);
            /**
             * 上传问题反馈图片
             */
            XMAccountController.getThumbUrl(pathList.size(), new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String body) {
                    LogPrint.print_s(body);
                    if (result.isResult()) {
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            JSONObject payload = jsonObject.getJSONObject("payload");
                            final JSONArray jsonArray = payload.getJSONArray("pic_list");
                            final List<String> _pathList = new ArrayList<>();
                            long index = payload.getLong("pic_id");
                            // The i-th URL is paired with the i-th entry of pathList, so the label
                            // photo and thumbnails are uploaded in the order they were added.
                            for (int i = 0; i < jsonArray.length(); i++){
                                _pathList.add(jsonArray.getString(i));
                                // Each upload is started here and its callbacks only log;
                                // submitMessage below runs right after the loop without waiting
                                // for them.
                                XMAccountController.putAvatarFileLoad(jsonArray.getString(i), pathList.get(i), new OkHttpUtil.NetCall() {
                                    @Override
                                    public void success(Result result, Call call, String body) {
                                        LogPrint.print_s("上传图片-----》"+body);
                                    }

                                    @Override
                                    public void failed(Call call, IOException e) {

                                    }

                                    @Override
                                    public void error(HttpErrorInfo info) {

                                    }
                                });
                            }

                            LogPrint.print_s(_pathList.toString());

                            /**
                             * 提交反馈信息
                             */
                            FeedbackInfo feedbackInfo = getFeedbackInfo(index);
                            submitMessage(feedbackInfo);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            submitMessage(getFeedbackInfo(0));
                        }

                    } else {
                        // The server refused the URL request; the feedback goes out without
                        // pictures.
                        submitMessage(getFeedbackInfo(0));
                    }

                }

                @Override
                public void failed(Call call, IOException e) {
                    // Network failure on the URL request; the feedback is still posted with pic_id
                    // 0.
                    FeedbackInfo feedbackInfo = getFeedbackInfo(0);
                    submitMessage(feedbackInfo);
                }

                @Override
                public void error(HttpErrorInfo info) {
                    // Shows the network error banner only when the error info reports no network;
                    // this callback does not post the feedback.
                    if (info != null && !info.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(FeedbackActivity.this, titleBar, FeedbackActivity.this.getString(R.string.network_loading_error_string));
                    }
                }
            });

        }else{
            // No photos to upload, so the URL request is skipped.
            LoadingDialog.showDialog(this);
            FeedbackInfo feedbackInfo = getFeedbackInfo(0);
            submitMessage(feedbackInfo);
        }
    }

    /**
     * Reads the current form fields into a FeedbackInfo; index is the pic_id from the upload
     * request, or 0 when no pictures are linked.
     */
    private FeedbackInfo getFeedbackInfo(long index) {
        String s = snET.getText().toString();
        String email = emailET.getText().toString();
        String m = messageET.getText().toString();
        // Adapter positions start at 0 while the status sent starts at 1, e.g. the third pattern
        // (position 2) is sent as 3.
        int lightStatus = ledAdapter.getSelectPosition()+1;
        FeedbackInfo feedbackInfo = new FeedbackInfo();
        feedbackInfo.setApp_name("Adorcam");
        feedbackInfo.setApp_system("Android");
        feedbackInfo.setContact(email);
        feedbackInfo.setApp_version(getLocalVersionName(this));
        feedbackInfo.setLight_status(lightStatus);
        feedbackInfo.setMessage(m);
        feedbackInfo.setPic_id(index);
        // The quick-question numbers come from the popup adapter's current selection, not from the
        // labels view.
        feedbackInfo.setType(adapterFastQuestion.getSelectedQuestionNumbers());
        // Device brand, language, model and system version are packed into one JSON string; on
        // JSONException the object keeps whatever was put before the failure.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_brand", SystemUtil.getDeviceBrand());
            jsonObject.put("language", SystemUtil.getSystemLanguage());
            jsonObject.put("model", SystemUtil.getSystemModel());
            jsonObject.put("version", SystemUtil.getSystemVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        feedbackInfo.setPhone_info(jsonObject.toString());
        feedbackInfo.setSn(s);
        LogPrint.print_s("---->提交");
        LogPrint.print_s("快速 问题描述 ---》"+adapterFastQuestion.getSelectedQuestionNumbers().toString());
        LogPrint.print_s("指示灯 ---》"+message);
        LogPrint.print_s("邮箱 ---》"+email);
        LogPrint.print_s("内容 ---》"+m);
        LogPrint.print_s("SN ---》"+s);
        LogPrint.print_s("light ---》"+s);
        return feedbackInfo;
    }

    /**
     * Looks up this package's versionName; returns an empty string if the package is not found.
     */
    public static String getLocalVersionName(Context ctx) {
        String versionName = "";
        try {
            PackageInfo pi= ctx.getApplicationContext().getPackageManager().
                    getPackageInfo(ctx.getPackageName(), 0);
            versionName= pi.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private void submitMessage(FeedbackInfo info) {
        // Only a successful result shows the confirmation dialog, whose button closes the screen.
        // An unsuccessful result dismisses the loading dialog and shows its code's message.
        XMAccountController.postSubmit(info, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String body) {
                // The loading dialog is dismissed first on every success callback, before the
                // result is checked.
                LoadingDialog.dismissDialog();
                LogPrint.print_s(body);
                if (result.isResult()){
                    // runOnUiThread makes the dialog show from the main thread whichever thread
                    // delivers the callback.
                    FeedbackActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IosDialog.getDefaultDialog()
                                    .setTitle(FeedbackActivity.this.getString(R.string.dialog_hint))
                                    .configTitle(new ConfigTitle() {
                                        @Override
                                        public void onConfig(TitleParams params) {
                                            params.textSize = 17;
                                        }
                                    })
                                    .setText(FeedbackActivity.this.getString(R.string.dialog_guide_wifi_config_success))
                                    .configText(new ConfigText() {
                                        @Override
                                        public void onConfig(TextParams params) {
                                            params.padding = new int[]{20, 20, 20, 20};
                                            params.textSize = 14;
                                            params.textColor = FeedbackActivity.this.getResources().getColor(R.color.color_title_text_black);
                                        }
                                    })
                                    .setPositive(FeedbackActivity.this.getString(R.string.dialog_confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            FeedbackActivity.this.finish();
                                        }
                                    }).show(FeedbackActivity.this.getSupportFragmentManager());
                        }
                    });
                } else {
                    IosDialog.defaultPositive(result.getCode(), FeedbackActivity.this);
                }

            }

            @Override
            public void failed(Call call, IOException e) {
                // A failed post only dismisses the loading dialog and logs; the form stays as
                // filled so the user can submit again.
                LoadingDialog.dismissDialog();
                LogPrint.print_s("error ---->"+call.toString());
            }

            @Override
            public void error(HttpErrorInfo info) {
                LoadingDialog.dismissDialog();
                if (info != null && !info.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(FeedbackActivity.this, titleBar, FeedbackActivity.this.getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * Action sheet with camera at position 0 and album at position 1; any other position does
     * nothing. Callers set snFile before calling so the result is routed correctly.
     */
    public void onLoadImages(View view){
        new AlertView(null, null,
                getString(R.string.dialog_cancel), null,
                new String[]{getString(R.string.camera),getString(R.string.album)},
                this, AlertView.Style.ActionSheet, new OnItemClickListener(){
            public void onItemClick(Object o, int position){
                if (position!=0){
                    if(position==1){
                        // Without the permission the request is made and the gallery pick starts
                        // from onGranted instead.
                        if (checkPermission(READ_EXTERNAL_STORAGE)) {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, RESULT_LOAD_IMAGE);
                        } else {
                            startRequestrReadPermision();
                        }
                    }
                }else{
                    // The camera request also asks for both storage permissions; photo() starts
                    // from onGranted once all are allowed.
                    if (checkPermission(CAMERA_PERMISSION)) {
                        photo();
                    } else {
                        startRequestPhotoPermision();
                    }
                }
            }
        }).show();
    }

    AdapterFastQuestion adapterFastQuestion;

    /**
     * Looks up views, builds both grid adapters and the quick-question popup, and wires every
     * click handler; the fields it assigns are read by the submit and result code.
     */
    private void initView() {
        titleBar = findViewById(R.id.feedback_title_bar);
        gridView = findViewById(R.id.a_feedback_led_grid);
        thumbGrid = findViewById(R.id.a_feedback_thumb_grid);
        labelIV = findViewById(R.id.a_feedback_sn_label_iv);
        feedbackThumbAdapter = new FeedbackThumbAdapter(this);
        ledAdapter = new LedAdapter(this);
        thumbGrid.setAdapter(feedbackThumbAdapter);
        gridView.setAdapter(ledAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 6 map to the seven pattern texts; any other position leaves
                // message unchanged.
                ledAdapter.setSelectPosition(position);
                switch (position){
                    case 0:
                        message = FeedbackActivity.this.getString(R.string.feedback_camera_status_slowly);
                        break;
                    case 1:
                        message = FeedbackActivity.this.getString(R.string.feedback_camera_status_quickly);
                        break;
                    case 2:
                        message = FeedbackActivity.this.getString(R.string.feedback_camera_status_always_on);
                        break;
                    case 3:
                        message = FeedbackActivity.this.getString(R.string.feedback_camera_status_blue_slowly);
                        break;
                    case 4:
                        message = FeedbackActivity.this.getString(R.string.feedback_camera_status_blue_quickly);
                        break;
                    case 5:
                        message = FeedbackActivity.this.getString(R.string.feedback_camera_status_blue_always_on);
                        break;
                    case 6:
                        message = FeedbackActivity.this.getString(R.string.feedback_camera_status_off);
                        break;
                    default:
                        break;
                }
                // Shows the chosen pattern's text as a reminder; the confirm button only closes
                // the dialog.
                IosDialog.getDefaultDialog()
                .setTitle(FeedbackActivity.this.getString(R.string.dialog_reminder))
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.textSize = 17 ;
                    }
                })
                .setText(message)
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.padding = new int[]{20, 20, 20, 20};
                        params.textSize = 14;
                        params.textColor = FeedbackActivity.this.getResources().getColor(R.color.color_title_text_black);
                    }
                })
                .setPositive(FeedbackActivity.this.getString(R.string.dialog_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show(FeedbackActivity.this.getSupportFragmentManager());
            }
        });

        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // Only action value 2 closes the screen; other title bar actions are ignored.
                if (action == 2){
                    FeedbackActivity.this.finish();
                }
            }
        });

        labelIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the coming pick as the label photo before the action sheet opens.
                snFile = true;
                onLoadImages(v);
            }
        });

        feedbackThumbAdapter.setThumbListener(new FeedbackThumbAdapter.ThumbListener() {
            @Override
            public void onThumb() {
                snFile = false;
                onLoadImages(null);
            }

            @Override
            public void onDeleteThumb(int position) {
                // The path is read before removal so the same file can be dropped from pathList by
                // value, which leaves the label photo's entry untouched.
                String s = list.get(position).getPath();
                list.remove(position);
                pathList.remove(s);

                LogPrint.print_s(pathList.toString());
                feedbackThumbAdapter.setList(list);
            }
        });

        View view = View.inflate(this, R.layout.footer_feedback_fast, null);
        view.findViewById(R.id.tab_events_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the selection and still sets the flag, so the dismiss listener
                // replaces the labels with an empty selection.
                isPopupSubimt = true;
                adapterFastQuestion.clearStatus();
                popupLayout.dismiss();
            }
        });
        view.findViewById(R.id.tab_events_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm keeps the current selection, which the dismiss listener then copies into
                // the labels.
                isPopupSubimt = true;
                popupLayout.dismiss();
            }
        });
        listView = view.findViewById(R.id.feedback_fast_footer_list_view);
        labelsView = findViewById(R.id.labels);
        emailET = findViewById(R.id.a_feedback_email);
        messageET = findViewById(R.id.a_feedback_message);
        snET = findViewById(R.id.a_feedback_thumb_sn);
        // The contact field is prefilled with the stored user's id.
        emailET.setText(DBUtils.getInstance().getUserInfo().getUserId());
        adapterFastQuestion = new AdapterFastQuestion(this);
        listView.setAdapter(adapterFastQuestion);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                adapterFastQuestion.setSelectStatus(i);
            }
        });

        // The popup wraps the footer view with the question list and both buttons; onFastQuestion
        // shows it.
        popupLayout = PopupLayout.init(this, view);
    }

    /**
     * Same gallery pick as onLoadImages once the permission is granted; a denial does nothing.
     */
    private void startRequestrReadPermision() {
        PermissionsUtils.setPermission(this,
                new AcpListener() {
                    @Override
                    public void onGranted() {
                        LogPrint.print_s("startRequestrReadPermision------>");
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, RESULT_LOAD_IMAGE);
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                    }
                }, READ_EXTERNAL_STORAGE);
    }


    /**
     * Below Android M permissions are granted at install time, so the method returns true without
     * a runtime check; each branch logs the current check result.
     */
    private boolean checkPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                Log.e("checkPermission", "PERMISSION_GRANTED" + ContextCompat.checkSelfPermission(this, permission));
                return true;
            }
            Log.e("checkPermission", "PERMISSION_DENIED" + ContextCompat.checkSelfPermission(this, permission));
            return false;
        } else {
            Log.e("checkPermission", "M以下" + ContextCompat.checkSelfPermission(this, permission));
            return true;
        }
    }

    PopupLayout popupLayout;

    /**
     * Requests camera and both storage permissions together and starts photo() only when all are
     * granted.
     */
    private void startRequestPhotoPermision() {
        PermissionsUtils.setPermission(this,
                new AcpListener() {
                    @Override
                    public void onGranted() {
                        LogPrint.print_s("当所有权限都允许之后，返回true");
                        photo();
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                    }
                }, CAMERA_PERMISSION, READ_EXTERNAL_STORAGE, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Builds a camera intent that writes the full-size photo to a timestamp-named file in the temp
     * folder; TAKE_PICTURE then compresses and deletes it.
     */
    public void photo() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String sdStatus = Environment.getExternalStorageState();
            String tempImagePath = FileUtils.getTempImagePath() + "/";
            file = null;
            // Only when external storage is mounted; otherwise file stays null and no camera is
            // started.
            if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
                File fileDir = new File(tempImagePath);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                long timeMillis = System.currentTimeMillis();
                file = new File(tempImagePath + timeMillis + ".JPEG");         //将要保存图片的路径
            }
            if (file != null) {
                path = file.getPath();
            /*
             * 通过FileProvider创建一个content类型的Uri
             */
                photoUri = Uri.fromFile(file);
                // On N and later a file uri passed to another app throws FileUriExposedException,
                // so a content uri from the FileProvider with this authority is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoUri = FileProvider.getUriForFile(FeedbackActivity.this, "com.xm.adorcam.fileProvider", file);
                }else{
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
     * The three input fields are assigned in initView and read by getFeedbackInfo on each submit.
     */
    private EditText emailET;

    private EditText messageET;
    private EditText snET;

    private LabelsView labelsView;

    private ListView listView;
}
