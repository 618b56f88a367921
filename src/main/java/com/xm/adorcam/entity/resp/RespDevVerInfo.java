/*
 * Serializable bean for one firmware version entry. It holds model, compile, version and ota_type
 * strings, an int sub_Type, a long build_date and a latest flag, each with a plain accessor and no
 * checks.
 */
package com.xm.adorcam.entity.resp;

import java.io.Serializable;

public class RespDevVerInfo implements Serializable {
    private String model;
    private String compile;
    private String version;
    private String ota_type;
    /**
     * The capital T carries into getSub_Type and setSub_Type, and the bean property name is
     * sub_Type, so rename both names together.
     */
    private int sub_Type;
    private long build_date;
    /**
     * Starts false, so an entry whose flag was never set reads as not latest.
     */
    private boolean latest;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getCompile() {
        return compile;
    }

    public void setCompile(String compile) {
        this.compile = compile;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOta_type() {
        return ota_type;
    }

    public void setOta_type(String ota_type) {
        this.ota_type = ota_type;
    }

    public int getSub_Type() {
        return sub_Type;
    }

    public void setSub_Type(int sub_Type) {
        this.sub_Type = sub_Type;
    }

    public long getBuild_date() {
        return build_date;
    }

    public void setBuild_date(long build_date) {
        this.build_date = build_date;
    }

    public boolean isLatest() {
        return latest;
    }

    public void setLatest(boolean latest) {
        this.latest = latest;
    }

}
