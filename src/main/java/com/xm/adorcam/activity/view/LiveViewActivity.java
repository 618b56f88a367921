/*
 * Runs the live view page for one camera. It takes the camera serial number from the launching
 * intent or from a push URI, sizes the video surface from the stored or decoded video size, and
 * starts the shared P2PStreamCall connection and codec. Device replies arrive as EventBus ABusBase
 * events handled on the main thread. Codec callbacks arrive through AVFilterListener. Both feed
 * LiveViewHandler, whose message codes drive the bit-rate label, the Wi-Fi refresh, the recording
 * clock, the previews, the alarm auto-off, the overlay auto-hide and the inactivity timeout.
 * Controls are enabled only after setRLStatus(1), which runs once the codec reports a video size.
 * onStop tears the stream down, and onResume reconnects when the replay button is showing.
 */
package com.xm.adorcam.activity.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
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
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.ToastUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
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

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
 * initCodecInstance registers this page as the codec's filter listener, so the AVFilterListener
 * callbacks below receive frame, audio, snapshot and packaging notices. Of the page's views, only
 * rePlayIv is given this class as its click listener.
 */
public class LiveViewActivity extends BaseActivity implements AVFilterListener, View.OnClickListener {

    /**
     * Handler for the messages of this page
     */
    private LiveViewHandler liveViewHandler;

    /**
     * Portrait title bar. Its left button returns to the home page, its right button rotates to
     * landscape, and three quick taps on its center text switch on the P2P debug line.
     */
    private CommonTitleBar titleBar;

    /**
     * Landscape back button
     */
    private ImageButton landImageBack;

    /**
     * Portrait screenshot icon. clipStatus swaps its image between the enabled and disabled looks.
     */
    private ImageView clipIV;
    /**
     * speaker button
     */
    private ImageView speakIV;
    /**
     * Portrait push-to-talk button
     */
    private ImageView touchImage;
    /**
     * Portrait hold-to-talk hint
     */
    private TextView touchTalkTV;

    /**
     * Landscape push-to-talk button. addLanTalkPressView gives it its touch listener, and
     * setMicStatus sets its look together with touchImage.
     */
    private ImageView touchMicLanIB;
    /**
     * Landscape hold-to-talk hint
     */
    private TextView landTouchTalkTV;
    /**
     * Landscape speaker button
     */
    private ImageView speakLanIV;
    /**
     * Record time for landscape screen
     */
    private static TextView recordLandSecondTV;
    /**
     * Landscape title
     */
    private TextView landTitle;
    /**
     * Function menu
     */
    private LinearLayout functionLL;
    /**
     * Message area
     */
    private LinearLayout messageLL;
    /**
     * Landscape screen bottom recording video button
     */
    private ImageView recordLanIV;

    /**
     * Portrait bit rate text definition
     */
    private TextView mBitRateTv;
    /**
     * Portrait signal strength text
     */
    private TextView mWifiSignalTv;
    /**
     * Horizontal Screen Menu Layout
     */
    private LinearLayout landMenuLL;
    /**
     * Landscape screen menu
     */
    private RelativeLayout landMenuRL;
    /**
     * Preview of the saved screenshot or recording
     */
    private RelativeLayout savedImageRL;
    /**
     * Video surface
     */
    private SurfaceView surfaceView;
    /**
     * Container of the video surface
     */
    private RelativeLayout surfaceViewRL;

    private RelativeLayout relativeLayout;
    /**
     * Connection progress
     */
    private LinearLayout connectMessageLl;
    /**
     * Connection progress message
     */
    private static TextView connectMessageTv;
    /**
     * Portrait recording time
     */
    private static TextView recordSecondTV;
    /**
     * Night vision switch
     */
    private ImageView nightIV;
    /**
     * Alarm switch
     */
    private ImageView callIV;
    /**
     * Landscape screenshot button
     */
    private ImageView clipLanIV;
    /**
     * Last screenshot picture
     */
    private ImageView pic;
    /**
     * Opened from a Huawei push notification
     */
    private boolean isHuaWeiIntent;

    /**
     * Path of the latest screenshot JPEG. onLastFrameRgbData sets it before posting the runnable
     * that loads the file into pic and saveImage.
     */
    String filePath;

    /**
     * True until the stored "first_mic" value exists. While it is true, touching either talk
     * button shows the first-use dialog instead of talking. Tapping that dialog's button stores
     * the value and clears this flag.
     */
    private boolean isFristOpen;
    /**
     * Portrait bit rate area
     */
    private LinearLayout portraitCodecLL;
    /**
     * Portrait wifi signal area
     */
    private RelativeLayout portraitWifiRL;

    /**
     * Settings icon. setRLStatus keeps it disabled when level is 3, and onCameraSetting checks
     * isEnabled before opening settings.
     */
    private ImageView settingIV;
    /**
     * Camera share level
     */
    private int level;
    /**
     * Portrait record button
     */
    private ImageView recordIV;
    /**
     * Location of camera in ListView
     */
    private int position;
    /**
     * Whether automatic night vision is on
     */
    boolean autoNight = true;

    /**
     * Night vision mode last sent by onNightVision, either 0 or 1. setAutoNight applies this value
     * when the device reply of bus type "308" arrives; the content of that reply is only logged.
     */
    private int enableNight = 0;
    /**
     * Whether the page is in the foreground
     */
    private boolean isFront = false;
    /**
     * Whether recording
     */
    private boolean isRecord = false;
    /**
     * Reconnect count
     */
    private int reConnectNum = 0;
    /**
     * Record screen recording time
     */
    private int recordSecond = 0;
    /**
     * Frame timestamp of the last recording second
     */
    private long recordTime = 0;
    /**
     * Equipment serial number
     */
    private String sn;
    /**
     * Codec parameters of the camera
     */
    private RespCameraCodec respCameraCodec;

    /**
     * Device record loaded from DBUtils by sn in getIntentData. onCreate finishes the page while
     * it is still null, and setAutoNight writes the night vision state back into it and saves it.
     */
    private DeviceInfo mDeviceInfo;

    /**
     * Builder of the dialog most recently built by showDialog for a connection error.
     */
    CircleDialog.Builder builder;
    /**
     * Mic button
     */
    RelativeLayout micRL;
    /**
     * Speaker button
     */
    RelativeLayout speakerRL;
    /**
     * Clip screenshot button event
     */
    RelativeLayout clipRL;
    /**
     * The button to control night vision switching
     */
    RelativeLayout nightRL;
    /**
     * Record button
     */
    RelativeLayout recordRL;
    /**
     * Device model
     */
    private String mode;
    /**
     * Speak out whether the switch is open
     */
    private boolean openSpeak;
    /**
     * Video Size--Width
     */
    private static int m_videoW;
    /**
     * Video Size--Height
     */
    private static int m_videoH;
    /**
     * Time the talk button was pressed
     */
    long startMic = 0;

    // Is Synchronous wifi signal
    private boolean isSyncWifiSignal = false;

    /**
     * Text reported by the LAN search in sendCmd. When the device was found on the LAN, it is
     * passed as the "body" extra to ChangeLoginPasswordActivity.
     */
    private String bodySign;

    private BaseCircleDialog dialog;
    /**
     * Whether the device was found in the LAN
     */
    private boolean lan = false;

    /**
     * Endless linear 360-degree spin, one turn per 2200 ms, built in initView. The record and
     * night vision buttons share it while they wait for a codec or device reply.
     */
    RotateAnimation mAnimation;

    /**
     * Portrait talk-level animation. startTalkback shows it; stopTalkback, closeP2P and
     * initSensorLandscape hide it.
     */
    private VisualizerView visualizerView;

    /**
     * Landscape talk-level animation. startTalkback shows it in landscape; stopTalkback, closeP2P
     * and initSensorPortrait hide it.
     */
    private VisualizerView landVisualizerView;

    /**
     * Builder of the security-hint dialog or the announcement dialog, whichever was built last.
     * refreshDialog rebuilds the dialog from it after a rotation.
     */
    CircleDialog.Builder updatePasswordBuilder;

    /**
     * Dialog shown from updatePasswordBuilder. refreshDialog reshows it only when it is currently
     * visible.
     */
    BaseCircleDialog updateDialog;

    private boolean isCheckResolution;

    /**
     * Follows the device's alarm sound state. Only setCallStatus changes it, driven by the bus
     * type "353" reply, so the alarm buttons choose on or off from the last reply rather than from
     * the last tap.
     */
    boolean isAlarm = false;

    /**
     * Set on the first sendCmd, so the password hint or announcement check runs once per page
     * instance, even across reconnects.
     */
    private boolean securityShow;
    /**
     * Frame timestamp starting the current bit rate period
     */
    private long lastTime = 0;
    /**
     * Data size
     */
    private double dataSize;

