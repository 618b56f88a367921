/*
 * Shows a swipeable pager of camera events, clips and photos, handed in through the launching
 * intent, and saves, shares or deletes the event on screen. A clip with no cached copy is fetched
 * from the camera over a peer-to-peer stream. connectDevice queues a command in cmdList and
 * connects on a worker thread. The "bus_send_cmd" event then drains the queue in sendCmd, and
 * playDeviceFile records the incoming stream into a cached MP4. Stream headers post progress to
 * PlayViewHandler, and when packaging stops the handler plays, saves or shares the file according
 * to mCurrentDownState. The intentOpen flag, read by closeP2P and onDestroy, keeps the connection
 * and codec listeners alive when the settings page takes over.
 */
package com.xm.adorcam.activity.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.mylhyl.acp.AcpListener;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.home.FragmentSettingActivity;
import com.xm.adorcam.adapter.PlayViewAdapter;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.ItemEventInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CmdList;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.FileCopyHelper;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.ImageUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.PermissionsUtils;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;
import com.xm.adorcam.views.MyViewPager;
import com.xm.sdk.struct.stream.AVStreamHeader;
import com.jalvivia.sdk.AudioFrame;
import com.jalvivia.sdk.H264Frame;
import com.jalvivia.sdk.MP4Info;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放页面
 */
public class PlaybackViewActivity extends BaseActivity implements PlayViewAdapter.OnPagerItemClickListener, View.OnClickListener {

    /**
     * connectDevice stores one of these in mCurrentDownState, and PlayViewHandler and
     * onStopPackaged compare against it when the packaged MP4 arrives; the delete flow passes 0,
     * which matches none of them.
     */
    private static final int DOWN_FILE_TO_LOCAL_STATE = 1;   //下载到本地并播放
    private static final int COPY_FILE_TO_PHOTO_STATE = 2;   //复制到相册
    private static final int COPY_FILE_TO_SHARE_STATE = 3;   //分享

    private LinearLayout mDownImageLl;       //保存
    private LinearLayout mShareImageLl;      //分享
    private LinearLayout mDonateImageLl;     //捐赠
    private LinearLayout mDeleteImageLl;     //删除

    /**
     * Codes for PlayViewHandler; the handler also switches on the literal codes 501 and 502, and
     * 502 is posted by AVStreamHeaderListeners with the stream progress.
     */
    private static final int HANDLER_PLAY_VIDEO = 504;
    private static final int HANDLER_VEDIO_FILE_DOWNED = 505;

    private CommonTitleBar mTitleBar;
    private MyViewPager mViewPager;
    /**
     * Comes from the intent extra "list" and is always indexed by mViewPager.getCurrentItem();
     * deleteServeFile removes entries from it, so positions shift after a delete.
     */
    private ArrayList<ItemEventInfo> mItemEventInfos;
    private PlayViewAdapter mPagerAdapter;
    private PlayViewHandler handler;
    /**
     * Event ids that were deleted on the server during this visit; finishActivity posts them as
     * one JSON array string when the screen closes.
     */
    private JSONArray mDeleteArray;

    private int currentIndex;
    /**
     * -1 means no video header has arrived yet; connectDevice resets it, and the first header of
     * the new stream sets it, so progress counts from the start of each fetch.
     */
    private long startTime = -1;
    /**
     * Pending device commands: connectDevice replaces the contents with one command,
     * p2pError116Connect appends a retry, and sendCmd drains the list from the head.
     */
    private CmdList<Integer> cmdList = new CmdList<>();
    /**
     * Loaded per camera from DBUtils in connectDevice, using the camera serial of the event on
     * screen.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    private int mCurrentProgress;
    private int mCurrentDownState;
    /**
     * Set from the "token" field of a "200" play result, and cleared to 0 by a "201" control
     * result and by closeP2P.
     */
    private int mCurrentPlayFileToken;
    /**
     * Set after a successful server delete, so the next onPageScrolled callback rebinds the page
     * view that now sits at that position, then clears it.
     */
    private boolean isDeleteSuccess;
    /**
     * Holds the copy into the record or screenshot folder while it runs; onPause calls
     * stopCopyFile on it, and each finish path sets it back to null.
     */
    private FileCopyHelper mFileCopyHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown, so playback and long
        // downloads are not cut off by the screen timeout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A fresh page owns the connection again, so closeP2P and onDestroy tear the stream and
        // codec listeners down unless the settings page is opened later.
        intentOpen = false;

        mDeleteArray = new JSONArray();

        cmdList.clear();
        // The handler must exist before initData, because the stream and codec listeners
        // registered there post their messages to it.
        handler = new PlayViewHandler(this);
        initView();
        initData();

