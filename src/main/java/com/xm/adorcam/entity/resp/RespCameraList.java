/*
 * Pairs a list of RespCameraInfo with a camera_total count in a Serializable bean.
 */
package com.xm.adorcam.entity.resp;

import java.io.Serializable;
import java.util.List;

public class RespCameraList implements Serializable {
    /**
     * The list and the count are set independently, so camera_total need not match the list's
     * size.
     */
    private List<RespCameraInfo> camera_list;
    private int camera_total;

    public List<RespCameraInfo> getCamera_list() {
        return camera_list;
    }

    public void setCamera_list(List<RespCameraInfo> camera_list) {
        this.camera_list = camera_list;
    }

    public int getCamera_total() {
        return camera_total;
    }

    public void setCamera_total(int camera_total) {
        this.camera_total = camera_total;
    }


}
