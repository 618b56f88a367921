/*
 * Plays back one camera event inside its host activity: a clip stored on the device is pulled over
 * the P2P stream, recorded into a cached MP4 and then shown in a VideoView, while picture events
 * only show, save, share or delete their thumbnail. The visibility hooks drive the flow: resume
 * registers on EventBus and either replays the cached file or connects to the device with a queued
 * command, and the bus_send_cmd message then makes sendCmd run that command (200 plays the file,
 * 120 deletes it). Stream-header callbacks turn frame timestamps into a loading percentage, and
 * the packaging callback starts playback once the MP4 is written. Portrait and landscape controls
 * mirror each other and share one seek listener and one 40 ms refresh timer.
 */
package com.xm.adorcam.activity.view.play;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.wang.avi.AVLoadingIndicatorView;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.home.FragmentSettingActivity;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.ItemEventInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.entity.resp.DownNetCall;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.ImageUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.ToastUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;
import com.xm.adorcam.views.ScaleContainer;
import com.xm.sdk.struct.stream.AVStreamHeader;
import com.jalvivia.sdk.MP4Info;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work is split across the lazy-fragment hooks: views are bound once in onFragmentCreate, while
 * onFragmentResume and onFragmentPause start and stop playback and the P2P session each time the
 * page shows or hides.
 */
public class VideoPlayFragment extends MvvmLazyFragment {
    /**
     * Stores the host activity used for file paths, dialogs, UI-thread posts and finishing;
     * onFragmentCreate uses it at once, so it has to be set before that hook runs.
     */
    public void setActivity(VideoPlayActivity activity) {
        this.mActivity = activity;
    }

    private VideoPlayActivity mActivity;

    //封面预览小图
    private ImageView mStaticIv;
    //播放时间
    private TextView mTimerTv;
    /**
     * mTimeTv shows the total duration set when the player is prepared, while mTimerTv above holds
     * the elapsed time written by the refresh timer; the land pair below does the same for the
     * landscape strip.
     */
    private TextView mTimeTv;
    private TextView mLandTimerTv;
    private TextView mLandTimeTv;
    //播放进度
    private SeekBar mSeekBar;
    /**
     * Landscape seek bar; each progress write in this class updates both bars, so they stay equal
     * when the orientation flips.
     */
    private SeekBar mLandSeekBar;
    //名称
    private TextView mNameTv;
    //暂停按钮
    private ImageView mPlayPauseIv;
    /**
     * The selected state of the play buttons means playing, and the code sets the portrait and
     * landscape buttons together.
     */
    private ImageView mLandPlayPauseIv;
    //全屏按钮
    private ImageView mScreenIv;
    private ImageView mLandScreenIv;
    //屏幕比例布局
    private ScaleContainer mScaleContainer;
    //时间布局
    private TextView mDateTv;
    //顶部按钮
    private ConstraintLayout mActionBarCl;
    //底部按钮
    private ConstraintLayout mLandNavigationCl;
    //播放视图
    private VideoView mVideoView;

    //缓冲等待过程
    private LinearLayout mDownloadLl;
    private AVLoadingIndicatorView mDownloadGifView;
    /**
     * Shows "Loading..." plus a percentage while a clip is fetched; the paths that hide the
     * overlay reset it to the plain text.
     */
    private TextView mDownloadTv;

    //视频缓存文件
    private File mVideoFile;
    //图片缓存文件
    private File mImageFile;
    //设备信息
    private DeviceInfo mDeviceInfo;
    //事件信息
    private ItemEventInfo mEventBean;

    //竖屏横屏布局参数
    private ConstraintLayout.LayoutParams mVideoViewPortParams;
    /**
     * Built once per orientation and reused; both keep a 1 to 0.5625 (16:9) ratio and differ only
     * in the width spec.
     */
    private ConstraintLayout.LayoutParams mVideoViewLandParams;

    //发送或者连接命令
    private List<Integer> mCmdList = new ArrayList<>();

    //判断当前生命周期是否可见
    public boolean isVisible = false;
    //判断所有控件是否可用
    private boolean isAllViewEnable = true;
    //判断是否可以滑动进度
    private boolean isSeekBarScroll = true;
    //播放状态
    private final static int VIDEO_STOP = 0X0000;
    private final static int VIDEO_PLAYING = 0X0001;
    /**
     * onVideoPause checks for VIDEO_PAUSE to skip repeated pauses, and playback completion also
     * sets it.
     */
    private final static int VIDEO_PAUSE = 0X0002;

    /**
     * Starts at VIDEO_STOP (0) as an int field default, so the first pause request is not skipped.
     */
    private int mCurrentPlayState;
    //跳转到设置页面的标记，跳转时不关闭P2P连接
    private boolean intentOpen;

    //定时任务
    private Disposable mDisposable;

    //dialog
    private BaseCircleDialog baseCircleDialog;

    public ItemEventInfo getEventItem() {
        return mEventBean;
    }

    public DeviceInfo getDeviceInfoItem() {
        return mDeviceInfo;
    }

    public void setEventItem(ItemEventInfo bean) {
        this.mEventBean = bean;
    }

    /**
     * A non-empty file name marks a clip stored on the device; events without one are handled as
     * pictures, for which play and seek do nothing and save or share work on the thumbnail.
     */
    private boolean isEventVideoType() {
        return !TextUtils.isEmpty(mEventBean.getFileName());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video_play_layout;
    }

    @Override
    protected void initParams() {
    }

