/*
 * Describes one scene mode of a camera and the four integer states tied to it: recording, push,
 * camera alarm and base alarm. Instances sit in RespScene's mode_list, and toString prints every
 * field for logging.
 */
package com.xm.adorcam.entity.resp.scene;

import java.io.Serializable;

public class RespSceneMode implements Serializable {
    /**
     * Starts at -1 rather than Java's default 0, so if setScene_mode is never called,
     * getScene_mode returns -1 while the four state fields stay at 0.
     */
    private int scene_mode = -1;
    private int record_state;
    private int push_state;
    private int camera_alarm_state;
    private int base_alarm_state;

    public int getScene_mode() {
        return scene_mode;
    }

    public void setScene_mode(int scene_mode) {
        this.scene_mode = scene_mode;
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

    @Override
    public String toString() {
        return "RespSceneMode{" +
                "scene_mode=" + scene_mode +
                ", record_state=" + record_state +
                ", push_state=" + push_state +
                ", camera_alarm_state=" + camera_alarm_state +
                ", base_alarm_state=" + base_alarm_state +
                '}';
    }
}
