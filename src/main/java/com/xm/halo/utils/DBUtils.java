/*
 * Gives the app one shared entry point for its stored data, as a lazily created singleton. Most
 * methods forward to DataCacheUtil's singleton: user credentials and profile, request token and
 * server URL, device lists and per-device settings, share lists, scene modes and OTA info. Two
 * methods instead keep a per-device video flip flag directly in the user-scoped MMKV store.
 * removeHeaderToken clears the token from DataCacheUtil, MMKV and the "final" ACache together.
 * Callers get the object through getInstance, since the constructor is private.
 */
package com.xm.halo.utils;

import com.xm.halo.MyApplication;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.UserInfo;
import com.xm.halo.entity.resp.CameraCustomWork;
import com.xm.halo.entity.resp.RespCameraCodec;
import com.xm.halo.entity.resp.RespLayoutInfo;
import com.xm.halo.entity.resp.RespOTAInfo;
import com.xm.halo.entity.resp.scene.RespScene;
import com.xm.halo.entity.resp.scene.RespSceneState;
import com.xm.halo.entity.resp.share.RespShareList;
import com.xm.halo.utils.cache.DataCacheUtil;
import com.xm.halo.utils.cache.MMKVUtils;

import java.util.List;

public class DBUtils {

    ACache aCache = ACache.get(MyApplication.getAppContext());
    /**
     * Cache named "final", opened once when the single DBUtils instance is built;
     * removeHeaderToken deletes its header_token entry.
     */
    ACache finalCache = ACache.get(MyApplication.getAppContext(), "final");

    private static UserInfo userInfo;

    private static String currentUserId;

    public String getUserPsw(String userName) {
        String psw = DataCacheUtil.getInstance().getUserPsw(userName);
        return psw;
    }

    /**
     * @param did 设备id
     * @param flip 翻转标志位
     */
    public void saveDeviceVideoFlip(String did, int flip) {
        // The key is built per device, so did "cam1" stores under "video_flip_key_cam1" and
        // devices never overwrite each other's flag.
        String key = "video_flip_key_" + did;
        MMKVUtils.getUserInstant().putInt(key, flip);
    }

    /**
     * @param did 设备id
     * @return 翻转标志位，默认0
     */
    public int getDeviceVideoFlip(String did) {
        String key = "video_flip_key_" + did;
        // Reads the same key that saveDeviceVideoFlip writes; a device that was never saved
        // returns 0.
        return MMKVUtils.getUserInstant().getInt(key, 0);
    }

    /**
     * Holder idiom: the JVM creates instance only when getInstance first touches this class, and
     * class initialisation runs once even across threads.
     */
    private static class SingletonHolder {
        private static DBUtils instance = new DBUtils();
    }


    private DBUtils() {

    }

    /**
     * Every call returns the same object, so the ACache handles above are opened only once per
     * process.
     */
    public static DBUtils getInstance() {
        return SingletonHolder.instance;
    }

    public void saveDevicesInfo(String reDeviceVos) {

        DataCacheUtil.getInstance().saveDevicesInfo(reDeviceVos);
    }

    public List<String> getUserEmail() {

        return DataCacheUtil.getInstance().getUserEmail();
    }

    public void saveUserEmail(String email) {

        DataCacheUtil.getInstance().saveUserEmail(email);
    }

    public void saveUserInfo(String userInfo) {
        DataCacheUtil.getInstance().saveUserInfo(userInfo);
    }

    public UserInfo getUserInfo() {
        return DataCacheUtil.getInstance().getUserInfo();
    }

    public void setUserName(String userName) {
        DataCacheUtil.getInstance().setUserName(userName);
    }

    public String getUserName() {
        return DataCacheUtil.getInstance().getUserName();
    }


    public void setUserId(String userId) {
        DataCacheUtil.getInstance().setUserId(userId);
    }

    public String getUserId() {
        return DataCacheUtil.getInstance().getUserId();
    }

    public void setAvatarTime(long time) {
        DataCacheUtil.getInstance().setAvatarTime(time);
    }

    public long getAvatarTime() {
        return DataCacheUtil.getInstance().getAvatarTime();
    }

    public void saveModelCodec(String DID, RespCameraCodec reCameraCodec) {
        DataCacheUtil.getInstance().saveModelCodec(DID, reCameraCodec);
    }

    /**
     * Generic string storage by key through DataCacheUtil; saveFinalValue and getFinalValue form a
     * separate pair with their own DataCacheUtil methods.
     */
    public void saveValue(String key, String value) {
        DataCacheUtil.getInstance().saveValue(key, value);
    }

    public String getValue(String key) {
        return DataCacheUtil.getInstance().getValue(key);
    }

    public void saveFinalValue(String key, String value) {
        DataCacheUtil.getInstance().saveFinalValue(key, value);
    }

    public String getFinalValue(String key) {
        return DataCacheUtil.getInstance().getFinalValue(key);
    }

    public RespCameraCodec getModelCodec(String DID) {
        return DataCacheUtil.getInstance().getModelCodec(DID);
    }
    