    /**
     * Zoom container around the video. Its onDown toggles the landscape overlay whenever the
     * orientation is not portrait.
     */
    private ZoomLayout zoomLayout;

    /**
     * Thumbnail inside the saved-media panel savedImageRL. It shows either the latest screenshot
     * or a frame taken from the latest finished recording.
     */
    private ImageView saveImage;
    /**
     * Spotlight state:1 Open,0 Close
     */
    private int spotlightStatus;
    /**
     * True while a spotlight command waits for its reply. onSpotlightCtrl ignores taps meanwhile;
     * setSpotlightResult and both P2P error handlers clear it.
     */
    private boolean spotlightSend;
    /**
     * Spotlight button. onCreate shows it only when the model config reports isSpotlight.
     */
    private ImageView spotlightIV;
    /**
     * P2P connection info for debugging
     */
    private TextView p2pInfoTV;
    /**
     * Dialog shown for error code -6 in showDialog. Its help, retry and exit buttons dismiss it
     * through this field.
     */
    BaseCircleDialog mDialog;

    /**
     * Replay button. closeP2P shows it. Clicking it, or onResume finding it visible, hides it and
     * reconnects through initCodecInstance.
     */
    private ImageView rePlayIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The handler is created first because initView and getIntentData, called below, already
        // post to it or cancel its messages.
        liveViewHandler = new LiveViewHandler(this);
        isHuaWeiIntent = false;
        openSpeak = true;
        // A Huawei push intent carries the serial number in its URI
        try {
            Intent intent = getIntent();
            // The whole intent is serialized with URI_INTENT_SCHEME so its data appears as text.
            // The code keeps the part after "push_detail?" (12 characters, hence the + 12) up to
            // the last "#Intent;" and reads it as &-separated key=value pairs. Example:
            // "push_detail?camera_sn=ABC&x=1#Intent;..." gives sn "ABC". Any exception in this
            // parsing, such as a missing "#Intent;", is caught, and the page continues with the
            // normal extras.
            String openUrl = intent.toUri(Intent.URI_INTENT_SCHEME);
            if (openUrl.contains("push_detail?")) {
                openUrl = openUrl.substring(openUrl.indexOf("push_detail?") + 12, openUrl.lastIndexOf("#Intent;"));
                AppLog.log("华为 params:" + openUrl);
                String[] params = openUrl.split("&");
                for (int i = 0; i < params.length; i++) {
                    String kv = params[i];
                    String[] keyValues = kv.split("=");
                    if (keyValues[0].equals("camera_sn")) {
                        sn = keyValues[1];
                        isHuaWeiIntent = true;
                    }
                }
                // When the URI carried "push_detail?" but its camera_sn is missing or not in the
                // stored layout, the page closes before any view or connection is set up.
                if (!checkSnExist(sn)) {
                    AppLog.log("无效 did 推送通知栏可能是缓存进来");
                    finish();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // initView must run before getIntentData. getIntentData writes titles and sizes into the
        // views and, through initCodecInstance, already starts the connection.
        initView();

        getIntentData();

        // getIntentData may already have called finish. This check also covers the "sn" path,
        // which returns with a null device without connecting.
        if (mDeviceInfo == null) {
            ToastUtils.showToast("Data exception");
            finish();
            return;
        }
        lan = false;
        // A missing "first_mic" value means the user has not yet dismissed the first-use talk
        // dialog.
        isFristOpen = DBUtils.getInstance().getFinalValue("first_mic") == null;

        // The model config decides whether the spotlight button appears. No config hides it, the
        // same as a config without spotlight.
        DevFunction devFunction = DevUtils.getModelConfig(this, mDeviceInfo.getDeviceModel());
        if (devFunction == null) {
            spotlightIV.setVisibility(View.GONE);
        } else {
            if (devFunction.isSpotlight()) {
                spotlightIV.setVisibility(View.VISIBLE);
            } else {
                spotlightIV.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving state closes the connection and disables the controls, so the page comes back in
        // its replay state.
        closeP2P();
        setRLStatus(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings are opened with request code 100. A result code of 100 from them leaves live
        // view for the home page.
        if (resultCode == 100) {
            startActivity();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void setMicStatus(int status) {
        // Styles both talk buttons together. 1 gives the green talking look, 0 the idle white
        // look, and -1 the disabled look with both hint texts hidden. Any other value changes
        // nothing. Only -1 disables the buttons, so 1 and 0 also re-enable them.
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

    private void addLanTalkPressView() {
        // Same flow as addTalkPressView, but for the landscape button. Its release does not bring
        // back landTouchTalkTV; stopTalkback shows that hint again when the bus delivers type
        // "11".
        View.OnTouchListener calllistener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the gesture unconsumed and starts no talkback. The dialog
                // appears again on every touch until its button is tapped.
                if (isFristOpen) {
                    View inflate = LayoutInflater.from(LiveViewActivity.this).inflate(R.layout.layout_mic_first_open, null);
                    TextView gotTv = inflate.findViewById(R.id.l_first_open_got);
                    CircleDialog.Builder builder = IosDialog.getDefaultDialog();
                    builder.setWidth(1).setMaxHeight(1).setBodyView(inflate, null).setCancelable(true).setCanceledOnTouchOutside(true);
                    BaseCircleDialog show = builder.show(getSupportFragmentManager());
                    gotTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DBUtils.getInstance().saveFinalValue("first_mic", "1");
                            isFristOpen = false;
                            show.dialogDismiss();
                        }
                    });
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // startMic marks the press time, so onAudioRecordData drops the first 800
                        // ms of microphone audio.
                        startMic = System.currentTimeMillis();
                        touchMicLanIB.setBackgroundResource(R.drawable.shape_oval_green_bg);
                        touchMicLanIB.setImageResource(R.drawable.live_view_menu_mic_white);
                        landTouchTalkTV.setVisibility(View.GONE);
                        // Local capture is switched on before the device is asked to start
                        // talkback. Release or cancel reverses both steps.
                        P2PStreamCall.getCodecInstance().talkback(true);
                        P2PStreamCall.getInstanceP2P().startTalkback();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        P2PStreamCall.getCodecInstance().talkback(false);
                        touchMicLanIB.setBackgroundResource(R.drawable.shape_oval_white_bg);
                        touchMicLanIB.setImageResource(R.drawable.live_view_menu_mic);
                        P2PStreamCall.getInstanceP2P().stopTalkback();
                        break;
                }
                return true;
            }
        };
        touchMicLanIB.setOnTouchListener(calllistener);
    }

    private void stopTalk() {
        // Ends any talk in progress; it is called on rotation because the pressed button may
        // disappear. The icon is reset only while touchImage is enabled, so a disabled -1 look is
        // kept. Exceptions are printed and ignored.
        try {
            P2PStreamCall.getCodecInstance().talkback(false);
            P2PStreamCall.getInstanceP2P().stopTalkback();
            if (touchImage.isEnabled()) {
                setMicStatus(0);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    private void addTalkPressView() {
        // Portrait push-to-talk listener. It works like the landscape one, but also logs the press
        // and release. It restores the icon on release, while touchTalkTV waits for stopTalkback.
        View.OnTouchListener calllistener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isFristOpen) {
                    View inflate = LayoutInflater.from(LiveViewActivity.this).inflate(R.layout.layout_mic_first_open, null);
                    TextView gotTv = inflate.findViewById(R.id.l_first_open_got);
                    CircleDialog.Builder builder = IosDialog.getDefaultDialog();
                    builder.setWidth(1).setMaxHeight(1).setBodyView(inflate, null).setCancelable(true).setCanceledOnTouchOutside(true);
                    BaseCircleDialog show = builder.show(getSupportFragmentManager());
                    gotTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DBUtils.getInstance().saveFinalValue("first_mic", "1");
                            isFristOpen = false;
                            show.dialogDismiss();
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
                        P2PStreamCall.getCodecInstance().talkback(true);
                        touchTalkTV.setVisibility(View.GONE);
                        P2PStreamCall.getInstanceP2P().startTalkback();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        AppLog.log("MotionEvent------>弹起");
                        P2PStreamCall.getCodecInstance().talkback(false);
                        touchImage.setBackgroundResource(R.drawable.shape_oval_white_bg);
                        touchImage.setImageResource(R.drawable.live_view_menu_mic);
                        P2PStreamCall.getInstanceP2P().stopTalkback();
                        break;
                }
                return true;
            }
        };
        touchImage.setOnTouchListener(calllistener);
    }

    private void closeP2P() {
        // The pending inactivity timeout is cancelled first. Then the connection and codec are
        // stopped and the screen returns to its idle look: replay button, last thumbnail, zero bit
        // rate and hidden talk animations. Control states are left alone; callers reset them with
        // setRLStatus when needed.
        liveViewHandler.removeMessages(105);
        P2PStreamCall.getInstance().stopConnect();
        isCheckResolution = false;
        rePlayIv.setVisibility(View.VISIBLE);
        connectMessageLl.setVisibility(View.GONE);
        mBitRateTv.setText("0.0KB/s");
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
        // reConnectNum counts every attempt, retries included. p2pErrorConnect and p2pErrorMessage
        // test it modulo 3 to decide whether a failure is reported or retried quietly.
        reConnectNum++;
        // The connect's replies come as bus events, so the page listens before it asks (the first
        // connect starts in onCreate, before onResume registers).
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. It starts codec playback if the codec is idle, then
                // reloads the device record by sn from DBUtils and connects with that record.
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
     * Checks whether the serial number is in the stored device layout.
     *
     * @param sn Device Serial Number
     * @return exist
     */
    private boolean checkSnExist(String sn) {
        // Linear scan of the stored layout list. A null list or no match returns false, and a null
        // sn matches no entry.
        List<RespLayoutInfo> layoutIndex = DBUtils.getInstance().getLayoutIndex();
        if (layoutIndex != null) {
            for (RespLayoutInfo respLayoutInfo : layoutIndex) {
                if (respLayoutInfo.getSn().equals(sn)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // The "intent" extra picks which extras carry the device. Any non-zero value, like a push
        // URI, means "device_sn" plus a stored device record. Zero means "sn", "level", "model"
        // and "position" from the home list.
        int intentCode = intent.getIntExtra("intent", 0);
        // A non-zero intent code or a Huawei push opens the device by "device_sn"
        if (intentCode != 0 || isHuaWeiIntent) {
            if (!isHuaWeiIntent) {
                sn = intent.getStringExtra("device_sn");
            }
            // Verification did does not exist, can not open the page
            if (sn == null) {
                startActivity();
                return;
            }
            // A missing sn or a missing device record sends the user back to the home page instead
            // of opening the stream.
            mDeviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
            if (mDeviceInfo == null) {
                startActivity();
                return;
            }
            mode = mDeviceInfo.getDeviceModel();
            // In this path the share level comes from the stored device, not from the intent.
            level = mDeviceInfo.getShareLevel();
        } else {
            // intentCode == 0: the device is passed by "sn"
            sn = intent.getStringExtra("sn");
            // Verification did does not exist, can not open the page
            if (!checkSnExist(sn)) {
                AppLog.log("无效 did 推送通知栏可能是缓存进来");
                finish();
                return;
            }
            // level defaults to 3 when absent. setRLStatus treats 3 as the level that may not open
            // settings.
            level = intent.getIntExtra("level", 3);
            AppLog.log("实时查看 start-->" + level);
            mode = intent.getStringExtra("model");
            // position is echoed in the "test_refresh" event posted after the thumbnail is
            // rewritten in onLastFrameRgbData.
            position = intent.getIntExtra("position", 0);
            mDeviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
            if (mDeviceInfo == null) {
                // Returns without sizing the video or connecting. onCreate then finishes the page
                // because mDeviceInfo is null.
                return;
            }
        }

        if (mDeviceInfo != null) {
            // A stored vision state of 1 means automatic night vision is on. Any other value means
            // it is off, which decides whether onNightVision asks for confirmation.
            if (mDeviceInfo.getVisionState() == 1) {
                autoNight = true;
            } else {
                autoNight = false;
            }
        }

        // Loads the video size that onCodecNotify saved for this camera, so the surface has the
        // right aspect before the first frame arrives. Zero sizes fall back to 16:9 in
        // initVideoWindowLayout.
        m_videoW = DBUtils.getInstance().getDeviceWidth(sn);
        m_videoH = DBUtils.getInstance().getDeviceHeight(sn);

        // Always passes portrait. initVideoWindowLayout still switches to the landscape overlay
        // when the display is wider than it is tall.
        initVideoWindowLayout(Configuration.ORIENTATION_PORTRAIT, m_videoW, m_videoH);

        showPic();

        String name = mDeviceInfo.getName();
        // The stored codec parameters must be loaded here, before initCodecInstance reads the
        // sample rate and audio codec name from them.
        respCameraCodec = DBUtils.getInstance().getModelCodec(sn);
        if (name == null || name.isEmpty()) {
            titleBar.getCenterTextView().setText(sn);
            landTitle.setText(sn);
        } else {
            titleBar.getCenterTextView().setText(name);
            landTitle.setText(name);
        }
        // Starts the connection. setRLStatus(0) then keeps the controls disabled until the codec
        // reports a video size.
        initCodecInstance();
        setRLStatus(0);
    }

    private void initCodecInstance() {
        // Configures audio and the surface on the shared codec, then connects. Replay, the dialog
        // retry buttons and onResume call it again for every new attempt. An audio codec name
        // starting with "AAC" selects frame type 3 and record/track mode 1. Any other name selects
        // frame type 1 and mode 0. The sample rate comes from respCameraCodec in both cases.
        AudioFrame audioFrame = new AudioFrame();
        audioFrame.setSampRate(respCameraCodec.getSample_rate());
        String audioCodec = respCameraCodec.getAudio_codec();
        if (audioCodec.startsWith("AAC")) {
            audioFrame.setFrameType(3);
            P2PStreamCall.getCodecInstance().initAudioRecordAndTrack(1, audioFrame.getSampRate());
        } else {
            AppLog.log("------>初始化 " + respCameraCodec.getAudio_codec());
            audioFrame.setFrameType(1);
            P2PStreamCall.getCodecInstance().initAudioRecordAndTrack(0, audioFrame.getSampRate());
        }
        // The listener and the target surface are set before connectDevice, so the first frames
        // and callbacks reach this page.
        P2PStreamCall.getCodecInstance().setFilterListener(this);
        P2PStreamCall.getCodecInstance().setSurfaceView(surfaceView);
        P2PStreamCall.getCodecInstance().setAudioFrame(audioFrame);
        P2PStreamCall.getInstance().setLiveView(true);
        P2PStreamCall.getCodecInstance().setVideoPackagedListener(new VideoPackagedListener() {
            @Override
            public void onStartedPackaged() {
                // Runs once recording has begun. It resets the frame-based clock that
                // onVideoFrameUsed advances, and it replaces the spinner started by recordVideo
                // with the recording icon. View changes go through runOnUiThread so they run on
                // the main thread.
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
            public void onStopPackaged(MP4Info mp4Info) {
                // A missing or failed result returns early, with no preview and no media update.
                if (mp4Info == null) {
                    return;
                }
                if (!mp4Info.isResult()) {
                    return;
                }
                AppLog.log(mp4Info.getFilePath());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Takes a frame from the finished MP4 as the preview thumbnail. It passes
                        // the file to FileUtils.updateMedia as video/mp4, then shows the preview
                        // panel 200 ms later through message 102.
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        media.setDataSource(mp4Info.getFilePath());
                        Bitmap bitmap = media.getFrameAtTime();
                        try {
                            media.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        saveImage.setImageBitmap(bitmap);
                        FileUtils.updateMedia(LiveViewActivity.this, mp4Info.getFilePath(), "video/mp4");
                        liveViewHandler.sendEmptyMessageDelayed(102, 200);
                    }
                });
            }
        });
        AppLog.log(System.currentTimeMillis() - Constants.startTime + "-----> 可节省 耗时");
        connectDevice();
    }

    /**
     * Hides or toggles the landscape overlay
     */
    private void showSensorLandscape(boolean forceHide) {
        // Any pending auto-hide is cancelled first, so at most one is queued. forceHide hides the
        // four landscape overlay views. Otherwise their visibility is toggled, judged by
        // landImageBack. Showing them queues message 104, which hides them again after 6 seconds.
        liveViewHandler.removeMessages(104);
        if (forceHide) {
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

    private void initSensorLandscape() {
        // The toggle runs before the views are forced visible. Coming from portrait, the toggle
        // shows them and queues the 6-second auto-hide. On a repeated landscape layout, they end
        // up visible with no auto-hide queued.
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

        // Moves the landscape menu clear of a side navigation bar: right margin = bar width + 15.
        // For example, a 126 px bar gives 141. Without such a bar, the margin is not changed.
        int navigationBarWidth = AndroidBottomSoftBar.getNavigationBarWidth(getApplicationContext());
        if (navigationBarWidth > 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) landMenuRL.getLayoutParams();
            layoutParams.rightMargin = navigationBarWidth + 15;
            landMenuRL.setLayoutParams(layoutParams);
        }
    }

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
        // A 0 ms flip makes the portrait view open on the codec row rather than the function menu.
        AnimateUtil.FlipAnimatorXViewShow(functionLL, portraitCodecLL, 0L);
    }

    private void initVideoWindowLayout(int mode, int videoW, int videoH) {
        AppLog.log("initVideoWindowLayout----->" + mode);
        // Sizes surfaceView and the placeholder pic identically, from the display metrics.
        // Portrait fills the width with height = width * videoH / videoW: a 1080-wide display with
        // 1920x1080 video gives 607 after integer division. With no stored size, it uses 16:9,
        // also 607. Landscape fills the height with width = height * videoW / videoH: a 1080-high
        // display gives 1920.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

        if (mode == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.width = width;
            if (videoW == 0 || videoH == 0) {
                layoutParams.height = width * 9 / 16;
            } else {
                if ((videoW * 0.5625) == videoH) {
                    layoutParams.height = width * videoH / videoW;
                } else {
                    layoutParams.height = width * videoH / videoW;
                }
            }
        } else if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            Rect outRect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            layoutParams.height = height;
            if (videoW == 0 && videoH == 0) {
                layoutParams.width = width;
            }else{
                layoutParams.width = height * videoW / videoH;
            }

        }
        surfaceView.setLayoutParams(layoutParams);
        pic.setLayoutParams(layoutParams);

        // The requested mode picks the size formula, but the overlay follows the real display. A
        // portrait request on a wider-than-tall display still gets the landscape controls.
        if (mode == Configuration.ORIENTATION_PORTRAIT) {
            if (width > height) {
                initSensorLandscape();
            } else {
                initSensorPortrait();
            }
        } else if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            initSensorLandscape();
        }
    }

    /**
     * Change landscape/portrait screen, set the dialog of password modification box to refresh once
     */
    private void refreshDialog() {
        // After a rotation, a visible security or announcement dialog is dismissed and shown again
        // from its builder at 75% width, so it is laid out for the new orientation.
        if (updatePasswordBuilder != null) {
            if (updateDialog != null && updateDialog.isVisible()) {
                updateDialog.dialogDismiss();
                updatePasswordBuilder.setWidth(0.75f);
                updatePasswordBuilder.refresh();
                updateDialog = updatePasswordBuilder.show(getSupportFragmentManager());
            }
        }
    }

    private void initView() {
        titleBar = findViewById(R.id.live_view_title_bar);
        surfaceView = findViewById(R.id.live_view_surface);
        mWifiSignalTv = findViewById(R.id.live_view_wifi_signal_tv);
        mBitRateTv = findViewById(R.id.live_view_bit_rate_tv);
        // Fixes the label width to the measured width of "999.9KB/s", so the layout does not shift
        // as the bit-rate digits change.
        int measureText = (int) mBitRateTv.getPaint().measureText("999.9KB/s");
        mBitRateTv.setMaxWidth(measureText);
        mBitRateTv.setWidth(measureText);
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
                AppLog.log("ZoomLayout --->点击");
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    showSensorLandscape(false);
                }
            }
        });

        // Toggles the landscape overlay like showSensorLandscape does, but neither cancels nor
        // queues the 6-second auto-hide. Taps in portrait do nothing.
        surfaceViewRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // Each talk listener is attached once here. It reads isFristOpen and writes startMic on
        // every touch.
        addTalkPressView();
        addLanTalkPressView();
        landMenuLL = findViewById(R.id.live_view_image_land_menu_ll);
        landMenuRL = findViewById(R.id.live_view_image_land_menu_rl);

        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        // Three quick taps on the title turn on the P2P debug info
        titleBar.getCenterTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts taps within one second of the first tap. A tap more than 1000 ms after
                // TEST_time restarts the count at 1 and switches the debug line off; otherwise the
                // third and later taps switch it on. Example: taps at 0, 400 and 800 ms turn it
                // on, and a fourth tap at 1500 ms turns it off again. sendCmd reads the stored
                // flag.
                long end = System.currentTimeMillis() - Constants.TEST_time;
                Constants.TEST_num += 1;
                if (end > 1000) {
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
                    AppLog.log("onLastFrameRgbData finish---->");
                    startActivity();
                } else if (action == CommonTitleBar.ACTION_RIGHT_BUTTON) {
                    // Requesting sensor landscape and then sensor rotates the screen now and
                    // leaves later rotation to the sensor.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        });

        // Rotation about the view's own center. setFillAfter keeps the last angle until
        // clearAnimation is called.
        mAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setDuration(2200);
        mAnimation.setFillAfter(true);
        mAnimation.setRepeatMode(RotateAnimation.RESTART);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);

        visualizerView = findViewById(R.id.live_view_mic_visualizer);
        landVisualizerView = findViewById(R.id.live_view_mic_land_visualizer);
        initRL();
    }

