/*
 * Serializable carrier for one H.265 frame with the same fields as H264Frame, but the payload is
 * read and written through getH265 and setH265. Every value is set separately, and no constructor
 * or check links them. With no serialVersionUID declared, the class-derived default applies.
 */
package com.jalvivia.sdk;

import java.io.Serializable;

public class H265Frame implements Serializable {
    private int dataType;
    private int frameModel;
    private int frameNum;
    private int frameRate;
    private long frameTimeStamp;
    private byte[] h265Data;
    /**
     * Kept apart from h265Data; setSize does not consult the array length.
     */
    private int size;

    public int getDataType() {
        return this.dataType;
    }

    public int getFrameModel() {
        return this.frameModel;
    }

    public int getFrameNum() {
        return this.frameNum;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public long getFrameTimeStamp() {
        return this.frameTimeStamp;
    }

    public byte[] getH265() {
        return this.h265Data;
    }

    public int getSize() {
        return this.size;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setFrameModel(int frameModel) {
        this.frameModel = frameModel;
    }

    public void setFrameNum(int frameNum) {
        this.frameNum = frameNum;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setFrameTimeStamp(long frameTimeStamp) {
        this.frameTimeStamp = frameTimeStamp;
    }

    public void setH265(byte[] h265Data) {
        this.h265Data = h265Data;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
