package com.xm.sdk.interfaces.av;

import com.xm.sdk.struct.stream.AVStreamHeader;

import org.json.JSONObject;

/**
 * Receives what a session brings in: whole audio and video frames, pictures, the login reply,
 * device pushes, and connection failures.
 */
public abstract class AVStreamListener {

    public void onStartConnect(JSONObject data) { }

    public void onConnectfailed(int code) { }

    public abstract void onReconnectSuccessful();

    public void onPushCmdRet(int cmd, JSONObject data) { }

    public void onVideoData(byte[] data, int length, int frameType, int frameRate, int width, int height, int channel, long timestamp) { }

    public void onVideoDataAVStreamHeader(byte[] data, int length, AVStreamHeader header) { }

    public void onAudioData(byte[] data, int length, long timestamp) { }

    public void onAudioDataAVStreamHeader(byte[] data, int length, AVStreamHeader header) { }

    public void onPhotoDataRet(int packNumber, int photoCmd, int pictureSize, byte[] picture, int photoType, String sendTime, String did) { }
}
