/*
 * Every public method passes its pairs to the private build, which starts a JSONObject with the
 * shared cameraSn, adds the pairs in order and turns the result into bytes at once. cameraSn is
 * static state shared by all builders, so setCameraSn has to run before the first payload that
 * should carry the SN. Builders differ only in the keys they pass. Many take the setting before
 * the camera index, so a caller must get the argument order right.
 */
package com.xm.sdk.struct.payload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the JSON payloads of the session's commands as bytes: each carries the connected
 * camera's SN and the fields of its command (a camera index goes in "channel"). Each returns null
 * when JSONException is caught, as ChannelJsonBuilder's do.
 */
public class PayloadBuilder {
    /**
     * Shared by every payload. While it is null, JSONObject.put removes camera_sn instead of
     * writing null, so payloads built before setCameraSn carry only their own fields.
     */
    private static String cameraSn;

    /**
     * Affects only later builds, because build turns the SN into text at once and payloads already
     * built keep the SN they were made with.
     */
    public static void setCameraSn(String sn) {
        cameraSn = sn;
    }

    // the payloads carry the camera's SN alone: nothing reads the DID
    public static void setConnectDid(String did) {
    }

    // keysAndValues: key, value, key, value ...
    private static byte[] build(Object... keysAndValues) {
        try {
            // Example: with the SN set to A1, build("channel", 2) gives the bytes of
            // {"camera_sn":"A1","channel":2}.
            JSONObject json = new JSONObject();
            json.put("camera_sn", cameraSn);
            // Needs both halves of a pair, so an odd trailing key is dropped. A key that is not a
            // String throws ClassCastException, which is not caught. A key given twice, camera_sn
            // included, keeps its last value.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            // getBytes() with no charset uses the platform default, which is UTF-8 on Android.
            return json.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
            // Only JSONException is caught here; callers get null and must check for it before
            // sending.
            return null;
        }
    }

    /**
     * Used by every builder whose payload is the camera index alone; the index is written under
     * the key channel.
     */
    public static byte[] buildChannelPayload(int channel) {
        return build("channel", channel);
    }

    // ---- queries of one camera's setting: the camera index alone ----

    public static byte[] buildDeviceTimeGet() {
        // No fields of its own: the payload is camera_sn alone, or {} if no SN has been set.
        return build();
    }

    public static byte[] buildQuickVoiceSync() {
        return build();
    }

    public static byte[] buildSessionNum() {
        return build();
    }

