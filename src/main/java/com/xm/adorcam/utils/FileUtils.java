/*
 * Static helpers for the app's storage directories, file deletion, sharing, content-URI import,
 * media-library registration and clipboard text. The directory getters branch on Android Q: below
 * it they build a path on the shared external storage root, and only when that storage is mounted;
 * from Q on they use the app-specific directory from getExternalFilesDir, and each getter creates
 * its directory if it is absent. updateMedia makes a saved file visible to the media library:
 * below Q it scans it through one shared MediaScannerConnection, and from Q on it goes through
 * saveVideo, insertFileIntoMediaStore and saveFile to copy the bytes into a new MediaStore video
 * entry. getCacheDirectory prefers external storage and falls back to internal storage.
 */
package com.xm.adorcam.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.xm.sdk.log.XMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Path segments that begin with "/": below Q they are appended to the storage root string, and
     * from Q on they are passed as the folder argument of getExternalFilesDir.
     */
    public static String Folder_Path =
            "/Adorcam";

    public static String Folder_Path_PIC =
            "/AdorcamPicDir";

    public static String Folder_TempImage = "/tempImage";
    public static String Folder_format = "/tempImage/format";

    private static String Folder_Event = "/event";
    private static String Folder_Record = "/record";
    private static String Folder_Record_Video = "/AdorcamVideoDir/";
    private static String Folder_Share = "/share";
    private static String Folder_Screenshot = "/screenshot";
    private static String Folder_Down = "/download";
    private static String Folder_Lastpicture = "/lastPicture";
    /**
     * The TYPE constants are MIME types, such as the type argument of shareFile; VIDEO_TYPE is
     * also the type written into every MediaStore entry that insertFileIntoMediaStore creates.
     */
    public static final String DIR_IMAGE = "Image";
    public static final String DIR_VIDEO = "Video";
    public static final String IMAGE_TYPE = "image/*";
    public static final String VIDEO_TYPE = "video/mp4";
    public static final String VIDEOS_TYPE = "video/*";

    /**
     * Below Q this returns "" when external storage is not mounted, and then no directory is
     * created; from Q on it returns the app-specific directory's absolute path, with no trailing
     * separator.
     */
    public static String getAppPath(Context context) {
        String appPath = "";
        // From Q on the app-specific external directory is used, which an app may write without a
        // storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Environment.getExternalStorageState()
                    .equals(android.os.Environment.MEDIA_MOUNTED)) {
                appPath = Environment.getExternalStorageDirectory().toString()
                        + Folder_Path;
                File f = new File(appPath);
                if (!f.exists()) {
                    f.mkdirs();
                }
            }
            return appPath;
        } else {
            File file = context.getExternalFilesDir(Folder_Path);
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.getAbsolutePath();
        }
    }

    /**
     * Same scheme as getAppPath, for Folder_TempImage nested inside Folder_Path; the result is the
     * root followed by both segments, with no trailing separator.
     */
    public static String getTempImagePath(Context context) {
        String tempImagePath = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Environment
                    .getExternalStorageState()
                    .equals(
                            Environment.MEDIA_MOUNTED)) {
                tempImagePath = Environment.getExternalStorageDirectory()
                        .toString() + Folder_Path + Folder_TempImage;
                File f = new File(tempImagePath);
                if (!f.exists()) {
                    f.mkdirs();
                }
            }
            return tempImagePath;
        } else {
            File f = context.getExternalFilesDir(Folder_Path + Folder_TempImage);
            if (!f.exists()) {
                f.mkdirs();
            }
            return f.getAbsolutePath();
        }
    }

    /**
     * Same as getTempImagePath for the last-picture folder, except that from Q on a null app
     * directory yields "" instead of a path; below Q the result falls through to the shared return
     * after the if/else.
     */
    public static String getLastpicturePath(Context context) {
        String lastPicturePath = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Environment
                    .getExternalStorageState()
                    .equals(
                            Environment.MEDIA_MOUNTED)) {
                lastPicturePath = Environment.getExternalStorageDirectory()
                        .toString() + Folder_Path + Folder_Lastpicture;
                File f = new File(lastPicturePath);
                if (!f.exists()) {
                    f.mkdirs();
                }
            }
        } else {
            File f = context.getExternalFilesDir(Folder_Path + Folder_Lastpicture);
            if(f == null){
                return "";
            }
            if (!f.exists()) {
                f.mkdirs();
            }
            return f.getAbsolutePath();
        }

        return lastPicturePath;
    }

    /**
     * Below Q this sits directly under the storage root, not under Folder_Path. It ends in "/",
     * as callers append the file name.
     */
    public static String getRecordPath(Context context) {
        String path = "";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Environment
                    .getExternalStorageState()
                    .equals(
                            Environment.MEDIA_MOUNTED)) {
                path = Environment.getExternalStorageDirectory()
                        .toString() + Folder_Record_Video;
                File f = new File(path);
                if (!f.exists()) {
                    XMLog.log(2, "------>创建目录");
                    f.mkdirs();
                } else {
                    XMLog.log(2, "------>存在了");
                }
            }
            return path;
        } else {
            File f = context.getExternalFilesDir(Folder_Record_Video);
            if (!f.exists()) {
                f.mkdirs();
            }
            // getAbsolutePath drops the trailing separator, so it is added back and both branches
            // end in "/".
            return f.getAbsolutePath() + "/";
        }

    }

    /**
     * The path ends in "/", as callers append the file name; on Q and above it is "" when the app
     * directory is unavailable.
     */
    public static String getScreenshotPath(Context context) {
        String path = "";


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Environment
                    .getExternalStorageState()
                    .equals(
                            Environment.MEDIA_MOUNTED)) {
                path = Environment.getExternalStorageDirectory()
                        .toString() + Folder_Path_PIC + "/";
                File f = new File(path);
                if (!f.exists()) {
                    XMLog.log(2, "------>创建目录");
                    f.mkdirs();
                }
            }
            return path;
        } else {
            File f = context.getExternalFilesDir(Folder_Path_PIC + "/");
            if(f == null){
                return "";
            }
            if (!f.exists()) {
                f.mkdirs();
            }

            // As in getRecordPath, the separator is re-added after getAbsolutePath.
            return f.getAbsolutePath() + "/";
        }
    }



    /**
     * 删除目录(包括：目录里的所有文件)
     *
     * @param dir
     * @return
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * 删除单个文件
     *
     * @param file
     * @return
     */
    public static boolean deleteFile(File file) {
        if (file != null) {
            return file.delete();
        }
        return false;
    }

    /**
     * 删除指定文件夹下所有文件
     *
     * @param parentDir 文件路径
     */
    public static void deleteCacheAllFile(File parentDir) {
        Log.i(TAG, "delete file path=" + parentDir.getAbsolutePath());

        if (parentDir.exists()) {
            File[] files = null;
            if (parentDir.isFile()) {
                parentDir.delete();
            } else if (parentDir.isDirectory()) {
                files = parentDir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            parentDir.delete();
        } else {
            Log.e(TAG, "delete file no exists " + parentDir.getAbsolutePath());
        }
    }

    /**
     * 分享文件
     */
    public static boolean shareFile(Context cx, String strPath, String type) {
        File f = new File(strPath);
        if (f.exists()) {
            Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(cx, "com.xm.adorcam.fileProvider", f);
                share_intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            } else {
                Uri u = Uri.fromFile(f);
                share_intent.putExtra(Intent.EXTRA_STREAM, u);  //添加分享内容
            }
            share_intent.setType(type);//设置分享内容的类型
            share_intent = Intent.createChooser(share_intent, "分享");//设置分享对话框标题
            cx.startActivity(share_intent);
            return true;
        }
        return false;
    }

    /**
     * Returns a File for fileName inside the directory from getCacheDirectory(context, dirName);
     * the file itself is not created.
     */
    public static File getCacheDirectory(Context context, String dirName, String fileName) {
        File appCacheDir = getCacheDirectory(context, dirName);
        return new File(appCacheDir + File.separator + fileName);
    }

    /**
     * Tries the external app-specific directory first, then internal storage, and returns null
     * only when both give null, which is logged. A directory that cannot be created is logged but
     * is still returned.
     */
    public static File getCacheDirectory(Context context, String fileName) {
        File appCacheDir = getExternalCacheDirectory(context, fileName);
        if (appCacheDir == null) {
            appCacheDir = getInternalCacheDirectory(context, fileName);
        }

        if (appCacheDir == null) {
            Log.e("getCacheDirectory", "getCacheDirectory fail ,the reason is mobile phone unknown exception !");
        } else {
            if (!appCacheDir.exists() && !appCacheDir.mkdirs()) {
                Log.e("getCacheDirectory", "getCacheDirectory fail ,the reason is make directory fail !");
            }
        }

        return appCacheDir;
    }

    /**
     * Returns null when external storage is not mounted. An empty fileName selects the external
     * cache directory, and any other name selects an app-specific files subfolder; if the context
     * gives null, a path is built by hand under Android/data/<package>/cache on the storage root,
     * so in the mounted branch the result is never null.
     */
    private static File getExternalCacheDirectory(Context context, String fileName) {
        File appCacheDir = null;

        AppLog.log("storageState = " + Environment.getExternalStorageState());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (TextUtils.isEmpty(fileName)) {
                appCacheDir = context.getExternalCacheDir();
            } else {
                appCacheDir = context.getExternalFilesDir(fileName);
            }

            if (appCacheDir == null) {
                appCacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/cache/" + fileName);
            }

            if (appCacheDir != null && !appCacheDir.exists()) {
                appCacheDir.mkdirs();
            }
        }

        return appCacheDir;
    }

    /**
     * The internal fallback: getCacheDir for an empty name, otherwise a subfolder of getFilesDir
     * named fileName, created if missing.
     */
    private static File getInternalCacheDirectory(Context context, String fileName) {
        File appCacheDir;
        if (TextUtils.isEmpty(fileName)) {
            appCacheDir = context.getCacheDir();
        } else {
            appCacheDir = new File(context.getFilesDir(), fileName);
        }

        if (!appCacheDir.exists()) {
            appCacheDir.mkdirs();
        }

        return appCacheDir;
    }

    /**
     * 安卓10 uri转化为File
     */
    public static File uriToFileApiQ(Uri uri, Context context) {
        File file = null;
        if (uri == null) return file;
        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            file = new File(uri.getPath());
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            //把文件复制到沙盒目录
            ContentResolver contentResolver = context.getContentResolver();
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // Both leading terms are numbers, so they are added rather than joined; the random
            // term is round((r + 1) * 1000), which lies between 1000 and 2000. For a time of
            // 100000 and r = 0.437, that gives 100000 + 1437 = 101437, and "101437.jpg" for
            // image/jpeg content.
            String displayName = System.currentTimeMillis() + Math.round((Math.random() + 1) * 1000)
                    + "." + mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(uri));
            try {
                File cache = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath(), displayName);
                // try-with-resources closes both streams even when copy throws, and file stays
                // null in that case.
                try (InputStream is = contentResolver.openInputStream(uri);
                     FileOutputStream fos = new FileOutputStream(cache)) {
                    copy(is, fos);
                }
                file = cache;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * The same 1024-byte loop as FileCopyHelper, except that the caller closes the streams.
     */
    private static void copy(InputStream ins, FileOutputStream outs) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while (-1 != (len = ins.read(buffer))) {
            outs.write(buffer, 0, len);
        }
    }

    /**
     * Non-null from the moment a scan is requested until its own file's scan completes; the
     * callbacks read this field, not a local variable.
     */
    private static MediaScannerConnection mScanner;

    /**
     * From Q on the file is always registered as an mp4 video through MediaStore and mimeType is
     * ignored; below Q it is scanned with the given mimeType.
     */
    public static void updateMedia(final Context context, final String filePath, final String mimeType) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File file = new File(filePath);
            saveVideo(context, filePath, file.getName());
            return;
        }

        // 已有扫描在进行时不再重复发起
        if (mScanner == null) {
            MediaScannerConnection connection = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    // Uses the static field, which is assigned just after connect() below; the
                    // callback arrives only after the scanner service binds, so the field is set
                    // by then.
                    mScanner.scanFile(filePath, mimeType);
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // Only the completion for this exact filePath releases the connection and
                    // clears the field, which lets a later updateMedia call start a new scan.
                    if (path.equals(filePath)) {
                        mScanner.disconnect();
                        mScanner = null;
                    }
                }
            });
            try {
                connection.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mScanner = connection;
        }
    }

    /**
     * A scan broadcast is sent for the new entry's URI even when the insert returned null.
     */
    private static void saveVideo(Context context, String filePath, String fileName) {
        final Uri uri = insertFileIntoMediaStore(context, fileName, filePath);
        final Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(scanIntent);
        AppLog.log("刷新标志 ---》 222");
    }


    /**
     * Inserts a new media file into the Android Media Store.
     */
    private static Uri insertFileIntoMediaStore(final Context context, final String fileName, final String filePath) {
        // The entry gets the file name as both display name and description, the mp4 MIME type
        // and, from Q on, a place under Movies/. The returned URI is the new row, or null if the
        // resolver did not insert one.
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(
                MediaStore.MediaColumns.DISPLAY_NAME,
                fileName);
        values.put(MediaStore.Video.Media.DESCRIPTION, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, VIDEO_TYPE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/");
        }

        // Creates the row in the external video collection before any bytes are written; saveFile
        // then fills it through the same URI.
        final Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        saveFile(uri, resolver, filePath);

        return uri;
    }

    /**
     * Returns without writing when uri or the output stream is null or the source file does not
     * exist, and the already-inserted row then stays in place.
     */
    private static void saveFile(Uri uri, ContentResolver resolver, String path) {

        if (uri == null) {
            return;
        }

        uri.toString();

        InputStream in = null;
        OutputStream out = null;

        try {
            out = resolver.openOutputStream(uri);
            if (out == null) {
                return;
            }

            File file = new File(path);
            if (!file.exists()) {
                return;
            }

            in = new FileInputStream(file);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partly written row, so the media library holds no entry with incomplete
            // content.
            resolver.delete(uri, null, null);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //文本复制到粘贴板
    public static void copyStringClipboard(Context context, String label, String text) {
        // Does nothing if any argument is null; otherwise it replaces the current primary clip
        // with a plain-text clip carrying label.
        if (text == null || context == null || label == null) return;
        ClipboardManager cmb = (ClipboardManager) (context.getSystemService(Context.CLIPBOARD_SERVICE));
        ClipData myClip = ClipData.newPlainText(label, text);
        cmb.setPrimaryClip(myClip);
    }

}
