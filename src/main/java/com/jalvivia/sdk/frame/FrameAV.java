package com.jalvivia.sdk.frame;

/**
 * One audio frame from the stream. frameType 1 is AAC (ADTS), 0 is G.711 a-law. The data array is
 * kept by reference.
 */
public class FrameAV {

    private byte[] frameData;
    private int frameType;
    private long frameTimeStamp;

    public byte[] getFrameData() {
        return frameData;
    }

    public long getFrameTimeStamp() {
        return frameTimeStamp;
    }

    public int getFrameType() {
        return frameType;
    }

    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

    public void setFrameTimeStamp(long frameTimeStamp) {
        this.frameTimeStamp = frameTimeStamp;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }
}
