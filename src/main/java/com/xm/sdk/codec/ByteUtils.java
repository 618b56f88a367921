/*
 * Static helpers that read single bits and bit groups from a byte and convert between int, long
 * and short values and little-endian byte arrays, with the lowest byte at index 0. Masking with
 * 0xff keeps the sign of a negative byte out of every result, and the array readers expect at
 * least as many elements as the target type has bytes.
 */
package com.xm.sdk.codec;

public class ByteUtils {

    /**
     * 获得字节某一位的二进制
     * 
     * @param abyte
     * @param pos
     * @return 0或者1，异常情况下返回 -1
     */
    public static byte getBit(byte abyte, int pos) {

        byte ret = -1;
        switch (pos) {
        case 0:
            ret = (byte) ((abyte >> 0) & 0x01);
            break;
        case 1:
            ret = (byte) ((abyte >> 1) & 0x01);
            break;
        case 2:
            ret = (byte) ((abyte >> 2) & 0x01);
            break;
        case 3:
            ret = (byte) ((abyte >> 3) & 0x01);
            break;
        case 4:
            ret = (byte) ((abyte >> 4) & 0x01);
            break;
        case 5:
            ret = (byte) ((abyte >> 5) & 0x01);
            break;
        case 6:
            ret = (byte) ((abyte >> 6) & 0x01);
            break;
        case 7:
            // Sign extension fills the high bits here but the 0x01 mask removes them, so byte 0x80
            // (-128) still gives 1.
            ret = (byte) ((abyte >> 7) & 0x01);
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * 获得 字节高四位
     */
    public static int getHighNibble(byte abyte) {
        // Widening to 0..255 first avoids sign bits; byte 0xA5 (-91) gives high nibble 10.
        int value = abyte & 0xff;
        return (value & 0xf0) >> 4;
    }

    /**
     * 获得 字节低四位
     */
    public static int getLowNibble(byte abyte) {
        int value = abyte & 0xff;
        return (value & 0x0f);
    }

    /**
     * 获得 字节低五位
     */
    public static int getLow5Bits(byte abyte) {
        // The result is always within 0..31.
        int value = abyte & 0xff;
        return (value & 0x1f);
    }

    public static int bytesToInt(byte[] bytes) {
        // Little-endian: {0x01, 0x02, 0, 0} gives 0x0201 = 513; arrays shorter than 4 throw
        // ArrayIndexOutOfBoundsException.
        int addr = ((bytes[3] & 0xff) << 24) | ((bytes[2] & 0xff) << 16) | ((bytes[1] & 0xff) << 8)
                | (bytes[0] & 0xff);
        return addr;
    }

    public static long bytesToLong(byte[] bytes) {
        long addr = 0;
        for (int i = 0; i < 8; i++) {
            // The 0xffL mask makes the shift long arithmetic, so shifts up to 56 place bytes
            // correctly instead of wrapping as an int shift would.
            addr |= ((bytes[i] & 0xffL) << (8 * i));
        }
        return addr;
    }

    public static short bytesToShort(byte[] bytes) {
        // {0xFF, 0x7F} gives 0x7F00, then adding 0xFF yields 32767.
        short addr = (short) ((bytes[1] & 0xff) << 8);
        addr += (short) (bytes[0] & 0xff);
        return addr;
    }

    // little-endian, lowest byte first
    public static byte[] intToBytes(int value) {
        int len = 4;
        byte[] b = new byte[len];
        for (int i = 0, shift = 0; i < len; i++, shift += 8) {
            // The byte cast keeps only the low 8 bits of each shifted value.
            b[i] = (byte) (value >> shift);
        }
        return b;
    }

    // little-endian, lowest byte first
    public static byte[] shortToBytes(short value) {
        int len = 2;
        byte[] b = new byte[len];
        for (int i = 0, shift = 0; i < len; i++, shift += 8) {
            // The short is sign-extended to int before shifting, and the 0xFF mask keeps only the
            // wanted byte.
            b[i] = (byte) (value >>> shift & 0xFF);
        }
        return b;
    }
}
