/*
 * Describes one shareable device: its did, serial, name and type, plus the DeviceInfoJson cameras
 * listed under it. Four boolean flags sit beside that data, with no logic behind them. Some field
 * declarations are placed between the accessors, so the fields are spread through the class rather
 * than grouped at the top.
 */
package com.xm.adorcam.entity.resp.share;

import com.xm.adorcam.entity.resp.DeviceInfoJson;

import java.io.Serializable;
import java.util.List;

public class RespShareDeviceInfo implements Serializable {
    /**
     * selectBox, deviceBox, deviceSelect and added are plain booleans that default to false; this
     * class sets none of them itself and only stores what callers pass to the setters.
     */
    private boolean selectBox;

    public boolean isSelectBox() {
        return selectBox;
    }

    public void setSelectBox(boolean selectBox) {
        this.selectBox = selectBox;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public boolean isDeviceBox() {
        return deviceBox;
    }

    public void setDeviceBox(boolean deviceBox) {
        this.deviceBox = deviceBox;
    }

    private boolean deviceBox;

    public boolean isDeviceSelect() {
        return deviceSelect;
    }

    public void setDeviceSelect(boolean deviceSelect) {
        this.deviceSelect = deviceSelect;
    }

    private boolean deviceSelect;

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    private boolean added;
    private String device_did;
    private String device_name;
    private String device_sn;
    private int device_type;
    /**
     * Stays null until setCamera_list is called, so callers that iterate it should allow for null.
     */
    private List<DeviceInfoJson> camera_list;

    public String getDevice_did() {
        return device_did;
    }

    public void setDevice_did(String device_did) {
        this.device_did = device_did;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public int getDevice_type() {
        return device_type;
    }

    public void setDevice_type(int device_type) {
        this.device_type = device_type;
    }

    public List<DeviceInfoJson> getCamera_list() {
        return camera_list;
    }

    public void setCamera_list(List<DeviceInfoJson> camera_list) {
        this.camera_list = camera_list;
    }


}
