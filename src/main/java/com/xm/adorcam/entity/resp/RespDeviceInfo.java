/*
 * Describes one device together with its cameras. It extends RespCameraList, so besides its own
 * fields it carries camera_list and camera_total, and through that parent it is Serializable. Its
 * own fields cover naming, model and version, network details, storage card sizes, time and
 * language settings, cloud and update state, and a list of TinkleBean entries, each held as a
 * plain field with a getter and setter. As in RespCameraInfo, several numeric fields start at -1
 * so that an unset value differs from 0, while the rest start at Java's defaults.
 */
package com.xm.adorcam.entity.resp;

import com.xm.adorcam.entity.TinkleBean;

import java.util.List;

/**
 * Through inheritance the device gets getCamera_list and getCamera_total. Nothing here checks that
 * the device_sn held by each RespCameraInfo in that list agrees with this object's device_sn.
 */
public class RespDeviceInfo extends RespCameraList{
    private String device_name;
    private String device_version;
    /**
     * Starts false until set, and is separate from camera_online on each RespCameraInfo.
     */
    private boolean device_online;
    private String device_model;
    private int device_type;
    private String device_sn;
    private String device_did;
    private int share_level;
    private String encrypt;
    private String service_string;
    private String device_sub_ver;
    private String language;
    private String countries;
    /**
     * Starts at -1 like several numeric fields below, so an unset zone reads -1 rather than 0.
     * time_format has no initializer and starts at 0.
     */
    private int zone = -1;
    private int time_format;
    /**
     * card_state and the three card sizes start at -1. They are independent fields, so nothing
     * keeps card_used plus card_free equal to card_total, and a caller doing arithmetic on them
     * must first rule out -1.
     */
    private int card_state = -1;
    private long card_free = -1;
    private long card_used = -1;
    private long card_total = -1;
    private int network_type = -1;
    private String cur_ssid;
    private int auto_connect = -1;
    private long protected_time = -1; //云录像时长
    /**
     * Declared separately from the cloud_status in RespCameraInfo, and starts at 0 rather than -1.
     */
    private int cloud_status; // 云存状态
    private int motions_num = -1;
    private String ip_addr;
    /**
     * Held as a plain String and left out of toString, as is encrypt.
     */
    private String p2p_password;
    private String mac_addr;
    private int update_status; //ota 升级状态
    /**
     * Stays null until setTinkle_list is called. The setter stores the caller's list reference, so
     * later changes to that list show through this object.
     */
    private List<TinkleBean> tinkle_list; //tinkle 列表


    public int getCloud_status() {
        return cloud_status;
    }

    public void setCloud_status(int cloud_status) {
        this.cloud_status = cloud_status;
    }

    public List<TinkleBean> getTinkle_list() {
        return tinkle_list;
    }

    public void setTinkle_list(List<TinkleBean> tinkle_list) {
        this.tinkle_list = tinkle_list;
    }

    public int getUpdate_status() {
        return update_status;
    }

    public void setUpdate_status(int update_status) {
        this.update_status = update_status;
    }

    public String getMac_addr() {
        return mac_addr;
    }

    public void setMac_addr(String mac_addr) {
        this.mac_addr = mac_addr;
    }

    public String getP2p_password() {
        return p2p_password;
    }

    public void setP2p_password(String p2p_password) {
        this.p2p_password = p2p_password;
    }

    public long getProtected_time() {
        return protected_time;
    }

    public void setProtected_time(long protected_time) {
        this.protected_time = protected_time;
    }

    public int getMotions_num() {
        return motions_num;
    }

    public void setMotions_num(int motions_num) {
        this.motions_num = motions_num;
    }

    public String getIp_addr() {
        return ip_addr;
    }

    public void setIp_addr(String ip_addr) {
        this.ip_addr = ip_addr;
    }

    public int getNetwork_type() {
        return network_type;
    }

    public void setNetwork_type(int network_type) {
        this.network_type = network_type;
    }

    public String getCur_ssid() {
        return cur_ssid;
    }

    public void setCur_ssid(String cur_ssid) {
        this.cur_ssid = cur_ssid;
    }

    public int getAuto_connect() {
        return auto_connect;
    }

    public void setAuto_connect(int auto_connect) {
        this.auto_connect = auto_connect;
    }

    public int getCard_state() {
        return card_state;
    }

    public void setCard_state(int card_state) {
        this.card_state = card_state;
    }

    public long getCard_free() {
        return card_free;
    }

    public void setCard_free(long card_free) {
        this.card_free = card_free;
    }

    public long getCard_used() {
        return card_used;
    }

    public void setCard_used(long card_used) {
        this.card_used = card_used;
    }

    public long getCard_total() {
        return card_total;
    }

    public void setCard_total(long card_total) {
        this.card_total = card_total;
    }

    public int getTime_format() {
        return time_format;
    }

    public void setTime_format(int time_format) {
        this.time_format = time_format;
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

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDevice_sub_ver() {
        return device_sub_ver;
    }

    public void setDevice_sub_ver(String device_sub_ver) {
        this.device_sub_ver = device_sub_ver;
    }

    public String getService_string() {
        return service_string;
    }

    public void setService_string(String service_string) {
        this.service_string = service_string;
    }

    public String getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }

    public int getShare_level() {
        return share_level;
    }

    public void setShare_level(int share_level) {
        this.share_level = share_level;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_version() {
        return device_version;
    }

    public void setDevice_version(String device_version) {
        this.device_version = device_version;
    }

    public boolean isDevice_online() {
        return device_online;
    }

    public void setDevice_online(boolean device_online) {
        this.device_online = device_online;
    }

    public String getDevice_model() {
        return device_model;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    public int getDevice_type() {
        return device_type;
    }

    public void setDevice_type(int device_type) {
        this.device_type = device_type;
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

    @Override
    public String toString() {
        // Prints only device_name, device_sn, ip_addr and mac_addr, and leaves out the inherited
        // camera list and every other field. device_sn is quoted and the other three are not, and
        // null values print as null.
        return "RespCameraInfo{" +
                "device_name = " + device_name +
                ", device_sn='" + device_sn + '\'' +
                ", ip_addr = "+ip_addr +
                ", mac_addr = "+mac_addr +
                '}';
    }
}
