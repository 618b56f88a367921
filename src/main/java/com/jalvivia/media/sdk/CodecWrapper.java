/*
 * Wraps one native codec handle per instance and routes audio and H.264 calls through it to native
 * methods; the static block loads the XMMedia library when the class initializes. setSurface
 * stores the surface, creates a new two-int size array and calls init, which creates the handle
 * from the static context only while the handle is 0. release frees the handle and sets it back to
 * 0, so a later init creates a fresh one. decodeStream, getFrame, init and release are
 * synchronized on the instance, so a release cannot zero the handle in the middle of a
 * decodeStream or getFrame call.
 */
package com.jalvivia.media.sdk;

import android.content.Context;
import android.view.Surface;

import com.jalvivia.sdk.utlis.MediaEngine;

public abstract class CodecWrapper {

    /**
     * Shared by every wrapper; init passes it to getCodec, so codecs created before setContext
     * receive null.
     */
    private static Context appContext = null;
    // Native codec instance; 0 while no codec has been created
    private long codecHandle;
    /**
     * Null until setSurface runs, so getVideoSize returns null before a surface is set.
     */
    private int[] videoSize;
    private Surface surface;

    static {
        System.loadLibrary("XMMedia");
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    protected int[] getVideoSize() {
        return videoSize;
    }

    public byte[] decodeG711a(byte[] buffer, int len) {
        return decodeG711a(buffer, len, codecHandle);
    }

    public native byte[] decodeG711a(byte[] buffer, int len, long codecHandle);


    public native void decodeH264(byte[] stream, int length, long codecHandle, Surface surface, int[] videoSize, int flags);


    public native void decodeH264ToRGB(byte[] stream, int length, long codecHandle);

    public byte[] decodePCM(byte[] buffer, int len) {
        return decodePCM(buffer, len, codecHandle);

    }

    public native byte[] decodePCM(byte[] buffer, int len, long codecHandle);

    public synchronized void decodeStream(byte[] data, int length, int flags) {
        // Drops the frame instead of calling native code when there is no data, no surface or no
        // codec yet.
        if ((data != null) && (this.surface != null) && (this.codecHandle != 0)) {
            decodeH264(data, length, this.codecHandle, this.surface, this.videoSize, flags);
        }
    }

    public native byte[] encodeH264(byte[] buffer, int width, int height);

    public byte[] encodePCM(byte[] buffer, int len) {
        return encodePCM(buffer, len, codecHandle);
    }

    public native byte[] encodePCM(byte[] buffer, int len, long codecHandle);

    public native long getCodec(Context context);


    public synchronized byte[] getFrame() {
        // Returns null rather than passing a zero handle to native code.
        if (codecHandle == 0) {
            return null;
        }
        return getLastFrameVideo(codecHandle, videoSize);
    }

    public native byte[] getLastFrameVideo(long handle, int[] videoSize);

    public String getVersion() {
        return MediaEngine.getVersion();
    }

    public void h264ToRGB(byte[] stream, int length) {
        decodeH264ToRGB(stream, length, codecHandle);
    }

    public synchronized void init() {
        // Repeated setSurface calls reuse the existing handle instead of creating a second codec.
        if (codecHandle == 0) {
            codecHandle = getCodec(appContext);
        }
    }

    public native byte[] initData(byte[] extradata, int width, int height);

    public void openCodecLog(boolean pOpen) {
        openLog(codecHandle, pOpen);
    }

    public native void openLog(long codecHandle, boolean openLog);

    public synchronized void release() {
        // The native codec is freed before the handle is zeroed, so later guarded calls see 0 and
        // skip native work.
        releaseCodec(codecHandle);
        codecHandle = 0;
    }

    public native void releaseCodec(long handle);

    public native void setRotate(int rotate);

    public void setSurface(Surface surface) {
        this.surface = surface;
        // Each call replaces the array, so an array returned earlier by getVideoSize is no longer
        // the one handed to native code.
        this.videoSize = new int[2];
        init();
    }
}