    public static byte[] buildChannelQuery(int cameraIndex) {
        // For the same index and SN, the bytes are identical to those of each other index-only
        // builder in this section.
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildGatewayRegister(int cameraIndex) {
        // Same index-only payload as the queries around it.
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildPirSensitivityGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildPirSwitchGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildIrModeGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildMirrorGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildArmingInfo(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildArmStatus(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildMotionParamGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildLockStatus(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildFrameRate(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildCameraInfo(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildBattery(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildUsbStatus(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildAllTimeRecord(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildToneLanguage(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildLightSwitchGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildRecModeGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildCameraTone(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildAlarmSoundStatus(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildCameraVolume(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildRecycleFlagGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildVideoScatterGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildPlanRecordGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildTamperAlarm(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildCorridorSwitchGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildCorridorModeGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildAlarmTimeGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildPlanAlarmGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildMotionLevelGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildAudioRecCalGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildOsdGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildRecFileTimeGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildVideoModeGet(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildAutoAnswer(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildAudioVolume(int cameraIndex) {
        return buildChannelPayload(cameraIndex);
    }

    public static byte[] buildBaseToneGet(int channel) {
        // The same index-only payload, with the parameter named channel.
        return buildChannelPayload(channel);
    }

    public static byte[] buildGatewayVersion(int channel) {
        return buildChannelPayload(channel);
    }

    public static byte[] buildResetCamera(int channel) {
        // An action that still sends only the index, like the queries above.
        return buildChannelPayload(channel);
    }

    public static byte[] buildDeviceSync(int channel) {
        // Index-only, like buildResetCamera.
        return buildChannelPayload(channel);
    }

    // ---- settings and actions ----

    public static byte[] buildTimeSync(long time, int interval, int zone, int dst) {
        // time is a long and is written as a JSON number without conversion; interval, zone and
        // dst pass through unchecked.
        return build("time", time, "interval", interval, "zone", zone, "dst", dst);
    }

    public static byte[] buildTimeSyncWithZone(long time, int zone, String region, int timeFormat) {
        // Unlike buildTimeSync, it sends region and time_format and leaves out interval and dst; a
        // null region drops its key.
        return build("time", time, "zone", zone, "region", region, "time_format", timeFormat);
    }

    public static byte[] buildChangePassword(String userName, String random, String auth, String newPassword) {
        // All four strings go in as given; a null one drops its key instead of sending null.
        return build("username", userName, "random", random, "auth", auth, "new_password", newPassword);
    }

    public static byte[] buildClearMatchInfo(int cameraIndex, int type) {
        return build("channel", cameraIndex, "type", type);
    }

    public static byte[] buildManualRecord(int status, int cameraIndex) {
        // The arguments come as status then index, but each lands under its own key, so swapping
        // them at the call sends the index as status.
        return build("channel", cameraIndex, "status", status);
    }

    public static byte[] buildManualSnapshot(int cameraIndex, int type, int count, long time, int width, int height) {
        // Example: (0, 1, 3, t, 640, 480) writes channel 0, type 1, count 3, time t, width 640 and
        // height 480.
        return build("channel", cameraIndex, "type", type, "count", count, "time", time, "width", width, "height", height);
    }

    public static byte[] buildScreenBrightness(int brightness) {
        // No channel key: brightness is the only field besides the SN.
        return build("brightness", brightness);
    }

    public static byte[] buildIrMode(int irMode, int cameraIndex) {
        // Takes the setting first and the index second, as buildMirrorMode, buildPirSwitch and
        // buildPirSensitivity do; buildAlarmVolume and buildLightSwitchSet take the index first.
        return build("channel", cameraIndex, "ir_mode", irMode);
    }

    public static byte[] buildIrModeFull(int irMode, int cameraIndex, int startTime, int stopTime) {
        // Adds start_time and stop_time to buildIrMode's pair as plain ints, with no check that
        // one comes before the other.
        return build("channel", cameraIndex, "ir_mode", irMode, "start_time", startTime, "stop_time", stopTime);
    }

    public static byte[] buildMirrorMode(int mirrorMode, int cameraIndex) {
        return build("channel", cameraIndex, "mirror_mode", mirrorMode);
    }

    public static byte[] buildPirSwitch(int pirSwitch, int cameraIndex) {
        return build("channel", cameraIndex, "pir_switch", pirSwitch);
    }

    public static byte[] buildPirSensitivity(int pirSensitivity, int cameraIndex) {
        return build("channel", cameraIndex, "pir_sensitivity", pirSensitivity);
    }

    public static byte[] buildArmingInfoSet(int cameraIndex, int arming, JSONArray planList) {
        // planList is nested as a JSON array and turned into text at once; a null planList drops
        // plan_list.
        return build("channel", cameraIndex, "arming", arming, "plan_list", planList);
    }

    public static byte[] buildRadarSensitivity(int channel, int radarStatus, int radarSen) {
        return build("channel", channel, "radar_status", radarStatus, "radar_sen", radarSen);
    }

    public static byte[] buildAlarmVolume(int cameraIndex, int volume) {
        return build("channel", cameraIndex, "volume", volume);
    }

    public static byte[] buildLightSwitchSet(int cameraIndex, int lightSwitch) {
        return build("channel", cameraIndex, "light_switch", lightSwitch);
    }

    public static byte[] buildCameraToneSet(int tone, int cameraIndex) {
        return build("channel", cameraIndex, "tone", tone);
    }

    public static byte[] buildAlarmSound(int cameraIndex, int type, int status) {
        // Uses the same type and status keys as other builders; ctrl, volume and duration are only
        // in buildAlarmSoundSet.
        return build("channel", cameraIndex, "type", type, "status", status);
    }

    /**
     * ctrl 1 sounds the alarm for duration seconds, 0 stops it.
     */
    public static byte[] buildAlarmSoundSet(int cameraIndex, int ctrl, int volume, int duration) {
        return build("channel", cameraIndex, "ctrl", ctrl, "volume", volume, "duration", duration);
    }

    public static byte[] buildRecModeFull(int cameraIndex, int recMode, int startTime, int stopTime) {
        return build("channel", cameraIndex, "rec_mode", recMode, "start_time", startTime, "stop_time", stopTime);
    }

    public static byte[] buildAudioVolumeSet(int cameraIndex, int volume) {
        return build("channel", cameraIndex, "volume", volume);
    }

    public static byte[] buildRecLength(int cameraIndex, int recFileLength, int videoQuality) {
        // Sends video_quality next to rec_length, so one command sets both values.
        return build("channel", cameraIndex, "rec_length", recFileLength, "video_quality", videoQuality);
    }

    public static byte[] buildResolution(int videoQuality, int cameraIndex) {
        // The quality value goes under the key res, while buildVideoQuality and buildRecLength
        // write theirs as video_quality.
        return build("channel", cameraIndex, "res", videoQuality);
    }

    public static byte[] buildBitRate(int bitRate, int cameraIndex) {
        return build("channel", cameraIndex, "bitrate", bitRate);
    }

    public static byte[] buildWifiList(int cameraIndex, boolean userScan) {
        // The boolean becomes an int: true sends user_scan 1 and false sends 0.
        return build("channel", cameraIndex, "user_scan", userScan ? 1 : 0);
    }

    public static byte[] buildVideoQuality(int videoQuality, int cameraIndex) {
        return build("channel", cameraIndex, "video_quality", videoQuality);
    }

    public static byte[] buildRecycleFlagSet(int cameraIndex, int flag) {
        return build("channel", cameraIndex, "recycle_flag", flag);
    }

    public static byte[] buildVideoScatterSet(int cameraIndex, int totalScatter, int scatterState, int x, int y) {
        // Five ints map one to one onto keys; x and y pass through with no bounds check.
        return build("channel", cameraIndex, "total_scatter", totalScatter, "scatter_state", scatterState, "x", x, "y", y);
    }

    public static byte[] buildPlanRecordSet(int planRecord) {
        // Tied to no camera: plan_record is the only field.
        return build("plan_record", planRecord);
    }

    public static byte[] buildTamperSet(int cameraIndex, int status) {
        return build("channel", cameraIndex, "tamper_alarm", status);
    }

    public static byte[] buildPresButtonLed(int cameraIndex, int ledCtrl) {
        return build("channel", cameraIndex, "led_ctrl", ledCtrl);
    }

    public static byte[] buildPresButtonSet(int cameraIndex, int ledCtrl, int selectMusic) {
        return build("channel", cameraIndex, "led_ctrl", ledCtrl, "select_music", selectMusic);
    }

    public static byte[] buildSensorCtrl(int ctrl) {
        return build("ctrl", ctrl);
    }

    public static byte[] buildSensorCtrlNamed(String channelId, int ctrl) {
        // Names its target by a string channel_id instead of the int channel key that the other
        // builders use.
        return build("channel_id", channelId, "ctrl", ctrl);
    }

    public static byte[] buildGatewayVersionNotify(String version, int type, int cameraIndex) {
        // The arguments come as version, type, index and are written as channel, version, type.
        return build("channel", cameraIndex, "version", version, "type", type);
    }

    public static byte[] buildCorridorSwitch(int cameraIndex, int status) {
        return build("channel", cameraIndex, "corridor_switch", status);
    }

    public static byte[] buildCorridorMode(int cameraIndex, int mode, int auto) {
        return build("channel", cameraIndex, "corridor_mode", mode, "auto", auto);
    }

    public static byte[] buildAutoAnswerSet(int auto) {
        return build("auto_answer", auto);
    }

    public static byte[] buildAlarmTime(int newVersion, int status) {
        // new_version is an int passed through unchanged, and there is no channel key.
        return build("new_version", newVersion, "status", status);
    }

    public static byte[] buildPlanAlarm(int newVersion, int status, int planId, int enable) {
        return build("new_version", newVersion, "status", status, "plan_id", planId, "enable", enable);
    }

    public static byte[] buildMotionParamSet(int cameraIndex, int pos, int type1, int type2, int type3, int alarmSound,
                                             int recDuration, int alarmTime, int areaCount) {
        // Nine ints map one to one onto keys; since every key takes any int, a swapped argument
        // goes unnoticed.
        return build("channel", cameraIndex, "pos", pos, "type_1", type1, "type_2", type2, "type_3", type3,
                "alarm_sound", alarmSound, "rec_duration", recDuration, "alarm_time", alarmTime, "area_count", areaCount);
    }

    public static byte[] buildMotionParamJson(int cameraIndex, String sn, int alarmInterval, int alarmType, JSONArray area) {
        // Passes camera_sn again, so sn replaces the shared SN in this payload only; a null sn
        // removes camera_sn altogether.
        return build("channel", cameraIndex, "camera_sn", sn, "alarm_interval", alarmInterval, "alarm_type", alarmType, "area", area);
    }

    public static byte[] buildMotionLevelSet(int cameraIndex, int level) {
        return build("channel", cameraIndex, "motion_level", level);
    }

    public static byte[] buildAudioRecCal(int cameraIndex, int calFlag) {
        return build("channel", cameraIndex, "cal_flag", calFlag);
    }

    public static byte[] buildOsdSet(int cameraIndex, int osd) {
        return build("channel", cameraIndex, "osd", osd);
    }

    public static byte[] buildRecFileTimeSet(int cameraIndex, int seconds) {
        return build("channel", cameraIndex, "rec_file_time", seconds);
    }

    public static byte[] buildDeleteFileList(String date, List<String> files) {
        // The list is copied into a new JSONArray under file_list, in list order.
        return build("date", date, "file_list", new JSONArray(files));
    }

    public static byte[] buildDeleteFile(String date, String file) {
        return build("date", date, "file", file);
    }

    public static byte[] buildRecModeSet(int cameraIndex, int mode) {
        return build("channel", cameraIndex, "rec_mode", mode);
    }

    public static byte[] buildVideoModeSet(int mode, int cameraIndex) {
        return build("channel", cameraIndex, "video_mode", mode);
    }

    public static byte[] buildWideDyna(int status) {
        return build("wdr", status);
    }

    public static byte[] buildRecordCtrl(int cameraIndex, int alarmLevel) {
        return build("channel", cameraIndex, "alarm_level", alarmLevel);
    }

    public static byte[] buildLockCamera(int cameraIndex, int enable) {
        return build("channel", cameraIndex, "lock", enable);
    }

    public static byte[] buildVideoAreaGet(int cameraIndex, int device) {
        return build("channel", cameraIndex, "device", device);
    }

    public static byte[] buildVideoAreaSet(int cameraIndex, int device, int startX, int startY, int width, int height) {
        return build("channel", cameraIndex, "device", device, "start_x", startX, "start_y", startY, "width", width, "height", height);
    }

    public static byte[] buildThumbFetch(int id, String date, String file) {
        // id, date and file go in as given, with no check on their form.
        return build("id", id, "date", date, "file", file);
    }

    public static byte[] buildRecordOffset(int channel, int state, int offset) {
        return build("channel", channel, "state", state, "offset", offset);
    }

    public static byte[] buildSetDomain(String domain) {
        return build("domain", domain);
    }

    /**
     * ctrl on the playback that token names, e.g. 2 stops it.
     */
    public static byte[] buildPlayViewCtrl(int token, int ctrl, int recordPack) {
        // token is sent as an int, so it must match the int that identifies the playback.
        return build("token", token, "ctrl", ctrl, "record_pack", recordPack);
    }

    /**
     * Plays the recording file of day date (yyyyMMdd) from offset; length 0 plays it to the end.
     */
    public static byte[] buildPlayRecord(int length, String date, String file, int offset) {
        // The arguments come as length, date, file, offset, but the keys are written as date,
        // file, offset, length; e.g. (0, d, f, 0) sends offset 0 and length 0.
        return build("date", date, "file", file, "offset", offset, "length", length);
    }

    /**
     * Lists the recording files of day date (yyyyMMdd); the device answers in pages.
     */
    public static byte[] buildRecordFileList(int pageIndex, String date, int searchType) {
        // pageIndex passes through unchanged, so the caller must use the page base that the device
        // counts from.
        return build("search_type", searchType, "date", date, "page_index", pageIndex);
    }

    public static byte[] buildWifiConfig(String ssid, String pwd, int mode, int channel) {
        // channel is the last argument, but its key is written first; ssid and pwd are written
        // into the JSON as the plain strings given.
        return build("channel", channel, "ssid", ssid, "pwd", pwd, "mode", mode);
    }

    public static byte[] buildVideoResolution(int frameRate, int videoQuality) {
        // No channel key: frame_rate and video_quality are the only fields.
        return build("frame_rate", frameRate, "video_quality", videoQuality);
    }

    public static byte[] buildBaseTone(int channel, int tone) {
        // Takes the index first, unlike buildCameraToneSet, which takes the tone first; both write
        // the key tone.
        return build("channel", channel, "tone", tone);
    }
}
