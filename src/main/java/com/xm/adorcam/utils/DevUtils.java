/*
 * Device helpers that test whether an SSID starts with one of a fixed set of prefixes, read an
 * "ok" result from a JSON reply, and look up per-model feature settings. The settings come from
 * the bundled device_function_config.yml asset. It is parsed once into the shared static modelMap
 * under lower-cased model names, so later lookups in any letter case read from memory.
 */
package com.xm.adorcam.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.xm.adorcam.entity.config.DevFunction;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;

public class DevUtils {
    /**
     * Filled by the first getModelConfig call that has a non-null model.
     */
    public static HashMap<String, DevFunction> modelMap = new HashMap<>();

    /**
     * indexOf(...) == 0 is a case-sensitive starts-with test, so a lower-case variant of a prefix
     * does not match. A null SSID throws NullPointerException.
     */
    public static boolean isDevSSID(String SSID) {
        return SSID.indexOf("cctvp2p-") == 0
                || SSID.indexOf("RouterSet-") == 0
                || SSID.indexOf("SmartBell-") == 0
                || SSID.indexOf("Loock-") == 0
                || SSID.indexOf("BatCam-") == 0
                || SSID.indexOf("Vanvio-") == 0
                || SSID.indexOf("wuuk-") == 0
                ;
    }

    public static boolean isDevCatSSID(String SSID) {
        return SSID.indexOf("Loock-") == 0;
    }

    /**
     * Returns 0 only when the "result" field is exactly "ok". Any other value, a missing field or
     * malformed JSON gives -999.
     */
    public static int getResultError(String cmdContent) {
        try {
            JSONObject obj = new JSONObject(cmdContent);
            String result = obj.getString("result");
            if (result.equals("ok"))
                return 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -999;
    }

    private static String m_DIDType;

    public static DevFunction getModelConfig(Context context, String model) {
        if (model != null){
            if (modelMap.size() == 0) {
                InputStream inputStream = null;
                try {
                    inputStream = context.getResources().getAssets().open("device_function_config.yml");
                    Yaml yaml = new Yaml();
                    // Each top-level YAML key is a model. Its value is turned into a DevFunction
                    // by serializing it to JSON with Gson and reading that back, so YAML keys map
                    // onto DevFunction fields by Gson's usual name matching.
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) yaml.load(inputStream);
                    Set<String> models = hashMap.keySet();
                    for(String key : models){
                        Object ob = hashMap.get(key);
                        Gson gson = new Gson();
                        String json = gson.toJson(ob);
                        DevFunction devFunction = gson.fromJson(json,DevFunction.class);
                        modelMap.put(key.toLowerCase(),devFunction);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // If loading failed before any entry was stored, the map stays empty, so this
                // returns null and the next call reads the asset again.
                return modelMap.get(model.toLowerCase());
            } else {
                return modelMap.get(model.toLowerCase());
            }
        }else {
            return null;
        }
    }
}
