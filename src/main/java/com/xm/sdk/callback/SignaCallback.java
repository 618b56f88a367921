/*
 * Routes JSON command results to a StreamListener, choosing the listener method by an integer
 * command number. Replies to app commands go through one of two numbering tables. Devices whose ID
 * starts with one of three prefixes use dispatchAppToDev first, which hands any number it does not
 * list to dispatchResult; every other device goes straight to dispatchResult. Messages that the
 * device itself sends are passed to onPushCmdRet unchanged. Command 1 also writes "devtype" into
 * the static StreamFlags.streamFlag, which is shared by every instance. Command 9999 can be
 * diverted to an OnCustomSendCallback to report packet progress.
 */
package com.xm.sdk.callback;

import com.xm.sdk.interfaces.av.StreamListener;
import com.xm.sdk.log.XMLog;
import com.xm.sdk.struct.StreamFlags;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音视频监听回调
 */
public class SignaCallback {
    /**
     * Package-private and replaceable through setStreamListener. Every matched case and every push
     * dereferences it, so it must be non-null before any callback arrives, or a
     * NullPointerException is thrown.
     */
    StreamListener listener;

    /**
     * Optional receiver for command 9999 progress. While it is null, every 9999 result goes to
     * onSendCustomParameterResult instead.
     */
    private OnCustomSendCallback customSendCallback;

    /**
     * Stores the listener as given, null included; a null listener only fails later, when the
     * first command is dispatched.
     */
    public SignaCallback(StreamListener listener) {
        this.listener = listener;
    }

    // 设备ID前缀是否属于使用另一套命令编号的设备类型
    private boolean matchesDevicePrefix(String devId) {
        // The prefix test is case-sensitive: "DMS01" matches and "dms01" does not. Callers must
        // pass a non-null ID, because startsWith is called on devId without a check;
        // callbackAPPToDev does that check.
        return devId.startsWith("ZTZF") || devId.startsWith("DDMPP") || devId.startsWith("DMS");
    }

    //APP主动发送的命令回调 (根据设备类型对对应的命令数值进行归类)
    private void dispatchAppToDev(int cmd, JSONObject json) {
        // Numbers here mean something different from dispatchResult. For example, 4 is start audio
        // here but open camera mic there, and 10 is device information here but start talkback
        // there, where device information is 100. Any number not listed here, such as 100 or 9999,
        // is handled by dispatchResult, so commands missing from this table take the general
        // meaning.
        switch (cmd) {
            case 1:
                // 记录设备类型
                try {
                    // The check runs on the serialized text, so a value or nested key containing
                    // "devtype" also passes. getInt then reads only the top-level key and throws
                    // JSONException if that key is absent or cannot be read as an int.
                    if (json != null && json.toString().contains("devtype")) {
                        // Static state: the last connect result from any device overwrites the
                        // value for all instances.
                        StreamFlags.streamFlag = json.getInt("devtype");
                    }
                } catch (JSONException e) {
                    // The error is only printed; streamFlag keeps its previous value and
                    // onStartConnect below still runs.
                    e.printStackTrace();
                }
                // Called even when json is null, so the listener must handle a null result.
                listener.onStartConnect(json);
                break;

            case 10:
                listener.onGetDeviceInformationProcResult(json);
                break;

            case 2:
                listener.onStartVideoStreamProcResult(json);
                break;

            case 3:
                listener.onStopVideoStreamProcResult(json);
                break;

            case 4:
                listener.onStartAudioStreamProcResult(json);
                break;

            case 5:
                listener.onStopAudioStreamProcResult(json);
                break;

            case 6:
                listener.onStartTalkbackProcResult(json);
                break;

            case 7:
                listener.onStopTalkbackProcResult(json);
                break;

            case 40:
                listener.onNotifyGateWayNewVersionProcResult(json);
                break;

            case 41:
                listener.onSyncDeviceInfoProcResult(json);
                break;

            case 42:
                listener.onFormatSDCardProcResult(json);
                break;

            case 305:
                listener.onSetResolutionProcResult(json);
                break;

            case 306:
                listener.onSetBitRateProcResult(json);
                break;
            case 401:
                listener.onSetCameraBackgroundModeProcResult(json);
                break;

            default:
                // Lets this table cover only the numbers that differ, while shared ones such as
                // 41, 305 and 306 happen to map to the same methods in both tables.
                dispatchResult(cmd,json);
                break;
        }
    }

