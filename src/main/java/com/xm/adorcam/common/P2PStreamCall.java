/*
 * Keeps one P2P session to a camera and passes the SDK's stream callbacks on to the app.
 * connectDevice sends a wake request over HTTP and closes any session to a different device. It
 * then builds the connect parameters, registers this object as the SDK's StreamListener, and
 * retries in place when the result is -3. Incoming audio and video frames become codec frames for
 * the shared XmMovieViewController; flag picks the MP4 or live input, and liveView filters live
 * against playback video. Command results go out on EventBus, mostly through sendP2PResult keyed
 * by a numeric command code. handleSession, currentDid and the retry counter are shared by
 * connectDevice and stopConnect.
 */
package com.xm.adorcam.common;

import android.view.SurfaceView;

import com.p2p.pppp_api.st_PPCS_Session;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.P2PInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AVList;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.GsonUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.sdk.apis.XMStreamComCtrl;
import com.xm.sdk.bean.ParamConnectDev;
import com.xm.sdk.bean.ParamConnectP2P;
import com.xm.sdk.bean.ParamInitDev;
import com.xm.sdk.interfaces.av.StreamListener;
import com.xm.sdk.log.XMLog;
import com.xm.sdk.struct.stream.AVStreamHeader;
import com.jalvivia.sdk.H264Frame;
import com.jalvivia.sdk.XmMovieViewController;
import com.jalvivia.sdk.frame.FrameAV;

import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK calls the overridden callbacks below only after connectDevice has passed this object to
 * setStreamListener. The stream and command results then arrive on whatever thread the SDK uses.
 */
public class P2PStreamCall extends StreamListener {
    /**
     * Holds the handle from startConnectDevice, which is negative on failure. It is reset to -1 by
     * stopConnect. connectDevice tests it for >= 0 before closing an old session.
     */
    private int handleSession = -1;

    /**
     * Retries continue while mCurrentConnectNum <= 3, so the counter can reach 4. If every attempt
     * returns -3, that is one first try plus four retries: five attempts.
     */
    private final int MAX_CONNECT_NUM = 3;

    /**
     * Counts the -3 retries in the current connect. connectDevice resets it once it stops
     * retrying, stopConnect resets it too, and onConnectfailed reads it to choose which event to
     * post.
     */
    private int mCurrentConnectNum;

    private long lastCount;

    /**
     * stopConnect writes this outside the monitor while connectDevice may hold that monitor during
     * its retries. volatile makes sure the retry check sees the false.
     */
    private volatile boolean mCurrentConnectState;

    /**
     * When true, video frames with m_VideoType 1 are dropped. When false, frames with m_VideoType
     * 0 are dropped. Any other type passes in both modes, and audio is never filtered.
     */
    private boolean liveView = true;

    /**
     * DID of the device from the last connect. connectDevice reuses the session only when the
     * requested DID matches this value and the handle still reports connected.
     */
    private String currentDid;

    /**
     * P2P 音视频参数监听
     */
    private AVStreamHeaderListener listener;

    private int videoNum;//视频帧数量
    private int audioNum;//音频帧数量
    private long lastVideoTime;
    private long lastAudioTime;
    /**
     * Gives each accepted video frame a 1-based frame number. cleanDate sets it back to 0 on every
     * connectDevice call, including retries.
     */
    private int connectVideoNum;

    /**
     * Cleared with the other per-connection values in cleanDate.
     */
    AVList<H264Frame> videoList = new AVList<>();

    // 缓存的国家码，0 表示尚未读取
    private static int region;

    /**
     * Java creates the holder's static fields on first access to the holder class. The first call
     * to any of the three getters therefore builds all three objects together, and later calls
     * return the same ones.
     */
    private static class SingletonHolder {
        private static XMStreamComCtrl xmStreamComCtrl = new XMStreamComCtrl();
        private static XmMovieViewController codecInstance = new XmMovieViewController();
        private static P2PStreamCall instance = new P2PStreamCall();
    }

    /**
     * Setting the cache back to 0 makes the next connectDevice read country_code from MMKV again,
     * so a new stored value takes effect on that connect.
     */
    public static void refreshRegion() {
        region = 0;
    }

    /**
     * Resets the per-connection frame counters and the video list. connectDevice calls it before
     * its reuse check, so the counters restart even when an existing session is reused.
     */
    private void cleanDate() {
        videoNum = 0;
        audioNum = 0;
        lastVideoTime = 0;
        lastAudioTime = 0;
        connectVideoNum = 0;
        videoList.clear();
    }