    @Override
    protected void onFragmentCreate() {
        // With no event the views are never bound; the resume and pause hooks repeat this null
        // check, so they never touch unset views.
        if (mEventBean == null) {
            return;
        }
        // From Android 10 (Q) the files go under app cache directories by media type, older
        // versions use the record and screenshot paths; naming by event id (event 42 gives
        // "42.mp4" and "42.jpg") lets a later visit to the same event find the cached files.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mVideoFile = FileUtils.getCacheDirectory(mActivity, Environment.DIRECTORY_MOVIES, mEventBean.getEventId() + ".mp4");
        } else {
            mVideoFile = new File(FileUtils.getRecordPath(mActivity) + mEventBean.getEventId() + ".mp4");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mImageFile = FileUtils.getCacheDirectory(mActivity, Environment.DIRECTORY_PICTURES, mEventBean.getEventId() + ".jpg");
        } else {
            mImageFile = new File(FileUtils.getScreenshotPath(mActivity) + mEventBean.getEventId() + ".jpg");
        }
        AppLog.log("onFragmentCreate " + mEventBean.getFileName());
        // Device info is looked up by camera serial; initView reads its name straight away.
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(mEventBean.getCameraSn());
        // Order matters: these calls bind the views that initScreenOrientation and the visibility
        // calls below use, and initLandView must run before showLandscape or showPortrait touch
        // the landscape strip.
        initView();
        initDownloadView();
        initVideoView();
        initLandView();
        initScreenOrientation();
        // Runs after initScreenOrientation and overrides the action-bar visibility it set: shown
        // for cloud and device-clip events, hidden for pictures.
        if (isCloudStorage()) {
            mActionBarCl.setVisibility(View.VISIBLE);
        } else if (isEventVideoType()) {
            mActionBarCl.setVisibility(View.VISIBLE);
        } else {
            mActionBarCl.setVisibility(View.GONE);
        }
    }

    private void initDownloadView() {
        //缓冲
        mDownloadLl = rootView.findViewById(R.id.fragment_video_play_download_ll);
        mDownloadGifView = rootView.findViewById(R.id.fragment_video_play_download_gif_view);
        mDownloadTv = rootView.findViewById(R.id.fragment_video_play_download_tv);
    }

    /**
     * 页面可见，重新播放
     */
    @Override
    protected void onFragmentResume() {
        // Registration comes before the null check and is undone in onFragmentPause, so the bus
        // subscription follows page visibility even with no event.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (mEventBean == null) {
            return;
        }
        // isVisible gates the delayed resend in p2pError116Connect, so a retry scheduled before a
        // pause is dropped.
        isVisible = true;
        AppLog.log("onFragmentResume " + mEventBean.getFileName());
        AppLog.log("isCloudStorage = " + isCloudStorage());
        //点播模式
        if (isCloudStorage()) {
            // A duration above zero means the VideoView already holds this clip, so playback
            // resumes where it stopped instead of reloading from the start through onVideoPlay.
            if (mVideoFile != null && mVideoFile.exists() && mVideoFile.length() > 0) {
                if (mVideoView.getDuration() > 0) {
                    onVideoStart();
                } else {
                    onVideoPlay(mVideoFile.getPath());
                }
            } else {
                setDownloadViewEnable(false);
                LoadingDialog.showDialog(mActivity);
                httpDownVideo(mEventBean.getCloudInfo().getVideoUrl());
            }
        } else {
            // New listener objects are installed on every resume; the packaging listener's start
            // callback resets the mStartTime baseline that the header listener reads.
            P2PStreamCall.getInstance().setAVStreamHeaderListener(new AVStreamHeaderListeners());
            P2PStreamCall.getCodecInstance().setVideoPackagedListener(new VideoPackagedListeners());
            if (isEventVideoType()) {
                if (mVideoFile != null && mVideoFile.exists() && mVideoFile.length() > 0) {
                    if (mVideoView.getDuration() > 0) {
                        onVideoStart();
                    } else {
                        onVideoPlay(mVideoFile.getPath());
                    }
                } else {
                    setDownloadViewEnable(false);
                    LoadingDialog.showDialog(mActivity);
                    // Queues 200 as the pending command; sendCmd runs it when the bus_send_cmd
                    // message arrives.
                    connectDevice(200);
                }
            }
        }
    }

    /**
     * 页面不可见，视频停止
     */
    @Override
    protected void onFragmentPause() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mEventBean == null) {
            return;
        }
        isVisible = false;
        // Pausing rather than stopping keeps the position, so the next resume takes the
        // onVideoStart branch.
        onVideoPause();
        //关闭
        if (mDownloadLl.getVisibility() == View.VISIBLE) {
            mDownloadLl.setVisibility(View.GONE);
        }
        P2PStreamCall.getCodecInstance().enableAudio(false);
        // closeP2P also resets the controls; the connection itself survives only when intentOpen
        // is set for the settings screen.
        closeP2P();
    }

    @Override
    protected void onFragmentDestroy() {
        // Disposes the 40 ms refresh timer so it stops touching views after the fragment is gone.
        stopTimer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase event) {
        try {
            // Runs on the main thread; the numeric types match command ids used here, 200 for play
            // results and 120 for the device delete. A tag of the wrong type or a bad number
            // string lands in the catch, which only prints the stack trace.
            switch (event.getType()) {
                case "bus_error_connect":
                    p2pErrorConnect(event.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(event.getTag().toString());
                    break;
                case "bus_send_cmd":
                    sendCmd();
                    break;
                case "200":
                    onPlayDeviceRecordVideoProcResult(event.getTag().toString());
                    break;
                case "201":
                    onPlayRecViewCtrlProcResult(event.getTag().toString());
                    break;
                case "bus_error_event_116_connect":
                    p2pError116Connect((Integer) event.getTag());
                    break;
                case "bus_play_view_end":
                    onPushCmdRet((Integer) event.getTag());
                    break;
                case "120":
                    deleteLocalFile(event.getTag().toString());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放事件回调
     */
    public void onPlayDeviceRecordVideoProcResult(String jsonString) {
        // Only logs the result; loading progress comes from the stream-header listener instead.
        AppLog.log(jsonString);
    }

    /**
     * 播放控制回调
     */
    public void onPlayRecViewCtrlProcResult(String jsonString) {
        AppLog.log(jsonString);
    }

    /**
     * P2P错误
     */
    public void p2pError116Connect(int code) {
        AppLog.log("p2pError116Connect cmdid = " + code);
        // Audio and decoding stop before the retry, so the resend starts from a stopped codec.
        P2PStreamCall.getCodecInstance().enableAudio(false);
        P2PStreamCall.getCodecInstance().stop();
        // Queues the failed command again and resends it after 1.5 seconds if the page is still shown.
        mCmdList.add(code);
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            if (isVisible) {
                sendCmd();
            }
        }, 1500, TimeUnit.MILLISECONDS);
    }

    /**
     * 播放结束
     */
    public void onPushCmdRet(int cmd) {
        // Ends the MP4 recording started in playDeviceFile once the device reports that playback
        // has ended.
        P2PStreamCall.getCodecInstance().stopRecordToMP4();
    }

    public void p2pErrorConnect(String jsonString) {
        AppLog.log("p2pErrorConnect code = " + jsonString);
        // The tag must be a decimal error code string; anything else throws here and is caught in
        // onEventBusMsg before the snackbar or closeP2P run.
        int errCode = Integer.valueOf(jsonString);
        SnackBarUtils.topWarnMessage(rootView, ResultCode.getP2PCodeMessage(errCode));
        closeP2P();
        P2PStreamCall.getCodecInstance().enableAudio(false);
        P2PStreamCall.getCodecInstance().stop();
    }

    public void p2pErrorMessage(String jsonString) {
        AppLog.log("p2pErrorMessage jsonString = " + jsonString);
        try {
            JSONObject obj = new JSONObject(jsonString);
            int errCode = obj.getInt("errno");
            //116: 重新播放设备文件；12: 提示文件可能丢失
            if (errCode == 116) {
                playDeviceFile();
                return;
            } else {
                SnackBarUtils.topErrorMessage(mActivity, rootView, ResultCode.getP2PCodeMessage(errCode));
            }
            if (errCode == 12) {
                // Any earlier dialog is dismissed first, so repeated code-12 errors leave a single
                // dialog.
                if (baseCircleDialog != null) {
                    baseCircleDialog.dialogDismiss();
                }
                //显示dialog
                baseCircleDialog = new CircleDialog.Builder()
                        .setWidth(0.85f)
                        .setText(getString(R.string.play_video_file_may_be_missing))
                        .configText(IosDialog.getConfigText())
                        .configPositive(IosDialog.getConfigButton())
                        .setCancelable(false).setCanceledOnTouchOutside(false)
                        .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Setting intentOpen makes the closeP2P run by the pause hook keep
                                // the P2P connection, codec and header listener alive while the
                                // settings screen opens.
                                intentOpen = true;
                                Intent intent = new Intent(mActivity, FragmentSettingActivity.class);
                                intent.putExtra("intent", 2);//跳转标记
                                intent.putExtra("device_sn", mEventBean.getCameraSn());
                                startActivity(intent);
                                mActivity.finish();
                            }
                        })
                        .setNegative(getString(R.string.dialog_cancel), null)
                        .show(getFragmentManager());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached for every code except 116, including after a JSON parse failure.
        P2PStreamCall.getCodecInstance().enableAudio(false);
        closeP2P();
    }

    public void deleteLocalFile(String jsonString) {
        AppLog.log("jsonString = " + jsonString);
        // The device-side delete (command 120) reports back through this bus message, so a clip is
        // removed from the device first and from the server next.
        deleteServeFile();
    }

    /**
     * 执行命令
     */
    public void sendCmd() {
        AppLog.log("发送命令------>sendCmd ");
        // Drains the queue from the head; each entry is removed after its case runs, so unknown
        // ids are dropped and each queued entry runs once.
        while (mCmdList.size() > 0) {
            int id = mCmdList.get(0);
            switch (id) {
                case 200:
                    // Command 200 swaps the loading dialog for the inline progress overlay, then
                    // asks the device to play the file while it is recorded.
                    LoadingDialog.dismissDialog();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mDownloadLl.getVisibility() == View.GONE) {
                                AppLog.log("downloadLl visible");
                                mDownloadLl.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    playDeviceFile();
                    break;
                case 120:
                    // The delete runs off the main thread after a 500 ms pause, using the event's
                    // file date and name to pick the file on device storage.
                    ThreadPoolUtils.execute(() -> {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        P2PStreamCall.getInstanceP2P().deleteRecFileOfStorage(mEventBean.getFileDate(), mEventBean.getFileName());
                    });
                    break;
                default:
                    break;
            }
            mCmdList.remove(0);
        }
    }

    private void initScreenOrientation() {
        // Sets the first layout from the current configuration; later rotations arrive through
        // onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showLandscape();
        } else {
            showPortrait();
        }
    }

    /**
     * 初始化View
     */
    private void initView() {
        //竖屏View
        mActionBarCl = rootView.findViewById(R.id.fragment_video_play_action_bar_cl);
        mNameTv = rootView.findViewById(R.id.fragment_video_play_name_tv);
        mScaleContainer = rootView.findViewById(R.id.fragment_video_play_scale_container);
        mPlayPauseIv = rootView.findViewById(R.id.fragment_video_play_pause_iv);
        mScreenIv = rootView.findViewById(R.id.fragment_video_play_screen_iv);
        mStaticIv = rootView.findViewById(R.id.fragment_video_play_iv);
        mTimerTv = rootView.findViewById(R.id.fragment_video_play_time1_tv);
        mTimeTv = rootView.findViewById(R.id.fragment_video_play_time2_tv);
        mSeekBar = rootView.findViewById(R.id.fragment_video_play_seek_bar);

        mNameTv.setText(mDeviceInfo.getName());
        // Glide loads the thumbnail into the preview image, with a default drawable on failure;
        // the preview stays until setDisplayView(true) swaps in the video.
        Glide.with(mActivity).load(mEventBean.getThumbUrl()).error(getResources().getDrawable(R.drawable.device_home_thump)).into(mStaticIv);

        //设置监听器
        mPlayPauseIv.setOnClickListener(new OnClickListenerImpl());
        // Each button gets its own listener instance, but onClick dispatches by comparing the view
        // with the fields, so one class serves all four buttons.
        mScreenIv.setOnClickListener(new OnClickListenerImpl());

        mSeekBar.setOnSeekBarChangeListener(mListener);
        // Returning true consumes the touch, so while isSeekBarScroll is false the bar cannot be
        // dragged; setDownloadViewEnable flips that flag.
        mSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !isSeekBarScroll;
            }
        });
    }

    private void initLandView() {
        //横竖屏切换View
        mLandSeekBar = rootView.findViewById(R.id.fragment_video_play_land_navigation_seek_bar);
        mLandNavigationCl = rootView.findViewById(R.id.fragment_video_play_land_navigation_cl);
        mLandPlayPauseIv = rootView.findViewById(R.id.fragment_video_play_land_navigation_play_iv);
        mLandScreenIv = rootView.findViewById(R.id.fragment_video_play_land_navigation_screen_iv);
        mLandTimerTv = rootView.findViewById(R.id.fragment_video_play_land_navigation_time1_tv);
        mLandTimeTv = rootView.findViewById(R.id.fragment_video_play_land_navigation_time2_tv);

        mLandScreenIv.setOnClickListener(new OnClickListenerImpl());
        mLandPlayPauseIv.setOnClickListener(new OnClickListenerImpl());

        // Both bars share mListener, so seeking behaves the same in either orientation.
        mLandSeekBar.setOnSeekBarChangeListener(mListener);
        mLandSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !isSeekBarScroll;
            }
        });
    }

    /**
     * 初始化视频View和监听事件
     */
    private void initVideoView() {
        mVideoView = rootView.findViewById(R.id.fragment_video_play_video_view);
        //播放初始化监听
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The duration in ms becomes both bar maximums, so progress, seekTo and the timer
                // all use milliseconds; 65000 ms shows as "01:05". Controls are re-enabled here
                // once the clip is ready.
                long total = mp.getDuration();
                AppLog.log(mp.getDuration() + "");
                setDownloadViewEnable(true);
                //转换类型
                mTimeTv.setText(convertSecToTimeString(total));
                mLandTimeTv.setText(convertSecToTimeString(total));
                //更新进度条
                mSeekBar.setMax(mp.getDuration());
                mLandSeekBar.setMax(mp.getDuration());
            }
        });

        //播放结束监听
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the state becomes VIDEO_PAUSE, the timer stops, both play buttons
                // deselect and both bars are pinned to their maximum.
                mCurrentPlayState = VIDEO_PAUSE;
                stopRefreshView(false);
                //转换类型
                String time = convertSecToTimeString(mSeekBar.getMax());
                mTimeTv.setText(time);
                mLandTimeTv.setText(time);
                //更新按钮
                mSeekBar.setProgress(mSeekBar.getMax());
                mLandSeekBar.setProgress(mLandSeekBar.getMax());
            }
        });

        //播放发生错误监听
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                //对发生的错误进行操作，返回true表示我对发生的错误已经进行了处理，false就会触发OnCompletionListener（）的onCompletion（）的方法
                AppLog.log("onError what = " + what + ", extra = " + extra);
                // onVideoStop swaps back to the thumbnail, zeroes the progress and releases the
                // player.
                onVideoStop();
                return true;
            }
        });
    }

    /**
     * 连接设备
     */
    public void connectDevice(int type) {
        // For 200 the controls are disabled first; clearing the queue leaves only this command
        // pending.
        if (type == 200) {
            setDownloadViewEnable(false);
        }
        mCmdList.clear();
        mCmdList.add(type);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The device record is read again on a worker thread; when it is missing, only the
                // loading dialog is dismissed and the command stays queued with no connection
                // made.
                DeviceInfo connectInfo = DBUtils.getInstance().getDeviceInfo(mEventBean.getCameraSn());
                AppLog.log("connectInfo = " + connectInfo);
                if (connectInfo != null) {
                    P2PStreamCall.getInstance().connectDevice(connectInfo);
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.dismissDialog();
                        }
                    });
                }
            }
        });
    }

    public void onDonate() {
        // Shows the toast only while the fragment is attached.
        if (getActivity() != null)
            Toast.makeText(getActivity(), getString(R.string.donat_error), Toast.LENGTH_SHORT).show();
    }