    /**
     * Sets the record button icons
     */
    private void setRecordStatus(int status) {
        // 1 shows the enabled record icon on both buttons; any other value shows the disabled one.
        if (status == 1) {
            recordIV.setImageResource(R.drawable.live_view_menu_record);
            recordLanIV.setImageResource(R.drawable.live_view_menu_record);
        } else {
            recordIV.setImageResource(R.drawable.live_view_menu_record_enable);
            recordLanIV.setImageResource(R.drawable.live_view_menu_record_enable);
        }
    }

    /**
     * Starts or stops recording to MP4
     */
    private void recordVideo() {
        // Ignored while the codec is not playing. If recording, it stops at once and clears the
        // icons and clocks. Otherwise it starts an MP4 named after the current date in the record
        // directory. The buttons then show a disabled spinner until onStartedPackaged reports the
        // start.
        if (!P2PStreamCall.getCodecInstance().isPlay()) {
            return;
        }
        if (P2PStreamCall.getCodecInstance().isRecord()) {
            recordIV.setImageResource(R.drawable.live_view_menu_record);
            recordLanIV.setImageResource(R.drawable.live_view_menu_record);
            recordSecondTV.setText("");
            recordLandSecondTV.setText("");
            P2PStreamCall.getCodecInstance().stopRecordToMP4();
            // Clearing isRecord stops onVideoFrameUsed from advancing the record clock.
            isRecord = false;
        } else {
            String filePath = FileUtils.getRecordPath(getApplicationContext()) + DateUtlis.getCurrentDateString() + ".mp4";
            P2PStreamCall.getCodecInstance().startRecordToMP4(filePath, 0, 0, 0);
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
     * 0 Closed 1 Open automatically
     *
     * @param mode night vision mode
     */
    private void sendAutoNight(int mode) {
        // The device's reply arrives as bus type "308" and is handled by setAutoNight.
        P2PStreamCall.getInstanceP2P().setIRMode(mode, 0);
    }

    private void setSpeakerState(int mode) {
        // 1 asks the device for audio and turns on local playback. 2 stops both. 0 only turns
        // playback off and shows the unavailable icon; it is used while controls are disabled.
        // Errors are printed and ignored.
        try {
            if (mode == 1) {
                P2PStreamCall.getInstanceP2P().startAudioStream();
                if (!P2PStreamCall.getCodecInstance().isEnableAudio()) {
                    P2PStreamCall.getCodecInstance().enableAudio(true);
                }
                speakLanIV.setImageResource(R.drawable.live_view_menu_speaker);
                speakIV.setImageResource(R.drawable.live_view_menu_speaker);
            } else if (mode == 2) {
                P2PStreamCall.getInstanceP2P().stopAudioStream();
                P2PStreamCall.getCodecInstance().enableAudio(false);
                speakLanIV.setImageResource(R.drawable.live_view_menu_speaker_dis);
                speakIV.setImageResource(R.drawable.live_view_menu_speaker_dis);
            } else if (mode == 0) {
                P2PStreamCall.getCodecInstance().enableAudio(false);
                speakLanIV.setImageResource(R.drawable.live_view_menu_speaker_enable);
                speakIV.setImageResource(R.drawable.live_view_menu_speaker_enable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param dialogInfo Tips Text
     */
    private void showDialog(DialogInfo dialogInfo) {
        // Error code -6 gets a custom body with help, retry and exit; it is kept in mDialog so its
        // buttons can dismiss it. Any other code gets a title, a message and two buttons: positive
        // retries and negative leaves for home. Both retry paths do what the replay button does.
        if (dialogInfo.getErrorCode() == -6) {
            builder = new CircleDialog.Builder()
                    .setTitle(dialogInfo.getTitle())
                    .configTitle(new ConfigTitle() {
                        @Override
                        public void onConfig(TitleParams params) {
                            params.styleText = Typeface.BOLD;
                            params.textSize = 18;
                            params.backgroundColor = Color.WHITE;
                        }
                    })
                    .setWidth(.8f)
                    .setBodyView(R.layout.live_view_not_online_dialog, new OnCreateBodyViewListener() {
                        @Override
                        public void onCreateBodyView(View view) {
                            TextView submitView = view.findViewById(R.id.dialog_submit_tv);
                            // The three hints are joined as a numbered list separated by blank
                            // lines.
                            submitView.setText(
                                    "\n1." + getString(R.string.live_video_un_play_1) +
                                            "\n\n2." + getString(R.string.live_video_un_play_2) +
                                            "\n\n3." + getString(R.string.live_video_un_play_3) + "\n");
                            view.findViewById(R.id.dialog_help_tv).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mDialog != null) {
                                        mDialog.dialogDismiss();
                                    }
                                    // Help replaces this page: the help screen opens and live view
                                    // finishes.
                                    Intent intent = new Intent(LiveViewActivity.this, HelpActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                            view.findViewById(R.id.dialog_retry_tv).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mDialog != null) {
                                        mDialog.dialogDismiss();
                                    }
                                    rePlayIv.setVisibility(View.GONE);
                                    initCodecInstance();
                                    connectMessageLl.setVisibility(View.VISIBLE);
                                }
                            });

                            view.findViewById(R.id.dialog_exit_tv).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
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
                    .setTitle(dialogInfo.getTitle())
                    .configTitle(new ConfigTitle() {
                        @Override
                        public void onConfig(TitleParams params) {
                            params.styleText = Typeface.BOLD;
                            params.textSize = 18;
                        }
                    })
                    .setWidth(.8f)
                    .setTitleColor(Color.parseColor("#000000"))
                    .setText(dialogInfo.getMessage())
                    .configText(new ConfigText() {
                        @Override
                        public void onConfig(TextParams params) {
                            params.textColor = Color.parseColor("#000000");
                            params.gravity = Gravity.LEFT;
                        }
                    })
                    .setPositive(dialogInfo.getPositive(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
                    .setNegative(dialogInfo.getNegative(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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

    private void showPic() {
        // Bypasses Glide's memory and disk caches. The thumbnail keeps one path per sn and is
        // rewritten by onLastFrameRgbData, so a cached copy would show an old frame.
        String path = getPath(sn);
        Glide.with(this).load("file://" + path).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(pic);
        pic.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stream that testSave may have opened is closed, and a close failure is ignored.
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
                mOutputStream = null;
            } catch (Exception ignored) {
            }
        }
        // Resets the low-signal flag, so the next live view session may show the warning again.
        MMKVUtils.getWifiSingleLowFirstShowTime().putBoolean("start_time_key", false);
    }

    /**
     * Shows the Wi-Fi signal strength from the device information
     */
    public void getDeviceInformation(String str) {
        // Handles bus type "100". The raw "signal" value becomes a percentage, and -1 clears the
        // label. Below 50 the label turns red and a warning shows once per session; for example,
        // 35 gives a red "35%". The raw value is stored and isSyncWifiSignal is set, so onStop
        // uploads it. A reply without "signal" changes nothing.
        AppLog.log("getDeviceInformation--->" + str);
        try {
            JSONObject jsonObject = new JSONObject(str);
            if (!jsonObject.isNull("signal")) {
                int wifiSignal = jsonObject.getInt("signal");
                int wiFiSignalLevel = CameraUtils.getWiFiSignalPerc(wifiSignal, this);
                if (wiFiSignalLevel == -1) {
                    mWifiSignalTv.setText("");
                    return;
                }
                if (wiFiSignalLevel < 50) {
                    if (!MMKVUtils.getWifiSingleLowFirstShowTime().getBoolean("start_time_key", false)) {
                        MMKVUtils.getWifiSingleLowFirstShowTime().putBoolean("start_time_key", true);
                        SnackBarUtils.topWarnMessage(titleBar, getResources().getString(R.string.current_network_wifi_signal_str));
                    }
                    mWifiSignalTv.setText(wiFiSignalLevel + "%");
                    mWifiSignalTv.setTextColor(getResources().getColor(R.color.color_text_error_red));
                } else {
                    mWifiSignalTv.setText(wiFiSignalLevel + "%");
                    mWifiSignalTv.setTextColor(getResources().getColor(R.color.color_title_text_white));
                }
                isSyncWifiSignal = true;
                DBUtils.getInstance().saveWifiSingle(wifiSignal);
            }
        } catch (JSONException e) {
            AppLog.log(e.toString());
        }
    }

    public String getPath(String sn) {
        // One thumbnail file per camera, named by its serial number. onLastFrameRgbData writes it
        // and showPic reads it.
        return FileUtils.getLastpicturePath(getApplicationContext()) + "/" + sn + ".jpg";
    }

    /**
     * Opened lazily by testSave and closed in onDestroy.
     */
    private OutputStream mOutputStream;

    @Override
    public void onAudioFrameUsed(final AudioFrame audioFrame) {
    }

    /**
     * Spotlight control
     */
    public void onSpotlightCtrl(View view) {
        // While a command is in flight, taps are dropped. It sends the opposite of the last
        // confirmed spotlightStatus. That status changes only in setSpotlightResult, so repeated
        // failures keep sending the same request.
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

    public void onAlarmCamera(View view) {
        AppLog.log("报警打开--->");
        // Turns the alarm off and cancels the pending auto-off when isAlarm is set. Otherwise it
        // turns the alarm on and queues message 103, which sends the off command 10 seconds later.
        if (isAlarm) {
            P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 0, 0, 0);
            liveViewHandler.removeMessages(103);
        } else {
            P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 1, 0, 10);
            liveViewHandler.sendEmptyMessageDelayed(103, 10000);
        }
    }

    public void onLandAlarmCamera(View view) {
        // Landscape copy of onAlarmCamera with the same on/off and 10-second auto-off logic.
        if (isAlarm) {
            P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 0, 0, 0);
            liveViewHandler.removeMessages(103);
        } else {
            P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 1, 0, 10);
            liveViewHandler.sendEmptyMessageDelayed(103, 10000);
        }

    }

    @Override
    public void onAudioRecordData(AudioFrame audioFrame) {
        AppLog.log("AudioFrame---->" + audioFrame.getFrameType());
        // Microphone frames within 800 ms of the latest talk press are dropped; later frames are
        // sent to the device as talkback audio.
        if (System.currentTimeMillis() - startMic > 800 && P2PStreamCall.getInstanceP2P() != null) {
            P2PStreamCall.getInstanceP2P().sendTalkBackAudioData(audioFrame);
            AppLog.log("onAudioRecordData---->" + audioFrame.getAudioBuff().length);
        }
    }

    private void testSave(byte[] bytes) {
        // Appends the bytes to test.aac in the record directory, opening the stream on first use.
        // A file that cannot be opened ends in a RuntimeException. Null bytes are skipped.
        if (mOutputStream == null) {
            String filePath = FileUtils.getRecordPath(getApplication()) + "/test.aac";
            try {
                mOutputStream = new FileOutputStream(filePath);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        if (mOutputStream != null) {
            if (bytes != null) {
                try {
                    mOutputStream.write(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the camera settings
     */
    public void onCameraSetting(View view) {
        // Settings open with request code 100, and onActivityResult acts on a result code of 100.
        if (settingIV.isEnabled()) {
            Intent intent = new Intent(this, CameraSettingsActivity.class);
            intent.putExtra("device_sn", sn);
            startActivityForResult(intent, 100);
        }
    }

    public void onChangeLiveViewFunction(View view) {
        // Cancelling a pending message 107 stops an earlier close from showing messageLL again
        // over the reopened function menu.
        AnimateUtil.FlipAnimatorXViewShow(portraitCodecLL, functionLL, 200L);
        liveViewHandler.removeMessages(107);
        messageLL.setVisibility(View.GONE);

    }

    public void onChangeLiveViewPortrait(View view) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hides the replay button, reconnects and shows the connection progress again.
            case R.id.live_view_re_play:
                rePlayIv.setVisibility(View.GONE);
                initCodecInstance();
                connectMessageLl.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void onCloseFunction(View view) {
        // The message area comes back 500 ms later, through message 107, after the flip has had
        // time to run.
        AnimateUtil.FlipAnimatorXViewShow(functionLL, portraitCodecLL, 200L);
        liveViewHandler.sendEmptyMessageDelayed(107, 500);
    }

    @Override
    public void onCodecNotify(int what, Object o) {
        // Code 100 only logs the MP4 result. Any other code cancels the pending message 100 that
        // startVideoStream armed to re-request the stream.
        if (what == 100) {
            MP4Info mp4Info = (MP4Info) o;
            AppLog.log(mp4Info.isResult() + mp4Info.toString());
        } else {
            AppLog.log("removeMessages :" + what);
            liveViewHandler.removeMessages(100);
            if (what == 101) {
                VideoBasic basic = (VideoBasic) o;
                // A report with a zero width or height is ignored, which also keeps zero out of
                // the size formulas.
                if (basic.getWidth() == 0) {
                    return;
                }
                if (basic.getHeight() == 0) {
                    return;
                }

                m_videoW = basic.getWidth();
                m_videoH = basic.getHeight();
                DBUtils.getInstance().setDeviceWidth(sn, m_videoW);
                DBUtils.getInstance().setDeviceHeight(sn, m_videoH);
                // The size is stored per camera for the next open, then the surface is laid out
                // again on the main thread for the current orientation.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int orientation = getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            initVideoWindowLayout(Configuration.ORIENTATION_LANDSCAPE, m_videoW, m_videoH);
                        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            initVideoWindowLayout(Configuration.ORIENTATION_PORTRAIT, m_videoW, m_videoH);
                        }
                    }
                });
                // Message 1 hides the placeholder and progress and enables the controls through
                // setRLStatus(1).
                liveViewHandler.sendEmptyMessage(1);
                try {
                    if (!P2PStreamCall.getCodecInstance().isEnableAudio()) {
                        P2PStreamCall.getCodecInstance().enableAudio(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Talk is stopped before relayout, because the held button belongs to the old orientation.
        super.onConfigurationChanged(newConfig);
        stopTalk();
        refreshDialog();
        initVideoWindowLayout(newConfig.orientation, m_videoW, m_videoH);
    }

    /**
     * Events History
     */
    public void onEventHistory(View view) {
        // Opens FragmentSettingActivity with intent code 3 for this device's serial number.
        Intent intent = new Intent(this, FragmentSettingActivity.class);
        intent.putExtra("intent", 3);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    /**
     * Landscape Screen Recording Video
     *
     * @param view
     */
    public void onLandRecord(View view) {
        recordVideo();
    }

    /**
     * Lateral screen speaker switch
     *
     * @param view
     */
    public void onLandSpeak(View view) {
        // Toggles by the codec's current audio state, not by the icon: playing audio turns off,
        // and silent audio turns on.
        if (P2PStreamCall.getCodecInstance().isEnableAudio()) {
            setSpeakerState(2);
        } else {
            setSpeakerState(1);
        }
    }

    @Override
    public void onLastFrameRgbData(final int[] rgb, final int width, final int height, final boolean isLast) {
        AppLog.log("onLastFrameRgbData end-->" + sn);
        // isLast marks the final frame of a session. It becomes the camera's thumbnail at
        // getPath(sn), and a sticky "test_refresh" event carrying position is posted. Other frames
        // are screenshots.
        if (isLast) {
            if (rgb != null) {
                ImageUtils.viewCaptureClick(FileUtils.getLastpicturePath(getApplicationContext()) + "/" + sn + ".jpg", rgb, width, height, 20);
                AppLog.log("更新缩略图");
                EventBus.getDefault().postSticky(ABusBase.newInstance("test_refresh", position));
            }
        } else {
            if (rgb != null) {
                Bitmap bitmap = ImageUtils.rgbToBitmap(rgb, width, height);
                String currentDateString = DateUtlis.getCurrentDateString();
                filePath = FileUtils.getScreenshotPath(getApplicationContext()) + currentDateString + ".jpg";
                // The screenshot is written as a dated JPEG first. The preview runs only if that
                // write reports success.
                boolean isToSd = ImageUtils.viewCaptureClick(getApplicationContext(), bitmap, filePath);
                if (isToSd) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Glide.with(LiveViewActivity.this).load(filePath).into(pic);
                                Glide.with(LiveViewActivity.this).load(filePath).into(saveImage);
                                // Message 10 animates pic after 200 ms, and message 102 opens the
                                // saved-media panel after 1200 ms.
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

    private void clipStatus(int status) {
        // 1 shows the enabled screenshot icon; any other value shows the disabled one.
        if (status == 1) {
            clipIV.setImageResource(R.drawable.live_view_menu_clip);
        } else {
            clipIV.setImageResource(R.drawable.live_view_menu_clip_enable);
        }
    }

    /**
     * Updates the night vision button
     */
    private void setNightStatus(int status) {
        // 1 and 0 stop the spinner and re-enable the button, in the on or off look. -1 only
        // changes the image and leaves the enabled state and any animation as they are.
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
     * Updates the alarm buttons
     *
     * @param status 1 Open,0 Closed -1 Disabled
     */
    private void setCallStatus(int status) {
        AppLog.log("status = " + status);
        // 1 and 0 set isAlarm and re-enable both alarm buttons. -1 shows the idle icon and leaves
        // isAlarm and the enabled state unchanged.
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
        // Asks the codec for the current frame. It comes back in onLastFrameRgbData with isLast
        // false.
        P2PStreamCall.getCodecInstance().snapImageRgb();
    }

    /**
     * Landscape screenshot
     */
    public void onLandClip(View view) {
        P2PStreamCall.getCodecInstance().snapImageRgb();
    }

    /**
     * Vertical Screen Recording Video
     */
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
        // Turning automatic night vision off needs confirmation and sends 0. Turning it on sends 1
        // at once. Either way the button spins, disabled, until setAutoNight handles the reply.
        if (autoNight) {
            CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_turn_off_auto_night), getString(R.string.dialog_turn_off_auto_night_message));
            builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enableNight = 0;
                    nightIV.setEnabled(false);
                    nightIV.setImageResource(R.drawable.icon_refresh);
                    nightIV.startAnimation(mAnimation);
                    sendAutoNight(enableNight);
                }
            }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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

    @Override
    public void onPause() {
        super.onPause();
        // isFront gates dialogs, reconnect attempts and announcement handling while the page is
        // not in front.
        isFront = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.log("生命周期-->onResume");
        isFront = true;
        // Registration may already exist, because connectDevice registers before the first
        // connect.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // While the test serial number is set, the page closes itself after 30 seconds through
        // message 994.
        if (Constants.TEST_camera_sn != null) {
            liveViewHandler.sendEmptyMessageDelayed(994, 30000L);
        }

        // A visible replay button means the stream was closed, for example by onStop or
        // onSaveInstanceState, so coming back reconnects automatically.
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
        // Streams are stopped and bus events unregistered before the connection closes, so no late
        // reply updates a hidden page.
        P2PStreamCall.getInstanceP2P().stopAudioStream();
        P2PStreamCall.getInstanceP2P().stopVideoStream();
        XMLog.log("生命周期-->onStop");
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
        // Removing all callbacks and messages also clears the codes removed one by one above,
        // including 104, 106 and 107.
        liveViewHandler.removeCallbacksAndMessages(null);
        closeP2P();
        // Uploads the Wi-Fi signal read during this session, if any.
        syncWifiSignal(sn);
    }

    @Override
    public void onVideoFrameUsed(final H264Frame h264Frame) {
        // Bit rate over windows of about two seconds of frame timestamps. Sizes add up until a
        // frame lands 2000 or more after lastTime. The sum divided by 2048 gives kilobytes per
        // second for a two-second window. For example, 409600 bytes gives 200.0. That frame then
        // starts the next window.
        if (lastTime == 0) {
            lastTime = h264Frame.getFrameTimeStamp();
            dataSize += h264Frame.getSize();
        } else {

            if (h264Frame.getFrameTimeStamp() - lastTime < 2000) {
                dataSize += h264Frame.getSize();
            } else {
                liveViewHandler.removeMessages(100);
                // Rounded half-up to one decimal place for the label.
                double v = dataSize / 2048.00;
                double kbPerSecond = new BigDecimal(v).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                dataSize = 0;
                dataSize += h264Frame.getSize();
                lastTime = h264Frame.getFrameTimeStamp();
                Message message = new Message();
                message.what = 0;
                message.obj = kbPerSecond;
                liveViewHandler.sendMessage(message);
            }
        }
        // While recording, the clock advances one second each time a frame is more than 1000 past
        // the last counted frame. Message 2 redraws the mm:ss label.
        if (isRecord) {
            if (recordTime == 0) {
                recordTime = h264Frame.getFrameTimeStamp();
            }
            if (h264Frame.getFrameTimeStamp() - recordTime > 1000) {
                recordTime = h264Frame.getFrameTimeStamp();
                recordSecond++;
                liveViewHandler.sendEmptyMessage(2);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase busBase) {
        try {
            // Delivered on the main thread. The type string routes each device reply or connection
            // event to its handler. Exceptions from a malformed tag are printed, so one bad event
            // cannot stop the page.
            switch (busBase.getType()) {
                case "bus_error_connect":
                    p2pErrorConnect(busBase.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(busBase.getTag().toString());
                    break;
                case "bus_send_cmd":
                    sendCmd();
                    break;
                case "308":
                    setAutoNight(busBase.getTag().toString());
                    break;
                case "8":
                    startAudioStream(busBase.getTag().toString());
                    break;
                case "1":
                    startConnect(busBase.getTag().toString());
                    break;
                case "10":
                    startTalkback(busBase.getTag().toString());
                    break;
                case "2":
                    startVideoStream(busBase.getTag().toString());
                    break;
                case "9":
                    stopAudioStream(busBase.getTag().toString());
                    break;
                case "11":
                    stopTalkback(busBase.getTag().toString());
                    break;
                case "100":
                    getDeviceInformation(busBase.getTag().toString());
                    break;
                case "connect_timeout_error":
                    // For this type, the tag is cast to int rather than parsed as text.
                    getConnectTimeout((int) busBase.getTag());
                    break;
                case "353":
                    setAlarmSoundStatusCall(busBase.getTag().toString());
                    break;
                case "28":
                    setSpotlightResult(busBase.getTag().toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getConnectTimeout(int code) {
    }

    public void p2pErrorConnect(final String errCode) {
        spotlightSend = false;
        AppLog.log("p2pErrorConnect--->" + errCode);
        // A non-numeric code throws here, and onEventBusMsg catches it.
        int connectErr = Integer.valueOf(errCode);
        // Errors -12 and -13 are retried quietly unless reConnectNum is a multiple of 3. For
        // example, failures on attempts 1 and 2 reconnect while the page is in front, and a
        // failure on attempt 3 shows the warning and, if mapped, the dialog.
        if ((connectErr == -12 || connectErr == -13) && (reConnectNum % 3 != 0)) {
            if (isFront) {
                connectDevice();
            }
            return;
        } else {
            SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(connectErr));
            DialogInfo errorConnect = CameraUtils.getErrorConnectInfo(connectErr, LiveViewActivity.this);
            if (errorConnect != null && isFront) {
                showDialog(errorConnect);
            }
        }
        // After a reported failure the stream is closed and cmdMap is emptied.
        closeP2P();
        cmdMap.clear();
    }

    public void p2pErrorMessage(final String msg) {
        spotlightSend = false;
        AppLog.log(msg);
        try {
            JSONObject result = new JSONObject(msg);
            int errno = result.getInt("errno");
            // errno 114 returns quietly on attempts that are not a multiple of 3, without
            // reconnecting here. errno 9999 is only logged.
            if (errno == 114 && (reConnectNum % 3 != 0)) {
                AppLog.log("继续重连");
                return;
            }
            if (errno == 9999) {
                AppLog.log("不支持功能");
                return;
            }

            // Returning here also skips closeP2P, so a background page keeps its stream state.
            if (!isFront) {
                return;
            }

            // A dialog and an error banner appear only when the reply carries "user_id"; its value
            // is passed to getErrorMessage.
            if (!result.isNull("user_id")) {
                String authKey = "";
                try {
                    authKey = result.getString("user_id");
                } catch (Exception e) {
                    AppLog.log(e.toString());
                }
                DialogInfo errorMessage = CameraUtils.getErrorMessage(errno, this, authKey);
                if (errorMessage != null && isFront) {
                    showDialog(errorMessage);
                }
                SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
            }
        } catch (JSONException e) {
            AppLog.log(e.toString());
        }
        // Any error that was not skipped above closes the stream and empties cmdMap.
        closeP2P();
        cmdMap.clear();
    }

    private void onStartVideoStream() {
        // Resetting lastTime makes the next frame start a fresh bit-rate window.
        lastTime = 0;
        P2PStreamCall.getInstanceP2P().startVideoStream();
    }

    public void sendCmd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Handles "bus_send_cmd". It shows the preparing text, requests video and arms the
                // inactivity timeout, message 105, after liveViewTimeOut. dispatchTouchEvent
                // re-arms that timeout on every touch.
                connectMessageTv.setText(R.string.live_video_preparing_play);
            }
        });
        onStartVideoStream();
        liveViewHandler.removeMessages(105);
        liveViewHandler.sendEmptyMessageDelayed(105, liveViewTimeOut);
        st_PPCS_Session seesionInfo = P2PStreamCall.getInstanceP2P().getSeesionInfo();
        if (seesionInfo == null) {
            AppLog.log("----->连接信息=NULL");
            return;
        }

        // Security reminder,New verification password
        int updatePssword = MMKVUtils.getAnnounceInstant().getInt("update_password", 0);
        AppLog.log("--------------> 查询直播公告 ：" + updatePssword);

        // Runs at most once per page, guarded by securityShow. When the stored "update_password"
        // is 1, a LAN search runs against the session's remote IP. Otherwise the server
        // announcement is fetched.
        if (updatePssword == 1) {
            if (!securityShow) {
                securityShow = true;
                new SearchLan(new SearchLanListener() {

                    @Override
                    public void onSearchLan(String s) {
                        XMLog.log(s);
                        // A reply from the LAN search records that the device is local and keeps
                        // its text for ChangeLoginPasswordActivity.
                        lan = true;
                        bodySign = s;
                    }

                    @Override
                    public void onSearchTimeOut() {
                        // The security dialog appears when the search times out, whether or not a
                        // reply came first. lan then picks which password page the confirm button
                        // opens.
                        XMLog.log("onSearchTimeOut");
                        if (!isFront) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePasswordBuilder = IosDialog.showTitleAndMessage(getString(R.string.security_hint_title), getString(R.string.security_hint_message));
                                updatePasswordBuilder.setWidth(0.75f);
                                updatePasswordBuilder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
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
                                    public void onClick(View v) {
                                        MediaPlayerUtils.getInstance().stopPlayer();
                                    }
                                });
                                updateDialog = updatePasswordBuilder.show(getSupportFragmentManager());
                                if (isFront) {
                                    MediaPlayerUtils.getInstance().startPlayUpdatePassword(LiveViewActivity.this);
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
        // Builds the debug line off the main thread, only when the "p2p_info_connect" flag is on.
        // Mode 0 prefixes "P2P/" and any other mode "Relay/". A remote IP equal to the device's
        // stored IP adds that IP plus "-Dev"; otherwise the region, set from the remote IP, is
        // added. Message 106 puts the text in p2pInfoTV.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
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

    public void setAutoNight(String tag) {
        AppLog.log(tag + "enableNight ------>" + enableNight);
        // The requested mode becomes the stored vision state. 1 means automatic night vision is on
        // and 0 means off. The record is saved, so getIntentData reads it next time.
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

    public void startTalkback(String tag) {
        // The talk animation shown matches the current orientation.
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
            // A reply whose result is not "ok" and whose errno is 115 opens a dialog leading to
            // settings, disables the controls and closes the stream. Any other reply, including
            // one without "result", arms message 100, which re-requests the video stream after 8
            // seconds unless frames or a codec notice cancel it first.
            JSONObject object = new JSONObject(tag);
            String result = object.getString("result");
            if (result == null || !result.equals("ok")) {
                int errno = object.getInt("errno");
                if (errno == 115) {
                    IosDialog.showTitleAndMessageConfig(getString(R.string.security_hint_title), getString(R.string.live_video_unable_to_play_message))
                            .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(LiveViewActivity.this, CameraSettingsActivity.class);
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
        liveViewHandler.sendEmptyMessageDelayed(100, 8000);
    }

    public void setAlarmSoundStatusCall(String tag) {
        AppLog.log(tag);
        try {
            JSONObject object = new JSONObject(tag);
            String result = object.getString("result");
            // On "ok", the alarm state comes from "ctrl", or counts as on when "ctrl" is absent.
            // Other results leave the buttons unchanged.
            if (result != null && result.equals("ok")) {
                if (object.isNull("ctrl")) {
                    setCallStatus(1);
                } else {
                    setCallStatus(object.getInt("ctrl"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void stopAudioStream(String tag) {
        AppLog.log(tag);
    }

    public void setSpotlightResult(String data) {
        AppLog.log(data);
        // The in-flight guard is cleared on any reply. Only an "ok" reply updates spotlightStatus
        // from "ctrl".
        spotlightSend = false;
        try {
            JSONObject object = new JSONObject(data);
            String result = object.getString("result");
            if (result.equals("ok")) {
                spotlightStatus = object.getInt("ctrl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void stopTalkback(String tag) {
        // Hides both talk animations and restores both hold-to-talk hints. Those hints were hidden
        // when talk started.
        visualizerView.setVisibility(View.GONE);
        landVisualizerView.setVisibility(View.GONE);
        visualizerView.stopRandom();
        landVisualizerView.stopRandom();
        landTouchTalkTV.setVisibility(View.VISIBLE);
        touchTalkTV.setVisibility(View.VISIBLE);
        AppLog.log(tag);
    }

    private void initRL() {
        // Containers of the main controls, which setRLStatus enables and disables as a group.
        recordRL = findViewById(R.id.live_view_record_rl);
        clipRL = findViewById(R.id.live_view_clip_rl);
        micRL = findViewById(R.id.live_view_mic_rl);
        speakerRL = findViewById(R.id.live_view_speaker_rl);
        nightRL = findViewById(R.id.live_view_function_night_rl);
    }

    /**
     * @param status 1 Open 0 Close
     */
    private void setRLStatus(int status) {
        // 1 enables the controls, turns the speaker on (which requests the audio stream), shows
        // the mic idle, takes the night look from the stored vision state and shows the alarm off.
        // Any other value disables them and shows unavailable looks. In both cases, level 3 keeps
        // settings disabled.
        AppLog.log("level = " + level + ", status = " + status);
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

    private boolean isExistMainActivity(Class<?> cls) {
        // True when any of up to 10 running tasks has the given activity as its base activity,
        // which startActivity uses to decide whether home must be launched.
        boolean isExist = false;
        Intent intent = new Intent(this, cls);
        ComponentName component = intent.resolveActivity(getPackageManager());
        if (component != null) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);
            ActivityManager.RunningTaskInfo task = taskList.get(0);
            int num = taskList.get(0).numActivities;
            for (ActivityManager.RunningTaskInfo info : taskList) {
                if (info.baseActivity.equals(component)) {
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }

    /**
     * Returns to HomeTabHostActivity, starting it if it is not in the task stack
     */
    private void startActivity() {
        // Finishes this page. If no running task has HomeTabHostActivity as its base activity, it
        // starts that activity first.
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
        // Touches keep the page alive. Each press cancels the overlay auto-hide and the inactivity
        // timeout, and each release re-arms them: 6 seconds for the overlay and liveViewTimeOut
        // for the timeout dialog. For example, a tap 100 seconds into viewing pushes the timeout
        // to 165 seconds after that tap.
        int action = ev.getAction();
        switch (action) {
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
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Upload wifi signal intensity
     */
    private void syncWifiSignal(String sn) {
        // The upload is skipped unless a signal was read in this session: the stored value may be
        // another camera's. Responses are ignored.
        if (!isSyncWifiSignal) {
            return;
        }
        String url = XMAccountController.getURL() + "/device/camera/signal";
        int wifiSingle = DBUtils.getInstance().getWifiSingle();
        // The flag is cleared before posting, so one reading is uploaded at most once.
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
            public void success(Result data, Call call, String response) {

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
     * Landscape alarm button, styled by setCallStatus together with callIV.
     */
    private ImageView landCallIV;

    private void getAnnounceMessageLive(String sn) {
        // Fetches the live-view announcement for this camera. On a successful result, while the
        // page is in front, a positive announce_id shows a dialog with the payload's title and
        // message. Failures and errors are ignored.
        XMAccountController.getAnnounceMessageLive(sn, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result data, Call call, String response) {
                XMLog.log(response);
                if (data != null && data.isResult()) {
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
                                updatePasswordBuilder = IosDialog.showTitleAndMessageConfig(payload.getString("title"), payload.getString("message"));
                                updatePasswordBuilder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Confirming reports the announcement status to the server
                                        // and ignores the response. For announce_type 2, it also
                                        // opens announce_url in WebViewActivity.
                                        XMAccountController.postAnnounceMessageStatus(announce_id, 1, 2, new OkHttpUtil.NetCall() {
                                            @Override
                                            public void success(Result data, Call call, String response) {

                                            }

                                            @Override
                                            public void failed(Call call, IOException e) {

                                            }

                                            @Override
                                            public void error(HttpErrorInfo errorInfo) {

                                            }
                                        });
                                        if (announce_type == 2) {
                                            Intent intent = new Intent(LiveViewActivity.this, WebViewActivity.class);
                                            intent.putExtra("url", payload.getString("announce_url"));
                                            intent.putExtra("title", payload.getString("title"));
                                            startActivity(intent);
                                        }
                                    }
                                });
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

    @Override
    protected int initLayout() {
        // BaseActivity inflates this layout, so views exist by the time initView looks them up.
        return R.layout.activity_live_view_layout;
    }

    /**
     * Main-thread handler. Each code is one delayed or immediate UI task, and handling is skipped
     * once the weak reference is cleared.
     */
    class LiveViewHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        LiveViewHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    // Code 0 shows the bit rate and immediately queues code 101, so the device
                    // information and Wi-Fi signal are refreshed once per bit-rate window.
                    case 0:
                        double speed = (double) msg.obj;
                        mBitRateTv.setText(speed + "KB/s");
                        sendEmptyMessage(101);
                        break;
                    // Code 1, sent after the codec reports a video size, hides the placeholder and
                    // progress and enables the controls.
                    case 1:
                        pic.setVisibility(View.GONE);
                        connectMessageLl.setVisibility(View.GONE);
                        setRLStatus(1);
                        break;
                    // Code 994 closes the page. It is queued by the timeout dialog and the test
                    // timer.
                    case 994:
                        LiveViewActivity.this.finish();
                        break;
                    // Formats recordSecond as mm:ss with two-digit padding. For example, 75 gives
                    // "01:15" and 605 gives "10:05".
                    case 2:
                        int second = recordSecond % 60;
                        int minute = recordSecond / 60;
                        StringBuilder builder = new StringBuilder();
                        if (minute > 9) {
                            builder.append(minute);
                        } else {
                            builder.append("0");
                            builder.append(minute);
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
                        AppLog.log(pic.getWidth() + "getWidth");
                        AppLog.log(pic.getHeight() + "getHeight");
                        // Animates the screenshot placeholder toward half its width and height
                        // over 1000 ms.
                        AnimateUtil.translateAndScale(0, pic.getWidth() / 2, 0, pic.getHeight() / 2, 1000, pic);
                        break;
                    // Code 99 resets the bit-rate label.
                    case 99:
                        mBitRateTv.setText("00.0KB/s");
                        break;
                    // Code 100 is the 8-second watchdog from startVideoStream. It asks for the
                    // video stream again and restarts the bit-rate window.
                    case 100:
                        AppLog.log("handler message receive");
                        onStartVideoStream();
                        break;
                    case 101:
                        P2PStreamCall.getInstanceP2P().getDeviceInformation();
                        break;
                    case 102:
                        // Code 102 toggles the saved-media panel. Showing it uses a light
                        // background in portrait and a dark one in landscape, then queues another
                        // 102 that hides it 1.8 seconds later.
                        if (savedImageRL.getVisibility() == View.GONE) {
                            if (LiveViewActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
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
                    // Code 103 is the alarm auto-off queued by the alarm buttons.
                    case 103:
                        P2PStreamCall.getInstanceP2P().setAlarmSoundStatus(0, 0, 0, 0);
                        break;
                    case 104:
                        showSensorLandscape(true);
                        break;
                    case 105:
                        // Code 105 is the inactivity timeout. Once the user has chosen to remove
                        // the time limit, it is ignored. Otherwise a dialog asks whether to
                        // continue, and the page closes 15 seconds later unless a button cancels
                        // code 994.
                        if (stopTime) {
                            return;
                        }
                        CircleDialog.Builder show = IosDialog.showTitleAndMessage(getString(R.string.dialog_reminder), getString(R.string.dialog_live_view_time_out));
                        show.setPositive(getString(R.string.dialog_continue), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LiveViewHandler.this.removeMessages(994);
                                LiveViewHandler.this.removeMessages(105);
                                // Continue cancels the pending close and starts a new full timeout
                                // period.
                                liveViewHandler.sendEmptyMessageDelayed(105, liveViewTimeOut);
                            }
                        }).setNegative(getString(R.string.live_view_remove_time), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Removing the limit sets stopTime, so later timeouts only return.
                                // It also cancels the pending close.
                                stopTime = true;
                                LiveViewHandler.this.removeMessages(994);
                                LiveViewHandler.this.removeMessages(105);
                                LiveViewHandler.this.removeMessages(105);
                            }
                        });
                        show.show(getSupportFragmentManager());
                        sendEmptyMessageDelayed(994, 15000);
                        break;
                    case 106:
                        String p2PInfo = msg.getData().getString("p2p");
                        p2pInfoTV.setText("" + p2PInfo);
                        break;
                    case 107:
                        messageLL.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

    }

    /**
     * Set from the timeout dialog. While it is true, message 105 no longer shows the dialog or
     * schedules a close.
     */
    boolean stopTime = false;

    /**
     * Live view timeout in milliseconds
     */
    int liveViewTimeOut = 165000;

}
