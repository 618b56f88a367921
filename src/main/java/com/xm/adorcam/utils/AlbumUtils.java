/*
 * Copies an image into the shared MediaStore image collection. Each method inserts a new row with
 * a display name, the PNG MIME type and a relative path under Pictures, then streams bytes into
 * the URI that the ContentResolver returns. saveImageWithAndroidQ copies an existing file into
 * Pictures/<folder> and reports success as a boolean. saveBitmap first compresses a Bitmap into an
 * app-specific file, then copies that file into Pictures, asks the media scanner to scan it and
 * returns its path. Both rely on the RELATIVE_PATH column, which MediaStore defines from Android
 * 10 (API 29).
 */
package com.xm.adorcam.utils;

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

public class AlbumUtils {
    /**
     * 保存文件到MediaStore
     *
     * @param context
     * @param file
     * @param title
     * @param folder(保存在根目录下的folder)
     */
    public static boolean saveImageWithAndroidQ(Context context, File file, String title, String folder) {

        //步骤二: 设置文件信息 (系统文件百科的媒体文件列表，需要增加改图片的信息)
        //这里运用ContentValues() 来添加，这个东西你熟悉sql语句的话，这个就有点像是一个列表，里面可以用put() 来添加东西。
        ContentValues contentValues = new ContentValues();
        // DESCRIPTION and TITLE are fixed values; only DISPLAY_NAME comes from the caller, here
        // from title.
        contentValues.put(MediaStore.Images.Media.DESCRIPTION, "This is an image");
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        contentValues.put(MediaStore.Images.Media.TITLE, "Image.png");
        // The relative path puts the image in a subfolder of Pictures; for example, folder "cam"
        // stores it under Pictures/cam in shared storage.
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder);

        Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;


        //步骤三:  获得插入后的文件所在的路径（因为要写入刚才插入的文件）
        // 在外部存储中创建一个新的URI记录
        // 返回新的URI
        ContentResolver cr = context.getContentResolver();
        // insert can return null when the provider refuses the row; no stream is then opened, and
        // the method ends up returning false.
        Uri insertUri = cr.insert(external, contentValues);


        //步骤四:  将图片写入到这个uri下面
        BufferedInputStream is = null;
        OutputStream os = null;
        try {

            // 输出字节流：将一个图片写入到该图片的outputStream 字节流中
            // 将一个输入流写入到一个输出流中
            is = new BufferedInputStream(new FileInputStream(file));

            // 一个UriOutputStream ，实际上是一个以Uri创建的输出流
            if (insertUri != null) {
                os = cr.openOutputStream(insertUri);
            }

            // 将输入流的数据传递到输出流中
            if (os != null) {
                // Copies in 4 KB chunks until read returns -1 and writes only len bytes, because
                // the last read can fill part of the buffer; for example, a 10 000-byte file is
                // read as 4096, 4096 and 1808.
                byte[] buffer = new byte[4 * 1024];
                while (true) {
                    int len = is.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    os.write(buffer, 0, len);
                }
                os.flush();
            }
            // True only when a stream was opened and the whole copy finished; finally still closes
            // both streams before the value is returned.
            return os != null;
        } catch (IOException e) {
            // 读写失败时返回 false
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after an IOException was caught.
        return false;
    }

    /**
     * Writes the bitmap as a PNG into a file in app-specific storage, then copies it into
     * MediaStore under Pictures/ and returns the file's path. Returns null, and deletes the file, on
     * any exception or when MediaStore gives no stream to copy into.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String name) {
        File f = null;
        FileOutputStream output = null;
        OutputStream os = null;
        BufferedInputStream is = null;
        String filePath;
        String savedPath = null;
        try {

            // The directory is Pictures/<package>/photo/ inside the app-specific external files
            // directory; string concatenation turns the File from getExternalFilesDir into its
            // path.
            filePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + context.getPackageName() + "/photo/";

            f = new File(filePath);

            Log.e("aaa->", " filePath:" + f.getPath() + " fileAbsolutePath:" + f.getAbsolutePath());

            // mkdirs creates every missing parent; its result is only logged, and a failure
            // surfaces as an exception from the FileOutputStream below.
            if (!f.exists()) {
                boolean is1 = f.mkdirs();
                Log.e("aaa->", "is: " + is1);
            }
            f = new File(f, name);

            output = new FileOutputStream(f);

            // 将位图以PNG格式写入临时文件
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);

            // The quality value 100 passed to compress has no effect for PNG, which is lossless.
            output.flush();


            //步骤二: 设置文件信息 (系统文件百科的媒体文件列表，需要增加改图片的信息)
            //这里运用ContentValues() 来添加，这个东西你熟悉sql语句的话，这个就有点像是一个列表，里面可以用put() 来添加东西。
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.DESCRIPTION, "This is an image");
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.Images.Media.TITLE, "Image.png");
            // Unlike saveImageWithAndroidQ there is no subfolder: the copy lands directly in
            // Pictures/ under the given name.
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/");

            Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;


            //步骤三:  获得插入后的文件所在的路径（因为要写入刚才插入的文件）
            // 在外部存储中创建一个新的URI记录
            // 返回新的URI
            ContentResolver cr = context.getContentResolver();
            // A null URI leaves os null, which takes the else branch below and returns null.
            Uri insertUri = cr.insert(external, contentValues);


            //步骤四:  将图片写入到这个uri下面
            // 输出字节流：将一个图片写入到该图片的outputStream 字节流中
            // 将一个输入流写入到一个输出流中
            is = new BufferedInputStream(new FileInputStream(f));

            // 一个UriOutputStream ，实际上是一个以Uri创建的输出流
            if (insertUri != null) {
                os = cr.openOutputStream(insertUri);
            }

            // 将输入流的数据传递到输出流中
            if (os != null) {
                byte[] buffer = new byte[4 * 1024];
                while (true) {
                    int len = is.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    os.write(buffer, 0, len);
                }
                os.flush();
            } else {
                // Returning here leaves savedPath null, so finally deletes the app-specific file.
                return null;
            }

            // The scan request points at the app-specific file, not at the MediaStore URI written
            // above.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
            // Setting savedPath before returning is what keeps finally from deleting the file.
            savedPath = f.getPath();
            return savedPath;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The file is deleted after the streams over it are closed, unless its path is returned.
            try {
                if (output != null) {
                    output.close();
                }
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
                if (f != null && savedPath == null) {
                    f.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return null;
    }
}
