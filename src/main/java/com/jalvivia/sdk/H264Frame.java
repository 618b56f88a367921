/*
 * Plain serializable carrier for one H.264 frame: the encoded bytes plus timestamp, rate, size,
 * type, model and number, each behind a getter and setter. XmMovieViewController hands these to
 * the engine for display and MP4 recording. With no serialVersionUID declared, Java serialization
 * uses the class-derived default.
 */
package com.jalvivia.sdk;

import java.io.Serializable;

public class H264Frame implements Serializable {

    private byte[] h264Data;
    private long frameTimeStamp;
    private int frameRate;
    /**
     * Stored independently of h264Data; no setter ties it to the array length, so the two can
     * disagree.
     */
    private int size;
    private int dataType;
    private int frameModel;
    private int frameNum;

    public int getDataType() {
        return dataType;
    }

    public int getFrameModel() {
        return frameModel;
    }

    public int getFrameNum() {
        return frameNum;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public long getFrameTimeStamp() {
        return frameTimeStamp;
    }

    public byte[] getH264() {
        return h264Data;
    }

    public int getSize() {
        return size;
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

    public void setH264(byte[] h264Data) {
        this.h264Data = h264Data;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
