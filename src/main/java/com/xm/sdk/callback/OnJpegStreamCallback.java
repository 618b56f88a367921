package com.xm.sdk.callback;

/**
 * Receives each JPEG picture that the device streams, whole.
 */
public interface OnJpegStreamCallback {
    void onJpegResult(int frameNum, byte[] jpeg);
}
