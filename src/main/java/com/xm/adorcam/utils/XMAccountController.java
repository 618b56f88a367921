/*
 * Builds each cloud request and hands it, with the caller's NetCall, to the shared OkHttpUtil
 * instance. Most paths are appended to getURL. getServerUrl is the one request that uses neither
 * the stored base nor a caller URL, so it can run before setURL has stored anything. Several
 * methods take a complete URL from the caller instead: chat, MQTT info, file transfers, logs and
 * message delete. Request bodies come from body, from a finished JSON string supplied by the
 * caller, from Gson on an entity, or, for the MQTT wake call, from org.json.
 */
package com.xm.adorcam.utils;

import com.google.gson.Gson;
import com.xm.adorcam.entity.FeedbackInfo;
import com.xm.adorcam.entity.resp.DownNetCall;
import com.xm.adorcam.entity.resp.scene.RespSceneMode;
import com.xm.adorcam.utils.cache.MMKVUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端接口: every cloud request of the app. The base URL is the host from getServerUrl plus "/v1/app";
 * setURL keeps it in the user MMKV store, and LoginActivity clears it on logout.
 */
public class XMAccountController {
    /**
     * The host that the app names. The system property cloud.host (e.g. http://127.0.0.1:PORT) points the
     * host lookup at another server.
     */
    private static final String CLOUD_HOST = "https://api.vendor.example";

    /**
     * Stores the base under request_url in the user MMKV instance; every getURL-based method reads
     * it again on each call, so a new value applies from the next request on.
     */
    public static void setURL(String url) {
        MMKVUtils.getUserInstant().encode("request_url", url);
    }

    /**
     * With nothing stored the default is the empty string, and each path below is then requested
     * with no host in front.
     */
    public static String getURL() {
        return MMKVUtils.getUserInstant().decodeString("request_url", "");
    }

    /**
     * Turns alternating key and value arguments into a JSON object string, keeping argument order
     * through LinkedHashMap. Example: body("email", "a@b", "type", 2) gives
     * {"email":"a@b","type":2}, and body() gives {}. Gson writes lists as JSON arrays and booleans
     * as true or false.
     */
    private static String body(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The i + 1 < length test stops before a key with no value, so an odd trailing argument is
        // dropped. Each key must be a String or the cast throws ClassCastException, and a repeated
        // key keeps its last value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new Gson().toJson(map);
    }

    //-----------账号-------
    public static void getServerUrl(int countryCode, OkHttpUtil.NetCall call) {
        // The cloud.host system property, when set, replaces the fixed host; the country code is
        // the only field sent.
        String url = System.getProperty("cloud.host", CLOUD_HOST) + "/v1/api/app/host";
        OkHttpUtil.getInstance().postJsonAsyn(url, body("country_code", countryCode), call);
    }

