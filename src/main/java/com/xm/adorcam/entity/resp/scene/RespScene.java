/*
 * Holds one camera's scene data: a serial number, a current scene mode and the list of per-mode
 * settings in RespSceneMode entries; RespSceneState groups several of these.
 */
package com.xm.adorcam.entity.resp.scene;

import java.io.Serializable;
import java.util.List;

public class RespScene implements Serializable {
    private int scene_mode;
    private String camera_sn;
    /**
     * Each entry has its own scene_mode, so this list can hold the settings for several modes of
     * the same camera.
     */
    private List<RespSceneMode> mode_list;
    public int getScene_mode() {
        return scene_mode;
    }

    public void setScene_mode(int scene_mode) {
        this.scene_mode = scene_mode;
    }

    public String getCamera_sn() {
        return camera_sn;
    }

    public void setCamera_sn(String camera_sn) {
        this.camera_sn = camera_sn;
    }

    public List<RespSceneMode> getMode_list() {
        return mode_list;
    }

    public void setMode_list(List<RespSceneMode> mode_list) {
        this.mode_list = mode_list;
    }

    @Override
    public String toString() {
        return "RespScene{" +
                "camera_sn = " + camera_sn
                + ", mode_list = " + mode_list;
    }
}
