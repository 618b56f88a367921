package com.jalvivia.sdk.utlis;

import java.io.File;

/**
 * Deletes the files in a cache directory; the directory itself stays.
 */
public class CacheCleaner {

    public static void clean(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
