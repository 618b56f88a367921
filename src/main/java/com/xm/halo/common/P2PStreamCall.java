/*
 * Keeps one process-wide listener that connects to a camera over P2P through a shared stream
 * controller, passes its audio and video frames to a shared movie view controller, and turns its
 * command replies into bus events. connectDevice asks the server to wake the device. If the same
 * DID still has a live session, it reuses that session. Otherwise it drops the old session and
 * starts a new one, retrying when the result is -3. Incoming video frames are filtered by
 * liveView, and all frames are fed to either the MP4 inputs or the live inputs depending on flag.
 * Most command replies go through sendP2PResult, which posts them under the command number on
 * success. The session handle, DID and retry count are shared between connectDevice, stopConnect
 * and onConnectfailed.
 */
package com.xm.halo.common;

import android.view.SurfaceView;

import com.blankj.utilcode.util.BusUtils;
import com.p2p.pppp_api.st_PPCS_Session;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.P2PInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.utils.AVList;
import com.xm.halo.utils.AppLog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

public class P2PStreamCall extends StreamListener {
    /**
     * Counts audio frames received since the last cleanDate; onAudioDataAVStreamHeader increments
     * it and every connectDevice call resets it.
     */
    private int audioNum;
    /**
     * DID of the latest connectDevice call that ran to its end, even one that got a negative
     * handle; stopConnect clears it, and connectDevice compares against it to decide between reuse
     * and reconnect.
     */
    private String currentDid;
    FileOutputStream fileOutputStream;
    /**
     * When true, frames go to the codec's MP4 inputs (InputMP4H264, InputMP4AAC) instead of the
     * live media inputs; set through setLiveView.
     */
    boolean flag;
    /**
     * Session handle from startConnectDevice; a negative value means there is no usable session.
     */
    private int handleSession = -1;
    private long lastAudioTime;
    private long lastCount;
    private long lastVideoTime;
    /**
     * Receives each video frame's header after the frame has been handed to the codec;
     * onAStreamHeader is not called anywhere in this class.
     */
    private AVStreamHeaderListener listener;
    /**
     * Number of -3 retries made by the current connectDevice run; read by onConnectfailed and
     * reset to 0 when connectDevice finishes or stopConnect runs.
     */
    private int mCurrentConnectNum;
    /**
     * Volatile because stopConnect writes it before taking the lock, while another thread may be
     * inside the synchronized connectDevice deciding whether to retry.
     */
    private volatile boolean mCurrentConnectState;
    /**
     * Static cached country code; 0 means not loaded yet, so the next connectDevice reads it from
     * storage.
     */
    private static int region;
    private int videoNum;
    /**
     * Used with "<=", so the count climbs 0,1,2,3,4 before retries stop: at most four retries,
     * five attempts in all.
     */
    private final int MAX_CONNECT_NUM = 3;
    /**
     * Defaults to true, which means live frames are kept and playback frames are dropped.
     */
    private boolean liveView = true;

    public interface AVStreamHeaderListener {
        void onAStreamHeader(AVStreamHeader aVStreamHeader);

        void onVStreamHeader(AVStreamHeader aVStreamHeader);
    }

    public P2PStreamCall() {
    }

    /**
     * Forces the next connectDevice to read "country_code" from the user store again instead of
     * using the cached value.
     */
    public static void refreshRegion() {
        region = 0;
    }

    /**
     * Runs at the start of every connectDevice call, including each retry and a reused session, so
     * video frame numbers restart at 1 for each connect.
     */
    private void cleanDate() {
        this.videoNum = 0;
        this.audioNum = 0;
        this.lastVideoTime = 0;
        this.lastAudioTime = 0;
        this.connectVideoNum = 0;
        this.videoList.clear();
    }

    /**
     * Also clears flag, so frames go back to the live inputs rather than the MP4 ones.
     */
    public void setLiveView(boolean liveView) {
        this.liveView = liveView;
        this.flag = false;
    }

    public void setLiveView(boolean liveView, boolean flag) {
        this.liveView = liveView;
        this.flag = flag;
    }

