/*
 * Holds one camera's audio and video codec description in four plain fields named after their JSON
 * keys. Being Serializable, it can travel inside other serialized objects that hold it.
 */
package com.xm.adorcam.entity.resp;

import java.io.Serializable;

/**
 * The codecs a camera streams with, as the device list reports them (e.g. "AAC-LC", 8000, 1,
 * "H.264").
 */
public class RespCameraCodec implements Serializable {
    private String audio_codec;
    /**
     * Samples per second; an int, so a missing rate reads as 0.
     */
    private int sample_rate;
    /**
     * Number of audio channels; 1 is mono.
     */
    private int channel_count;
    private String video_codec;

    public String getAudio_codec() {
        return audio_codec;
    }

    public void setAudio_codec(String audio_codec) {
        this.audio_codec = audio_codec;
    }

    public int getSample_rate() {
        return sample_rate;
    }

    public void setSample_rate(int sample_rate) {
        this.sample_rate = sample_rate;
    }

    public int getChannel_count() {
        return channel_count;
    }

    public void setChannel_count(int channel_count) {
        this.channel_count = channel_count;
    }

    public String getVideo_codec() {
        return video_codec;
    }

    public void setVideo_codec(String video_codec) {
        this.video_codec = video_codec;
    }
}
