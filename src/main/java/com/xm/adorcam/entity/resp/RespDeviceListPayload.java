/*
 * Top-level payload that groups a list of RespDeviceInfo, a list of RespLayoutInfo and a total
 * count. Unlike the device types it holds, it does not implement Serializable.
 */
package com.xm.adorcam.entity.resp;

import java.util.List;

public class RespDeviceListPayload {

    private List<RespDeviceInfo> device_list;
    private List<RespLayoutInfo> layout;
    /**
     * total is set on its own and need not equal the size of device_list.
     */
    private int total;

    public List<RespLayoutInfo> getLayout() {
        return layout;
    }

    public void setLayout(List<RespLayoutInfo> layout) {
        this.layout = layout;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<RespDeviceInfo> getDevice_list() {
        return device_list;
    }

    public void setDevice_list(List<RespDeviceInfo> device_list) {
        this.device_list = device_list;
    }
}
