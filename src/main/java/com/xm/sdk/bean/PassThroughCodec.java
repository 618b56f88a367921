package com.xm.sdk.bean;

/**
 * The stream's frames are not encrypted or re-coded: process hands each frame on as it is.
 */
public class PassThroughCodec {
    private static final PassThroughCodec INSTANCE = new PassThroughCodec();

    public static PassThroughCodec getInstance() {
        return INSTANCE;
    }

    public byte[] process(byte[] frame, int frameType) {
        return frame;
    }
}
