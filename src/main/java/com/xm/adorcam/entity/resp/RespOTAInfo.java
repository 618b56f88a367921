/*
 * Serializable bean that ties one camera_sn to a list of RespDevVerInfo version entries and an int
 * camera_status.
 */
package com.xm.adorcam.entity.resp;

import java.io.Serializable;
import java.util.List;

public class RespOTAInfo implements Serializable {
    private String camera_sn;
    /**
     * Stays null until setOta_list is called, and the setter stores the given list reference
     * rather than a copy.
     */
    private List<RespDevVerInfo> ota_list;
    /**
     * Starts at 0, not at the -1 marker that RespCameraInfo uses.
     */
    private int camera_status;

    public String getCamera_sn() {
        return camera_sn;
    }

    public void setCamera_sn(String camera_sn) {
        this.camera_sn = camera_sn;
    }

    public int getCamera_status() {
        return camera_status;
    }

    public void setCamera_status(int camera_status) {
        this.camera_status = camera_status;
    }

    public List<RespDevVerInfo> getOta_list() {
        return ota_list;
    }

    public void setOta_list(List<RespDevVerInfo> ota_list) {
        this.ota_list = ota_list;
    }
}
