/*
 * Static native entry points with no Java body. Each takes a raw array with an explicit length or
 * dimensions and returns the native result directly; ldecodevideo also receives a caller-supplied
 * videoSize array.
 */
package com.jalvivia.sdk;

public class FFmpegNative {
    public static native int lcheckSDK(byte[] bytes, int length);

    public static native byte[] ldecode711(byte[] bytes, int length);

    public static native byte[] ldecode711a(byte[] bytes, int length);

    public static native byte[] ldecodevideo(byte[] bytes, int length, int type, int[] videoSize);

    public static native byte[] lencodePCM(byte[] bytes, int length);

    public static native int lffmpeginit(int codecType, int width, int height);

    public static native byte[] lYUVtoRGB(byte[] yuv, int width, int height);
}
