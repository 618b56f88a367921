/*
 * Extends BaseStreamListener with a long list of result handlers, each taking a JSONObject and
 * each empty. Because none does anything by default, a subclass overrides only the results it
 * handles and every other result is ignored without error. The class holds no state and is
 * abstract, so it is used only through a subclass.
 */
package com.xm.sdk.interfaces.av;

import org.json.JSONObject;

public abstract class StreamListener extends BaseStreamListener {

    public void onCtrlMotorPTZProcResult(JSONObject data) { }

    public void onSetLightSwitchProcResult(JSONObject data) { }

    public void onGetLightSwitchProcResult(JSONObject data) { }

    public void onGetSDCardInformationProcResult(JSONObject data) { }

    public void onSetIRModeProcResult(JSONObject data) { }

    /**
     * The JSONObject is handed over as is; this class reads none of its keys, so an override
     * decides what the payload must contain and how to treat a missing key.
     */
    public void onSearchRecordFileListProcResult(JSONObject data) { }

    public void onStartFetchRecThumbProcResult(JSONObject data) { }

    public void onStopFetchRecThumbProcResult(JSONObject data) { }

    public void onPlayRecViewCtrlProcResult(JSONObject data) { }

    public void onPlayRecOffsetCtrlProcResult(JSONObject data) { }

    public void onDeleteRecFileOfStorageProcResult(JSONObject data) { }

    public void onGetPIRSwitchProcResult(JSONObject data) { }

    public void onSetPIRSwitchProcResult(JSONObject data) { }

    public void onGetRecModeProcResult(JSONObject data) { }

    public void onSetRecModeProcResult(JSONObject data) { }

    public void onSetRecFileLengthByTimeProcResult(JSONObject data) { }

    public void onManualRecordVideoProcResult(JSONObject data) { }

    public void onGetUpdateStatusProcResult(JSONObject data) { }

    public void onSetRecFileTimeProcResult(JSONObject data) { }

    public void onGetRecFileTimeProcResult(JSONObject data) { }

    public void onGetCorridorLightsModeProcResult(JSONObject data) { }

    public void onSetCorridorLightsModeProcResult(JSONObject data) { }

    public void onGetCorridorLightsSwitchProcResult(JSONObject data) { }

    public void onSetCorridorLightsSwitchProcResult(JSONObject data) { }

    /**
     * A subclass may call super on any of these handlers; the base call does nothing, so it is
     * harmless but adds nothing.
     */
    public void onSearchRecordDateListProcResult(JSONObject data) { }

    public void onPlayDeviceRecordVideoProcResult(JSONObject data) { }

    public void onSetSDCardRecycleFlagProcResult(JSONObject data) { }

    public void onGetSDCardRecycleFlagProcResult(JSONObject data) { }

    public void onSetDeviceSceneModeProcResult(JSONObject data) { }

    public void onGetDeviceTimeProcResult(JSONObject data) { }

    public void onSyncDevicetimeProcResult(JSONObject data) { }

    public void onSetCameraWorkModeProcResult(JSONObject data) { }

    public void onAddCameraProcResult(JSONObject data) { }

    public void onManualSnapshotProcResult(JSONObject data) { }

    public void onGetCameraStatusListProcResult(JSONObject data) { }

    public void onLockCameraProcResult(JSONObject data) { }

    public void onGetCameraLockStatusProcResult(JSONObject data) { }

    public void onGetCameraTamperAlarmProcResult(JSONObject data) { }

    public void onSetCameraTamperAlarmProcResult(JSONObject data) { }

    /**
     * Handlers named after a raw command, such as this one, are plain overridable methods like the
     * ProcResult ones and must be matched by their exact spelling, case and underscores included.
     */
    public void onxMP2P_CMD_GET_VIDEOAREAPTZ(JSONObject data) { }

    public void onCloseCameraMicProcResult(JSONObject data) { }

    public void onOpenCameraMicProcResult(JSONObject data) { }

