/*
 * Wraps a list of RespScene objects, one per camera, as a single serializable value.
 */
package com.xm.adorcam.entity.resp.scene;

import java.io.Serializable;
import java.util.List;

public class RespSceneState implements Serializable {
    private List<RespScene> scene_list;

    public List<RespScene> getScene_list() {
        return scene_list;
    }

    public void setScene_list(List<RespScene> scene_list) {
        this.scene_list = scene_list;
    }
}
