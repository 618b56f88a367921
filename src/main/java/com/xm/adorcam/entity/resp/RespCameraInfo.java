/*
 * Holds the state and settings of one camera as a flat bean. Every field is private and is read or
 * written only through its own getter and setter, with no logic, checks or links between fields.
 * Many int settings start at -1 and wifi_signal starts at -200, so a field never set can be told
 * apart from a real 0. Fields without an initializer begin at Java's defaults of 0, false or null.
 * Instances are Serializable and sit in the camera_list of RespCameraList, and toString builds a
 * one-line dump of part of the fields.
 */
package com.xm.adorcam.entity.resp;

import java.io.Serializable;

/**
 * Field names are snake_case and the accessors keep that form, such as getCamera_name and
 * isCamera_online, so anything that maps by bean property or field name sees camera_name, not
 * cameraName. Renaming a field or an accessor changes that name.
 */
public class RespCameraInfo implements Serializable {
    private String camera_name;
    private String camera_model;
    /**
     * device_sn and device_did repeat names that RespDeviceInfo also declares, but they are
     * separate fields, so setting one object's value does not change the other.
     */
    private String device_sn;
    private String device_did;
    private String camera_sn;
    /**
     * Has no initializer, so the channel starts at 0 and, unlike the -1 fields below, an unset
     * channel reads the same as channel 0.
     */
    private int camera_channel;
    /**
     * Starts at -1 instead of 0, so right after construction a field never set reads -1 while one
     * set to 0 reads 0. The same holds for every field below that is initialized to -1, and it
     * works only if -1 is never a real value.
     */
    private int company_logo = -1;
    private int osd_logo = -1;
    private int camera_on = -1;
    private int mic_state = -1;
    private int mic_vol = -1;
    private int speaker_state = -1;
    private int speaker_vol = -1;
    private int speaker_alarm_vol = -1; // 门口机报警音量
    private int vision_state = -1;
    private int spotlight_bri = -1;
    private int work_mode = -1;
    private int clip_length = -1; // 视频片段 和短片时长
    private int re_trigger = -1; // 再次启动间隔
    private int pir_state = -1;
    private int pir_sen = -1;
    private int pir_detect_type = -1;
    private int radar_status = -1;  //人体侦测开关
    private int scene_mode = -1;
    private int record_state = -1;
    private int push_state = -1;
    private int camera_alarm_state = -1;
    private int base_alarm_state = -1;
    private int battery = -1;
    /**
     * Starts at -200, not -1, so a check for the -1 marker that the fields around it use will not
     * detect an unset wifi_signal.
     */
    private int wifi_signal = -200;
    /**
     * Starts at 0 rather than -1, so an unset status cannot be told apart from a status of 0.
     */
    private int usb_status = 0; //TF卡状态
    /**
     * video_quality, video_width and video_height are stored independently, and nothing here keeps
     * the width and height consistent with the quality value.
     */
    private int video_quality = -1;
    private int video_width = -1;
    private int video_height = -1;
    private int snoozed_state = -1; //延时布防（开关）
    /**
     * snoozed_start and snoozed_end are longs starting at 0. No code here checks that the end
     * comes after the start, or that snoozed_state is set when they are.
     */
    private long snoozed_start = 0; //开始时间
    private long snoozed_end = 0; //结束时间
    /**
     * Stays null until setCamera_codec is called, and toString then prints it as the text null.
     */
    private RespCameraCodec camera_codec;
    /**
     * Starts false and is independent of camera_on above and online_status below. No setter
     * updates the others, so the three can disagree.
     */
    private boolean camera_online; // 在线离线状态
    /**
     * From here on the fields have no initializer and start at 0, so an unset value reads like a
     * real 0. For example, radar_status starts at -1 but radar_sen starts at 0.
     */
    private int event_num; //事件图文件个数
    private int radar_sen; //雷达感应灵敏度
    private int tamper_state; //防拆状态
    private int camera_type; //摄像机类别
    private int wide_dyna_range; //宽动态开关
    private int light_status;//灯状态
    /**
     * Separate from the cloud_status field of RespDeviceInfo, and each object keeps its own value.
     */
    private int cloud_status; //云存状态
    private int charge_mode; //充电模式
    private int online_status; //设备在线状态
    private int mirror_mode;


    /**
     * Each accessor returns or overwrites its field as is, with no range check, so a negative
     * battery, an out-of-range volume or a -1 marker passes through unchanged.
     */
    public int getCloud_status() {
        return cloud_status;
    }

    public void setCloud_status(int cloud_status) {
        this.cloud_status = cloud_status;
    }

    public int getOnline_status() {
        return online_status;
    }

    public void setOnline_status(int online_status) {
        this.online_status = online_status;
    }

    public int getCharge_mode() {
        return charge_mode;
    }

    public void setCharge_mode(int charge_mode) {
        this.charge_mode = charge_mode;
    }