    public static XmMovieViewController getCodecInstance() {
        return SingletonHolder.codecInstance;
    }

    /**
     * Holder idiom: the JVM creates these objects on the first access to any of them, under its
     * thread-safe class initialisation. A call to getInstance, getInstanceP2P or getCodecInstance
     * therefore creates all three.
     */
    private static class SingletonHolder {
        private static XmMovieViewController codecInstance = new XmMovieViewController();
        private static P2PStreamCall instance = new P2PStreamCall();
        private static XMStreamComCtrl xmStreamComCtrl = new XMStreamComCtrl();

        private SingletonHolder() {
        }
    }

    public static P2PStreamCall getInstance() {
        return SingletonHolder.instance;
    }

    public static XMStreamComCtrl getInstanceP2P() {
        return SingletonHolder.xmStreamComCtrl;
    }

    /**
     * Masks each byte with 0xff so negative bytes give two hex digits, and pads one-digit results
     * with a leading zero. For example, {0x0A, (byte)0xFF} gives "0aff", which is upper-cased to
     * "0AFF". An empty array gives "", and null throws.
     */
    public static final String byte2hex(byte[] b) {
        if (b == null) {
            throw new IllegalArgumentException(
                    "Argument b ( byte array ) is null! ");
        }
        String str = "";
        for (int i = 0; i < b.length; i++) {
            String tempStr = Integer.toHexString(b[i] & 0xff);
            if (tempStr.length() == 1) {
                str = str + "0" + tempStr;
            } else {
                str = str + tempStr;
            }
        }
        return str.toUpperCase();
    }

    /**
     * Returns the session handle, negative on failure. It is synchronized and reentrant, so the
     * recursive retry and the nested stopConnect call run under the same lock.
     */
    public synchronized int connectDevice(DeviceInfo deviceInfo) {
        // The wake result is only logged in its callback; nothing below depends on it.
        httpWakeDevice(deviceInfo.getDeviceSn());
        LogPrint.print_s("connectDevice deviceInfo = " + deviceInfo);
        cleanDate();
        // A new or different DID drops any existing session first. For the same DID, a live
        // session is reused: "bus_send_cmd" is posted and the old handle is returned. The same DID
        // without a live session falls through to a fresh connect without calling stopConnect.
        if ((this.currentDid == null)
                || (!this.currentDid.equals(deviceInfo.getDeviceDid()))) {
            if (this.handleSession >= 0) {
                stopConnect();
            }
        } else if (getInstanceP2P().isConnected(this.handleSession)) {
            BusUtils.post("bus_send_cmd");
            return this.handleSession;
        }
        // Allows retries; a stopConnect from another thread clears this and ends the retry loop.
        this.mCurrentConnectState = true;
        LogPrint.print_s("connectDevice ");
        ParamConnectDev paramConnectDev = new ParamConnectDev();
        paramConnectDev.setChannel(deviceInfo.getCameraChannel());
        paramConnectDev.setDid(deviceInfo.getDeviceDid());
        if (deviceInfo.getP2pPassword() == null
                || deviceInfo.getP2pPassword().equals("admin"))
        {
            paramConnectDev.setUserName("admin");
            paramConnectDev.setPassword("admin");
        }else {
            paramConnectDev.setUserName(deviceInfo.getDeviceSn());
            paramConnectDev.setPassword(deviceInfo.getP2pPassword());
        }

        LogPrint.print_s("deviceSn = " + deviceInfo.getDeviceSn());
        paramConnectDev.setSn(deviceInfo.getDeviceSn());
        XMLog.log("paramConnectDev sn-->" + paramConnectDev.getSn());
        XMLog.log("paramConnectDev did-->" + paramConnectDev.getDid());
        XMLog.log("paramConnectDev password-->***");
        ParamConnectP2P paramConnectP2P = new ParamConnectP2P();
        // Connect mode 126 is the same value that sendConnectInfo reports as connect_type.
        paramConnectP2P.setUdpPort(0);
        paramConnectP2P.setConnectMode((byte) 126);
        paramConnectP2P.setServiceString(deviceInfo.getServiceString());

        // The region is loaded once and cached across connects. The default is 1 when no code is
        // stored, which selects "US"; a stored 86 selects "CN". A stored 0 would be read again on
        // every call.
        if (region == 0) {
            region = MMKVUtils.getUserInstant().decodeInt("country_code", 1);
        }
        if (region == 86) {
            paramConnectP2P.setRegion("CN");
        } else {
            paramConnectP2P.setRegion("US");
        }

        // Registers this instance before startConnectDevice, so connection and stream callbacks
        // are delivered here.
        getInstanceP2P().setStreamListener(this);
        ParamInitDev paramInitDev = new ParamInitDev();
        paramInitDev.setEnableVideo(1);
        paramInitDev.setEnableMic(1);

        handleSession = getInstanceP2P()
                .startConnectDevice(paramConnectDev, paramConnectP2P);
        // Only -3 is retried, by recursion. Example: counts 0, 1, 2 and 3 each pass "<= 3" and
        // increment, and at count 4 the check fails and the -3 is returned. Other negative codes
        // are returned at once.
        if (this.handleSession < 0) {
            this.currentDid = null;
            if ((this.handleSession == -3)
                    && (this.mCurrentConnectState)
                    && (this.mCurrentConnectNum <= MAX_CONNECT_NUM)) {
                this.mCurrentConnectNum++;
                LogPrint.print_s("connectDevice mCurrentConnectNum = "
                        + this.mCurrentConnectNum + ", Thread name = "
                        + Thread.currentThread().getName()
                        + ", mCurrentConnectState = "
                        + this.mCurrentConnectState);
                return connectDevice(deviceInfo);
            }
        } else {
            sessionStatus();
        }
        // Reached on success or when retrying stops. The DID is stored even for a negative handle,
        // so a later call for the same DID checks isConnected on that handle instead of calling
        // stopConnect.
        this.mCurrentConnectNum = 0;
        this.currentDid = deviceInfo.getDeviceDid();
        return this.handleSession;
    }

