/*
 * Copies image data into the shared MediaStore image collection. One method streams an existing
 * file into a newly inserted MediaStore row under Pictures/ plus a subfolder. The other first
 * writes a Bitmap as PNG into the app's external files directory, then copies that file into a new
 * row under Pictures/ and broadcasts a media scan for the private file. A missing MediaStore row
 * or output stream ends in a failure value: false from the first method, null from the second.
 */
package com.xm.halo.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class AlbumUtils {
    //保存图片到相册
    public static boolean saveImageWithAndroidQ(Context context, File file,
                                                String fileName, String description) {
        // The description argument only names the subfolder: "Halo" puts the image under
        // Pictures/Halo, while the DESCRIPTION column always gets fixed text. The MIME type is
        // always image/png, whatever the file holds.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DESCRIPTION, "This is an image");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.TITLE, "Image.png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + description);
        Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        // insert can return null; then no output stream is opened and result stays false. The
        // source file is still opened first, so a missing file throws FileNotFoundException and
        // ends in the catch below.
        Uri insertUri = resolver.insert(external, values);
        BufferedInputStream inputStream = null;
        OutputStream os = null;
        boolean result = false;

        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            if (insertUri != null) {
                os = resolver.openOutputStream(insertUri);
            }
            if (os != null) {
                // Copies in 4 KB chunks until read reports end of stream with -1.
                byte[] buffer = new byte[4 * 1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                os.flush();
            }
            // True only when an output stream was opened and the whole copy finished without an
            // IOException.
            result = os != null;
        } catch (IOException e) {
            // the copy failed, result stays false
        } finally {
            // Each stream is closed in its own try, so a failure closing the output still lets the
            // input be closed.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    //传bitmap保存图片到相册
    public static String saveBitmap(Context context, Bitmap mBitmap, String bitName) {
        // Returns the path of the app-private PNG on success and null on any failure. bitName is
        // both the private file name and the MediaStore DISPLAY_NAME.
        String fileName = bitName;
        String subForder;
        File file = null;
        FileOutputStream out = null;
        OutputStream outputstream = null;
        BufferedInputStream inputStream = null;
        String savedPath = null;
        try {
            String root = Environment.DIRECTORY_PICTURES;
            // The File returned by getExternalFilesDir is joined as a string, giving a path like
            // <external files>/Pictures/<package>/photo/.
            subForder = context.getExternalFilesDir(root)
                    + "/" + context.getPackageName() + "/photo/";
            File foder = new File(subForder);
            Log.e("aaa->", " filePath:" + foder.getPath() + " fileAbsolutePath:"
                    + foder.getAbsolutePath());
            // The mkdirs result is only logged. If the folder still does not exist, the
            // FileOutputStream below throws and the method returns null.
            if (!foder.exists()) {
                boolean is = foder.mkdirs();
                Log.e("aaa->", "is: "+ is);
            }
            file = new File(foder, fileName);

            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DESCRIPTION, "This is an image");
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.TITLE, "Image.png");
            // Unlike the other method, the copy goes straight into Pictures/ with no subfolder.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/");
            Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = context.getContentResolver();
            Uri insertUri = resolver.insert(external, values);

            inputStream = new BufferedInputStream(new FileInputStream(file));
            if (insertUri != null) {
                outputstream = resolver.openOutputStream(insertUri);
            }
            if (outputstream != null) {
                byte[] buffer = new byte[4 * 1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputstream.write(buffer, 0, len);
                }
                outputstream.flush();
            } else {
                // Returning here still runs the finally block, and because savedPath is null
                // there, the private file is deleted.
                return null;
            }
            // The scan request names the app-private file, not the MediaStore URI.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            // savedPath must be set before returning, because the finally block deletes the file
            // while it is null.
            savedPath = file.getPath();
            return savedPath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (outputstream != null) {
                    outputstream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (file != null && savedPath == null) {
                    // The app-private file is deleted on failure and kept when its path is
                    // returned.
                    file.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