    public int getMirror_mode() {
        return mirror_mode;
    }

    public void setMirror_mode(int mirror_mode) {
        this.mirror_mode = mirror_mode;
    }

    public int getLight_status() {
        return light_status;
    }

    public void setLight_status(int light_status) {
        this.light_status = light_status;
    }

    public int getWide_dyna_range() {
        return wide_dyna_range;
    }

    public void setWide_dyna_range(int wide_dyna_range) {
        this.wide_dyna_range = wide_dyna_range;
    }

    public int getTamper_state() {
        return tamper_state;
    }

    public void setTamper_state(int tamper_state) {
        this.tamper_state = tamper_state;
    }

    public int getCamera_type() {
        return camera_type;
    }

    public void setCamera_type(int camera_type) {
        this.camera_type = camera_type;
    }

    public int getRadar_status() {
        return radar_status;
    }

    public void setRadar_status(int radar_status) {
        this.radar_status = radar_status;
    }

    public int getRadar_sen() {
        return radar_sen;
    }

    public void setRadar_sen(int radar_sen) {
        this.radar_sen = radar_sen;
    }

    public int getEvent_num() {
        return event_num;
    }

    public void setEvent_num(int event_num) {
        this.event_num = event_num;
    }

    public int getUsb_status() {
        return usb_status;
    }

    public void setUsb_status(int usb_status) {
        this.usb_status = usb_status;
    }

    public int getSnoozed_state() {
        return snoozed_state;
    }

    public void setSnoozed_state(int snoozed_state) {
        this.snoozed_state = snoozed_state;
    }

    public long getSnoozed_start() {
        return snoozed_start;
    }

    public void setSnoozed_start(long snoozed_start) {
        this.snoozed_start = snoozed_start;
    }

    public long getSnoozed_end() {
        return snoozed_end;
    }

