/*
 * Keeps the app's local cache of account data, device lists, per-camera settings and scene modes,
 * backed by two preference stores and several MMKVUtils instances. A device-list JSON string saved
 * through saveDevicesInfo is parsed by getDeviceListLayout into hub and camera DeviceInfo objects.
 * Those objects are held in the in-memory lists and also written back one by one under
 * serial-number keys, with new-event badges raised along the way. Login data moves through
 * saveUserInfo, which sets the current user id, and getUserInfo, which reads that user's JSON
 * back. Most other methods are paired save/get wrappers around a fixed key.
 */
package com.xm.adorcam.utils.cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xm.adorcam.MyApplication;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.entity.resp.CameraCustomWork;
import com.xm.adorcam.entity.resp.RespCameraCodec;
import com.xm.adorcam.entity.resp.RespCameraInfo;
import com.xm.adorcam.entity.resp.RespDeviceInfo;
import com.xm.adorcam.entity.resp.RespDeviceListPayload;
import com.xm.adorcam.entity.resp.RespLayoutInfo;
import com.xm.adorcam.entity.resp.RespOTAInfo;
import com.xm.adorcam.entity.resp.scene.RespScene;
import com.xm.adorcam.entity.resp.scene.RespSceneState;
import com.xm.adorcam.entity.resp.share.RespShareList;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton; all state lives in one instance shared across the app, and the two user fields are
 * static as well.
 */
public class DataCacheUtil {
    /**
     * Main preference store; cleanData wipes it, and getLayoutIndex also wipes it when the cached
     * device list fails to parse.
     */
    private SharedPreferencesUtils aCache;
    /**
     * Preference store opened with the name "final". cleanData does not touch it, so the
     * remembered login emails survive a data wipe.
     */
    private SharedPreferencesUtils finalCache;
    /**
     * Top-level entries for the device page: hubs plus standalone cameras. Each rebuild replaces
     * the list with a new one, so references handed out earlier keep the old contents.
     */
    private List<DeviceInfo> homeBaseList = new ArrayList<>();
    /**
     * Every camera, whether it sits under a hub or stands alone, rebuilt together with
     * homeBaseList.
     */
    private List<DeviceInfo> cameraList = new ArrayList<>();
    /**
     * Static so that the id set by saveUserInfo is seen by later getUserInfo calls; when null it
     * is reloaded from the "currentId" key.
     */
    private static String currentUserId;
    /**
     * One shared object that getUserInfo fills in place and returns on every call.
     */
    private static com.xm.adorcam.entity.UserInfo userInfo;

    /**
     * The holder class is loaded on the first call, and the JVM's class-initialisation rules make
     * that creation happen once even across threads.
     */
    public static DataCacheUtil getInstance() {
        return DataCacheUtil.SingletonHolder.instance;
    }


    private static class SingletonHolder {
        private static DataCacheUtil instance = new DataCacheUtil();
    }

    /**
     * Reads MyApplication's context, so the application must be set up before the first
     * getInstance call.
     */
    private DataCacheUtil() {
        aCache = new SharedPreferencesUtils(MyApplication.getAppContext());
        finalCache = new SharedPreferencesUtils(MyApplication.getAppContext(), "final");
    }


    /**
     * Stores the raw response and at once rebuilds homeBaseList and cameraList from it, so the
     * lists reflect the new data before the method returns.
     */
    public synchronized void saveDevicesInfo(String deviceListJson) {
        aCache.saveString("device_list", deviceListJson);
        getAllDeviceList();
    }

