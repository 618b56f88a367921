/*
 * Shows one camera's live stream, picked by its sn, and drives its remote controls: talkback,
 * speaker, recording, snapshots, night vision, siren, spotlight and motor moves. onCreate and
 * getIntentData find the device and size the video area. initCodecInstance then binds the codec to
 * the SurfaceView, and connectDevice opens the P2P session on a pool thread. Replies come back as
 * EventBus events sorted by onEventBusMsg. Codec callbacks pass UI work to runOnUiThread or
 * LiveViewHandler, whose message codes also run the auto-hide, watch-timeout and stream-restart
 * timers. closeP2P ends a session and shows the replay button, which onResume and the dialogs use
 * to reconnect.
 */
package com.xm.adorcam.activity.view;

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
import android.view.Window;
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
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.camera.CameraSettingsActivity;
import com.xm.adorcam.activity.home.FragmentSettingActivity;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.activity.user.ChangeLoginPasswordActivity;
import com.xm.adorcam.activity.user.ChangerAuthTabActivity;
import com.xm.adorcam.activity.user.HelpActivity;
import com.xm.adorcam.activity.user.WebViewActivity;
import com.xm.adorcam.common.Constants;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.DialogInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.P2PInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.entity.config.DevFunction;
import com.xm.adorcam.entity.resp.RespCameraCodec;
import com.xm.adorcam.entity.resp.RespLayoutInfo;
import com.xm.adorcam.listener.OnShakingListener;
import com.xm.adorcam.utils.AndroidBottomSoftBar;
import com.xm.adorcam.utils.AnimateUtil;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CameraUtils;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.DateUtlis;
import com.xm.adorcam.utils.DevUtils;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.ImageUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.MediaPlayerUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.ScreenUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.ToastUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.ShakingView;
import com.xm.adorcam.views.VisualizerView;
import com.xm.adorcam.views.ZoomLayout;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the codec's AVFilterListener in initCodecInstance. Its codec callbacks do not
 * touch views directly; they post UI work through runOnUiThread or liveViewHandler. As a click
 * listener it handles only the replay button.
 */
