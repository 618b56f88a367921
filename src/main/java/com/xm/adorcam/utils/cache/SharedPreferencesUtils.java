package com.xm.adorcam.utils.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One private preferences file (the default store, or a named one such as "final"). Objects are
 * kept Java-serialized, as Base64 text.
 */
public class SharedPreferencesUtils {
    private static final String DEFAULT_NAME = "adorcam_cache";
    private final SharedPreferences preferences;

    public SharedPreferencesUtils(Context context) {
        this(context, DEFAULT_NAME);
    }

    public SharedPreferencesUtils(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Null when the key was never saved.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void saveLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public void saveObject(String key, Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        saveString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
    }

    /**
     * Null when the key was never saved, or when what was saved no longer reads as a T (for
     * example after the class changed).
     */
    public <T> T getObject(String key, Class<T> clazz) {
        String text = getString(key);
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)))) {
            return clazz.cast(in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearAll() {
        preferences.edit().clear().apply();
    }
}
