/*
 * Serializable record of one camera entry, holding camera_name, camera_sn, device_sn and
 * device_did plus four boolean flags. The underscore-named strings sit beside camelCase flags
 * (cameraBox, cameraSelect, selectBox) that their setters change one at a time, and nothing in the
 * class ties a flag to the strings.
 */
package com.xm.adorcam.entity.resp;

import java.io.Serializable;

public class DeviceInfoJson implements Serializable {
    private String camera_name;
    private String camera_sn;
    private String device_sn;
    /**
     * Defaults to false until setAdded(true) is called.
     */
    private boolean added;
    private String device_did;
    /**
     * These three flags are separate fields, so setting one leaves the others as they were, and
     * any relation between them is up to the callers.
     */
    private boolean cameraBox;
    private boolean cameraSelect;
    private boolean selectBox;

    public boolean isSelectBox() {
        return selectBox;
    }

    public void setSelectBox(boolean selectBox) {
        this.selectBox = selectBox;
    }

    public String getCamera_name() {
        return camera_name;
    }

    public void setCamera_name(String camera_name) {
        this.camera_name = camera_name;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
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

    public String getCamera_sn() {
        return camera_sn;
    }

    public void setCamera_sn(String camera_sn) {
        this.camera_sn = camera_sn;
    }

    public boolean isCameraBox() {
        return cameraBox;
    }

    public void setCameraBox(boolean cameraBox) {
        this.cameraBox = cameraBox;
    }

    public boolean isCameraSelect() {
        return cameraSelect;
    }

    public void setCameraSelect(boolean cameraSelect) {
        this.cameraSelect = cameraSelect;
    }
}
