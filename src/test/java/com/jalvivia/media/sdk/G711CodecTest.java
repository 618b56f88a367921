/*
 * Checks G711Codec's A-law encoding: each 16-bit sample round-trips within half a step, and four
 * chosen samples give fixed codes.
 */
package com.jalvivia.media.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711CodecTest {

    @Test
    public void encodeThenDecodeKeepsEverySampleWithinHalfTheALawStep() {
        byte[] pcm = new byte[65536 * 2];
        for (int i = 0; i < 65536; i++) {
            short sample = (short) (i - 32768);
            // Samples are laid out little-endian, low byte first, in the same order the decode
            // check reads them back.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        G711Codec codec = G711Codec.getInstance();
        byte[] alaw = codec.encodeG711a(pcm, pcm.length);
        byte[] decoded = codec.decodeG711a(alaw, alaw.length);
        for (int i = 0; i < 65536; i++) {
            int sample = i - 32768;
            // Masking the low byte stops its sign extension; the high byte keeps its sign, and the
            // short cast restores the 16-bit range.
            int back = (short) ((decoded[2 * i] & 0xFF) | (decoded[2 * i + 1] << 8));
            // 16 levels per segment: the step is 16 up to 511, then doubles with each segment
            int halfStep = Math.max(8, Integer.highestOneBit(Math.abs(sample)) >> 5);
            assertTrue(sample + " came back as " + back, Math.abs(back - sample) <= halfStep);
        }
    }

    @Test
    public void codesMatchTheStandardALawTable() {
        // zero, full scale positive and negative, and the sign-inverted even bits
        byte[] pcm = {0, 0, (byte) 0xFF, 0x7F, 0, (byte) 0x80, (byte) 0xF8, (byte) 0xFF};
        assertArrayEquals(new byte[]{(byte) 0xD5, (byte) 0xAA, 0x2A, 0x55}, G711Codec.getInstance().encodeG711a(pcm, pcm.length));
    }
}
