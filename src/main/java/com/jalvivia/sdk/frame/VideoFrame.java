package com.jalvivia.sdk.frame;

/**
 * One encoded video frame for VideoFrameBuffer and the MP4 packager. frameModel 1 is a key frame;
 * frames with model 10 are not decoded. The buffer is kept by reference.
 */
public class VideoFrame {

    private byte[] buff;
    private long frameTimeStamp;
    private int frameRate;
    private int frameModel;
    private int frameType;

    public byte[] getBuff() {
        return buff;
    }

    public int getFrameModel() {
        return frameModel;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public long getFrameTimeStamp() {
        return frameTimeStamp;
    }

    public int getFrameType() {
        return frameType;
    }

    public void setBuff(byte[] buff) {
        this.buff = buff;
    }

    public void setFrameModel(int frameModel) {
        this.frameModel = frameModel;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setFrameTimeStamp(long frameTimeStamp) {
        this.frameTimeStamp = frameTimeStamp;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }
}
