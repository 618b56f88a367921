package com.xm.adorcam.entity;

/**
 * One MQTT message from the cloud: {"result": true, "cmd_id": int, "payload": {...}}.
 * The payload is kept as Gson reads it, so MyMqttClient can write it back to JSON text.
 */
public class MqttResult {
    private boolean result;
    private int cmd_id;
    private Object payload;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public int getCmd_id() {
        return cmd_id;
    }

    public void setCmd_id(int cmd_id) {
        this.cmd_id = cmd_id;
    }

    public int getCmdId() {
        return cmd_id;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