    public void onCloseCameraSpeakerProcResult(JSONObject data) { }

    public void onOpenCameraSpeakerProcResult(JSONObject data) { }

    public void onGetOSDDisplayProcResult(JSONObject data) { }

    public void onSetOSDDisplayProcResult(JSONObject data) { }

    public void onGetCameraInfoProcResult(JSONObject data) { }

    public void onSetCameraScreenBrightnessProcResult(JSONObject data) { }

    public void onSetCameraBackgroundModeProcResult(JSONObject data) { }

    public void onGetCameraSignalProcResult(JSONObject data) { }

    public void onGetRecordFileCfgLenProcResult(JSONObject data) { }

    public void onGetCameraClarityProcResult(JSONObject data) { }

    public void onNotifyGateWayNewVersionProcResult(JSONObject data) { }

    public void onUpdateQuickReplyListProcResult(JSONObject data) { }

    public void onPlayQuickReplyProcResult(JSONObject data) { }

    public void onUploadDeviceLogProcResult(JSONObject data) { }

    /**
     * These two have no ProcResult suffix, and others below end in ProResult or just Result, so
     * copy each name exactly when overriding.
     */
    public void onGetCameraVideoMode(JSONObject data) { }

    public void onSetCameraVideoMode(JSONObject data) { }

    public void onFormatSDCardProcResult(JSONObject data) { }

    public void onOptionSDCardProcResult(JSONObject data) { }

    public void onGetCameraUSBStatusProcResult(JSONObject data) { }

    public void onSetCameraToneProcResult(JSONObject data) { }

    public void onGetCameraToneProcResult(JSONObject data) { }

    public void onGetArmingInfoProcResult(JSONObject data) { }

    public void onSetArmingInfoProcResult(JSONObject data) { }

    public void onSetCameraAlarmVolumeProcResult(JSONObject data) { }

    public void onSetVoiceCodeProcResult(JSONObject data) { }

    public void onSetToneLanguageProcResult(JSONObject data) { }

    public void onResetCameraParamWithChannelProcResult(JSONObject data) { }

    public void onSendCustomParameterResult(JSONObject data) { }

    public void onGetCameraBatteryProcResult(JSONObject data) { }

    public void onSetCameraVolumeProcResult(JSONObject data) { }

    public void onGetCameraVolumeProcResult(JSONObject data) { }

    /**
     * Another ProResult name; a subclass spelling it ProcResult would not override it.
     */
    public void onMqttCtrlProResult(JSONObject data) { }

    public void onGetPresButtonLedProcResult(JSONObject data) {  }

    public void onSetPresButtonLedProcResult(JSONObject data) { }

    public void onGetDeviceAudioVolProcResult(JSONObject data) { }

    public void onSetDeviceAudioVolProcResult(JSONObject data) { }

    public void onSetDeviceMicVolProcResult(JSONObject data) { }

    public void onGetDeviceConnectedSessionNumProcResult(JSONObject data) { }

    public void onSyncDeviceInfoProcResult(JSONObject data) { }

    public void onGetAlarmSoundStatusProcResult(JSONObject data) { }

    public void onSetAlarmSoundStatusProcResult(JSONObject data) { }

    public void onDebugModeProcResult(JSONObject data) { }

    public void onxMP2P_CMD_SET_VIDEOAREAPTZ(JSONObject data) { }

    public void onSetAudioRecCalFlagProcResult(JSONObject data) { }

    public void onGetAudioRecCalFlagProcResult(JSONObject data) { }

    public void onGetDSPStatusProResult(JSONObject data) { }

    public void onSetPlanAlarmSwitchProcResult(JSONObject data) { }

    public void onGetPlanAlarmSwitchProcResult(JSONObject data) { }

    public void onGetAlarmTimeProcResult(JSONObject data) { }

    public void onSetAlarmTimeProcResult(JSONObject data) { }

