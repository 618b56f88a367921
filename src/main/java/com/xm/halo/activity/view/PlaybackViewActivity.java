/*
 * Shows a swipeable pager of recorded camera events and lets the user play, save to the album,
 * share or delete the event on screen. Pictures are fetched over HTTP from their thumbnail URL,
 * while video clips are pulled from the camera over a P2P session. For a clip, connectDevice
 * queues a command in cmdList, sendCmd later drains that queue, and playDeviceFile records the
 * incoming stream into a cached MP4. VideoPackagedListeners then hands the finished file to
 * PlayViewHandler, which plays, shares or publishes it according to mCurrentDownState, the value
 * connectDevice stored before the session began. Stream headers feed a progress percentage through
 * the same handler, and deleted event ids are collected in mDeleteArray and posted as a sticky bus
 * event when the screen closes.
 */
package com.xm.halo.activity.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.BusUtils;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.activity.home.FragmentSettingActivity;
import com.xm.halo.adapter.PlayViewAdapter;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.ItemEventInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.utils.AppLog;
import com.xm.halo.utils.CmdList;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.FileCopyHelper;
import com.xm.halo.utils.FileUtils;
import com.xm.halo.utils.ImageUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.PermissionsUtils;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.views.LoadingDialog;
import com.xm.halo.views.MyViewPager;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the four function buttons and as the adapter's page-click
 * listener. The P2P and codec callbacks are inner classes that initData registers on the shared
 * P2PStreamCall instances.
 */
public class PlaybackViewActivity extends BaseActivity implements PlayViewAdapter.OnPagerItemClickListener, View.OnClickListener {

    private CommonTitleBar mTitleBar;
    private LinearLayout mDownImageLl;
    private LinearLayout mShareImageLl;
    private LinearLayout mDonateImageLl;
    private LinearLayout mDeleteImageLl;
    private MyViewPager mViewPager;
    private ArrayList<ItemEventInfo> mItemEventInfos;
    private PlayViewAdapter mPagerAdapter;
    private JSONArray mDeleteArray;
    private FileCopyHelper mFileCopyHelper;     // 复制视频文件的工具类
    /**
     * The sentinel -1 means no stream header has been seen yet. connectDevice resets it, so the
     * first header of each session becomes the zero point for download progress.
     */
    private long startTime = -1;
    /**
     * Set after a successful server delete, so that the next onPageScrolled rebinds the page that
     * slid into the removed item's place.
     */
    private boolean isDeleteSuccess;

    /**
     * Created in onCreate and set to null in onDestroy. Callbacks post to it, which is why
     * onStopPackaged checks it for null first.
     */
    private PlayViewHandler handler;
    /**
     * Message codes for the finished-file flow. onStopPackaged sends 505 before 504, and one
     * handler's queue keeps that order, so the UI is unlocked before the file is played, shared or
     * published.
     */
    private final static int HANDLER_PLAY_VIDEO = 504;
    private final static int HANDLER_VEDIO_FILE_DOWNED = 505;

    /**
     * Starting page read from the intent. Later code reads mViewPager.getCurrentItem() instead of
     * this value.
     */
    private int currentIndex;

    /**
     * connectDevice stores one of these states in mCurrentDownState, and onStopPackaged and
     * PlayViewHandler branch on it once the MP4 is complete. onDelete passes 0, which equals none
     * of the three.
     */
    private final static int DOWN_FILE_TO_LOCAL_STATE = 1;      // 下载视频至本地状态
    private final static int COPY_FILE_TO_PHOTO_STATE = 2;      // 视频下载到相册的状态
    private final static int COPY_FILE_TO_SHARE_STATE = 3;      // 分享文件的状态
    private int mCurrentDownState;                              // 当前下载状态
    private int mCurrentProgress;                               // 当前视频进度
    private int mCurrentPlayFileToken;                          // 远程播放的token
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * FIFO queue of pending P2P commands. connectDevice replaces its contents with a single
     * command, p2pError116Connect appends one, and sendCmd runs and removes entries from the head.
     */
    private CmdList<Integer> cmdList = new CmdList<>();
    /**
     * Holds the missing-file dialog, so that a second errno 12 dismisses the old dialog before a
     * new one is shown.
     */
    BaseCircleDialog baseCircleDialog;
    /**
     * Becomes true only when the user leaves for the device settings screen. While it is true,
     * closeP2P keeps the connection and codec running and onDestroy leaves the codec listeners in
     * place.
     */
    boolean intentOpen = false;

