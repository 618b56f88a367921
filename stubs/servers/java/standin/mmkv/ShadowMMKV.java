// Stand-in for MMKV's native library (libmmkv.so), which cannot load on the host JVM (a Robolectric shadow of the native
// calls that the app's use of the served com.tencent.mmkv.MMKV reaches): the values of each id are kept in the file
// <root>/<id> under the root that MMKV.initialize was given, and every call reads or writes that file, so that they
// outlive a restart of the app as on a device. Named in robolectric.properties, which instruments com.tencent.mmkv.
package standin.mmkv;

import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MMKV.class)
public class ShadowMMKV {
    /** handle - 1 → the file of that store */
    private static final List<File> FILES = new ArrayList<>();

    @RealObject
    private MMKV realObject;

    /** The same handle for the same file, as the native library keeps one instance per id. */
    @Implementation
    protected static synchronized long getMMKVWithID(String id, int mode, String cryptKey, String rootPath) {
        File file = new File(rootPath != null ? rootPath : MMKV.getRootDir(), id);
        if (!FILES.contains(file)) {
            FILES.add(file);
        }
        return FILES.indexOf(file) + 1;
    }

    /** The host runs one process, so a store is never opened in another mode elsewhere. */
    @Implementation
    protected static boolean checkProcessMode(long handle) {
        return true;
    }

    @Implementation
    protected boolean encodeBool(long handle, String key, boolean value) {
        return put(handle, key, String.valueOf(value));
    }

    @Implementation
    protected boolean decodeBool(long handle, String key, boolean defaultValue) {
        String value = get(handle, key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    @Implementation
    protected boolean encodeInt(long handle, String key, int value) {
        return put(handle, key, String.valueOf(value));
    }

    @Implementation
    protected int decodeInt(long handle, String key, int defaultValue) {
        return (int) decodeLong(handle, key, defaultValue);
    }

    @Implementation
    protected boolean encodeLong(long handle, String key, long value) {
        return put(handle, key, String.valueOf(value));
    }

    @Implementation
    protected long decodeLong(long handle, String key, long defaultValue) {
        try {
            return Long.parseLong(get(handle, key));
        } catch (NumberFormatException e) { // absent, or not a number
            return defaultValue;
        }
    }

    /** A null value removes the key. */
    @Implementation
    protected boolean encodeString(long handle, String key, String value) {
        return put(handle, key, value);
    }

    @Implementation
    protected String decodeString(long handle, String key, String defaultValue) {
        String value = get(handle, key);
        return value == null ? defaultValue : value;
    }

    @Implementation
    protected void removeValueForKey(long handle, String key) {
        put(handle, key, null);
    }

    @Implementation
    protected void clearAll() {
        long handle = ReflectionHelpers.getField(realObject, "nativeHandle");
        synchronized (ShadowMMKV.class) {
            write(FILES.get((int) handle - 1), new Properties());
        }
    }

    private static synchronized String get(long handle, String key) {
        return read(FILES.get((int) handle - 1)).getProperty(key);
    }

    private static synchronized boolean put(long handle, String key, String value) {
        File file = FILES.get((int) handle - 1);
        Properties values = read(file);
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        return write(file, values);
    }

    private static Properties read(File file) {
        Properties values = new Properties();
        if (file.isFile()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                values.load(in);
            } catch (IOException e) {
                // an unreadable file starts the store empty
            }
        }
        return values;
    }

    private static boolean write(File file, Properties values) {
        File tmp = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            values.store(out, null);
        } catch (IOException e) {
            return false;
        }
        return tmp.renameTo(file);
    }
}