    public P2PStreamCall() {
    }

    /**
     * Also clears flag, so frames from now on go to the live codec inputs rather than the MP4
     * inputs.
     */
    public void setLiveView(boolean type) {
        this.liveView = type;
        this.flag = false;
    }

    /**
     * With mp4 true, sendCodecVideo and onAudioDataAVStreamHeader feed InputMP4H264 and
     * InputMP4AAC instead of the live media inputs.
     */
    public void setLiveView(boolean type, boolean mp4) {
        this.liveView = type;
        this.flag = mp4;
    }

    static public XmMovieViewController getCodecInstance() {
        return SingletonHolder.codecInstance;
    }

    public static P2PStreamCall getInstance() {
        return SingletonHolder.instance;
    }

    public static XMStreamComCtrl getInstanceP2P() {
        return SingletonHolder.xmStreamComCtrl;
    }

    /**
     * onVStreamHeader is called from sendCodecVideo after each accepted video frame has been
     * handed to the codec, with that frame's header.
     */
    public interface AVStreamHeaderListener {

        void onVStreamHeader(AVStreamHeader header);

        void onAStreamHeader(AVStreamHeader header);
    }

    FileOutputStream fileOutputStream;
    /**
     * Chooses the MP4 inputs (true) or the live media inputs (false) for both audio and video.
     * setLiveView sets it, and it starts out false.
     */
    boolean flag;

    /**
     * Each byte is masked with 0xFF to drop sign extension and padded to two digits. For example,
     * {0x0A, (byte) 0xFF} becomes "a" padded to "0a", then "ff", and the result is "0AFF". An
     * empty array gives "", and null throws IllegalArgumentException.
     */
    public static final String byte2hex(byte[] data) {
        if (data == null)
            throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
        String hs = "";
        String stmp = "";
        for (int n = 0; n < data.length; n++) {
            stmp = Integer.toHexString(data[n] & 0XFF);
            hs += (stmp.length() == 1) ? "0" + stmp : stmp;
        }
        return hs.toUpperCase();
    }