    @Override
    protected int initLayout() {
        return R.layout.activity_play_history;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown, so playback and downloads
        // are not interrupted by the screen timeout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        intentOpen = false;
        mDeleteArray = new JSONArray();
        cmdList.clear();
        // The handler must exist before initData registers the stream and packaging listeners that
        // post to it.
        handler = new PlayViewHandler(this);

        initView();
        initData();

        // Requests external storage read and write access. Both callbacks are empty, so the screen
        // carries on whatever the user answers.
        PermissionsUtils.setPermission(this, new AcpListener() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied(List<String> permissions) {
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter's lifecycle is mirrored here and in onPause, and bus registration is paired
        // with the unregister call in onStop.
        mPagerAdapter.onStart();
        BusUtils.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground silences audio, stops any copy still held in mFileCopyHelper and
        // tears down the P2P session. Nothing in onStart restarts an interrupted download.
        P2PStreamCall.getCodecInstance().enableAudio(false);
        if (mFileCopyHelper != null)
            mFileCopyHelper.stopCopyFile();
        closeP2P();
        mPagerAdapter.onStop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusUtils.unregister(this);

    }

    @Override
    public void pagerItemClick(View view, ItemEventInfo eventInfo) {
    }

    @Override
    public void pagerItemClick(View view) {
        int viewId = view.getId();
        // Both the play and replay buttons fetch the clip again from the camera. Because the state
        // is DOWN_FILE_TO_LOCAL_STATE, the finished file is played in the pager.
        if (viewId == R.id.play_history_item_play || viewId == R.id.play_history_item_re_play) {
            connectDevice(200, DOWN_FILE_TO_LOCAL_STATE);
        }
    }

    private void initView() {
        mTitleBar = findViewById(R.id.play_history_title_bar);
        mViewPager = findViewById(R.id.play_history_view_pager);
        mDownImageLl = findViewById(R.id.play_history_function_down);
        mShareImageLl = findViewById(R.id.play_history_function_share);
        mDonateImageLl = findViewById(R.id.play_history_function_donate);
        mDeleteImageLl = findViewById(R.id.play_history_function_delete);
        mDownImageLl.setOnClickListener(this);
        mShareImageLl.setOnClickListener(this);
        mDonateImageLl.setOnClickListener(this);
        mDeleteImageLl.setOnClickListener(this);

        // Only the left title-bar button is handled. It goes through finishActivity, so pending
        // deletions are reported just as they are for the back key.
        mTitleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                switch (action) {
                    case CommonTitleBar.ACTION_LEFT_BUTTON:
                        finishActivity();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void finishActivity() {
        // Deleted ids are posted once, as a JSON array string such as [101,102], and as a sticky
        // event so that a subscriber registering later can still receive it. Nothing is posted if
        // no delete succeeded.
        if (mDeleteArray != null && mDeleteArray.length() > 0) {
            BusUtils.postSticky("event_device_delete", mDeleteArray.toString());
        }
        finish();
    }

    private void initData() {
        // Precondition: the intent carries a serializable ArrayList under "list" and a position
        // inside it. A missing list or an out-of-range position throws here. Marking the item as
        // auto-play lets the first onPageScrolled call start it.
        mItemEventInfos = (ArrayList<ItemEventInfo>) getIntent().getSerializableExtra("list");
        currentIndex = getIntent().getIntExtra("position", 0);
        mItemEventInfos.get(currentIndex).setAutoPlay(true);

        mPagerAdapter = new PlayViewAdapter(mItemEventInfos);
        mPagerAdapter.setOnPagerItemClickListener(this);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(currentIndex);
        mViewPager.addOnPageChangeListener(new OnPageChangeListeners());

        // These listeners are installed on shared P2PStreamCall singletons, so they replace
        // whatever was set before. onDestroy clears the packaged and filter listeners again unless
        // intentOpen is set.
        P2PStreamCall.getInstance().setAVStreamHeaderListener(new AVStreamHeaderListeners());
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
            default:
                break;
        }
    }

    /**
     * 删除
     */
    private void onDelete() {
        // Pauses the adapter's player before the confirmation dialog is shown.
        if (mPagerAdapter != null)
            mPagerAdapter.onVideoPause(true);
        ItemEventInfo eventInfo = mItemEventInfos.get(mViewPager.getCurrentItem());
        String tip = getString(R.string.dialog_event_play_delete_photo);

        // A non-empty file name marks a clip held on the camera, which sendCmd deletes from the
        // device's storage. Otherwise the event is only a picture, and the dialog text follows the
        // same split.
        if (eventInfo.getFileName() != null && !eventInfo.getFileName().isEmpty()) {
            tip = getString(R.string.dialog_event_play_delete_clip);
        }
        IosDialog.showNegativeAndPositive(tip, getString(R.string.dialog_confirm), getString(R.string.dialog_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For command 120, connectDevice shows no progress overlay and does not lock the
                // controls, so this modal LoadingDialog covers the delete instead.
                LoadingDialog.showDialog(PlaybackViewActivity.this);
                connectDevice(120, 0);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show(getSupportFragmentManager());
    }

    /**
     * 捐赠
     */
    private void onDonate() {
        // Only shows an error toast; nothing is sent.
        Toast.makeText(this, getString(R.string.donat_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * 分享
     */
    private void onShare() {
        // Shares from the app cache first and fetches only when that fails. Pictures are
        // downloaded from their thumbnail URL. Clips go through a P2P session in
        // COPY_FILE_TO_SHARE_STATE, and PlayViewHandler shares the finished MP4.
        ItemEventInfo eventInfo = mItemEventInfos.get(mViewPager.getCurrentItem());
        if (eventInfo.getFileName() == null || eventInfo.getFileName().isEmpty()) {
            if (eventInfo.getThumbUrl() != null && !eventInfo.getThumbUrl().isEmpty()) {
                File file = FileUtils.getCacheDirectory(this, "Image", eventInfo.getEventId() + ".jpg");
                boolean shareFileStatus = FileUtils.shareFile(this, file.getPath(), "image/*");
                // A true result means the cached picture could be shared, so no download is
                // needed.
                if (shareFileStatus) return;
                XMAccountController.downEventImages(eventInfo.getThumbUrl(), file.getPath(), new OkHttpUtil.NetCall() {
                    @Override
                    public void success(Result result, Call call, String response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });

                        // The share starts as soon as the download has been written to the cache
                        // path.
                        FileUtils.shareFile(PlaybackViewActivity.this, file.getPath(), "image/*");
                    }

                    @Override
                    public void failed(Call call, IOException e) {

                    }

                    @Override
                    public void error(HttpErrorInfo error) {
                        // Only a lost network is reported. Other errors, and the failed callback,
                        // end without any message.
                        if (null != error) {
                            if (!error.isNetworkAvailable()) {
                                SnackBarUtils.topErrorMessage(PlaybackViewActivity.this, mTitleBar, getString(R.string.network_loading_error_string));
                            }
                        }
                    }
                });
            } else {
               // Events with neither a clip name nor a thumbnail URL have nothing to share.
               SnackBarUtils.topErrorMessage(this, mTitleBar, getString(R.string.xmp2p_errtype_playback_fial_not_file));
            }

        } else {
            File file = FileUtils.getCacheDirectory(this, "Video", eventInfo.getEventId() + ".mp4");
            boolean shareFileStatus = FileUtils.shareFile(this, file.getPath(), "video/*");
            // When sharing the cache path fails, the clip is pulled from the camera, and the share
            // happens later in PlayViewHandler.
            if (!shareFileStatus) {
                connectDevice(200, COPY_FILE_TO_SHARE_STATE);
            }
        }
    }

    /**
     * 下载文件至相册
     */
    public void onDownFile() {
        // 判断需要下载的文件的类型
        ItemEventInfo eventInfo = mItemEventInfos.get(mViewPager.getCurrentItem());
        // For pictures, the cached copy lives in the Image cache and the published copy under the
        // screenshot path, both named eventId.jpg. Both must exist for the save to count as
        // already done.
        if (eventInfo.getFileName() == null || eventInfo.getFileName().isEmpty()) {
            if (eventInfo.getThumbUrl() != null && !eventInfo.getThumbUrl().isEmpty()) {
                File file = FileUtils.getCacheDirectory(this, "Image", eventInfo.getEventId() + ".jpg");
                String photoFileName = FileUtils.getScreenshotPath() + eventInfo.getEventId() + ".jpg";
                if (file.exists() && new File(photoFileName).exists()) {
                    SnackBarUtils.topSuccessMessage(mTitleBar, getString(R.string.live_video_saved_phone_album));
                    return;
                }

                // The loading overlay and the locked controls stay in place until success or
                // failed restores them.
                mPagerAdapter.setLoadingViewVisible(true, 0);
                setViewItemsEnable(false);
                XMAccountController.downEventImages(eventInfo.getThumbUrl(), file.getPath(), new OkHttpUtil.NetCall() {
                    @Override
                    public void success(Result result, Call call, String response) {
                        // The helper is held in the field so onPause can call stopCopyFile on it.
                        // It is cleared on the UI thread after the result is shown.
                        mFileCopyHelper = new FileCopyHelper(file.getPath(), photoFileName);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageUtils.refreshPhone(PlaybackViewActivity.this, photoFileName);
                                mPagerAdapter.setLoadingViewVisible(false, 0);
                                setViewItemsEnable(true);
                                SnackBarUtils.topSuccessMessage(mTitleBar, getString(R.string.live_video_saved_phone_album));
                                mFileCopyHelper = null;
                            }
                        });
                    }

                    @Override
                    public void failed(Call call, IOException e) {
                        mPagerAdapter.setLoadingViewVisible(false, 0);
                        setViewItemsEnable(true);
                        mFileCopyHelper = null;
                    }

                    @Override
                    public void error(HttpErrorInfo error) {
                        if (null != error) {
                            if (!error.isNetworkAvailable()) {
                                SnackBarUtils.topErrorMessage(PlaybackViewActivity.this, mTitleBar, getString(R.string.network_loading_error_string));
                            }
                        }
                    }
                });
            } else {
                SnackBarUtils.topErrorMessage(this, mTitleBar, getString(R.string.xmp2p_errtype_playback_fial_not_file));
            }

        } else {
            // For clips there are three cases. If the file is already in the record directory, it
            // is refreshed and reported. If it is cached but not published, it is copied on a pool
            // thread. If it is not cached, it is fetched from the camera in
            // COPY_FILE_TO_PHOTO_STATE, and onStopPackaged makes the copy.
            File file = FileUtils.getCacheDirectory(this, "Video", eventInfo.getEventId() + ".mp4");
            if (file.exists()) {
                String videoFileName = FileUtils.getRecordPath() + eventInfo.getEventId() + ".mp4";
                if (new File(videoFileName).exists()) {
                    ImageUtils.refreshPhone(this, videoFileName);
                    SnackBarUtils.topSuccessMessage(mTitleBar, getString(R.string.live_video_saved_phone_album));
                    return;
                }

                mPagerAdapter.setLoadingViewVisible(true, 0);
                setViewItemsEnable(false);
                // The helper is built off the main thread, and the UI restore is posted back with
                // runOnUiThread.
                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        mFileCopyHelper = new FileCopyHelper(file.getPath(), videoFileName);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPagerAdapter.setLoadingViewVisible(false, 0);
                                setViewItemsEnable(true);
                                ImageUtils.refreshPhone(PlaybackViewActivity.this, videoFileName);
                                SnackBarUtils.topSuccessMessage(mTitleBar, getString(R.string.live_video_saved_phone_album));
                                mFileCopyHelper = null;
                            }
                        });
                    }
                });

            } else {
                connectDevice(200, COPY_FILE_TO_PHOTO_STATE);
            }
        }
    }


    /**
     * 删除服务器文件
     */
    private void deleteServeFile() {
        if (mItemEventInfos == null)
            return;
        // The item is captured now, so the later removal targets this object even if the visible
        // page changes while the request is in flight.
        final ItemEventInfo info = mItemEventInfos.get(mViewPager.getCurrentItem());
        String fileDate = info.getFileDate();
        List<Long> ids = new ArrayList<>();
        // The request takes a list of ids, and here it always holds exactly one: the event id
        // parsed as a Long.
        ids.add(Long.valueOf(info.getEventId()));
        XMAccountController.deleteEventFile(fileDate, ids, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                // On success the id is recorded for finishActivity and the item is removed from
                // the list, then the pager is refreshed on the UI thread. If the last item is
                // gone, the screen closes and posts the deleted ids.
                isDeleteSuccess = true;
                LoadingDialog.dismissDialog();
                mDeleteArray.put(info.getEventId());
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
                // Failure only closes the loading dialog, and the item stays in the list.
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo error) {
                if (null != error) {
                    if (!error.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(PlaybackViewActivity.this, mTitleBar, getString(R.string.network_loading_error_string));
                    }
                }
            }
        });
    }

    /**
     * Stores the token from a reply such as {"token":7}. If the text is not JSON or the key is
     * missing, the error is logged and the previous token is kept.
     */
    public void onPlayDeviceRecordVideoProcResult(String message) {
        LogPrint.print_s(message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            mCurrentPlayFileToken = jsonObject.getInt("token");
        } catch (JSONException e) {
            LogPrint.print_s(e.toString());
        }
    }

    /**
     * Any reply clears the token; the message itself is only logged.
     */
    public void onPlayRecViewCtrlProcResult(String message) {
        LogPrint.print_s(message);
        mCurrentPlayFileToken = 0;
    }

    /**
     * Stops audio and the decoder, appends the command to the queue and waits 1.5 seconds on the
     * calling thread. It then runs sendCmd, which executes every command still queued, in order.
     */
    public void p2pError116Connect(int cmd) {
        LogPrint.print_s("p2pError116Connect cmdid = " + cmd);
        P2PStreamCall.getCodecInstance().enableAudio(false);
        P2PStreamCall.getCodecInstance().stop();
        cmdList.add(cmd);
        AppLog.log("thread --->" + (Looper.getMainLooper().getThread() == Thread.currentThread()));
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendCmd();
    }

    /**
     * Ends the current MP4 recording; cmd is not inspected.
     */
    public void onPushCmdRet(int cmd) {
        P2PStreamCall.getCodecInstance().stopRecordToMP4();
    }

    /**
     * Expects the message to be decimal text such as "5", since Integer.valueOf throws
     * NumberFormatException otherwise. The code becomes a warning, the UI is unlocked, and the
     * session and decoder are stopped.
     */
    public void p2pErrorConnect(String message) {
        LogPrint.print_s("p2pErrorConnect code = " + message);
        int errorCode = Integer.valueOf(message);
        SnackBarUtils.topWarnMessage(mTitleBar, ResultCode.getP2PCodeMessage(errorCode));
        mPagerAdapter.setLoadingViewVisible(false, 0);
        setViewItemsEnable(true);
        closeP2P();
        // Drops any pending messages with code 500 before stopping audio and the decoder.
        handler.removeMessages(500);

        P2PStreamCall.getCodecInstance().enableAudio(false);
        P2PStreamCall.getCodecInstance().stop();
    }

    /**
     * Parses an error reply such as {"errno":12}. errno 116 retries playDeviceFile and returns
     * before any cleanup. Every other code unlocks the UI, shows its text and then closes the
     * session.
     */
    public void p2pErrorMessage(String message) {
        LogPrint.print_s("p2pErrorMessage jsonString = " + message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            int code = jsonObject.getInt("errno");
            if (code == 116) {
                playDeviceFile();
                return;
            }
            mPagerAdapter.setLoadingViewVisible(false, 0);
            setViewItemsEnable(true);
            SnackBarUtils.topErrorMessage(this, mTitleBar, ResultCode.getP2PCodeMessage(code));

            // errno 12 additionally offers a jump to the device settings screen in a dialog that
            // cannot be dismissed by touching outside it.
            if (code == 12) {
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
                                // Set before finish, so that closeP2P and onDestroy leave the P2P
                                // connection and codec listeners in place.
                                intentOpen = true;
                                final ItemEventInfo info = mItemEventInfos.get(mViewPager.getCurrentItem());
                                Intent intent = new Intent(PlaybackViewActivity.this, FragmentSettingActivity.class);
                                // The settings screen receives intent=2 and the camera serial.
                                // Finishing here removes this screen from the back stack.
                                intent.putExtra("intent", 2);
                                intent.putExtra("device_sn", info.getCameraSn());
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNegative(getString(R.string.dialog_cancel), null)
                        .show(getSupportFragmentManager());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached for every errno except 116, and also after a JSON parse error.
        P2PStreamCall.getCodecInstance().enableAudio(false);

        closeP2P();
        handler.removeMessages(500);
    }

    /**
     * Logs the reply and then deletes the server record for the current item through
     * deleteServeFile.
     */
    public void deleteLocalFile(String message) {
        LogPrint.print_s("jsonString = " + message);
        deleteServeFile();
    }

    public void sendCmd() {
        LogPrint.print_s("发送命令------>sendCmd ");
        // Drains the queue from its head. Each command is removed only after it has run, so a
        // command added during the loop is also executed.
        while (cmdList.size() > 0) {
            int cmd = cmdList.get(0);
            switch (cmd) {
                // Command 200 starts remote playback, which also records the clip into the cache.
                case 200:
                    playDeviceFile();
                    break;
                case 120:
                    // Command 120 waits half a second. It then deletes a clip from the camera's
                    // storage by date and name or, for a picture event, deletes only the server
                    // record.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    final ItemEventInfo info = mItemEventInfos.get(mViewPager.getCurrentItem());
                    if (info.getFileName() != null && !info.getFileName().isEmpty()) {
                        P2PStreamCall.getInstanceP2P().deleteRecFileOfStorage(info.getFileDate(), info.getFileName());
                    } else {
                        deleteServeFile();
                    }
                default:
                    break;
            }
            cmdList.remove(0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the title bar and the function row, leaving the screen to the pager.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mTitleBar.setVisibility(View.VISIBLE);
            findViewById(R.id.play_history_function_ll).setVisibility(View.VISIBLE);
        } else {
            mTitleBar.setVisibility(View.GONE);
            findViewById(R.id.play_history_function_ll).setVisibility(View.GONE);
        }
    }

    private void closeP2P() {
        // Called from onPause, page swipes and error paths. An unfinished recording is stopped
        // first. The connection and codec are then stopped unless the user is on the way to the
        // settings screen.
        LoadingDialog.dismissDialog();

        mCurrentPlayFileToken = 0;
        AppLog.log("closeP2P ----->");
        AppLog.log("closeP2P ----->" + P2PStreamCall.getCodecInstance().isRecord());

        if (P2PStreamCall.getCodecInstance().isRecord()) {
            P2PStreamCall.getCodecInstance().stopRecordToMP4(false);
        }

        if (!intentOpen) {
            P2PStreamCall.getInstance().stopConnect();
            P2PStreamCall.getInstance().stopCodec();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending progress and file messages are dropped and the handler is set to null, which
        // onStopPackaged checks before posting.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (!intentOpen) {
            P2PStreamCall.getCodecInstance().setVideoPackagedListener(null);
            P2PStreamCall.getCodecInstance().setFilterListener(null);
        }
        super.onDestroy();
    }

    /**
     * 连接设备
     */
    public void connectDevice(int cmd, int currentDownState) {
        startTime = -1;
        // Commands other than 120 show the progress overlay and lock paging and buttons until the
        // file arrives or an error path unlocks them.
        if (cmd != 120) {
            mPagerAdapter.setLoadingViewVisible(true, 0);
            setViewItemsEnable(false);
        }
        mCurrentDownState = currentDownState;
        LogPrint.print_s("connectDevice cmd = " + cmd + ", currentDownState = " + currentDownState);
        final ItemEventInfo info = mItemEventInfos.get(mViewPager.getCurrentItem());
        mVideoHeight = DBUtils.getInstance().getDeviceHeight(info.getCameraSn());
        mVideoWidth = DBUtils.getInstance().getDeviceWidth(info.getCameraSn());
        // The queue is reset to just this command, which waits there until sendCmd runs it.
        cmdList.clear();
        cmdList.add(cmd);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The device lookup and the connect run on the pool. If the camera is unknown, the
                // UI is unlocked again and the command stays queued.
                DeviceInfo connectInfo = DBUtils.getInstance().getDeviceInfo(info.getCameraSn());
                LogPrint.print_s("connectInfo = " + connectInfo);
                if (connectInfo != null) {
                    P2PStreamCall.getInstance().connectDevice(connectInfo);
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

    /**
     * 远程播放
     */
    private void playDeviceFile() {
        LogPrint.print_s("------>playDeviceFile");
        final ItemEventInfo info = mItemEventInfos.get(mViewPager.getCurrentItem());
        P2PStreamCall.getInstance().setLiveView(false, true);
        // The target is the same cache path that onDownFile, onShare and onPageScrolled check, so
        // the finished download is found there next time.
        final File file = FileUtils.getCacheDirectory(this, "Video", info.getEventId() + ".mp4");
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The event is read again on the pool thread, so it is the page that is current
                // when the task runs.
                ItemEventInfo eventInfo = mItemEventInfos.get(mViewPager.getCurrentItem());

                int videoFlipState = DBUtils.getInstance().getDeviceVideoFlip(eventInfo.getCameraSn());
                // Any non-zero flip setting records with a rotation of 180, and zero records with
                // none. Recording starts before the playback request is sent.
                if (videoFlipState != 0) {
                    LogPrint.print_s("videoFlipState = " + videoFlipState + " | rotate = 180");
                    P2PStreamCall.getCodecInstance().startRecordMP4File(file.getPath(), 15, 180);
                } else {
                    LogPrint.print_s("videoFlipState = " + videoFlipState + " | rotate = 0");
                    P2PStreamCall.getCodecInstance().startRecordMP4File(file.getPath(), 15, 0);
                }
                num++;
                String fileDate = eventInfo.getFileDate();
                String fileName = eventInfo.getFileName();
                P2PStreamCall.getInstanceP2P().playDeviceRecordVideo(fileDate, fileName, 1, 0);
            }
        });
    }

    /**
     * Stops the device connection, audio and decoder, then releases audio. Used by message 501.
     */
    private void closeStream() {
        P2PStreamCall.getInstanceP2P().stopConnectDevice();
        P2PStreamCall.getCodecInstance().enableAudio(false);
        P2PStreamCall.getCodecInstance().stop();
        P2PStreamCall.getCodecInstance().releaseAudio();
    }

    /**
     * While a transfer runs, paging is blocked and the page controls and all four function buttons
     * are disabled. Passing true restores them.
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
     * Counts playDeviceFile tasks and is incremented on pool threads.
     */
    int num = 0;

    private class AVStreamHeaderListeners implements P2PStreamCall.AVStreamHeaderListener {

        @Override
        public void onVStreamHeader(AVStreamHeader avStreamHeader) {
            // Example: the first header at 1000 sets the baseline, and a later header at 6000
            // posts 5000.0f as message 502, which PlayViewHandler turns into a percentage. A
            // timestamp below the baseline is only logged.
            if (startTime == -1)
                startTime = avStreamHeader.m_TimeStamp;

            if (avStreamHeader.m_TimeStamp < startTime) {
                LogPrint.print_s("当前下载结束 startTime-->" + startTime + ", avStreamHeader.m_TimeStamp = " + avStreamHeader.m_TimeStamp);
            } else {
                float progress = (float) (avStreamHeader.m_TimeStamp - startTime);
                handler.obtainMessage(502, progress).sendToTarget();
            }
        }

        @Override
        public void onAStreamHeader(AVStreamHeader avStreamHeader) {
        }
    }

    private class OnPageChangeListeners implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            LogPrint.print_s("onPageScrolled");
            // Runs on every scroll frame. The item marked in initData starts on its first call: a
            // cached clip plays at once, a missing clip is fetched in DOWN_FILE_TO_LOCAL_STATE,
            // and a picture event only gets its view bound. Every later call resets the player and
            // closes any P2P session.
            ItemEventInfo eventInfo = mItemEventInfos.get(position);
            // 需要自动连接设备播放视频
            if (eventInfo.isAutoPlay()) {
                // 点进来默认自动连接设备
                eventInfo.setAutoPlay(false);
                // Pages are looked up by a tag equal to the boxed position.
                View view = mViewPager.findViewWithTag(position);
                mPagerAdapter.initView(view, position);
                if (eventInfo.getFileName() != null && !eventInfo.getFileName().isEmpty()) {
                    File file = FileUtils.getCacheDirectory(PlaybackViewActivity.this, "Video", eventInfo.getEventId() + ".mp4");
                    if (file.exists()) {
                        mPagerAdapter.onVideoPlay(file.getPath());
                    } else {
                        connectDevice(200, DOWN_FILE_TO_LOCAL_STATE);
                    }
                }
            } else {
                mPagerAdapter.resetPlayState();
                closeP2P();
            }

            // After a delete, the page now at this position shows a different item, so it is bound
            // again once.
            if (isDeleteSuccess) {
                if (mPagerAdapter != null) {
                    View view = mViewPager.findViewWithTag(position);
                    mPagerAdapter.initView(view, position);
                    isDeleteSuccess = false;
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Rebinds the newly selected page. The view is null when the pager has not created
            // that page yet.
            View view = mViewPager.findViewWithTag(position);
            if (view != null && mPagerAdapter != null) {
                mPagerAdapter.initView(view, position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }


    private class AVFilterListeners implements AVFilterListener {

        @Override
        public void onVideoFrameUsed(H264Frame h264Frame) {
            // Only logs. Frames older than the session baseline are logged as the end of playback.
            if (h264Frame.getFrameTimeStamp() < startTime) {
                LogPrint.print_s("播放结束-->");
            } else {
                LogPrint.print_s("当前播放进度-->" + mCurrentProgress);
            }
        }

        @Override
        public void onAudioFrameUsed(AudioFrame audioFrame) {

        }

        @Override
        public void onAudioRecordData(AudioFrame audioFrame) {

        }

        @Override
        public void onLastFrameRgbData(int[] ints, int i, int i1, boolean b) {

        }

        @Override
        public void onCodecNotify(int notifyCode, Object obj) {
            LogPrint.print_s("onCodecNotify---->" + notifyCode);
        }
    }


    private class VideoPackagedListeners implements VideoPackagedListener {

        @Override
        public void onStartedPackaged() {
        }

        @Override
        public void onStopPackaged(MP4Info mp4Info) {
            AppLog.log("onStopPackaged ---->" + mp4Info.toString());
            if (mp4Info != null && mp4Info.isResult()) {
                // Only a photo-album download gets a FileCopyHelper, and the handler is given its
                // copy. Playback and share use the cached MP4 where it was written.
                String handedPath = mp4Info.getFilePath();
                if (mCurrentDownState == COPY_FILE_TO_PHOTO_STATE) {
                    String filePath = mp4Info.getFilePath();
                    // The separator is kept: /cache/Video/42.mp4 gives /42.mp4, which is appended
                    // to the record path.
                    String newFileName = filePath.substring(filePath.lastIndexOf(File.separator));
                    String newFilePath = FileUtils.getRecordPath() + newFileName;
                    mFileCopyHelper = new FileCopyHelper(mp4Info.getFilePath(), newFilePath);//复制到新的目录
                    handedPath = newFilePath;
                }
                try {
                    if (null != handler) {
                        handler.sendEmptyMessage(HANDLER_VEDIO_FILE_DOWNED);
                        handler.obtainMessage(HANDLER_PLAY_VIDEO, handedPath).sendToTarget();
                    }
                    // The session and decoder are stopped once the file is complete. Exceptions
                    // from posting or stopping are caught and ignored.
                    P2PStreamCall.getInstance().stopConnect();
                    P2PStreamCall.getInstance().stopCodec();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Handles progress and file messages on the main looper, and ignores them once the weakly held
     * activity has been collected.
     */
    private final class PlayViewHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        PlayViewHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 502:
                        ItemEventInfo eventInfo = mItemEventInfos.get(mViewPager.getCurrentItem());
                        // Example: an event from 1000 to 11000 spans 10000, so an elapsed 5000.0f
                        // gives 50. Negative results become 1 and results above 97 are capped at
                        // 97. A zero span gives Infinity and so 97, or NaN and so 0 on the very
                        // first header.
                        long endTime = eventInfo.getEndTime() - eventInfo.getStartTime();
                        int progress = (int) (((Float) msg.obj / endTime) * 100);
                        if (progress < 0) {
                            progress = 1;
                        } else if (progress > 97) {
                            progress = 97;
                        }
                        mPagerAdapter.setLoadingViewVisible(true, progress);
                        break;
                    case 501:
                        closeStream();
                        SnackBarUtils.topErrorMessage(PlaybackViewActivity.this, mTitleBar, getString(R.string.live_video_network_seems_not_good));
                        break;
                    case HANDLER_PLAY_VIDEO:
                        String filePath = msg.obj.toString();
                        // The photo state publishes the copied file and reports success, the share
                        // state shares the cached MP4, and any other state, including playback
                        // downloads, plays the file in the pager.
                        if (mCurrentDownState == COPY_FILE_TO_PHOTO_STATE) {
                            ImageUtils.refreshPhone(PlaybackViewActivity.this, filePath);
                            SnackBarUtils.topSuccessMessage(mTitleBar, getString(R.string.live_video_saved_phone_album));
                        } else if (mCurrentDownState == COPY_FILE_TO_SHARE_STATE) {
                            FileUtils.shareFile(PlaybackViewActivity.this, filePath, "video/*");
                        } else {
                            mPagerAdapter.onVideoPlay(filePath);
                        }
                        break;
                    case HANDLER_VEDIO_FILE_DOWNED:
                        mPagerAdapter.setLoadingViewVisible(false, 0);
                        setViewItemsEnable(true);
                        mFileCopyHelper = null;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }
}
