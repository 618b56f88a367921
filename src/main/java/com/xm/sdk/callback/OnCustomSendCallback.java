package com.xm.sdk.callback;

/**
 * Progress of a custom file sent to the device: state 0 error, 1 packet lost, 2 received so far,
 * 3 all received; -1 when the device stops answering.
 */
public interface OnCustomSendCallback {
    void onSendResult(int state, int totalPackets, int currentPacket);
}
