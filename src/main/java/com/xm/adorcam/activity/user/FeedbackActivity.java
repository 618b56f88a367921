/*
 * Collects a feedback report and sends it to the server. The report holds the chosen
 * quick-question categories, an LED indicator state, a contact email, free text, a serial number
 * and optional photos. Photos come from the camera or the gallery, and onActivityResult shrinks
 * each one into the temp image directory. The SN label photo always goes to sn.jpg and every other
 * photo to a numbered file. pathList collects every file to upload and snFile says which target
 * the next pick is for. On submit the screen asks for one upload URL per path, starts the uploads,
 * then posts the report with the returned picture id, or 0 when there are no photos or the URL
 * request fails.
 */
package com.xm.adorcam.activity.user;

import android.Manifest;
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
import android.text.TextUtils;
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
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.adapter.AdapterFastQuestion;
import com.xm.adorcam.adapter.FeedbackThumbAdapter;
import com.xm.adorcam.adapter.LedAdapter;
import com.xm.adorcam.entity.FeedbackInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.listener.OnItemClickListener;
import com.xm.adorcam.listener.PhotoCallBack;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.PermissionsUtils;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.SystemUtil;
import com.xm.adorcam.utils.ToastUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.AlertView;
import com.xm.adorcam.views.ExpandableGridView;
import com.xm.adorcam.views.LoadingDialog;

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

/**
 * The fields below are shared by the click handlers, the picker results and the network callbacks,
 * so each one keeps its value across those separate entry points for the life of the screen.
 */
public class FeedbackActivity extends BaseActivity {


    /**
     * 选择本地照片
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    /**
     * 拍照
     */
    private static final int TAKE_PICTURE = 0;
    /**
     * 裁剪图片
     */
    private static final int CUT_PHOTO_REQUEST_CODE = 2;

    private static final int CHANGE_NAME_REQUEST = 3;
    private static final int CHANGE_NAME_RESPT = 4;

    /**
     * 读取存储卡的权限
     */
    private static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * 调用照相机的权限
     */
    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    /**
     * Also serves as the anchor view for the top snackbar shown when the network is unavailable.
     */
    private CommonTitleBar titleBar;
    /**
     * Grid of LED indicator states; its selected position becomes light_status and picks the text
     * shown in the reminder dialog.
     */
    private ExpandableGridView gridView;
    /**
     * Grid of extra photo thumbnails backed by list; its adapter reports add and delete taps back
     * through ThumbListener.
     */
    private ExpandableGridView thumbGrid;
    /**
     * Shows the SN label photo; tapping it opens the photo picker with snFile set to true.
     */
    private ImageView labelIV;
    private EditText emailET;
    private EditText messageET;
    private EditText snET;
    FeedbackThumbAdapter feedbackThumbAdapter;
    LedAdapter ledAdapter;
    private ListView listView;
    AdapterFastQuestion adapterFastQuestion;
    /**
     * Bottom popup that hosts the quick-question list and its cancel and confirm footer; it is
     * built once in initView and only shown by onFastQuestion.
     */
    PopupLayout popupLayout;
    /**
     * Set true by either footer button so the dismiss listener refreshes the labels; no shown code
     * resets it, so later dismissals also refresh them.
     */
    boolean isPopupSubimt;
    private LabelsView labelsView;
    /**
     * Path of the current camera target file, set in photo(); callBack receives it in the crop
     * result.
     */
    public String path = "";
    public Uri photoUri;
    /**
     * Camera target file created by photo(); onActivityResult deletes it once its compressed copy
     * is saved or the capture is cancelled.
     */
    private File file;
    private String fileName = "/SN.JPEG";
    public PhotoCallBack callBack;
    /**
     * Extra thumbnails in display order; positions here match the adapter positions that
     * onDeleteThumb receives.
     */
    private List<FeedbackThumbAdapter.ThumbInfo> list = new ArrayList<>();
    /**
     * True when the pending pick is for the SN label photo and false when it is for a new
     * thumbnail; onActivityResult branches on it.
     */
    private boolean snFile = false;
    /**
     * Running counter that names thumbnail files; it is never decremented on delete, so a file
     * name is not reused while the screen lives.
     */
    private int thumbIndex = 0;
    String snImages;
    /**
     * Every compressed file to upload, thumbnails and SN photo alike; during submit the path at
     * index i goes to the i-th URL the server returns.
     */
    List<String> pathList = new ArrayList<>();

