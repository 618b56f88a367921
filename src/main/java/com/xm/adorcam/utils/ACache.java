package com.xm.adorcam.utils;

import android.content.Context;

import java.io.File;

/**
 * A cache directory under the app's cache folder, one per name ("ACache" by default), holding
 * one file per key.
 */
public class ACache {
    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public static ACache get(Context context) {
        return get(context, "ACache");
    }

    public static ACache get(Context context, String cacheName) {
        return new ACache(new File(context.getCacheDir(), cacheName));
    }

    /**
     * Deletes what is kept under key; false when nothing was.
     */
    public boolean remove(String key) {
        return new File(cacheDir, String.valueOf(key.hashCode())).delete();
    }
}
