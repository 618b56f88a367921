/*
 * Holds one camera entry: a name, a serial and an int select value. The fields are independent and
 * read null, null and 0 until set.
 */
package com.xm.adorcam.entity;

public class EventDevice {
    private String cameraName;
    private String cameraSn;
    private int select;

    public String getCameraName() {
        return cameraName;
    }

    public String getCameraSn() {
        return cameraSn;
    }

    public int getSelect() {
        return select;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public void setCameraSn(String cameraSn) {
        this.cameraSn = cameraSn;
    }

    public void setSelect(int select) {
        this.select = select;
    }
}