//------------------------------回调事件--------------------------------start

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //当屏幕切换时,控制控件显示形式
        AppLog.log("newConfig = " + newConfig.orientation);
        // Only landscape and portrait are handled; any other orientation value leaves the layout
        // as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            showLandscape();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            showPortrait();
        }
    }

//------------------------------回调事件--------------------------------end

    private void showLandscape() {
        AppLog.log("showLandscape");
        if (mVideoViewLandParams == null) {
            // Full width with height 0 lets the ratio derive the height from the width: a 1920 px
            // wide container gets 1080 px.
            mVideoViewLandParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
            mVideoViewLandParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            mVideoViewLandParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            mVideoViewLandParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            mVideoViewLandParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            mVideoViewLandParams.dimensionRatio = "1:0.5625";
        }
        // Landscape hides the top bar and shows the bottom navigation strip; showPortrait does the
        // reverse.
        mActionBarCl.setVisibility(View.GONE);
        mLandNavigationCl.setVisibility(View.VISIBLE);
        mScaleContainer.setLayoutParams(mVideoViewLandParams);
    }

    private void showPortrait() {
        AppLog.log("showPortrait");
        if (mVideoViewPortParams == null) {
            // Both dimensions use match-constraints here, so the 16:9 box is fitted inside the
            // parent bounds.
            mVideoViewPortParams = new ConstraintLayout.LayoutParams(0, 0);
            mVideoViewPortParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            mVideoViewPortParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            mVideoViewPortParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            mVideoViewPortParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            mVideoViewPortParams.dimensionRatio = "1:0.5625";
        }
        mLandNavigationCl.setVisibility(View.GONE);
        mActionBarCl.setVisibility(View.VISIBLE);
        mScaleContainer.setLayoutParams(mVideoViewPortParams);
    }

    /**
     * 播放设备文件
     */
    private void playDeviceFile() {
        AppLog.log("------>playDeviceFile");
        // Switches the stream out of live view before the recorded file is requested.
        P2PStreamCall.getInstance().setLiveView(false, true);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                String fileDate = mEventBean.getFileDate();
                String fileName = mEventBean.getFileName();
                // Asks the device to play this file, then starts writing the incoming stream into
                // the cached MP4; the packaging listener plays that file once the recording stops
                // with a good result.
                P2PStreamCall.getInstanceP2P().playDeviceRecordVideo(fileDate, fileName, 1, 0);
                //录制视频
                P2PStreamCall.getCodecInstance().startRecordMP4File(mVideoFile.getPath(), 15);
            }
        });
    }

    /**
     * 删除文件
     */
    private void deleteServeFile() {
        // Deletes by event id under the event's file date; a true result makes the activity drop
        // the event through remove() on the UI thread.
        if (mEventBean == null) {
            return;
        }
        String fileDate = mEventBean.getFileDate();
        List<Long> list = new ArrayList<>();
        list.add(mEventBean.getEventId());
        XMAccountController.deleteEventFile(fileDate, list, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                LoadingDialog.dismissDialog();
                if (result.isResult()) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.remove();
                        }
                    });
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo error) {
                // Returns silently when no error info is given or the network is reported
                // available; the snackbar appears only when the network is reported down.
                if (error == null || error.isNetworkAvailable()) {
                    return;
                }
                SnackBarUtils.topErrorMessage(mActivity, rootView, getString(R.string.network_loading_error_string));
            }
        });
    }

    /**
     * 关闭P2P服务
     */
    private void closeP2P() {
        // Resets the UI to idle: dismisses the loading dialog, re-enables controls, deselects
        // play, zeroes both bars and hides the overlay with its text restored.
        LoadingDialog.dismissDialog();
        setDownloadViewEnable(true);
        if (mPlayPauseIv.isSelected()) {
            mPlayPauseIv.setSelected(!mPlayPauseIv.isSelected());
            mLandPlayPauseIv.setSelected(mPlayPauseIv.isSelected());
        }
        mSeekBar.setProgress(0);
        mLandSeekBar.setProgress(0);
        if (mDownloadLl.getVisibility() == View.VISIBLE) {
            mDownloadLl.setVisibility(View.GONE);
            mDownloadTv.setText("Loading...");
        }
        // An unfinished MP4 recording is stopped before the connection is closed.
        if (P2PStreamCall.getCodecInstance().isRecord()) {
            P2PStreamCall.getCodecInstance().stopRecordToMP4(false);
        }
        // With intentOpen set, the connection, codec and header listener stay up for the settings
        // screen.
        if (!intentOpen) {
            P2PStreamCall.getInstance().stopConnect();
            P2PStreamCall.getInstance().stopCodec();
            P2PStreamCall.getInstance().setAVStreamHeaderListener(null);
        }
    }

    private void closeStream() {
        // Tears down the device connection and the codec, including its audio.
        P2PStreamCall.getInstanceP2P().stopConnectDevice();
        P2PStreamCall.getCodecInstance().stop();
        P2PStreamCall.getCodecInstance().releaseAudio();
        P2PStreamCall.getCodecInstance().enableAudio(false);
    }

    //下载事件
    void onDownloadLocal() {
        AppLog.log("onDownloadLocal isEventVideoType = " + isEventVideoType());
        // Picture events save the thumbnail instead: an existing cached JPEG is copied to the
        // album at once, otherwise it is downloaded to mImageFile first.
        if (!isEventVideoType() && !isCloudStorage()) {
            if (mEventBean.getThumbUrl() == null || mEventBean.getThumbUrl().isEmpty()) {
                SnackBarUtils.topErrorMessage(mActivity, rootView, getString(R.string.xmp2p_errtype_playback_fial_not_file));
                return;
            }
            if (mImageFile.exists()) {
                ImageUtils.downFileSaveImages(mActivity, mImageFile.getPath());
                SnackBarUtils.topSuccessMessage(rootView, getString(R.string.live_video_saved_phone_album));
                return;
            }
            XMAccountController.downEventImages(mEventBean.getThumbUrl(), mImageFile.getPath(), new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String response) {
                    // The download callback can arrive after the fragment detached, so it returns
                    // when there is no host activity.
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageUtils.downFileSaveImages(getActivity(), mImageFile.getPath());
                            ToastUtils.showToast(getString(R.string.live_video_saved_phone_album));
                        }
                    });

                }

                @Override
                public void failed(Call call, IOException e) {

                }

                @Override
                public void error(HttpErrorInfo error) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(() -> ToastUtils.showToast(getString(R.string.network_loading_error_string)));
                    }
                }
            });
            return;
        }
        // For clips, a missing or empty MP4 starts the same device fetch as play (command 200)
        // instead of saving.
        if (!mVideoFile.exists() || mVideoFile.length() <= 0) {
            LoadingDialog.showDialog(mActivity);
            connectDevice(200);
            return;
        }
        // updateMedia registers the existing MP4 as "video/mp4" before the saved message shows.
        FileUtils.updateMedia(mActivity, mVideoFile.getPath(), "video/mp4");
        SnackBarUtils.topSuccessMessage(rootView, getString(R.string.live_video_saved_phone_album));
    }

    //分享事件
    void onShare() {
        if (!isEventVideoType() && !isCloudStorage()) {
            if (mEventBean.getThumbUrl() == null || mEventBean.getThumbUrl().isEmpty()) {
                SnackBarUtils.topErrorMessage(mActivity, rootView, getString(R.string.xmp2p_errtype_playback_fial_not_file));
                return;
            }
            // A true result from shareFile ends here; on false the thumbnail is downloaded and
            // shared once it arrives.
            if (FileUtils.shareFile(mActivity, mImageFile.getPath(), "image/*")) {
                return;
            }
            XMAccountController.downEventImages(mEventBean.getThumbUrl(), mImageFile.getPath(), new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String response) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.shareFile(mActivity, mImageFile.getPath(), "image/*");
                        }
                    });
                }

                @Override
                public void failed(Call call, IOException e) {

                }

                @Override
                public void error(HttpErrorInfo error) {
                    if (error == null || error.isNetworkAvailable()) {
                        return;
                    }
                    SnackBarUtils.topErrorMessage(mActivity, rootView, getString(R.string.network_loading_error_string));
                }
            });
            return;
        }
        // For clips, a false result from shareFile starts fetching the MP4 from the device.
        if (!FileUtils.shareFile(mActivity, mVideoFile.getPath(), "video/*")) {
            LoadingDialog.showDialog(mActivity);
            connectDevice(200);
        }
    }

    //删除事件
    void onDeleteEvent() {
        // The confirm dialog needs a fragment manager, and events with share level 3 cannot be
        // deleted from here.
        if (getFragmentManager() == null) {
            return;
        }
        if (getEventItem().getShareLevel() == 3) {
            SnackBarUtils.topWarnMessage(rootView, getString(R.string.does_not_support_settings));
            return;
        }

        // Playback is paused while the confirm dialog is shown.
        onVideoPause();

        String msg = !isEventVideoType() ? getString(R.string.dialog_event_play_delete_photo) : getString(R.string.dialog_event_play_delete_clip);
        IosDialog.showNegativeAndPositive(msg, getString(R.string.dialog_confirm), getString(R.string.dialog_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingDialog.showDialog(mActivity);
                        // Pictures go straight to the server delete; clips connect with command
                        // 120, whose sendCmd deletes the device file, after which the bus "120"
                        // message calls deleteServeFile.
                        if (!isEventVideoType()) {
                            deleteServeFile();
                        } else {
                            connectDevice(120);
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }
        ).show(getFragmentManager());
    }

    /**
     * 毫秒转分秒
     */
    private String convertSecToTimeString(long timeMs) {
        // Takes milliseconds: 125500 ms gives 125 s, then "02:05"; minutes wrap at 60, so 3725000
        // ms also shows "02:05".
        long totalSeconds = timeMs / 1000;

        long minutes = (totalSeconds / 60) % 60;

        long seconds = totalSeconds % 60;

        return String.format("%02d:%02d", minutes, seconds);
    }

    //------------------播放视频--------------start
    public void onVideoPlay(String path) {
        AppLog.log("onVideoPlay path = " + path);
        // Guards against an empty path or a VideoView that was never bound.
        if (TextUtils.isEmpty(path) || mVideoView == null) {
            return;
        }
        mSeekBar.setProgress(0);
        mLandSeekBar.setProgress(0);
        mTimeTv.setText("00:00");
        mLandTimeTv.setText("00:00");
        // Progress and total time are reset and the thumbnail is swapped for the VideoView before
        // the new source is set.
        setDisplayView(true);
        File file = new File(path);
        Uri uri;
        // From API 24 a content URI from the app's FileProvider authority is used instead of a
        // file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mActivity, "com.xm.adorcam.fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        mVideoView.setVideoURI(uri);
        // start() is called before preparation finishes; onPrepared later sets the bar maximums
        // and re-enables controls.
        onVideoStart();
    }

    private void setDisplayView(boolean isShow) {
        mVideoView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mStaticIv.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    private void onVideoStart() {
        AppLog.log("onVideoStart");
        // Sets state and both buttons before starting, then restarts the refresh timer.
        mCurrentPlayState = VIDEO_PLAYING;
        mLandPlayPauseIv.setSelected(true);
        mPlayPauseIv.setSelected(true);
        mVideoView.start();
        startTimer();
    }

    private void onVideoPause() {
        AppLog.log("onVideoPause");
        // Returns when the view was never bound or playback is already paused, which lets
        // onFragmentPause call it freely.
        if (mVideoView == null || mCurrentPlayState == VIDEO_PAUSE) {
            return;
        }
        mCurrentPlayState = VIDEO_PAUSE;
        stopRefreshView(true);
        mPlayPauseIv.setSelected(false);
        mLandPlayPauseIv.setSelected(false);
        mVideoView.pause();
    }

    public void onVideoStop() {
        AppLog.log("onVideoStop");
        if (mVideoView == null) {
            return;
        }
        mCurrentPlayState = VIDEO_STOP;
        setDisplayView(false);
        stopRefreshView(false);
        mSeekBar.setProgress(0);
        mLandSeekBar.setProgress(0);
        mTimerTv.setText("00:00");
        mLandTimerTv.setText("00:00");
        // Stopping and suspending are posted to the UI thread, which releases the player for this
        // source.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVideoView.stopPlayback();
                mVideoView.suspend();
            }
        });
    }

    private void startTimer() {
        // Stopping any earlier timer first keeps a single timer running; ticks start at once and
        // repeat every 40 ms, delivered on the main thread.
        stopTimer();
        mDisposable = Observable.interval(0, 40, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (mVideoView.isPlaying()) {
                            int current = mVideoView.getCurrentPosition();
                            // Clamps the position to the bar maximum: with max 10000 and position
                            // 10040 the bar shows 10000.
                            int currentSeek = current >= mSeekBar.getMax() ? mSeekBar.getMax() : current;
                            mSeekBar.setProgress(currentSeek);
                            mLandSeekBar.setProgress(currentSeek);
                            //时间格式
                            mTimerTv.setText(convertSecToTimeString(currentSeek));
                            mLandTimerTv.setText(convertSecToTimeString(currentSeek));
                        }
                    }
                });
    }

    private void stopTimer() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            // Nulling the reference lets mListener's mDisposable != null check tell whether a
            // refresh is running.
            mDisposable = null;
        }
    }

    private boolean isCloudStorage() {
        // Returns false, so every isCloudStorage() branch here takes the device path.
        return false;
    }

    private void setDownloadViewEnable(boolean isEnable) {
        AppLog.log("isEnable = " + isEnable + ", isAllViewEnable = " + isAllViewEnable);
        // isAllViewEnable starts true and makes repeated calls with the same value do nothing, so
        // the host activity's buttons change only on a real switch.
        if (isAllViewEnable == isEnable) {
            return;
        }
        isAllViewEnable = isEnable;
        mActivity.setDownloadViewEnable(isEnable);
        mPlayPauseIv.setEnabled(isEnable);
        mLandPlayPauseIv.setEnabled(isEnable);
        mScreenIv.setEnabled(isEnable);
        mLandScreenIv.setEnabled(isEnable);
        // Seek dragging follows the same flag through the touch listeners.
        isSeekBarScroll = isEnable;
    }

    private void stopRefreshView(boolean isSelected) {
        // Seek dragging passes true so the buttons still show playing, completion passes false,
        // and onVideoPause passes true then deselects right after.
        stopTimer();
        mPlayPauseIv.setSelected(isSelected);
        mLandPlayPauseIv.setSelected(isSelected);
    }