    public void onGetIRModeProcResult(JSONObject data) { }

    public void onGetWiFiListInfoProcResult(JSONObject data) { }

    public void onConfigWIFIProcResult(JSONObject data) { }

    public void onSetWiFiConnectStatusProcResult(JSONObject data) { }

    public void onConfigTinkleModeProcResult(JSONObject data) { }

    public void onConfigTinkleMusicProcResult(JSONObject data) { }

    public void onCleanTinkleProcResult(JSONObject data) { }

    public void onNotifyTinkleCheckVersionProcResult(JSONObject data) { }

    public void onNotifyTinkleSyncRingProcResult(JSONObject data) { }

    public void onGetArmStatusProcResult(JSONObject data) { }

    public void onSetTinkleVolumeProcResult(JSONObject data) { }

    public void onGetMirrorModeProcResult(JSONObject data) { }

    public void onSetMirrorModeProcResult(JSONObject data) { }

    public void onGetPIRSensitivityProcResult(JSONObject data) { }

    public void onSetPIRSensitivityProcResult(JSONObject data) { }

    public void onGetVideoSCATTRProcResult(JSONObject data) { }

    public void onSetVideoSCATTRProcResult(JSONObject data) { }

    public void onGetAllTimeRecordParamProcResult(JSONObject data) { }

    public void onRebootDeviceProcResult(JSONObject data) { }

    public void onGetDeviceInformationProcResult(JSONObject data) { }

    public void onFactoryDeviceProcResult(JSONObject data) { }

    /**
     * Only this pair names its parameter jsonObject; parameter names play no part in overriding,
     * so any name works in a subclass.
     */
    public void onGetMotionDetectionLevelProcResult(JSONObject jsonObject) { }

    public void onSetMotionDetectionLevelProcResult(JSONObject jsonObject) { }

    public void onSetChargeModeResult(JSONObject data) { }

    public void onSetWideDynaRangeResult(JSONObject data) { }

    public void onSetGravitySensorResult(JSONObject data) { }

    public void onSetRadarSensitivityProResult(JSONObject data) { }

    public void onSetMagnetSensorResult(JSONObject data) { }

    public void onSetPowerFreqResult(JSONObject data) { }

    public void onGetBaseStationToneProcResult(JSONObject data) { }

    public void onSetBaseStationToneProcResult(JSONObject data) { }

    public void onSetCameraAutoAnswerProcResult(JSONObject data) { }

    public void onGetCameraAutoAnswerProcResult(JSONObject data) { }

    public void onSetCameraSwitchProcResult(JSONObject data) {  }

    public void onChangeDevicePasswordProcResult(JSONObject data) {  }

    public void onGetMotionDetectParamProcResult(JSONObject data) {  }

    public void onSetMotionDetectParamProcResult(JSONObject data) {  }

    public void onGetMotionDetectStatusProcResult(JSONObject data) {  }

    /**
     * The PLANRECORDINFO get and set handlers are separate methods, so each must be overridden on
     * its own to receive its result.
     */
    public void onxMP2P_CMD_GET_PLANRECORDINFO(JSONObject data) { }

    public void onxMP2P_CMD_SET_PLANRECORDINFO(JSONObject data) { }

    public void onSetSpotlightProcResult(JSONObject data) { }

    public void onSetResolutionProcResult(JSONObject data) { }

    public void onSetVideoQualityProcResult(JSONObject data) { }

    public void onSetVideoFrameRateProcResult(JSONObject data) { }

    public void onGetVideoFrameRateProcResult(JSONObject data) { }

    public void onSetBitRateProcResult(JSONObject data) { }

    public void onClearCameraMatchInfoProcResult(JSONObject data) { }

    public void onGatewayRegisterProcResult(JSONObject data) { }

    /**
     * New handlers can be added here with an empty body without breaking existing subclasses,
     * since none of the handlers is abstract.
     */
    public void onSyncQuickVoiceResult(JSONObject data) { }

}
