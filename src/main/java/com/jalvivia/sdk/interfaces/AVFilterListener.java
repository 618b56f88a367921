/*
 * Callbacks through which a codec pipeline reports audio data, last-frame RGB pixels, numbered
 * notifications and frames it has finished using.
 */
package com.jalvivia.sdk.interfaces;

import com.jalvivia.sdk.AudioFrame;
import com.jalvivia.sdk.H264Frame;

public interface AVFilterListener {

    void onAudioRecordData(final AudioFrame frame);

    void onLastFrameRgbData(final int[] rgbData, int w, int h, final boolean isLast);

    void onCodecNotify(int code, Object o);

    void onVideoFrameUsed(final H264Frame frame);

    void onAudioFrameUsed(final AudioFrame frame);
}
