/*
 * Wraps one private SharedPreferences file behind a lazily created singleton, and init must run
 * once with a Context before getInstance returns anything but null. saveData and getData choose
 * the typed put or get call from the runtime class of the value or default, and every write is
 * committed synchronously.
 */
package com.xm.adorcam.entity;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
    private static SharedPreferencesHelper instance;
    /**
     * Static, so the handle set by the single constructor call is shared by every caller of the
     * instance.
     */
    private static SharedPreferences mSharedPreferences;
    private final static String FILE_NAME = "koocam";

    private SharedPreferencesHelper(Context context) {
        mSharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesHelper(context);
        }
    }

    public static SharedPreferencesHelper getInstance() {
        return instance;
    }


    public boolean saveData(String name, Object data) {
        // The simple class name picks the editor call; for example an Integer 5 goes to putInt,
        // while a Double matches no branch and nothing is put.
        String dataType = data.getClass().getSimpleName();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if ("Integer".equals(dataType)) {
            editor.putInt(name, (Integer) data);
        } else if ("Boolean".equals(dataType)) {
            editor.putBoolean(name, (Boolean) data);
        } else if ("String".equals(dataType)) {
            editor.putString(name, (String) data);
        } else if ("Float".equals(dataType)) {
            editor.putFloat(name, (Float) data);
        } else if ("Long".equals(dataType)) {
            editor.putLong(name, (Long) data);
        }
        // commit blocks until the write finishes and returns false on failure; it still runs, and
        // returns, when no branch matched.
        return editor.commit();
    }

    public boolean removeData(String key) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(key);
        return editor.commit();
    }

    public Object getData(String key, Object defaultObj) {
        // A null default throws NullPointerException here, and a default of an unlisted type falls
        // through to return null.
        String type = defaultObj.getClass().getSimpleName();
        if ("Integer".equals(type)) {
            return mSharedPreferences.getInt(key, (Integer) defaultObj);
        } else if ("Boolean".equals(type)) {
            return mSharedPreferences.getBoolean(key, (Boolean) defaultObj);
        } else if ("String".equals(type)) {
            return mSharedPreferences.getString(key, (String) defaultObj);
        } else if ("Float".equals(type)) {
            return mSharedPreferences.getFloat(key, (Float) defaultObj);
        } else if ("Long".equals(type)) {
            return mSharedPreferences.getLong(key, (Long) defaultObj);
        }
        return null;
    }


}
