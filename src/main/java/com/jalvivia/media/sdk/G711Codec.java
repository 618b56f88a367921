package com.jalvivia.media.sdk;

/**
 * G.711 a-law: one byte per sample against 16-bit little-endian PCM.
 */
public class G711Codec {

    private static final int[] SEGMENT_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    public static G711Codec getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Returns 2 * len bytes of PCM for the first len a-law bytes.
     */
    public byte[] decodeG711a(byte[] buffer, int len) {
        byte[] pcm = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            int a = (buffer[i] ^ 0x55) & 0xFF;
            int segment = (a & 0x70) >> 4;
            int value = (a & 0x0F) << 4;
            if (segment == 0) {
                value += 8;
            } else {
                value = (value + 0x108) << (segment - 1);
            }
            if ((a & 0x80) == 0) {
                value = -value;
            }
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    /**
     * Returns len / 2 a-law bytes for the first len bytes of PCM.
     */
    public byte[] encodeG711a(byte[] buffer, int len) {
        byte[] alaw = new byte[len / 2];
        for (int i = 0; i < alaw.length; i++) {
            int sample = (short) ((buffer[2 * i] & 0xFF) | (buffer[2 * i + 1] << 8));
            // 13-bit magnitude; negative values are folded to one below their magnitude
            int pcm = sample >> 3;
            int mask = 0xD5;
            if (pcm < 0) {
                mask = 0x55;
                pcm = -pcm - 1;
            }
            int segment = 0;
            while (segment < 8 && pcm > SEGMENT_END[segment]) {
                segment++;
            }
            int a;
            if (segment == 8) {
                a = 0x7F;
            } else {
                a = (segment << 4) | ((pcm >> (segment < 2 ? 1 : segment)) & 0x0F);
            }
            alaw[i] = (byte) (a ^ mask);
        }
        return alaw;
    }

    private static class Holder {
        private static G711Codec INSTANCE = new G711Codec();
    }
}
