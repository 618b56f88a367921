/*
 * Mutable holder for one audio frame: a byte buffer with timestamp, type, rate, AudioDB and
 * sample-rate values, each behind a getter and setter. Five fields are also public, so callers can
 * bypass the accessors. sampRate is private and reachable only through them.
 */
package com.jalvivia.sdk;

public class AudioFrame {

    public byte[] AudioBuff;
    public long frameTimeStamp;
    public int frameType;
    public int frameRate;
    public int AudioDB;
    private int sampRate;

    public byte[] getAudioBuff() {
        return AudioBuff;
    }

    public int getAudioDB() {
        return AudioDB;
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

    public int getSampRate() {
        return sampRate;
    }

    public void setAudioBuff(byte[] audioBuff) {
        AudioBuff = audioBuff;
    }

    public void setAudioDB(int audioDB) {
        AudioDB = audioDB;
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

    public void setSampRate(int sampRate) {
        this.sampRate = sampRate;
    }
}