    public void setSnoozed_end(long snoozed_end) {
        this.snoozed_end = snoozed_end;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    /**
     * Returns -200 until a value is set.
     */
    public int getWifi_signal() {
        return wifi_signal;
    }

    public void setWifi_signal(int wifi_signal) {
        this.wifi_signal = wifi_signal;
    }

    public int getScene_mode() {
        return scene_mode;
    }

    public void setScene_mode(int scene_mode) {
        this.scene_mode = scene_mode;
    }

    public int getPir_state() {
        return pir_state;
    }

    public void setPir_state(int pir_state) {
        this.pir_state = pir_state;
    }

    public int getPir_sen() {
        return pir_sen;
    }

    public void setPir_sen(int pir_sen) {
        this.pir_sen = pir_sen;
    }

    public int getPir_detect_type() {
        return pir_detect_type;
    }

    public void setPir_detect_type(int pir_detect_type) {
        this.pir_detect_type = pir_detect_type;
    }

    public int getWork_mode() {
        return work_mode;
    }

    public void setWork_mode(int work_mode) {
        this.work_mode = work_mode;
    }

    public int getClip_length() {
        return clip_length;
    }

    public void setClip_length(int clip_length) {
        this.clip_length = clip_length;
    }

    public int getRe_trigger() {
        return re_trigger;
    }

    public void setRe_trigger(int re_trigger) {
        this.re_trigger = re_trigger;
    }

    /**
     * Its setter is setSpeaker_vol further down, and both touch only speaker_vol, never
     * speaker_alarm_vol.
     */
    public int getSpeaker_vol() {
        return speaker_vol;
    }

    public int getVideo_quality() {
        return video_quality;
    }

    public void setVideo_quality(int video_quality) {
        this.video_quality = video_quality;
    }

    public int getVideo_width() {
        return video_width;
    }

    public void setVideo_width(int video_width) {
        this.video_width = video_width;
    }

    public int getVideo_height() {
        return video_height;
    }

    public void setVideo_height(int video_height) {
        this.video_height = video_height;
    }

    public void setSpeaker_vol(int speaker_vol) {
        this.speaker_vol = speaker_vol;
    }

    public int getSpeaker_alarm_vol() {
        return speaker_alarm_vol;
    }

    public void setSpeaker_alarm_vol(int speaker_alarm_vol) {
        this.speaker_alarm_vol = speaker_alarm_vol;
    }

    public RespCameraCodec getCamera_codec() {
        return camera_codec;
    }

    /**
     * Stores the reference passed in, not a copy, and accepts null.
     */
    public void setCamera_codec(RespCameraCodec camera_codec) {
        this.camera_codec = camera_codec;
    }

    public String getCamera_sn() {
        return camera_sn;
    }

    public void setCamera_sn(String camera_sn) {
        this.camera_sn = camera_sn;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public String getDevice_did() {
        return device_did;
    }

    public void setDevice_did(String device_did) {
        this.device_did = device_did;
    }

    public String getCamera_model() {
        return camera_model;
    }

    public void setCamera_model(String camera_model) {
        this.camera_model = camera_model;
    }

    /**
     * The getter uses the is prefix because the field is a boolean, and the bean property is still
     * camera_online.
     */
    public boolean isCamera_online() {
        return camera_online;
    }

    public void setCamera_online(boolean camera_online) {
        this.camera_online = camera_online;
    }

    public int getCamera_channel() {
        return camera_channel;
    }

    public void setCamera_channel(int camera_channel) {
        this.camera_channel = camera_channel;
    }

    public String getCamera_name() {
        return camera_name;
    }

    public void setCamera_name(String camera_name) {
        this.camera_name = camera_name;
    }

    public int getCompany_logo() {
        return company_logo;
    }

    public void setCompany_logo(int company_logo) {
        this.company_logo = company_logo;
    }

    public int getOsd_logo() {
        return osd_logo;
    }

    public void setOsd_logo(int osd_logo) {
        this.osd_logo = osd_logo;
    }

    public int getCamera_on() {
        return camera_on;
    }

    public void setCamera_on(int camera_on) {
        this.camera_on = camera_on;
    }

    public int getMic_state() {
        return mic_state;
    }

    public void setMic_state(int mic_state) {
        this.mic_state = mic_state;
    }

    public int getSpeaker_state() {
        return speaker_state;
    }

    public void setSpeaker_state(int speaker_state) {
        this.speaker_state = speaker_state;
    }

    public int getVision_state() {
        return vision_state;
    }

    public void setVision_state(int vision_state) {
        this.vision_state = vision_state;
    }

    public int getSpotlight_bri() {
        return spotlight_bri;
    }

    public void setSpotlight_bri(int spotlight_bri) {
        this.spotlight_bri = spotlight_bri;
    }

    public int getRecord_state() {
        return record_state;
    }

    public void setRecord_state(int record_state) {
        this.record_state = record_state;
    }

    public int getPush_state() {
        return push_state;
    }

    public void setPush_state(int push_state) {
        this.push_state = push_state;
    }

    public int getCamera_alarm_state() {
        return camera_alarm_state;
    }

    public void setCamera_alarm_state(int camera_alarm_state) {
        this.camera_alarm_state = camera_alarm_state;
    }

    public int getBase_alarm_state() {
        return base_alarm_state;
    }

    public void setBase_alarm_state(int base_alarm_state) {
        this.base_alarm_state = base_alarm_state;
    }

    /**
     * Returns -1 until set, and mic_vol is not part of the toString output.
     */
    public int getMic_vol() {
        return mic_vol;
    }

    public void setMic_vol(int mic_vol) {
        this.mic_vol = mic_vol;
    }

    @Override
    public String toString() {
        // Joins the fields into one line in an order that differs from their declaration. String
        // fields are wrapped in single quotes, nulls print as null, and camera_codec appears
        // through its own toString. Fourteen fields are left out: mic_vol, radar_status,
        // video_quality, video_width, video_height, radar_sen, tamper_state, camera_type,
        // wide_dyna_range, light_status, cloud_status, charge_mode, online_status and mirror_mode,
        // so changes to them never show in this text.
        return "RespCameraInfo{" +
                "camera_channel=" + camera_channel +
                ", camera_name='" + camera_name + '\'' +
                ", camera_model='" + camera_model + '\'' +
                ", camera_online=" + camera_online +
                ", device_sn='" + device_sn + '\'' +
                ", device_did='" + device_did + '\'' +
                ", camera_sn='" + camera_sn + '\'' +
                ", camera_codec=" + camera_codec +
                ", company_logo=" + company_logo +
                ", osd_logo=" + osd_logo +
                ", camera_on=" + camera_on +
                ", mic_state=" + mic_state +
                ", speaker_state=" + speaker_state +
                ", speaker_vol=" + speaker_vol +
                ", speaker_alarm_vol=" + speaker_alarm_vol +
                ", vision_state=" + vision_state +
                ", spotlight_bri=" + spotlight_bri +
                ", work_mode=" + work_mode +
                ", clip_length=" + clip_length +
                ", re_trigger=" + re_trigger +
                ", pir_state=" + pir_state +
                ", pir_sen=" + pir_sen +
                ", pir_detect_type=" + pir_detect_type +
                ", scene_mode=" + scene_mode +
                ", record_state=" + record_state +
                ", push_state=" + push_state +
                ", camera_alarm_state=" + camera_alarm_state +
                ", base_alarm_state=" + base_alarm_state +
                ", battery=" + battery +
                ", wifi_signal=" + wifi_signal +
                ", usb_status=" + usb_status +
                ", snoozed_state=" + snoozed_state +
                ", snoozed_start=" + snoozed_start +
                ", snoozed_end=" + snoozed_end +
                ", event_num=" + event_num +
                '}';
    }
}