    /**
     * Merges the JSON email list with any entries in the two separator-joined keys. When old
     * entries exist, those keys are blanked and the merged list is written back with isClearOld
     * true. So the migration happens once: on the next call the old keys are empty and nothing is
     * rewritten. Example: JSON ["a"] plus old "b" gives ["a","b"].
     */
    public List<String> getUserEmail() {
        List<String> list = new ArrayList<>();
        String client = finalCache.getString("user_email_list_key");
        if (!TextUtils.isEmpty(client)) {
            // Gson can return null for some inputs, such as an all-whitespace string, which would
            // break the contains call below.
            list = new Gson().fromJson(client, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        List<String> oldList = getOldUserEmail();
        AppLog.log("oldList = " + oldList);
        if (oldList != null && oldList.size() > 0) {
            for (String email : oldList) {
                // Skips emails already in the JSON list, so merging twice adds no duplicates.
                if (!list.contains(email)) {
                    list.add(email);
                }
            }
            finalCache.saveString("email_lists", "");
            finalCache.saveString("email_list", "");
            String newListStr = new Gson().toJson(list);
            AppLog.log("oldList clear newListStr = " + newListStr);
            saveUserEmail(newListStr, true);
        }
        return list;
    }

    /**
     * Reads "email_lists" and falls back to "email_list" only when the first is empty. The value
     * is split on a fixed separator and empty pieces are dropped, so a string like "a<sep><sep>b"
     * yields [a, b].
     */
    private List<String> getOldUserEmail() {
        List<String> list = new ArrayList<>();
        String listStr = finalCache.getString("email_lists");
        if (TextUtils.isEmpty(listStr)) {
            listStr = finalCache.getString("email_list");
        }
        AppLog.log(listStr);
        if (listStr != null) {
            String[] arr;
            arr = listStr.split("_adorcam_");
            int i = 0, len = arr.length;
            for (; i < len; i++) {
                if (!TextUtils.isEmpty(arr[i])) {
                    list.add(arr[i]);
                }
            }
        }
        return list;
    }

    /**
     * With isClearOld true the argument is a whole JSON list and replaces the stored one as is.
     * Otherwise the argument is a single email: it is moved to the front, or added once, so the
     * most recent login comes first. Example: [a, b] plus b gives [b, a].
     */
    public void saveUserEmail(String newListStr, boolean isClearOld) {
        // remove duplicate
        if (isClearOld) {
            finalCache.saveString("user_email_list_key", newListStr);
            return;
        }
        // getUserEmail may itself rewrite the stored list during the one-time migration before
        // this method writes it again.
        List<String> oldList = getUserEmail();
        if (oldList.size() > 0) {
            oldList.remove(newListStr);
            oldList.add(0, newListStr);
        } else {
            oldList.add(newListStr);
        }
        finalCache.saveString("user_email_list_key", new Gson().toJson(oldList));
    }


    /**
     * Does nothing unless the text contains "user_id". The "payload" object is stored under the
     * user id as its own key, and that id becomes the current one, which getUserInfo later uses. A
     * JSON error is only printed and leaves earlier values in place.
     */
    public void saveUserInfo(String jsonString) {
        AppLog.log("jsonString = " + jsonString);
        try {
            if (jsonString.contains("user_id")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONObject payload = jsonObject.getJSONObject("payload");
                currentUserId = payload.getString("user_id");
                aCache.saveString(currentUserId, payload.toString());
                aCache.saveString("currentId", currentUserId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the current user's payload JSON into the shared userInfo and mirrors name, id and
     * avatar time into their own keys. Fields that are absent or null in the JSON keep whatever
     * value the shared object already held. On a parse error the partly filled object is still
     * returned.
     */
    public com.xm.adorcam.entity.UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = new com.xm.adorcam.entity.UserInfo();
        }
        // After a restart the static id is null, so it is taken from the value saveUserInfo
        // persisted.
        if (currentUserId == null) {
            currentUserId = aCache.getString("currentId");
        }
        String jsonStr = aCache.getString(currentUserId);
        AppLog.log(jsonStr);
        if (jsonStr != null && !jsonStr.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (!jsonObject.isNull("nice_name")) {
                    String userName = jsonObject.getString("nice_name");
                    userInfo.setUserName(userName);
                    setUserName(userName);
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
                return userInfo;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppLog.log("userInfo = " + userInfo);
        return userInfo;

    }

    public void setUserName(String userName) {
        aCache.saveString("cache_user_name", userName);
    }

    public String getUserName() {
        return aCache.getString("cache_user_name");
    }

    public void setUserId(String userId) {
        // The user id is stored under the "cache_user_email" key; getUserId reads the same key.
        aCache.saveString("cache_user_email", userId);
    }

    public String getUserId() {
        return aCache.getString("cache_user_email");
    }

    public void setAvatarTime(long time) {
        AppLog.log("time = " + time);
        aCache.saveLong("cache_avatar_time", time);
    }

    public long getAvatarTime() {
        long avatarTime = aCache.getLong("cache_avatar_time");
        AppLog.log("avatarTime = " + avatarTime);
        return avatarTime;
    }

    /**
     * A null codec is ignored, so an earlier stored codec for the model stays in place.
     */
    public void saveModelCodec(String modelName, RespCameraCodec codec) {
        if (codec != null) {
            aCache.saveObject(modelName + "codec", codec);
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

    /**
     * When nothing is stored for the model, a default is returned instead of null: AAC-LC audio at
     * 8000 Hz with one channel, and H.264 video. The default is not saved.
     */
    public RespCameraCodec getModelCodec(String modelName) {
        RespCameraCodec codec = aCache.getObject(modelName + "codec", RespCameraCodec.class);
        if (codec == null) {
            codec = new RespCameraCodec();
            codec.setAudio_codec("AAC-LC");
            codec.setSample_rate(8000);
            codec.setChannel_count(1);
            codec.setVideo_codec("H.264");
        }
        return codec;
    }

    /**
     * Returns only the payload of the cached Result, or null when nothing is cached. A non-empty
     * string that is not valid JSON throws from Gson rather than returning null.
     */
    public RespDeviceListPayload getDevicesInfo() {
        Gson gson = new Gson();
        String cache = aCache.getString("device_list");
        AppLog.log("getDevicesInfo-->" + cache);
        if (cache != null && !cache.isEmpty()) {
            Result<RespDeviceListPayload> result = gson.fromJson(cache, new TypeToken<Result<RespDeviceListPayload>>() {
            }.getType());
            return result.getPayload();
        }
        return null;
    }

    /**
     * Unlike getDevicesInfo, there is no empty check here, and the whole Result wrapper is
     * returned.
     */
    public Result<RespDeviceListPayload> getRespDeviceList() {
        Gson gson = new Gson();
        String cache = aCache.getString("device_list");
        return gson.fromJson(cache, new TypeToken<Result<RespDeviceListPayload>>() {
        }.getType());
    }

    /**
     * Parses info as a Result and returns its payload, or null for null or empty input. fileName
     * plays no part in the result.
     */
    public static RespOTAInfo saveDeviceVersion(String fileName, String info) {
        Gson gson = new Gson();

        if (info != null && !info.isEmpty()) {
            Result<RespOTAInfo> result = gson.fromJson(info, new TypeToken<Result<RespOTAInfo>>() {
            }.getType());
            return result.getPayload();
        }
        return null;
    }

    /**
     * Clears only aCache; finalCache and the MMKVUtils stores are left as they are.
     */
    public void cleanData() {
        aCache.clearAll();
    }

    /**
     * The raw string is stored only after Gson has parsed it, so input that fails to parse throws
     * before anything is written.
     */
    public RespShareList saveShareList(String dataStr) {
        Gson gson = new Gson();
        if (dataStr != null && !dataStr.isEmpty()) {
            Result<RespShareList> result = gson.fromJson(dataStr, new TypeToken<Result<RespShareList>>() {
            }.getType());
            aCache.saveString("cache_share_list", dataStr);
            return result.getPayload();
        }
        return null;
    }

    public RespShareList getShareList() {
        Gson gson = new Gson();
        String dataStr = aCache.getString("cache_share_list");
        if (dataStr != null && !dataStr.isEmpty()) {
            Result<RespShareList> result = gson.fromJson(dataStr, new TypeToken<Result<RespShareList>>() {
            }.getType());
            return result.getPayload();
        }
        return null;
    }

    /**
     * Values are stored as strings, for example 1920 as "1920", and read back with
     * Integer.valueOf.
     */
    public void setDeviceWidth(String modelName, int value) {
        aCache.saveString(modelName + "_width", value + "");
    }

    public void setDeviceHeight(String modelName, int value) {
        aCache.saveString(modelName + "_height", value + "");
    }

    /**
     * Returns 0 both when nothing is stored and when the stored text is not an integer, so callers
     * cannot tell 0 from missing.
     */
    public int getDeviceWidth(String modelName) {
        String value = aCache.getString(modelName + "_width");
        if (value == null) {
            return 0;
        }
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            AppLog.log(e.toString());
        }
        return 0;
    }

    public int getDeviceHeight(String modelName) {
        String value = aCache.getString(modelName + "_height");
        if (value == null) {
            return 0;
        }
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            AppLog.log(e.toString());
        }
        return 0;
    }

    /**
     * Returns the layout entries sorted by ascending index, for example 3,1,2 becomes 1,2,3. It
     * returns an empty list when the payload has no layout, and null when nothing is cached or the
     * cache is empty. On any parse error the whole aCache is cleared, including user and device
     * keys, and null is returned.
     */
    public synchronized List<RespLayoutInfo> getLayoutIndex() {

        Gson gson = new Gson();
        List<RespLayoutInfo> tempList = new ArrayList<>();
        String cache = aCache.getString("device_list");
        if (cache == null) {
            return null;
        }
        if (!cache.isEmpty()) {
            try {
                Result<RespDeviceListPayload> result = gson.fromJson(cache, new TypeToken<Result<RespDeviceListPayload>>() {
                }.getType());
                RespDeviceListPayload payload = result.getPayload();
                tempList = payload.getLayout();
                if (tempList != null) {
                    Collections.sort(tempList, new Comparator<RespLayoutInfo>() {
                        @Override
                        public int compare(RespLayoutInfo o1, RespLayoutInfo o2) {
                            // The comparator maps the difference to its sign instead of returning
                            // it, because compare must return an int.
                            long n = o1.getIndex() - o2.getIndex();
                            return n > 0 ? 1 : (n < 0 ? -1 : 0);
                        }
                    });
                } else {
                    tempList = new ArrayList<>();
                }
            } catch (Exception e) {
                AppLog.log(e.toString());
                aCache.clearAll();
                return null;
            }
        } else {
            return null;
        }
        return tempList;

    }

    /**
     * Keeps top-level entries with share level 1 that have child items. A standalone camera always
     * has itself as its item, while a hub qualifies only when it was built with at least one
     * camera.
     */
    public List<DeviceInfo> getDeviceInfoAdminList() {
        List<DeviceInfo> temp = new ArrayList<>();
        if (homeBaseList != null && homeBaseList.size() > 0) {
            for (DeviceInfo deviceInfo : homeBaseList) {
                if (deviceInfo.getShareLevel() == 1 && deviceInfo.getDeviceItems() != null) {
                    temp.add(deviceInfo);
                }
            }
        }
        return temp;
    }


    /**
     * Builds the map of serial number to DeviceInfo; saveDevicesInfo ignores the returned map and
     * relies on the list fields being rebuilt.
     */
    private HashMap<String, DeviceInfo> getAllDeviceList() {
        return getDeviceListLayout();
    }

    /**
     * Rebuilds both lists from the cached device list. Type 1 becomes a hub entry holding its
     * cameras, and type 2 becomes one top-level entry per camera with that camera as its only
     * item. Each DeviceInfo is saved under its serial. Other device types are skipped, and a null
     * payload or a total of 0 leaves both lists empty.
     */
    private synchronized HashMap<String, DeviceInfo> getDeviceListLayout() {

        HashMap<String, DeviceInfo> map = new HashMap<>();
        DeviceInfo baseInfo;

        // Fresh lists are made rather than cleared, so a caller still iterating an earlier list is
        // not disturbed.
        homeBaseList = new ArrayList<>();
        cameraList = new ArrayList<>();

        List<DeviceInfo> mList = null;
        RespDeviceListPayload payload = getDevicesInfo();
        if (payload != null) {

            // The loop trusts getTotal: a positive total with a null device_list would throw here.
            if (payload.getTotal() > 0) {
                List<RespDeviceInfo> device_list = payload.getDevice_list();
                for (RespDeviceInfo respDevice : device_list) {
                    if (respDevice.getDevice_type() == 1) {
                        baseInfo = createHomeBaseDevice(respDevice);
                        // A hub with no cameras is still added, but without device items, which
                        // keeps it out of getDeviceInfoAdminList.
                        if (respDevice.getCamera_total() > 0) {
                            mList = new ArrayList<>();
                            List<RespCameraInfo> list = respDevice.getCamera_list();
                            for (RespCameraInfo respCamera : list) {
                                DeviceInfo deviceInfo = createCameraDevice(respDevice, respCamera);

                                // The stored count defaults to 0, so on first sight any camera
                                // with events raises the badge. Example: stored 0, server 5, so 5
                                // is stored, the "tab_badge" flag is set and one "new_event" post
                                // goes out per changed camera.
                                int event_num = MMKVUtils.getNewEventNumInstant().getInt(respCamera.getCamera_sn(), 0);
                                if (event_num != respCamera.getEvent_num()) {
                                    MMKVUtils.getNewEventNumInstant().encode(respCamera.getCamera_sn(), respCamera.getEvent_num());
                                    MMKVUtils.getNewEventNumInstant().encode("tab_badge", true);
                                    EventBus.getDefault().post(ABusBase.newInstance("new_event"));
                                }

                                DBUtils.getInstance().saveModelCodec(respCamera.getCamera_sn(), respCamera.getCamera_codec());
                                map.put(respCamera.getCamera_sn(), deviceInfo);
                                // The camera is saved before the hub, and both go under
                                // "<serial>_device_info", so getDeviceInfo can find each one
                                // without rebuilding the lists.
                                saveDeviceInfo(respCamera.getCamera_sn(), deviceInfo);
                                mList.add(deviceInfo);
                                cameraList.add(deviceInfo);
                            }

                            if (mList.size() > 0) {
                                baseInfo.setDeviceItems(mList);
                            }
                        }
                        homeBaseList.add(baseInfo);
                        map.put(respDevice.getDevice_sn(), baseInfo);
                        saveDeviceInfo(respDevice.getDevice_sn(), baseInfo);
                    } else if (respDevice.getDevice_type() == 2) {
                        if (respDevice.getCamera_total() > 0) {
                            List<RespCameraInfo> list = respDevice.getCamera_list();
                            for (RespCameraInfo respCamera : list) {
                                DeviceInfo deviceInfo = createCameraDevice(respDevice, respCamera);
                                // Only standalone cameras receive the parent's tinkle list;
                                // cameras under a hub do not.
                                deviceInfo.setTinkle_list(respDevice.getTinkle_list());
                                int event_num = MMKVUtils.getNewEventNumInstant().getInt(respCamera.getCamera_sn(), 0);
                                if (event_num != respCamera.getEvent_num()) {
                                    MMKVUtils.getNewEventNumInstant().encode(respCamera.getCamera_sn(), respCamera.getEvent_num());
                                    MMKVUtils.getNewEventNumInstant().encode("tab_badge", true);
                                    EventBus.getDefault().post(ABusBase.newInstance("new_event"));
                                }
                                DBUtils.getInstance().saveModelCodec(respCamera.getCamera_sn(), respCamera.getCamera_codec());
                                map.put(respCamera.getCamera_sn(), deviceInfo);
                                // A new single-item list is made per camera, so a parent with two
                                // cameras gives two top-level entries that share nothing.
                                mList = new ArrayList<>();
                                mList.add(deviceInfo);
                                deviceInfo.setDeviceItems(mList);
                                saveDeviceInfo(respCamera.getCamera_sn(), deviceInfo);
                                cameraList.add(deviceInfo);
                                homeBaseList.add(deviceInfo);
                            }

                        }
                    }
                }
            }
        }

        printLog();
        return map;
    }


    /**
     * Copies only hub-level fields; the camera fields of DeviceInfo stay at their defaults.
     */
    private DeviceInfo createHomeBaseDevice(RespDeviceInfo device) {
        DeviceInfo baseInfo = new DeviceInfo();
        baseInfo.setDeviceSn(device.getDevice_sn());
        baseInfo.setName(device.getDevice_name());
        baseInfo.setDeviceDid(device.getDevice_did());
        baseInfo.setServiceString(device.getService_string());
        baseInfo.setDeviceType(device.getDevice_type());
        baseInfo.setP2pPassword(device.getP2p_password());
        baseInfo.setShareLevel(device.getShare_level());
        baseInfo.setCardState(device.getCard_state());
        baseInfo.setDeviceModel(device.getDevice_model());
        baseInfo.setNetworkType(device.getNetwork_type());
        baseInfo.setIpAddr(device.getIp_addr());
        baseInfo.setMacAddr(device.getMac_addr());
        baseInfo.setCurSsid(device.getCur_ssid());
        baseInfo.setZone(device.getZone());
        baseInfo.setCountries(device.getCountries());
        baseInfo.setTimeFormat(device.getTime_format());
        baseInfo.setProtectedTime(device.getProtected_time());
        baseInfo.setMotionsNum(device.getMotions_num());
        baseInfo.setCardUsed(device.getCard_used());
        baseInfo.setCardFree(device.getCard_free());
        baseInfo.setCardTotal(device.getCard_total());
        baseInfo.setUpdateStatus(device.getUpdate_status());
        baseInfo.setCloud_status(device.getCloud_status());
        return baseInfo;
    }

    /**
     * Builds a camera entry with device type forced to 2, whatever the parent's type. Camera
     * fields come from camera, and network, card, share and update fields come from the parent.
     */
    private DeviceInfo createCameraDevice(RespDeviceInfo respDeviceInfo, RespCameraInfo camera) {

        AppLog.log(camera.getCamera_name() + "   === " + camera.getOnline_status());
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setOnline_status(camera.getOnline_status());
        deviceInfo.setDeviceType(2);
        deviceInfo.setCameraType(camera.getCamera_type());
        deviceInfo.setDeviceModel(camera.getCamera_model());
        deviceInfo.setName(camera.getCamera_name());
        deviceInfo.setDeviceSn(camera.getCamera_sn());
        deviceInfo.setBattery(camera.getBattery());
        deviceInfo.setWifi(camera.getWifi_signal());
        deviceInfo.setUsbStatus(camera.getUsb_status());
        deviceInfo.setEventNum(camera.getEvent_num());
        deviceInfo.setCameraChannel(camera.getCamera_channel());
        deviceInfo.setSpeakerAlarmVol(camera.getSpeaker_alarm_vol());
        deviceInfo.setSpeakerVol(camera.getSpeaker_vol());
        deviceInfo.setMicState(camera.getMic_state());
        deviceInfo.setSpeakerState(camera.getSpeaker_state());
        deviceInfo.setWorkMode(camera.getWork_mode());
        deviceInfo.setClipLength(camera.getClip_length());
        deviceInfo.setReTrigger(camera.getRe_trigger());
        deviceInfo.setPirSen(camera.getPir_sen());
        deviceInfo.setPirState(camera.getPir_state());
        deviceInfo.setOsdLogo(camera.getOsd_logo());
        deviceInfo.setCameraOn(camera.getCamera_on());
        deviceInfo.setVisionState(camera.getVision_state());
        deviceInfo.setVideoQuality(camera.getVideo_quality());
        deviceInfo.setSnoozedState(camera.getSnoozed_state());
        deviceInfo.setRadarSen(camera.getRadar_sen());
        deviceInfo.setRadarStatus(camera.getRadar_status());
        deviceInfo.setTamperState(camera.getTamper_state());
        deviceInfo.setVideoFlip(camera.getMirror_mode());
        deviceInfo.setChargeMode(camera.getCharge_mode());
        deviceInfo.setCloud_status(camera.getCloud_status());
        // Motion is derived rather than copied: pir_state 0 gives 0, and any other value, negative
        // included, gives 1.
        if (camera.getPir_state() == 0) {
            deviceInfo.setMotion(0);
        } else {
            deviceInfo.setMotion(1);
        }
        deviceInfo.setSnoozed(camera.getSnoozed_state());
        deviceInfo.setSnoozedStart(camera.getSnoozed_start());
        deviceInfo.setSnoozedEnd(camera.getSnoozed_end());
        deviceInfo.setSceneMode(camera.getScene_mode());
        deviceInfo.setPushState(camera.getPush_state());
        deviceInfo.setRecordState(camera.getRecord_state());
        deviceInfo.setSpotlightBri(camera.getSpotlight_bri());
        // Card state is taken from the parent only for a standalone camera; under a hub it keeps
        // its default.
        if (respDeviceInfo.getDevice_type() == 2) {
            deviceInfo.setCardState(respDeviceInfo.getCard_state());
        }


        deviceInfo.setUpdateStatus(respDeviceInfo.getUpdate_status());
        deviceInfo.setDeviceDid(respDeviceInfo.getDevice_did());
        deviceInfo.setServiceString(respDeviceInfo.getService_string());
        deviceInfo.setShareLevel(respDeviceInfo.getShare_level());

        deviceInfo.setNetworkType(respDeviceInfo.getNetwork_type());
        deviceInfo.setP2pPassword(respDeviceInfo.getP2p_password());
        deviceInfo.setIpAddr(respDeviceInfo.getIp_addr());

        deviceInfo.setMacAddr(respDeviceInfo.getMac_addr());
        deviceInfo.setCurSsid(respDeviceInfo.getCur_ssid());
        deviceInfo.setZone(respDeviceInfo.getZone());
        deviceInfo.setCountries(respDeviceInfo.getCountries());

        deviceInfo.setTimeFormat(respDeviceInfo.getTime_format());
        deviceInfo.setProtectedTime(respDeviceInfo.getProtected_time());
        deviceInfo.setMotionsNum(respDeviceInfo.getMotions_num());
        deviceInfo.setCardUsed(respDeviceInfo.getCard_used());
        deviceInfo.setCardFree(respDeviceInfo.getCard_free());
        deviceInfo.setCardTotal(respDeviceInfo.getCard_total());

        deviceInfo.setWdrStatus(camera.getWide_dyna_range());
        deviceInfo.setMicVol(camera.getMic_vol());
        deviceInfo.setLightStatus(camera.getLight_status());

        return deviceInfo;

    }

    private void printLog() {
        StringBuilder stringBuilder = new StringBuilder();
        if (homeBaseList != null) {
            stringBuilder.append("\nhomeBaseList size = " + homeBaseList.size());
        }
        if (cameraList != null) {
            stringBuilder.append("\ncameraList size = " + cameraList.size());
        }
        AppLog.log(stringBuilder.toString());
    }

    /**
     * Rebuilds from the cache only when the list is empty, so an account with no devices re-parses
     * the cache on every call. Because the method is synchronized, this cannot interleave with
     * saveDevicesInfo on the same instance.
     */
    public synchronized List<DeviceInfo> getHomeBaseList() {
        if (homeBaseList == null || homeBaseList.isEmpty()) {
            getDeviceListLayout();
        }
        AppLog.log("homeBaseList size = " + homeBaseList.size());
        return homeBaseList;
    }

    /**
     * Uses the same lazy rebuild as getHomeBaseList and fills both lists at once.
     */
    public synchronized List<DeviceInfo> getCameraList() {
        if (cameraList == null || cameraList.isEmpty()) {
            getDeviceListLayout();
        }
        AppLog.log("cameraList size = " + cameraList.size() + " | " + this);
        return cameraList;
    }

    public void saveReqHeaderToken(String headerToken) {
        MMKVUtils.getUserInstant().encode("header_token", headerToken);
    }

    public void saveRequestServerUrl(String url) {
        MMKVUtils.getUserInstant().encode("request_url", url);
    }

    /**
     * Gives "" rather than null when no URL is stored.
     */
    public String getRequestServerUrl() {
        return MMKVUtils.getUserInstant().decodeString("request_url", "");
    }

    public void removeRequestServerUrl() {
        MMKVUtils.getUserInstant().remove("request_url");
    }

    /**
     * The email itself is the key, so each email maps to one stored value, and a new save
     * overwrites the last one.
     */
    public void saveEmailAndPsw(String email, String psw) {
        MMKVUtils.getUserInstant().encode(email, psw);
    }

    public String getUserPsw(String email) {
        return MMKVUtils.getUserInstant().decodeString(email, "");
    }


    public void removeHeaderToken() {
        MMKVUtils.getUserInstant().remove("header_token");
    }

    /**
     * Gives null when no token is stored, unlike getRequestServerUrl, which gives "".
     */
    public String getReqHeaderToken() {
        return MMKVUtils.getUserInstant().getString("header_token", null);
    }

    /**
     * Uses the same "<serial>_device_info" key for hubs and cameras; serial numbers are assumed
     * not to collide.
     */
    public void saveDeviceInfo(String deviceSn, DeviceInfo deviceInfo) {
        aCache.saveObject(deviceSn + "_device_info", deviceInfo);
    }

    public DeviceInfo getDeviceInfo(String deviceSn) {
        return aCache.getObject(deviceSn + "_device_info", DeviceInfo.class);
    }


    public void saveScenMode(String sceneMode, boolean is_post) {
    }

    /**
     * The raw string is stored before the empty check, so an empty string still replaces the saved
     * state before null is returned. Each scene's mode is also written as an int under
     * "scene_mode" plus the camera serial.
     */
    public RespSceneState saveScenMode(String sceneMode) {
        AppLog.log("sceneMode = " + sceneMode);
        MMKVUtils.getSceneMode().encode("scene_mode", sceneMode);
        if (sceneMode.isEmpty()) return null;
        Result<RespSceneState> result = new Gson().fromJson(sceneMode, new TypeToken<Result<RespSceneState>>() {
        }.getType());
        RespSceneState payload = result.getPayload();
        List<RespScene> scene_list = payload.getScene_list();
        if (scene_list != null) {
            for (RespScene respScene : scene_list) {
                String mode_key = "scene_mode" + respScene.getCamera_sn();
                AppLog.log("sceneModeKey = " + mode_key + " | mode = " + respScene.getScene_mode());
                MMKVUtils.getSceneMode().putInt(mode_key, respScene.getScene_mode());
            }
        }
        return payload;
    }

    /**
     * Besides returning the payload, this caches each RespScene in aCache under
     * "scene_mode_<serial>". getRespScene can only find entries after this method has run at least
     * once.
     */
    public RespSceneState getScenMode() {
        String sceneMode = MMKVUtils.getSceneMode().getString("scene_mode", null);
        AppLog.log("sceneMode = " + sceneMode);
        if (sceneMode == null) return null;
        Result<RespSceneState> result = new Gson().fromJson(sceneMode, new TypeToken<Result<RespSceneState>>() {
        }.getType());
        RespSceneState payload = result.getPayload();
        List<RespScene> scene_list = payload.getScene_list();
        if (scene_list != null) {
            for (RespScene respScene : scene_list) {
                aCache.saveObject("scene_mode_" + respScene.getCamera_sn(), respScene);
            }
        }
        return payload;
    }

    /**
     * Returns whatever getScenMode last cached for the serial.
     */
    public RespScene getRespScene(String deviceSn) {
        return aCache.getObject("scene_mode_" + deviceSn, RespScene.class);
    }

    /**
     * Acts only when is_need is true and a scene state is already stored. A match is removed and
     * the new scene is appended at the end, so list order changes. With no match the list is
     * unchanged but is still saved again through saveScenMode, which also rewrites the per-camera
     * ints.
     */
    public void saveRespScene(RespScene respScene, boolean is_need) {
        String sceneMode = MMKVUtils.getSceneMode().getString("scene_mode", null);
        if (sceneMode == null) return;

        Result<RespSceneState> result = new Gson().fromJson(sceneMode, new TypeToken<Result<RespSceneState>>() {
        }.getType());
        RespSceneState payload = result.getPayload();
        if (is_need) {
            try {
                List<RespScene> scene_list = payload.getScene_list();
                for (int i = 0; i < scene_list.size(); i++) {
                    if (TextUtils.equals(scene_list.get(i).getCamera_sn(), respScene.getCamera_sn())) {
                        scene_list.remove(i);
                        scene_list.add(respScene);
                        break;
                    }

                }
                // Saves the whole Result wrapper, not just the payload, so that saveScenMode and
                // getScenMode can parse it back as Result<RespSceneState>.
                saveScenMode(new Gson().toJson(result));
                return;
            } catch (Exception e) {
                AppLog.log(e.toString());
            }

        }
    }

    /**
     * The key is the serial with "custom_mode" appended directly, with no separator, matching
     * saveCameraCustomWork.
     */
    public CameraCustomWork getCameraCustomWork(String deviceSn) {
        return aCache.getObject(deviceSn + "custom_mode", CameraCustomWork.class);
    }

    public void saveCameraCustomWork(String deviceSn, CameraCustomWork cameraCustomWork) {
        aCache.saveObject(deviceSn + "custom_mode", cameraCustomWork);
    }

    /**
     * Keyed by the email address, so each address keeps its own first-send time.
     */
    public void saveVerificationCodeFirstTime(String mail, long timeMillis) {
        MMKVUtils.getTimeInstant().encode(mail, timeMillis);
    }

    public long getVerificationCodeFirstTime(String mail) {
        return MMKVUtils.getTimeInstant().decodeLong(mail);
    }

    public void saveWifiSingle(int wifi) {
        MMKVUtils.getWifiSingle().encode("wifi_single", wifi);
    }

    public int getWifiSingle() {
        return MMKVUtils.getWifiSingle().decodeInt("wifi_single");
    }
}
