/*
 * Process-wide facade over the app's cached user, device, share, scene, codec and token data.
 * Almost every method forwards its arguments unchanged to the DataCacheUtil singleton, so storage
 * keys, JSON handling and defaults are decided there. The video-flip setting is the exception: it
 * goes straight to the per-user MMKV store. Removing the header token also clears copies in MMKV
 * and in an ACache store named "final". Callers obtain the single instance through getInstance,
 * and its two ACache handles are created together with that instance.
 */
package com.xm.adorcam.utils;

import com.xm.adorcam.MyApplication;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.UserInfo;
import com.xm.adorcam.entity.resp.CameraCustomWork;
import com.xm.adorcam.entity.resp.RespCameraCodec;
import com.xm.adorcam.entity.resp.RespLayoutInfo;
import com.xm.adorcam.entity.resp.RespOTAInfo;
import com.xm.adorcam.entity.resp.scene.RespScene;
import com.xm.adorcam.entity.resp.scene.RespSceneState;
import com.xm.adorcam.entity.resp.share.RespShareList;
import com.xm.adorcam.utils.cache.DataCacheUtil;
import com.xm.adorcam.utils.cache.MMKVUtils;

import java.util.List;

/**
 * 数据库操作工具
 */
public class DBUtils {
    /**
     * Created lazily by getInstance and never reset, so the ACache handles below are bound to the
     * application context exactly once.
     */
    private static DBUtils m_Instance = null;

    private static UserInfo userInfo;
    private static String currentUserId;
    ACache aCache = ACache.get(MyApplication.getAppContext());
    /**
     * A separate ACache store named "final"; removeHeaderToken deletes its header_token entry.
     */
    ACache finalCache = ACache.get(MyApplication.getAppContext(), "final");


    /**
     * Private, so instances come only from getInstance.
     */
    private DBUtils() {

    }

    public String getUserPsw(String email) {
        return DataCacheUtil.getInstance().getUserPsw(email);
    }

    /**
     * Stored per device under "video_flip_key_" + uid in the current user's MMKV store. A null uid
     * makes the key "video_flip_key_null", through ordinary string concatenation.
     */
    public void saveDeviceVideoFlip(String uid, int flip) {
        MMKVUtils.getUserInstant().putInt("video_flip_key_" + uid, flip);
    }


    /**
     * Returns 0 when no value has been saved for this uid.
     */
    public int getDeviceVideoFlip(String uid) {
        return MMKVUtils.getUserInstant().getInt("video_flip_key_" + uid, 0);
    }

    /**
     * Synchronized so that two threads calling it at the same moment cannot each build an
     * instance.
     */
    public static synchronized DBUtils getInstance() {
        if (m_Instance == null) {
            m_Instance = new DBUtils();
        }

        return m_Instance;
    }

    public void saveDevicesInfo(String json) {
        DataCacheUtil.getInstance().saveDevicesInfo(json);
    }

    public List<String> getUserEmail() {
        return DataCacheUtil.getInstance().getUserEmail();
    }

    public void saveUserEmail(String email, boolean isFirstLogin) {
        DataCacheUtil.getInstance().saveUserEmail(email, isFirstLogin);
    }

    /**
     * Takes raw JSON, while getUserInfo returns a UserInfo object. Any conversion between the two
     * is done by DataCacheUtil, not here.
     */
    public void saveUserInfo(String json) {
        DataCacheUtil.getInstance().saveUserInfo(json);
    }

    public UserInfo getUserInfo() {
        return DataCacheUtil.getInstance().getUserInfo();
    }

