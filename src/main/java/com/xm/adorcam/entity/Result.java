package com.xm.adorcam.entity;

/**
 * The cloud's response envelope: {"result": true|false, "code": int, "msg": "...", "payload": ...}.
 * OkHttpUtil gives an empty one (result false) for a 401, a 5xx or a body that is not JSON.
 */
public class Result<T> {
    private boolean result;
    private int code;
    private String msg;
    private T payload;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }
}
