package com.xm.adorcam.utils;

import com.google.gson.Gson;

/**
 * One shared Gson for writing objects out as JSON text.
 */
public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