    public void setUserName(String rawXmid) {
        DataCacheUtil.getInstance().setUserName(rawXmid);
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

    public void setAvatarTime(long avatarTime) {
        DataCacheUtil.getInstance().setAvatarTime(avatarTime);
    }

    public long getAvatarTime() {
        return DataCacheUtil.getInstance().getAvatarTime();
    }

    public void saveModelCodec(String cmdId, RespCameraCodec data) {

        DataCacheUtil.getInstance().saveModelCodec(cmdId, data);
    }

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

    public RespCameraCodec getModelCodec(String cmdId) {
        return DataCacheUtil.getInstance().getModelCodec(cmdId);
    }

    /**
     * Static, unlike its neighbours, and it calls a static DataCacheUtil method rather than the
     * singleton. It returns whatever RespOTAInfo that call hands back.
     */
    public static RespOTAInfo saveDeviceVersion(String productType, String hardwareVersion){
        return DataCacheUtil.saveDeviceVersion(productType, hardwareVersion);
    }

    public void cleanData() {
        DataCacheUtil.getInstance().cleanData();
    }

    /**
     * Takes raw JSON and returns the RespShareList that DataCacheUtil produces, so callers can use
     * the result of the save call directly.
     */
    public RespShareList saveShareList(String json) {
        return DataCacheUtil.getInstance().saveShareList(json);
    }

    public RespShareList getShareList() {
        return DataCacheUtil.getInstance().getShareList();
    }

    public void setDeviceWidth(String xmid, int isLandscape) {
        DataCacheUtil.getInstance().setDeviceWidth(xmid, isLandscape);
    }

    public void setDeviceHeight(String xmid, int isLandscape) {
        DataCacheUtil.getInstance().setDeviceHeight(xmid, isLandscape);
    }

    public int getDeviceWidth(String xmid) {
        return DataCacheUtil.getInstance().getDeviceWidth(xmid);
    }

    public int getDeviceHeight(String xmid) {
        return DataCacheUtil.getInstance().getDeviceHeight(xmid);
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

    public void saveReqHeaderToken(String toToken) {
        DataCacheUtil.getInstance().saveReqHeaderToken(toToken);
    }

    /**
     * First clears the token through DataCacheUtil, then removes the header_token key from the
     * user MMKV store and from the "final" ACache. getReqHeaderToken reads only through
     * DataCacheUtil.
     */
    public void removeHeaderToken() {
        DataCacheUtil.getInstance().removeHeaderToken();
        MMKVUtils.getUserInstant().remove("header_token");
        finalCache.remove("header_token");
    }

    public String getReqHeaderToken() {
        return DataCacheUtil.getInstance().getReqHeaderToken();
    }

    public void saveRequestServerUrl(String serverUrl) {
        DataCacheUtil.getInstance().saveRequestServerUrl(serverUrl);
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

    /**
     * A null id returns null here, so DataCacheUtil.getDeviceInfo is never called with null.
     */
    public DeviceInfo getDeviceInfo(String xmId) {
        if (xmId == null) {
            return null;
        }
        return DataCacheUtil.getInstance().getDeviceInfo(xmId);
    }

    public void saveDeviceInfo(String tuid, DeviceInfo deviceInfo) {
        DataCacheUtil.getInstance().saveDeviceInfo(tuid, deviceInfo);
    }

    /**
     * Like saveShareList, it takes raw data and returns the RespSceneState that DataCacheUtil
     * gives back.
     */
    public RespSceneState saveScenMode(String data) {

        return DataCacheUtil.getInstance().saveScenMode(data);
    }

    public void saveRespScene(RespScene scene, boolean isAdd) {
        DataCacheUtil.getInstance().saveRespScene(scene, isAdd);
    }

    public RespSceneState getScenMode() {
        return DataCacheUtil.getInstance().getScenMode();
    }


    public CameraCustomWork getCameraCustomWork(String deviceId) {
        return DataCacheUtil.getInstance().getCameraCustomWork(deviceId);
    }

    /**
     * Pairs with getCameraCustomWork under the same deviceId.
     */
    public void saveCameraCustomWork(String deviceId, CameraCustomWork cameraCustomWork) {
        DataCacheUtil.getInstance().saveCameraCustomWork(deviceId, cameraCustomWork);

    }

    public void saveVerificationCodeFirstTime(String email, long time) {
        DataCacheUtil.getInstance().saveVerificationCodeFirstTime(email, time);
    }

    public long getVerificationCodeFirstTime(String email) {
        return DataCacheUtil.getInstance().getVerificationCodeFirstTime(email);
    }

    /**
     * Stores the signal value as given; the conversions in CameraUtils are not applied here.
     */
    public void saveWifiSingle(int signal) {
        DataCacheUtil.getInstance().saveWifiSingle(signal);
    }

    public int getWifiSingle() {
        return DataCacheUtil.getInstance().getWifiSingle();
    }


}
