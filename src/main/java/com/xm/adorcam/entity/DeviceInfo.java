/*
 * Holds one device's reported state as plain fields with getter and setter pairs, and is
 * Serializable so a whole instance can be written through Java serialization. Most setters store
 * exactly what they are given, with no range or consistency checks. Many int and long fields start
 * at -1 instead of Java's 0, so their getters return -1 until a setter runs. The one field with
 * logic is deviceItems: a list of child DeviceInfo objects kept as Gson JSON text, rebuilt on
 * every read and re-encoded on every write.
 */
package com.xm.adorcam.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

public class DeviceInfo implements Serializable {

    /**
     * JSON text rather than a list: only setDeviceItems writes it and only getDeviceItems parses
     * it, so it stays null until the first set. Gson names JSON keys after the Java fields, so
     * renaming any field of this class changes the strings written from then on and stops strings
     * written before from filling that field.
     */
    private String deviceItems;
    private String serviceString;
    private String name;
    private String pic;
    /**
     * battery, event and wifi start at 0, unlike the -1 group below, so a getter cannot tell an
     * unset value from a stored 0.
     */
    private int battery;
    /**
     * deviceSn and deviceDid are separate identifiers; both start null, and nothing here derives
     * one from the other.
     */
    private String deviceSn;
    private int event;
    private int wifi;
    private String deviceDid;
    private String curSsid;
    private int cameraChannel;
    private int deviceType;
    /**
     * snoozed and snoozedState (default -1) are independent fields; no code here updates one when
     * the other changes.
     */
    private int snoozed;
    private int shareLevel;
    /**
     * Both snooze bounds are longs that read 0 until set, and nothing checks that snoozedStart is
     * at most snoozedEnd.
     */
    private long snoozedStart;
    private long snoozedEnd;
    /**
     * Reads -1 until setSceneMode runs; the same holds for every field below that has an explicit
     * -1 initializer.
     */
    private int sceneMode = -1;
    private String countries;
    private String language;
    private int timeFormat;
    /**
     * Kept apart from event above; each has its own setter and neither is computed from the other.
     */
    private int eventNum;
    private int snoozedState = -1;
    /**
     * Underscored names such as cloud_status, tinkle_list and online_status appear as they are in
     * the accessor names and, through Gson, as the JSON keys inside deviceItems.
     */
    private int cloud_status;
    private String cloubUrl;
    private int networkType = -1;
    private int autoConnect = -1;
    private int chargeMode;
    private int recordState = -1;
    private int pushState = -1;
    private int workMode = -1;
    private int clipLength = -1;
    private int reTrigger = -1;
    private int companyLogo = -1;
    private int osdLogo = -1;
    /**
     * The three card sizes are longs starting at -1L; nothing here keeps cardUsed plus cardFree
     * equal to cardTotal, so all three have to come from the same report to agree.
     */
    private long cardFree = -1L;
    private long cardUsed = -1L;
    private long cardTotal = -1L;
    private int motionsNum = -1;
    private long protectedTime = -1L;
    private int spotlightBri = -1;
    private int videoQuality = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;
    private int visionState = -1;
    private int cameraOn = -1;
    private int tamperState;
    private int cameraType;
    private int zone = -1;
    private int motion;
    private int latestVersion;
    private int updateStatus;
    private String ipAddr;
    private String macAddr;
    private int micState = -1;
    private int pirDetectType = -1;
    private int speakerState = -1;
    private int usbStatus;
    /**
     * Unlike the other String fields, which start null, this one starts non-null, so
     * getP2pPassword returns that default until setP2pPassword replaces it.
     */
    private String p2pPassword = "admin";
    private int pirState = -1;
    private int pirSen = -1;
    private int radarStatus = -1;
    private int radarSen;
    private int lightStatus;
    private int micVol;
    private int speakerVol = -1;
    private int speakerAlarmVol = -1;
    private int wdrStatus;
    private int videoFlip;
    private int cardState = -1;
    private String deviceModel;
    /**
     * The getter returns this same list and the setter keeps the caller's list, so edits made
     * through either reference change this object's state.
     */
    private List<TinkleBean> tinkle_list;

    public int getOnline_status() {
        return online_status;
    }

    public void setOnline_status(int online_status) {
        this.online_status = online_status;
    }

    /**
     * Declared after its accessors, which Java allows; as an int with no initializer it reads 0
     * until setOnline_status runs.
     */
    private int online_status;

    public List<TinkleBean> getTinkle_list() {
        return tinkle_list;
    }

