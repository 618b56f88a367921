/*
 * Runs the live view of one camera. It takes the camera serial from the launch extras or from a
 * push_detail intent URI, sizes the video surface from the stored or decoded frame size, and opens
 * a P2P session through P2PStreamCall on a pool thread. The public methods that take a JSON
 * string, along with the AVFilterListener callbacks, parse results and decoder events. Most UI
 * work goes through LiveViewHandler message codes, and several of those codes also act as timers.
 * Controls stay disabled until the first decoded frame size arrives. onStop tears the session
 * down, so onResume can reconnect.
 */
package com.xm.halo.activity.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.BusUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.mylhyl.circledialog.view.listener.OnCreateBodyViewListener;
import com.p2p.pppp_api.st_PPCS_Session;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.activity.camera.CameraSettingsActivity;
import com.xm.halo.activity.home.FragmentSettingActivity;
import com.xm.halo.activity.home.HomeTabHostActivity;
import com.xm.halo.activity.user.ChangeLoginPasswordActivity;
import com.xm.halo.activity.user.ChangerAuthTabActivity;
import com.xm.halo.activity.user.HelpActivity;
import com.xm.halo.common.Constants;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.DialogInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.P2PInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.entity.config.DevFunction;
import com.xm.halo.entity.resp.RespCameraCodec;
import com.xm.halo.entity.resp.RespLayoutInfo;
import com.xm.halo.utils.AndroidBottomSoftBar;
import com.xm.halo.utils.AnimateUtil;
import com.xm.halo.utils.AppLog;
import com.xm.halo.utils.CameraUtils;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.DateUtlis;
import com.xm.halo.utils.DevUtils;
import com.xm.halo.utils.FileUtils;
import com.xm.halo.utils.ImageUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.MediaPlayerUtils;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.VisualizerView;
import com.xm.halo.views.ZoomLayout;
import com.xm.sdk.interfaces.SearchLanListener;
import com.xm.sdk.interfaces.match.SearchLan;
import com.xm.sdk.log.XMLog;
import com.jalvivia.sdk.AudioFrame;
import com.jalvivia.sdk.H264Frame;
import com.jalvivia.sdk.MP4Info;
import com.jalvivia.sdk.VideoBasic;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;
import com.jalvivia.sdk.log.LogCodec;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveViewActivity extends BaseActivity implements View.OnClickListener, AVFilterListener {

    /**
     * 标题栏
     */
    private CommonTitleBar titleBar;

    /**
     * 界面
     */
    private SurfaceView surfaceView;

    /**
     * 图片显示
     */
    private ImageView pic;

    /**
     * wifi信号
     */
    private TextView mWifiSignalTv;
    /**
     * 码率
     */
    private TextView mBitRateTv;

    /**
     * 保存图片显示RL
     */
    private RelativeLayout savedImageRL;

    /**
     * 包含Surface
     */
    private RelativeLayout surfaceViewRL;

    /**
     * 连接信息
     */
    private TextView p2pInfoTV;

    private RelativeLayout portraitWifiRL;

    private LinearLayout portraitCodecLL;

    /**
     * 连接信息
     */
    private LinearLayout connectMessageLl;
    /**
     * Static, so every instance of this activity shares it. sendCmd writes the preparing-to-play
     * text into it from a Runnable posted to the UI thread.
     */
    private static TextView connectMessageTv;

    private RelativeLayout relativeLayout;

    /**
     * 发言
     */
    private TextView touchTalkTV;

    /**
     * Landscape hold-to-talk hint. It is hidden while talking and by setMicStatus(-1), and
     * stopTalkback shows it again.
     */
    private TextView landTouchTalkTV;

    /**
     * 包含刷新
     */
    private ImageView rePlayIv;

    /**
     * 保存图片
     */
    private ImageView saveImage;

    private ImageView nightIV;

    private ImageView callIV;

    private ImageView landCallIV;
    /**
     * Visible only when the model config from DevUtils reports spotlight support. onCreate hides
     * it when the model has no config.
     */
    private ImageView spotlightIV;

    /**
     * 设置
     */
    private ImageView settingIV;

    /**
     * 截图
     */
    private ImageView clipIV;

    private ImageView clipLanIV;

    private ImageView recordIV;

    private ImageView recordLanIV;

    private ImageView speakIV;

    private ImageView speakLanIV;

    /**
     * Portrait hold-to-talk button, driven by the listener that addTalkPressView attaches.
     */
    private ImageView touchImage;

    /**
     * Landscape hold-to-talk button, driven by the listener that addLanTalkPressView attaches.
     */
    private ImageView touchMicLanIB;

    private ImageButton landImageBack;

    private TextView landTitle;

    private LinearLayout functionLL;

    /**
     * Hidden while the function panel is open. Handler message 107 shows it again 500 ms after
     * onCloseFunction.
     */
    private LinearLayout messageLL;

    /**
     * Animated while talkback runs in portrait. startTalkback starts it, and stopTalkback or
     * closeP2P stops and hides it.
     */
    private VisualizerView visualizerView;

    /**
     * Landscape counterpart of visualizerView. The orientation at the moment startTalkback runs
     * decides which of the two is animated.
     */
    private VisualizerView landVisualizerView;

    /**
     * 窗口缩放
     */
    private ZoomLayout zoomLayout;

    /**
     * Landscape menu container. initSensorLandscape moves its right margin past a side navigation
     * bar.
     */
    private RelativeLayout landMenuRL;
    private LinearLayout landMenuLL;

    /**
     * 录制时间
     */
    private static TextView recordSecondTV;
    /**
     * Landscape counterpart of recordSecondTV. Both get the same mm:ss text from handler message
     * 2, and both are blanked when recording starts or stops.
     */
    private static TextView recordLandSecondTV;

    /**
     * Loaded from DBUtils by serial number in getIntentData. onCreate returns early when it stays
     * null, so the code that runs later assumes it is set.
     */
    private DeviceInfo mDeviceInfo;

    /**
     * Codec settings for this camera. initCodecInstance reads its sample rate and audio codec
     * name, so it must be loaded before any connect attempt.
     */
    private RespCameraCodec respCameraCodec;

    /**
     * 根据分享等级获得功能
     */
    private int level;

    /**
     * 夜视
     */
    RelativeLayout nightRL;

    /**
     * 抓拍
     */
    RelativeLayout clipRL;

    /**
     * 录制
     */
    RelativeLayout recordRL;

    /**
     * 麦克风
     */
    RelativeLayout micRL;

    /**
     * 扬声器
     */
    RelativeLayout speakerRL;

    /**
     * 提示框
     */
    BaseCircleDialog mDialog;

    /**
     * Endless linear 2.2 s spin, used as a busy indicator on the record and night buttons until
     * the device or the packager answers.
     */
    RotateAnimation mAnimation;

    /**
     * List position from the launch extras. It is posted back as the payload of the sticky
     * test_refresh event after a new thumbnail is written.
     */
    private int position;

    /**
     * Path of the latest screenshot. The UI-thread Runnable in onLastFrameRgbData reads it after
     * the save.
     */
    String filePath;

    /**
     * Single handler that owns every delayed action of this screen. onStop clears all of its
     * pending messages.
     */
    private LiveViewHandler liveViewHandler;

    /**
     * Camera serial number. It is the key for every DBUtils lookup, the thumbnail file name, and
     * the extra passed to the settings and history screens.
     */
    private String sn;
    private int channel;
    private String mode;

    /**
     * Mirrors the stored vision state: true when getVisionState() is 1. onNightVision asks for
     * confirmation only while it is true.
     */
    boolean autoNight = true;

    /**
     * Value last sent to the camera by sendAutoNight. setAutoNight later copies it into the device
     * record, so it must be assigned before the send.
     */
    private int enableNight = 0;

    /**
     * 录制相关
     */
    private boolean isFront = false;
    /**
     * Set in onStartedPackaged and cleared in recordVideo. While it is true, onVideoFrameUsed
     * advances the record timer.
     */
    private boolean isRecord = false;
    /**
     * Static frame size shared by all instances. It is seeded from DBUtils for each camera and
     * replaced when the decoder reports a non-zero size. Every relayout uses it.
     */
    private static int m_videoW;
    private static int m_videoH;
    /**
     * Incremented by each connectDevice call. Both error handlers test it modulo 3, so only every
     * third failed attempt reaches the user.
     */
    private int reConnectNum = 0;
    private int recordSecond = 0;
    /**
     * Frame timestamp at the start of the current recorded second. A value of 0 means the next
     * frame starts a new count.
     */
    private long recordTime = 0L;

    /**
     * Time of the last talk-button press. onAudioRecordData drops microphone frames for the first
     * 800 ms after it.
     */
    long startMic = 0;

    /**
     * Set once a signal value has been read in this session. syncWifiSignal clears it after
     * posting, so each session posts at most once.
     */
    private boolean isSyncWifiSignal = false;

    /**
     * lan and bodySign are filled by the LAN search in sendCmd. Together they choose which
     * password screen the security dialog opens.
     */
    private boolean lan = false;
    private String bodySign;

    private boolean isHuaWeiIntent;

    /**
     * Guard against overlapping spotlight commands. It is set when a command is sent and cleared
     * by setSpotlightResult or by either P2P error handler.
     */
    private boolean spotlightSend;

    /**
     * Last spotlight value the device confirmed in its ctrl field. onSpotlightCtrl sends 0 when
     * this is 1 and sends 1 otherwise.
     */
    private int spotlightStatus;

    /**
     * Changed only by setCallStatus: 1 sets it and 0 clears it. It decides whether the alarm
     * buttons stop or start the alarm sound.
     */
    boolean isAlarm = false;

    /**
     * 安全提示是否已显示
     */
    private boolean securityShow;

    private BaseCircleDialog dialog;
    /**
     * Builder from the most recent showDialog call; each call replaces it.
     */
    CircleDialog.Builder builder;
    /**
     * Builder and live instance of the security or announcement dialog. While that dialog is
     * visible, initVideoWindowLayout dismisses it and shows it again at 0.75 width after every
     * relayout.
     */
    CircleDialog.Builder updatePasswordBuilder;
    BaseCircleDialog updateDialog;

    /**
     * 直播超时时间
     */
    int liveViewTimeOut = 165000;

    /**
     * Set when the user removes the time limit in the timeout prompt; message 105 is ignored from
     * then on. The limit itself, liveViewTimeOut, is 165000 ms (165 s), and every touch release
     * re-arms it.
     */
    boolean stopTime = false;

    @Override
    protected int initLayout() {
        return R.layout.activity_live_view_layout;
    }

    /**
     * Builds the screen in a fixed order: the handler first, because closeP2P and the timers use
     * it, then the push-URI serial lookup, then the views, then the intent data, which also starts
     * the connection. Example: a URI containing push_detail?camera_sn=AB12&t=1#Intent; yields
     * params camera_sn=AB12&t=1. The start skips the 12 characters of push_detail? and the end is
     * the last #Intent; marker. Any exception during parsing is only printed, so startup continues
     * with whatever serial was found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole live view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        liveViewHandler = new LiveViewHandler(this);
        isHuaWeiIntent = false;
        openSpeak = true;
        LogPrint.print_s("华为 --->" + getIntent().toUri(Intent.URI_INTENT_SCHEME));
        try {
            String url = getIntent().toUri(Intent.URI_INTENT_SCHEME);
            if (url.contains("push_detail?")) {
                int start = url.indexOf("push_detail?") + 12;
                int end = url.lastIndexOf("#Intent;");
                String params = url.substring(start, end);
                LogPrint.print_s("华为 params:" + params);
                String[] array = params.split("&");
                // Only the camera_sn pair is used and other pairs are skipped. If camera_sn
                // appears more than once, the last one wins.
                for (int i = 0; i < array.length; i++) {
                    String str = array[i];
                    String[] strArr = str.split("=");
                    if (strArr[0].equals("camera_sn")) {
                        sn = strArr[1];
                        isHuaWeiIntent = true;
                    }
                }
                // A push serial that is missing from the stored layout list finishes the activity
                // before any view is set up.
                if (!checkSnExist(sn)) {
                    LogPrint.print_s("无效 did 推送通知栏可能是缓存进来");
                    finish();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // initView must run before getIntentData, which lays out the surface, sets the titles and
        // starts the connection.
        initView();
        getIntentData();
        lan = false;
        // first_mic is saved only when the first-use hint is acknowledged, so the hint appears on
        // every launch until then.
        isFristOpen = DBUtils.getInstance().getFinalValue("first_mic") == null;
        // 设备无效时 getIntentData 已结束界面
        if (mDeviceInfo == null) {
            return;
        }
        // Spotlight button visibility follows the model's DevFunction. An unknown model hides the
        // button.
        DevFunction devInfo = DevUtils.getModelConfig(this, mDeviceInfo.getDeviceModel());
        if (devInfo == null) {
            spotlightIV.setVisibility(View.GONE);
        } else {
            if (devInfo.isSpotlight()) {
                spotlightIV.setVisibility(View.VISIBLE);
            } else {
                spotlightIV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tears down the session and disables the controls whenever state is saved. The screen then
     * comes back in the replay state, which onResume turns into a reconnect.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        closeP2P();
        setRLStatus(0);
    }

    /**
     * Result code 100 from a child screen makes this screen leave through startActivity(), which
     * returns home.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 100) {
            startActivity();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * 设置Mic状态
     */
    private void setMicStatus(int status) {
        // Status 1 paints both talk buttons active (green) and status 0 paints them idle (white);
        // both enable the buttons and show the hold hints. Status -1 greys and disables the
        // buttons and hides the hints. Any other value changes nothing.
        if (status == 1) {
            touchMicLanIB.setEnabled(true);
            touchImage.setEnabled(true);
            touchMicLanIB.setBackgroundResource(R.drawable.shape_oval_green_bg);
            touchMicLanIB.setImageResource(R.drawable.live_view_menu_mic_white);
            touchImage.setBackgroundResource(R.drawable.shape_oval_green_bg);
            touchImage.setImageResource(R.drawable.live_view_menu_mic_white);
            landTouchTalkTV.setVisibility(View.VISIBLE);
            touchTalkTV.setVisibility(View.VISIBLE);
        } else if (status == 0) {
            touchMicLanIB.setEnabled(true);
            touchImage.setEnabled(true);
            touchMicLanIB.setBackgroundResource(R.drawable.shape_oval_white_bg);
            touchMicLanIB.setImageResource(R.drawable.live_view_menu_mic);
            touchImage.setBackgroundResource(R.drawable.shape_oval_white_bg);
            touchImage.setImageResource(R.drawable.live_view_menu_mic);
            landTouchTalkTV.setVisibility(View.VISIBLE);
            touchTalkTV.setVisibility(View.VISIBLE);
        } else if (status == -1) {
            touchMicLanIB.setBackgroundResource(R.drawable.shape_oval_mic_bg);
            touchMicLanIB.setImageResource(R.drawable.live_view_menu_mic_enable);
            touchMicLanIB.setEnabled(false);
            touchImage.setBackgroundResource(R.drawable.shape_oval_mic_bg);
            touchImage.setImageResource(R.drawable.live_view_menu_mic_enable);
            touchImage.setEnabled(false);
            landTouchTalkTV.setVisibility(View.GONE);
            touchTalkTV.setVisibility(View.GONE);
        }
    }


    /**
     * 是否第一次使用麦克风
     */
    private boolean isFristOpen;

    /**
     * 添加长按说话事件
     */
    private void addLanTalkPressView() {

        // Same gesture logic as addTalkPressView, applied to the landscape button. Until the
        // first-use hint is acknowledged, each press shows the hint dialog and returns false, so
        // the rest of that gesture never reaches this listener and no talkback starts. Afterwards
        // DOWN starts talkback and UP or CANCEL ends it. Returning true keeps the event stream, so
        // the release is seen.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // 判断第一次打开对话框/弹框
                if (isFristOpen) {
                    // 创建对话框
                    View viewTemp = LayoutInflater.from(LiveViewActivity.this).inflate(R.layout.layout_mic_first_open, null);
                    TextView gotTv = viewTemp.findViewById(R.id.l_first_open_got);
                    CircleDialog.Builder builder = IosDialog.getDefaultDialog();
                    builder.setWidth(1f).setMaxHeight(1f)
                            .setBodyView(viewTemp, null)
                            .setCancelable(true).setCanceledOnTouchOutside(true);
                    // The dialog stays a local variable; the button callback below dismisses it.
                    BaseCircleDialog firstDialog = builder.show(getSupportFragmentManager());
                    gotTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Persisting first_mic makes onCreate skip the hint on later launches,
                            // and clearing isFristOpen covers the current screen.
                            DBUtils.getInstance().saveFinalValue("first_mic", "1");
                            isFristOpen = false;
                            firstDialog.dialogDismiss();
                        }
                    });
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The press time lets onAudioRecordData skip the first 800 ms of captured
                        // audio.
                        startMic = System.currentTimeMillis();
                        touchMicLanIB.setBackgroundResource(R.drawable.shape_oval_green_bg);
                        touchMicLanIB.setImageResource(R.drawable.live_view_menu_mic_white);
                        landTouchTalkTV.setVisibility(View.GONE);
                        P2PStreamCall.getCodecInstance().talkback(true);
                        P2PStreamCall.getInstanceP2P().startTalkback();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        P2PStreamCall.getCodecInstance().talkback(false);
                        touchMicLanIB.setBackgroundResource(R.drawable.shape_oval_white_bg);
                        touchMicLanIB.setImageResource(R.drawable.live_view_menu_mic);
                        P2PStreamCall.getInstanceP2P().stopTalkback();
                        return true;
                }
                return true;
            }
        };
        touchMicLanIB.setOnTouchListener(onTouchListener);
    }

    /**
     * 添加长按说话事件
     */
    private void addTalkPressView() {

        // Portrait hold-to-talk on touchImage. It mirrors addLanTalkPressView, except that
        // touchTalkTV is the hint hidden on press.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // 判断第一次打开对话框/弹框
                if (isFristOpen) {
                    // 创建对话框
                    View viewTemp = LayoutInflater.from(LiveViewActivity.this).inflate(R.layout.layout_mic_first_open, null);
                    TextView gotTv = viewTemp.findViewById(R.id.l_first_open_got);
                    CircleDialog.Builder builder = IosDialog.getDefaultDialog();
                    builder.setWidth(1f).setMaxHeight(1f)
                            .setBodyView(viewTemp, null)
                            .setCancelable(true).setCanceledOnTouchOutside(true);
                    BaseCircleDialog firstDialog = builder.show(getSupportFragmentManager());
                    gotTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DBUtils.getInstance().saveFinalValue("first_mic", "1");
                            isFristOpen = false;
                            firstDialog.dialogDismiss();
                        }
                    });
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        LogPrint.print_s("MotionEvent------>按下");
                        LogCodec.log("talkback -->0");
                        startMic = System.currentTimeMillis();
                        touchImage.setBackgroundResource(R.drawable.shape_oval_green_bg);
                        touchImage.setImageResource(R.drawable.live_view_menu_mic_white);
                        P2PStreamCall.getCodecInstance().talkback(true);
                        touchTalkTV.setVisibility(View.GONE);
                        P2PStreamCall.getInstanceP2P().startTalkback();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        LogPrint.print_s("MotionEvent------>弹起");
                        P2PStreamCall.getCodecInstance().talkback(false);
                        touchImage.setBackgroundResource(R.drawable.shape_oval_white_bg);
                        touchImage.setImageResource(R.drawable.live_view_menu_mic);
                        P2PStreamCall.getInstanceP2P().stopTalkback();
                        return true;
                }
                return true;
            }
        };
        touchImage.setOnTouchListener(onTouchListener);
    }

    /**
     * Returns the screen to the idle state. It cancels the inactivity timeout, stops the
     * connection and the decoder, shows the replay button and the last thumbnail, zeroes the
     * bitrate label and stops both visualizers. Because the replay button is left visible, the
     * next onResume reconnects automatically.
     */
    private void closeP2P() {
        liveViewHandler.removeMessages(105);
        P2PStreamCall.getInstance().stopConnect();
        isCheckResolution = false;
        rePlayIv.setVisibility(View.VISIBLE);
        connectMessageLl.setVisibility(View.GONE);
        mBitRateTv.setText("0.0KB/s");
        // The thumbnail covers the surface again until message 1 hides it after the next decoded
        // frame size.
        showPic();
        P2PStreamCall.getInstance().stopCodec();
        visualizerView.stopRandom();
        landVisualizerView.stopRandom();
        if (visualizerView.getVisibility() == View.VISIBLE) {
            visualizerView.setVisibility(View.GONE);
        }
        if (landVisualizerView.getVisibility() == View.VISIBLE) {
            landVisualizerView.setVisibility(View.GONE);
        }
    }

    /**
     * 连接设备
     */
    private void connectDevice() {
        // Counts the attempt first. Then, on a pool thread, it starts decoder playback if needed
        // and connects with a DeviceInfo read fresh from DBUtils, so changes saved by other
        // screens are used. The counter drives the every-third-attempt rule in p2pErrorConnect and
        // p2pErrorMessage.
        reConnectNum++;
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (!P2PStreamCall.getCodecInstance().isPlay()) {
                    P2PStreamCall.getCodecInstance().play();
                }
                DeviceInfo info = DBUtils.getInstance().getDeviceInfo(sn);
                LogPrint.print_s(info.toString());
                P2PStreamCall.getInstance().connectDevice(info);
            }
        });
    }

    /**
     * True only when sn matches an entry in the stored layout list. A null list, or a serial that
     * is not listed (including null), gives false.
     */
    private boolean checkSnExist(String sn) {
        List<RespLayoutInfo> shareList = DBUtils.getInstance().getLayoutIndex();
        if (shareList != null) {
            for (RespLayoutInfo info :
                    shareList) {
                if (info.getSn().equals(sn)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles two launch shapes. If the intent extra is 0 (the default) and no push serial was
     * found, it reads sn, level (default 3), model and position, and finishes on an unknown
     * serial. Otherwise it reads device_sn unless the push supplied a serial, takes the model and
     * share level from the stored device, and goes home through startActivity() when nothing is
     * found. Both paths then restore the last frame size, show the thumbnail, set the titles,
     * connect, and start with the controls disabled.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        int intentType = intent.getIntExtra("intent", 0);
        if (intentType == 0 && !isHuaWeiIntent) {
            sn = intent.getStringExtra("sn");
            if (!checkSnExist(sn)) {
                LogPrint.print_s("无效 did 推送通知栏可能是缓存进来");
                finish();
                return;
            }
            level = intent.getIntExtra("level", 3);
            LogPrint.print_s("实时查看 start-->" + level);
            mode = intent.getStringExtra("model");
            position = intent.getIntExtra("position", 0);
            mDeviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
            if (mDeviceInfo == null) {
                finish();
                return;
            }
        } else {
            if (!isHuaWeiIntent) {
                sn = intent.getStringExtra("device_sn");
            }
            if (sn == null) {
                startActivity();
                return;
            }
            mDeviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
            if (mDeviceInfo == null) {
                startActivity();
                return;
            }
            mode = mDeviceInfo.getDeviceModel();
            level = mDeviceInfo.getShareLevel();
        }
        if (mDeviceInfo != null) {
            // Vision state 1 means automatic night mode is on, which onNightVision treats as the
            // state to switch off.
            if (mDeviceInfo.getVisionState() == 1) {
                autoNight = true;
            } else {
                autoNight = false;
            }
        }
        // The size stored from an earlier session gives the surface the right shape before the
        // first frame arrives. Values of 0 fall back to 16:9 in initVideoWindowLayout.
        m_videoH = DBUtils.getInstance().getDeviceHeight(sn);
        m_videoW = DBUtils.getInstance().getDeviceWidth(sn);
        // Status 1 requests the portrait sizing, so the first layout is portrait-sized even if the
        // device is held sideways. initVideoWindowLayout still applies the landscape chrome when
        // the screen is wider than it is tall.
        initVideoWindowLayout(1, m_videoW, m_videoH);
        showPic();
        String titleName = mDeviceInfo.getName();
        respCameraCodec = DBUtils.getInstance().getModelCodec(sn);



        // The title falls back to the serial when the device has no name.
        if (titleName != null && !titleName.isEmpty()) {
            titleBar.getCenterTextView().setText(titleName);
            landTitle.setText(titleName);
        } else {
            titleBar.getCenterTextView().setText(sn);
            landTitle.setText(sn);
        }

        // Controls start disabled; message 1 enables them once a decoded frame size arrives.
        initCodecInstance();
        setRLStatus(0);
    }

    /**
     * 初始化解码并连接设备
     */
    private void initCodecInstance() {


        // Configures the shared decoder and then connects. Every retry enters here (the replay
        // button, the dialog retry, onResume), so the listeners and audio settings are applied
        // again each time. Codec names starting with AAC get frame type 3 plus
        // initAudioRecordAndTrack with the sample rate; all other names get type 1.
        AudioFrame af = new AudioFrame();
        af.setSampRate(respCameraCodec.getSample_rate());
        P2PStreamCall.getCodecInstance().setFilterListener(this);
        if (respCameraCodec.getAudio_codec().startsWith("AAC")) {
            af.setFrameType(3);
            P2PStreamCall.getCodecInstance().initAudioRecordAndTrack(1, af.getSampRate());
        } else {
            af.setFrameType(1);
        }

        P2PStreamCall.getCodecInstance().setSurfaceView(surfaceView);
        P2PStreamCall.getCodecInstance().setAudioFrame(af);
        P2PStreamCall.getInstance().setLiveView(true);
        // Recording callbacks. Start resets the counters and turns the spinner back into the
        // recording icon. Stop shows the clip's first frame as the saved-image preview.
        P2PStreamCall.getCodecInstance().setVideoPackagedListener(new VideoPackagedListener() {
            @Override
            public void onStartedPackaged() {
                isRecord = true;
                recordTime = 0L;
                recordSecond = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordSecondTV.setText("00:00");
                        recordLandSecondTV.setText("00:00");
                        recordIV.clearAnimation();
                        recordLanIV.clearAnimation();
                        // The icon swap and re-enabling happen here rather than in recordVideo, so
                        // the buttons stay locked until the packager reports that it has started.
                        recordIV.setImageResource(R.drawable.live_view_recording_icon);
                        recordLanIV.setImageResource(R.drawable.live_view_recording_icon);
                        recordIV.setEnabled(true);
                        recordLanIV.setEnabled(true);
                    }
                });
            }

            @Override
            public void onStopPackaged(MP4Info info) {
                // No preview is shown unless the packager reports a successful result.
                if (info == null) {
                    return;
                }
                if (!info.isResult()) {
                    return;
                }
                LogPrint.print_s(info.getFilePath());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Frame extraction runs on the UI thread, and the retriever is released
                        // before the bitmap is shown. Message 102 then shows the saved banner
                        // after 200 ms.
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        media.setDataSource(info.getFilePath());
                        Bitmap bitmap = media.getFrameAtTime();
                        try {
                            media.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        saveImage.setImageBitmap(bitmap);
                        ImageUtils.refreshPhone(LiveViewActivity.this, info.getFilePath());
                        liveViewHandler.sendEmptyMessageDelayed(102, 200);
                    }
                });
            }
        });
        LogPrint.print_s((System.currentTimeMillis() - Constants.startTime) + "-----> 可节省 耗时");
        // connectDevice increments reConnectNum, so each pass through here counts as one attempt.
        connectDevice();
    }

    /**
     * 显示横屏菜单
     *
     * @param isDelayed true立即隐藏 false切换显示并延时隐藏
     */
    private void showSensorLandscape(boolean isDelayed) {
        // Any pending auto-hide (104) is cancelled first, so an older timer cannot hide a menu
        // that was just shown. Only the branch that shows the menu arms a new 6 s auto-hide.
        liveViewHandler.removeMessages(104);
        if (isDelayed) {
            landImageBack.setVisibility(View.GONE);
            landTitle.setVisibility(View.GONE);
            landMenuRL.setVisibility(View.GONE);
            landMenuLL.setVisibility(View.GONE);
        } else {
            if (landImageBack.getVisibility() == View.VISIBLE) {
                landImageBack.setVisibility(View.GONE);
                landTitle.setVisibility(View.GONE);
                landMenuRL.setVisibility(View.GONE);
                landMenuLL.setVisibility(View.GONE);
            } else {
                landImageBack.setVisibility(View.VISIBLE);
                landTitle.setVisibility(View.VISIBLE);
                landMenuRL.setVisibility(View.VISIBLE);
                landMenuLL.setVisibility(View.VISIBLE);
                liveViewHandler.sendEmptyMessageDelayed(104, 6000);
            }
        }
    }

    /**
     * Applies the landscape chrome. The fullscreen flag goes on, and the portrait rows, title bar,
     * function panel and message panel are hidden; the portrait visualizer is stopped. The menu is
     * first toggled by showSensorLandscape(false) and then forced visible. It therefore ends up
     * shown, and the 6 s auto-hide is armed only if the menu was hidden before.
     */
    private void initSensorLandscape() {
        showSensorLandscape(false);
        portraitWifiRL.setVisibility(View.GONE);
        portraitCodecLL.setVisibility(View.GONE);
        titleBar.setVisibility(View.GONE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        landImageBack.setVisibility(View.VISIBLE);
        landTitle.setVisibility(View.VISIBLE);
        recordLandSecondTV.setText("");
        landMenuRL.setVisibility(View.VISIBLE);
        landMenuLL.setVisibility(View.VISIBLE);
        functionLL.setVisibility(View.GONE);
        messageLL.setVisibility(View.GONE);
        visualizerView.stopRandom();
        visualizerView.setVisibility(View.GONE);
        // When a side navigation bar exists, its width plus 15 px becomes the menu's right margin.
        // Example: a 126 px bar gives a margin of 141. The cast requires the menu's parent to be a
        // LinearLayout.
        int bottomWidth = AndroidBottomSoftBar.getNavigationBarWidth(getApplicationContext());
        if (bottomWidth > 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) landMenuRL.getLayoutParams();
            layoutParams.rightMargin = bottomWidth + 15;
            landMenuRL.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reverses initSensorLandscape. The 0 ms flip at the end resets the portrait panel so that
     * portraitCodecLL is shown instead of functionLL.
     */
    private void initSensorPortrait() {
        portraitWifiRL.setVisibility(View.VISIBLE);
        portraitCodecLL.setVisibility(View.VISIBLE);
        titleBar.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        landMenuRL.setVisibility(View.GONE);
        landMenuLL.setVisibility(View.GONE);
        functionLL.setVisibility(View.GONE);
        messageLL.setVisibility(View.VISIBLE);
        landImageBack.setVisibility(View.GONE);
        landTitle.setVisibility(View.GONE);
        landVisualizerView.stopRandom();
        landVisualizerView.setVisibility(View.GONE);
        AnimateUtil.FlipAnimatorXViewShow(functionLL, portraitCodecLL, 0);
    }

    /**
     * status uses the Configuration orientation values. 1 (ORIENTATION_PORTRAIT) sizes the surface
     * to the full screen width and 2 (ORIENTATION_LANDSCAPE) to the full screen height, both
     * keeping the video's aspect. Any other value writes the current size back unchanged. The
     * thumbnail view gets the same params as the surface, so both have the same size.
     */
    private void initVideoWindowLayout(int status, int m_videoW, int m_videoH) {
        //获得手机的宽带和高度像素值
        LogPrint.print_s("initVideoWindowLayout----->" + status);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int mScreenWidth = dm.widthPixels;
        int mScreenHeight = dm.heightPixels;
        FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        if (status == 1) {
            linearParams.width = mScreenWidth;
            // An unknown size falls back to 16:9. Example: a screen width of 1080 with a 1920x1080
            // stream gives a height of 1080*1080/1920 = 607 (integer division).
            if (m_videoW == 0 || m_videoH == 0) {
                linearParams.height = mScreenWidth * 9 / 16;
            } else {
                double value = 0.5625;
                if (m_videoW * value == m_videoH) {
                    linearParams.height = m_videoH * mScreenWidth / m_videoW;
                } else {
                    linearParams.height = m_videoH * mScreenWidth / m_videoW;
                }
            }
        } else if (status == 2) {
            Rect outRect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            linearParams.height = mScreenHeight;
            if (m_videoW == 0 && m_videoH == 0) {
                linearParams.width = mScreenWidth;
            } else {
                // Example: a screen height of 1080 and a 1280x720 stream give a width of
                // 1280*1080/720 = 1920.
                linearParams.width = (m_videoW * mScreenHeight / m_videoH);
            }
        }
        surfaceView.setLayoutParams(linearParams);
        pic.setLayoutParams(linearParams);

        // Status 1 can arrive while the screen is wider than it is tall (the first layout from
        // getIntentData). The chrome therefore follows the measured screen, not the argument.
        if (status == 1) {
            if (mScreenWidth > mScreenHeight) {
                initSensorLandscape();
            } else {
                initSensorPortrait();
            }
        } else if (status == 2) {
            initSensorLandscape();
        }

        // A visible security or announcement dialog is dismissed and shown again from its builder
        // at 0.75 width after every layout change.
        if (updatePasswordBuilder != null && updateDialog != null && updateDialog.isVisible()) {
            updateDialog.dialogDismiss();
            updatePasswordBuilder.setWidth(0.75f);
            updatePasswordBuilder.refresh();
            updateDialog = updatePasswordBuilder.show(getSupportFragmentManager());
        }
    }

    /**
     * Binds the views and wires the listeners. The talk listeners read isFristOpen at touch time,
     * so onCreate can set that flag after this method runs.
     */
    private void initView() {
        titleBar = findViewById(R.id.live_view_title_bar);
        surfaceView = findViewById(R.id.live_view_surface);
        mWifiSignalTv = findViewById(R.id.live_view_wifi_signal_tv);
        mBitRateTv = findViewById(R.id.live_view_bit_rate_tv);
        // Fixing the width to the widest expected label, 999.9KB/s, keeps the layout from shifting
        // as the bitrate digits change.
        int bitWidth = (int) mBitRateTv.getPaint().measureText("999.9KB/s");
        mBitRateTv.setMaxWidth(bitWidth);
        mBitRateTv.setWidth(bitWidth);
        savedImageRL = findViewById(R.id.live_view_image_saved_rl);
        saveImage = findViewById(R.id.live_view_image_saved);
        surfaceViewRL = findViewById(R.id.live_view_surface_rl);
        relativeLayout = findViewById(R.id.live_view_rl);
        zoomLayout = findViewById(R.id.live_view_zoom_layout);
        p2pInfoTV = findViewById(R.id.live_view_p2p_connect_info);
        spotlightIV = findViewById(R.id.live_video_spotlight);
        zoomLayout.setZoomListener(new ZoomLayout.ZoomListener() {
            @Override
            public void onDown() {
                LogPrint.print_s("ZoomLayout --->点击");
                // A down on the zoom area toggles the landscape menu in any non-portrait
                // orientation; portrait ignores it.
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    showSensorLandscape(false);
                }
            }
        });
        // A tap toggles the landscape menu without arming the auto-hide timer, unlike
        // showSensorLandscape.
        surfaceViewRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (landImageBack.getVisibility() == View.VISIBLE) {
                        landImageBack.setVisibility(View.GONE);
                        landTitle.setVisibility(View.GONE);
                        landMenuRL.setVisibility(View.GONE);
                        landMenuLL.setVisibility(View.GONE);
                    } else {
                        landImageBack.setVisibility(View.VISIBLE);
                        landTitle.setVisibility(View.VISIBLE);
                        landMenuRL.setVisibility(View.VISIBLE);
                        landMenuLL.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        portraitWifiRL = findViewById(R.id.live_view_portrait_wifi);
        portraitCodecLL = findViewById(R.id.live_view_portrait_codec_ll);
        connectMessageLl = findViewById(R.id.live_view_connect_ll);
        connectMessageTv = findViewById(R.id.live_view_connect_message);
        touchTalkTV = findViewById(R.id.live_view_mic_touch_talk);
        landTouchTalkTV = findViewById(R.id.live_view_land_hold);
        nightIV = findViewById(R.id.live_view_function_night);
        callIV = findViewById(R.id.live_view_function_call);
        landCallIV = findViewById(R.id.live_video_land_call);
        settingIV = findViewById(R.id.live_view_function_setting);
        pic = findViewById(R.id.live_view_images);
        clipIV = findViewById(R.id.live_view_clip);
        rePlayIv = findViewById(R.id.live_view_re_play);
        rePlayIv.setOnClickListener(this);
        functionLL = findViewById(R.id.live_view_function_ll);
        messageLL = findViewById(R.id.live_view_message_ll);
        landImageBack = findViewById(R.id.live_view_image_land_back);
        landTitle = findViewById(R.id.live_view_land_title);
        recordIV = findViewById(R.id.live_view_record);
        speakIV = findViewById(R.id.live_view_speaker);
        touchImage = findViewById(R.id.live_view_mic);
        touchMicLanIB = findViewById(R.id.live_view_land_hold_mic);
        speakLanIV = findViewById(R.id.live_view_land_speak);
        clipLanIV = findViewById(R.id.live_view_land_clip);
        recordLanIV = findViewById(R.id.live_view_land_record);
        recordSecondTV = findViewById(R.id.live_view_record_second);
        recordLandSecondTV = findViewById(R.id.live_view_land_record_second);
        addTalkPressView();
        addLanTalkPressView();
        landMenuLL = findViewById(R.id.live_view_image_land_menu_ll);
        landMenuRL = findViewById(R.id.live_view_image_land_menu_rl);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        // Hidden switch for the P2P route label. The count is measured from the first tap of a
        // burst. Taps at 0, 300 and 600 ms give counts 1, 2 and 3 and turn the label on. A tap
        // more than 1000 ms after the burst started resets the count to 1 and turns it off again.
        titleBar.getCenterTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long time = System.currentTimeMillis() - Constants.TEST_time;
                Constants.TEST_num++;
                if (time > 1000) {
                    Constants.TEST_num = 1;
                    Constants.TEST_time = System.currentTimeMillis();
                    MMKVUtils.getDebugValue().encode("p2p_info_connect", false);
                } else {
                    if (Constants.TEST_num >= 3) {
                        MMKVUtils.getDebugValue().encode("p2p_info_connect", true);
                        Toast.makeText(LiveViewActivity.this, "open p2p info", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {

            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    LogPrint.print_s("onLastFrameRgbData finish---->");
                    // The back button goes through startActivity(), so the home screen exists
                    // afterwards.
                    startActivity();
                } else if (action == CommonTitleBar.ACTION_RIGHT_BUTTON) {
                    // Requesting sensor-landscape and then sensor rotates the screen now while
                    // still letting the device sensor rotate it later.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        });
        mAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setDuration(2200);
        mAnimation.setFillAfter(true);
        mAnimation.setRepeatMode(Animation.RESTART);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(-1);
        visualizerView = findViewById(R.id.live_view_mic_visualizer);
        landVisualizerView = findViewById(R.id.live_view_mic_land_visualizer);
        initRL();
    }

    /**
     * 设置录制状态
     */
    private void setRecordStatus(int status) {
        // 1 shows the normal record icon and any other value shows the disabled icon, on both
        // orientations.
        if (status == 1) {
            recordIV.setImageResource(R.drawable.live_view_menu_record);
            recordLanIV.setImageResource(R.drawable.live_view_menu_record);
        } else {
            recordIV.setImageResource(R.drawable.live_view_menu_record_enable);
            recordLanIV.setImageResource(R.drawable.live_view_menu_record_enable);
        }
    }

    /**
     * Ignored until the decoder is playing. Stopping clears the timer labels at once; the preview
     * arrives later from onStopPackaged. Starting names the file after the current date string
     * inside the record directory. It then locks both buttons behind the spinner until
     * onStartedPackaged releases them.
     */
    private void recordVideo() {
        if (!P2PStreamCall.getCodecInstance().isPlay())
            return;
        if (P2PStreamCall.getCodecInstance().isRecord()) {
            recordIV.setImageResource(R.drawable.live_view_menu_record);
            recordLanIV.setImageResource(R.drawable.live_view_menu_record);
            recordSecondTV.setText("");
            recordLandSecondTV.setText("");
            P2PStreamCall.getCodecInstance().stopRecordToMP4();
            isRecord = false;
        } else {
            String path = FileUtils.getRecordPath() + DateUtlis.getCurrentDateString() + ".mp4";
            P2PStreamCall.getCodecInstance().startRecordToMP4(path, 0, 0, 0);
            recordSecondTV.setText("");
            recordLandSecondTV.setText("");
            recordIV.setEnabled(false);
            recordLanIV.setEnabled(false);
            recordIV.setImageResource(R.drawable.icon_refresh);
            recordLanIV.setImageResource(R.drawable.icon_refresh);
            recordIV.startAnimation(mAnimation);
            recordLanIV.startAnimation(mAnimation);
        }
    }


    /**
     * 向设备发送自动夜视模式
     *
     * @param autoNight 1开启，0关闭
     */
    private void sendAutoNight(int autoNight) {
        // The second argument is always 0 here. The UI and the database learn the new state only
        // when setAutoNight runs.
        P2PStreamCall.getInstanceP2P().setIRMode(autoNight, 0);
    }


    /**
     * 设置扬声器状态
     * state ==1 打开
     * state ==2 关闭
     * state == 0 禁止
     */
    private void setSpeakerState(int state) {
        // State 1 asks the camera for audio and unmutes the decoder only if it is muted. State 2
        // stops the stream and mutes. State 0 only mutes locally and shows the greyed icon,
        // leaving the stream request alone. Other values do nothing.
        if (state == 1) {
            P2PStreamCall.getInstanceP2P().startAudioStream();
            if (!P2PStreamCall.getCodecInstance().isEnableAudio()) {
                P2PStreamCall.getCodecInstance().enableAudio(true);
            }
            speakLanIV.setImageResource(R.drawable.live_view_menu_speaker);
            speakIV.setImageResource(R.drawable.live_view_menu_speaker);
        } else if (state == 2) {
            P2PStreamCall.getInstanceP2P().stopAudioStream();
            P2PStreamCall.getCodecInstance().enableAudio(false);
            speakLanIV.setImageResource(R.drawable.live_view_menu_speaker_dis);
            speakIV.setImageResource(R.drawable.live_view_menu_speaker_dis);
        } else if (state == 0) {
            P2PStreamCall.getCodecInstance().enableAudio(false);
            speakLanIV.setImageResource(R.drawable.live_view_menu_speaker_enable);
            speakIV.setImageResource(R.drawable.live_view_menu_speaker_enable);
        }
    }

    /**
     * 展示对话框
     */
    private void showDialog(DialogInfo info) {
        // errorCode -6 gets a custom body with three numbered tips and help, retry and exit
        // actions. It is the only dialog stored in mDialog, so that its buttons can dismiss it.
        // Every other error uses a plain message dialog: the positive button retries and the
        // negative button goes home.
        if (info.getErrorCode() == -6) {
            builder = new CircleDialog.Builder()
                    .setTitle(info.getTitle())
                    .configTitle(new ConfigTitle() {
                        @Override
                        public void onConfig(TitleParams params) {
                            params.styleText = Typeface.BOLD;
                            params.textSize = 18;
                            params.backgroundColor = -1;
                        }
                    })
                    .setWidth(0.8f)
                    .setBodyView(R.layout.live_view_not_online_dialog, new OnCreateBodyViewListener() {
                        @Override
                        public void onCreateBodyView(View view) {
                            TextView message = view.findViewById(R.id.dialog_submit_tv);
                            message.setText("\n1." + getString(R.string.live_video_un_play_1) + "\n\n" +
                                    "2." + getString(R.string.live_video_un_play_2) + "\n\n" +
                                    "3." + getString(R.string.live_video_un_play_3) + "\n");
                            view.findViewById(R.id.dialog_help_tv).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mDialog != null) {
                                        mDialog.dialogDismiss();
                                    }
                                    Intent intent = new Intent(LiveViewActivity.this, HelpActivity.class);
                                    startActivity(intent);
                                    // The help screen replaces this one; finish() drops the live
                                    // view.
                                    finish();
                                }
                            });

                            view.findViewById(R.id.dialog_retry_tv).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mDialog != null) {
                                        mDialog.dialogDismiss();
                                    }
                                    // Retry repeats the replay-button path: hide the replay
                                    // button, run initCodecInstance again and show the connecting
                                    // message.
                                    rePlayIv.setVisibility(View.GONE);
                                    initCodecInstance();
                                    connectMessageLl.setVisibility(View.VISIBLE);
                                }
                            });

                            view.findViewById(R.id.dialog_exit_tv).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mDialog != null) {
                                        mDialog.dialogDismiss();
                                    }
                                    startActivity();
                                }
                            });
                        }
                    });
            mDialog = builder.show(getSupportFragmentManager());
        } else {
            builder = new CircleDialog.Builder()
                    .setTitle(info.getTitle())
                    .configTitle(new ConfigTitle() {
                        @Override
                        public void onConfig(TitleParams params) {
                            params.styleText = Typeface.BOLD;
                            params.textSize = 18;
                        }
                    })
                    .setWidth(0.8f)
                    .setTitleColor(Color.parseColor("#000000"))
                    .setText(info.getMessage())
                    .configText(new ConfigText() {
                        @Override
                        public void onConfig(TextParams params) {
                            params.textColor = Color.parseColor("#000000");
                            params.gravity = Gravity.LEFT;
                        }
                    })
                    .setPositive(info.getPositive(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            rePlayIv.setVisibility(View.GONE);
                            initCodecInstance();
                            connectMessageLl.setVisibility(View.VISIBLE);
                        }
                    })
                    .configPositive(new ConfigButton() {
                        @Override
                        public void onConfig(ButtonParams params) {
                            params.textColor = getResources().getColor(R.color.color_title_text_black);
                        }
                    })
                    .setNegative(info.getNegative(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity();
                        }
                    })
                    .configNegative(new ConfigButton() {
                        @Override
                        public void onConfig(ButtonParams params) {
                            params.textColor = Color.parseColor("#999999");
                        }
                    });
            builder.show(getSupportFragmentManager());
        }
    }

    /**
     * Memory and disk caching are skipped because the thumbnail at getPath(sn) is overwritten in
     * place by onLastFrameRgbData.
     */
    private void showPic() {
        Glide.with(this).load("file://" + getPath(sn)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(pic);
        pic.setVisibility(View.VISIBLE);
    }


    /**
     * Clearing the flag lets the low-signal warning in getDeviceInformation appear again in the
     * next live view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MMKVUtils.getWifiSingleLowFirstShowTime().putBoolean("start_time_key", false);
    }

    /**
     * 获得设备设备信息
     */
    public void getDeviceInformation(String msgInfo) {
        // CameraUtils converts the raw signal to a percentage, shown in red below 50 and in white
        // otherwise; a result of -1 blanks the label. The low-signal snackbar appears once per
        // live view, through an MMKV flag that onDestroy resets. The raw value is stored so that
        // syncWifiSignal can post it at onStop. A missing signal field or bad JSON leaves
        // everything unchanged.
        AppLog.log("getDeviceInformation--->" + msgInfo);
        try {
            JSONObject jsonObject = new JSONObject(msgInfo);
            if (!jsonObject.isNull("signal")) {
                int level2 = jsonObject.getInt("signal");
                int wifiSingle = CameraUtils.getWiFiSignalPerc(level2, this);
                if (wifiSingle == -1) {
                    mWifiSignalTv.setText("");
                    return;
                }
                if (wifiSingle < 50) {
                    if (!MMKVUtils.getWifiSingleLowFirstShowTime().getBoolean("start_time_key", false)) {
                        MMKVUtils.getWifiSingleLowFirstShowTime().putBoolean("start_time_key", true);
                        SnackBarUtils.topWarnMessage(titleBar, getResources().getString(R.string.current_network_wifi_signal_str));
                    }
                    String data = wifiSingle + "%";
                    mWifiSignalTv.setText(data);
                    mWifiSignalTv.setTextColor(getResources().getColor(R.color.color_text_error_red));
                } else {
                    String data = wifiSingle + "%";
                    mWifiSignalTv.setText(data);
                    mWifiSignalTv.setTextColor(getResources().getColor(R.color.color_title_text_white));
                }
                isSyncWifiSignal = true;
                DBUtils.getInstance().saveWifiSingle(level2);
            }
        } catch (JSONException e) {
            LogPrint.print_s(e.toString());
        }
    }

    /**
     * Same path that onLastFrameRgbData writes the thumbnail to, so showPic loads the newest saved
     * frame.
     */
    public String getPath(String sn) {
        return FileUtils.getLastpicturePath() + "/" + sn + ".jpg";
    }

    /**
     * Only one command is in flight at a time. The toggle target comes from the last confirmed
     * spotlightStatus, not from the button image.
     */
    public void onSpotlightCtrl(View view) {
        if (spotlightSend) {
            return;
        }
        LogPrint.print_s("聚光灯控制--->");
        spotlightSend = true;
        if (spotlightStatus == 1) {
            P2PStreamCall.getInstanceP2P().setSpotlight(0);
        } else {
            P2PStreamCall.getInstanceP2P().setSpotlight(1);
        }
    }

    /**
     * Starting sends the on command and arms message 103, which sends the off command 10 s later.
     * Stopping sends the off command and cancels that timer. isAlarm changes only when
     * setAlarmSoundStatusCall parses an ok result.
     */
    public void onAlarmCamera(View view) {
        LogPrint.print_s("报警打开--->");
        if (isAlarm) {
            P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 0, 0, 0);
            liveViewHandler.removeMessages(103);
        } else {
            P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 1, 0, 10);
            liveViewHandler.sendEmptyMessageDelayed(103, 10 * 1000);
        }
    }

    /**
     * Landscape copy of onAlarmCamera, with the same timer handling.
     */
    public void onLandAlarmCamera(View view) {
        if (isAlarm) {
            P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 0, 0, 0);
            liveViewHandler.removeMessages(103);
        } else {
            P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 1, 0, 10);
            liveViewHandler.sendEmptyMessageDelayed(103, 10 * 1000);
        }
    }

    @Override
    public void onAudioFrameUsed(AudioFrame audioFrame) {

    }

    /**
     * Microphone frames are forwarded only when more than 800 ms have passed since the last talk
     * press. Example: after a press at t=5000 ms, frames before t=5800 are dropped and later
     * frames go to sendTalkBackAudioData.
     */
    @Override
    public void onAudioRecordData(AudioFrame audioFrame) {
        LogPrint.print_s("---->" + audioFrame.getAudioBuff().length);
        if (System.currentTimeMillis() - startMic > 800 && P2PStreamCall.getInstanceP2P() != null) {
            P2PStreamCall.getInstanceP2P().sendTalkBackAudioData(audioFrame);
            LogPrint.print_s("onAudioRecordData---->" + audioFrame.getAudioBuff().length);
        }
    }

    /**
     * setRLStatus disables the button for share level 3, so viewers at that level cannot open
     * settings. Result code 100 from settings makes onActivityResult leave this screen.
     */
    public void onCameraSetting(View view) {
        if (settingIV.isEnabled()) {
            Intent intent = new Intent(this, CameraSettingsActivity.class);
            intent.putExtra("device_sn", sn);
            startActivityForResult(intent, 100);
        }
    }

    /**
     * Opening the function panel cancels any pending 107, so the message row stays hidden while
     * the panel is shown.
     */
    public void onChangeLiveViewFunction(View view) {
        AnimateUtil.FlipAnimatorXViewShow(portraitCodecLL, functionLL, 200);
        liveViewHandler.removeMessages(107);
        messageLL.setVisibility(View.GONE);
    }

    /**
     * Requests portrait, then hands rotation back to the sensor, as the title bar's right button
     * does for landscape.
     */
    public void onChangeLiveViewPortrait(View view) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Hiding the replay button matters because onResume reconnects whenever it is visible.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.live_view_re_play) {
            rePlayIv.setVisibility(View.GONE);
            initCodecInstance();
            connectMessageLl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The message row comes back 500 ms later, after the 200 ms flip has finished.
     */
    public void onCloseFunction(View view) {
        AnimateUtil.FlipAnimatorXViewShow(functionLL, portraitCodecLL, 200);
        liveViewHandler.sendEmptyMessageDelayed(107, 500);
    }

    /**
     * Status 100 carries an MP4Info and is only logged. Any other status cancels message 100,
     * which stops the 8 s stream re-request armed in startVideoStream. Status 101 with a non-zero
     * VideoBasic size stores the size for this camera and lays out the surface on the UI thread
     * for the current orientation. It also enables the controls through message 1 and unmutes the
     * audio.
     */
    @Override
    public void onCodecNotify(int status, Object object) {
        if (status == 100) {
            MP4Info info = (MP4Info) object;
            LogPrint.print_s(info.isResult() + info.toString());
        } else {
            LogPrint.print_s("removeMessages 100");
            liveViewHandler.removeMessages(100);
            if (status == 101) {
                VideoBasic videoBasic = (VideoBasic) object;
                // A zero dimension is ignored, so it cannot replace a good stored size or reach
                // the divisions in initVideoWindowLayout.
                if (videoBasic.getWidth() == 0 || videoBasic.getHeight() == 0) {
                    return;
                }
                m_videoW = videoBasic.getWidth();
                // Saved per serial, so the next launch for this camera starts with the right
                // surface shape.
                m_videoH = videoBasic.getHeight();
                DBUtils.getInstance().setDeviceWidth(sn, m_videoW);
                DBUtils.getInstance().setDeviceHeight(sn, m_videoH);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int orientation = getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            initVideoWindowLayout(2, m_videoW, m_videoH);
                        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            initVideoWindowLayout(1, m_videoW, m_videoH);
                        }
                    }
                });

                liveViewHandler.sendEmptyMessage(1);
                if (!P2PStreamCall.getCodecInstance().isEnableAudio()) {
                    P2PStreamCall.getCodecInstance().enableAudio(true);
                }
            }
        }
    }

    /**
     * newConfig.orientation maps directly onto initVideoWindowLayout's status argument, and the
     * current frame size is reused.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initVideoWindowLayout(newConfig.orientation, m_videoW, m_videoH);
    }

    public void onEventHistory(View view) {
        Intent intent = new Intent(this, FragmentSettingActivity.class);
        intent.putExtra("intent", 3);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    public void onLandRecord(View view) {
        recordVideo();
    }

    /**
     * Toggles between speaker states 1 and 2, based on the decoder's current audio flag.
     */
    public void onLandSpeak(View view) {
        if (P2PStreamCall.getCodecInstance().isEnableAudio()) {
            setSpeakerState(2);
        } else {
            setSpeakerState(1);
        }
    }

    /**
     * When fileFlag is true, the frame is written as this camera's thumbnail at the getPath(sn)
     * location and the sticky test_refresh event is posted with position. When it is false, the
     * frame is a user screenshot: it is turned into a bitmap, saved under a date-named file and
     * recycled. On a successful save it appears in the main and preview views, with the animation
     * (message 10, 200 ms) and the saved banner (message 102, 1200 ms).
     */
    @Override
    public void onLastFrameRgbData(int[] rgb, int width, int height, boolean fileFlag) {
        LogPrint.print_s("onLastFrameRgbData end-->" + sn);
        if (fileFlag) {
            if (rgb != null) {

                ImageUtils.viewCaptureClick(FileUtils.getLastpicturePath() + "/" + sn + ".jpg", rgb, width, height, 20);
                LogPrint.print_s("更新缩略图");
                BusUtils.postSticky("test_refresh", position);
            }
        } else {
            if (rgb != null) {
                Bitmap bitmap = ImageUtils.rgbToBitmap(rgb, width, height);
                String temp = DateUtlis.getCurrentDateString();
                filePath = FileUtils.getScreenshotPath() + temp + ".jpg";
                boolean b = ImageUtils.viewCaptureClick(getApplicationContext(), bitmap, filePath);
                // Recycled right after saving; the views load the file, not this bitmap.
                bitmap.recycle();
                if (b) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(LiveViewActivity.this).load(filePath).into(pic);
                            Glide.with(LiveViewActivity.this).load(filePath).into(saveImage);
                            liveViewHandler.sendEmptyMessageDelayed(10, 200);
                            liveViewHandler.sendEmptyMessageDelayed(102, 1200);
                        }
                    });
                }
            }
        }
    }

    /**
     * 设置抓拍状态
     */
    private void clipStatus(int status) {
        // 1 shows the normal clip icon and any other value the disabled one. Only the portrait
        // button changes.
        if (status == 1) {
            clipIV.setImageResource(R.drawable.live_view_menu_clip);
        } else {
            clipIV.setImageResource(R.drawable.live_view_menu_clip_enable);
        }
    }

    /**
     * 设置夜视状态
     */
    private void setNightStatus(int status) {
        // 1 and 0 end the busy spin and re-enable the button with the on or off icon. -1 only
        // swaps in the disabled icon, leaving the enabled state and any animation as they were.
        if (status == 1) {
            nightIV.clearAnimation();
            nightIV.setEnabled(true);
            nightIV.setImageResource(R.drawable.live_view_function_night);
        } else if (status == 0) {
            nightIV.clearAnimation();
            nightIV.setEnabled(true);
            nightIV.setImageResource(R.drawable.live_view_function_night_dis);
        } else if (status == -1) {
            nightIV.setImageResource(R.drawable.live_view_function_night_enable);
        }
    }

    /**
     * 呼叫状态
     */
    private void setCallStatus(int status) {
        // 1 and 0 set isAlarm and enable both call buttons with the active or idle icon. -1 only
        // resets the icons.
        LogPrint.print_s("status = " + status);
        if (status == 1) {
            isAlarm = true;
            callIV.setEnabled(true);
            landCallIV.setEnabled(true);
            callIV.setImageResource(R.drawable.live_view_image_alarm_red);
            landCallIV.setImageResource(R.drawable.live_view_image_alarm_red);
        } else if (status == 0) {
            isAlarm = false;
            callIV.setEnabled(true);
            landCallIV.setEnabled(true);
            callIV.setImageResource(R.drawable.live_view_function_call);
            landCallIV.setImageResource(R.drawable.live_view_function_call);
        } else if (status == -1) {
            callIV.setImageResource(R.drawable.live_view_function_call);
            landCallIV.setImageResource(R.drawable.live_view_function_call);
        }
    }

    public void onLiveViewClip(View view) {
        P2PStreamCall.getCodecInstance().snapImageRgb();
    }

    public void onLandClip(View view) {
        P2PStreamCall.getCodecInstance().snapImageRgb();
    }

    public void onLiveViewRecord(View view) {
        recordVideo();
    }

    public void onLiveViewSpeaker(View view) {
        if (P2PStreamCall.getCodecInstance().isEnableAudio()) {
            setSpeakerState(2);
        } else {
            setSpeakerState(1);
        }
    }

    /**
     * While auto night is on, switching it off needs confirmation; switching it on happens at
     * once. Both paths spin the button and send enableNight. The state is applied only when
     * setAutoNight runs.
     */
    public void onNightVision(View view) {
        if (autoNight) {
            CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_turn_off_auto_night)
                    , getString(R.string.dialog_turn_off_auto_night_message));

            builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enableNight = 0;
                    nightIV.setEnabled(false);
                    nightIV.setImageResource(R.drawable.icon_refresh);
                    nightIV.startAnimation(mAnimation);
                    sendAutoNight(enableNight);
                }
            }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            builder.show(getSupportFragmentManager());
        } else {
            enableNight = 1;
            nightIV.setEnabled(false);
            nightIV.setImageResource(R.drawable.icon_refresh);
            nightIV.startAnimation(mAnimation);
            sendAutoNight(enableNight);
        }
    }

    /**
     * isFront gates the dialogs, the silent reconnects and the security prompt while the screen is
     * in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.isFront = false;
    }

    /**
     * Registers for BusUtils events. When a test camera serial is set, it arms message 994, which
     * finishes the screen after 30 s. If the replay button is visible, as closeP2P leaves it after
     * onStop, the stream is restarted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogPrint.print_s("生命周期-->onResume");
        isFront = true;
        BusUtils.register(this);
        if (Constants.TEST_camera_sn != null) {
            liveViewHandler.sendEmptyMessageDelayed(994, 30000);
        }


        if (rePlayIv.getVisibility() == View.VISIBLE) {
            rePlayIv.setVisibility(View.GONE);
            initCodecInstance();
            connectMessageLl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops both streams, unregisters from BusUtils and clears every pending handler message; the
     * final removeCallbacksAndMessages covers any code not listed. It then closes the session and
     * posts the Wi-Fi signal read during this session.
     */
    @Override
    protected void onStop() {
        super.onStop();
        XMLog.log("onStop-->onStop");
        P2PStreamCall.getInstanceP2P().stopAudioStream();
        P2PStreamCall.getInstanceP2P().stopVideoStream();
        XMLog.log("生命周期-->onStop");
        BusUtils.unregister(this);
        liveViewHandler.removeMessages(99);
        LogPrint.print_s("removeMessages 100");
        liveViewHandler.removeMessages(100);
        liveViewHandler.removeMessages(101);
        liveViewHandler.removeMessages(102);
        liveViewHandler.removeMessages(103);
        liveViewHandler.removeMessages(105);
        liveViewHandler.removeMessages(994);
        liveViewHandler.removeCallbacksAndMessages(null);
        closeP2P();
        syncWifiSignal(sn);
    }

    /**
     * Frame sizes summed over the current bitrate window. lastTime is the window's start
     * timestamp, and 0 means no window has started yet.
     */
    private double dataSize;

    private long lastTime = 0L;

    /**
     * Sums frame sizes over windows of 2000 timestamp units. The first frame past a window divides
     * the sum by 2048, rounds half-up to one decimal and posts the result as message 0. Example: a
     * sum of 307200 shows 150.0KB/s. The frame that crosses the boundary opens the next window.
     * Message 100 is cancelled here too, because frames are arriving.
     */
    @Override
    public void onVideoFrameUsed(H264Frame videoFrame) {
        //计算码率
        if (lastTime == 0) {
            // The very first frame only opens the window.
            lastTime = videoFrame.getFrameTimeStamp();
            dataSize += videoFrame.getSize();
        } else {
            if (videoFrame.getFrameTimeStamp() - lastTime < 2000) {
                dataSize += videoFrame.getSize();
            } else {
                liveViewHandler.removeMessages(100);
                double dataSizeKB = dataSize / 2048D;
                BigDecimal bd = new BigDecimal(dataSizeKB);//BigDecimal 保留一位精度并四舍五入
                dataSizeKB = bd.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                dataSize = 0;
                dataSize += videoFrame.getSize();
                lastTime = videoFrame.getFrameTimeStamp();
                Message message = new Message();
                message.what = 0;
                message.obj = dataSizeKB;
                liveViewHandler.sendMessage(message);
            }
        }

        //录像
        if (isRecord) {
            // Record timer: each time the timestamp moves more than 1000 past the last mark, one
            // second is counted and message 2 refreshes the mm:ss label.
            if (recordTime == 0) {
                recordTime = videoFrame.getFrameTimeStamp();
            }
            if (videoFrame.getFrameTimeStamp() - recordTime > 1000) {
                recordTime = videoFrame.getFrameTimeStamp();
                recordSecond++;
                liveViewHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * message must be a decimal error code, because Integer.valueOf throws otherwise. Codes -12
     * and -13 reconnect silently while the screen is in front, except on every third attempt.
     * Example: with reConnectNum at 1 or 2 it reconnects; at 3 it falls through to the warning,
     * the error dialog and closeP2P. Other codes always warn, may show a dialog, and close the
     * session.
     */
    public void p2pErrorConnect(String message) {
        spotlightSend = false;
        LogPrint.print_s("p2pErrorConnect--->" + message);
        int errorCode = Integer.valueOf(message);
        if (errorCode == -12 || errorCode == -13) {
            if (reConnectNum % 3 == 0) {
                SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(errorCode));
            } else {
                if (isFront) {
                    connectDevice();
                }
                return;
            }
        } else {
            SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(errorCode));
        }
        // A null DialogInfo or a background screen skips the dialog, but the session is still
        // closed.
        DialogInfo info = CameraUtils.getErrorConnectInfo(errorCode, this);
        if (info != null && isFront) {
            showDialog(info);
        }
        closeP2P();
        cmdMap.clear();
    }

    /**
     * errno 114 returns early unless reConnectNum is a multiple of 3, and nothing reconnects from
     * here. errno 9999 is only logged. In the background the method returns before closing, so the
     * session stays open. In front, the dialog and error snackbar appear only when the reply has
     * user_id. The session is then closed whether or not a dialog was shown, and also after a JSON
     * parse error.
     */
    public void p2pErrorMessage(String message) {
        spotlightSend = false;
        LogPrint.print_s(message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            int errno = jsonObject.getInt("errno");
            if (errno == 114 && reConnectNum % 3 != 0) {
                LogPrint.print_s("继续重连");
                return;
            }
            if (errno == 9999) {
                LogPrint.print_s("不支持功能");
                return;
            }

            if (!isFront) {
                return;
            }

            if (!jsonObject.isNull("user_id")) {
                String user_id = "";
                try {
                    user_id = jsonObject.getString("user_id");
                } catch (Exception e) {
                    LogPrint.print_s(e.toString());
                }
                DialogInfo info = CameraUtils.getErrorMessage(errno, this, user_id);
                if (info != null && isFront) {
                    showDialog(info);
                }
                SnackBarUtils.topErrorMessage(this,titleBar, ResultCode.getP2PCodeMessage(errno));
            }
        } catch (JSONException e) {
            LogPrint.print_s(e.toString());
        }
        closeP2P();
        cmdMap.clear();
    }

    /**
     * 开始视频流
     */
    private void onStartVideoStream() {
        // Resetting lastTime starts a fresh bitrate window for the new stream.
        lastTime = 0;
        P2PStreamCall.getInstanceP2P().startVideoStream();
    }



    /**
     * Shows the preparing text, requests video and arms the 165 s inactivity timeout. The later
     * steps need the session info; without it the method stops there. securityShow limits the
     * security or announcement check to once per activity instance.
     */
    public void sendCmd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectMessageTv.setText(R.string.live_video_preparing_play);
            }
        });
        onStartVideoStream();
        liveViewHandler.removeMessages(105);
        // Starts the inactivity countdown; dispatchTouchEvent restarts it on every touch release.
        liveViewHandler.sendEmptyMessageDelayed(105, liveViewTimeOut);
        st_PPCS_Session info = P2PStreamCall.getInstanceP2P().getSeesionInfo();
        if (info == null) {
            LogPrint.print_s("----->连接信息=NULL");
            return;
        }
        // An update_password value of 1 starts a LAN search for the device at the session's remote
        // IP. Any other value fetches the live announcement from the server instead.
        int security = MMKVUtils.getAnnounceInstant().getInt("update_password", 0);
        AppLog.log("--------------> 查询直播公告 ：" + security);
        if (security == 1) {
            if (!securityShow) {
                securityShow = true;
                SearchLan searchLan = new SearchLan(new SearchLanListener() {
                    @Override
                    public void onSearchLan(String s) {
                        XMLog.log(s);
                        lan = true;
                        bodySign = s;
                    }

                    // Only the timeout opens the security dialog. If onSearchLan ran earlier, lan
                    // is true and confirming opens ChangeLoginPasswordActivity with the body;
                    // otherwise it opens ChangerAuthTabActivity.
                    @Override
                    public void onSearchTimeOut() {
                        XMLog.log("onSearchTimeOut");
                        if (!isFront) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePasswordBuilder = IosDialog.showTitleAndMessage(getString(R.string.security_hint_title)
                                        , getString(R.string.security_hint_message));
                                updatePasswordBuilder.setWidth(0.75f);
                                updatePasswordBuilder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        closeP2P();
                                        MediaPlayerUtils.getInstance().stopPlayer();
                                        Intent intent;
                                        if (lan) {
                                            intent = new Intent(LiveViewActivity.this, ChangeLoginPasswordActivity.class);
                                            intent.putExtra("body", bodySign);
                                        } else {
                                            intent = new Intent(LiveViewActivity.this, ChangerAuthTabActivity.class);
                                        }
                                        startActivity(intent);
                                    }
                                }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        MediaPlayerUtils.getInstance().stopPlayer();
                                    }
                                });
                                updateDialog = updatePasswordBuilder.show(getSupportFragmentManager());
                                if (isFront) {
                                    // The prompt sound plays only while the screen is in front,
                                    // and both buttons stop it.
                                    MediaPlayerUtils.getInstance().startPlayUpdatePassword(LiveViewActivity.this);
                                }
                            }
                        });
                    }
                });
                searchLan.startSearch(info.getRemoteIP(), sn);
            }
        } else {
            AppLog.log("--------------> 查询直播公告 ");
            if (!securityShow) {
                securityShow = true;
                getAnnounceMessageLive(sn);
            }
        }

        XMLog.log("ip addr " + info.getRemoteIP());
        // The route label is built on a pool thread, only while the p2p_info_connect debug flag is
        // on, and reaches the UI through message 106. Mode 0 is shown as P2P and any other mode as
        // Relay. A remote IP equal to the stored device IP gets -Dev; otherwise the remote IP
        // itself is appended. Example: mode 0 with a matching IP gives P2P/<ip>-Dev.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (!MMKVUtils.getDebugValue().getBoolean("p2p_info_connect", false)) {
                    return;
                }
                st_PPCS_Session info = P2PStreamCall.getInstanceP2P().getSeesionInfo();
                if (info == null) {
                    LogPrint.print_s("----->连接信息=NULL");
                    return;
                }
                P2PInfo p2PInfo = new P2PInfo();
                p2PInfo.setMode(info.getMode());
                p2PInfo.setRemoteIP(info.getRemoteIP());
                p2PInfo.setRegion(info.getRemoteIP());
                StringBuilder stringBuilder = new StringBuilder();
                if (p2PInfo.getMode() == 0) {
                    stringBuilder.append("P2P/");
                } else {
                    stringBuilder.append("Relay/");
                }
                try {
                    if (info.getRemoteIP().equals(mDeviceInfo.getIpAddr())) {
                        stringBuilder.append(info.getRemoteIP() + "-Dev");
                    } else {
                        stringBuilder.append(p2PInfo.getRegion());
                    }
                    Message msg = new Message();
                    msg.what = 106;
                    Bundle bundle = new Bundle();
                    bundle.putString("p2p", stringBuilder.toString());
                    msg.setData(bundle);
                    liveViewHandler.sendMessage(msg);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Applies the value that sendAutoNight sent; direct is only logged. It updates the device
     * record's vision state, autoNight and the night button, then saves the record under its
     * serial.
     */
    public void setAutoNight(String direct) {
        LogPrint.print_s(direct + "enableNight ------>" + enableNight);
        mDeviceInfo.setVisionState(enableNight);
        if (enableNight == 1) {
            autoNight = true;
            setNightStatus(1);
        } else {
            autoNight = false;
            setNightStatus(0);
        }
        DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
    }

    public void getConnectTimeout(int result) {
    }


    public void startAudioStream(String direct) {
        LogPrint.print_s(direct);
    }


    public void startConnect(String direct) {
        LogPrint.print_s(direct);
    }

    /**
     * The orientation at the time of the call decides which visualizer is animated.
     */
    public void startTalkback(String direct) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            visualizerView.setVisibility(View.VISIBLE);
            visualizerView.startRandom();
        } else {
            landVisualizerView.setVisibility(View.VISIBLE);
            landVisualizerView.startRandom();
        }
        LogPrint.print_s(direct);
    }


    /**
     * A reply whose result is not ok and whose errno is 115 shows a dialog pointing to camera
     * settings, disables the controls and closes the session. Any other reply, including one that
     * fails to parse, arms message 100. That message requests the stream again after 8 s unless
     * onCodecNotify or a bitrate update cancels it first.
     */
    public void startVideoStream(String direct) {
        LogPrint.print_s(direct);
        try {
            JSONObject jsonObject = new JSONObject(direct);
            String result = jsonObject.getString("result");
            if ((result == null || !result.equals("ok")) && jsonObject.getInt("errno") == 115) {
                IosDialog.showTitleAndMessageConfig(getString(R.string.security_hint_title),
                        getString(R.string.live_video_unable_to_play_message)).setPositive(getString(R.string.dialog_confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(LiveViewActivity.this, CameraSettingsActivity.class);
                                intent.putExtra("device_sn", sn);
                                startActivityForResult(intent, 100);
                            }
                        }).show(getSupportFragmentManager());
                setRLStatus(0);
                closeP2P();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //8秒后再发
        liveViewHandler.sendEmptyMessageDelayed(100, 8000);
    }

    /**
     * Only ok replies change the buttons. A missing ctrl is treated as 1 (alarm on); otherwise
     * ctrl is passed to setCallStatus.
     */
    public void setAlarmSoundStatusCall(String s) {
        LogPrint.print_s(s);
        try {
            JSONObject jsonObject;
            jsonObject = new JSONObject(s);
            String result = jsonObject.getString("result");
            if (result != null && result.equals("ok")) {
                if (jsonObject.isNull("ctrl")) {
                    setCallStatus(1);
                } else {
                    setCallStatus(jsonObject.getInt("ctrl"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void stopAudioStream(String s) {
        LogPrint.print_s(s);
    }

    /**
     * Always releases the spotlight guard, even when parsing fails or the result is not ok.
     * spotlightStatus changes only on ok.
     */
    public void setSpotlightResult(String s) {
        LogPrint.print_s(s);
        spotlightSend = false;
        try {
            JSONObject jsonObject = new JSONObject(s);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                spotlightStatus = jsonObject.getInt("ctrl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides and stops both visualizers and restores the hold hints that the press handlers hid.
     */
    public void stopTalkback(String s) {
        visualizerView.setVisibility(View.GONE);
        landVisualizerView.setVisibility(View.GONE);
        visualizerView.stopRandom();
        landVisualizerView.stopRandom();
        landTouchTalkTV.setVisibility(View.VISIBLE);
        touchTalkTV.setVisibility(View.VISIBLE);
        LogPrint.print_s(s);
    }

    /**
     * Binds the containers that setRLStatus toggles; it must run before the first setRLStatus
     * call.
     */
    private void initRL() {
        recordRL = findViewById(R.id.live_view_record_rl);
        clipRL = findViewById(R.id.live_view_clip_rl);
        micRL = findViewById(R.id.live_view_mic_rl);
        speakerRL = findViewById(R.id.live_view_speaker_rl);
        nightRL = findViewById(R.id.live_view_function_night_rl);
    }

    /**
     * 设置是否有权限
     * status ==1 有权限
     * status == 0 禁用
     */
    private void setRLStatus(int status) {
        // Status 1 enables the containers and the night button and puts each control in its ready
        // state. Record and clip show normal icons, the speaker turns on (which also requests the
        // audio stream), the mic is idle, night follows the stored vision state and the alarm is
        // idle. Any other value disables them with greyed icons and a muted decoder. In both cases
        // share level 3 keeps settings disabled with the plain icon.
        LogPrint.print_s("level = " + level + ", status = " + status);
        if (status == 1) {
            recordRL.setEnabled(true);
            clipRL.setEnabled(true);
            micRL.setEnabled(true);
            speakerRL.setEnabled(true);
            nightIV.setEnabled(true);
            setRecordStatus(1);
            setSpeakerState(1);
            clipStatus(1);
            setMicStatus(0);
            setNightStatus(mDeviceInfo.getVisionState());
            setCallStatus(0);
            if (level == 3) {
                settingIV.setEnabled(false);
                settingIV.setImageResource(R.drawable.icon_setting);
            } else {
                settingIV.setEnabled(true);
                settingIV.setImageResource(R.drawable.icon_setting_white);
            }
        } else {
            recordRL.setEnabled(false);
            clipRL.setEnabled(false);
            micRL.setEnabled(false);
            speakerRL.setEnabled(false);
            nightIV.setEnabled(false);
            if (level == 3) {
                settingIV.setEnabled(false);
                settingIV.setImageResource(R.drawable.icon_setting);
            } else {
                settingIV.setEnabled(true);
                settingIV.setImageResource(R.drawable.icon_setting_white);
            }
            setRecordStatus(0);
            setSpeakerState(0);
            clipStatus(0);
            setMicStatus(-1);
            setNightStatus(-1);
            setCallStatus(-1);
        }
    }

    /**
     * Returns false when cls does not resolve through the package manager. Otherwise it checks up
     * to ten running tasks for one whose base activity is cls.
     */
    private boolean isExistMainActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        ComponentName cmpName = intent.resolveActivity(getPackageManager());
        boolean flag = false;
        if (cmpName != null) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(10);
            ActivityManager.RunningTaskInfo info = taskInfoList.get(0);
            int activitySize = taskInfoList.get(0).numActivities;
            for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                if (taskInfo.baseActivity.equals(cmpName)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Leaves the live view while making sure the home screen exists. If home is the base of a
     * running task it only finishes; otherwise it starts home first.
     */
    private void startActivity() {
        if (isExistMainActivity(HomeTabHostActivity.class)) {
            finish();
        } else {
            startActivity(new Intent(this, HomeTabHostActivity.class));
            finish();
        }
    }


    /**
     * Runs the screen's delayed and cross-thread UI work by message code. 0: bitrate text and
     * device-info poll. 1: first frame. 2: record timer. 10: screenshot animation. 99: bitrate
     * reset. 100: stream re-request. 101: device-info request. 102: saved banner. 103: alarm off.
     * 104: landscape auto-hide. 105: inactivity prompt. 106: route label. 107: message row. 994:
     * finish.
     */
    class LiveViewHandler extends Handler {

        /**
         * Each message is dropped once the referenced activity has been collected.
         */
        WeakReference<Activity> mActivityReference;

        LiveViewHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        // Each bitrate update also requests device information through message
                        // 101, so the device is asked once per bitrate window.
                        double dataSize = (double) msg.obj;
                        mBitRateTv.setText(dataSize + "KB/s");
                        sendEmptyMessage(101);
                        break;
                    case 1:
                        pic.setVisibility(View.GONE);
                        connectMessageLl.setVisibility(View.GONE);
                        setRLStatus(1);
                        break;
                    case 2:
                        // Example: recordSecond 75 gives 1 minute and 15 seconds, shown as 01:15.
                        // Values under 10 get a leading zero.
                        int seconds = recordSecond % 60;
                        int minutes = recordSecond / 60;
                        StringBuilder stringBuilder = new StringBuilder();
                        if (minutes > 9) {
                            stringBuilder.append(minutes);
                        } else {
                            stringBuilder.append(0);
                            stringBuilder.append(minutes);
                        }
                        stringBuilder.append(":");
                        if (seconds > 9) {
                            stringBuilder.append(seconds);
                        } else {
                            stringBuilder.append(0);
                            stringBuilder.append(seconds);
                        }
                        recordSecondTV.setText(stringBuilder.toString());
                        recordLandSecondTV.setText(stringBuilder.toString());
                        break;
                    case 10:
                        LogPrint.print_s(pic.getWidth() + "getWidth");
                        LogPrint.print_s(pic.getHeight() + "getHeight");
                        AnimateUtil.translateAndScale(0, pic.getWidth() / 2, 0, pic.getHeight() / 2, 1000, pic);
                        break;
                    case 99:
                        mBitRateTv.setText("00.0KB/s");
                        break;
                    case 100:
                        LogPrint.print_s("handler message receive");
                        onStartVideoStream();
                        break;
                    case 101:
                        P2PStreamCall.getInstanceP2P().getDeviceInformation();
                        break;
                    case 102:
                        // Message 102 is a two-step toggle. If the banner is hidden, it is shown
                        // with a background chosen by orientation, and a second 102 hides it after
                        // 1800 ms. If it is already shown, it is hidden.
                        if (savedImageRL.getVisibility() == View.GONE) {
                            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                savedImageRL.setBackgroundColor(Color.parseColor("#30FFFFFF"));
                            } else {
                                savedImageRL.setBackgroundColor(Color.parseColor("#8D000000"));
                            }
                            savedImageRL.setVisibility(View.VISIBLE);
                            sendEmptyMessageDelayed(102, 1800);
                        } else {
                            savedImageRL.setVisibility(View.GONE);
                        }
                        break;
                    case 103:
                        P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 0, 0, 0);
                        break;
                    case 104:
                        showSensorLandscape(true);
                        break;
                    case 105:
                        // Once the user has removed the limit, no prompt appears and nothing is
                        // re-armed.
                        if (stopTime) {
                            return;
                        }
                        // Continue re-arms the 165 s timeout and remove-limit sets stopTime.
                        // Either choice cancels message 994, which otherwise finishes the screen
                        // 15 s after the prompt appears.
                        CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_reminder), getString(R.string.dialog_live_view_time_out));
                        builder.setPositive(getString(R.string.dialog_continue), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                removeMessages(994);
                                removeMessages(105);
                                sendEmptyMessageDelayed(105, liveViewTimeOut);
                            }
                        }).setNegative(getString(R.string.live_view_remove_time), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stopTime = true;
                                removeMessages(994);
                                removeMessages(105);
                                removeMessages(105);
                            }
                        });
                        builder.show(getSupportFragmentManager());
                        sendEmptyMessageDelayed(994, 15 * 1000);
                        break;
                    case 106:
                        Bundle observer = msg.getData();
                        String p2p = observer.getString("p2p");
                        p2pInfoTV.setText(p2p + "");
                        break;
                    case 107:
                        messageLL.setVisibility(View.VISIBLE);
                        break;
                    case 994:
                        finish();
                        break;
                }
            }
        }
    }

    private boolean openSpeak;
    private boolean isCheckResolution;

    /**
     * Every touch resets the screen timers. A press cancels the landscape auto-hide and the
     * inactivity timeout, and a release re-arms both at 6 s and 165 s. The event is then
     * dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                LogPrint.print_s("dispatchTouchEvent------->up");
                liveViewHandler.removeMessages(105);
                liveViewHandler.sendEmptyMessageDelayed(104, 6000);
                liveViewHandler.sendEmptyMessageDelayed(105, liveViewTimeOut);
                break;
            case MotionEvent.ACTION_DOWN:
                LogPrint.print_s("dispatchTouchEvent------->down");
                liveViewHandler.removeMessages(104);
                liveViewHandler.removeMessages(105);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 同步Wifi信号
     */

    private void syncWifiSignal(String sn) {
        // Nothing is posted unless a signal was read this session: the stored value may be
        // another camera's.
        if (!isSyncWifiSignal) {
            return;
        }
        // Posts the stored raw signal for this serial. All three response callbacks are empty, so
        // the result is ignored.
        String url = XMAccountController.getURL() + "/device/camera/signal";
        int wifiSingle = DBUtils.getInstance().getWifiSingle();
        isSyncWifiSignal = false;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("camera_sn", sn);
            jsonObject.put("wifi_signal", wifiSingle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogPrint.print_s("jsonObject = " + jsonObject);
        XMAccountController.postJsonUrl(url, jsonObject.toString(), new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String data) {

            }

            @Override
            public void error(HttpErrorInfo error) {

            }

            @Override
            public void failed(Call call, IOException e) {

            }
        });
    }

    /**
     * 请求直播公告消息
     */
    private void getAnnounceMessageLive(String sn) {
        // Fetches the live announcement for sn. If the screen is in front and the payload's
        // announce_id is positive, it shows the announcement's title and message, and confirming
        // posts a status for that id. The dialog is kept in updatePasswordBuilder and
        // updateDialog, so a relayout can show it again. Failures, non-ok results and responses
        // that arrive in the background are dropped.
        XMAccountController.getAnnounceMessageLive(sn, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String data) {
                XMLog.log(data);
                if (result == null) {
                    return;
                }
                if (!result.isResult()) {
                    return;
                }
                if (!isFront) {
                    return;
                }
                com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(data);
                com.alibaba.fastjson.JSONObject payload = jsonObject.getJSONObject("payload");
                XMLog.log(payload.toJSONString());
                long announceID = payload.getLongValue("announce_id");
                payload.getIntValue("announce_type");
                if (announceID <= 0) {
                    return;
                }
                XMLog.log("announce_id --->" + announceID);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePasswordBuilder = IosDialog.showTitleAndMessageConfig(payload.getString("title")
                                , payload.getString("message"));
                        updatePasswordBuilder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                XMAccountController.postAnnounceMessageStatus(announceID, 1, 2, new OkHttpUtil.NetCall() {
                                    @Override
                                    public void success(Result result, Call call, String data) {

                                    }

                                    @Override
                                    public void error(HttpErrorInfo error) {

                                    }

                                    @Override
                                    public void failed(Call call, IOException e) {

                                    }
                                });
                            }
                        });
                        updateDialog = updatePasswordBuilder.show(getSupportFragmentManager());
                    }
                });
            }

            @Override
            public void error(HttpErrorInfo error) {

            }

            @Override
            public void failed(Call call, IOException e) {

            }
        });
    }
}
