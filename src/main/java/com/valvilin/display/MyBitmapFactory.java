/*
 * Converts between Android Bitmaps and raw data. It packs 3-byte RGB triples into opaque ARGB
 * pixels, builds ARGB_8888 bitmaps from them, and encodes bitmaps as JPEG bytes. createRGB chains
 * all three steps, and the bitmap builders return null on empty data or any creation failure.
 */
package com.valvilin.display;

import android.graphics.Bitmap;

import com.jalvivia.sdk.log.LogCodec;

import java.io.ByteArrayOutputStream;

public class MyBitmapFactory {

    /**
     * 将bitmap转为Byte数组
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting; the result is encoded JPEG, not raw pixels.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    public static int[] convertByteToColor(byte[] data){
        int size = data.length;
        if (size == 0) {
            return null;
        }
        boolean pad = size % 3 != 0;
        LogCodec.log("data size="+size);
        // One pixel per 3 bytes plus one for a partial triple. For example, 7 bytes give 3 pixels,
        // the last one opaque black, with the leftover byte ignored.
        int len = (size / 3) + (pad ? 1 : 0);
        int[] color = new int[len];
        int i;
        // 处理余数部分
        if (pad) {
            for (i = 0; i < len - 1; i++) {
                // The masks undo sign extension of Java's signed bytes: (byte)0x80 << 16 is
                // 0xFF800000, and masking leaves 0x00800000. Bytes 0x12, 0x34, 0x56 give
                // 0xFF123456.
                color[i] = (data[i * 3] << 16 & 0x00FF0000) |
                        (data[i * 3 + 1] << 8 & 0x0000FF00) |
                        (data[i * 3 + 2] & 0x000000FF) | 0xFF000000;
            }
            color[len - 1] = 0xFF000000;
        } else {
            for (i = 0; i < len; i++) {
                color[i] = (data[i * 3] << 16 & 0x00FF0000) |
                        (data[i * 3 + 1] << 8 & 0x0000FF00) |
                        (data[i * 3 + 2] & 0x000000FF) | 0xFF000000;
            }
        }
        return color;
    }

    public static Bitmap createMyBitmap(byte[] data, int width, int height){

        int[] rgba =convertByteToColor(data);
        if(rgba == null) return  null;
        try {
            long start = System.currentTimeMillis();
            // The stride equals width, so rgba must hold at least width*height ints; a shorter
            // array throws, and null is returned.
            Bitmap res = Bitmap.createBitmap(rgba, 0, width, width, height,
                    Bitmap.Config.ARGB_8888);
            LogCodec.log("耗时:"+(System.currentTimeMillis()-start));
            return res;
        } catch (Exception e){
            return null;
        }
    }

    public static Bitmap createMyBitmap(int[] rgba, int width, int height){

        try {
            long start = System.currentTimeMillis();
            Bitmap res = Bitmap.createBitmap(rgba, 0, width, width, height,
                    Bitmap.Config.ARGB_8888);
            LogCodec.log("耗时:"+(System.currentTimeMillis()-start));
            return res;
        } catch (Exception e){
            return null;
        }
    }

    public static byte[] createRGB(byte[] data, int width, int height){
        int[] rgba =convertByteToColor(data);
        if(rgba == null) return  null;
        Bitmap res = null;
        byte[] byteRGB;
        try {
            res = Bitmap.createBitmap(rgba, 0, width, width, height,
                    Bitmap.Config.ARGB_8888);
            byteRGB = Bitmap2Bytes(res);
            // Recycled on both the success and failure paths, since only the JPEG bytes leave this
            // method.
            res.recycle();
            return byteRGB;
        } catch (Exception e){
            if(res != null)res.recycle();
            return null;
        }
    }

}