    public void setTinkle_list(List<TinkleBean> tinkle_list) {
        this.tinkle_list = tinkle_list;
    }

    public int getCloud_status() {
        return cloud_status;
    }

    public void setCloud_status(int cloud_status) {
        this.cloud_status = cloud_status;
    }

    public String getCloubUrl() {
        return cloubUrl;
    }

    public void setCloubUrl(String cloubUrl) {
        this.cloubUrl = cloubUrl;
    }

    public int getLightStatus() {
        return lightStatus;
    }

    public void setLightStatus(int lightStatus) {
        this.lightStatus = lightStatus;
    }

    public int getMicVol() {
        return micVol;
    }

    public void setMicVol(int micVol) {
        this.micVol = micVol;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public int getWdrStatus() {
        return wdrStatus;
    }

    public void setWdrStatus(int wdrStatus) {
        this.wdrStatus = wdrStatus;
    }

    public int getVideoFlip() {
        return videoFlip;
    }

    public void setVideoFlip(int videoFlip) {
        this.videoFlip = videoFlip;
    }

    public int getTamperState() {
        return tamperState;
    }

    public void setTamperState(int tamperState) {
        this.tamperState = tamperState;
    }

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public int getRadarStatus() {
        return radarStatus;
    }

    public void setRadarStatus(int radarStatus) {
        this.radarStatus = radarStatus;
    }

    public int getRadarSen() {
        return radarSen;
    }

    public void setRadarSen(int radarSen) {
        this.radarSen = radarSen;
    }

    public int getSnoozedState() {
        return snoozedState;
    }

    public void setSnoozedState(int snoozedState) {
        this.snoozedState = snoozedState;
    }

    public long getCardFree() {
        return cardFree;
    }

    public void setCardFree(long cardFree) {
        this.cardFree = cardFree;
    }

    public long getCardUsed() {
        return cardUsed;
    }

    public void setCardUsed(long cardUsed) {
        this.cardUsed = cardUsed;
    }

    public long getCardTotal() {
        return cardTotal;
    }

    public void setCardTotal(long cardTotal) {
        this.cardTotal = cardTotal;
    }

    public int getMotionsNum() {
        return motionsNum;
    }

    public void setMotionsNum(int motionsNum) {
        this.motionsNum = motionsNum;
    }

    public long getProtectedTime() {
        return protectedTime;
    }

    public void setProtectedTime(long protectedTime) {
        this.protectedTime = protectedTime;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public String getCountries() {
        return countries;
    }

    public void setCountries(String countries) {
        this.countries = countries;
    }

    public int getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(int timeFormat) {
        this.timeFormat = timeFormat;
    }

    /**
     * Parses deviceItems on each call, so every call returns a new list of new DeviceInfo objects;
     * editing them leaves this object unchanged unless the list is passed back to setDeviceItems.
     * If the field is still null, Gson returns null, and text written from a null list (the JSON
     * literal null) also parses back to null.
     */
    public List<DeviceInfo> getDeviceItems() {
        return new Gson().fromJson(deviceItems, new TypeToken<List<DeviceInfo>>() {
        }.getType());
    }

    /**
     * Encodes the whole list into one JSON string, including each child's own deviceItems string;
     * for example, a list of two devices becomes a JSON array of two objects keyed by field name.
     * Only the text is kept, so later changes to the caller's list are not seen.
     */
    public void setDeviceItems(List<DeviceInfo> deviceItems) {
        this.deviceItems = new Gson().toJson(deviceItems);
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public int getSpotlightBri() {
        return spotlightBri;
    }

    public void setSpotlightBri(int spotlightBri) {
        this.spotlightBri = spotlightBri;
    }

    public String getCurSsid() {
        return curSsid;
    }

    public void setCurSsid(String curSsid) {
        this.curSsid = curSsid;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public int getShareLevel() {
        return shareLevel;
    }

    public void setShareLevel(int shareLevel) {
        this.shareLevel = shareLevel;
    }

    public int getVisionState() {
        return visionState;
    }

    public void setVisionState(int visionState) {
        this.visionState = visionState;
    }

    public int getCameraOn() {
        return cameraOn;
    }

    public void setCameraOn(int cameraOn) {
        this.cameraOn = cameraOn;
    }

    public int getOsdLogo() {
        return osdLogo;
    }

    public void setOsdLogo(int osdLogo) {
        this.osdLogo = osdLogo;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public int getPirState() {
        return pirState;
    }

    public void setPirState(int pirState) {
        this.pirState = pirState;
    }

    public int getPirSen() {
        return pirSen;
    }

    public void setPirSen(int pirSen) {
        this.pirSen = pirSen;
    }

    public int getClipLength() {
        return clipLength;
    }

    public void setClipLength(int clipLength) {
        this.clipLength = clipLength;
    }

    public int getReTrigger() {
        return reTrigger;
    }

    public void setReTrigger(int reTrigger) {
        this.reTrigger = reTrigger;
    }

    public int getWorkMode() {
        return workMode;
    }

    public void setWorkMode(int workMode) {
        this.workMode = workMode;
    }

    public int getSpeakerState() {
        return speakerState;
    }

    public void setSpeakerState(int speakerState) {
        this.speakerState = speakerState;
    }

    public int getMicState() {
        return micState;
    }

    public void setMicState(int micState) {
        this.micState = micState;
    }

    public int getSpeakerVol() {
        return speakerVol;
    }

    public void setSpeakerVol(int speakerVol) {
        this.speakerVol = speakerVol;
    }

    public int getSpeakerAlarmVol() {
        return speakerAlarmVol;
    }

    public void setSpeakerAlarmVol(int speakerAlarmVol) {
        this.speakerAlarmVol = speakerAlarmVol;
    }

    public long getSnoozedStart() {
        return snoozedStart;
    }

    public void setSnoozedStart(long snoozedStart) {
        this.snoozedStart = snoozedStart;
    }

    public long getSnoozedEnd() {
        return snoozedEnd;
    }

    public void setSnoozedEnd(long snoozedEnd) {
        this.snoozedEnd = snoozedEnd;
    }

    public int getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(int chargeMode) {
        this.chargeMode = chargeMode;
    }

    public int getSceneMode() {
        return sceneMode;
    }

    public void setSceneMode(int sceneMode) {
        this.sceneMode = sceneMode;
    }

    public int getEventNum() {
        return eventNum;
    }

    public void setEventNum(int eventNum) {
        this.eventNum = eventNum;
    }

    public int getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(int latestVersion) {
        this.latestVersion = latestVersion;
    }

    public int getMotion() {
        return motion;
    }

    public void setMotion(int motion) {
        this.motion = motion;
    }

    public int getUsbStatus() {
        return usbStatus;
    }

    public void setUsbStatus(int usbStatus) {
        this.usbStatus = usbStatus;
    }

    public String getP2pPassword() {
        return p2pPassword;
    }

    public void setP2pPassword(String p2pPassword) {
        this.p2pPassword = p2pPassword;
    }

    public int getSnoozed() {
        return snoozed;
    }

    public void setSnoozed(int snoozed) {
        this.snoozed = snoozed;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getServiceString() {
        return serviceString;
    }

    public void setServiceString(String serviceString) {
        this.serviceString = serviceString;
    }

    public int getCameraChannel() {
        return cameraChannel;
    }

    public void setCameraChannel(int cameraChannel) {
        this.cameraChannel = cameraChannel;
    }

    public String getDeviceDid() {
        return deviceDid;
    }

    public void setDeviceDid(String deviceDid) {
        this.deviceDid = deviceDid;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBattery() {
        return battery;
    }

    /**
     * Stores any int without a range check, as every setter here does except setDeviceItems, which
     * encodes its list.
     */
    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getWifi() {
        return wifi;
    }

    public void setWifi(int wifi) {
        this.wifi = wifi;
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public int getCardState() {
        return cardState;
    }

    public void setCardState(int cardState) {
        this.cardState = cardState;
    }

    public int getRecordState() {
        return recordState;
    }

    public void setRecordState(int recordState) {
        this.recordState = recordState;
    }


    public int getPushState() {
        return pushState;
    }

    public void setPushState(int pushState) {
        this.pushState = pushState;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getMacAddr() {
        return macAddr;
    }

    /**
     * Prints 17 of the fields in a fixed order and leaves out the card sizes, deviceItems and most
     * of the -1-initialized settings; String fields that were never set print as null.
     */
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "deviceModel = " + deviceModel +
                ", name = " + name +
                ", battery = " + battery +
                ", wifi = " + wifi +
                ", event = " + event +
                ", deviceSn = " + deviceSn +
                ", pic = " + pic +
                ", deviceDid = " + deviceDid +
                ", cameraChannel = " + cameraChannel +
                ", serviceString = " + serviceString +
                ", deviceType = " + deviceType +
                ", snoozed = " + snoozed +
                ", shareLevel = " + shareLevel +
                ", p2pPassword = " + p2pPassword +
                ", cardState = " + cardState +
                ", ipAddr = " + ipAddr +
                ", macAddr = " + macAddr +
                "}";
    }
}
