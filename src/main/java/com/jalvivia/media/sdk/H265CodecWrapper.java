/*
 * Sets the surface both at construction and through setCodecSurface, each time via setSurface, so
 * the codec handle is created on first use. The overrides only delegate to the base class;
 * getVideoSize becomes public.
 */
package com.jalvivia.media.sdk;

import android.view.Surface;

import com.jalvivia.sdk.log.LogCodec;

public class H265CodecWrapper extends CodecWrapper {
    public H265CodecWrapper(Surface surface) {
        if (surface == null) {
            surface = null;
        }
        setSurface(surface);
    }

    public void setCodecSurface(Surface surface) {
        // Logs the surface before applying it, null included.
        LogCodec.log("H265 ------->setCodecSurface :" + surface);
        if (surface == null) {
            surface = null;
        }
        setSurface(surface);
    }

    @Override
    public int[] getVideoSize() {
        return super.getVideoSize();
    }

    @Override
    public byte[] decodeG711a(byte[] buffer, int len) {
        return super.decodeG711a(buffer, len);
    }

    @Override
    public byte[] encodePCM(byte[] buffer, int len) {
        return super.encodePCM(buffer, len);
    }
}