public class ShakingLiveViewActivity extends BaseActivity implements
        View.OnClickListener,
        AVFilterListener {

    private TextView mWifiSignalTv, mBitRateTv;
    private RelativeLayout relativeLayout, savedImageRL, portraitWifiRL, surfaceViewRL;
    private LinearLayout portraitCodecLL, functionLL, connectMessageLl, messageLL, landMenuLL;
    private RelativeLayout landMenuRL;
    private ImageButton landImageBack;
    private ImageView landCallIV, pic, clipIV, rePlayIv,
            nightIV, speakIV, speakLanIV, clipLanIV, recordIV, recordLanIV, callIV,
            spotlightIV, saveImage, settingIV;
    private VisualizerView visualizerView, landVisualizerView;
    private TextView landTitle, touchTalkTV, landTouchTalkTV, p2pInfoTV;
    private ImageView touchImage, touchMicLanIB;
    private SurfaceView surfaceView;
    private ZoomLayout zoomLayout;
    private CommonTitleBar titleBar;
    /**
     * Static, so each initView call rebinds these to the newest instance's views. The two
     * record-time labels are written by handler message 2 and by the packaging listener.
     */
    private static TextView connectMessageTv, recordLandSecondTV, recordSecondTV;
    private ShakingView mShakingView, mShakingViewLand;

    private String sn;
    private int channel;
    private String bodySign;

    private boolean openSpeak;//是否允许播放声音
    /**
     * True until the "first_mic" value has been stored. While it is true, the first touch on
     * either mic button shows an intro dialog instead of starting talkback.
     */
    private boolean isFristOpen;

    /**
     * Mirrors the device's vision state: getIntentData sets it true when that state is 1. It
     * chooses which branch onNightVision takes, and setAutoNight updates it once the reply
     * arrives.
     */
    boolean autoNight = true;           // 是否是自动夜视 标识
    /**
     * The IR mode last sent by onNightVision. setAutoNight reads it when the reply event comes in,
     * so the stored state is the requested value and is not parsed from the reply.
     */
    private int enableNight = 0;
    /**
     * Share level, taken from the device record or from the "level" extra (default 3). setRLStatus
     * disables the settings button whenever it is 3.
     */
    private int level;                          // 权限等级
    private String mode;                        // 设备类型
    /**
     * True between onResume and onPause. Silent reconnects, error dialogs, the security dialog and
     * the announcement dialog are only shown while it is set.
     */
    private boolean isFront = false;            //判断界面是否再最前
    /**
     * Set by onStartedPackaged and cleared when recording stops. onVideoFrameUsed counts record
     * seconds only while it is true.
     */
    private boolean isRecord = false;           //录屏状态
    /**
     * Counts connectDevice calls for the life of the page and is never reset. The error handlers
     * test it modulo 3, so only every third failure of some codes reaches the user.
     */
    private int reConnectNum = 0;

    /**
     * Last known video size, kept static and also persisted per sn through DBUtils. A value of 0
     * means unknown, which makes the portrait layout fall back to 16:9.
     */
    private static int m_videoW, m_videoH;
    /**
     * Seconds shown on the record labels. They are advanced from frame timestamps in
     * onVideoFrameUsed, not from a clock.
     */
    private int recordSecond = 0;
    private long recordTime = 0;
    /**
     * Time of the last mic press. onAudioRecordData drops captured audio for 800 ms after it.
     */
    long startMic = 0;
    private boolean isSyncWifiSignal = false;
    /**
     * List position from the intent. It is returned in the sticky "test_refresh" event after a
     * thumbnail is saved.
     */
    private int position;
    String filePath;
    private DeviceInfo mDeviceInfo;
    /**
     * Per-sn codec description loaded from DBUtils. initCodecInstance reads its sample rate and
     * audio codec name, so it must be loaded before that call.
     */
    private RespCameraCodec respCameraCodec;
    private int winWidth, winHeight;
    private LiveViewHandler liveViewHandler;
    private BaseCircleDialog dialog;
    BaseCircleDialog mDialog;                   // 设备不在线提示框
    BaseCircleDialog updateDialog;      // 修改ID 密码
    CircleDialog.Builder builder;       // 普通的提示框
    /**
     * Set when the LAN search in sendCmd finds the device. The security dialog then opens the
     * password screen with bodySign instead of the auth screen.
     */
    private boolean lan = false;
    CircleDialog.Builder updatePasswordBuilder; // ID 密码 安全提示框

    boolean isAlarm = false;
    private int spotlightStatus;
    /**
     * True while a spotlight command awaits its reply. onSpotlightCtrl ignores taps until
     * setSpotlightResult or one of the error handlers clears it.
     */
    private boolean spotlightSend;                  // 聚光灯发送状态
    /**
     * Lets the security hint or the announcement query run at most once per page instance,
     * although sendCmd runs after every login.
     */
    private boolean securityShow;                  // 安全提示或直播公告是否已查询

    private boolean isHuaWeiIntent;

    /**
     * Start timestamp of the current 2-second bitrate window. A value of 0 makes the next frame
     * open a new window.
     */
    private long lastTime = 0;
    /**
     * Bytes of video frames gathered in the current bitrate window.
     */
    private double dataSize;
    /**
     * Set when the user removes the watch timeout. Message 105 then returns without showing its
     * dialog.
     */
    boolean stopTime = false;
    /**
     * 55 * 3000 = 165000 ms, so the timeout dialog appears 2 min 45 s after sendCmd or after the
     * last touch release.
     */
    int liveViewTimeOut = 55 * 3000;
    private boolean isCheckResolution;
    @Override
    protected int initLayout() {
        return R.layout.activity_shaking_live_view_layout;
    }

    /**
     * Parses a push URI first, because it sets sn and isHuaWeiIntent, and getIntentData reads both
     * to choose its branch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        liveViewHandler = new LiveViewHandler(this);

        isHuaWeiIntent = false;
        openSpeak = true;
        try {
            // Example: a URI holding "push_detail?camera_sn=ABC&k=v#Intent;..." yields
            // "camera_sn=ABC&k=v". That text is split on '&' and then '=', so sn becomes "ABC".
            // Any parse failure lands in the catch and leaves sn as it was.
            String intentUrl = getIntent().toUri(Intent.URI_INTENT_SCHEME);
            if (intentUrl.contains("push_detail?")) {
                int i = intentUrl.indexOf("push_detail?");
                String intentParam = intentUrl.substring(i + "push_detail?".length(), intentUrl.lastIndexOf("#Intent;"));
                AppLog.log("华为 params:" + intentParam);
                String[] split = intentParam.split("&");
                for (int j = 0; j < split.length; j++) {
                    String[] split1 = split[j].split("=");
                    if (split1[0].equals("camera_sn")) {
                        sn = split1[1];
                        isHuaWeiIntent = true;
                    }
                }

                // A push for a device that is no longer in the layout index closes the page at
                // once.
                if (!checkSnExist(sn)) {
                    AppLog.log("无效 did 推送通知栏可能是缓存进来");
                    finish();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Views must be bound first: getIntentData sets titles and layouts, and initCodecInstance
        // hands surfaceView to the codec.
        initView();
        getIntentData();
        // Both branches of getIntentData can return without a device record, so this check is the
        // single exit for that case.
        if (mDeviceInfo == null) {
            ToastUtils.showToast("Data exception");
            finish();
            return;
        }

        lan = false;
        String opFirstMic = DBUtils.getInstance().getFinalValue("first_mic");
        // A null stored value means the mic intro dialog has never been confirmed.
        isFristOpen = (opFirstMic == null);

        // The spotlight button appears only when the model config exists and reports spotlight
        // support.
        DevFunction config = DevUtils.getModelConfig(this, mDeviceInfo.getDeviceModel());
        if (config == null) {
            spotlightIV.setVisibility(View.GONE);
        } else {
            if (config.isSpotlight()) {
                spotlightIV.setVisibility(View.VISIBLE);
            } else {
                spotlightIV.setVisibility(View.GONE);
            }
        }

        winWidth = ScreenUtil.getScreenWidth(this);
        winHeight = ScreenUtil.getScreenHeight(this);
    }

    /**
     * Saving state ends the session and disables the controls. closeP2P leaves the replay button
     * visible, so the next onResume reconnects.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        closeP2P();
        setRLStatus(0);
    }

    /**
     * Request 100 is the camera settings page. Its result code 100 makes this page leave through
     * startActivity().
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 100) {                 //删除设备
            startActivity();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * 麦克风按钮状态
     *
     * @param status 1 对讲中，0 可用，-1 不可用
     */
    private void setMicStatus(int status) {
        // Codes 1 and 0 both enable the buttons and differ only in drawables. Code -1 disables the
        // buttons and hides the hold-to-talk hints. Any other code changes nothing.
        if (status == 1) {
            touchMicLanIB.setEnabled(true);
            touchImage.setEnabled(true);

            // 横屏和竖屏都显示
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
     * Hold-to-talk for the landscape mic button. addTalkPressView is the portrait twin with the
     * same flow.
     */
    private void addLanTalkPressView() {
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On first use the touch only opens the intro dialog and returns false, so no talk
                // starts. Tapping the dialog's confirm view stores "first_mic" and clears the flag
                // for later presses.
                if (isFristOpen) {
                    View view = LayoutInflater.from(ShakingLiveViewActivity.this).
                            inflate(R.layout.layout_mic_first_open, null);
                    TextView gotView = view.findViewById(R.id.l_first_open_got);
                    CircleDialog.Builder defaultDialog = IosDialog.getDefaultDialog();
                    defaultDialog.setWidth(1).setMaxHeight(1).
                            setBodyView(view, null).setCancelable(true).setCanceledOnTouchOutside(true);
                    BaseCircleDialog firstDialog = defaultDialog.show(getSupportFragmentManager());

                    gotView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DBUtils.getInstance().saveFinalValue("first_mic", "1");
                            isFristOpen = false;
                            firstDialog.dialogDismiss();
                        }
                    });
                    return false;
                }

                // CANCEL is handled like UP, so talk also ends when the gesture is taken away from
                // the button.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startMic = System.currentTimeMillis();

                        touchMicLanIB.setBackgroundResource(R.drawable.shape_oval_green_bg);
                        touchMicLanIB.setImageResource(R.drawable.live_view_menu_mic_white);
                        landTouchTalkTV.setVisibility(View.GONE);

                        // Starts the codec side before asking the device to talk back. Release
                        // turns the two off in the opposite order.
                        P2PStreamCall.getCodecInstance().talkback(true);
                        // 启用麦克风
                        P2PStreamCall.getInstanceP2P().startTalkback();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // 关闭麦克风
                        P2PStreamCall.getCodecInstance().talkback(false);
                        touchMicLanIB.setBackgroundResource(R.drawable.shape_oval_white_bg);
                        touchMicLanIB.setImageResource(R.drawable.live_view_menu_mic);

                        P2PStreamCall.getInstanceP2P().stopTalkback();
                        break;
                    default:
                        break;
                }
                // Consuming every event keeps the UP or CANCEL that ends the talk coming to this
                // listener.
                return true;
            }
        };
        touchMicLanIB.setOnTouchListener(onTouchListener);
    }

    /**
     * Ends any talk in progress and returns enabled mic buttons to the "available" state.
     * Exceptions from the stream layer are only printed.
     */
    private void stopTalk() {
        // Only touchImage is checked, but setMicStatus(0) resets both mic buttons. While they are
        // disabled (-1) their look is left alone.
        try {
            P2PStreamCall.getCodecInstance().talkback(false);
            P2PStreamCall.getInstanceP2P().stopTalkback();
            if (touchImage.isEnabled()) {
                setMicStatus(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same hold-to-talk flow as addLanTalkPressView, for the portrait button. It also hides
     * touchTalkTV on press, and stopTalkback restores it when the "11" event arrives.
     */
    private void addTalkPressView() {
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isFristOpen) {
                    View view = LayoutInflater.from(ShakingLiveViewActivity.this).
                            inflate(R.layout.layout_mic_first_open, null);
                    TextView gotView = view.findViewById(R.id.l_first_open_got);
                    CircleDialog.Builder defaultDialog = IosDialog.getDefaultDialog();
                    defaultDialog.setWidth(1).setMaxHeight(1).
                            setBodyView(view, null).setCancelable(true).setCanceledOnTouchOutside(true);
                    BaseCircleDialog firstDialog = defaultDialog.show(getSupportFragmentManager());

                    gotView.setOnClickListener(new View.OnClickListener() {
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
                        AppLog.log("MotionEvent------>按下");
                        LogCodec.log("talkback -->0");
                        startMic = System.currentTimeMillis();
                        touchImage.setBackgroundResource(R.drawable.shape_oval_green_bg);
                        touchImage.setImageResource(R.drawable.live_view_menu_mic_white);

                        // 启用麦克风
                        P2PStreamCall.getCodecInstance().talkback(true);
                        touchTalkTV.setVisibility(View.GONE);
                        P2PStreamCall.getInstanceP2P().startTalkback();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        AppLog.log("MotionEvent------>弹起");
                        // 关闭麦克风
                        P2PStreamCall.getCodecInstance().talkback(false);
                        touchImage.setBackgroundResource(R.drawable.shape_oval_white_bg);
                        touchImage.setImageResource(R.drawable.live_view_menu_mic);

                        P2PStreamCall.getInstanceP2P().stopTalkback();
                        break;
                    default:
                        break;
                }
                return true;
            }
        };
        touchImage.setOnTouchListener(onTouchListener);
    }

    /**
     * Tears down the session. It cancels the watch timeout, stops the connection and the codec,
     * shows the replay button and the last saved snapshot, and stops and hides the talk
     * visualizers.
     */
    private void closeP2P() {
        liveViewHandler.removeMessages(105);
        P2PStreamCall.getInstance().stopConnect();
        isCheckResolution = false;
        // The visible replay button is the marker that onResume tests before reconnecting.
        rePlayIv.setVisibility(View.VISIBLE);

        connectMessageLl.setVisibility(View.GONE);
        mBitRateTv.setText("0.0KB/s");

        // 使用上次照片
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

    private void connectDevice() {
        reConnectNum++;
        // The connect's replies come as bus events, so the page listens before it asks (the first
        // connect starts in onCreate, before onResume registers).
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Motor gestures stay blocked until sendCmd marks the shaking views ready after login.
        mShakingView.setReady(false);
        mShakingViewLand.setReady(false);
        // Runs through ThreadPoolUtils. It starts codec playback only if it is not already
        // playing, then reads the device record again by sn so the connect uses the stored record.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (!P2PStreamCall.getCodecInstance().isPlay()) {
                    P2PStreamCall.getCodecInstance().play();
                }
                DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
                AppLog.log(deviceInfo.toString());
                P2PStreamCall.getInstance().connectDevice(deviceInfo);
            }
        });
    }

    /**
     * Linear scan of the layout index, comparing the argument with each entry's sn. A null index
     * gives false, and so does a null argument, because equals(null) is false.
     */
    private boolean checkSnExist(String p2pMode) {
        List<RespLayoutInfo> layoutIndex = DBUtils.getInstance().getLayoutIndex();
        if (layoutIndex == null) return false;
        for (RespLayoutInfo re : layoutIndex) {
            if (re.getSn().equals(p2pMode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取 Intent 传的数据
     */
    private void getIntentData() {
        Intent intent = getIntent();
        // A nonzero "intent" extra or a parsed push URI selects the device_sn path. Otherwise the
        // caller supplies the sn, level, model and position extras.
        int intentSign = intent.getIntExtra("intent", 0);

        if (intentSign != 0 || isHuaWeiIntent) {
            if (!isHuaWeiIntent) {
                sn = intent.getStringExtra("device_sn");
            }
            // With no sn the page has nothing to show, so it leaves through startActivity().
            if (sn == null) {
                startActivity();
                return;
            }
            mDeviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
            if (mDeviceInfo != null) {
                mode = mDeviceInfo.getDeviceModel();
                level = mDeviceInfo.getShareLevel();
            } else {
                startActivity();
                return;
            }
        } else {
            sn = intent.getStringExtra("sn");
            // An sn missing from the layout index means a stale launch, so the page just finishes.
            if (!checkSnExist(sn)) {
                AppLog.log("无效 did 推送通知栏可能是缓存进来");
                finish();
                return;
            }
            level = intent.getIntExtra("level", 3);
            AppLog.log("实时查看 start-->" + level);
            mode = intent.getStringExtra("model");
            position = intent.getIntExtra("position", 0);
            mDeviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
            // Returns with mDeviceInfo still null, which onCreate turns into a finish.
            if (mDeviceInfo == null) {
                return;
            }
        }

        if (mDeviceInfo != null) {
            autoNight = mDeviceInfo.getVisionState() == 1;
        }

        // Sizes cached from an earlier session let the video area take its final shape before the
        // first frame arrives.
        m_videoW = DBUtils.getInstance().getDeviceWidth(sn);
        m_videoH = DBUtils.getInstance().getDeviceHeight(sn);

        // Starts with the portrait layout. initVideoWindowLayout switches to landscape chrome
        // itself when the screen is wider than tall.
        initVideoWindowLayout(1, m_videoW, m_videoH);

        showPic();
        String deviceName = mDeviceInfo.getName();
        respCameraCodec = DBUtils.getInstance().getModelCodec(sn);
        // Falls back to the sn when the device has no name.
        if (deviceName != null && !deviceName.isEmpty()) {
            titleBar.getCenterTextView().setText(deviceName);
            landTitle.setText(deviceName);
        } else {
            titleBar.getCenterTextView().setText(sn);
            landTitle.setText(sn);
        }
        // Connects here, so every path that reaches this line starts a session.
        initCodecInstance();
        // Controls stay disabled until message 1 follows the first decoded video size.
        setRLStatus(0);
    }

    /**
     * Configures the codec for this device and then connects. It is also the reconnect entry point
     * used by the replay button, onResume and the error dialogs, so it sets the listeners and the
     * surface again on every call.
     */
    private void initCodecInstance() {
        AudioFrame audioFrame = new AudioFrame();
        audioFrame.setSampRate(respCameraCodec.getSample_rate());
        // Codec names beginning with "AAC" select frame type 3 and audio mode 1; any other name
        // uses 1 and 0. Both paths pass the codec's sample rate through.
        if (respCameraCodec.getAudio_codec().startsWith("AAC")) {
            audioFrame.setFrameType(3);
            P2PStreamCall.getCodecInstance().initAudioRecordAndTrack(1, audioFrame.getSampRate());
        } else {
            AppLog.log("------>初始化 " + respCameraCodec.getAudio_codec());
            audioFrame.setFrameType(1);
            P2PStreamCall.getCodecInstance().initAudioRecordAndTrack(0, audioFrame.getSampRate());
        }
        P2PStreamCall.getCodecInstance().setFilterListener(this);
        //设置视频显示控件
        P2PStreamCall.getCodecInstance().setSurfaceView(surfaceView);
        P2PStreamCall.getCodecInstance().setAudioFrame(audioFrame);
        P2PStreamCall.getInstance().setLiveView(true);
        // 视屏打包监听
        P2PStreamCall.getCodecInstance().setVideoPackagedListener(new VideoPackagedListener() {
            @Override
            public void onStartedPackaged() {
                // Recording has really started: the counters reset, the labels read 00:00, and the
                // spinner gives way to the recording icon. The buttons are enabled again so the
                // user can stop.
                isRecord = true;
                recordTime = 0;
                recordSecond = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordSecondTV.setText("00:00");
                        recordLandSecondTV.setText("00:00");

                        recordIV.clearAnimation();
                        recordLanIV.clearAnimation();
                        recordIV.setImageResource(R.drawable.live_view_recording_icon);
                        recordLanIV.setImageResource(R.drawable.live_view_recording_icon);
                        recordIV.setEnabled(true);
                        recordLanIV.setEnabled(true);
                    }
                });
            }

            @Override
            public void onStopPackaged(final MP4Info mp4Info) {
                // A failed or null result does nothing here. A successful one turns a frame of the
                // file into the saved-image preview and registers the file as video/mp4.
                if (mp4Info != null && mp4Info.isResult()) {
                    AppLog.log(mp4Info.getFilePath());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getFrameAtTime() without a time argument picks a representative
                            // frame, which becomes the thumbnail.
                            MediaMetadataRetriever media = new MediaMetadataRetriever();
                            media.setDataSource(mp4Info.getFilePath());
                            Bitmap frameAtTime = media.getFrameAtTime();
                            try {
                                media.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            saveImage.setImageBitmap(frameAtTime);
                            FileUtils.updateMedia(ShakingLiveViewActivity.this,
                                    mp4Info.getFilePath(), "video/mp4");
                            // Message 102 shows the saved banner 200 ms later, and the handler
                            // then hides the banner itself.
                            liveViewHandler.sendEmptyMessageDelayed(102, 200);
                        }
                    });
                }
            }
        });

        AppLog.log((System.currentTimeMillis() - Constants.startTime) + "-----> 可节省 耗时");
        connectDevice();
    }

    /**
     * 显示 或关闭 横屏
     *
     * @param isHidden 是否需要隐藏
     */
    private void showSensorLandscape(boolean isHidden) {
        // Cancels any pending auto-hide first, so an older timer cannot undo this toggle.
        liveViewHandler.removeMessages(104);
        if (isHidden) {
            landImageBack.setVisibility(View.GONE);
            landTitle.setVisibility(View.GONE);
            landMenuRL.setVisibility(View.GONE);
            landMenuLL.setVisibility(View.GONE);
            return;
        }
        // With isHidden false this toggles the menu. Only showing the menu arms a fresh 6-second
        // hide.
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

    /**
     * 初始化 竖屏的界面多余的 View
     */
    private void initSensorLandscape() {
        AppLog.log("======== " + landMenuLL.getY());
        // This toggle arms the 6-second auto-hide when the menu was hidden. The lines below then
        // force the landscape chrome visible either way.
        showSensorLandscape(false);

        // Hides the portrait-only chrome and switches the window to fullscreen.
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

        // Moves the landscape menu clear of a side navigation bar. For example, a 126 px bar gives
        // a 141 px right margin.
        int navigationBarWidth = AndroidBottomSoftBar.getNavigationBarWidth(getApplicationContext());
        if (navigationBarWidth > 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) landMenuRL.getLayoutParams();
            layoutParams.rightMargin = navigationBarWidth + 15;
            landMenuRL.setLayoutParams(layoutParams);
        }
    }

    /**
     * 初始化 横屏的界面多余的 View
     */
    private void initSensorPortrait() {
        // Restores the portrait chrome, leaves fullscreen, and hides every landscape-only view,
        // including the landscape shaking pad.
        portraitWifiRL.setVisibility(View.VISIBLE);
        portraitCodecLL.setVisibility(View.VISIBLE);
        titleBar.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        landMenuRL.setVisibility(View.GONE);
        landMenuLL.setVisibility(View.GONE);
        mShakingViewLand.setVisibility(View.GONE);

        functionLL.setVisibility(View.GONE);
        messageLL.setVisibility(View.VISIBLE);
        landImageBack.setVisibility(View.GONE);
        landTitle.setVisibility(View.GONE);

        landVisualizerView.stopRandom();
        landVisualizerView.setVisibility(View.GONE);

        // Shows portraitCodecLL in place of functionLL with no delay, so the function panel starts
        // closed after a rotation.
        AnimateUtil.FlipAnimatorXViewShow(functionLL, portraitCodecLL, 0);
    }

    /**
     * 初始化视频层
     *
     * @param orientation 1 竖屏，2 横屏
     * @param width  视频的宽度
     * @param height 视频的高度
     */
    private void initVideoWindowLayout(int orientation, int width, int height) {
        // Sizes the surface and the snapshot image for the given orientation, then applies the
        // matching chrome.
        AppLog.log("initVideoWindowLayout----->" + orientation);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int widthPixels = metric.widthPixels;  // 宽度（PX）
        int heightPixels = metric.heightPixels;  // 高度（PX）
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Portrait example: on a screen 1080 px wide, a 1920x1080 video gives a height of
        // 1080*1080/1920 = 607 after integer division. An unknown size (0) gives 1080*9/16 = 607
        // as well.
        if (orientation == 1) {   //竖屏
            params.width = widthPixels;
            if (width != 0 && height != 0) {
                if (width * 0.5625 == height) {              //正常视频
                    params.height = widthPixels * height / width;
                } else {                                    //非常规视频
                    params.height = widthPixels * height / width;
                }
            } else {
                params.height = widthPixels * 9 / 16;
            }
            // Centers the connect message vertically in the video area, assuming an 80 dp block.
            connectMessageLl.setY((params.height - ScreenUtil.dp2px(getBaseContext(), 80)) / 2);

        } else if (orientation == 2) {                     //横屏
            Rect rect = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            // Landscape example: on a screen 1080 px tall, a 1920x1080 video gives a width of
            // 1080*1920/1080 = 1920, filling the height and keeping the aspect.
            params.height = heightPixels;
            if (width != 0 || height != 0) {
                params.width = heightPixels * width / height;
            } else {
                params.width = widthPixels;
            }
            // Uses the measured height of connectMessageLl, which is 0 if it has not been laid out
            // yet.
            connectMessageLl.setY((params.height - connectMessageLl.getHeight()) / 2);
        }
        surfaceView.setLayoutParams(params);

        // The snapshot image shares the surface's params, so it covers exactly the same area.
        pic.setLayoutParams(params);
        // The codes match Configuration.ORIENTATION_PORTRAIT (1) and ORIENTATION_LANDSCAPE (2),
        // which is why onConfigurationChanged passes newConfig.orientation straight in. A portrait
        // request on a wider-than-tall screen still gets landscape chrome.
        if (orientation == 1) {
            if (widthPixels > heightPixels) {
                initSensorLandscape();
            } else {
                initSensorPortrait();
            }
        } else if (orientation == 2) {
            initSensorLandscape();
        }
    }

    /**
     * 刷新 Dialog. 横竖屏切换需要重新刷新 Dialog
     */
    private void refreshDialog() {
        // Only the update-password or announcement dialog is rebuilt, and only while it is
        // visible. It is dismissed and shown again at 75% width so it fits the new orientation.
        if (updatePasswordBuilder != null && updateDialog != null &&
                updateDialog.isVisible()) {
            updateDialog.dialogDismiss();
            updatePasswordBuilder.setWidth(0.75f);
            updatePasswordBuilder.refresh();
            updateDialog = updatePasswordBuilder.show(getSupportFragmentManager());
        }
    }

    /**
     * Binds all views and listeners once. It must run before any code that reads a view field.
     */
    private void initView() {
        titleBar = findViewById(R.id.live_view_title_bar);
        surfaceView = findViewById(R.id.live_view_surface);
        mWifiSignalTv = findViewById(R.id.live_view_wifi_signal_tv);

        mBitRateTv = findViewById(R.id.live_view_bit_rate_tv);
        // Fixing the width to the size of "999.9KB/s" keeps the label from resizing as the rate
        // changes.
        int textWidth = (int) mBitRateTv.getPaint().measureText("999.9KB/s");
        mBitRateTv.setMaxWidth(textWidth);
        mBitRateTv.setWidth(textWidth);
        savedImageRL = findViewById(R.id.live_view_image_saved_rl);
        saveImage = findViewById(R.id.live_view_image_saved);
        surfaceViewRL = findViewById(R.id.live_view_surface_rl);
        relativeLayout = findViewById(R.id.live_view_rl);
        zoomLayout = findViewById(R.id.live_view_zoom_layout);
        p2pInfoTV = findViewById(R.id.live_view_p2p_connect_info);

        spotlightIV = findViewById(R.id.live_video_spotlight);
        mShakingView = findViewById(R.id.shaking_view);
        mShakingViewLand = findViewById(R.id.shaking_view_land);
        // One listener serves both shaking views and the zoom layout, so every gesture source
        // sends the same motor commands.
        mShakingView.setOnShakingListener(mOnShakingListener);
        mShakingViewLand.setOnShakingListener(mOnShakingListener);
        zoomLayout.setOnShakingListener(mOnShakingListener);
        mShakingViewLand.setLand(true);
        zoomLayout.setZoomListener(new ZoomLayout.ZoomListener() {
            @Override
            public void onDown() {
                AppLog.log("ZoomLayout --->点击");
                // In landscape, a touch on the zoom layout toggles the menu through
                // showSensorLandscape, which also arms the 6-second hide.
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    showSensorLandscape(false);
                }
            }
        });

        // This toggle sets the views directly and arms no auto-hide timer.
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

        // 连续点击标题三次打开 p2p 连接信息
        titleBar.getCenterTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: after a quiet period, taps come at 0, 400 and 800 ms. The first is over
                // 1000 ms from the stored time, so it resets the count to 1, stores the time and
                // clears the flag. The next two raise the count to 3 inside the window, which sets
                // "p2p_info_connect". The window is measured from the first tap, and the counters
                // are statics in Constants.
                long l = System.currentTimeMillis() - Constants.TEST_time;
                Constants.TEST_num++;
                if (l > 1000) {
                    Constants.TEST_num = 1;
                    Constants.TEST_time = System.currentTimeMillis();
                    MMKVUtils.getDebugValue().encode("p2p_info_connect", false);
                } else if (Constants.TEST_num >= 3) {
                    MMKVUtils.getDebugValue().encode("p2p_info_connect", true);
                    Toast.makeText(ShakingLiveViewActivity.this, "open p2p info", Toast.LENGTH_SHORT).show();
                }
            }
        });
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View view, int action, String extra) {
                // Back leaves through startActivity(). The right button requests sensor landscape
                // and then plain sensor orientation.
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    AppLog.log("onLastFrameRgbData finish---->");
                    startActivity();
                } else if (action == CommonTitleBar.ACTION_RIGHT_BUTTON) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        });

        // A single spinner animation, one 2.2 s turn repeated forever. The record and night
        // buttons share it while a command is pending.
        mAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF,
                (float) 0.5);
        mAnimation.setDuration(2200);//设置动画持续时间
        mAnimation.setFillAfter(true);
        mAnimation.setRepeatMode(Animation.RESTART);
        mAnimation.setInterpolator(new LinearInterpolator());//不停顿
        mAnimation.setRepeatCount(Animation.INFINITE);//无限重复

        visualizerView = findViewById(R.id.live_view_mic_visualizer);
        landVisualizerView = findViewById(R.id.live_view_mic_land_visualizer);

        initRL();
    }

    /**
     * 设置 录屏按钮的状态
     */
    private void setRecordStatus(int status) {
        // 1 shows the normal record icon; any other value shows the disabled one.
        if (status == 1) {
            recordIV.setImageResource(R.drawable.live_view_menu_record);
            recordLanIV.setImageResource(R.drawable.live_view_menu_record);
        } else {
            recordIV.setImageResource(R.drawable.live_view_menu_record_enable);
            recordLanIV.setImageResource(R.drawable.live_view_menu_record_enable);
        }
    }

    /**
     * 录屏
     */
    private void recordVideo() {

        // The busy-icon and counter logic relies on the codec's own play and record state, not on
        // isRecord.
        if (!P2PStreamCall.getCodecInstance().isPlay()) {
            // 在没有拉流的情况下不允许录屏
            return;
        }

        // Stopping resets the icons and labels at once and clears isRecord, so the frame-based
        // timer stops. The saved preview comes later through onStopPackaged.
        if (P2PStreamCall.getCodecInstance().isRecord()) {
            recordIV.setImageResource(R.drawable.live_view_menu_record);
            recordLanIV.setImageResource(R.drawable.live_view_menu_record);

            recordSecondTV.setText("");
            recordLandSecondTV.setText("");
            P2PStreamCall.getCodecInstance().stopRecordToMP4();
            isRecord = false;
        } else {
            String path = FileUtils.getRecordPath(getApplicationContext()) +
                    DateUtlis.getCurrentDateString() + ".mp4";
            // Starting only disables the buttons and shows the spinner. onStartedPackaged
            // re-enables them and starts the timer.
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
     * Changes no local state. The night button keeps its spinner until setAutoNight runs and calls
     * setNightStatus.
     */
    private void sendAutoNight(int sign) {
        P2PStreamCall.getInstanceP2P().setIRMode(sign, 0);
    }

    /**
     * 播放 影音的状态
     *
     * @param status 1 开启，2 关闭，0 不可用
     */
    private void setSpeakerState(int status) {
        // Codes 1 and 2 start or stop both the device's audio stream and local playback. Code 0
        // only mutes playback and shows the unavailable icon, leaving the stream as it is. The
        // speaker buttons toggle between 1 and 2 using the codec's current enable state.
        if (status == 1) {
            P2PStreamCall.getInstanceP2P().startAudioStream();
            if (!P2PStreamCall.getCodecInstance().isEnableAudio()) {
                P2PStreamCall.getCodecInstance().enableAudio(true);
            }
            speakLanIV.setImageResource(R.drawable.live_view_menu_speaker);
            speakIV.setImageResource(R.drawable.live_view_menu_speaker);
        } else if (status == 2) {
            P2PStreamCall.getInstanceP2P().stopAudioStream();

            P2PStreamCall.getCodecInstance().enableAudio(false);
            speakLanIV.setImageResource(R.drawable.live_view_menu_speaker_dis);
            speakIV.setImageResource(R.drawable.live_view_menu_speaker_dis);
        } else if (status == 0) {
            P2PStreamCall.getCodecInstance().enableAudio(false);
            speakLanIV.setImageResource(R.drawable.live_view_menu_speaker_enable);
            speakIV.setImageResource(R.drawable.live_view_menu_speaker_enable);
        }

    }

    /**
     * 显示弹窗
     *
     * @param info 弹窗内容
     */
    private void showDialog(final DialogInfo info) {
        // Error code -6 gets a custom body with help, retry and exit, kept in mDialog. Every other
        // code gets a plain message dialog, kept in dialog.
        if (info.getErrorCode() == -6) {
            builder = new CircleDialog.Builder()
                    .setTitle(info.getTitle())
                    .configTitle(new ConfigTitle() {
                        @Override
                        public void onConfig(TitleParams params) {
                            params.styleText = Typeface.BOLD;
                            params.textSize = 18;
                            // -1 as an ARGB int is opaque white.
                            params.backgroundColor = -1;
                        }
                    })

                    .setWidth(0.8f)
                    .setBodyView(R.layout.live_view_not_online_dialog, new OnCreateBodyViewListener() {
                        @Override
                        public void onCreateBodyView(View view) {
                            TextView contentTV = view.findViewById(R.id.dialog_submit_tv);
                            // Builds three numbered hint lines, separated by blank lines.
                            String s = "\n1."+ getString(R.string.live_video_un_play_1)
                                    + "\n\n2." + getString(R.string.live_video_un_play_2)
                                    + "\n\n3." + getString(R.string.live_video_un_play_3) + "\n";
                            contentTV.setText(s);

                            view.findViewById(R.id.dialog_help_tv).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mDialog != null) {
                                        mDialog.dialogDismiss();
                                    }
                                    Intent intent = new Intent(ShakingLiveViewActivity.this, HelpActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            // Retry repeats the replay-button path: it hides the replay button,
                            // reconnects through initCodecInstance and shows the connecting
                            // message.
                            view.findViewById(R.id.dialog_retry_tv).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mDialog != null) {
                                        mDialog.dialogDismiss();
                                    }
                                    rePlayIv.setVisibility(View.GONE);
                                    initCodecInstance();
                                    connectMessageLl.setVisibility(View.VISIBLE);
                                }
                            });
                            // Exit leaves through startActivity(), which either finishes or opens
                            // the home screen first.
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
            return;
        }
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
                        // Positive retries the connection the same way as the replay button.
                        // Negative leaves the page.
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
        dialog = builder.show(getSupportFragmentManager());
    }

    /**
     * Shows the last saved frame for this sn while no video is decoded. Both Glide caches are
     * skipped, so a file rewritten under the same path is read fresh.
     */
    private void showPic() {
        Glide.with(this).load("file://" + getPath(sn)).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(pic);
        pic.setVisibility(View.VISIBLE);
    }

    /**
     * Detaches the zoom listener and resets the low-signal flag, so the next visit can warn once
     * again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (zoomLayout != null) {
            zoomLayout.setOnShakingListener(null);
        }
        MMKVUtils.getWifiSingleLowFirstShowTime().putBoolean("start_time_key", false);
    }

    /**
     * Reached through the "100" bus event. CameraUtils turns the raw signal into a percent, and -1
     * clears the label. Example: 72 shows "72%" in white; 35 shows "35%" in red plus a one-time
     * warning bar.
     */
    public void getDeviceInformation(String tag) {
        AppLog.log("getDeviceInformation--->" + tag);
        try {
            JSONObject jsonObject = new JSONObject(tag);
            if (!jsonObject.isNull("signal")) {
                int signal = jsonObject.getInt("signal");
                int wiFiSignalPerc = CameraUtils.getWiFiSignalPerc(signal, this);
                if (wiFiSignalPerc == -1) {
                    mWifiSignalTv.setText("");
                    return;
                }
                // The warning bar appears once until onDestroy clears the flag.
                if (wiFiSignalPerc < 50) {
                    if (!MMKVUtils.getWifiSingleLowFirstShowTime().getBoolean("start_time_key", false)) {
                        MMKVUtils.getWifiSingleLowFirstShowTime().putBoolean("start_time_key", true);
                        SnackBarUtils.topWarnMessage(titleBar, getResources().getString(R.string.current_network_wifi_signal_str));
                    }
                    mWifiSignalTv.setText(wiFiSignalPerc + "%");
                    mWifiSignalTv.setTextColor(getResources().getColor(R.color.color_text_error_red));
                } else {
                    mWifiSignalTv.setText(wiFiSignalPerc + "%");
                    mWifiSignalTv.setTextColor(getResources().getColor(R.color.color_title_text_white));
                }
                // Marks that a reading arrived this visit; syncWifiSignal uploads only then.
                isSyncWifiSignal = true;
                DBUtils.getInstance().saveWifiSingle(signal);
            }
        } catch (JSONException e) {
            AppLog.log(e.toString());
        }
    }

    /**
     * File path of the last-frame snapshot for an sn. onLastFrameRgbData writes this path in test
     * mode, and showPic reads it.
     */
    public String getPath(String socketName) {
        return FileUtils.getLastpicturePath(getApplicationContext()) + "/" + socketName + ".jpg";
    }

    /**
     * Sends the opposite of the last confirmed spotlightStatus: 1 becomes 0, and anything else
     * becomes 1. A second tap before the reply is ignored.
     */
    public void onSpotlightCtrl(View view) {
        if (spotlightSend) {
            return;
        }
        AppLog.log("聚光灯控制--->");
        spotlightSend = true;
        if (spotlightStatus == 1) {
            P2PStreamCall.getInstanceP2P().setSpotlight(0);
        } else {
            P2PStreamCall.getInstanceP2P().setSpotlight(1);
        }


    }

    /**
     * If the siren is on, it is turned off and the auto-off timer is cancelled. Otherwise it is
     * turned on, and message 103 turns it off after 10 s. isAlarm itself changes only when the
     * reply reaches setCallStatus.
     */
    public void onAlarmCamera(View view) {
        AppLog.log("报警打开--->");
        if (isAlarm) {
            P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 0, 0, 0);
            liveViewHandler.removeMessages(103);
        } else {
            P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 1, 0, 10);
            liveViewHandler.sendEmptyMessageDelayed(103, 10000);
        }
    }

    /**
     * Landscape copy of onAlarmCamera, sending the same commands and using the same timer.
     */
    public void onLandAlarmCamera(View view) {
        if (isAlarm) {
            P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 0, 0, 0);
            liveViewHandler.removeMessages(103);
        } else {
            P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 1, 0, 10);
            liveViewHandler.sendEmptyMessageDelayed(103, 10000);
        }
    }

    @Override
    public void onAudioFrameUsed(AudioFrame audioFrame) {
    }

    @Override
    public void onAudioRecordData(AudioFrame audioFrame) {
        AppLog.log("AudioFrame---->" + audioFrame.getFrameType());
        // Audio captured in the first 800 ms after a press is dropped. With startMic at t, a frame
        // at t+500 is discarded and one at t+900 is sent.
        if ((System.currentTimeMillis() - startMic) > 800) {
            if (P2PStreamCall.getInstanceP2P() != null) {
                P2PStreamCall.getInstanceP2P().sendTalkBackAudioData(audioFrame);
                AppLog.log("onAudioRecordData---->" + audioFrame.getAudioBuff().length);
            }
        }

    }

    /**
     * 摄像头设置
     */
    public void onCameraSetting(View view) {
        // setRLStatus disables this for level 3. Request code 100 comes back through
        // onActivityResult.
        if (settingIV.isEnabled()) {
            Intent intent = new Intent(this, CameraSettingsActivity.class);
            intent.putExtra("device_sn", sn);
            startActivityForResult(intent, 100);
        }
    }

    /**
     * 改变实时查看功能
     *
     * @param view ...
     */
    public void onChangeLiveViewFunction(View view) {
        // Flips from the codec strip to the function panel and hides messageLL.
        AnimateUtil.FlipAnimatorXViewShow(portraitCodecLL, functionLL, 200);
        // Cancels a pending message 107 from onCloseFunction, so messageLL does not reappear while
        // the panel is open.
        liveViewHandler.removeMessages(107);
        messageLL.setVisibility(View.GONE);
    }

    /**
     * Portrait counterpart of the title bar's right button: requests sensor portrait, then plain
     * sensor orientation.
     */
    public void onChangeLiveViewPortrait(View view) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Only the replay button is registered here. It reconnects the same way as the dialogs' retry.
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
     * Flips back to the codec strip, then shows messageLL again 500 ms later through message 107.
     */
    public void onCloseFunction(View view) {
        AnimateUtil.FlipAnimatorXViewShow(functionLL, portraitCodecLL, 200);
        liveViewHandler.sendEmptyMessageDelayed(107, 500);
    }

    @Override
    public void onCodecNotify(int msgId, Object obj) {
        // Code 100 only logs the recording info. Every other code cancels the pending stream
        // restart (message 100) armed by startVideoStream.
        if (msgId == 100) {
            MP4Info info = (MP4Info) obj;
            AppLog.log(info.isResult() + info.toString());
        } else {
            AppLog.log("removeMessages 100");
            liveViewHandler.removeMessages(100);
            if (msgId == 101) {
                // Code 101 carries the decoded size, and a zero width or height is ignored. The
                // size is stored, persisted per sn, and the layout is redone on the UI thread for
                // the current orientation.
                VideoBasic videoBasic = (VideoBasic) obj;
                if (videoBasic.getWidth() == 0 || videoBasic.getHeight() == 0) {
                    return;
                }
                m_videoW = videoBasic.getWidth();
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
                // Message 1 hides the snapshot and the connecting text and enables the controls,
                // so the first decoded size is what unlocks the page.
                liveViewHandler.sendEmptyMessage(1);

                if (!P2PStreamCall.getCodecInstance().isEnableAudio()) {
                    P2PStreamCall.getCodecInstance().enableAudio(true);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Ends any talk because the active mic button changes with orientation. Then the dialog
        // and the video layout are redone for the new orientation.
        stopTalk();
        refreshDialog();
        initVideoWindowLayout(newConfig.orientation, m_videoW, m_videoH);
    }

    /**
     * Opens FragmentSettingActivity with the "intent" extra 3 and this device's sn.
     */
    public void onEventHistory(View view) {
        Intent intent = new Intent(ShakingLiveViewActivity.this, FragmentSettingActivity.class);
        intent.putExtra("intent", 3);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    public void onLandRecord(View view) {
        recordVideo();
    }

    public void onLandSpeak(View view) {
        if (P2PStreamCall.getCodecInstance().isEnableAudio()) {
            setSpeakerState(2);
        } else {
            setSpeakerState(1);
        }
    }

    /**
     * Toggles the landscape shaking pad. The listener's onClose callback also hides it.
     */
    public void onLandShaking(View view) {
        if (mShakingViewLand.getVisibility() == View.GONE) {
            mShakingViewLand.setVisibility(View.VISIBLE);
        } else {
            mShakingViewLand.setVisibility(View.GONE);
        }

    }

    @Override
    public void onLastFrameRgbData(int[] rgbData, int videoW, int videoH, boolean isTestCamera) {
        AppLog.log("onLastFrameRgbData end-->" + sn);
        // Test mode saves the frame at getPath's location for this sn and posts a sticky
        // "test_refresh" event with position. Otherwise the frame is saved as a dated screenshot.
        if (isTestCamera) {
            if (rgbData != null) {
                ImageUtils.viewCaptureClick(FileUtils.getLastpicturePath(getApplicationContext()) + "/" + sn + ".jpg",
                        rgbData, videoW, videoH, 20);
                AppLog.log("更新缩略图");
                EventBus.getDefault().postSticky(ABusBase.newInstance("test_refresh", position));
            }
        } else {
            if (rgbData != null) {
                final Bitmap bitmapRGB = ImageUtils.rgbToBitmap(rgbData, videoW, videoH);
                String dateString = DateUtlis.getCurrentDateString();
                filePath = FileUtils.getScreenshotPath(getApplicationContext()) + dateString + ".jpg";
                // Only a successful save updates the preview. The bitmap goes into pic and
                // saveImage, message 10 animates pic after 200 ms, and message 102 shows the saved
                // banner after 1200 ms.
                if (ImageUtils.viewCaptureClick(getApplicationContext(), bitmapRGB, filePath)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Glide.with(ShakingLiveViewActivity.this).load(bitmapRGB).into(pic);
                                Glide.with(ShakingLiveViewActivity.this).load(bitmapRGB).into(saveImage);
                                liveViewHandler.sendEmptyMessageDelayed(10, 200);
                                liveViewHandler.sendEmptyMessageDelayed(102, 1200);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 截图的状态
     *
     * @param status 1 可用，0不可用
     */
    private void clipStatus(int status) {
        // Sets icons only. Whether the clip area reacts is set through clipRL in setRLStatus.
        if (status == 1) {
            clipIV.setImageResource(R.drawable.live_view_menu_clip);
        } else {
            clipIV.setImageResource(R.drawable.live_view_menu_clip_enable);
        }
    }

    /**
     * 夜视状态
     *
     * @param status 1 可点击-正常的状态，0可以点击-关闭状态，-1点击-默认的定义的状态
     */
    private void setNightStatus(int status) {
        // Codes 1 and 0 clear the spinner and re-enable the button with the on or off icon.
        if (status == 1) {
            nightIV.clearAnimation();//清除动画
            nightIV.setEnabled(true);
            nightIV.setImageResource(R.drawable.live_view_function_night);
        } else if (status == 0) {
            nightIV.clearAnimation();//清除动画
            nightIV.setEnabled(true);
            nightIV.setImageResource(R.drawable.live_view_function_night_dis);
        } else if (status == -1) {
            // -1 swaps only the icon and leaves the enabled state and any spinner as they were.
            // setRLStatus passes the device's vision state straight in, so values other than 1, 0
            // and -1 change nothing.
            nightIV.setImageResource(R.drawable.live_view_function_night_enable);
        }
    }

    /**
     * 警笛状态
     *
     * @param status 1 报警中，0 未报警，-1 不可用
     */
    private void setCallStatus(int status) {
        AppLog.log("status = " + status);
        // isAlarm follows only codes 1 and 0. Code -1 resets the icons but keeps the last flag.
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

    /**
     * Both clip buttons issue the same codec snapshot request.
     */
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

    public void onNightVision(View view) {

        // With auto night on, the user must confirm before mode 0 is sent. With it off, mode 1
        // goes out directly. Either way the button stays disabled and spinning until setAutoNight
        // calls setNightStatus.
        if (autoNight) {
            CircleDialog.Builder builder = IosDialog.showTitleAndMessage(
                    getString(R.string.dialog_turn_off_auto_night),
                    getString(R.string.dialog_turn_off_auto_night_message));
            builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enableNight = 0;
                    nightIV.setEnabled(false);
                    nightIV.setImageResource(R.drawable.icon_refresh);
                    nightIV.startAnimation(mAnimation);//开始动画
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
            nightIV.startAnimation(mAnimation);//开始动画
            sendAutoNight(enableNight);
        }
    }

    /**
     * Created in initView and shared by the record and night buttons.
     */
    RotateAnimation mAnimation;

    @Override
    public void onPause() {
        super.onPause();
        isFront = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.log("生命周期-->onResume");
        isFront = true;

        // connectDevice may already have registered, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // When Constants.TEST_camera_sn is set, the page closes itself after 30 s through message
        // 994.
        if (Constants.TEST_camera_sn != null) {
            liveViewHandler.sendEmptyMessageDelayed(994, 30000);
        }

        // A visible replay button means the session was closed by onStop, by saving state or by an
        // error, so returning to the page reconnects.
        if (rePlayIv.getVisibility() == View.VISIBLE) {
            rePlayIv.setVisibility(View.GONE);
            initCodecInstance();
            connectMessageLl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        XMLog.log("onStop-->onStop");
        P2PStreamCall.getInstanceP2P().stopAudioStream();
        P2PStreamCall.getInstanceP2P().stopVideoStream();
        XMLog.log("生命周期-->onStop");

        // Unregistering drops replies while the page is stopped. connectDevice registers again
        // before the next connect.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        liveViewHandler.removeMessages(99);
        AppLog.log("removeMessages 100");
        liveViewHandler.removeMessages(100);
        liveViewHandler.removeMessages(101);
        liveViewHandler.removeMessages(102);
        liveViewHandler.removeMessages(103);
        liveViewHandler.removeMessages(105);
        liveViewHandler.removeMessages(994);
        // removeCallbacksAndMessages(null) clears every pending message, including the timers not
        // named above.
        liveViewHandler.removeCallbacksAndMessages(null);

        closeP2P();

        // Uploads the signal only if a reading arrived during this visit.
        syncWifiSignal(sn);
    }

    /**
     * Video frames feed two counters: a bitrate window and the record timer, both driven by frame
     * timestamps.
     */
    @Override
    public void onVideoFrameUsed(H264Frame videoFrameFree) {
        // 每 2 秒统计一次码率
        if(lastTime==0){
            lastTime=videoFrameFree.getFrameTimeStamp();
            dataSize += videoFrameFree.getSize();
        }else if((videoFrameFree.getFrameTimeStamp()-lastTime)<2000){
            dataSize += videoFrameFree.getSize();
        } else{
            // Closing a window also cancels the pending stream restart.
            liveViewHandler.removeMessages(100);

            // Example: frames totalling 307200 bytes over the 2-second window give 307200 / 2 /
            // 1024 = 150.0 KB/s. The frame that closes a window is counted in the next one. The
            // result goes to message 0, which then asks the device for information through message
            // 101.
            double realDataSize = dataSize / 2 / 1024;
            double kbPerSecond = new BigDecimal(realDataSize).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            dataSize = 0.0;
            dataSize += videoFrameFree.getSize();
            lastTime=videoFrameFree.getFrameTimeStamp();
            Message message = new Message();
            message.what = 0;
            message.obj = kbPerSecond;
            liveViewHandler.sendMessage(message);
        }

        // Record time advances by one second whenever frame timestamps move more than 1000 ms past
        // the last mark. Message 2 then redraws the mm:ss labels.
        if (isRecord) {
            if (recordTime == 0) {
                recordTime = videoFrameFree.getFrameTimeStamp();
            }
            if ((videoFrameFree.getFrameTimeStamp() - recordTime) > 1000) {
                recordTime = videoFrameFree.getFrameTimeStamp();
                recordSecond++;
                liveViewHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Runs on the main thread and picks a handler by the event's type string. Any exception from a
     * handler, such as a bad cast or number, is printed and dropped. Unknown types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase event) {
        try {
            switch (event.getType()) {
                // p2p 错误回调
                case "bus_error_connect":
                    p2pErrorConnect(event.getTag().toString());
                    break;
                // p2p 服务器返回错误信息
                case "bus_error_message":
                    p2pErrorMessage(event.getTag().toString());
                    break;
                // P2P登录成功后，发送命令
                case "bus_send_cmd":
                    sendCmd();
                    break;
                case "308":
                    setAutoNight(event.getTag().toString());
                    break;
                case "8":
                    startAudioStream(event.getTag().toString());
                    break;
                case "1":
                    startConnect(event.getTag().toString());
                    break;
                case "10":
                    startTalkback(event.getTag().toString());
                    break;
                case "2":
                    startVideoStream(event.getTag().toString());
                    break;
                case "9":
                    stopAudioStream(event.getTag().toString());
                    break;
                case "11":
                    stopTalkback(event.getTag().toString());
                    break;
                case "100":
                    getDeviceInformation(event.getTag().toString());
                    break;
                case "connect_timeout_error":
                    getConnectTimeout((Integer) event.getTag());
                    break;
                case "353":
                    setAlarmSoundStatusCall(event.getTag().toString());
                    break;
                case "28":
                    setSpotlightResult(event.getTag().toString());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 聚光灯控制结果
     */
    public void setSpotlightResult(String tag) {
        AppLog.log(tag);
        // Cleared before parsing, so even a bad reply unlocks the button. ctrl is stored only on
        // an "ok" result.
        spotlightSend = false;
        try {
            JSONObject jsonObject = new JSONObject(tag);
            if (jsonObject.getString("result").equals("ok")) {
                spotlightStatus = jsonObject.getInt("ctrl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getConnectTimeout(int remainingTime) {
    }

    /**
     * P2P 登录失败，走此方法
     */
    public void p2pErrorConnect(String errorCode) {
        spotlightSend = false;
        AppLog.log("p2pErrorConnect--->" + errorCode);
        // A non-numeric code throws here, and onEventBusMsg catches it.
        int code = Integer.valueOf(errorCode);
        // -12、-13 时重连，每 3 次提示一次错误
        if (code == -12 || code == -13) {
            // Example for codes -12 or -13: the first connect makes reConnectNum 1, so the page
            // retries silently (if in front) to 2 and then 3. The third failure, where 3 % 3 == 0,
            // falls through to the warning and the dialog. Away from front, these codes return
            // without retry or teardown.
            if ((reConnectNum % 3) != 0) {
                if (isFront) {
                    connectDevice();
                }
                return;
            }
        }

        // All other codes, and every third retry failure, warn and close the session. The dialog
        // appears only when CameraUtils maps the code and the page is in front.
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(code));
        DialogInfo dialogInfo = CameraUtils.getErrorConnectInfo(code, this);
        if (dialogInfo != null) {
            if (isFront)
                showDialog(dialogInfo);
        }
        closeP2P();
        cmdMap.clear();
    }

    /**
     * P2PS连接失败
     */
    public void p2pErrorMessage(String tag) {
        spotlightSend = false;
        AppLog.log(tag);
        try {
            JSONObject jsonObject = new JSONObject(tag);
            // errno 114 reaches the user only on every third attempt, and 9999 never does. No
            // reconnect starts here, and leaving early skips closeP2P.
            int errno = jsonObject.getInt("errno");
            // 每 3 次提示一次错误
            if (errno == 114 && (reConnectNum % 3) != 0) {
                AppLog.log("继续重连");
                return;
            } else if (errno == 9999) {
                AppLog.log("不支持功能");
                return;
            }

            // In the background the error is dropped without closing the session.
            if (!isFront) {
                return;
            }
            // The dialog and the error bar appear only when the reply names a user_id; otherwise
            // the session closes silently. A JSON error also falls through to closeP2P.
            if (!jsonObject.isNull("user_id")) {
                String did = "";
                try {
                    did = jsonObject.getString("user_id");
                } catch (Exception e) {
                    AppLog.log(e.toString());
                }
                DialogInfo dialogInfo = CameraUtils.getErrorMessage(errno, this, did);
                if (dialogInfo != null) {
                    if (isFront) {
                        showDialog(dialogInfo);
                    }
                }

                SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
            }
        } catch (JSONException e) {
            AppLog.log(e.toString());
        }
        closeP2P();
        cmdMap.clear();
    }

    private void onStartVideoStream() {
        // Resetting lastTime starts a fresh bitrate window for the new stream.
        lastTime=0;
        P2PStreamCall.getInstanceP2P().startVideoStream();
    }

    /**
     * p2p 登录成功后，传输命令
     */
    public void sendCmd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectMessageTv.setText(R.string.live_video_preparing_play);
            }
        });

        // Login is done: motor gestures are allowed, the video stream is requested and the watch
        // timeout is armed.
        mShakingView.setReady(true);
        mShakingViewLand.setReady(true);
        onStartVideoStream();
        liveViewHandler.removeMessages(105);
        liveViewHandler.sendEmptyMessageDelayed(105, liveViewTimeOut);

        // Without session info, neither the security check nor the debug info runs.
        st_PPCS_Session seesionInfo = P2PStreamCall.getInstanceP2P().getSeesionInfo();
        if (seesionInfo == null) {
            AppLog.log("----->连接信息=NULL");
            return;
        }
        int updatePassword = MMKVUtils.getAnnounceInstant().getInt("update_password", 0);
        AppLog.log("--------------> 查询直播公告 ："+updatePassword);
        // A stored update_password of 1 starts one LAN search for the device per page. A hit
        // records lan and bodySign; a timeout shows the security dialog and, if the page is in
        // front, plays its sound. Any other value queries the live announcement once instead.
        if (updatePassword == 1) {
            if (!securityShow) {
                securityShow = true;
                new SearchLan(new SearchLanListener() {
                    @Override
                    public void onSearchLan(String s) {
                        XMLog.log(s);
                        lan = true;
                        bodySign = s;
                    }

                    @Override
                    public void onSearchTimeOut() {
                        XMLog.log("onSearchTimeOut");
                        if (!isFront) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePasswordBuilder = IosDialog.
                                        showTitleAndMessage(getString(R.string.security_hint_title),
                                                getString(R.string.security_hint_message));
                                updatePasswordBuilder.setWidth(0.75f);
                                updatePasswordBuilder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        closeP2P();
                                        MediaPlayerUtils.getInstance().stopPlayer();
                                        Intent intent;
                                        if (lan) {
                                            intent = new Intent(ShakingLiveViewActivity.this, ChangeLoginPasswordActivity.class);
                                            intent.putExtra("body", bodySign);
                                        } else {
                                            intent = new Intent(ShakingLiveViewActivity.this, ChangerAuthTabActivity.class);
                                        }
                                        startActivity(intent);
                                    }
                                }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MediaPlayerUtils.getInstance().stopPlayer();
                                    }
                                });
                                updateDialog = updatePasswordBuilder.show(getSupportFragmentManager());
                                if (isFront) {
                                    MediaPlayerUtils.getInstance().startPlayUpdatePassword(ShakingLiveViewActivity.this);
                                }
                            }
                        });
                    }
                }).startSearch(seesionInfo.getRemoteIP(), sn);
            }
        } else {
            AppLog.log("--------------> 查询直播公告 ");
            if (!securityShow) {
                securityShow = true;
                getAnnounceMessageLive(sn);
            }
        }
        XMLog.log("ip addr " + seesionInfo.getRemoteIP());
        // 子线程获取连接信息，通知界面刷新
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Debug only: runs when "p2p_info_connect" is set. It builds "P2P/" for mode 0 or
                // "Relay/" otherwise, adds the remote IP with "-Dev" when that equals the device's
                // stored IP, and posts the text as message 106.
                if (!MMKVUtils.getDebugValue().getBoolean("p2p_info_connect", false)) {
                    return;
                }
                st_PPCS_Session seesionInfo = P2PStreamCall.getInstanceP2P().getSeesionInfo();
                if (seesionInfo == null) {
                    AppLog.log("----->连接信息=NULL");
                    return;
                }
                P2PInfo p2PInfo = new P2PInfo();
                p2PInfo.setMode(seesionInfo.getMode());
                p2PInfo.setRemoteIP(seesionInfo.getRemoteIP());
                p2PInfo.setRegion(seesionInfo.getRemoteIP());
                StringBuilder stringBuilder = new StringBuilder();
                if (p2PInfo.getMode() == 0) {
                    stringBuilder.append("P2P/");
                } else {
                    stringBuilder.append("Relay/");
                }
                try {

                    if (seesionInfo.getRemoteIP().equals(mDeviceInfo.getIpAddr())) {
                        stringBuilder.append(seesionInfo.getRemoteIP() + "-Dev");
                    } else {
                        stringBuilder.append(p2PInfo.getRegion());
                    }

                    Message message = new Message();
                    message.what = 106;
                    Bundle bundle = new Bundle();
                    bundle.putString("p2p", stringBuilder.toString());
                    message.setData(bundle);
                    liveViewHandler.sendMessage(message);
                } catch (Exception ignored) {

                }
            }
        });
    }

    /**
     * 设置夜视状态
     */
    public void setAutoNight(String tag) {
        // The reply's content is only logged; the state saved is enableNight, the mode that was
        // sent. Example: confirming the turn-off sends 0, and the reply then sets autoNight false,
        // shows the off icon and saves the record.
        AppLog.log(tag+"enableNight ------>" + enableNight);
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

    public void startAudioStream(String tag) {
        AppLog.log(tag);
    }

    public void startConnect(String tag) {
        AppLog.log(tag);
    }

    /**
     * Runs on the "10" event and shows the talk visualizer for the current orientation only.
     */
    public void startTalkback(String tag) {
        // 显示对讲动画
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            visualizerView.setVisibility(View.VISIBLE);
            visualizerView.startRandom();
        } else {
            landVisualizerView.setVisibility(View.VISIBLE);
            landVisualizerView.startRandom();
        }
        AppLog.log(tag);
    }

    public void startVideoStream(String tag) {
        AppLog.log(tag);
        try {
            JSONObject jsonObject = new JSONObject(tag);
            String result = jsonObject.getString("result");
            // Only errno 115 is handled: a dialog points to camera settings, the controls are
            // disabled and the session is closed. Any other result, including a JSON error, arms
            // message 100. That message requests the stream again after 8 s unless a codec
            // notification or a bitrate window cancels it first.
            if (result == null || !result.equals("ok")) {
                int errno = jsonObject.getInt("errno");
                if (errno == 115) {
                    IosDialog.
                            showTitleAndMessageConfig((getString(R.string.security_hint_title)),
                                    getString(R.string.live_video_unable_to_play_message))
                            .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(ShakingLiveViewActivity.this, CameraSettingsActivity.class);
                                    intent.putExtra("device_sn", sn);
                                    startActivityForResult(intent, 100);
                                }
                            }).show(getSupportFragmentManager());
                    setRLStatus(0);
                    closeP2P();
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        liveViewHandler.sendEmptyMessageDelayed(100, 8 * 1000);
    }

    /**
     * 设置警笛状态
     *
     * @param result 设备返回的 JSON 数据
     */
    public void setAlarmSoundStatusCall(String result) {
        AppLog.log(result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            String ok = jsonObject.getString("result");
            if (ok != null && ok.equals("ok")) {
                // An "ok" reply without ctrl counts as ringing (1). Otherwise ctrl is passed on,
                // so values other than 1, 0 and -1 change nothing.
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

    public void stopAudioStream(String tag) {
        AppLog.log(tag);
    }

    /**
     * Hides both visualizers and restores both hold-to-talk hints, whatever the orientation.
     */
    public void stopTalkback(String tag) {
        visualizerView.setVisibility(View.GONE);
        landVisualizerView.setVisibility(View.GONE);
        visualizerView.stopRandom();
        landVisualizerView.stopRandom();
        landTouchTalkTV.setVisibility(View.VISIBLE);
        touchTalkTV.setVisibility(View.VISIBLE);
        AppLog.log(tag);
    }

    /**
     * Bound in initRL. setRLStatus switches their enabled state.
     */
    RelativeLayout recordRL, clipRL, micRL, speakerRL, nightRL;

    private void initRL() {
        recordRL = findViewById(R.id.live_view_record_rl);
        clipRL = findViewById(R.id.live_view_clip_rl);
        micRL = findViewById(R.id.live_view_mic_rl);
        speakerRL = findViewById(R.id.live_view_speaker_rl);
        nightRL = findViewById(R.id.live_view_function_night_rl);
    }

    private void setRLStatus(int status) {
        AppLog.log("level = " + level + ", status = " + status);
        // Status 1 comes from message 1 after the first decoded size. It enables the areas, starts
        // audio through setSpeakerState(1) and sets the night icon from the device record. Any
        // other value disables them and shows unavailable icons. Level 3 keeps settings disabled
        // in both cases.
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
     * 返回 是否有某个 Activity
     *
     * @param clazz 对应的 Activity Class
     * @return true 有 false 没有
     */
    private boolean isExistMainActivity(Class<?> clazz) {
        // Resolves the component the Intent would start. No match means false without looking at
        // any tasks.
        Intent intent = new Intent(this, clazz);
        ComponentName cmpName = intent.resolveActivity(getPackageManager()); //获取为该 Intent 匹配的 Activity 组件名称
        boolean flag = false;
        if (cmpName != null) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            //获取当前正在运行的任务栈列表，最多返回 10 个
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);
            ActivityManager.RunningTaskInfo taskInfo = taskList.get(0); // 获取栈顶的任务
            int numActivities = taskList.get(0).numActivities;
            // Compares each listed task's base activity with that component. Since Android 5.0,
            // getRunningTasks lists only the caller's own tasks.
            for (ActivityManager.RunningTaskInfo info : taskList) {
                if (info.baseActivity.equals(cmpName)) { //找到我们需要找的Activity就ok了
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Leaves the page. If some task is based on HomeTabHostActivity, this page just finishes;
     * otherwise the home screen is started first.
     */
    private void startActivity() {
        if (isExistMainActivity(HomeTabHostActivity.class)) {
            finish();
        } else {
            Intent intent = new Intent(this, HomeTabHostActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // Touch down cancels the menu auto-hide and the watch timeout. Touch up re-arms both,
            // at 6 s and 165 s, so the timeout counts from the last touch.
            case MotionEvent.ACTION_DOWN:
                AppLog.log("dispatchTouchEvent------->down");
                liveViewHandler.removeMessages(104);
                liveViewHandler.removeMessages(105);
                break;
            case MotionEvent.ACTION_UP:
                AppLog.log("dispatchTouchEvent------->up");
                liveViewHandler.removeMessages(105);
                liveViewHandler.sendEmptyMessageDelayed(104, 6000);
                liveViewHandler.sendEmptyMessageDelayed(105, liveViewTimeOut);
                break;
            default:
                break;
        }
        // The event is always passed on, so child views still receive it.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 同步wifi 信号
     */
    private void syncWifiSignal(String sn) {
        // Uploads the last saved Wi-Fi signal. It is skipped when no reading came in this visit:
        // the saved value may be another camera's. All responses are ignored.
        if (!isSyncWifiSignal) {
            return;
        }
        String url = XMAccountController.getURL() + "/device/camera/signal";
        int wifiSingle = DBUtils.getInstance().getWifiSingle();
        // The flag is cleared before posting, so a failed upload is not retried this visit. The
        // body looks like {"camera_sn": sn, "wifi_signal": value}.
        isSyncWifiSignal = false;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("camera_sn", sn);
            jsonObject.put("wifi_signal", wifiSingle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.log("jsonObject = " + jsonObject);
        XMAccountController.postJsonUrl(url, jsonObject.toString(), new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {

            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo errorInfo) {

            }
        });
    }

    private void getAnnounceMessageLive(String sn) {
        XMAccountController.getAnnounceMessageLive(sn, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                XMLog.log(response);
                // A dialog is shown only for a successful result while the page is in front, and
                // only when announce_id is above 0. Confirming reports the status back and, for
                // announce_type 2, opens announce_url in WebViewActivity.
                if (result != null && result.isResult()) {
                    if (!isFront) {
                        return;
                    }
                    com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(response);
                    final com.alibaba.fastjson.JSONObject payload = jsonObject.getJSONObject("payload");
                    XMLog.log(payload.toJSONString());
                    final long announce_id = payload.getLongValue("announce_id");
                    final int announce_type = payload.getIntValue("announce_type");
                    if (announce_id > 0) {
                        XMLog.log("announce_id --->" + announce_id);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePasswordBuilder = IosDialog.
                                        showTitleAndMessageConfig(payload.getString("title"),
                                                payload.getString("message"));
                                updatePasswordBuilder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        XMAccountController.postAnnounceMessageStatus(announce_id, 1, 2, new OkHttpUtil.NetCall() {


                                            @Override
                                            public void success(Result result, Call call, String response) {
                                            }

                                            @Override
                                            public void failed(Call call, IOException e) {

                                            }

                                            @Override
                                            public void error(HttpErrorInfo errorInfo) {

                                            }
                                        });
                                        if (announce_type == 2) {
                                            Intent intent = new Intent(ShakingLiveViewActivity.this, WebViewActivity.class);
                                            intent.putExtra("url", payload.getString("announce_url"));
                                            intent.putExtra("title", payload.getString("title"));
                                            startActivity(intent);
                                        }
                                    }
                                });
                                // Stored in updateDialog so refreshDialog can rebuild it after
                                // rotation.
                                updateDialog = updatePasswordBuilder.show(getSupportFragmentManager());
                            }
                        });
                    }
                }
            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo errorInfo) {

            }
        });
    }

    /**
     * Built in onCreate with the no-argument Handler constructor, so messages run on the main
     * thread's looper. As an inner class it reaches the activity's fields directly; the weak
     * reference only decides whether to act.
     */
    class LiveViewHandler extends Handler {

        WeakReference<Activity> mActivityReference;

        LiveViewHandler(Activity activity) {

            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    // Shows the rate and then asks the device for information through message 101.
                    case 0:
                        // 显示码率
                        double realDataSize = (double) msg.obj;
                        mBitRateTv.setText(realDataSize + "KB/s");
                        sendEmptyMessage(101);
                        break;
                    case 1:
                        // 刷新界面,显示画面
                        pic.setVisibility(View.GONE);
                        connectMessageLl.setVisibility(View.GONE);
                        setRLStatus(1);
                        break;
                    case 2:
                        // 刷新录屏信息
                        int second = recordSecond % 60;
                        int min = recordSecond / 60;
                        StringBuilder builder = new StringBuilder();
                        if (min > 9) {
                            builder.append(min);
                        } else {
                            builder.append("0");
                            builder.append(min);
                        }
                        builder.append(":");
                        if (second > 9) {
                            builder.append(second);
                        } else {
                            builder.append("0");
                            builder.append(second);
                        }
                        recordSecondTV.setText(builder.toString());
                        recordLandSecondTV.setText(builder.toString());
                        break;
                    case 10:
                        // Runs AnimateUtil.translateAndScale on pic with half its width and
                        // height, after a snapshot has filled it.
                        AppLog.log(pic.getWidth() + "getWidth");
                        AppLog.log(pic.getHeight() + "getHeight");
                        AnimateUtil.translateAndScale(0, pic.getWidth() / 2, 0,
                                pic.getHeight() / 2, 1000, pic);
                        break;
                    // Armed 15 s after the timeout dialog appears, and 30 s after onResume in test
                    // mode.
                    case 994:
                        activity.finish();
                        break;
                    case 99:
                        mBitRateTv.setText("00.0KB/s");
                        break;
                    case 100:
                        AppLog.log("handler message receive");
                        onStartVideoStream();
                        break;
                    case 101:
                        // 获取设备信息
                        P2PStreamCall.getInstanceP2P().getDeviceInformation();
                        break;
                    case 102:
                        // Toggles the saved banner. If hidden, it is shown with a tint for the
                        // orientation and this message re-posts itself 1800 ms later to hide it.
                        if (((ShakingLiveViewActivity) activity).savedImageRL.getVisibility() == View.GONE) {
                            if (((ShakingLiveViewActivity) activity).getResources().getConfiguration().
                                    orientation == Configuration.ORIENTATION_PORTRAIT) {
                                ((ShakingLiveViewActivity) activity).savedImageRL.setBackgroundColor(Color.parseColor("#30FFFFFF"));
                            } else {
                                ((ShakingLiveViewActivity) activity).savedImageRL.setBackgroundColor(Color.parseColor("#8D000000"));
                            }
                            ((ShakingLiveViewActivity) activity).savedImageRL.setVisibility(View.VISIBLE);
                            sendEmptyMessageDelayed(102, 1800);
                        } else {
                            ((ShakingLiveViewActivity) activity).savedImageRL.setVisibility(View.GONE);
                        }
                        break;
                    case 103:
                        // 报警取消
                        P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 0, 0, 0);
                        break;
                    case 104:
                        // 隐藏横屏菜单
                        showSensorLandscape(true);
                        break;
                    case 105:
                        // Skipped once stopTime is set. Otherwise the dialog shows, and the page
                        // finishes in 15 s through message 994 unless the user answers. Continue
                        // re-arms the timeout; remove stops it for the page's life.
                        if (((ShakingLiveViewActivity) activity).stopTime) {
                            return;
                        }
                        // 观看超时提醒
                        CircleDialog.Builder builder2 = IosDialog.showTitleAndMessage(((ShakingLiveViewActivity) activity).getString(R.string.dialog_reminder),
                                ((ShakingLiveViewActivity) activity).getString(R.string.dialog_live_view_time_out));
                        builder2.setPositive(((ShakingLiveViewActivity) activity).getString(R.string.dialog_continue), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                removeMessages(994);
                                removeMessages(105);
                                sendEmptyMessageDelayed(105, ((ShakingLiveViewActivity) activity).liveViewTimeOut);
                            }
                        }).setNegative(((ShakingLiveViewActivity) activity).getString(R.string.live_view_remove_time), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((ShakingLiveViewActivity) activity).stopTime = true;
                                removeMessages(994);
                                removeMessages(105);
                                removeMessages(105);
                            }
                        });
                        builder2.show(((ShakingLiveViewActivity) activity).getSupportFragmentManager());
                        sendEmptyMessageDelayed(994, 15000);
                        break;
                    case 106:
                        // Debug connection text built in sendCmd.
                        String p2p_mode = msg.getData().getString("p2p");
                        ((ShakingLiveViewActivity) activity).p2pInfoTV.setText("" + p2p_mode);
                        break;
                    case 107:
                        // Shows messageLL again after onCloseFunction.
                        messageLL.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Codes 1–8 from the shaking views and the zoom layout become motor commands. Odd codes send
     * second argument 1 with 180/1200 (codes 1, 3) or 1000/800 (codes 5, 7). Even codes send 2
     * with 60/400 (codes 2, 4) or 500/400 (codes 6, 8). The third argument is 1 for codes 1, 4, 5
     * and 8 and 2 for the rest; unknown codes are ignored.
     */
    private OnShakingListener mOnShakingListener = new OnShakingListener() {
        @Override
        public void onShaking(int orientation) {
            AppLog.log("========== type= " + orientation);
            switch (orientation) {
                case 1:
                    P2PStreamCall.getInstanceP2P().ctrlMotorPTZ(1, 1, 1, (short) 180, (short) 1200);
                    break;
                case 2:
                    P2PStreamCall.getInstanceP2P().ctrlMotorPTZ(1, 2, 2, (short) 60, (short) 400);
                    break;
                case 3:
                    P2PStreamCall.getInstanceP2P().ctrlMotorPTZ(1, 1, 2, (short) 180, (short) 1200);
                    break;
                case 4:
                    P2PStreamCall.getInstanceP2P().ctrlMotorPTZ(1, 2, 1, (short) 60, (short) 400);
                    break;
                case 5:
                    P2PStreamCall.getInstanceP2P().ctrlMotorPTZ(1, 1, 1, (short) 1000, (short) 800);
                    break;
                case 6:
                    P2PStreamCall.getInstanceP2P().ctrlMotorPTZ(1, 2, 2, (short) 500, (short) 400);
                    break;
                case 7:
                    P2PStreamCall.getInstanceP2P().ctrlMotorPTZ(1, 1, 2, (short) 1000, (short) 800);
                    break;
                case 8:
                    P2PStreamCall.getInstanceP2P().ctrlMotorPTZ(1, 2, 1, (short) 500, (short) 400);
                    break;
                default:
                    break;
            }
        }

        // Stopping sends two commands in turn, with first argument 2 and then 3.
        @Override
        public void onShakingStop() {
            // 停止运动
            P2PStreamCall.getInstanceP2P().ctrlMotorPTZ(2, 8, 1, (short) 1, (short) 1);
            P2PStreamCall.getInstanceP2P().ctrlMotorPTZ(3, 8, 1, (short) 1, (short) 1);
        }

        @Override
        public void onClose() {
            // 关闭摇一摇
            mShakingViewLand.setVisibility(View.GONE);
        }
    };
}