    /**
     * Only JSON building errors are caught here, and they are printed; HTTP errors and failures
     * are ignored by the empty callbacks.
     */
    private void httpWakeDevice(String deviceSn) {
        LogPrint.print_s("httpWakeDevice");
        try {
            XMAccountController.postMqttWakeDevice(deviceSn, new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String json) {
                    LogPrint.print_s("result = " + result);
                }

                @Override
                public void error(HttpErrorInfo httpErrorInfo) {

                }

                @Override
                public void failed(Call call, IOException e) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a connect report for upload. Session details are included only when the handle is 0
     * or above and session info exists; otherwise p2p_info is an empty string. The time taken is
     * the current time minus startTime, both in milliseconds: a start of 1000 and a result at 1450
     * report 450.
     */
    private void sendConnectInfo(int session, DeviceInfo info, long startTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("log_type", 1);
            jsonObject.put("device_sn", info.getDeviceSn());
            jsonObject.put("device_did", info.getDeviceDid());
            st_PPCS_Session p2pInfo = getInstanceP2P().getSeesionInfo();
            if ((p2pInfo != null) && (session >= 0)) {
                JSONObject p2pInfoJsonObject = new JSONObject();
                p2pInfoJsonObject.put("local_address", p2pInfo.getMyLocalIP());
                p2pInfoJsonObject.put("local_address_port", p2pInfo.getMyLocalPort());
                p2pInfoJsonObject.put("mode", p2pInfo.getMode());
                p2pInfoJsonObject.put("remote_address", p2pInfo.getRemoteIP());
                p2pInfoJsonObject.put("remote_address_port", p2pInfo.getRemotePort());
                p2pInfoJsonObject.put("wan_address", p2pInfo.getMyWanIP());
                p2pInfoJsonObject.put("wan_address_port", p2pInfo.getMyWanPort());
                jsonObject.put("p2p_info", p2pInfoJsonObject);
            } else {
                jsonObject.put("p2p_info", "");
            }
            jsonObject.put("connect_type", 126);
            jsonObject.put("connect_start_time", startTime);
            long currentTime = System.currentTimeMillis();
            jsonObject.put("connect_result_time", currentTime);
            jsonObject.put("connect_time_consum", currentTime - startTime);
            jsonObject.put("session", session);
            LogPrint.print_s("p2p connect info{" + jsonObject.toString() + "}");
            XMAccountController.postP2pConnectInfo(jsonObject.toString(), new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String json) {
                    LogPrint.print_s("p2p连接信息上传成功 " + json);
                }

                @Override
                public void error(HttpErrorInfo httpErrorInfo) {

                }

                @Override
                public void failed(Call call, IOException e) {
                    LogPrint.print_s("p2p连接信息上传失败 ");
                }
            });

        } catch (JSONException e) {
            LogPrint.print_s("p2p连接信息上传失败 Json数据异常");
        }
    }

    /**
     * Logs the fields of the current session after a successful connect; returns early when the
     * controller has no session info.
     */
    private void sessionStatus() {
        st_PPCS_Session session = getInstanceP2P().getSeesionInfo();
        if (session == null) {
            LogPrint.print_s("----->连接信息=NULL");
            return;
        }
        P2PInfo p2PInfo = new P2PInfo();
        p2PInfo.setMode(session.getMode());
        p2PInfo.setRemoteIP(session.getRemoteIP());
        p2PInfo.setRegion(session.getRemoteIP());
        LogPrint.print_s("p2p日志----->DID="
                + session.getDID());
        LogPrint.print_s("p2p日志----->Mode="
                + session.getMode());
        LogPrint.print_s("p2p日志----->MyLocal IP="
                + session.getMyLocalIP());
        LogPrint.print_s("p2p日志----->MyWan IP="
                + session.getMyWanIP());
        LogPrint.print_s("p2p日志----->Remote IP="
                + session.getRemoteIP());
        LogPrint.print_s("p2p日志----->Remote Port ="
                + session.getRemotePort());
        LogPrint.print_s("p2p日志------>Connect Time="
                + session.getConnectTime());
        LogPrint.print_s("p2p日志------>Skt="
                + session.getSkt());
        // mode 0 is a direct P2P link, anything else goes through a relay
        if (session.getMode() == 0) {
            LogPrint.print_s("P2P---->");
        } else {
            LogPrint.print_s("Relay---->");
        }
    }

    public boolean isConnect(int session) {
        return getInstanceP2P().isConnected(session);
    }

    @Override
    public void onAudioDataAVStreamHeader(byte[] data, int length , AVStreamHeader header) {

        super.onAudioDataAVStreamHeader(data, length, header);
        this.audioNum++;
        FrameAV frame = new FrameAV();
        if (header.m_VideoFrameModel == 18) {
            frame.setFrameType(1);
        } else if (header.m_VideoFrameModel == 16) {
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

    @Override
    public void onCloseCameraMicProcResult(JSONObject data) {
        super.onCloseCameraMicProcResult(data);
        sendP2PResult(data, 5);
    }

    @Override
    public void onAddCameraProcResult(JSONObject data) {
        super.onAddCameraProcResult(data);
        sendP2PResult(data, 10001);
        LogPrint.print_s("onAddCameraProcResult jsonObject = " + data);
    }

    @Override
    public void onCloseCameraSpeakerProcResult(JSONObject data) {
        super.onCloseCameraSpeakerProcResult(data);
        sendP2PResult(data, 7);
    }

    @Override
    public void onConnectfailed(int code) {
        LogPrint.print_s("onConnectfailed mCurrentConnectNum = " + mCurrentConnectNum);
        // This uses "<=" against MAX_CONNECT_NUM, as connectDevice retries on "<=".
        // Only -3 with a count of 0 to 3 posts the timeout event. Every other code, and -3 at a
        // count of 4 or more, is reported as a connect error with the code sent as a string.
        if ((code == -3) && (this.mCurrentConnectNum <= MAX_CONNECT_NUM)) {
            BusUtils.post("connect_timeout_error",
                    Integer.valueOf(code));
        } else {
            LogPrint.print_s("onConnectfailed send message code = "+code);
            BusUtils.post("bus_error_connect", code + "");
        }
    }

    @Override
    public void onFormatSDCardProcResult(JSONObject data) {
        super.onFormatSDCardProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 302);
    }

    @Override
    public void onSetRadarSensitivityProResult(JSONObject data) {
        super.onSetRadarSensitivityProResult(data);
        LogPrint.print_s(data.toString());
        int i = 0;
        try {
            i = data.getInt("errno");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (i == 116) {
            BusUtils
                    .post("bus_error_event_116_connect", Integer.valueOf(126));
        } else {
            sendP2PResult(data, 126);
        }
    }

    @Override
    public void onSetDeviceMicVolProResult(JSONObject data) {
        super.onSetDeviceMicVolProResult(data);
        sendP2PResult(data, 377);
    }

    @Override
    public void onGetCameraInfoProcResult(JSONObject data) {
        super.onGetCameraInfoProcResult(data);
        LogPrint.print_s(data.toString());
    }

    @Override
    public void onGetDeviceInformationProcResult(JSONObject data) {
        super.onGetDeviceInformationProcResult(data);
        LogPrint.print_s(data.toString());
        BusUtils.post("100", data.toString());
    }

    @Override
    public void onGetSDCardInformationProcResult(JSONObject data) {
        super.onGetSDCardInformationProcResult(data);
        AppLog.log("onGetSDCardInformationProcResult --->"+data.toString());
        sendP2PResult(data, 102);
    }

    @Override
    public void onNotifyGateWayNewVersionProcResult(JSONObject data) {
        super.onNotifyGateWayNewVersionProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 1004);
    }

    @Override
    public void onDeleteRecFileOfStorageProcResult(JSONObject data) {
        super.onDeleteRecFileOfStorageProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 120);
    }

    @Override
    public void onOpenCameraMicProcResult(JSONObject data) {
        super.onOpenCameraMicProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 4);
    }

    @Override
    public void onOpenCameraSpeakerProcResult(JSONObject data) {
        super.onOpenCameraSpeakerProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 6);
    }

    @Override
    public void onOptionSDCardProcResult(JSONObject data) {
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 23);
    }

    @Override
    public void onPlayDeviceRecordVideoProcResult(JSONObject data) {
        super.onPlayDeviceRecordVideoProcResult(data);
        XMLog.log("onPlayDeviceRecordVideoProcResult data = " + data.toString());
        int i = 0;
        try {
            if (data.toString().contains("errno")) {
                i = data.getInt("errno");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (i == 116) {
            BusUtils
                    .post("bus_error_event_116_connect", Integer.valueOf(200));
        } else {
            sendP2PResult(data, 200);
        }

    }

    @Override
    public void onPlayRecViewCtrlProcResult(JSONObject data) {
        super.onPlayRecViewCtrlProcResult(data);
        LogPrint.print_s(data.toString());
        BusUtils.post("201", data.toString());
    }

    @Override
    public void onPushCmdRet(int cmd, JSONObject data) {
        super.onPushCmdRet(cmd, data);
        LogPrint.print_s("onPushCmdRet--->" + cmd);
        if (cmd == 101) {
            BusUtils.post("bus_play_view_end", Integer.valueOf(cmd));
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
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 314);
    }

    @Override
    public void onSearchRecordDateListProcResult(JSONObject data) {
        super.onSearchRecordDateListProcResult(data);
        sendP2PResult(data, 116);
    }

    @Override
    public void onSearchRecordFileListProcResult(JSONObject data) {
        super.onSearchRecordFileListProcResult(data);
        sendP2PResult(data, 117);
    }

    @Override
    public void onSetCameraAlarmVolumeProcResult(JSONObject data) {
        super.onSetCameraAlarmVolumeProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 21);
    }

    @Override
    public void onSetCameraSwitchProcResult(JSONObject data) {
        super.onSetCameraSwitchProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 17);
    }

    @Override
    public void onSetCameraWorkModeProcResult(JSONObject data) {
        super.onSetCameraWorkModeProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 25);
    }

    @Override
    public void onSetDeviceSceneModeProcResult(JSONObject data) {
        super.onSetDeviceSceneModeProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 16);
    }

    @Override
    public void onSetIRModeProcResult(JSONObject data) {
        super.onSetIRModeProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 308);
    }

    @Override
    public void onSetPIRSensitivityProcResult(JSONObject data) {
        super.onSetPIRSensitivityProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 310);
    }

    @Override
    public void onConfigWIFIProcResult(JSONObject data) {
        super.onConfigWIFIProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 312);
    }

    @Override
    public void onFactoryDeviceProcResult(JSONObject data) {
        super.onFactoryDeviceProcResult(data);
        LogPrint.print_s("" + data);
        BusUtils.post("1000", data.toString());
    }

    @Override
    public void onSetPIRSwitchProcResult(JSONObject data) {
        super.onSetPIRSwitchProcResult(data);
        LogPrint.print_s(data.toString());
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
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 28);
    }

    @Override
    public void onStartAudioStreamProcResult(JSONObject data) {
        super.onStartAudioStreamProcResult(data);
        LogPrint.print_s(data.toString());
        BusUtils.post("8", data.toString());
    }

    @Override
    public void onStartConnect(JSONObject data) {
        super.onStartConnect(data);
        LogPrint.print_s("onStartConnect:---->" + data.toString());
        try {
            if (data.getString("result").equals("ok")) {
                BusUtils.post("bus_send_cmd");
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
        LogPrint.print_s(data.toString());
        BusUtils.post("10", data.toString());
    }

    @Override
    public void onStartVideoStreamProcResult(JSONObject data) {
        super.onStartVideoStreamProcResult(data);
        LogPrint.print_s(data.toString());
        BusUtils.post("2", data.toString());
    }

    @Override
    public void onStopAudioStreamProcResult(JSONObject data) {
        super.onStopAudioStreamProcResult(data);
        LogPrint.print_s(data.toString());
        BusUtils.post("9", data.toString());
    }

    @Override
    public void onSetVoiceCodeProcResult(JSONObject data) {
        super.onSetVoiceCodeProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 129);
    }

    @Override
    public void onStopTalkbackProcResult(JSONObject data) {
        super.onStopTalkbackProcResult(data);
        LogPrint.print_s(data.toString());
        BusUtils.post("11", data.toString());
    }

    @Override
    public void onSetVideoQualityProcResult(JSONObject data) {
        super.onSetVideoQualityProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 321);
    }

    @Override
    public void onSetLightSwitchProcResult(JSONObject data) {
        super.onSetLightSwitchProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 329);
    }

    @Override
    public void onSetCameraVolumeProcResult(JSONObject data) {
        super.onSetCameraVolumeProcResult(data);
        LogPrint.print_s(data.toString());
        BusUtils.post("367", data.toString());
    }

    @Override
    public void onSetMirrorModeProcResult(JSONObject data) {
        super.onSetMirrorModeProcResult(data);
        BusUtils.post("307", data.toString());
    }

    @Override
    public void onSyncDevicetimeProcResult(JSONObject data) {
        super.onSyncDevicetimeProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 313);
    }

    @Override
    public void onSetAlarmSoundStatusProcResult(JSONObject data) {
        super.onSetAlarmSoundStatusProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 353);
    }

    @Override
    public void onGetArmingInfoProcResult(JSONObject data)
    {
        super.onGetArmingInfoProcResult(data);
        LogPrint.print_s(data.toString());
        sendP2PResult(data, 107);
    }

    @Override
    public void onSetWideDynaRangeResult(JSONObject data)
    {
        super.onSetWideDynaRangeResult(data);
        sendP2PResult(data, 127);
    }

    /**
     * Frame number given to the codec; counts only video frames that pass the liveView filter and
     * restarts from 0 in cleanDate.
     */
    private int connectVideoNum;

    AVList videoList = new AVList();

    @Override
    public void onVideoDataAVStreamHeader(byte[] data, int length, AVStreamHeader header) {
        super.onVideoDataAVStreamHeader(data, length, header);
        // drop frames that do not belong to the current mode (live view vs. playback)
        if (this.liveView) {
            if (header.m_VideoType == 1) {
                AppLog.log(" 录像回放文件流 数据");
                return;
            }
        } else if (header.m_VideoType == 0) {
            AppLog.log(" 实时 数据流");
            return;
        }

        this.videoNum++;
        this.connectVideoNum++;
        AppLog.log("header.视频--->"+header.m_VideoType);
        H264Frame h264Frame = new H264Frame();
        h264Frame.setFrameNum(this.connectVideoNum);
        h264Frame.setH264(data);
        h264Frame.setSize(data.length);
        h264Frame.setFrameRate(header.m_AVFrameRate);
        h264Frame.setFrameModel(header.m_FrameType);
        h264Frame.setDataType(header.m_VideoType);
        h264Frame.setFrameTimeStamp(header.m_TimeStamp);
        sendCodecVideo(h264Frame, header);
    }

    /**
     * Feeds the frame to the codec first and only then passes the raw header to the listener, if
     * one is set.
     */
    private void sendCodecVideo(H264Frame frame, AVStreamHeader header) {
        if (flag) {
            getCodecInstance().InputMP4H264(frame);
        } else {
            getCodecInstance().InputMediaH264(frame);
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
     * On "result" "ok", posts the JSON text under the command number, e.g. cmd 17 posts tag "17".
     * Otherwise errno 116 posts "bus_send_cmd" and any other errno posts "bus_error_message". A
     * missing "result" key, or a missing "errno" key on a non-ok reply, throws, and the catch also
     * posts "bus_error_message".
     */
    public void sendP2PResult(JSONObject data, int cmd) {
        LogPrint.print_s("data = " + data
                + ", cmd = " + cmd);
        try {
            if (data.getString("result").equals("ok")) {
                BusUtils.post(cmd + "", data.toString());
                LogPrint.print_s("----->code");
            } else if (data.getInt("errno") == 116) {
                BusUtils.post("bus_send_cmd");
                LogPrint.print_s("----->BUS_SEND_CMD_LIST");
            } else {
                BusUtils.post("bus_error_message", data.toString());
                LogPrint.print_s("----->BUS_ERROR_MESSAGE");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogPrint.print_s("----->BUS_ERROR_MESSAGE");
            BusUtils.post("bus_error_message", data.toString());
        }
    }

    public void setAVStreamHeaderListener(AVStreamHeaderListener listener) {
        this.listener = listener;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        getCodecInstance().setSurfaceView(surfaceView);
    }

    /**
     * Stops an active MP4 recording before stopping the codec, then releases audio.
     */
    public void stopCodec() {
        this.fileOutputStream = null;
        if (getCodecInstance().isRecord()) {
            getCodecInstance().stopRecordToMP4();
        }
        getCodecInstance().stop();
        releaseAudio();
    }

    /**
     * The state is cleared and the device stopped before waiting for the lock. A connectDevice
     * running on another thread therefore stops retrying at its next check, and the handle and DID
     * are reset once that thread releases the lock.
     */
    public void stopConnect() {
        this.mCurrentConnectState = false;
        LogPrint.print_s("stopConnect mCurrentConnectNum = "
                + this.mCurrentConnectNum);
        getInstanceP2P().stopConnectDevice();
        synchronized (this) {
            this.mCurrentConnectNum = 0;
            // -1 keeps connectDevice from calling stopConnect again, since it checks for a handle
            // of 0 or above. The cleared DID forces a full connect next time.
            this.handleSession = -1;
            this.currentDid = null;
        }
    }
}
