/*
 * Sends the app's camera commands to P2PSession and returns its int result code. Nearly every
 * method calls the method of the same name with the same arguments. Two kinds differ: four
 * settings that swap their two arguments, and helpers that fill in arguments the app leaves out,
 * such as the talkback audio marker and the spotlight's last value.
 */
package com.xm.sdk.apis;

import android.content.Context;

import com.jalvivia.sdk.AudioFrame;
import com.xm.sdk.bean.CameraSceneInfo;
import com.xm.sdk.bean.ParamConnectDev;
import com.xm.sdk.bean.ParamConnectP2P;
import com.xm.sdk.interfaces.av.AVDataFilter;

import java.util.List;

/**
 * The P2P controller that the app holds: one session to one camera at a time. It opens
 * P2PSession's commands to the app, in the forms the app calls them.
 */
public class XMStreamComCtrl extends P2PSession {

    public static void initAPI(Context context, String initString) {
        // Only the context is handed on, through P2PSession.setContext.
        setContext(context);
    }

    @Override
    public int startConnectDevice(ParamConnectDev paramConnectDev, ParamConnectP2P paramConnectP2P) {
        // The result code comes straight from P2PSession; nothing here checks it or keeps any
        // state.
        return super.startConnectDevice(paramConnectDev, paramConnectP2P);
    }

    @Override
    public int stopConnectDevice() {
        return super.stopConnectDevice();
    }

    @Override
    public void setAVDataFilter(AVDataFilter avDataFilter) {
        super.setAVDataFilter(avDataFilter);
    }

    // ---- live view ----

    @Override
    public int startVideoStream() {
        return super.startVideoStream();
    }

    @Override
    public int stopVideoStream() {
        return super.stopVideoStream();
    }

    @Override
    public int startAudioStream() {
        return super.startAudioStream();
    }

    @Override
    public int stopAudioStream() {
        return super.stopAudioStream();
    }

    @Override
    public int startTalkback() {
        return super.startTalkback();
    }

    @Override
    public int stopTalkback() {
        return super.stopTalkback();
    }

    /**
     * Sends one recorded audio frame to the camera on channel 2, marked AAC (0x12) when the frame
     * type is 3, else G.711 (0x10), as the camera marks its own audio.
     */
    public int sendTalkBackAudioData(AudioFrame frame) {
        // The frame type goes on as the third argument. The long timestamp is cast to int, which
        // keeps its low 32 bits.
        return sendStreamData(frame.getAudioBuff(), frame.getFrameType() == 3 ? 0x12 : 0x10, frame.getFrameType(),
                (int) frame.getFrameTimeStamp());
    }

    @Override
    public int openCameraMic() {
        return super.openCameraMic();
    }

    @Override
    public int closeCameraMic() {
        return super.closeCameraMic();
    }

    @Override
    public int openCameraSpeaker() {
        return super.openCameraSpeaker();
    }

    @Override
    public int closeCameraSpeaker() {
        return super.closeCameraSpeaker();
    }

    @Override
    public int ctrlMotorPTZ(int cameraIndex, int ctrlType, int direct, short steps, short stepSpeed) {
        // PTZ arguments reach P2PSession unchanged, so steps and stepSpeed stay shorts.
        return super.ctrlMotorPTZ(cameraIndex, ctrlType, direct, steps, stepSpeed);
    }

    // ---- device ----

    @Override
    public int getDeviceInformation() {
        return super.getDeviceInformation();
    }

    @Override
    public int syncDeviceTime(long time, int zone, String region, int timeFormat) {
        // Time, zone, region and format go through in the order given.
        return super.syncDeviceTime(time, zone, region, timeFormat);
    }

    @Override
    public int rebootDevice() {
        return super.rebootDevice();
    }

    @Override
    public int factoryDevice() {
        return super.factoryDevice();
    }

    @Override
    public int addCamera() {
        return super.addCamera();
    }

    @Override
    public int configWIFI(String ssid, String pwd, int mode) {
        return super.configWIFI(ssid, pwd, mode);
    }

    @Override
    public int notifyGateWayNewVersion(int cameraItemId) {
        return super.notifyGateWayNewVersion(cameraItemId);
    }

    @Override
    public int uploadDeviceLog(int device) {
        return super.uploadDeviceLog(device);
    }

    @Override
    public int debugMode(int state, int mode) {
        return super.debugMode(state, mode);
    }

    // ---- settings: the app passes the value first and the camera index second ----

    @Override
    public int setIRMode(int irMode, int cameraIndex) {
        // Since these methods override, a call made through a P2PSession reference is swapped as
        // well, so the caller must pass the value first either way.
        return super.setIRMode(cameraIndex, irMode);
    }

    @Override
    public int setMirrorMode(int mirrorMode, int cameraIndex) {
        return super.setMirrorMode(cameraIndex, mirrorMode);
    }

