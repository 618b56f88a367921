/*
 * Mutable set of per-device feature switches, with one boolean per setting plus an integer
 * watermark, read through is/get accessors and filled through setters. Every flag starts false and
 * watermark starts at 0, so a fresh object reports no feature as available until its setters run.
 * No accessor touches any field but its own, and toString prints most fields for logging.
 */
package com.xm.adorcam.entity.config;

public class DevFunction {
    /**
     * Each boolean below defaults to false, so a feature reads as absent until its setter is
     * called with true.
     */
    private boolean cameraOn;
    private boolean network;
    private boolean deviceName;
    private boolean autoNight;
    private boolean snooze;
    private boolean spotlight;
    private boolean power;
    private boolean quality;
    private boolean motion;
    /**
     * The only non-boolean field, so callers compare its integer value rather than test it as on
     * or off.
     */
    private int watermark;
    /**
     * Left out of toString, so logged output never shows this flag.
     */
    private boolean wideDynaRange;
    private boolean nightVision;

    /**
     * Like the flags above, these are independent of one another, and setting one leaves the rest
     * unchanged.
     */
    private boolean audio;
    private boolean deviceInfo;
    private boolean mountGuide;

    /**
     * A further group of independent flags, each read and written only through its own accessor
     * pair.
     */
    private boolean remove;
    private boolean reboot;
    private boolean time;
    private boolean storage;

    /**
     * Like wideDynaRange, not printed by toString.
     */
    private boolean indicatorLight;

    public boolean isIndicatorLight() {
        return indicatorLight;
    }

    public void setIndicatorLight(boolean indicatorLight) {
        this.indicatorLight = indicatorLight;
    }

    public boolean isWideDynaRange() {
        return wideDynaRange;
    }

    public void setWideDynaRange(boolean wideDynaRange) {
        this.wideDynaRange = wideDynaRange;
    }

    public int getWatermark() {
        return watermark;
    }

    /**
     * Accepts any int, negatives included, since no range check is made here.
     */
    public void setWatermark(int watermark) {
        this.watermark = watermark;
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public void setCameraOn(boolean cameraOn) {
        this.cameraOn = cameraOn;
    }

    public boolean isNetwork() {
        return network;
    }

    public void setNetwork(boolean network) {
        this.network = network;
    }

    public boolean isDeviceName() {
        return deviceName;
    }

    public void setDeviceName(boolean deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isAutoNight() {
        return autoNight;
    }

    public void setAutoNight(boolean autoNight) {
        this.autoNight = autoNight;
    }

    public boolean isSnooze() {
        return snooze;
    }

    public void setSnooze(boolean snooze) {
        this.snooze = snooze;
    }

    public boolean isSpotlight() {
        return spotlight;
    }

    public void setSpotlight(boolean spotlight) {
        this.spotlight = spotlight;
    }

    public boolean isPower() {
        return power;
    }

    public void setPower(boolean power) {
        this.power = power;
    }

    public boolean isQuality() {
        return quality;
    }

    public void setQuality(boolean quality) {
        this.quality = quality;
    }

    public boolean isMotion() {
        return motion;
    }

    public void setMotion(boolean motion) {
        this.motion = motion;
    }

    public boolean isNightVision() {
        return nightVision;
    }

    public void setNightVision(boolean nightVision) {
        this.nightVision = nightVision;
    }

    public boolean isAudio() {
        return audio;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public boolean isDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(boolean deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public boolean isMountGuide() {
        return mountGuide;
    }

    public void setMountGuide(boolean mountGuide) {
        this.mountGuide = mountGuide;
    }

    public boolean isRemove() {
        return remove;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }

    public boolean isReboot() {
        return reboot;
    }

    public void setReboot(boolean reboot) {
        this.reboot = reboot;
    }

    public boolean isTime() {
        return time;
    }

    public void setTime(boolean time) {
        this.time = time;
    }

    public boolean isStorage() {
        return storage;
    }

    public void setStorage(boolean storage) {
        this.storage = storage;
    }

    /**
     * Lists every field except wideDynaRange and indicatorLight, in declaration order with those
     * two skipped.
     */
    @Override
    public String toString() {
        return "DevFunction{" +
                "cameraOn=" + cameraOn +
                ", network=" + network +
                ", deviceName=" + deviceName +
                ", autoNight=" + autoNight +
                ", snooze=" + snooze +
                ", spotlight=" + spotlight +
                ", power=" + power +
                ", quality=" + quality +
                ", motion=" + motion +
                ", watermark=" + watermark +
                ", nightVision=" + nightVision +
                ", audio=" + audio +
                ", deviceInfo=" + deviceInfo +
                ", mountGuide=" + mountGuide +
                ", remove=" + remove +
                ", reboot=" + reboot +
                ", time=" + time +
                ", storage=" + storage +
                '}';
    }
}