    //通用命令结果回调
    private void dispatchResult(int cmd, JSONObject json) {
        // General command table. An unknown number falls to the default branch and is dropped, so
        // the listener hears nothing.
        switch (cmd){
            case 1:
                // 记录设备类型
                try {
                    // Same devtype capture as dispatchAppToDev case 1, which is kept for devices
                    // that are not routed through the prefix table.
                    if (json != null && json.toString().contains("devtype")) {
                        StreamFlags.streamFlag = json.getInt("devtype");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onStartConnect(json);
                break;

            case 2:
                listener.onStartVideoStreamProcResult(json);
                break;

            case 3:
                listener.onStopVideoStreamProcResult(json);
                break;

            case 4:
                listener.onOpenCameraMicProcResult(json);
                break;

            case 5:
                listener.onCloseCameraMicProcResult(json);
                break;

            case 6:
                listener.onOpenCameraSpeakerProcResult(json);
                break;

            case 7:
                listener.onCloseCameraSpeakerProcResult(json);
                break;

            case 8:
                listener.onStartAudioStreamProcResult(json);
                break;

            case 9:
                listener.onStopAudioStreamProcResult(json);
                break;

            case 10:
                listener.onStartTalkbackProcResult(json);
                break;

            case 11:
                listener.onStopTalkbackProcResult(json);
                break;

            case 12:
                listener.onxMP2P_CMD_SET_OPT_CHANNEL(json);
                break;

            case 13:
                listener.onSetVideoResolutionProcResult(json);
                break;

            case 14:
                listener.onGetWiFiListInfoProcResult(json);
                break;

            case 16:
                listener.onSetDeviceSceneModeProcResult(json);
                break;

            case 17:
                listener.onSetCameraSwitchProcResult(json);
                break;

            case 1000:
                listener.onFactoryDeviceProcResult(json);
                break;

            case 1001:
                listener.onClearCameraMatchInfoProcResult(json);
                break;

            // Two numbers share one handler: 1002 and 1004 both report as a gateway new-version
            // result.
            case 1002:
            case 1004:
                listener.onNotifyGateWayNewVersionProcResult(json);
                break;

            case 1003:
                listener.onResetCameraParamWithChannelProcResult(json);
                break;

            case 1005:
                listener.onGatewayRegisterProcResult(json);
                break;

            case 400:
                listener.onLockCameraProcResult(json);
                break;

            case 2000:
                listener.onUploadDeviceLogProcResult(json);
                break;

            case 2002:
                listener.onDebugModeProcResult(json);
                break;

            case 900:
                listener.onManualSnapshotProcResult(json);
                break;

            case 901:
                listener.onManualRecordVideoProcResult(json);
                break;

            case 21:
                listener.onSetCameraAlarmVolumeProcResult(json);
                break;

            case 23:
                listener.onOptionSDCardProcResult(json);
                break;

            case 25:
                listener.onSetCameraWorkModeProcResult(json);
                break;

            case 26:
                listener.onAddCameraProcResult(json);
                break;

            // 27 and 28 both report as a spotlight result, so the listener cannot tell them apart
            // by method alone.
            case 27:
            case 28:
                listener.onSetSpotlightProcResult(json);
                break;

            case 29:
                listener.onMqttCtrlProResult(json);
                break;

            case 43:
                listener.onSetCameraScreenBrightnessProcResult(json);
                break;

            case 41:
                listener.onSyncDeviceInfoProcResult(json);
                break;

            case 100:
                listener.onGetDeviceInformationProcResult(json);
                break;

            case 101:
                listener.onGetCameraBatteryProcResult(json);
                break;

            case 102:
                listener.onGetSDCardInformationProcResult(json);
                break;

            case 103:
                listener.onGetCameraInfoProcResult(json);
                break;

            case 104:
                listener.onGetRecordFileCfgLenProcResult(json);
                break;

            case 105:
                listener.onGetMotionDetectParamProcResult(json);
                break;

            case 106:
                listener.onGetMotionDetectStatusProcResult(json);
                break;

            case 107:
                listener.onGetArmingInfoProcResult(json);
                break;

            case 108:
                listener.onGetArmStatusProcResult(json);
                break;

            case 109:
               listener.onGetMirrorModeProcResult(json);
                break;

            case 110:
                listener.onGetIRModeProcResult(json);
                break;

            case 111:
                listener.onGetPIRSwitchProcResult(json);
                break;

            case 112:
                listener.onGetPIRSensitivityProcResult(json);
                break;

            case 113:
                listener.onGetCameraLockStatusProcResult(json);
                break;

            case 115:
                listener.onGetUpdateStatusProcResult(json);
                break;

            case 116:
                listener.onSearchRecordDateListProcResult(json);
                break;

            case 117:
                listener.onSearchRecordFileListProcResult(json);
                break;

            case 118:
                listener.onStartFetchRecThumbProcResult(json);
                break;

            case 119:
                listener.onStopFetchRecThumbProcResult(json);
                break;

            case 120:
                 listener.onDeleteRecFileOfStorageProcResult(json);
                break;

            case 121:
                 listener.onGetDeviceConnectedSessionNumProcResult(json);
                break;

            case 122:
                listener.onGetAllTimeRecordParamProcResult(json);
                break;

            case 123:
                 listener.onGetCameraSignalProcResult(json);
                break;

            case 124:
                listener.onGetCameraUSBStatusProcResult(json);
                break;

            case 126:
                listener.onSetRadarSensitivityProResult(json);
                break;

            case 127:
                listener.onSetWideDynaRangeResult(json);
                break;

            case 128:
                listener.onSetPowerFreqResult(json);
                break;

            case 129:
                listener.onSetVoiceCodeProcResult(json);
                break;

            case 130:
                listener.onGetDSPStatusProResult(json);
                break;

            case 131:
                 listener.onSetChargeModeResult(json);
                break;

            case 200:
                listener.onPlayDeviceRecordVideoProcResult(json);
                break;

            case 201:
                 listener.onPlayRecViewCtrlProcResult(json);
                break;

            case 202:
                 listener.onPlayRecOffsetCtrlProcResult(json);
                break;

            case 300:
                    listener.onSetToneLanguageProcResult(json);
                break;

            case 301:
                listener.onChangeDevicePasswordProcResult(json);
                break;

            case 302:
                listener.onFormatSDCardProcResult(json);
                break;

            case 303:
                listener.onSetRecFileLengthByTimeProcResult(json);
                break;

            case 304:
                 listener.onSetMotionDetectParamProcResult(json);
                break;

            case 305:
                 listener.onSetResolutionProcResult(json);
                break;

            case 306:
                 listener.onSetBitRateProcResult(json);
                break;

            case 307:
                listener.onSetMirrorModeProcResult(json);
                break;

            case 308:
                listener.onSetIRModeProcResult(json);
                break;

            case 309:
                listener.onSetPIRSwitchProcResult(json);
                break;

            case 310:
                listener.onSetPIRSensitivityProcResult(json);
                break;

            case 311:
                listener.onSetArmingInfoProcResult(json);
                break;

            case 312:
                listener.onConfigWIFIProcResult(json);
                break;

            case 313:
                listener.onSyncDevicetimeProcResult(json);
                break;

            case 314:
                 listener.onRebootDeviceProcResult(json);
                break;

            case 315:
                listener.onGetDeviceTimeProcResult(json);
                break;

            case 317:
                listener.onxMP2P_CMD_SET_PLANRECORDINFO(json);
                break;

            case 318:
                listener.onxMP2P_CMD_GET_PLANRECORDINFO(json);
                break;

            case 319:
                listener.onSetCameraVideoMode(json);
                break;

            case 320:
                listener.onGetCameraVideoMode(json);
                break;

            case 321:
                listener.onSetVideoQualityProcResult(json);
                break;

            case 322:
                listener.onGetCameraClarityProcResult(json);
                break;

            case 323:
                listener.onxMP2P_CMD_SET_VIDEOAREAPTZ(json);
                break;

            case 324:
                listener.onxMP2P_CMD_GET_VIDEOAREAPTZ(json);
                break;

            case 325:
                listener.onSetDeviceAudioVolProcResult(json);
                break;

            case 326:
                listener.onGetDeviceAudioVolProcResult(json);
                break;

            case 328:
                listener.onGetLightSwitchProcResult(json);
                break;

            case 329:
                listener.onSetLightSwitchProcResult(json);
                break;

            case 330:
                listener.onGetAlarmTimeProcResult(json);
                break;

            case 331:
                listener.onSetAlarmTimeProcResult(json);
                break;

            case 332:
                listener.onGetAudioRecCalFlagProcResult(json);
                break;

            case 333:
                listener.onSetAudioRecCalFlagProcResult(json);
                break;

            case 334:
                listener.onGetSDCardRecycleFlagProcResult(json);
                break;

            case 335:
                listener.onSetSDCardRecycleFlagProcResult(json);
                break;

            case 336:
                listener.onGetMotionDetectionLevelProcResult(json);
                break;

            case 337:
                listener.onSetMotionDetectionLevelProcResult(json);
                break;

            case 338:
                listener.onGetRecFileTimeProcResult(json);
                break;

            case 339:
                listener.onSetRecFileTimeProcResult(json);
                break;

            case 340:
                listener.onGetVideoSCATTRProcResult(json);
                break;

            case 341:
                listener.onSetVideoSCATTRProcResult(json);
                break;

            case 342:
                listener.onGetRecModeProcResult(json);
                break;

            case 343:
                listener.onSetRecModeProcResult(json);
                break;

            case 344:
                listener.onGetPlanAlarmSwitchProcResult(json);
                break;

            case 345:
                listener.onSetPlanAlarmSwitchProcResult(json);
                break;

            case 346:
                listener.onGetOSDDisplayProcResult(json);
                break;
            case 347:
                listener.onSetOSDDisplayProcResult(json);
                break;

            case 348:
                listener.onGetCorridorLightsModeProcResult(json);
                break;
            case 349:
                listener.onSetCorridorLightsModeProcResult(json);
                break;

            case 350:
                listener.onSetCorridorLightsSwitchProcResult(json);
                break;

            case 351:
                listener.onGetCorridorLightsSwitchProcResult(json);
                break;

            case 352:
                listener.onGetAlarmSoundStatusProcResult(json);
                break;
            case 353:
                listener.onSetAlarmSoundStatusProcResult(json);
                break;

            case 355:
                listener.onSetVideoFrameRateProcResult(json);
                break;

            case 356:
                listener.onGetVideoFrameRateProcResult(json);
                break;

            case 357:
                listener.onGetPresButtonLedProcResult(json);
                break;

            case 358:
                listener.onSetPresButtonLedProcResult(json);
                break;

            case 359:
                listener.onGetCameraTamperAlarmProcResult(json);
                break;

            // Two listener methods fire for 360, in this order: first the magnet sensor result,
            // then the tamper alarm result. Command 372 below also reaches
            // onSetMagnetSensorResult.
            case 360:
                listener.onSetMagnetSensorResult(json);
                listener.onSetCameraTamperAlarmProcResult(json);
                break;

            //设置重力感应器状态
            case 371:
                listener.onSetGravitySensorResult(json);
                 break;
            //设置磁性器状态
            case 372:
                listener.onSetMagnetSensorResult(json);
                break;

            case 373:
                listener.onSyncQuickVoiceResult(json);
                break;

            case 361:
                listener.onGetBaseStationToneProcResult(json);
                break;

            case 362:
                listener.onSetBaseStationToneProcResult(json);
                break;

            case 363:
                listener.onSetCameraAutoAnswerProcResult(json);
                break;

            case 364:
                listener.onGetCameraAutoAnswerProcResult(json);
                break;

            case 365:
                listener.onGetCameraToneProcResult(json);
                break;
            case 366:
                listener.onSetCameraToneProcResult(json);
                break;
            case 367:
                listener.onSetCameraVolumeProcResult(json);
                break;
            case 368:
                listener.onGetCameraVolumeProcResult(json);
                break;
            case 375:
                listener.onSetWiFiConnectStatusProcResult(json);
                break;
            case 376:
                listener.onGetCameraStatusListProcResult(json);
                break;
            case 377:
                listener.onSetDeviceMicVolProcResult(json);
                 break;

            case 378:
                 listener.onCtrlMotorPTZProcResult(json);
                break;

            case 379:
                 listener.onUpdateQuickReplyListProcResult(json);
                 break;

            case 380:
                listener.onPlayQuickReplyProcResult(json);
                break;

            case 381:
                 listener.onConfigTinkleModeProcResult(json);
                break;

            case 382:
                 listener.onConfigTinkleMusicProcResult(json);
                break;

            case 383:
                 listener.onSetTinkleVolumeProcResult(json);
                break;

            case 384:
                 listener.onNotifyTinkleSyncRingProcResult(json);
                break;

            case 385:
                 listener.onNotifyTinkleCheckVersionProcResult(json);
                break;

            case 386:
                 listener.onCleanTinkleProcResult(json);
                break;

            // json must be non-null for this case, since has() is called before any try block. A
            // 9999 result without "CommId" goes straight to onSendCustomParameterResult.
            case 9999:
                if (json.has("CommId")) {
                    try {
                        // CommId is only interpreted when a custom send callback is registered;
                        // otherwise control leaves the try block and the raw JSON goes to
                        // onSendCustomParameterResult.
                        if (customSendCallback != null) {
                            final int customCallbackType = json.getInt("CommId");
                            //有丢包或正常接收数据时，返回总包数和当前包数
                            int curPack = 0;
                            int totalPack = 0;
                            // Packet counts are read only for types 1 and 2; for 0 and 3 both stay
                            // 0. Example: {"CommId":2,"TotalPacket":10,"CurPacket":4} gives
                            // onSendResult(2, 10, 4), and {"CommId":3} gives onSendResult(3, 0,
                            // 0). If type 1 or 2 lacks a count, getInt throws and the catch below
                            // sends the JSON to onSendCustomParameterResult instead.
                            if (customCallbackType == 1 || customCallbackType == 2) {
                                totalPack = json.getInt("TotalPacket");
                                curPack = json.getInt("CurPacket");
                            }
                            // Logged for every CommId before the type is checked, including types
                            // that end up ignored.
                            XMLog.log(json.toString());
                            // Types 0 to 3 each forward their own number to onSendResult and then
                            // return, so onSendCustomParameterResult is not called for them. Any
                            // exception thrown by onSendResult itself is also caught below and
                            // then falls through to onSendCustomParameterResult.
                            switch (customCallbackType) {
                                case 0:
                                    customSendCallback.onSendResult(0, totalPack, curPack);
                                    XMLog.log("错误");
                                    break;
                                case 1:
                                    customSendCallback.onSendResult(1, totalPack, curPack);
                                    XMLog.log("有丢包");
                                    break;
                                case 2:
                                    customSendCallback.onSendResult(2, totalPack, curPack);
                                    XMLog.log("正常接收数据");
                                    break;
                                case 3:
                                    customSendCallback.onSendResult(3, totalPack, curPack);
                                    XMLog.log("接收所有数据完成");
                                    break;
                                default:
                                    // Any other CommId, for example 5, returns here without
                                    // notifying either the custom callback or the listener.
                                    return;
                            }
                            return;
                        }
                    }catch (Exception e){
                        // After the trace is printed, execution continues past the if, so a failed
                        // parse still delivers the JSON through onSendCustomParameterResult.
                        e.printStackTrace();
                    }
                }
                //客户自定义参数
                listener.onSendCustomParameterResult(json);
                break;

            default: break;
        }
    }

    //收到推送数据
    private void forwardPushCmd(int cmd, JSONObject json) {
        // Passes the command number and JSON through as they are; no table lookup or devtype
        // capture happens on this path.
        listener.onPushCmdRet(cmd,json);
    }

    /**
     * 收到APP发送的数据
     */
    public void callbackAPPToDev(String devId,int cmd, JSONObject json) {
        // A null devId, or one without a listed prefix, uses the general table, so these replies
        // never see the prefix-specific numbering.
        if (devId != null && matchesDevicePrefix(devId)) {
            dispatchAppToDev(cmd, json);
        } else {
            dispatchResult(cmd, json);
        }
    }

    /**
     * 收到设备发送的数据
     */
    public void callbackDevToAPP(String devId, int cmd, JSONObject json) {
        // devId is not used; every device-originated message, whatever its number, reaches
        // onPushCmdRet.
        forwardPushCmd(cmd, json);
    }

    /**
     * Passing null turns the 9999 diversion off, so later 9999 results go to
     * onSendCustomParameterResult again.
     */
    public void setOnCustomSendCallback(OnCustomSendCallback customSendCallback) {
        this.customSendCallback = customSendCallback;
    }

    /**
     * Replaces the receiver for all later dispatches, pushes included; results already delivered
     * are not replayed.
     */
    public void setStreamListener(StreamListener listener) {
        this.listener = listener;
    }
}
