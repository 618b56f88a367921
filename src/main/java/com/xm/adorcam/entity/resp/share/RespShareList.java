package com.xm.adorcam.entity.resp.share;

import java.io.Serializable;
import java.util.List;

/**
 * The share list payload: how many shares there are, and each of them.
 */
public class RespShareList implements Serializable {
    private int total;
    private List<RespShareInfo> share_list;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<RespShareInfo> getShare_list() {
        return share_list;
    }

    public void setShare_list(List<RespShareInfo> share_list) {
        this.share_list = share_list;
    }
}