    @Override
    public int setPIRSwitch(int pirSwitch, int cameraIndex) {
        return super.setPIRSwitch(cameraIndex, pirSwitch);
    }

    @Override
    public int setPIRSensitivity(int pirSensitivity, int cameraIndex) {
        return super.setPIRSensitivity(cameraIndex, pirSensitivity);
    }

    // ---- settings in P2PSession's own order ----

    @Override
    public int setRadarSensitivity(int radarStatus, int radarSensitivity) {
        // From here on the arguments keep the order they arrive in.
        return super.setRadarSensitivity(radarStatus, radarSensitivity);
    }

    @Override
    public int setCameraSwitch(int channelIndex, int cameraOn) {
        return super.setCameraSwitch(channelIndex, cameraOn);
    }

    @Override
    public int setDeviceSceneMode(int sceneMode, List<CameraSceneInfo> cameraScene) {
        return super.setDeviceSceneMode(sceneMode, cameraScene);
    }

    @Override
    public int setCameraAlarmVolume(int cameraIndex, int volume) {
        return super.setCameraAlarmVolume(cameraIndex, volume);
    }

    @Override
    public int setCameraVolume(int cameraIndex, int volume) {
        return super.setCameraVolume(cameraIndex, volume);
    }

    @Override
    public int setDeviceMicVol(int value) {
        return super.setDeviceMicVol(value);
    }

    @Override
    public int setCameraTamperAlarm(int cameraIndex, int status) {
        return super.setCameraTamperAlarm(cameraIndex, status);
    }

    @Override
    public int setLightSwitch(int cameraIndex, int lightSwitch) {
        return super.setLightSwitch(cameraIndex, lightSwitch);
    }

    @Override
    public int setOSDDisplay(int cameraIndex, int osdShift) {
        return super.setOSDDisplay(cameraIndex, osdShift);
    }

    @Override
    public int setVideoQuality(int cameraIndex, int videoQuality) {
        return super.setVideoQuality(cameraIndex, videoQuality);
    }

    @Override
    public int setWideDynaRange(int status) {
        return super.setWideDynaRange(status);
    }

    @Override
    public int setChargeMode(int mode) {
        return super.setChargeMode(mode);
    }

    @Override
    public int setVoiceCode(String voice) {
        return super.setVoiceCode(voice);
    }

    /**
     * ctrl, volume, duration in seconds: (0, 1, 0, 10) sounds the alarm for 10 s, (0, 0, 0, 0)
     * stops it.
     */
    @Override
    public int setAlarmSoundStatus(int cameraIndex, int ctrl, int volume, int duration) {
        // Unlike the four swapped settings above, cameraIndex comes first here and is passed on in
        // place.
        return super.setAlarmSoundStatus(cameraIndex, ctrl, volume, duration);
    }

    /** Spotlight on (1) or off (0) at the brightness it has. */
    public int setSpotlight(int ctrl) {
        // The third argument is always 0 in both overloads.
        return super.setSpotlight(ctrl, 0, 0);
    }

    /** Spotlight on (1) or off (0) at the given brightness. */
    public int setSpotlight(int ctrl, int brightness) {
        return super.setSpotlight(ctrl, brightness, 0);
    }

    // ---- SD card and recordings ----

    @Override
    public int getSDCardInformation() {
        return super.getSDCardInformation();
    }

    @Override
    public int formatSDCard() {
        return super.formatSDCard();
    }

    @Override
    public int optionSDCard(int option) {
        return super.optionSDCard(option);
    }

    @Override
    public int searchRecordDateList() {
        return super.searchRecordDateList();
    }

    @Override
    public int searchRecordFileList(int searchType, String date, int pageIndex) {
        // Type, date and page index pass through as given.
        return super.searchRecordFileList(searchType, date, pageIndex);
    }

    @Override
    public int playDeviceRecordVideo(String date, String file, int offset, int length) {
        return super.playDeviceRecordVideo(date, file, offset, length);
    }

    @Override
    public int playRecViewCtrl(int token, int ctrl, int recordPack) {
        // The token and the control code go to P2PSession unchanged.
        return super.playRecViewCtrl(token, ctrl, recordPack);
    }

    @Override
    public int deleteRecFileOfStorage(String date, String file) {
        return super.deleteRecFileOfStorage(date, file);
    }

    // ---- chime ----

    @Override
    public int configTinkleMode(String token) {
        // The chime calls below also pass straight through.
        return super.configTinkleMode(token);
    }

    @Override
    public int configTinkleMusic(int position, int customId) {
        return super.configTinkleMusic(position, customId);
    }

    @Override
    public int setTinkleVolume(int value) {
        return super.setTinkleVolume(value);
    }

    @Override
    public int notifyTinkleCheckVersion() {
        return super.notifyTinkleCheckVersion();
    }

    @Override
    public int cleanTinkle(String tinkleSn, String macAddress) {
        return super.cleanTinkle(tinkleSn, macAddress);
    }
}