    /**
     * Returns the SDK session handle; a negative value means the connect failed. The method is
     * synchronized, so concurrent calls run one at a time. A retry re-enters on the same thread,
     * which the reentrant monitor allows. The wake request and cleanDate run on every call, before
     * the reuse check.
     */
    public synchronized int connectDevice(DeviceInfo deviceInfo) {
        httpWakeDevice(deviceInfo.getDeviceSn());
        AppLog.log("connectDevice deviceInfo = " + deviceInfo);
        cleanDate();
        // If the same DID is requested but the handle no longer reports connected, the code falls
        // through to a new connect without calling stopConnect first.
        if (currentDid != null && currentDid.equals(deviceInfo.getDeviceDid())) {
            if (getInstanceP2P().isConnected(handleSession)) {
                EventBus.getDefault().post(ABusBase.newInstance("bus_send_cmd"));
                return handleSession;
            }
        } else {
            // A different device while a handle is held: stopConnect closes the old session and
            // also resets the retry counter and currentDid.
            if (handleSession >= 0) {
                stopConnect();
            }
        }
        // Set to true on each attempt, including retries. The retry check below fails only if
        // stopConnect clears it while startConnectDevice is running.
        mCurrentConnectState = true;
        AppLog.log("connectDevice ");
        ParamConnectDev paramConnectDev = new ParamConnectDev();
        paramConnectDev.setChannel(deviceInfo.getCameraChannel());
        // A null or "admin" password connects as admin/admin. Any other password is paired with
        // the device serial number as the user name.
        if (deviceInfo.getP2pPassword() == null || deviceInfo.getP2pPassword().equals("admin")) {
            paramConnectDev.setUserName("admin");
            // admin 密码
            paramConnectDev.setPassword("admin");
        } else {
            paramConnectDev.setUserName(deviceInfo.getDeviceSn());
            // p2p 密码
            paramConnectDev.setPassword(deviceInfo.getP2pPassword());
        }
        paramConnectDev.setDid(deviceInfo.getDeviceDid());
        AppLog.log("deviceSn = " + deviceInfo.getDeviceSn());
        paramConnectDev.setSn(deviceInfo.getDeviceSn());
        XMLog.log("paramConnectDev sn-->" + paramConnectDev.getSn());
        XMLog.log("paramConnectDev did-->" + paramConnectDev.getDid());
        ParamConnectP2P paramConnectP2P = new ParamConnectP2P();
        paramConnectP2P.setUdpPort(0);

        // The value 0x7e equals 126, the same number sendConnectInfo reports as connect_type.
        paramConnectP2P.setConnectMode((byte) 0x7e);
        paramConnectP2P.setServiceString(deviceInfo.getServiceString());
        // The country code is read once and cached in a static field, defaulting to 1 when the key
        // is absent. It is read again only after refreshRegion.
        if (region == 0) {
            region = MMKVUtils.getUserInstant().decodeInt("country_code", 1);
        }
        // Only 86 selects "CN". Every other value, including the default 1, selects "US".
        if (region == 86) {
            paramConnectP2P.setRegion("CN");
        } else {
            paramConnectP2P.setRegion("US");
        }
        // Registered before startConnectDevice, so callbacks fired while the connect is in
        // progress, such as onConnectfailed, reach this object.
        getInstanceP2P().setStreamListener(this);
        ParamInitDev paramInitDev = new ParamInitDev();
        paramInitDev.setEnableVideo(1);
        paramInitDev.setEnableMic(1);
        handleSession = getInstanceP2P().startConnectDevice(paramConnectDev, paramConnectP2P);

        // On failure, currentDid is cleared before any retry. The recursive call then takes the
        // different-device branch, and because the handle is negative it skips stopConnect.
        if (handleSession < 0) {
            currentDid = null;
            // Only -3 is retried. Trace with the counter at 0: after each -3 it becomes 1, 2, 3,
            // then 4. The next -3 finds 4 > 3 and falls through with the negative handle.
            if (handleSession == -3) {
                if (mCurrentConnectState && mCurrentConnectNum <= MAX_CONNECT_NUM) {
                    mCurrentConnectNum++;
                    AppLog.log("connectDevice mCurrentConnectNum = " + mCurrentConnectNum + ", Thread name = " + Thread.currentThread().getName() + ", mCurrentConnectState = "
                            + mCurrentConnectState);
                    // The retry's result is returned as is, so this frame skips the reset below.
                    // The innermost call that stops retrying is the one that resets the counter
                    // and sets currentDid.
                    return connectDevice(deviceInfo);
                }
            }
        } else {
            // Runs only when the handle is >= 0, and only logs the SDK's session details.
            sessionStatus();
        }
        // Reached after a success, a failure other than -3, or when retries are used up. In each
        // case the next connect starts counting retries from 0.
        mCurrentConnectNum = 0;
        currentDid = deviceInfo.getDeviceDid();
        return handleSession;
    }

