/*
 * Describes one recorded event for listing and playback: file and device identifiers, the event id
 * and type, start and end times, display strings, flags and an optional nested CloudInfo with a
 * cloud video id and URL. Each accessor only reads or writes its own field; nothing derives
 * totalTime from startTime and endTime or checks their order. Both this class and CloudInfo are
 * Serializable, so an event can be written whole through Java serialization.
 */
package com.xm.adorcam.entity;

import java.io.Serializable;

public class ItemEventInfo implements Serializable {
    private String serviceString;

    private String fileDate;
    private String fileName;
    private String deviceDid;
    private long eventId;
    private String eventType;
    private String cameraSn;
    /**
     * Both times are longs that default to 0; totalTime below is a separate String, so changing
     * these leaves it as it was until setTotalTime is also called.
     */
    private long startTime;
    private long endTime;
    private boolean localState;
    private int cameraChannel;
    private String totalTime;
    private int shareLevel;
    private String thumbUrl;
    private int deleteState;
    /**
     * The explicit false matches Java's default, so an event does not auto-play until
     * setAutoPlay(true) is called.
     */
    private boolean autoPlay = false;
    /**
     * Null until setCloudInfo runs, and toString then prints it as null.
     */
    private CloudInfo cloudInfo;

    @Override
    public String toString() {
        // Prints every field except shareLevel, with the Strings in quotes, and ends with a
        // newline so a printed list shows one event per line; a CloudInfo adds its own leading
        // newline before its bracketed text.
        return "ItemEventInfo{" +
                "serviceString='" + serviceString + '\'' +
                ", fileDate='" + fileDate + '\'' +
                ", fileName='" + fileName + '\'' +
                ", deviceDid='" + deviceDid + '\'' +
                ", eventId=" + eventId +
                ", eventType='" + eventType + '\'' +
                ", cameraSn='" + cameraSn + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", localState=" + localState +
                ", cameraChannel=" + cameraChannel +
                ", totalTime='" + totalTime + '\'' +
                ", thumbUrl='" + thumbUrl + '\'' +
                ", deleteState=" + deleteState +
                ", autoPlay=" + autoPlay +
                ", cloudInfo=" + cloudInfo +
                '}' + "\n";
    }

    public int getDeleteState() {
        return deleteState;
    }

    public void setDeleteState(int deleteState) {
        this.deleteState = deleteState;
    }


    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getServiceString() {
        return serviceString;
    }

    public void setServiceString(String serviceString) {
        this.serviceString = serviceString;
    }

    public String getFileDate() {
        return fileDate;
    }

    public void setFileDate(String fileDate) {
        this.fileDate = fileDate;
    }

    public String getDeviceDid() {
        return deviceDid;
    }

    public void setDeviceDid(String deviceDid) {
        this.deviceDid = deviceDid;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getCameraSn() {
        return cameraSn;
    }

    public void setCameraSn(String cameraSn) {
        this.cameraSn = cameraSn;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isLocalState() {
        return localState;
    }

    public void setLocalState(boolean localState) {
        this.localState = localState;
    }

    public int getCameraChannel() {
        return cameraChannel;
    }

    public void setCameraChannel(int cameraChannel) {
        this.cameraChannel = cameraChannel;
    }

    public void setShareLevel(int shareLevel) {
        this.shareLevel = shareLevel;
    }

    public int getShareLevel() {
        return shareLevel;
    }

    public CloudInfo getCloudInfo() {
        return cloudInfo;
    }

    public void setCloudInfo(CloudInfo cloudInfo) {
        this.cloudInfo = cloudInfo;
    }

    /**
     * A non-static inner class: each instance keeps a reference to an enclosing ItemEventInfo and
     * is created as outer.new CloudInfo(), and Java serialization of a CloudInfo also writes that
     * enclosing object.
     */
    public class CloudInfo implements Serializable {
        private long videoId;
        private String videoUrl;

        public long getVideoId() {
            return videoId;
        }

        public void setVideoId(long videoId) {
            this.videoId = videoId;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        @Override
        public String toString() {
            // The leading newline puts the cloud details on their own line inside the parent's
            // toString output.
            return "\nCloudInfo[ videoId = " + videoId + ", videoUrl = " + videoUrl + " ]";
        }
    }
}
