package com.xm.adorcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Video frames to pictures: decoded ARGB frames become bitmaps, JPEG files (device thumbnails,
 * screenshots), and copies in the phone's album.
 */
public class ImageUtils {
    private static final String ALBUM_FOLDER = FileUtils.Folder_Path_PIC.substring(1);

    public static Bitmap rgbToBitmap(int[] colors, int width, int height) {
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes a decoded frame to path as a JPEG of the given quality (a device's last picture).
     */
    public static boolean viewCaptureClick(String path, int[] colors, int width, int height, int quality) {
        Bitmap bitmap = rgbToBitmap(colors, width, height);
        boolean saved = saveJpeg(bitmap, path, quality);
        bitmap.recycle();
        return saved;
    }

    /**
     * Writes a screenshot to path as a JPEG and adds it to the phone's album.
     */
    public static boolean viewCaptureClick(Context context, Bitmap bitmap, String path) {
        if (!saveJpeg(bitmap, path, 100)) {
            return false;
        }
        addToAlbum(context, new File(path));
        return true;
    }

    /**
     * Adds a picture that is already on disk (an event thumbnail) to the phone's album.
     */
    public static void downFileSaveImages(Context context, String path) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AlbumUtils.saveImageWithAndroidQ(context, file, file.getName(), ALBUM_FOLDER);
            return;
        }
        File copy = new File(FileUtils.getScreenshotPath(context), file.getName());
        if (copyFile(file, copy)) {
            FileUtils.updateMedia(context, copy.getPath(), "image/jpeg");
        }
    }

    private static void addToAlbum(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AlbumUtils.saveImageWithAndroidQ(context, file, file.getName(), ALBUM_FOLDER);
        } else {
            FileUtils.updateMedia(context, file.getPath(), "image/jpeg");
        }
    }

    private static boolean saveJpeg(Bitmap bitmap, String path, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream os = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } catch (IOException e) {
            AppLog.log(e.toString());
            return false;
        }
    }

    private static boolean copyFile(File from, File to) {
        try (InputStream is = new FileInputStream(from); OutputStream os = new FileOutputStream(to)) {
            byte[] buffer = new byte[4 * 1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            AppLog.log(e.toString());
            return false;
        }
    }
}
