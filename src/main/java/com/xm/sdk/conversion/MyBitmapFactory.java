/*
 * Turns raw data holding 3 bytes per pixel into an opaque ARGB bitmap and encodes it as JPEG at
 * quality 100. createMyBitmap feeds the packed colors from convertByteToColor to
 * Bitmap.createBitmap with offset 0 and stride equal to width, then Bitmap2Bytes compresses the
 * result into a byte array.
 */
package com.xm.sdk.conversion;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class MyBitmapFactory {

    public static byte[] Bitmap2Bytes(Bitmap bm) {  
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();   
    	bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);   
    	return baos.toByteArray();  
    }

	private static int[] convertByteToColor(byte[] data) {
		int size = data.length;
		if (size == 0) {
			return null;
		}

		// 如果不是3的倍数，补一组数据
		boolean pad = false;
		if (size%3 != 0) {
			pad = true;
		}

		// One color per full triple, plus one extra pixel when a remainder is left; for example 10
		// bytes give 3 full pixels plus 1, so 4 colors, and the leftover byte itself is never
		// read.
		int[] color = new int[size / 3 + (pad ? 1 : 0)];
		if (pad == false) {
			for (int i = 0; i < color.length; i++) {
				// The first byte of a triple goes to bits 16-23, the second to 8-15 and the third
				// to 0-7; masking removes sign extension so byte -1 becomes 0xFF in its slot, and
				// alpha is forced to 0xFF.
				int B = (data[i*3] << 16) & 0x00FF0000;
				int G = (data[i*3+1] << 8) & 0x0000FF00;
				int R = data[i*3+2] & 0x000000FF;
				color[i] = 0xFF000000| B | G | R;
			}
		} else {
			for (int i = 0; i < color.length - 1; i++) {
				int B = (data[i*3] << 16) & 0x00FF0000;
				int G = (data[i*3+1] << 8) & 0x0000FF00;
				int R = data[i*3+2] & 0x000000FF;
				color[i] = 0xFF000000| B | G | R;
			}
			// The padding pixel is opaque black, 0xFF000000.
			int B = 0 & 0x00FF0000;
			int G = 0 & 0x0000FF00;
			int R = 0 & 0x000000FF;
			color[color.length - 1] = 0xFF000000| B | G | R;
		}

		return color;
	}

	/**
	 * rawData must supply at least width * height pixels. Returns JPEG bytes, or null on
	 * empty input or any failure. The bitmap is recycled on both paths.
	 */
	public static byte[] createMyBitmap(byte[] rawData, int width, int height){
		int[] color = convertByteToColor(rawData);
		if (color == null) {
			return null;
		}
		Bitmap bitmap= null;
		try {
			bitmap = Bitmap.createBitmap(color,0, width, width, height, Bitmap.Config.ARGB_8888);
			byte[] bytes = Bitmap2Bytes(bitmap);
			bitmap.recycle();
			bitmap = null;
			return bytes;
		} catch(Exception e) {
			if(bitmap !=null) {
				bitmap.recycle();
				bitmap= null;
			}
			return null;
		}
	}
}