    /**
     * Sends the wake request through XMAccountController. Its outcome only reaches the callback:
     * success is logged, failure and error are ignored. connectDevice does not check the outcome.
     * A JSONException while building the request is printed and swallowed.
     */
    private void httpWakeDevice(String deviceSn) {
        AppLog.log("httpWakeDevice");
        try {
            XMAccountController.postMqttWakeDevice(deviceSn, new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String json) {
                    AppLog.log("result = " + result);
                }

                @Override
                public void failed(Call call, IOException e) {

                }

                @Override
                public void error(HttpErrorInfo errorInfo) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送连接信息到服务器
     *
     * @param session
     * @param info
     * @param startTime
     */
    private void sendConnectInfo(int session, DeviceInfo info, long startTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("log_type", 1);
            jsonObject.put("device_sn", info.getDeviceSn());
            jsonObject.put("device_did", info.getDeviceDid());
            st_PPCS_Session p2pInfo = getInstanceP2P().getSeesionInfo();
            // With no SDK session info or a negative session, p2p_info is the empty string.
            // Otherwise it is a nested object with the local, remote and WAN addresses and ports.
            if (p2pInfo == null || session < 0) {
                jsonObject.put("p2p_info", "");
            } else {
                JSONObject p2pInfoJsonObject = new JSONObject();
                p2pInfoJsonObject.put("local_address", p2pInfo.getMyLocalIP());
                p2pInfoJsonObject.put("local_address_port", p2pInfo.getMyLocalPort());
                p2pInfoJsonObject.put("mode", p2pInfo.getMode());
                p2pInfoJsonObject.put("remote_address", p2pInfo.getRemoteIP());
                p2pInfoJsonObject.put("remote_address_port", p2pInfo.getRemotePort());
                p2pInfoJsonObject.put("wan_address", p2pInfo.getMyWanIP());
                p2pInfoJsonObject.put("wan_address_port", p2pInfo.getMyWanPort());

                jsonObject.put("p2p_info", p2pInfoJsonObject);
            }
            jsonObject.put("connect_type", 126);
            jsonObject.put("connect_start_time", startTime);
            long currentTime = System.currentTimeMillis();
            jsonObject.put("connect_result_time", currentTime);
            jsonObject.put("connect_time_consum", currentTime - startTime);
            jsonObject.put("session", session);
            AppLog.log("p2p connect info{" + jsonObject.toString() + "}");
            XMAccountController.postP2pConnectInfo(jsonObject.toString(), new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String s) {
                    AppLog.log("p2p连接信息上传成功 " + s);
                }

                @Override
                public void failed(Call call, IOException e) {
                    AppLog.log("p2p连接信息上传失败 ");
                }

                @Override
                public void error(HttpErrorInfo errorInfo) {

                }
            });
        } catch (JSONException e) {
            AppLog.log("p2p连接信息上传失败 Json数据异常");
        }

    }

    /**
     * Reads the SDK's current session info and logs its fields. It returns early, after one log
     * line, when the SDK has none. Mode 0 is logged as "P2P" and any other mode as "Relay".
     */
    private void sessionStatus() {
        st_PPCS_Session session = getInstanceP2P().getSeesionInfo();
        if (session == null) {
            AppLog.log("----->连接信息=NULL");
            return;
        }
        P2PInfo p2pInfo = new P2PInfo();
        p2pInfo.setMode(session.getMode());
        p2pInfo.setRemoteIP(session.getRemoteIP());
        p2pInfo.setRegion(session.getRemoteIP());
        AppLog.log("p2p日志----->DID=" + session.getDID());
        AppLog.log("p2p日志----->Mode=" + session.getMode());
        AppLog.log("p2p日志----->MyLocal IP=" + session.getMyLocalIP());
        AppLog.log("p2p日志----->MyWan IP=" + session.getMyWanIP());
        AppLog.log("p2p日志----->Remote IP=" + session.getRemoteIP());
        AppLog.log("p2p日志----->Remote Port =" + session.getRemotePort());
        AppLog.log("p2p日志------>Connect Time=" + session.getConnectTime());
        AppLog.log("p2p日志------>Skt=" + session.getSkt());
        if (session.getMode() == 0) {
            AppLog.log("P2P---->");
        } else {
            AppLog.log("Relay---->");
        }
    }

    public boolean isConnect(int session) {
        return getInstanceP2P().isConnected(session);
    }

    @Override
    public void onAudioDataAVStreamHeader(byte[] data, int length, AVStreamHeader header) {
        super.onAudioDataAVStreamHeader(data, length, header);
        audioNum++;
        FrameAV frame = new FrameAV();
        if (header.m_VideoFrameModel == 0x12) {
            frame.setFrameType(1);
        } else if (header.m_VideoFrameModel == 0x10) {
            frame.setFrameType(0);
        }
        frame.setFrameData(data);
        frame.setFrameTimeStamp(header.m_TimeStamp);
        if (flag) {
            getCodecInstance().InputMP4AAC(frame);
        } else {
            getCodecInstance().InputMediaAudio(frame);
        }
    }


    /**
     * Like most command callbacks below, this one passes the reply to sendP2PResult with a fixed
     * numeric code. Subscribers match that code, as a string, as the event key when the result is
     * "ok".
     */
    @Override
    public void onCloseCameraMicProcResult(JSONObject data) {
        super.onCloseCameraMicProcResult(data);
        sendP2PResult(data, 5);
    }

    @Override
    public void onAddCameraProcResult(JSONObject data) {
        super.onAddCameraProcResult(data);
        sendP2PResult(data, 10001);
        AppLog.log("onAddCameraProcResult jsonObject = " + data);
    }

    @Override
    public void onCloseCameraSpeakerProcResult(JSONObject data) {
        super.onCloseCameraSpeakerProcResult(data);
        sendP2PResult(data, 7);
    }

    /**
     * A -3 code while the retry counter is still <= 3 posts connect_timeout_error with the int
     * code. Every other case posts bus_error_connect with the code as a string. The counter is
     * read here without the connect lock.
     */
    @Override
    public void onConnectfailed(int code) {
        AppLog.log("onConnectfailed mCurrentConnectNum = " + mCurrentConnectNum);
        if (code == -3 && mCurrentConnectNum <= MAX_CONNECT_NUM) {
            EventBus.getDefault().post(ABusBase.newInstance("connect_timeout_error", code));
        } else {
            AppLog.log("onConnectfailed send message code = " + code);
            EventBus.getDefault().post(ABusBase.newInstance("bus_error_connect", code + ""));

        }

    }

    @Override
    public void onFormatSDCardProcResult(JSONObject data) {
        super.onFormatSDCardProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 302);


    }


    /**
     * If "errno" is missing, the JSONException is printed and error stays 0, so the reply goes
     * through sendP2PResult. Errno 116 instead posts bus_error_event_116_connect carrying 126, so
     * sendP2PResult's own 116 branch is never reached for this command.
     */
    @Override
    public void onSetRadarSensitivityProResult(JSONObject data) {
        super.onSetRadarSensitivityProResult(data);
        int error = 0;
        AppLog.log(data.toString());
        try {
            error = data.getInt("errno");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int errorFlag = 116;
        if (error == errorFlag) {
            EventBus.getDefault().post(ABusBase.newInstance("bus_error_event_116_connect", 126));
        } else {
            sendP2PResult(data, 126);
        }
    }

    @Override
    public void onSetDeviceMicVolProcResult(JSONObject data) {
        super.onSetDeviceMicVolProcResult(data);
        sendP2PResult(data, 377);
    }

    /**
     * Only logs the reply; no event is posted.
     */
    @Override
    public void onGetCameraInfoProcResult(JSONObject data) {
        super.onGetCameraInfoProcResult(data);
        AppLog.log(data.toString());

    }

    /**
     * Posted under "100" with the full JSON, without checking "result".
     */
    @Override
    public void onGetDeviceInformationProcResult(JSONObject data) {
        super.onGetDeviceInformationProcResult(data);
        AppLog.log(data.toString());

        EventBus.getDefault().post(ABusBase.newInstance("100", data.toString()));
    }

    @Override
    public void onGetSDCardInformationProcResult(JSONObject data) {
        super.onGetSDCardInformationProcResult(data);
        AppLog.log("onGetSDCardInformationProcResult --->" + data.toString());
        sendP2PResult(data, 102);


    }

    @Override
    public void onNotifyGateWayNewVersionProcResult(JSONObject data) {
        super.onNotifyGateWayNewVersionProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 1004);


    }

    @Override
    public void onDeleteRecFileOfStorageProcResult(JSONObject data) {
        super.onDeleteRecFileOfStorageProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 120);

    }

    @Override
    public void onOpenCameraMicProcResult(JSONObject data) {
        super.onOpenCameraMicProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 4);

    }

    @Override
    public void onOpenCameraSpeakerProcResult(JSONObject data) {
        super.onOpenCameraSpeakerProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 6);

    }

    @Override
    public void onOptionSDCardProcResult(JSONObject data) {
        AppLog.log(data.toString());
        sendP2PResult(data, 23);

    }

    /**
     * The text check skips getInt when "errno" appears nowhere in the JSON, so error stays 0. If
     * getInt still throws, error stays 0 and the reply goes through sendP2PResult with code 200.
     */
    @Override
    public void onPlayDeviceRecordVideoProcResult(JSONObject data) {
        super.onPlayDeviceRecordVideoProcResult(data);
        int error = 0;
        XMLog.log("onPlayDeviceRecordVideoProcResult data = " + data.toString());
        try {
            if (data.toString().contains("errno")) {
                error = data.getInt("errno");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int errorFlag = 116;
        if (error == errorFlag) {
            EventBus.getDefault().post(ABusBase.newInstance("bus_error_event_116_connect", 200));
        } else {
            sendP2PResult(data, 200);
        }


    }


    /**
     * Posted under "201" with the full JSON, whatever the result.
     */
    @Override
    public void onPlayRecViewCtrlProcResult(JSONObject data) {
        super.onPlayRecViewCtrlProcResult(data);
        AppLog.log(data.toString());
        EventBus.getDefault().post(ABusBase.newInstance("201", data.toString()));
    }

    /**
     * Only push command 101 produces an event: bus_play_view_end carrying the int 101. Other
     * commands are only logged.
     */
    @Override
    public void onPushCmdRet(int cmd, JSONObject data) {
        super.onPushCmdRet(cmd, data);
        AppLog.log("onPushCmdRet--->" + cmd);
        if (cmd == 101) {
            EventBus.getDefault().post(ABusBase.newInstance("bus_play_view_end", cmd));
        }
    }

    @Override
    public void onUploadDeviceLogProcResult(JSONObject data) {
        super.onUploadDeviceLogProcResult(data);
        sendP2PResult(data, 2000);

    }

    @Override
    public void onRebootDeviceProcResult(JSONObject data) {
        super.onRebootDeviceProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 314);

    }

    @Override
    public void onSetChargeModeResult(JSONObject data) {
        super.onSetChargeModeResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 131);

    }

    @Override
    public void onSearchRecordDateListProcResult(JSONObject data) {
        super.onSearchRecordDateListProcResult(data);
        sendP2PResult(data, 116);

    }

    @Override
    public void onSearchRecordFileListProcResult(JSONObject data) {
        super.onSearchRecordFileListProcResult(data);
        AppLog.log("=====>" + GsonUtils.toJson(data));
        sendP2PResult(data, 117);

    }

    @Override
    public void onSetCameraAlarmVolumeProcResult(JSONObject data) {
        super.onSetCameraAlarmVolumeProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 21);

    }

    @Override
    public void onSetCameraSwitchProcResult(JSONObject data) {
        super.onSetCameraSwitchProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 17);

    }

    @Override
    public void onSetCameraWorkModeProcResult(JSONObject data) {
        super.onSetCameraWorkModeProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 25);

    }

    @Override
    public void onSetDeviceSceneModeProcResult(JSONObject data) {
        super.onSetDeviceSceneModeProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 16);

    }

    @Override
    public void onSetIRModeProcResult(JSONObject data) {
        super.onSetIRModeProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 308);

    }

    @Override
    public void onSetPIRSensitivityProcResult(JSONObject data) {
        super.onSetPIRSensitivityProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 310);

    }

    @Override
    public void onConfigWIFIProcResult(JSONObject data) {
        super.onConfigWIFIProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 312);

    }

    /**
     * Posted under "1000" without checking "result". A null data would be logged as "null" and
     * then throw on toString.
     */
    @Override
    public void onFactoryDeviceProcResult(JSONObject data) {
        super.onFactoryDeviceProcResult(data);
        AppLog.log("" + data);
        EventBus.getDefault().post(ABusBase.newInstance("1000", data.toString()));
    }

    @Override
    public void onSetPIRSwitchProcResult(JSONObject data) {
        super.onSetPIRSwitchProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 309);

    }

    @Override
    public void onSetOSDDisplayProcResult(JSONObject data) {
        super.onSetOSDDisplayProcResult(data);
        sendP2PResult(data, 346);

    }

    @Override
    public void onSetSpotlightProcResult(JSONObject data) {
        super.onSetSpotlightProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 28);

    }

    /**
     * Like the talkback, video-stream and volume callbacks below, this posts the raw JSON under
     * its own key without checking "result".
     */
    @Override
    public void onStartAudioStreamProcResult(JSONObject data) {
        super.onStartAudioStreamProcResult(data);
        AppLog.log(data.toString());
        EventBus.getDefault().post(ABusBase.newInstance("8", data.toString()));

    }


    /**
     * A "result" of "ok" posts bus_send_cmd, the same event connectDevice posts when it reuses a
     * session. Any other result goes to sendP2PResult with code 1, which posts bus_send_cmd for
     * errno 116 and bus_error_message otherwise. A missing "result" key is printed only, and
     * nothing is posted.
     */
    @Override
    public void onStartConnect(JSONObject data) {
        super.onStartConnect(data);
        AppLog.log("onStartConnect:---->" + data.toString());
        try {
            String result = data.getString("result");
            if (result.equals("ok")) {
                EventBus.getDefault().post(ABusBase.newInstance("bus_send_cmd"));
            } else {
                sendP2PResult(data, 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDebugModeProcResult(JSONObject data) {
        super.onDebugModeProcResult(data);
        sendP2PResult(data, 2002);

    }

    @Override
    public void onStartTalkbackProcResult(JSONObject data) {
        super.onStartTalkbackProcResult(data);
        AppLog.log(data.toString());
        EventBus.getDefault().post(ABusBase.newInstance("10", data.toString()));

    }

    @Override
    public void onStartVideoStreamProcResult(JSONObject data) {
        super.onStartVideoStreamProcResult(data);
        AppLog.log(data.toString());
        EventBus.getDefault().post(ABusBase.newInstance("2", data.toString()));

    }

    @Override
    public void onStopAudioStreamProcResult(JSONObject data) {
        super.onStopAudioStreamProcResult(data);
        AppLog.log(data.toString());
        EventBus.getDefault().post(ABusBase.newInstance("9", data.toString()));

    }

    @Override
    public void onSetVoiceCodeProcResult(JSONObject data) {
        super.onSetVoiceCodeProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 129);

    }

    @Override
    public void onStopTalkbackProcResult(JSONObject data) {
        super.onStopTalkbackProcResult(data);
        AppLog.log(data.toString());
        EventBus.getDefault().post(ABusBase.newInstance("11", data.toString()));
    }

    @Override
    public void onSetVideoQualityProcResult(JSONObject data) {
        super.onSetVideoQualityProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 321);

    }

    @Override
    public void onSetLightSwitchProcResult(JSONObject data) {
        super.onSetLightSwitchProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 329);

    }

    @Override
    public void onSetCameraVolumeProcResult(JSONObject data) {
        super.onSetCameraVolumeProcResult(data);
        AppLog.log(data.toString());
        EventBus.getDefault().post(ABusBase.newInstance("367", data.toString()));
    }

    @Override
    public void onSetMirrorModeProcResult(JSONObject data) {
        super.onSetMirrorModeProcResult(data);
        EventBus.getDefault().post(ABusBase.newInstance("307", data.toString()));
    }

    @Override
    public void onSyncDevicetimeProcResult(JSONObject data) {
        super.onSyncDevicetimeProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 313);

    }

    @Override
    public void onSetAlarmSoundStatusProcResult(JSONObject data) {
        super.onSetAlarmSoundStatusProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 353);
    }

    @Override
    public void onGetArmingInfoProcResult(JSONObject data) {
        super.onGetArmingInfoProcResult(data);
        AppLog.log(data.toString());
        sendP2PResult(data, 107);
    }


    @Override
    public void onSetCameraTamperAlarmProcResult(JSONObject data) {
        super.onSetCameraTamperAlarmProcResult(data);
        sendP2PResult(data, 360);
    }

    @Override
    public void onSetWideDynaRangeResult(JSONObject data) {
        super.onSetWideDynaRangeResult(data);
        sendP2PResult(data, 127);
    }

    /**
     * Only logs the reply; no event is posted.
     */
    @Override
    public void onSendCustomParameterResult(JSONObject data) {
        AppLog.log("onSendCustomParameterResult" + data.toString());

    }

    /**
     * Starts at 15. Any positive value overrides the header's frame rate for every video frame.
     * For example, with newFrameRate 0 and a header rate of 20, the frame gets 20.
     */
    int newFrameRate = 15;

    public void setNewFrameRate(int rate) {
        this.newFrameRate = rate;
    }

    /**
     * The Tinkle callbacks here and below post the raw JSON under keys 381 to 386, without
     * checking "result".
     */
    @Override
    public void onConfigTinkleModeProcResult(JSONObject jsonObject) {
        super.onConfigTinkleModeProcResult(jsonObject);
        EventBus.getDefault().post(ABusBase.newInstance("381", jsonObject.toString()));
    }

    @Override
    public void onConfigTinkleMusicProcResult(JSONObject jsonObject) {
        super.onConfigTinkleMusicProcResult(jsonObject);
        EventBus.getDefault().post(ABusBase.newInstance("382", jsonObject.toString()));
    }

    @Override
    public void onSetTinkleVolumeProcResult(JSONObject jsonObject) {
        super.onSetTinkleVolumeProcResult(jsonObject);
        EventBus.getDefault().post(ABusBase.newInstance("383", jsonObject.toString()));
    }

    @Override
    public void onNotifyTinkleSyncRingProcResult(JSONObject jsonObject) {
        EventBus.getDefault().post(ABusBase.newInstance("384", jsonObject.toString()));
    }

    @Override
    public void onNotifyTinkleCheckVersionProcResult(JSONObject jsonObject) {
        EventBus.getDefault().post(ABusBase.newInstance("385", jsonObject.toString()));
    }

    @Override
    public void onCleanTinkleProcResult(JSONObject jsonObject) {
        EventBus.getDefault().post(ABusBase.newInstance("386", jsonObject.toString()));
    }

    /**
     * Frames that pass the liveView filter are counted, numbered by connectVideoNum and wrapped as
     * H264Frame objects for sendCodecVideo.
     */
    @Override
    public void onVideoDataAVStreamHeader(byte[] data, int length, AVStreamHeader header) {
        super.onVideoDataAVStreamHeader(data, length, header);
        // 实时预览时丢弃回放数据，回放时丢弃实时数据
        if (liveView) {
            if (header.m_VideoType == 1) {
                AppLog.log(" 录像回放文件流 数据");
                return;
            }
        } else {
            if (header.m_VideoType == 0) {
                AppLog.log(" 实时 数据流");
                return;
            }
        }
        videoNum++;
        connectVideoNum++;
        H264Frame h264Frame = new H264Frame();
        h264Frame.setFrameNum(connectVideoNum);
        h264Frame.setH264(data);
        // The size comes from the array length, not from the length parameter the SDK passes in.
        h264Frame.setSize(data.length);
        h264Frame.setFrameRate(newFrameRate > 0 ? newFrameRate : header.m_AVFrameRate);
        h264Frame.setFrameModel(header.m_FrameType);
        h264Frame.setDataType(header.m_VideoType);
        h264Frame.setFrameTimeStamp(header.m_TimeStamp);
        sendCodecVideo(h264Frame, header);
    }

    /**
     * Feeds the codec first, then notifies the header listener on the same callback thread. The
     * listener therefore sees each header only after its frame has been queued.
     */
    private void sendCodecVideo(H264Frame video, AVStreamHeader header) {
        if (flag) {
            getCodecInstance().InputMP4H264(video);
        } else {
            getCodecInstance().InputMediaH264(video);
        }
        if (this.listener != null) {
            this.listener.onVStreamHeader(header);
        }
    }

    public void playVideo() {
        getCodecInstance().play();
    }

    public void releaseAudio() {
        getCodecInstance().releaseAudio();
    }

    public void releaseCodec() {
    }

    /**
     * When "result" is "ok", the JSON is posted with cmd as the event key. Otherwise errno
     * 116 posts bus_send_cmd with no payload, and any other errno posts bus_error_message.
     */
    public void sendP2PResult(JSONObject data, int cmd) {
        AppLog.log("data = " + data + ", cmd = " + cmd);
        try {
            // Reaches the catch when "result" is missing, or when the result is not "ok" and
            // "errno" is missing. Both cases post bus_error_message with the full JSON.
            if (data.getString("result").equals("ok")) {
                EventBus.getDefault().post(ABusBase.newInstance(cmd + "", data.toString()));
            } else if (data.getInt("errno") == 116) {
                EventBus.getDefault().post(ABusBase.newInstance("bus_send_cmd"));
                AppLog.log("----->BUS_SEND_CMD_LIST");
            } else {
                EventBus.getDefault().post(ABusBase.newInstance("bus_error_message", data.toString()));
                AppLog.log("----->BUS_ERROR_MESSAGE");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            AppLog.log("----->BUS_ERROR_MESSAGE");

            EventBus.getDefault().post(ABusBase.newInstance("bus_error_message", data.toString()));
        }
    }

    /**
     * P2P 音视频参数监听
     *
     * @param paramAVStreamHeaderListener
     */
    public void setAVStreamHeaderListener(AVStreamHeaderListener listener) {
        this.listener = listener;
    }


    public void setSurfaceView(SurfaceView surfaceView) {
        getCodecInstance().setSurfaceView(surfaceView);
    }


    /**
     * An active MP4 recording is stopped before the codec's stop call. Audio is then released
     * through releaseAudio.
     */
    public void stopCodec() {
        fileOutputStream = null;
        if (getCodecInstance().isRecord()) {
            getCodecInstance().stopRecordToMP4();
        }
        getCodecInstance().stop();

        releaseAudio();
    }


    /**
     * The flag is cleared before the lock is taken, so a connectDevice retry loop holding the
     * monitor stops retrying at its next check. The SDK stop call is also made outside the lock.
     * The state reset below waits for any running connectDevice to return.
     */
    public void stopConnect() {
        mCurrentConnectState = false;

        AppLog.log("stopConnect mCurrentConnectNum = " + mCurrentConnectNum);

        getInstanceP2P().stopConnectDevice();

        synchronized (this) {
            mCurrentConnectNum = 0;
            // -1 fails the handleSession >= 0 check in connectDevice, so the next connect does not call
            // stop again. Clearing currentDid forces a full connect even to the same device.
            handleSession = -1;

            currentDid = null;
        }
    }

}