    public static void LoginUser(String email, String password, String region, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/login",
                body("email", email, "password", password, "region", region), call);
    }

    /**
     * The verify_code here pairs with forgotPasswordEmail type 1, which according to its note
     * requests the sign-up code.
     */
    public static void registerEmail(String email, String password, String nickName, String region, String verifyCode, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/register/email",
                body("email", email, "password", password, "nick_name", nickName, "region", region, "verify_code", verifyCode), call);
    }

    /**
     * type 1: code for signing up, 2: code for resetting the password.
     */
    public static void forgotPasswordEmail(String email, String language, String region, int type, OkHttpUtil.NetCall call) {
        // One path serves both flows; the int type goes out as a JSON number.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/verify/email",
                body("email", email, "language", language, "region", region, "type", type), call);
    }

    public static void resetPasswordEmail(String email, String password, String region, String language, String code, OkHttpUtil.NetCall call) {
        // Completes the reset started by forgotPasswordEmail with type 2: the received code is
        // sent as verify_code together with the new password.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/forget/password",
                body("email", email, "password", password, "region", region, "language", language, "verify_code", code), call);
    }

    public static void postLiveChat(String email, String region, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/guests/chat", body("email", email, "region", region), call);
    }

    /**
     * Fetches an absolute URL supplied by the caller, as given, without the stored base.
     */
    public static void getChatUrl(String url, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(url, call);
    }

    public static void getUserInfo(OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/user/info", call);
    }

    /**
     * Shares the /user/info path with getUserInfo but posts a JSON body instead of fetching.
     */
    public static void changeUserInfo(String nickName, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/info", body("nice_name", nickName), call);
    }

    public static void getUserAvatarUrl(OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/user/avatar", call);
    }

    public static void getUserAvatarUploadUrl(OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/user/avatar/upload", call);
    }

    /**
     * Uploads the file at filePath to a complete putUrl through putFileUpload; putLogFile uses
     * putFileAsyn instead.
     */
    public static void putAvatarFileLoad(String putUrl, String filePath, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().putFileUpload(putUrl, filePath, call);
    }

    /**
     * Saves what url returns into filePath through downFile, the same call downEventImages uses.
     */
    public static void downUserAvatar(String url, String filePath, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().downFile(url, filePath, call);
    }

    /**
     * body() with no arguments yields {}, so the logout still carries a JSON body.
     */
    public static void exitUserId(OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/logout", body(), call);
    }

    public static void getUserCheckStatus(OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/user/check/status", call);
    }

    /**
     * The old and new passwords both travel in the body, old_password first.
     */
    public static void changeUserPassowrd(String oldPassword, String newPassword, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/password",
                body("old_password", oldPassword, "new_password", newPassword), call);
    }

    /**
     * sn is appended to the query string as given; postVoiceChangePassword then sends a voice_code
     * with the new password for a serial number.
     */
    public static void getVoiceCode(String sn, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/user/voice/code?sn=" + sn, call);
    }

    public static void postVoiceChangePassword(String sn, String voiceCode, String password, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/voice/password",
                body("sn", sn, "voice_code", voiceCode, "password", password), call);
    }

    /**
     * lanBody is the reply of a camera found on the LAN (SearchLan).
     */
    public static void postLanChangerPassword(String lanBody, String password, OkHttpUtil.NetCall call) {
        // The LAN reply is sent as one string value under body, so Gson writes it as a quoted
        // string rather than as a nested object.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/lan/password", body("body", lanBody, "password", password), call);
    }

    public static void pushRegister(String registerId, String method, String packageName, OkHttpUtil.NetCall call) {
        // The method argument is sent under push_type.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/push/register",
                body("register_id", registerId, "push_type", method, "package_name", packageName), call);
    }

    //-----------设备-------
    public static void getDevList(OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/device/list", call);
    }

    /**
     * Posts a finished JSON string to any complete URL, bypassing both the stored base and body.
     */
    public static void postJsonUrl(String url, String json, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().postJsonAsyn(url, json, call);
    }

    /**
     * type 0: chime, 1: home base, 2: camera.
     */
    public static void deleteCameraSn(int type, String sn, OkHttpUtil.NetCall call) throws IOException {
        // The device is named by device_type and device_sn in the body of a deleteDateAsyn
        // request.
        OkHttpUtil.getInstance().deleteDateAsyn(getURL() + "/device/delete", body("device_type", type, "device_sn", sn), call);
    }

    /**
     * installIcon is the chosen location picture, -1 keeps the current one.
     */
    public static void changeCameraName(String sn, String name, int deviceType, int installIcon, OkHttpUtil.NetCall call) {
        // deviceType and installIcon go out as JSON numbers.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/device/name",
                body("device_sn", sn, "name", name, "device_type", deviceType, "install_icon", installIcon), call);
    }

    public static void changeHomeBaseName(String sn, String name, OkHttpUtil.NetCall call) {
        // A home base is renamed through the camera path with device_type 1 and install_icon -1,
        // matching the type list on deleteCameraSn and the keep-current value on changeCameraName.
        changeCameraName(sn, name, 1, -1, call);
    }

    public static void changeCameraSnooze(String sn, boolean snoozed, long startTime, long endTime, OkHttpUtil.NetCall call) {
        // snoozed becomes 1 or 0 in snoozed_state; the start and end times are sent as the long
        // values given, with no unit conversion here.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/device/camera/snooze",
                body("camera_sn", sn, "snoozed_state", snoozed ? 1 : 0, "snoozed_start", startTime, "snoozed_end", endTime), call);
    }

    public static void getCameraSceneMode(List<String> cameraSns, OkHttpUtil.NetCall call) {
        // Gson writes the serial numbers as a JSON array, e.g. ["A1","B2"] for two cameras.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/device/camera/scene/list", body("camera_list", cameraSns), call);
    }

    public static void saveCameraScenMode(List<String> cameraSns, RespSceneMode mode, OkHttpUtil.NetCall call) {
        // One set of five values taken from mode goes out with the whole camera_list; a null mode
        // throws NullPointerException before any request is made.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/device/camera/scene",
                body("camera_list", cameraSns, "scene_mode", mode.getScene_mode(), "record_state", mode.getRecord_state(),
                        "push_state", mode.getPush_state(), "camera_alarm_state", mode.getCamera_alarm_state(),
                        "base_alarm_state", mode.getBase_alarm_state()), call);
    }

    public static void getCameraWorkMode(String sn, OkHttpUtil.NetCall call) {
        // The read puts camera_sn in the query string, while postCameraWorkMode posts it in a JSON
        // body with clip_length and re_trigger.
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/device/camera/work_mode?camera_sn=" + sn, call);
    }

    public static void postCameraWorkMode(String sn, int clipLength, int reTrigger, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/device/camera/work_mode",
                body("camera_sn", sn, "clip_length", clipLength, "re_trigger", reTrigger), call);
    }

    public static void getSDCardInfo(String sn, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/device/sdcard?device_sn=" + sn, call);
    }

    public static Call getCameraSnVersionInfo(String sn, OkHttpUtil.NetCall call) {
        // Returns the okhttp3 Call that getDataAsyn gives back, so the caller can keep a handle on
        // the request, for example to cancel it.
        return OkHttpUtil.getInstance().getDataAsyn(getURL() + "/device/version?camera_sn=" + sn, call);
    }

    public static void getCloudStorageUrl(String sn, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/device/cloud/url?camera_sn=" + sn, call);
    }

    public static void getBindDevToken(OkHttpUtil.NetCall call) {
        // The token fetched here is what checkBindDev sends back as bind_token in the query
        // string.
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/device/bind/token", call);
    }

    public static void checkBindDev(String bindToken, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/device/bind/check?bind_token=" + bindToken, call);
    }

    public static void postP2pConnectInfo(String json, OkHttpUtil.NetCall call) {
        // Posts a JSON string built by the caller to /device/p2p/log.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/device/p2p/log", json, call);
    }

    public static void postMqttWakeDevice(String sn, OkHttpUtil.NetCall call) throws JSONException {
        // Built with org.json rather than body; JSONObject.put declares JSONException, which is
        // why this method declares it and the caller must handle it.
        JSONObject json = new JSONObject();
        json.put("device_sn", sn);
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/mqtt/wake", json, call);
    }

    public static void getMqttInfo(String url, OkHttpUtil.NetCall call) {
        // Like getChatUrl, fetches a complete URL supplied by the caller.
        OkHttpUtil.getInstance().getDataAsyn(url, call);
    }

    //-----------事件-------
    public static void getEventExistRecordDate(List<String> cameraSns, OkHttpUtil.NetCall call) throws IOException {
        // Sends the same camera_list array shape as the scene calls.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/event/date/list", body("camera_list", cameraSns), call);
    }

    /**
     * searchTime is the paging cursor: events that started before it, newest first.
     */
    public static Call getEventCameraRecordDateList(List<String> cameraSns, String eventDate, long searchTime, OkHttpUtil.NetCall call) {
        // Returns the Call as getCameraSnVersionInfo does. To page further back, the caller passes
        // a smaller searchTime, for example the start of the oldest event already shown.
        return OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/event/history/list",
                body("camera_list", cameraSns, "event_date", eventDate, "search_time", searchTime), call);
    }

    public static void deleteEventFile(String eventDate, List<Long> eventIds, OkHttpUtil.NetCall call) {
        // eventIds become a JSON array of numbers under event_list and are sent with event_date
        // through deleteDateAsyn.
        OkHttpUtil.getInstance().deleteDateAsyn(getURL() + "/event/history", body("event_date", eventDate, "event_list", eventIds), call);
    }

    public static void downEventImages(String url, String filePath, OkHttpUtil.NetCall call) {
        // Same downFile path as downUserAvatar; video goes through downFileProgress with a
        // DownNetCall instead.
        OkHttpUtil.getInstance().downFile(url, filePath, call);
    }

    public static void downEventVideo(String url, String filePath, DownNetCall call) {
        OkHttpUtil.getInstance().downFileProgress(url, filePath, call);
    }

    //-----------分享-------
    public static void getShareEvent(OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/user/share/event", call);
    }

    public static void answerShare(long shareId, boolean accept, OkHttpUtil.NetCall call) {
        // accept is a boolean, so Gson writes true or false, not the 1 or 0 that
        // changeCameraSnooze sends.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/share/answer", body("share_id", shareId, "accept", accept), call);
    }

    public static void getShareList(OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/user/share/list", call);
    }

    public static void inviteEmailDevice(String json, OkHttpUtil.NetCall call) {
        // Invite and edit take finished JSON strings from the caller, unlike deleteShareUuid,
        // which builds its body here.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/share/invite", json, call);
    }

    public static void editeShareDevice(String json, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/share/edit", json, call);
    }

    public static void deleteShareUuid(long uuid, OkHttpUtil.NetCall call) {
        // uuid goes out as a JSON number in the body of a deleteDateAsyn request.
        OkHttpUtil.getInstance().deleteDateAsyn(getURL() + "/user/share/delete", body("uuid", uuid), call);
    }

    //-----------消息-------
    public static void getMessageNum(OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/message/num", call);
    }

    /**
     * The newest count messages sent before time.
     */
    public static void getSystemMessage(long time, int count, OkHttpUtil.NetCall call) {
        // To read older messages the caller passes a time earlier than the oldest it holds; both
        // values go into the query string.
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/message/system?time=" + time + "&count=" + count, call);
    }

    public static void deleteSystemMessage(String url, String json, OkHttpUtil.NetCall call) {
        // Both the full URL and the JSON body come from the caller, so neither the stored base nor
        // body applies.
        OkHttpUtil.getInstance().deleteDateAsyn(url, json, call);
    }

    public static void getUserAnnounceList(OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/user/announce/list", call);
    }

    public static void getUserAnnounceState(OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/user/announce/state", call);
    }

    public static void getAnnounceMessage(String region, OkHttpUtil.NetCall call) {
        // region goes into the query string; getAnnounceMessageLive asks by sn instead.
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/user/announce?region=" + region, call);
    }

    public static void getAnnounceMessageLive(String sn, OkHttpUtil.NetCall call) {
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/user/announce/live?sn=" + sn, call);
    }

    /**
     * source 1: home page, 2: live view.
     */
    public static void postAnnounceMessageStatus(long announceId, int status, int source, OkHttpUtil.NetCall call) {
        // status and source are sent as JSON numbers next to announce_id.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/announce/status",
                body("announce_id", announceId, "status", status, "source", source), call);
    }

    //-----------反馈-------
    public static void getThumbUrl(int count, OkHttpUtil.NetCall call) {
        // count goes into the query string of a getDataAsyn request.
        OkHttpUtil.getInstance().getDataAsyn(getURL() + "/user/feedback/pic?count=" + count, call);
    }

    public static void postSubmit(FeedbackInfo feedbackInfo, OkHttpUtil.NetCall call) {
        // A new Gson serializes the whole feedback entity, so its field names become the JSON
        // keys.
        OkHttpUtil.getInstance().postJsonAsyn(getURL() + "/user/feedback", new Gson().toJson(feedbackInfo), call);
    }

    //-----------日志-------
    public static void postLogFileUrl(String url, String json, OkHttpUtil.NetCall call) {
        // Posts caller JSON to a complete caller URL, in the same way as postJsonUrl.
        OkHttpUtil.getInstance().postJsonAsyn(url, json, call);
    }

    public static void putLogFile(String putUrl, String filePath, OkHttpUtil.NetCall call) {
        // Uploads filePath to putUrl through putFileAsyn, not the putFileUpload used for avatars.
        OkHttpUtil.getInstance().putFileAsyn(putUrl, filePath, call);
    }
}
