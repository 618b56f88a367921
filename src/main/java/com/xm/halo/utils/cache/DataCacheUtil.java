/*
 * Caches a signed-in user's profile, the device list and per-camera settings in two key-value
 * stores (a default one and one named "final") and in several MMKV stores, and rebuilds in-memory
 * device lists from the cached list JSON. Server responses are saved as raw JSON and parsed with
 * Gson on each read, so most getters reflect the last saved string rather than a held copy.
 * saveDevicesInfo is the only path that refills homeBaseList and cameraList, so their getters
 * return empty lists until it has run in the process. Scene data is written by saveScenMode, but
 * the per-camera scene objects that getRespScene reads are written only by getScenMode.
 */
package com.xm.halo.utils.cache;

import android.text.TextUtils;

import com.blankj.utilcode.util.BusUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xm.halo.MyApplication;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.entity.UserInfo;
import com.xm.halo.entity.resp.CameraCustomWork;
import com.xm.halo.entity.resp.RespCameraCodec;
import com.xm.halo.entity.resp.RespCameraInfo;
import com.xm.halo.entity.resp.RespDeviceInfo;
import com.xm.halo.entity.resp.RespDeviceListPayload;
import com.xm.halo.entity.resp.RespLayoutInfo;
import com.xm.halo.entity.resp.RespOTAInfo;
import com.xm.halo.entity.resp.scene.RespScene;
import com.xm.halo.entity.resp.scene.RespSceneState;
import com.xm.halo.entity.resp.share.RespShareList;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataCacheUtil {
    /**
     * Static, so every getUserInfo call fills and returns the same object; keys absent from the
     * latest cached JSON keep the values set by an earlier call.
     */
    private static UserInfo userInfo;

    /**
     * Default store holding the profile JSON, device list JSON, per-device objects and sizes;
     * cleanData and a failed layout parse wipe all of it.
     */
    private SharedPreferencesUtils aCache;
    /**
     * Separate store named "final" holding the remembered login emails; cleanData clears only
     * aCache, so this list outlives that wipe.
     */
    private SharedPreferencesUtils finalCache;
    /**
     * Static memo of the id last stored by saveUserInfo, or read back from "currentId" by the
     * first getUserInfo after a restart.
     */
    private static String currentUserId;
    /**
     * Replaced with new list objects on each rebuild; holds home bases with their nested cameras,
     * plus standalone cameras as entries of their own.
     */
    private List<DeviceInfo> homeBaseList = new ArrayList<>();
    /**
     * Every camera seen in the last rebuild, whether nested under a home base or standalone.
     */
    private List<DeviceInfo> cameraList = new ArrayList<>();

    private DataCacheUtil() {
        aCache = new SharedPreferencesUtils(MyApplication.getAppContext());
        finalCache = new SharedPreferencesUtils(MyApplication.getAppContext(), "final");
    }

    /**
     * The holder class is initialised on the first getInstance call, so the single instance and
     * its stores are built lazily, with the JVM's class-initialisation locking covering concurrent
     * first calls; the application context must already be available by then.
     */
    private static class SingletonHolder {
        private static DataCacheUtil instance = new DataCacheUtil();
    }

    public static DataCacheUtil getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Saving the raw list and then rebuilding keeps the in-memory lists, per-serial DeviceInfo
     * objects and event badges in step with the stored JSON; the map returned by getAllDeviceList
     * is dropped here.
     */
    public void saveDevicesInfo(String data) {
        aCache.saveString("device_list", data);
        getAllDeviceList();
    }

    /**
     * Reads the newer "email_lists" key and falls back to the older "email_list" value. Each entry
     * is stored with the separator in front, so splitting leaves an empty first piece, which is
     * skipped; a value of separator+"a"+separator+"b" gives ["a", "b"].
     */
    public List<String> getUserEmail() {
        List<String> list = new ArrayList<>();
        String str = finalCache.getString("email_lists");
        if (TextUtils.isEmpty(str)) {
            str = finalCache.getString("email_list");
        }
        LogPrint.print_s(str);
        if (str != null) {
            String[] strs = str.split("_adorcam_");
            for (String pre : strs) {
                if (!TextUtils.isEmpty(pre)) {
                    list.add(pre);
                }
            }
        }
        return list;
    }

    /**
     * Keeps the list most-recent-first by prepending the new email and removing its earlier copy.
     * A legacy "email_list" value is given a leading separator so both stored formats share one
     * shape before editing.
     */
    public void saveUserEmail(String email) {
        String emailList = finalCache.getString("email_lists");
        if (TextUtils.isEmpty(emailList)) {
            emailList = finalCache.getString("email_list");
            if (!TextUtils.isEmpty(emailList)) {
                emailList = "_adorcam_" + emailList;
            }
        }
        LogPrint.print_s("emailList = " + emailList);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("_adorcam_").append(email);
        if (emailList != null) {
            // contains is a plain substring test, so an email that is only part of a longer stored
            // entry reaches lastIndexOf, gets -1, and is simply prepended.
            if (emailList.contains(email)) {
                String oldStr = "_adorcam_" + email;
                // Adding the separator after both the list and the search text matches only a
                // whole entry, including the last one. Saving "b" into separator+"a"+separator+"b"
                // finds index equal to the length of separator+"a"; the list becomes separator+"a"
                // and the saved result is separator+"b"+separator+"a".
                int index = (emailList + "_adorcam_").lastIndexOf(oldStr + "_adorcam_");
                // Index 0 means the email is already first, so nothing is written.
                if (index == 0) return;
                if (index > 0) {
                    // Keeps the text before the matched entry and, when entries follow it, the
                    // text after it, dropping only the old copy.
                    emailList = emailList.substring(0, index) + (emailList.length() > oldStr.length() + index ? emailList.substring(index + oldStr.length()) : "");
                    LogPrint.print_s("保存过了移到第一个位置--->emailList = " + emailList);
                }
            }
            stringBuilder.append(emailList);
        }
        LogPrint.print_s("保存邮箱顺序 = " + stringBuilder);
        finalCache.saveString("email_lists", stringBuilder.toString());
    }

    public void saveUserInfo(String data) {
        try {
            // The raw-text check gates parsing, so a response without "user_id" is ignored. The
            // payload JSON is stored under the user id itself as the key, and "currentId" records
            // which key getUserInfo should read.
            if (data.contains("user_id")) {
                JSONObject jsonObject = new JSONObject(data);
                JSONObject payload = jsonObject.getJSONObject("payload");
                String userId = payload.getString("user_id");
                currentUserId = userId;
                aCache.saveString(userId, payload.toString());
                aCache.saveString("currentId", userId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        // After a restart the static id is null and is reloaded from the stored "currentId"
        // pointer.
        if (currentUserId == null) {
            currentUserId = aCache.getString("currentId");
        }
        String data = aCache.getString(currentUserId);
        LogPrint.print_s(data);
        if (data != null && !data.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // Name, id and avatar time are also mirrored into their own keys by the setters
                // below, so getUserName, getUserId and getAvatarTime work without parsing the
                // profile JSON.
                if (!jsonObject.isNull("nice_name")) {
                    String nickName = jsonObject.getString("nice_name");
                    userInfo.setUserName(nickName);
                    setUserName(nickName);
                }
                if (!jsonObject.isNull("user_id")) {
                    String userId = jsonObject.getString("user_id");
                    userInfo.setUserId(userId);
                    setUserId(userId);
                }
                if (!jsonObject.isNull("avatar_time")) {
                    long avatarTime = jsonObject.getLong("avatar_time");
                    userInfo.setAvatarTime(avatarTime);
                    setAvatarTime(avatarTime);
                }
                if (!jsonObject.isNull("uuid")) {
                    long uuid = jsonObject.getLong("uuid");
                    userInfo.setUuid(uuid);
                }
                if (!jsonObject.isNull("region")) {
                    String region = jsonObject.getString("region");
                    userInfo.setRegion(region);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return userInfo;
    }

    public void setUserName(String name) {
        aCache.saveString("cache_user_name", name);
    }

    public String getUserName() {
        return aCache.getString("cache_user_name");
    }

    /**
     * The id is stored under "cache_user_email", the same key getUserId reads.
     */
    public void setUserId(String userId) {
        aCache.saveString("cache_user_email", userId);
    }

    public String getUserId() {
        return aCache.getString("cache_user_email");
    }

    public void setAvatarTime(long avatarTime) {
        aCache.saveLong("cache_avatar_time", avatarTime);
    }

    public long getAvatarTime() {
        return aCache.getLong("cache_avatar_time");
    }


    /**
     * A null codec is not stored, so the previously saved one, or getModelCodec's default, stays
     * in effect.
     */
    public void saveModelCodec(String sn, RespCameraCodec cameraCodec) {
        if (cameraCodec != null) {
            aCache.saveObject(sn + "codec", cameraCodec);
        }
    }

    public void saveValue(String key, String value) {
        aCache.saveString(key, value);
    }

    public String getValue(String key) {
        return aCache.getString(key);
    }
    public void saveFinalValue(String key, String value) {
        finalCache.saveString(key, value);
    }

    public String getFinalValue(String key) {
        return finalCache.getString(key);
    }

    public RespCameraCodec getModelCodec(String sn) {
        // The key is the serial with "codec" appended and no separator. With nothing cached, a
        // default of AAC-LC audio at 8000 Hz on one channel with H.264 video is returned but not
        // saved.
        RespCameraCodec cameraCodec = aCache.getObject(sn + "codec", RespCameraCodec.class);
        if (cameraCodec == null) {
            cameraCodec = new RespCameraCodec();
            cameraCodec.setAudio_codec("AAC-LC");
            cameraCodec.setSample_rate(8000);
            cameraCodec.setChannel_count(1);
            cameraCodec.setVideo_codec("H.264");
        }
        return cameraCodec;
    }

    /**
     * Parses the stored list on every call; returns null when nothing or an empty string is
     * stored.
     */
    public RespDeviceListPayload getDevicesInfo() {
        Gson gson = new Gson();
        String data = aCache.getString("device_list");
        LogPrint.print_s("getDevicesInfo-->" + data);
        if (data != null && !data.isEmpty()) {
            Result<RespDeviceListPayload> result = gson.fromJson(data, new TypeToken<Result<RespDeviceListPayload>>() {
            }.getType());
            return result.getPayload();
        }
        return null;
    }

    /**
     * There is no emptiness check here; Gson returns null for a null or empty input string, so
     * callers get null when no list is stored.
     */
    public Result<RespDeviceListPayload> getRespDeviceList() {
        String list = aCache.getString("device_list");
        Gson gson = new Gson();
        Result<RespDeviceListPayload> result;
        result = gson.fromJson(list, new TypeToken<Result<RespDeviceListPayload>>() {
        }.getType());
        return result;
    }

    public static RespOTAInfo saveDeviceVersion(String deviceSn, String data) {
        Gson gson = new Gson();
        if (data != null && !data.isEmpty()) {
            Result<RespOTAInfo> result = gson.fromJson(data, new TypeToken<Result<RespOTAInfo>>() {
            }.getType());
            return result.getPayload();
        }
        return null;
    }

    public void cleanData() {
        aCache.clearAll();
    }

    /**
     * Parsing runs before saving, so a malformed response throws before the previously cached
     * share list is overwritten.
     */
    public RespShareList saveShareList(String data) {
        Gson gson = new Gson();
        if (data != null && !data.isEmpty()) {
            Result<RespShareList> result = gson.fromJson(data, new TypeToken<Result<RespShareList>>() {
            }.getType());
            aCache.saveString("cache_share_list", data);
            return result.getPayload();
        }
        return null;
    }

    public RespShareList getShareList() {
        Gson gson = new Gson();
        String data = aCache.getString("cache_share_list");
        if (data != null && !data.isEmpty()) {
            Result<RespShareList> result = gson.fromJson(data, new TypeToken<Result<RespShareList>>() {
            }.getType());
            return result.getPayload();
        }
        return null;
    }

    /**
     * Sizes are kept as text under serial+"_width" and serial+"_height".
     */
    public void setDeviceWidth(String sn, int width) {
        aCache.saveString(sn + "_width", "" + width);
    }

    public void setDeviceHeight(String sn, int height) {
        aCache.saveString(sn + "_height", "" + height);
    }

    /**
     * Returns 0 both when nothing is stored and when the stored text is not an integer.
     */
    public int getDeviceWidth(String sn) {
        String width = aCache.getString(sn + "_width");
        if (width == null) return 0;
        try {
            return Integer.valueOf(width);
        } catch (Exception e) {
            LogPrint.print_s(e.toString());
        }
        return 0;
    }

    public int getDeviceHeight(String sn) {
        String height = aCache.getString(sn + "_height");
        if (height == null) return 0;
        try {
            return Integer.valueOf(height);
        } catch (Exception e) {
            LogPrint.print_s(e.toString());
        }
        return 0;
    }

    /**
     * Three failure outcomes: no stored list clears the whole default store and returns null; an
     * empty string returns null without clearing; a parse or payload error is logged, clears the
     * store and returns null. A payload with no layout yields an empty list.
     */
    public List<RespLayoutInfo> getLayoutIndex() {
        Gson gson = new Gson();
        List<RespLayoutInfo> list = new ArrayList<>();
        String data = aCache.getString("device_list");
        if (data == null) {
            aCache.clearAll();
            return null;
        }
        if (!data.isEmpty()) {
            try {
                Result<RespDeviceListPayload> result = gson.fromJson(data, new TypeToken<Result<RespDeviceListPayload>>() {
                }.getType());
                RespDeviceListPayload payload = result.getPayload();
                List<RespLayoutInfo> layout = payload.getLayout();
                if (layout != null) {
                    // Sorts the freshly parsed list in place by ascending index.
                    Collections.sort(layout, new Comparator<RespLayoutInfo>() {
                        @Override
                        public int compare(RespLayoutInfo o1, RespLayoutInfo o2) {
                            // The difference is reduced to its sign: indexes 3 and 1 give 2, so 1,
                            // placing 3 after 1.
                            long result = o1.getIndex() - o2.getIndex();
                            return (result > 0) ? 1 : (result < 0) ? -1 : 0;
                        }
                    });
                } else {
                    layout = new ArrayList<>();
                }
                return layout;
            } catch (Exception e) {
                LogPrint.print_s(e.toString());
                aCache.clearAll();
            }
        }
        return null;
    }

    /**
     * Works from the list built by the last rebuild, keeping share level 1 entries that have child
     * items. A standalone camera lists itself as its child, so it qualifies; a home base with no
     * cameras never has setDeviceItems called during the rebuild.
     */
    public List<DeviceInfo> getDeviceInfoAdminList() {
        List<DeviceInfo> list = new ArrayList<>();
        if (homeBaseList != null && homeBaseList.size() > 0) {
            for (DeviceInfo deviceInfo : homeBaseList
            ) {
                if (deviceInfo.getShareLevel() == 1) {
                    if (deviceInfo.getDeviceItems() != null) {
                        list.add(deviceInfo);
                    }
                }
            }
        }
        return list;
    }

    private HashMap<String, DeviceInfo> getAllDeviceList() {
        return getDeviceListLayout();
    }

    /**
     * Synchronized so two rebuilds cannot interleave, since both fields are swapped for fresh
     * lists before parsing. Replacing rather than clearing means a list already returned by
     * getHomeBaseList or getCameraList keeps its old contents.
     */
    private synchronized HashMap<String, DeviceInfo> getDeviceListLayout() {
        HashMap<String, DeviceInfo> deviceListMap = new HashMap<>();
        homeBaseList = new ArrayList<>();
        cameraList = new ArrayList<>();
        RespDeviceListPayload payload = getDevicesInfo();
        // Gated on the payload's total, not the list size: a total of 0 leaves both lists empty
        // even if device_list has entries.
        if (payload != null && payload.getTotal() > 0) {
            List<RespDeviceInfo> deviceList = payload.getDevice_list();
            for (RespDeviceInfo deviceInfo : deviceList
            ) {
                // Type 1 entries become a parent holding their cameras, type 2 entries are
                // standalone cameras, and any other type is skipped.
                if (deviceInfo.getDevice_type() == 1) {//home base

                    DeviceInfo homeBase = createHomeBaseDevice(deviceInfo);
                    if (deviceInfo.getCamera_total() > 0) {
                        List<DeviceInfo> cameraDevices = new ArrayList<>();
                        for (RespCameraInfo cameraInfo : deviceInfo.getCamera_list()
                        ) {
                            DeviceInfo camera = createCameraDevice(deviceInfo, cameraInfo);
                            // The last seen event count for the serial, 0 when never seen, is
                            // compared with the server's. Any change, up or down, stores the new
                            // count, sets "tab_badge" and posts "new_event", once per changed
                            // camera; a new camera reporting 5 events triggers it on first sight,
                            // one reporting 0 does not.
                            int eventNum = MMKVUtils.getNewEventNumInstant().getInt(cameraInfo.getCamera_sn(), 0);
                            int currentEventNum = cameraInfo.getEvent_num();
                            if (eventNum != currentEventNum) {
                                MMKVUtils.getNewEventNumInstant().encode(cameraInfo.getCamera_sn(), currentEventNum);
                                MMKVUtils.getNewEventNumInstant().encode("tab_badge", true);
                                BusUtils.post("new_event");
                            }
                            DBUtils.getInstance().saveModelCodec(cameraInfo.getCamera_sn(), cameraInfo.getCamera_codec());
                            // The map and the saved per-serial objects are keyed by serial, so a
                            // repeated serial overwrites the earlier entry.
                            deviceListMap.put(cameraInfo.getCamera_sn(), camera);
                            saveDeviceInfo(cameraInfo.getCamera_sn(), camera);
                            cameraDevices.add(camera);
                            cameraList.add(camera);
                        }
                        // Items are set only when a camera was built, so a positive camera_total
                        // with an empty camera list leaves the home base without items.
                        if (cameraDevices.size() > 0) {
                            homeBase.setDeviceItems(cameraDevices);
                        }
                    }
                    // The home base is saved after its cameras are attached, so its stored object
                    // carries them.
                    homeBaseList.add(homeBase);
                    deviceListMap.put(deviceInfo.getDevice_sn(), homeBase);
                    saveDeviceInfo(deviceInfo.getDevice_sn(), homeBase);
                } else if (deviceInfo.getDevice_type() == 2) {
                    if (deviceInfo.getCamera_total() > 0) {
                        for (RespCameraInfo cameraInfo : deviceInfo.getCamera_list()
                        ) {
                            DeviceInfo camera = createCameraDevice(deviceInfo, cameraInfo);
                            int eventNum = MMKVUtils.getNewEventNumInstant().getInt(cameraInfo.getCamera_sn(), 0);
                            int currentEventNum = cameraInfo.getEvent_num();
                            if (eventNum != currentEventNum) {
                                MMKVUtils.getNewEventNumInstant().encode(cameraInfo.getCamera_sn(), currentEventNum);
                                MMKVUtils.getNewEventNumInstant().encode("tab_badge", true);
                                BusUtils.post("new_event");
                            }
                            DBUtils.getInstance().saveModelCodec(cameraInfo.getCamera_sn(), cameraInfo.getCamera_codec());
                            deviceListMap.put(cameraInfo.getCamera_sn(), camera);
                            // Each standalone camera becomes its own single child and is added to
                            // both lists, so code walking homeBaseList handles it like a home base
                            // with one camera.
                            List<DeviceInfo> cameraDevices = new ArrayList<>();
                            cameraDevices.add(camera);
                            camera.setDeviceItems(cameraDevices);
                            saveDeviceInfo(cameraInfo.getCamera_sn(), camera);
                            cameraList.add(camera);
                            homeBaseList.add(camera);
                        }
                    }
                }
            }
        }
        printLog();
        return deviceListMap;
    }

    /**
     * Copies only parent-device fields; cameras are attached by the caller.
     */
    private DeviceInfo createHomeBaseDevice(RespDeviceInfo deviceInfo) {
        DeviceInfo homeBase = new DeviceInfo();
        homeBase.setDeviceSn(deviceInfo.getDevice_sn());
        homeBase.setName(deviceInfo.getDevice_name());
        homeBase.setDeviceDid(deviceInfo.getDevice_did());
        homeBase.setServiceString(deviceInfo.getService_string());
        homeBase.setDeviceType(deviceInfo.getDevice_type());
        homeBase.setP2pPassword(deviceInfo.getP2p_password());

        homeBase.setShareLevel(deviceInfo.getShare_level());
        homeBase.setCardState(deviceInfo.getCard_state());
        homeBase.setDeviceModel(deviceInfo.getDevice_model());
        homeBase.setNetworkType(deviceInfo.getNetwork_type());

        homeBase.setIpAddr(deviceInfo.getIp_addr());
        homeBase.setMacAddr(deviceInfo.getMac_addr());
        homeBase.setCurSsid(deviceInfo.getCur_ssid());
        homeBase.setZone(deviceInfo.getZone());
        homeBase.setCountries(deviceInfo.getCountries());
        homeBase.setTimeFormat(deviceInfo.getTime_format());
        homeBase.setProtectedTime(deviceInfo.getProtected_time());
        homeBase.setMotionsNum(deviceInfo.getMotions_num());
        homeBase.setCardUsed(deviceInfo.getCard_used());
        homeBase.setCardFree(deviceInfo.getCard_free());
        homeBase.setCardTotal(deviceInfo.getCard_total());
        homeBase.setUpdateStatus(deviceInfo.getUpdate_status());
        return homeBase;
    }

    /**
     * The entry is typed 2 whatever its parent is; identity, connection, sharing, card and update
     * fields come from the parent device record and the rest from the camera record.
     */
    private DeviceInfo createCameraDevice(RespDeviceInfo deviceInfo, RespCameraInfo cameraInfo) {
        DeviceInfo camera = new DeviceInfo();
        camera.setDeviceType(2);
        camera.setCameraType(cameraInfo.getCamera_type());
        camera.setDeviceModel(cameraInfo.getCamera_model());
        camera.setName(cameraInfo.getCamera_name());
        camera.setDeviceSn(cameraInfo.getCamera_sn());
        camera.setBattery(cameraInfo.getBattery());
        camera.setWifi(cameraInfo.getWifi_signal());

        camera.setUsbStatus(cameraInfo.getUsb_status());
        camera.setEventNum(cameraInfo.getEvent_num());
        camera.setCameraChannel(cameraInfo.getCamera_channel());
        camera.setSpeakerAlarmVol(cameraInfo.getSpeaker_alarm_vol());

        camera.setSpeakerVol(cameraInfo.getSpeaker_vol());
        camera.setMicState(cameraInfo.getMic_state());
        camera.setSpeakerState(cameraInfo.getSpeaker_state());

        camera.setWorkMode(cameraInfo.getWork_mode());
        camera.setClipLength(cameraInfo.getClip_length());
        camera.setReTrigger(cameraInfo.getRe_trigger());
        camera.setPirSen(cameraInfo.getPir_sen());
        camera.setPirState(cameraInfo.getPir_state());
        camera.setOsdLogo(cameraInfo.getOsd_logo());
        camera.setCameraOn(cameraInfo.getCamera_on());
        camera.setVisionState(cameraInfo.getVision_state());
        camera.setVideoQuality(cameraInfo.getVideo_quality());
        camera.setSnoozedState(cameraInfo.getSnoozed_state());
        camera.setRadarSen(cameraInfo.getRadar_sen());
        camera.setRadarStatus(cameraInfo.getRadar_status());
        camera.setTamperState(cameraInfo.getTamper_state());
        camera.setVideoFlip(cameraInfo.getMirror_mode());

        // Any non-zero PIR state maps to motion 1; states 1 and 2 both give 1.
        if (cameraInfo.getPir_state() == 0) {
            camera.setMotion(0);
        } else {
            camera.setMotion(1);
        }

        camera.setSnoozed(cameraInfo.getSnoozed_state());
        camera.setSnoozedStart(cameraInfo.getSnoozed_start());
        camera.setSnoozedEnd(cameraInfo.getSnoozed_end());
        camera.setSceneMode(cameraInfo.getScene_mode());
        camera.setPushState(cameraInfo.getPush_state());
        camera.setRecordState(cameraInfo.getRecord_state());
        camera.setSpotlightBri(cameraInfo.getSpotlight_bri());

        // Card state is copied only for a standalone camera, while card used, free and total below
        // are copied for every camera.
        if (deviceInfo.getDevice_type() == 2) {
            camera.setCardState(deviceInfo.getCard_state());
        }
        camera.setUpdateStatus(deviceInfo.getUpdate_status());
        camera.setDeviceDid(deviceInfo.getDevice_did());
        camera.setServiceString(deviceInfo.getService_string());
        camera.setShareLevel(deviceInfo.getShare_level());
        camera.setNetworkType(deviceInfo.getNetwork_type());

        camera.setP2pPassword(deviceInfo.getP2p_password());
        camera.setIpAddr(deviceInfo.getIp_addr());
        camera.setMacAddr(deviceInfo.getMac_addr());
        camera.setCurSsid(deviceInfo.getCur_ssid());
        camera.setZone(deviceInfo.getZone());
        camera.setCountries(deviceInfo.getCountries());
        camera.setTimeFormat(deviceInfo.getTime_format());
        camera.setProtectedTime(deviceInfo.getProtected_time());
        camera.setMotionsNum(deviceInfo.getMotions_num());
        camera.setCardUsed(deviceInfo.getCard_used());
        camera.setCardFree(deviceInfo.getCard_free());
        camera.setCardTotal(deviceInfo.getCard_total());
        camera.setWdrStatus(cameraInfo.getWide_dyna_range());
        camera.setMicVol(cameraInfo.getMic_vol());
        camera.setLightStatus(cameraInfo.getLight_status());
        return camera;
    }

    private void printLog() {
        StringBuilder builder = new StringBuilder();
        if (homeBaseList != null) {
            builder.append("\n").append("homeBaseList size = ").append(homeBaseList.size());
        }
        if (cameraList != null) {
            builder.append("\n").append("cameraList size = ").append(cameraList.size());
        }
        LogPrint.print_s(builder.toString());
    }

    /**
     * Returns the live field, not a copy, holding the result of the last rebuild.
     */
    public List<DeviceInfo> getHomeBaseList() {
        LogPrint.print_s("homeBaseList size = " + homeBaseList.size());
        return homeBaseList;
    }

    public List<DeviceInfo> getCameraList() {
        LogPrint.print_s("cameraList size = " + cameraList.size() + " | " + this);
        return cameraList;
    }

    public void saveReqHeaderToken(String headerToken) {
        MMKVUtils.getUserInstant().encode("header_token", headerToken);
    }

    public void saveRequestServerUrl(String hostUrl) {
        MMKVUtils.getUserInstant().encode("request_url", hostUrl);
    }

    /**
     * Returns an empty string when no URL has been saved.
     */
    public String getRequestServerUrl() {
        return MMKVUtils.getUserInstant().decodeString("request_url", "");
    }

    public void removeRequestServerUrl() {
        MMKVUtils.getUserInstant().remove("request_url");
    }

    /**
     * The caller's name is the key itself, so it shares the user store's key space with
     * "header_token" and "request_url".
     */
    public void saveEmailAndPsw(String name, String value) {
        MMKVUtils.getUserInstant().encode(name, value);
    }

    public String getUserPsw(String name) {
        return MMKVUtils.getUserInstant().decodeString(name, "");
    }

    public void removeHeaderToken() {
        MMKVUtils.getUserInstant().remove("header_token");
    }

    /**
     * Returns null when no token has been saved, unlike getRequestServerUrl's empty-string
     * default.
     */
    public String getReqHeaderToken() {
        return MMKVUtils.getUserInstant().getString("header_token", null);
    }

    /**
     * Stored under serial+"_device_info"; every list rebuild rewrites this for each device it
     * builds.
     */
    public void saveDeviceInfo(String sn, DeviceInfo deviceInfo) {
        aCache.saveObject(sn + "_device_info", deviceInfo);
    }

    public DeviceInfo getDeviceInfo(String sn) {
        return aCache.getObject(sn + "_device_info", DeviceInfo.class);
    }

    /**
     * The raw response is stored before the emptiness check, so an empty string replaces the
     * previous scene data. Per-camera modes go under "scene_mode"+serial with no underscore, a
     * different key from the "scene_mode_"+serial objects written by getScenMode.
     */
    public RespSceneState saveScenMode(String data) {
        LogPrint.print_s("sceneMode = " + data);
        MMKVUtils.getSceneMode().encode("scene_mode", data);
        if (!data.isEmpty()) {
            Gson gson = new Gson();
            Result<RespSceneState> result = gson.fromJson(data, new TypeToken<Result<RespSceneState>>() {
            }.getType());
            RespSceneState sceneState = result.getPayload();
            List<RespScene> sceneList = sceneState.getScene_list();
            if (sceneList != null) {
                for (RespScene scene : sceneList
                ) {
                    String sceneModeKey = "scene_mode" + scene.getCamera_sn();
                    LogPrint.print_s("sceneModeKey = "+sceneModeKey+" | mode = "+scene.getScene_mode());
                    MMKVUtils.getSceneMode().putInt(sceneModeKey, scene.getScene_mode());
                }
            }
            return sceneState;
        }
        return null;
    }

    /**
     * Besides returning the parsed state, caches each scene object under "scene_mode_"+serial in
     * the default store; getRespScene reads only those keys, so it finds nothing for a camera
     * until this has run after the scene was saved.
     */
    public RespSceneState getScenMode() {
        String sceneMode = MMKVUtils.getSceneMode().getString("scene_mode", null);
        LogPrint.print_s("sceneMode = " + sceneMode);
        if (sceneMode == null) return null;
        Gson gson = new Gson();
        Result<RespSceneState> result = gson.fromJson(sceneMode, new TypeToken<Result<RespSceneState>>() {
        }.getType());
        RespSceneState sceneState = result.getPayload();
        List<RespScene> sceneList = sceneState.getScene_list();
        if (sceneList != null) {
            for (RespScene scene : sceneList
            ) {
                aCache.saveObject("scene_mode_" + scene.getCamera_sn(), scene);
            }
        }
        return sceneState;
    }

    public RespScene getRespScene(String sn) {
        return aCache.getObject("scene_mode_" + sn, RespScene.class);
    }

    /**
     * With requestScene false, nothing is written. Scenes are matched by camera sn. The first
     * match is removed and the new scene appended at the end; with no match
     * the list is rewritten unchanged. Exceptions are only logged.
     */
    public void saveRespScene(RespScene respScene, boolean requestScene) {
        // The full stored response is parsed, not just its payload, so the JSON written back keeps
        // the Result wrapper that saveScenMode and getScenMode expect.
        String sceneMode = MMKVUtils.getSceneMode().getString("scene_mode", null);
        if (sceneMode == null) return;
        Gson gson = new Gson();
        Result<RespSceneState> result = gson.fromJson(sceneMode, new TypeToken<Result<RespSceneState>>() {
        }.getType());
        RespSceneState sceneState = result.getPayload();
        if (requestScene) {
            try {
                List<RespScene> sceneList = sceneState.getScene_list();
                for (int i = 0; i < sceneList.size(); i++) {
                    RespScene scene = sceneList.get(i);
                    if (TextUtils.equals(scene.getCamera_sn(), respScene.getCamera_sn())) {
                        sceneList.remove(i);
                        sceneList.add(respScene);
                        break;
                    }
                }
                Gson gson1 = new Gson();
                // Going through saveScenMode also refreshes the per-camera mode numbers; the
                // "scene_mode_" objects in the default store change only on the next getScenMode.
                saveScenMode(gson1.toJson(result));
            } catch (Exception e) {
                LogPrint.print_s(e.toString());
            }
        }
    }

    /**
     * Keyed by serial with "custom_mode" appended and no separator, the same key
     * saveCameraCustomWork writes.
     */
    public CameraCustomWork getCameraCustomWork(String sn) {
        return aCache.getObject(sn + "custom_mode", CameraCustomWork.class);
    }

    public void saveCameraCustomWork(String sn, CameraCustomWork customWork) {
        aCache.saveObject(sn + "custom_mode", customWork);
    }

    /**
     * Stores the send time under the caller's key in the time store, read back by
     * getVerificationCodeFirstTime.
     */
    public void saveVerificationCodeFirstTime(String key, long sendTime) {
        MMKVUtils.getTimeInstant().encode(key, sendTime);
    }
    public void saveScenMode(String data, boolean run) {}

    public long getVerificationCodeFirstTime(String key) {
        return MMKVUtils.getTimeInstant().decodeLong(key);
    }

    /**
     * A single "wifi_single" key, so each call replaces the previous value.
     */
    public void saveWifiSingle(int wifiSingle) {
        MMKVUtils.getWifiSingle().encode("wifi_single", wifiSingle);
    }
    public int getWifiSingle() {
        return MMKVUtils.getWifiSingle().decodeInt("wifi_single");
    }
}