    /**
     * Text of the last chosen LED state; it fills the reminder dialog and the submit log.
     */
    String message = "";


    @Override
    protected int initLayout() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views, adapters and the popup must exist before any click, dialog or result callback can
        // reach them.
        initView();

        initPhotoCallBack();
    }


    private void initPhotoCallBack() {
        // Loads the given path into the SN label view with both Glide caches off, so a file
        // rewritten at the same path is shown fresh instead of a cached copy.
        callBack = new PhotoCallBack() {
            @Override
            public void doSuccess(String path) {
                AppLog.log("path-->" + path);
                Glide.with(FeedbackActivity.this).load(path).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(labelIV);

            }

            @Override
            public void doError() {

            }
        };
    }


    /**
     * Takes a View so it can serve as a click handler. It validates in order (a quick question
     * first, then contact) and stops at the first missing field with a toast.
     */
    public void onSubmit(View view) {
        if (!adapterFastQuestion.isSelect()) {
            ToastUtils.showToast(getString(R.string.problem_description_is_required_str));
            return;
        }

        // Only a blank check after trimming; the contact actually sent comes from the untrimmed
        // text in getFeedbackInfo.
        if (TextUtils.isEmpty(emailET.getText().toString().trim())) {
            ToastUtils.showToast(getString(R.string.contact_information_is_required_str));
            return;
        }

        // With photos the report waits for the server to hand out upload URLs and a picture id;
        // without photos it is posted right away.
        if (pathList.size() > 0) {
            LoadingDialog.showDialog(this);
            // Requests exactly one upload URL for each queued path, so three photos ask for three
            // URLs.
            XMAccountController.getThumbUrl(pathList.size(), new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String response) {
                    AppLog.log(response);
                    if (result.isResult()) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject payload = jsonObject.getJSONObject("payload");
                            JSONArray pic_list = payload.getJSONArray("pic_list");
                            List<String> strings = new ArrayList<>();
                            // pic_id links the uploaded pictures to the report posted afterwards.
                            long pic_id = payload.getLong("pic_id");
                            // Pairs URL i with path i. Each upload only logs its result, and the
                            // loop does not wait for it, so the report is posted right after all
                            // uploads have been started.
                            for (int i = 0; i < pic_list.length(); i++) {
                                strings.add(pic_list.getString(i));
                                XMAccountController.putAvatarFileLoad(pic_list.getString(i), pathList.get(i), new OkHttpUtil.NetCall() {
                                    @Override
                                    public void success(Result result, Call call, String response) {
                                        AppLog.log("上传图片----->" + response);
                                    }

                                    @Override
                                    public void failed(Call call, IOException e) {

                                    }

                                    @Override
                                    public void error(HttpErrorInfo errorInfo) {

                                    }
                                });
                            }

                            AppLog.log(strings.toString());
                            submitMessage(getFeedbackInfo(pic_id));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            submitMessage(getFeedbackInfo(0));
                        }
                    } else {
                        // A rejected URL request also falls back to sending the report without
                        // pictures.
                        submitMessage(getFeedbackInfo(0));
                    }

                }

                @Override
                public void failed(Call call, IOException e) {
                    // A transport failure likewise submits the report with picture id 0, so the
                    // text part still reaches the server.
                    submitMessage(getFeedbackInfo(0));
                }

                @Override
                public void error(HttpErrorInfo errorInfo) {
                    // When the network is unavailable, the loading dialog is closed and a snackbar
                    // under the title bar tells the user, and nothing is submitted.
                    if (errorInfo != null) {
                        if (!errorInfo.isNetworkAvailable()) {
                            LoadingDialog.dismissDialog();
                            SnackBarUtils.topErrorMessage(FeedbackActivity.this, titleBar, getString(R.string.network_loading_error_string));
                            return;
                        }
                    }
                }
            });
        } else {
            // No photos queued, so the report goes out directly with picture id 0.
            LoadingDialog.showDialog(this);

            submitMessage(getFeedbackInfo(0));
        }

    }

    /**
     * Reads every form field at call time and builds the request body; pic_id is the server's
     * picture id, or 0 when there are none.
     */
    private FeedbackInfo getFeedbackInfo(long pic_id) {
        String sn = snET.getText().toString();
        String email = emailET.getText().toString();
        String messageStr = messageET.getText().toString();


        // Grid positions start at 0 while the server value starts at 1, so the first LED item
        // (position 0) is sent as light 1 and the seventh as 7.
        int light = ledAdapter.getSelectPosition() + 1;
        FeedbackInfo feedbackInfo = new FeedbackInfo();
        feedbackInfo.setApp_name("Adorcam");
        feedbackInfo.setApp_system("Android");
        feedbackInfo.setContact(email);
        feedbackInfo.setApp_version(getLocalVersionName(this));

        feedbackInfo.setLight_status(light);
        feedbackInfo.setMessage(messageStr);
        feedbackInfo.setPic_id(pic_id);
        // The type is the list of selected quick-question numbers from the popup adapter.
        feedbackInfo.setType(adapterFastQuestion.getSelectedQuestionNumbers());
        // phone_info is sent as a JSON string of brand, language, model and OS version; if a put
        // throws, the keys added before it are kept.
        JSONObject object = new JSONObject();
        try {
            object.put("device_brand", SystemUtil.getDeviceBrand());
            object.put("language", SystemUtil.getSystemLanguage());
            object.put("model", SystemUtil.getSystemModel());
            object.put("version", SystemUtil.getSystemVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        feedbackInfo.setPhone_info(object.toString());
        feedbackInfo.setSn(sn);
        AppLog.log("---->提交");
        AppLog.log("快速 问题描述 ---》" + adapterFastQuestion.getSelectedQuestionNumbers().toString());
        AppLog.log("指示灯 ---》" + message);
        AppLog.log("邮箱 ---》" + email);
        AppLog.log("内容 ---》" + messageStr);
        AppLog.log("SN ---》" + sn);
        AppLog.log("light ---》" + sn);
        return feedbackInfo;
    }

    /**
     * Returns this package's versionName from the PackageManager, or an empty string if the lookup
     * fails.
     */
    public static String getLocalVersionName(Context ctx) {
        String versionName = "";
        try {
            PackageInfo pi = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Posts the report. Every callback closes the loading dialog, so the dialog shown in onSubmit
     * is always closed here or by the no-network branch in onSubmit.
     */
    private void submitMessage(FeedbackInfo feedbackInfo) {
        XMAccountController.postSubmit(feedbackInfo, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                LoadingDialog.dismissDialog();
                AppLog.log(response);
                // If the server rejects the submission, the loading dialog is closed and the
                // message for its result code is shown.
                if (result.isResult()) {
                    // The confirmation dialog is posted to the UI thread before it is shown
                    // through the fragment manager.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IosDialog.getDefaultDialog().setTitle(getString(R.string.dialog_hint))
                                    .configTitle(new ConfigTitle() {
                                        @Override
                                        public void onConfig(TitleParams params) {
                                            params.textSize = 17;
                                        }
                                    })
                                    .setText(getString(R.string.dialog_guide_wifi_config_success))
                                    .configText(new ConfigText() {
                                        @Override
                                        public void onConfig(TextParams params) {
                                            params.padding = new int[]{20, 20, 20, 20};
                                            params.textSize = 14;
                                            params.textColor = getResources().getColor(R.color.color_title_text_black);
                                        }
                                    }).setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Confirming the success dialog closes the feedback screen;
                                    // the report has already been accepted at this point.
                                    finish();
                                }
                            }).show(getSupportFragmentManager());

                        }
                    });
                } else {
                    // Shows the standard message dialog for the server's result code; the form
                    // stays open so the user can retry.
                    IosDialog.defaultPositive(result.getCode(), FeedbackActivity.this);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                // A transport failure only closes the dialog and logs, and the entered data stays
                // in the form.
                LoadingDialog.dismissDialog();
                AppLog.log("error ---->" + call.toString());

            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                LoadingDialog.dismissDialog();
                if (errorInfo != null) {
                    if (!errorInfo.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(FeedbackActivity.this, titleBar, getString(R.string.network_loading_error_string));
                        return;
                    }
                }
            }
        });
    }

    /**
     * Opens an action sheet with camera at position 0 and album at position 1. The caller sets
     * snFile first, which decides where the chosen image ends up.
     */
    public void onLoadImages(View view) {
        new AlertView(null, null, getString(R.string.dialog_cancel), null, new String[]{getString(R.string.camera), getString(R.string.album)}, this, AlertView.Style.ActionSheet, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                switch (position) {
                    case 0: //拍照
                        // Without the camera permission the request chain runs first and calls
                        // photo() itself once everything is granted.
                        if (checkPermission(CAMERA_PERMISSION)) {
                            photo();
                        } else {
                            startRequestPhotoPermision();
                        }
                        break;
                    case 1: //从相册选择照片
                        // Below API 29 the gallery pick needs READ_EXTERNAL_STORAGE, while from
                        // API 29 on the picker opens without a runtime check.
                        if (Build.VERSION.SDK_INT < 29) {
                            //检查读取手机图片的权限
                            if (checkPermission(READ_EXTERNAL_STORAGE)) {
                                // ACTION_PICK returns a content URI that onActivityResult handles
                                // under RESULT_LOAD_IMAGE.
                                Intent intent = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, RESULT_LOAD_IMAGE);
                            } else {
                                //请求手机图片的权限
                                startRequestrReadPermision();
                            }
                        }else{
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, RESULT_LOAD_IMAGE);
                        }
                        break;
                }
            }
        }).show();
    }

    private void initView() {
        titleBar = findViewById(R.id.feedback_title_bar);
        gridView = findViewById(R.id.a_feedback_led_grid);
        thumbGrid = findViewById(R.id.a_feedback_thumb_grid);
        labelIV = findViewById(R.id.a_feedback_sn_label_iv);
        feedbackThumbAdapter = new FeedbackThumbAdapter(this);
        ledAdapter = new LedAdapter(this);
        thumbGrid.setAdapter(feedbackThumbAdapter);
        gridView.setAdapter(ledAdapter);
        // Selecting an LED item stores its position for light_status and sets message to the
        // matching status text, positions 0 to 6. Any other position keeps the previous text.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ledAdapter.setSelectPosition(position);

                switch (position) {
                    case 0:
                        message = getString(R.string.feedback_camera_status_slowly);
                        break;

                    case 1:
                        message = getString(R.string.feedback_camera_status_quickly);

                        break;
                    case 2:
                        message = getString(R.string.feedback_camera_status_always_on);

                        break;
                    case 3:
                        message = getString(R.string.feedback_camera_status_blue_slowly);

                        break;
                    case 4:
                        message = getString(R.string.feedback_camera_status_blue_quickly);

                        break;
                    case 5:
                        message = getString(R.string.feedback_camera_status_blue_always_on);

                        break;
                    case 6:
                        message = getString(R.string.feedback_camera_status_off);
                        break;

                }


                // Shows the chosen status text as a reminder; the confirm button's handler does
                // nothing.
                IosDialog.getDefaultDialog().setTitle(getString(R.string.dialog_reminder))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textSize = 17;
                            }
                        })
                        .setText(message)
                        .configText(new ConfigText() {
                            @Override
                            public void onConfig(TextParams params) {
                                params.padding = new int[]{20, 20, 20, 20};
                                params.textSize = 14;
                                params.textColor = getResources().getColor(R.color.color_title_text_black);
                            }
                        }).setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show(getSupportFragmentManager());
            }
        });
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                switch (action) {
                    // Only the left title button is handled, and it closes the screen without
                    // submitting.
                    case CommonTitleBar.ACTION_LEFT_BUTTON:
                        finish();
                        break;
                }
            }

        });
        labelIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the next picked image as the SN label photo before the picker opens.
                snFile = true;
                onLoadImages(v);

            }
        });
        feedbackThumbAdapter.setThumbListener(new FeedbackThumbAdapter.ThumbListener() {
            @Override
            public void onThumb() {
                // The add tile in the thumbnail grid targets a new thumbnail, so the SN flag is
                // cleared.
                snFile = false;
                onLoadImages(null);
            }

            // Removes the thumbnail from list by position and its path from pathList by value,
            // keeping both in step. The SN path is never in list, so it is unaffected.
            @Override
            public void onDeleteThumb(int position) {
                String path = list.get(position).getPath();
                list.remove(position);
                pathList.remove(path);
                AppLog.log(pathList.toString());
                feedbackThumbAdapter.setList(list);
            }
        });


        // Footer layout for the popup, holding the quick-question list and the cancel and confirm
        // buttons.
        View view = View.inflate(this, R.layout.footer_feedback_fast, null);
        // Cancel clears every selection and then dismisses; since the flag is set, the dismiss
        // listener refreshes the labels to the now empty selection.
        view.findViewById(R.id.tab_events_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPopupSubimt = true;
                adapterFastQuestion.clearStatus();
                popupLayout.dismiss();
            }
        });
        // Confirm keeps the selection and lets the dismiss listener copy it into the labels view.
        view.findViewById(R.id.tab_events_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPopupSubimt = true;
                popupLayout.dismiss();

            }
        });
        listView = view.findViewById(R.id.feedback_fast_footer_list_view);
        labelsView = findViewById(R.id.labels);
        emailET = findViewById(R.id.a_feedback_email);
        messageET = findViewById(R.id.a_feedback_message);
        snET = findViewById(R.id.a_feedback_thumb_sn);
        // Prefills the contact field with the stored user id of the signed-in account.
        emailET.setText(DBUtils.getInstance().getUserInfo().getUserId());

        adapterFastQuestion = new AdapterFastQuestion(this);
        listView.setAdapter(adapterFastQuestion);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap changes that question's state in the adapter; the selection is read by
                // onSubmit, the labels view and getFeedbackInfo.
                adapterFastQuestion.setSelectStatus(position);
            }
        });


        // The popup is created once with the footer view, so its list and adapter keep their state
        // between openings.
        popupLayout = PopupLayout.init(this, view);

    }

    /**
     * Installs the dismiss listener on every call, replacing the previous one, then shows the
     * rounded popup.
     */
    public void onFastQuestion(View view) {
        popupLayout.setDismissListener(new PopupLayout.DismissListener() {
            @Override
            public void onDismiss() {
                if (isPopupSubimt) {
                    ArrayList<String> labels = adapterFastQuestion.getSelectedQuestions();
                    // The labels view shows the text of the selected questions, while the report
                    // sends their numbers.
                    labelsView.setLabels(labels);
                }
            }
        });
        popupLayout.setUseRadius(true);
        popupLayout.show();
    }

    /**
     * Routes each picker result to the SN photo or the thumbnails by snFile. The kept copy is
     * shrunk to one fifth per side and stored at JPEG quality 60; a 4000×3000 photo becomes
     * 800×600.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TAKE_PICTURE:
                // 取消拍照时没有图片可处理
                if (resultCode != RESULT_OK) {
                    // A cancelled capture may still have created the target file, so it is
                    // removed.
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    break;
                }
                if (snFile) {
                    // The SN photo always goes to the same sn.jpg, so a new one overwrites the old
                    // file.
                    snImages = FileUtils.getTempImagePath(getApplicationContext()) + "/sn.jpg";
                    byte[] bytes = ImageUtils.compressByQuality(ImageUtils.compressByScale(ImageUtils.getBitmap(file), 0.2f, 0.2f, true), 60, true);
                    //实现压缩后的图片保存到新的路径
                    ImageUtils.save(ImageUtils.bytes2Bitmap(bytes), snImages, Bitmap.CompressFormat.JPEG, true);

                    AppLog.log("sdcardPathDir --->" + snImages);
                    // The contains check keeps sn.jpg in pathList only once, however many times
                    // the SN photo is replaced.
                    if (!pathList.contains(snImages)) {
                        pathList.add(snImages);
                    }
                    Glide.with(this).load("file://" + snImages).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(labelIV);
                } else {
                    FeedbackThumbAdapter.ThumbInfo thumbInfo = new FeedbackThumbAdapter.ThumbInfo();
                    thumbInfo.setIndex(thumbIndex++);
                    // Thumbnails are named after a running counter, so the first is 0.jpg and
                    // the second 1.jpg.
                    String sdcardPathDir = FileUtils.getTempImagePath(getApplicationContext()) + "/" + thumbInfo.getIndex() + ".jpg";
                    byte[] bytes = ImageUtils.compressByQuality(ImageUtils.compressByScale(ImageUtils.getBitmap(file), 0.2f, 0.2f, true), 60, true);
                    //实现压缩后的图片保存到新的路径
                    ImageUtils.save(ImageUtils.bytes2Bitmap(bytes), sdcardPathDir, Bitmap.CompressFormat.JPEG, true);

                    AppLog.log("sdcardPathDir --->" + sdcardPathDir);
                    thumbInfo.setPath(sdcardPathDir);
                    list.add(thumbInfo);
                    pathList.add(sdcardPathDir);
                    feedbackThumbAdapter.setList(list);
                }
                // The full-size capture is deleted once its compressed copy exists; only the small
                // copy is uploaded.
                if (file != null) {
                    if (file.exists()) {
                        file.delete();
                    }
                }
                break;
            case RESULT_LOAD_IMAGE:
                // Only proceeds when the picker returned a URI; otherwise nothing is saved or
                // queued.
                if (data != null) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        FeedbackThumbAdapter.ThumbInfo thumbInfo = new FeedbackThumbAdapter.ThumbInfo();
                        // The counter advances before the branch, so it also moves on when the
                        // pick is for the SN photo.
                        thumbInfo.setIndex(thumbIndex++);
                        // The picked image is first copied into the app's files directory; if that
                        // copy fails the result is dropped.
                        String filePathForN = getFilePathForN(this,selectedImage);
                        if (filePathForN == null) {
                            break;
                        }
                        // This local File shadows the camera field, so the delete below removes
                        // the copied file in the files directory, not a camera capture.
                        File file = new File(filePathForN);
                        AppLog.log("path --->"+filePathForN);
                        if (snFile) {
                            // Same fixed SN path as the camera branch, so a gallery pick also
                            // replaces an earlier SN photo.
                            String sdcardPathDir = FileUtils.getTempImagePath(getApplicationContext()) + "/sn.jpg";
                            byte[] bytes = ImageUtils.compressByQuality(ImageUtils.compressByScale(ImageUtils.getBitmap(file), 0.2f, 0.2f, true), 60, true);
                            //实现压缩后的图片保存到新的路径
                            ImageUtils.save(ImageUtils.bytes2Bitmap(bytes), sdcardPathDir, Bitmap.CompressFormat.JPEG, true);
                            AppLog.log("sdcardPathDir --->" + sdcardPathDir);
                            Glide.with(this).load("file://" + sdcardPathDir).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(labelIV);
                            if (!pathList.contains(sdcardPathDir)) {
                                pathList.add(sdcardPathDir);
                            }
                        } else {
                            // Thumbnail files are named after their counter index, exactly as in
                            // the camera branch.
                            String sdcardPathDir = FileUtils.getTempImagePath(getApplicationContext()) + "/" + thumbInfo.getIndex() + ".jpg";
                            byte[] bytes = ImageUtils.compressByQuality(ImageUtils.compressByScale(ImageUtils.getBitmap(file), 0.2f, 0.2f, true), 60, true);
                            //实现压缩后的图片保存到新的路径
                            ImageUtils.save(ImageUtils.bytes2Bitmap(bytes), sdcardPathDir, Bitmap.CompressFormat.JPEG, true);

                            thumbInfo.setPath(sdcardPathDir);
                            list.add(thumbInfo);
                            pathList.add(sdcardPathDir);
                            feedbackThumbAdapter.setList(list);
                        }

                        // Removes the intermediate copy once the compressed version is saved.
                        if (file != null) {
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
                break;
            case CUT_PHOTO_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        if (callBack != null) {
                            callBack.doSuccess(path);
                        }
                    }
                }
                break;
        }

    }
    /**
     * 将所选图片复制到应用私有目录，返回复制后的文件路径
     */
    private static String getFilePathForN(Context context, Uri uri) {
        Cursor returnCursor = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            returnCursor = context.getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            // getName() drops any directory parts of the display name, so "a/b.jpg" becomes
            // "b.jpg".
            String name = new File(returnCursor.getString(nameIndex)).getName();
            File file = new File(context.getFilesDir(), name);
            // The resolved path must stay below the files directory; a name such as ".." resolves
            // to its parent, fails this test and returns null.
            if (!file.getCanonicalPath().startsWith(context.getFilesDir().getCanonicalPath() + File.separator)) {
                returnCursor.close();
                return null;
            }
            inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(file);
            int read = 0;
            // The buffer is capped at 1 MiB; available() is only an estimate, so 300 KB reported
            // gives a 300 KB buffer and 5 MB gives 1 MiB.
            int maxBufferSize = 1 * 1024 * 1024;
            int bytesAvailable = inputStream.available();
            AppLog.log("文件大小---》"+bytesAvailable);
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            // available() 可能返回 0，空缓冲区会导致死循环
            if (bufferSize <= 0) {
                bufferSize = maxBufferSize;
            }

            final byte[] buffers = new byte[bufferSize];
            // Copies in buffer-sized chunks until read returns -1, so the whole stream is copied
            // even when the buffer is smaller than the file.
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            returnCursor.close();
            inputStream.close();
            outputStream.close();
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes whatever is still open on every exit path, including the early return and
            // exceptions thrown midway.
            closeQuietly(returnCursor);
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return null;
    }

    /**
     * Closes any Closeable, the Cursor included, and only logs an IOException so cleanup never
     * throws.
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
    /***
     *
     * 使用照相机拍照获取图片
     */

    public void photo() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String photoPath;
            String state = Environment.getExternalStorageState();

            photoPath = FileUtils.getTempImagePath(getApplicationContext()) + "/";

            // Reset first so a file left from an earlier capture can't be mistaken for this one.
            file = null;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File filepath = new File(photoPath);
                if (!filepath.exists()) {
                    filepath.mkdirs();
                }
                long timestamp = System.currentTimeMillis();

                file = new File(photoPath + timestamp + ".JPEG");
            }
            if (file != null) {
                // The plain file path is kept for later use, while the URI below is what the
                // camera app writes to.
                path = file.getPath();
                photoUri = Uri.fromFile(file);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //适配安卓7.0的异常问题
                    photoUri = FileProvider.getUriForFile(this, "com.xm.adorcam.fileProvider", file);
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
     * 拍照或者从图库裁剪图片
     *
     * @param uri
     */
    private void startPhotoZoom(Uri uri) {
        String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());

        Uri outPutUri = Uri.parse("file://" + "/" + "sdcard" + FileUtils.Folder_Path + FileUtils.Folder_TempImage + fileName);

        Intent intent = new Intent("com.android.camera.action.CROP");

        // 设置Uri和类型

        intent.setDataAndType(uri, "image/*");

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        //添加这一句表示对目标应用临时授权该Uri所代表的文件
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // 设置裁剪图片的宽高
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 240);
        intent.putExtra("outputY", 240);

        // 设置裁剪之后的图片路径文件
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);

        // 设置输出的格式
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        path = FileUtils.getTempImagePath(getApplicationContext()) + "/" + fileName;

        startActivityForResult(intent, CUT_PHOTO_REQUEST_CODE);
    }

    /*********************************************************手机图片读取授权*******************************************************/

    /**
     * 手机权限
     */
    private void startRequestrReadPermision() {

        if (Build.VERSION.SDK_INT < 29) {
            PermissionsUtils.setPermission(this, new AcpListener() {
                @Override
                public void onGranted() {
                    AppLog.log("startRequestrReadPermision------>");

                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, RESULT_LOAD_IMAGE);
                }

                @Override
                public void onDenied(List<String> permissions) {
                }
            }, READ_EXTERNAL_STORAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, RESULT_LOAD_IMAGE);
        }

    }

    /*********************************************************手机图片读取授权*******************************************************/
    /**
     * 检查是否获取该权限
     * <p>
     * Manifest.permission.READ_EXTERNAL_STORAGE
     *
     * @return
     */
    private boolean checkPermission(String permission) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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

    /******************************************相机权限申请*****************************************************/

    private void startRequestPhotoPermision() {
        PermissionsUtils.setPermission(this, new AcpListener() {
            @Override
            public void onGranted() {
                AppLog.log("当所有权限都允许之后，返回true");
                if (Build.VERSION.SDK_INT < 29) {
                    PermissionsUtils.setPermission(FeedbackActivity.this, new AcpListener() {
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

    /******************************************相机权限申请*****************************************************/


}