//------------------播放视频--------------end
//------------------------------非回调事件--------------------------------end

//------------------------------内部类------------------------------------start

    private class OnClickListenerImpl implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == mPlayPauseIv || v == mLandPlayPauseIv) {
                AppLog.log("isEventVideoType = " + isEventVideoType());
                // Picture events ignore the play button.
                if (!isEventVideoType() && !isCloudStorage()) {
                    return;
                }
                // Flips the portrait button and copies it to the landscape one; after the flip,
                // selected means start playing.
                mPlayPauseIv.setSelected(!mPlayPauseIv.isSelected());
                mLandPlayPauseIv.setSelected(mPlayPauseIv.isSelected());
                if (mPlayPauseIv.isSelected()) {
                    //判断是否要下载
                    if (mVideoFile != null && mVideoFile.exists() && mVideoFile.length() > 0) {
                        //判断是否播放
                        if (mVideoView.getDuration() > 0) {
                            onVideoStart();
                        } else {
                            onVideoPlay(mVideoFile.getPath());
                        }
                    } else {
                        LoadingDialog.showDialog(mActivity);
                        connectDevice(200);
                    }
                } else {
                    onVideoPause();
                }
            } else if (v == mScreenIv) {
                // The screen buttons only request an orientation from the host activity; the
                // layout swap is left to onConfigurationChanged.
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (v == mLandScreenIv) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    private class VideoPackagedListeners implements VideoPackagedListener {
        @Override
        public void onStartedPackaged() {
            // -1 marks the baseline as unset, so the next video header's timestamp becomes the
            // zero point for the loading percentage.
            mStartTime = -1;
            AppLog.log("onStartedPackaged");
        }

        @Override
        public void onStopPackaged(final MP4Info mp4Info) {
            AppLog.log("notifyStopPackaged = " + mp4Info);
            // A null or failed result, or a detached fragment, leaves the overlay as it is.
            if (mp4Info == null || !mp4Info.isResult() || getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDownloadLl.getVisibility() == View.VISIBLE) {
                        mDownloadLl.setVisibility(View.GONE);
                    }
                    mDownloadTv.setText("Loading... ");
                    // Plays the freshly written file; onVideoPlay resets the bars and shows the
                    // VideoView.
                    onVideoPlay(mVideoFile.getPath());
                }
            });
        }
    }

    /**
     * Timestamp of the first video header after packaging started, -1 until then; shared by both
     * listener classes.
     */
    private long mStartTime;

    private class AVStreamHeaderListeners implements P2PStreamCall.AVStreamHeaderListener {

        /**
         * Last percentage shown, so the text changes only when the whole percent does.
         */
        private int currentProgress = -1;

        @Override
        public void onVStreamHeader(AVStreamHeader avStreamHeader) {
            if (mStartTime == -1) {
                mStartTime = avStreamHeader.m_TimeStamp;
            }
            // Only headers later than the baseline update progress, so the first header after a
            // reset only sets the baseline.
            if (avStreamHeader.m_TimeStamp > mStartTime) {
                // Elapsed stream time over the event span: baseline 1000, header 6000, event times
                // 0 to 10000 give 5000 / 10000 * 100 = 50, shown as "Loading... 50%".
                final int progress = (int) ((float) (avStreamHeader.m_TimeStamp - mStartTime) / (mEventBean.getEndTime() - mEventBean.getStartTime()) * 100.0f);
                int finalProgress;
                // Negative results show 1 and values above 100 are capped at 100.
                if (progress < 0) {
                    finalProgress = 1;
                } else {
                    finalProgress = Math.min(progress, 100);
                }
                if (getActivity() == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentProgress != finalProgress) {
                            currentProgress = finalProgress;
                            String progressText = "Loading... " + finalProgress + "%";
                            mDownloadTv.setText(progressText);
                        }
                    }
                });
            }
        }

        /**
         * Audio headers are not used for progress.
         */
        @Override
        public void onAStreamHeader(AVStreamHeader avStreamHeader) {

        }
    }

    /**
     * 缓冲
     */

    private void httpDownVideo(String url) {
        // Downloads the clip straight into mVideoFile; the callbacks show the overlay on start,
        // write the percentage, then play and re-enable controls when done or only re-enable them
        // on failure.
        XMAccountController.downEventVideo(url, mVideoFile.getAbsolutePath(), new DownNetCall() {
            @Override
            public void onDownStart() {
                AppLog.log("onDownStart");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDownloadLl.getVisibility() == View.GONE) {
                            AppLog.log("downloadLl visible");
                            // The loading dialog gives way to the inline overlay once the download
                            // starts.
                            LoadingDialog.dismissDialog();
                            mDownloadLl.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onDownProgress(final int progress) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String progressText = "Loading... " + progress + "%";
                        mDownloadTv.setText(progressText);
                    }
                });

            }

            @Override
            public void onDownDone() {
                AppLog.log("onDownDone");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDownloadLl.getVisibility() == View.VISIBLE) {
                            mDownloadLl.setVisibility(View.GONE);
                        }
                        mDownloadTv.setText("Loading... ");
                        onVideoPlay(mVideoFile.getPath());
                        // Controls were disabled on resume before the download and come back once
                        // playback is set up.
                        setDownloadViewEnable(true);
                    }
                });
            }

            @Override
            public void onDownFail() {
                AppLog.log("onDownFail");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDownloadLl.getVisibility() == View.VISIBLE) {
                            mDownloadLl.setVisibility(View.GONE);
                        }
                        mDownloadTv.setText("Loading... ");
                        setDownloadViewEnable(true);
                    }
                });
            }

            @Override
            public void success(Result result, Call call, String response) {
                AppLog.log("success");
            }

            @Override
            public void failed(Call call, IOException e) {
                AppLog.log("failed");
            }

            @Override
            public void error(HttpErrorInfo error) {
                AppLog.log("error");
                // Same rule as the other callbacks: the snackbar shows only when the network is
                // reported down.
                if (error == null || error.isNetworkAvailable()) {
                    return;
                }
                SnackBarUtils.topErrorMessage(mActivity, rootView, getString(R.string.network_loading_error_string));
            }
        });
    }

    /**
     * Shared by both seek bars: stops the refresh during a drag and seeks on release.
     */
    private SeekBar.OnSeekBarChangeListener mListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only the first user move while the timer runs stops it, since stopTimer nulls
            // mDisposable; this keeps the timer from pulling the thumb back during the drag.
            if (fromUser && mDisposable != null) {
                stopRefreshView(true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            AppLog.log("isEventVideoType = " + isEventVideoType());
            if (!isEventVideoType() && !isCloudStorage()) {
                return;
            }
            // Without a cached MP4 a drag only starts the device fetch and no seek happens.
            if (mVideoFile != null && mVideoFile.exists() && mVideoFile.length() > 0) {
                //判断是否播放
                if (mVideoView.getDuration() > 0) {
                    onVideoStart();
                } else {
                    onVideoPlay(mVideoFile.getPath());
                }
                // Seeks after start, to the released bar's progress, which is in milliseconds
                // because the bar maximum is the duration.
                mVideoView.seekTo(seekBar.getProgress());
            } else {
                LoadingDialog.showDialog(mActivity);
                connectDevice(200);
            }
        }
    };
}
