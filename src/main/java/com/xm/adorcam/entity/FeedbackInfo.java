/*
 * Carries a feedback form as plain fields whose names are the JSON keys they are written under.
 * The getters and setters only store and return values, with no checks or conversion.
 */
package com.xm.adorcam.entity;

import java.util.List;

/**
 * The feedback form as the cloud takes it; field names are the JSON keys.
 */
public class FeedbackInfo {
    private String app_name;
    private String app_system;
    private String contact;
    private String app_version;
    /**
     * An int, so an unset status is 0 rather than absent.
     */
    private int light_status;
    private String message;
    /**
     * A long that reads 0 until setPic_id is called.
     */
    private long pic_id;
    /**
     * Several type numbers can go in one form; null until setType is called.
     */
    private List<Integer> type;
    private String phone_info;
    private String sn;

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getApp_system() {
        return app_system;
    }

    public void setApp_system(String app_system) {
        this.app_system = app_system;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public int getLight_status() {
        return light_status;
    }

    public void setLight_status(int light_status) {
        this.light_status = light_status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getPic_id() {
        return pic_id;
    }

    public void setPic_id(long pic_id) {
        this.pic_id = pic_id;
    }

    public List<Integer> getType() {
        return type;
    }

    /**
     * Stores the caller's list itself, so later changes to it show up here too.
     */
    public void setType(List<Integer> type) {
        this.type = type;
    }

    public String getPhone_info() {
        return phone_info;
    }

    public void setPhone_info(String phone_info) {
        this.phone_info = phone_info;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
