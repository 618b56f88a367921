package com.jalvivia.sdk.utlis;

import android.content.Context;

import java.io.File;

/**
 * Directory for the packager's temporary files. It holds nothing else, because CacheCleaner
 * empties it after every build.
 */
public class CacheDirUtil {

    public static String getCachePath(Context context) {
        File dir = new File(context.getCacheDir(), "mp4cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