    /**
     * Static, unlike the other methods: it calls a static DataCacheUtil method and returns the
     * RespOTAInfo built for this model, so callers need no instance.
     */
    public static RespOTAInfo saveDeviceVersion(String modelName, String versionInfo) {
        return DataCacheUtil.saveDeviceVersion(modelName, versionInfo);
    }

    public void cleanData() {
        DataCacheUtil.getInstance().cleanData();
    }

    /**
     * Takes the raw share list string and returns the RespShareList that DataCacheUtil builds from
     * it, so callers get the object in the same call that stores it.
     */
    public RespShareList saveShareList(String shareListString) {

        return DataCacheUtil.getInstance().saveShareList(shareListString);
    }

    public RespShareList getShareList() {

        return DataCacheUtil.getInstance().getShareList();
    }

    public void setDeviceWidth(String deviceId, int width) {
        DataCacheUtil.getInstance().setDeviceWidth(deviceId, width);
    }

    public void setDeviceHeight(String deviceId, int height) {
        DataCacheUtil.getInstance().setDeviceHeight(deviceId, height);
    }

    public int getDeviceWidth(String deviceId) {
        return DataCacheUtil.getInstance().getDeviceWidth(deviceId);
    }

    public int getDeviceHeight(String deviceId) {
        return DataCacheUtil.getInstance().getDeviceHeight(deviceId);
    }

    public List<RespLayoutInfo> getLayoutIndex() {
        return DataCacheUtil.getInstance().getLayoutIndex();
    }

    public List<DeviceInfo> getDeviceInfoAdminList() {
        return DataCacheUtil.getInstance().getDeviceInfoAdminList();
    }

    public List<DeviceInfo> getHomeBaseList() {
        return DataCacheUtil.getInstance().getHomeBaseList();
    }

    public List<DeviceInfo> getCameraList() {
        return DataCacheUtil.getInstance().getCameraList();
    }

    public void saveReqHeaderToken(String token) {
        DataCacheUtil.getInstance().saveReqHeaderToken(token);
    }

    /**
     * Clears the token in three places: through DataCacheUtil, the "header_token" key of the user
     * MMKV store, and the same key in finalCache. Dropping any step leaves that store's copy in
     * place.
     */
    public void removeHeaderToken() {
        DataCacheUtil.getInstance().removeHeaderToken();
        MMKVUtils.getUserInstant().remove("header_token");
        finalCache.remove("header_token");
    }

    public String getReqHeaderToken() {
        return DataCacheUtil.getInstance().getReqHeaderToken();
    }

    public void saveRequestServerUrl(String url) {
        DataCacheUtil.getInstance().saveRequestServerUrl(url);
    }

    public String getRequestServerUrl() {
        return DataCacheUtil.getInstance().getRequestServerUrl();
    }

    public void removeRequestServerUrl() {
        DataCacheUtil.getInstance().removeRequestServerUrl();
    }

    public void saveEmailAndPsw(String email, String psw) {
        DataCacheUtil.getInstance().saveEmailAndPsw(email, psw);
    }

    public DeviceInfo getDeviceInfo(String deviceId) {
        return DataCacheUtil.getInstance().getDeviceInfo(deviceId);
    }

    public void saveDeviceInfo(String deviceId, DeviceInfo deviceInfo) {
        DataCacheUtil.getInstance().saveDeviceInfo(deviceId, deviceInfo);
    }

    /**
     * Like saveShareList, it stores the raw mode list string and returns the RespSceneState built
     * from it.
     */
    public RespSceneState saveScenMode(String modeListString) {
        return DataCacheUtil.getInstance().saveScenMode(modeListString);
    }

    public void saveRespScene(RespScene respScene, boolean isForShot) {
        DataCacheUtil.getInstance().saveRespScene(respScene, isForShot);
    }

    public RespSceneState getScenMode() {
        return DataCacheUtil.getInstance().getScenMode();
    }

    public CameraCustomWork getCameraCustomWork(String deviceId) {
        return DataCacheUtil.getInstance().getCameraCustomWork(deviceId);
    }

    public void saveCameraCustomWork(String deviceId, CameraCustomWork cameraCustomWork) {
        DataCacheUtil.getInstance().saveCameraCustomWork(deviceId, cameraCustomWork);
    }

    /**
     * Keyed by email, so each address keeps its own timestamp; getVerificationCodeFirstTime reads
     * it back for the same email.
     */
    public void saveVerificationCodeFirstTime(String email, long time) {
        DataCacheUtil.getInstance().saveVerificationCodeFirstTime(email, time);
    }

    public long getVerificationCodeFirstTime(String email) {
        return DataCacheUtil.getInstance().getVerificationCodeFirstTime(email);
    }

    public void saveWifiSingle(int signal) {
        DataCacheUtil.getInstance().saveWifiSingle(signal);
    }

    public int getWifiSingle() {
        return DataCacheUtil.getInstance().getWifiSingle();
    }

}
