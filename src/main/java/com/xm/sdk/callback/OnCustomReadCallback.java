package com.xm.sdk.callback;

/**
 * Receives the packets of custom data that the device sends on channel 3.
 */
public interface OnCustomReadCallback {
    void onReadData(byte[] data, int totalPackets, int currentPacket);
}