        // Below API level 29, storage permissions are requested for the shared record and
        // screenshot folders; both callbacks are empty, so the outcome does not change anything on
        // this screen.
        if (Build.VERSION.SDK_INT < 29) {
            PermissionsUtils.setPermission(this, new AcpListener() {
                @Override
                public void onGranted() {

                }

                @Override
                public void onDenied(List<String> permissions) {

                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

    }

    @Override
    protected int initLayout() {
        return R.layout.activity_play_history;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus is registered here and unregistered in onStop, so the P2P result events in
        // onEventBusMsg are handled only while the screen is visible.
        mPagerAdapter.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen abandons any transfer: audio is muted, a running file copy is
        // stopped, and closeP2P dismisses LoadingDialog and stops the connection before the
        // adapter stops its player.
        super.onPause();
        P2PStreamCall.getCodecInstance().enableAudio(false);
        if (mFileCopyHelper != null) {
            mFileCopyHelper.stopCopyFile();
        }
        closeP2P();
        mPagerAdapter.onStop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void pagerItemClick(View view) {
        // Both play buttons fetch the clip over P2P in state 1, even when a cached MP4 exists; the
        // cache is checked only in onPageScrolled.
        if (view.getId() == R.id.play_history_item_play || view.getId() == R.id.play_history_item_re_play) {
            connectDevice(200, DOWN_FILE_TO_LOCAL_STATE);
        }

        if (view.getId() == R.id.play_history_item_scape) {
            AppLog.log("横屏切换");
            // Landscape is requested from the sensor; onConfigurationChanged then hides the title
            // bar and the function bar.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        if (view.getId() == R.id.live_view_image_land_back) {
            AppLog.log("竖屏切换");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void pagerItemClick(View view, ItemEventInfo itemEventInfo) {
    }

    public boolean isScreenOriatationPortrait() {
        return getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    private void initView() {

        mTitleBar = (CommonTitleBar) findViewById(R.id.play_history_title_bar);
        mViewPager = (MyViewPager) findViewById(R.id.play_history_view_pager);
        mDownImageLl = (LinearLayout) findViewById(R.id.play_history_function_down);
        mShareImageLl = (LinearLayout) findViewById(R.id.play_history_function_share);
        mDonateImageLl = (LinearLayout) findViewById(R.id.play_history_function_donate);
        mDeleteImageLl = (LinearLayout) findViewById(R.id.play_history_function_delete);

        mDownImageLl.setOnClickListener(this);
        mShareImageLl.setOnClickListener(this);
        mDonateImageLl.setOnClickListener(this);
        mDeleteImageLl.setOnClickListener(this);

        // The back button goes through finishActivity, so the ids deleted during this visit are
        // still reported.
        mTitleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // 2: 左侧返回按钮
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finishActivity();
                }
            }
        });

    }

    private void finishActivity() {
        // The post is sticky, so a subscriber that registers after this screen has finished still
        // receives the deleted ids; nothing is posted when no delete succeeded.
        if (mDeleteArray != null && mDeleteArray.length() > 0) {
            EventBus.getDefault().postSticky(ABusBase.newInstance("event_device_delete", mDeleteArray.toString()));
        }
        finish();
    }

    private void initData() {
        // The intent must carry a non-empty "list" and a "position" inside it; otherwise the get
        // on the next line throws, because the default position 0 is not checked against the size.
        mItemEventInfos = (ArrayList<ItemEventInfo>) getIntent().getSerializableExtra("list");
        currentIndex = getIntent().getIntExtra("position", 0);

        // The autoPlay flag is consumed by the first onPageScrolled callback, which binds the
        // opened page and starts its playback once.
        mItemEventInfos.get(currentIndex).setAutoPlay(true);

        mPagerAdapter = new PlayViewAdapter(mItemEventInfos);
        mPagerAdapter.setOnPagerItemClickListener(this);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(currentIndex);

        mViewPager.addOnPageChangeListener(new OnPageChangeListeners());

        // Video headers from the stream drive the progress percentage shown while a clip
        // downloads.
        P2PStreamCall.getInstance().setAVStreamHeaderListener(new AVStreamHeaderListeners());

        // The codec listeners are removed again in onDestroy, unless intentOpen handed the codec
        // to the settings page, which sets its own.
        P2PStreamCall.getCodecInstance().setVideoPackagedListener(new VideoPackagedListeners());
        P2PStreamCall.getCodecInstance().setFilterListener(new AVFilterListeners());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_history_function_down:
                onDownFile();
                break;
            case R.id.play_history_function_share:
                onShare();
                break;
            case R.id.play_history_function_donate:
                onDonate();
                break;
            case R.id.play_history_function_delete:
                onDelete();
                break;
        }
    }

    /**
     * Kept so that a missing-file dialog still on screen from an earlier error is dismissed before
     * a new one is shown.
     */
    BaseCircleDialog baseCircleDialog;

    //删除
    private void onDelete() {
        if (mPagerAdapter != null) {
            // The video on screen is paused first, so it does not keep playing behind the confirm
            // dialog.
            mPagerAdapter.onVideoPause(true);
        }
        int adapterPosition = mViewPager.getCurrentItem();
        ItemEventInfo itemEventInfo = mItemEventInfos.get(adapterPosition);
        String message = null;

        // A non-empty file name marks a clip recorded on the device; anything else is treated as a
        // photo, which only changes the wording of the prompt.
        if (itemEventInfo.getFileName() != null && !itemEventInfo.getFileName().isEmpty()) {
            message = getString(R.string.dialog_event_play_delete_clip);

        } else {
            message = getString(R.string.dialog_event_play_delete_photo);
        }
        IosDialog.showNegativeAndPositive(message,
                getString(R.string.dialog_confirm), getString(R.string.dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoadingDialog.showDialog(PlaybackViewActivity.this);
                        // On confirm, LoadingDialog covers the wait and command 120 is queued with
                        // state 0; connectDevice leaves the pager loading view alone for this
                        // command.
                        connectDevice(120, 0);

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                }
        ).show(getSupportFragmentManager());
    }

    //捐赠
    private void onDonate() {

        // Donating is not available; the button only shows an error toast.
        Toast.makeText(this, getString(R.string.donat_error), Toast.LENGTH_SHORT).show();
    }

    //分享
    private void onShare() {

        // For a clip, a cached MP4 in the "Video" cache folder is shared at once when shareFile
        // reports success; otherwise the clip is fetched in state 3, and PlayViewHandler shares it
        // once packaged.
        int pos = mViewPager.getCurrentItem();
        ItemEventInfo itemEventInfo = mItemEventInfos.get(pos);

        if (itemEventInfo.getFileName() != null && !itemEventInfo.getFileName().isEmpty()) {
            File dirFile = FileUtils.getCacheDirectory(this, "Video", itemEventInfo.getEventId() + ".mp4");
            if (FileUtils.shareFile(this, dirFile.getPath(), "video/*")) {
                return;
            }
            connectDevice(200, COPY_FILE_TO_SHARE_STATE);
        } else if (itemEventInfo.getThumbUrl() != null && !itemEventInfo.getThumbUrl().isEmpty()) {
            final File pictureFile = FileUtils.getCacheDirectory(this, "Image",
                    itemEventInfo.getEventId() + ".jpg");
            if (FileUtils.shareFile(this, pictureFile.getPath(), "image/*")) {
                return;
            }
            // For a photo that is not cached, the thumbnail URL is downloaded into the "Image"
            // cache folder and then shared; a failed call does nothing, and error reports only a
            // lost network.
            XMAccountController.downEventImages(itemEventInfo.getThumbUrl(), pictureFile.getPath(), new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String string) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    FileUtils.shareFile(PlaybackViewActivity.this, pictureFile.getPath(), "image/*");
                }

                @Override
                public void failed(Call call, IOException e) {

                }

                @Override
                public void error(HttpErrorInfo errorInfo) {
                    if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(PlaybackViewActivity.this, mTitleBar, getString(R.string.network_loading_error_string));
                    }
                }
            });
        } else {
            // An event with neither a file name nor a thumbnail URL has nothing to share or save.
            SnackBarUtils.topErrorMessage(this, mTitleBar, getString(R.string.xmp2p_errtype_playback_fial_not_file));
        }
    }

    //下载
    public void onDownFile() {
        // A clip has three outcomes: if both the cached copy and the record-folder copy exist, it
        // is only registered with the media store; if only the cache exists, it is copied on a
        // worker thread; if neither exists, it is fetched over P2P in state 2.
        int adapterPosition = mViewPager.getCurrentItem();
        ItemEventInfo itemEventInfo = mItemEventInfos.get(adapterPosition);
        if (itemEventInfo.getFileName() != null && !itemEventInfo.getFileName().isEmpty()) {
            File dirFile = FileUtils.getCacheDirectory(this, "Video",
                    itemEventInfo.getEventId() + ".mp4");

            if (dirFile.exists()) {
                String localFile = FileUtils.getRecordPath(getApplicationContext()) +
                        itemEventInfo.getEventId() + ".mp4";
                File file = new File(localFile);
                if (!file.exists()) {
                    mPagerAdapter.setLoadingViewVisible(true, 0);
                    setViewItemsEnable(false);
                    // Paging and buttons stay locked while the copy runs; the UI is restored in
                    // the posted runnable, which runs after the FileCopyHelper constructor returns
                    // on the worker thread.
                    ThreadPoolUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            mFileCopyHelper = new FileCopyHelper(dirFile.getPath(), localFile);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPagerAdapter.setLoadingViewVisible(false, 0);
                                    setViewItemsEnable(true);
                                    FileUtils.updateMedia(PlaybackViewActivity.this, localFile, "video/mp4");
                                    SnackBarUtils.topSuccessMessage(mTitleBar, getString(R.string.live_video_saved_phone_album));
                                    mFileCopyHelper = null;
                                }
                            });
                        }
                    });
                } else {
                    // The record copy already exists, so it is only registered with the media
                    // store again before the success message.
                    FileUtils.updateMedia(this, localFile, "video/mp4");
                    SnackBarUtils.topSuccessMessage(mTitleBar, getString(R.string.live_video_saved_phone_album));
                }
            } else {
                connectDevice(200, COPY_FILE_TO_PHOTO_STATE);
            }
        } else if (itemEventInfo.getThumbUrl() != null && !itemEventInfo.getThumbUrl().isEmpty()) {
            File dirFile = FileUtils.getCacheDirectory(this, "Image",
                    itemEventInfo.getEventId() + ".jpg");
            String localFile = FileUtils.getScreenshotPath(getApplicationContext()) +
                    itemEventInfo.getEventId() + ".jpg";

            // A photo is saved directly only when both the cached download and the
            // screenshot-folder copy exist; otherwise the thumbnail is downloaded into the cache
            // first.
            if (dirFile.exists() && new File(localFile).exists()) {
                ImageUtils.downFileSaveImages(this, localFile);
                mPagerAdapter.setLoadingViewVisible(false, 0);
                setViewItemsEnable(true);
                SnackBarUtils.topSuccessMessage(mTitleBar, getString(R.string.live_video_saved_phone_album));
                mFileCopyHelper = null;
            } else {
                mPagerAdapter.setLoadingViewVisible(true, 0);
                setViewItemsEnable(false);
                XMAccountController.downEventImages(itemEventInfo.getThumbUrl(), dirFile.getPath(), new OkHttpUtil.NetCall() {
                    @Override
                    public void success(Result result, Call call, String string) {
                        // After the download, the cached image is copied to the screenshot path,
                        // and the UI thread saves it to the album and unlocks the screen.
                        mFileCopyHelper = new FileCopyHelper(dirFile.getPath(), localFile);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageUtils.downFileSaveImages(PlaybackViewActivity.this, localFile);
                                mPagerAdapter.setLoadingViewVisible(false, 0);
                                setViewItemsEnable(true);
                                SnackBarUtils.topSuccessMessage(mTitleBar, getString(R.string.live_video_saved_phone_album));
                                mFileCopyHelper = null;
                            }
                        });
                    }

                    @Override
                    public void failed(Call call, IOException e) {
                        // A failed download unlocks the pager and buttons and drops the copy
                        // helper, so the user can try again.
                        mPagerAdapter.setLoadingViewVisible(false, 0);
                        setViewItemsEnable(true);
                        mFileCopyHelper = null;
                    }

                    @Override
                    public void error(HttpErrorInfo errorInfo) {
                        if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(PlaybackViewActivity.this, mTitleBar,
                                    getString(R.string.network_loading_error_string));
                        }
                    }
                });
            }
        } else {
            SnackBarUtils.topErrorMessage(this, mTitleBar, getString(R.string.xmp2p_errtype_playback_fial_not_file));
        }
    }

    /**
     * Deletes the server record of the event on screen, using its file date and a one-element id
     * list; on success the id is kept for finishActivity and the event is removed from the pager.
     */
    private void deleteServeFile() {
        if (mItemEventInfos == null) return;
        int adapterPosition = mViewPager.getCurrentItem();
        final ItemEventInfo info = mItemEventInfos.get(adapterPosition);
        String date = info.getFileDate();
        List<Long> idList = new ArrayList<>();
        idList.add(Long.valueOf(info.getEventId()));
        XMAccountController.deleteEventFile(date, idList, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String string) {
                // The flag is set before the pager refresh, so the page-change callback that
                // follows rebinds the view that moves into the freed position.
                isDeleteSuccess = true;
                LoadingDialog.dismissDialog();
                mDeleteArray.put(info.getEventId());
                // The list is changed in the network callback, while the pager refresh is posted
                // to the UI thread; once the last event is gone the screen closes and reports the
                // deletes.
                mItemEventInfos.remove(info);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPagerAdapter != null) {
                            mPagerAdapter.refreshDataList(mItemEventInfos);
                        }
                        if (mItemEventInfos.size() == 0) {
                            finishActivity();
                        }
                    }
                });

            }

            @Override
            public void failed(Call call, IOException e) {
                // Only the loading dialog is dismissed on failure, and the event stays in the
                // list.
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(PlaybackViewActivity.this, mTitleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * Runs on the main thread; the tag is JSON text or an error code string for most types and an
     * Integer for the 116 retry and the end of playback, and any cast or parse failure is caught
     * and printed below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase videoTrue) {
        try {
            String type = videoTrue.getType();
            switch (type) {
                case "bus_error_connect":
                    p2pErrorConnect(videoTrue.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(videoTrue.getTag().toString());
                    break;
                case "bus_send_cmd":
                    sendCmd();
                    break;
                // "200", "201" and "120" carry the device's JSON answer to the play, play-control
                // and delete commands.
                case "200":// 播放结果
                    onPlayDeviceRecordVideoProcResult(videoTrue.getTag().toString());
                    break;
                case "201":// 播放控制结果
                    onPlayRecViewCtrlProcResult(videoTrue.getTag().toString());
                    break;
                // The device has answered the clip delete, and the matching server record is
                // removed next.
                case "120"://删除设备文件
                    deleteLocalFile(videoTrue.getTag().toString());
                    break;
                case "bus_error_event_116_connect":
                    p2pError116Connect((Integer) videoTrue.getTag());
                    break;
                case "bus_play_view_end":
                    onPushCmdRet((Integer) videoTrue.getTag());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPlayDeviceRecordVideoProcResult(String jsonString) {
        AppLog.log(jsonString);
        try {
            JSONObject object = new JSONObject(jsonString);
            // A missing "token" key logs the JSONException and leaves the earlier token in place.
            mCurrentPlayFileToken = object.getInt("token");
        } catch (JSONException e) {
            AppLog.log(e.toString());
        }
    }

    public void onPlayRecViewCtrlProcResult(String jsonString) {
        AppLog.log(jsonString);
        mCurrentPlayFileToken = 0;
    }

    /**
     * Error 116 stops the codec and puts the failed command back on the queue; it is retried 1500
     * ms later through sendCmd on the handler's thread.
     */
    public void p2pError116Connect(int cmdid) {
        AppLog.log("p2pError116Connect cmdid = " + cmdid);
        P2PStreamCall.getCodecInstance().enableAudio(false);
        P2PStreamCall.getCodecInstance().stop();
        cmdList.add(cmdid);
        AppLog.log("thread --->" + (Looper.getMainLooper().getThread() == Thread.currentThread()));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCmd();
            }
        }, 1500);
    }

    /**
     * Stops the MP4 recording that playDeviceFile started for this fetch, whatever command value
     * arrives.
     */
    public void onPushCmdRet(int cmd) {
        P2PStreamCall.getCodecInstance().stopRecordToMP4();
    }

    public void p2pErrorConnect(String errCode) {
        AppLog.log("p2pErrorConnect code = " + errCode);
        // A non-numeric code throws NumberFormatException here, which onEventBusMsg catches, so
        // none of the clean-up below runs in that case.
        int code = Integer.valueOf(errCode);
        SnackBarUtils.topWarnMessage(mTitleBar, ResultCode.getP2PCodeMessage(code));
        mPagerAdapter.setLoadingViewVisible(false, 0);
        setViewItemsEnable(true);
        closeP2P();
        handler.removeMessages(500);
        P2PStreamCall.getCodecInstance().enableAudio(false);
        P2PStreamCall.getCodecInstance().stop();
    }

    /**
     * Errno 116 restarts the device playback; any other errno unlocks the screen and shows its
     * message, and errno 12 also offers to open the settings page of the camera.
     */
    public void p2pErrorMessage(String jsonString) {
        AppLog.log("p2pErrorMessage jsonString = " + jsonString);
        try {
            JSONObject object = new JSONObject(jsonString);
            int errno = object.getInt("errno");
            if (errno == 116) {
                playDeviceFile();
            } else {
                mPagerAdapter.setLoadingViewVisible(false, 0);
                setViewItemsEnable(true);
                SnackBarUtils.topErrorMessage(this, mTitleBar, ResultCode.getP2PCodeMessage(errno));
                if (errno == 12) { //文件可能已丢失
                    if (baseCircleDialog != null) {
                        baseCircleDialog.dialogDismiss();
                    }
                    baseCircleDialog = new CircleDialog.Builder()
                            .setWidth(0.85f)
                            .setText(getString(R.string.play_video_file_may_be_missing))
                            .configText(IosDialog.getConfigText())
                            .configPositive(IosDialog.getConfigButton())
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // intentOpen is set before finish, so closeP2P and onDestroy
                                    // leave the connection and codec listeners to the settings
                                    // page, opened with "intent" 2 and the serial of the event on
                                    // screen.
                                    intentOpen = true;
                                    ItemEventInfo info = mItemEventInfos.get(mViewPager.getCurrentItem());
                                    Intent intent = new Intent(PlaybackViewActivity.this, FragmentSettingActivity.class);
                                    intent.putExtra("intent", 2);
                                    intent.putExtra("device_sn", info.getCameraSn());
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .setNegative(getString(R.string.dialog_cancel), null)
                            .show(getSupportFragmentManager());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These clean-up steps run after every branch above, and also after a JSON parse failure.
        P2PStreamCall.getCodecInstance().enableAudio(false);
        closeP2P();
        handler.removeMessages(500);
    }

    /**
     * The device's JSON reply is only logged; the server record is deleted whatever the reply
     * holds.
     */
    public void deleteLocalFile(String jsonString) {
        AppLog.log("jsonString = " + jsonString);
        deleteServeFile();
    }

    /**
     * Commands run in the order they were queued, and each is removed only after it ran; a value
     * other than 200 or 120 is removed without any action.
     */
    public void sendCmd() {
        AppLog.log("发送命令------>sendCmd ");
        while (cmdList.size() > 0) {
            int cmd = cmdList.get(0);
            switch (cmd) {
                case 200:  //播放设备文件
                    playDeviceFile();
                    break;
                case 120://删除设备文件
                    try {
                        // Command 120 waits 500 ms on the calling thread, then removes a clip from
                        // the device storage, whose answer arrives as event "120", or removes a
                        // photo's server record directly.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int adapterPosition = mViewPager.getCurrentItem();
                    ItemEventInfo info = mItemEventInfos.get(adapterPosition);
                    if (info.getFileName() != null && !info.getFileName().isEmpty()) {
                        P2PStreamCall.getInstanceP2P().deleteRecFileOfStorage(info.getFileDate(), info.getFileName());
                    } else {
                        deleteServeFile();
                    }
                    break;
            }
            cmdList.remove(0);
        }
    }

    /**
     * The system back key also goes through finishActivity, so deletes are reported.
     */
    @Override
    public void onBackPressed() {
        finishActivity();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait shows the title bar and the function bar; any other orientation hides both,
        // leaving the pager to fill the screen.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mTitleBar.setVisibility(View.VISIBLE);
            findViewById(R.id.play_history_function_ll).setVisibility(View.VISIBLE);
        } else {
            mTitleBar.setVisibility(View.GONE);
            findViewById(R.id.play_history_function_ll).setVisibility(View.GONE);
        }
    }

    /**
     * In landscape, the top of the window's visible frame is handed to the adapter as an offset;
     * portrait passes 0.
     */
    private void initVideoWindowLayout(int state, int videoWidth, int videoHeight) {
        AppLog.log("initVideoWindowLayout----->" + state);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (state == Configuration.ORIENTATION_PORTRAIT) {
            mPagerAdapter.initSensorPortrait(dm, 0);
        } else if (state == Configuration.ORIENTATION_LANDSCAPE) {
            Rect outRect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            AppLog.log(outRect.top + "----> top");
            mPagerAdapter.initSensorLandscape(dm, outRect.top);
        }
    }

    /**
     * True only once the settings page has been opened from the missing-file dialog.
     */
    boolean intentOpen = false;

    private void closeP2P() {
        LoadingDialog.dismissDialog();
        // Clearing the token marks that no device playback is running.
        mCurrentPlayFileToken = 0;
        AppLog.log("closeP2P ----->");
        AppLog.log("closeP2P ----->" + P2PStreamCall.getCodecInstance().isRecord());

        // An MP4 recording still in progress is stopped, with false passed to stopRecordToMP4.
        if (P2PStreamCall.getCodecInstance().isRecord()) {
            P2PStreamCall.getCodecInstance().stopRecordToMP4(false);
        }
        // Unless the settings page took over, the connection and codec stop and the header
        // listener is detached; it is attached again only in initData.
        if (!intentOpen) {
            P2PStreamCall.getInstance().stopConnect();
            P2PStreamCall.getInstance().stopCodec();
            P2PStreamCall.getInstance().setAVStreamHeaderListener(null);
        }

    }

    @Override
    protected void onDestroy() {
        // Pending retries and progress messages are dropped; the handler is then set to null,
        // which onStopPackaged checks before posting.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (!intentOpen) {
            P2PStreamCall.getCodecInstance().setVideoPackagedListener(null);
            P2PStreamCall.getCodecInstance().setFilterListener(null);
        }
        super.onDestroy();
    }

    /**
     * cmd is the command to run once connected: 200 fetches the file and 120 deletes it.
     * For 120 the pager loading view is not shown, because onDelete has already shown
     * LoadingDialog.
     */
    public void connectDevice(int cmd, int currentDownState) {
        // Resetting the start timestamp lets the first header of the new stream become the zero
        // point for progress.
        startTime = -1;
        if (cmd != 120) {
            mPagerAdapter.setLoadingViewVisible(true, 0);
            setViewItemsEnable(false);
        }
        mCurrentDownState = currentDownState;
        AppLog.log("connectDevice cmd = " + cmd + ", currentDownState = " + currentDownState);
        // The event is read now on the UI thread and captured, so the worker thread connects the
        // camera of the page that started the fetch.
        ItemEventInfo info = mItemEventInfos.get(mViewPager.getCurrentItem());
        mVideoHeight = DBUtils.getInstance().getDeviceHeight(info.getCameraSn());
        mVideoWidth = DBUtils.getInstance().getDeviceWidth(info.getCameraSn());
        // Clearing first leaves exactly one pending command, which sendCmd runs once the
        // "bus_send_cmd" event arrives after the connection.
        cmdList.clear();
        cmdList.add(cmd);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(info.getCameraSn());
                AppLog.log("connectInfo = " + deviceInfo);
                // With no stored device info there is nothing to connect to, so the pager, buttons
                // and loading dialog are restored on the UI thread.
                if (deviceInfo != null) {
                    P2PStreamCall.getInstance().connectDevice(deviceInfo);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPagerAdapter.setLoadingViewVisible(false, 0);
                            setViewItemsEnable(true);
                            LoadingDialog.dismissDialog();
                        }
                    });
                }
            }
        });

    }

    int num = 0;

    private void playDeviceFile() {
        AppLog.log("------>playDeviceFile");
        ItemEventInfo info = mItemEventInfos.get(mViewPager.getCurrentItem());
        // The stream is switched to playback rather than live view before the file is requested.
        P2PStreamCall.getInstance().setLiveView(false, true);
        File dirFile = FileUtils.getCacheDirectory(this, "Video",
                info.getEventId() + ".mp4");
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                ItemEventInfo itemEventInfo = mItemEventInfos.get(mViewPager.getCurrentItem());
                // Recording into the cache file "Video/<eventId>.mp4" starts before the device is
                // asked to play the recording, so the stream is captured from its first frames;
                // the file is identified by its date and name.
                P2PStreamCall.getCodecInstance().startRecordMP4File(dirFile.getPath(), 15);
                num++;
                String date = itemEventInfo.getFileDate();
                String fileName = itemEventInfo.getFileName();
                P2PStreamCall.getInstanceP2P().playDeviceRecordVideo(date, fileName, 1, 0);
            }
        });
    }

    /**
     * Drops the device stream and shuts down audio and decoding; it is used when the handler
     * reports a poor network with code 501.
     */
    private void closeStream() {
        P2PStreamCall.getInstanceP2P().stopConnectDevice();
        P2PStreamCall.getCodecInstance().enableAudio(false);
        P2PStreamCall.getCodecInstance().stop();
        P2PStreamCall.getCodecInstance().releaseAudio();
    }

    /**
     * Locking paging while busy keeps getCurrentItem on the event being fetched, which callbacks
     * and handler code read again later.
     */
    private void setViewItemsEnable(boolean enable) {
        mPagerAdapter.setViewItemsEnable(enable);
        mViewPager.setNoScroll(!enable);
        mDownImageLl.setEnabled(enable);
        mShareImageLl.setEnabled(enable);
        mDonateImageLl.setEnabled(enable);
        mDeleteImageLl.setEnabled(enable);
    }

    /**
     * Created in onCreate on the main thread, so its messages run there; the activity is held only
     * through a WeakReference, and messages are ignored once it is gone.
     */
    private final class PlayViewHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        PlayViewHandler(Activity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case HANDLER_PLAY_VIDEO:
                        String filePath = msg.obj.toString();
                        // mCurrentDownState, set in connectDevice, decides what happens to the
                        // packaged file: state 2 adds its record copy to the media store, state 3 shares it,
                        // and any other state plays it in the pager.
                        if (mCurrentDownState == COPY_FILE_TO_PHOTO_STATE) {
                            FileUtils.updateMedia(PlaybackViewActivity.this, filePath, "video/mp4");
                            SnackBarUtils.topSuccessMessage(mTitleBar, getString(R.string.live_video_saved_phone_album));
                        } else if (mCurrentDownState == COPY_FILE_TO_SHARE_STATE) {
                            FileUtils.shareFile(PlaybackViewActivity.this, filePath, "video/*");
                        } else {
                            mPagerAdapter.onVideoPlay(filePath);
                        }
                        break;
                    // onStopPackaged sends this before HANDLER_PLAY_VIDEO, so the loading view is
                    // hidden and the screen unlocked before the file is played, saved or shared.
                    case HANDLER_VEDIO_FILE_DOWNED:
                        mPagerAdapter.setLoadingViewVisible(false, 0);
                        setViewItemsEnable(true);
                        mFileCopyHelper = null;
                        break;
                    case 501://网络不佳提示
                        // A poor network ends the stream entirely and tells the user.
                        closeStream();
                        SnackBarUtils.topErrorMessage(PlaybackViewActivity.this, mTitleBar, getString(R.string.live_video_network_seems_not_good));
                        break;
                    //当前下载进度
                    case 502:
                        // The percentage is elapsed stream time over the event length, both in the
                        // same timestamp units; for example, an event with length 30000 and
                        // progress 15000 gives 50.
                        ItemEventInfo itemEventInfo = mItemEventInfos.get(mViewPager.getCurrentItem());
                        long count = (itemEventInfo.getEndTime() - itemEventInfo.getStartTime());
                        float progress = (Float) msg.obj;
                        int current = (int) (progress / count * 100);
                        // A negative result is shown as 1 and anything above 97 as 97, so the bar
                        // never reads full before packaging completes; for example, 29500 of 30000
                        // gives 98, which shows as 97.
                        if (current < 0) {
                            current = 1;
                        } else if (current > 97) {
                            current = 97;
                        }
                        mPagerAdapter.setLoadingViewVisible(true, current);
                        break;
                }
            }
        }
    }

    /**
     * Turns video header timestamps into progress: the first header after connectDevice sets
     * startTime, later ones post their distance from it as code 502, and an earlier timestamp is
     * only logged as the end of the download.
     */
    private class AVStreamHeaderListeners implements P2PStreamCall.AVStreamHeaderListener {

        @Override
        public void onVStreamHeader(AVStreamHeader avStreamHeader) {
            if (startTime == -1) {
                startTime = avStreamHeader.m_TimeStamp;
            }
            if (avStreamHeader.m_TimeStamp < startTime) {
                AppLog.log("当前下载结束 startTime-->" + startTime + ", avStreamHeader.m_TimeStamp = " + avStreamHeader.m_TimeStamp);
            } else {
                float progress = avStreamHeader.m_TimeStamp - startTime;
                handler.obtainMessage(502, Float.valueOf(progress)).sendToTarget();
            }
        }

        @Override
        public void onAStreamHeader(AVStreamHeader avStreamHeader) {

        }
    }

    private class OnPageChangeListeners implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            AppLog.log("onPageScrolled");
            // onPageScrolled fires many times during a swipe; the autoPlay flag makes only the
            // first call for the opened page bind its view and play its cached clip, or fetch it
            // in state 1 when no cache exists.
            ItemEventInfo info = mItemEventInfos.get(position);
            if (info.isAutoPlay()) {
                info.setAutoPlay(false);
                View view = mViewPager.findViewWithTag(position);
                mPagerAdapter.initView(view, position);
                if (info.getFileName() != null && !info.getFileName().isEmpty()) {
                    File dirFile = FileUtils.getCacheDirectory(PlaybackViewActivity.this, "Video",
                            info.getEventId() + ".mp4");

                    if (dirFile.exists()) {
                        mPagerAdapter.onVideoPlay(dirFile.getPath());
                    } else {
                        connectDevice(200, DOWN_FILE_TO_LOCAL_STATE);
                    }
                }
            } else {
                // Every other scroll callback resets the player and closes the P2P connection,
                // which stops any fetch that is still running.
                mPagerAdapter.resetPlayState();
                closeP2P();
            }

            // After a delete, the view at this position is rebound once to the event that moved
            // into it.
            if (isDeleteSuccess && mPagerAdapter != null) {
                View view = mViewPager.findViewWithTag(position);
                mPagerAdapter.initView(view, position);
                isDeleteSuccess = false;
            }
        }

        @Override
        public void onPageSelected(int i) {
            // Item views are found by a tag that holds their position, so the adapter must tag
            // each page with its index for this to bind anything.
            View view = mViewPager.findViewWithTag(i);
            if (view != null) {
                if (mPagerAdapter != null) {
                    mPagerAdapter.initView(view, i);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class VideoPackagedListeners implements VideoPackagedListener {

        @Override
        public void onStartedPackaged() {

        }

        @Override
        public void onStopPackaged(MP4Info info) {
            AppLog.log("onStopPackaged ---->" + info.toString());
            // Only a successful packaging result hands on the file and stops the connection.
            if (info != null && info.isResult()) {
                // The handler is given the record copy when saving to the album, else the cached file.
                String handedPath = info.getFilePath();
                if (mCurrentDownState == COPY_FILE_TO_PHOTO_STATE) {
                    String filePath = info.getFilePath();
                    // The file name after the last separator is kept and appended to the record
                    // folder; for example, ".../Video/123.mp4" becomes "123.mp4" there.
                    int splitIndex = filePath.lastIndexOf(File.separator);
                    String fileName = filePath.substring(splitIndex + 1);
                    String localFile = FileUtils.getRecordPath(getApplicationContext()) + fileName;
                    //保存到相册
                    PlaybackViewActivity.this.mFileCopyHelper = new FileCopyHelper(info.getFilePath(), localFile);
                    handedPath = localFile;
                }
                try {
                    if (handler != null) {
                        handler.sendEmptyMessage(HANDLER_VEDIO_FILE_DOWNED);
                        handler.obtainMessage(HANDLER_PLAY_VIDEO, handedPath).sendToTarget();
                    }

                    // The connection and codec stop once the file is complete; any exception from
                    // these calls or the posts above is swallowed.
                    P2PStreamCall.getInstance().stopConnect();
                    P2PStreamCall.getInstance().stopCodec();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Reacts to decoded frames and codec notices by logging only; frame data is not used here.
     */
    private class AVFilterListeners implements AVFilterListener {

        @Override
        public void onLastFrameRgbData(int[] data, int nWidth, int nHeight, boolean success) {

        }

        @Override
        public void onVideoFrameUsed(H264Frame frame) {
            // A frame older than the stream's first header is logged as the end of playback.
            if (frame.getFrameTimeStamp() < startTime) {
                AppLog.log("播放结束-->");
            } else {
                AppLog.log("当前播放进度-->" + mCurrentProgress);
            }
        }

        @Override
        public void onCodecNotify(int what, Object tag) {
            AppLog.log("onCodecNotify---->" + what);
        }

        @Override
        public void onAudioFrameUsed(AudioFrame frame) {
        }

        @Override
        public void onAudioRecordData(AudioFrame frame) {
        }
    }
}
