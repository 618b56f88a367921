/*
 * Recognises device setup Wi-Fi networks by SSID prefix, reads the status field of device JSON
 * replies, and looks up per-model feature configuration. The configuration comes from the
 * device_function_config.yml asset. It is loaded into a static map on the first lookup that finds
 * the map empty, and later lookups are served from that map.
 */
package com.xm.halo.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.xm.halo.entity.config.DevFunction;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;

public class DevUtils {

    private static String m_DIDType;

    /**
     * Case-sensitive prefix match; a null SSID throws NullPointerException.
     */
    public static boolean isDevSSID(String SSID) {
        return SSID.indexOf("cctvp2p-") == 0 ||
            SSID.indexOf("RouterSet-") == 0 ||
            SSID.indexOf("SmartBell-") == 0 ||
            SSID.indexOf("Loock-") == 0 ||
            SSID.indexOf("BatCam-") == 0 ||
            SSID.indexOf("Vanvio-") == 0 ||
            SSID.indexOf("wuuk-") == 0;
    }

    public static boolean isDevCatSSID(String SSID) {
        return SSID.indexOf("Loock-") == 0;
    }

    /**
     * Returns 0 only when the "result" field equals "ok"; any other value, a missing field or
     * malformed JSON gives -999.
     */
    public static int getResultError(String result) {
        try {
            JSONObject resultObj = new JSONObject(result);
            String state = resultObj.getString("result");
            if (state.equals("ok")) {
                return 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -999;
    }

    public static HashMap<String, DevFunction> modelMap = new HashMap<>();

    public static DevFunction getModelConfig(Context context, String model) {
        if (model == null) return null;
        // Loads only while the map is empty. A read that fails before adding anything is retried
        // on the next call, but one that fails after adding some entries is not.
        if (modelMap.size() == 0) {
            InputStream stream = null;
            try {
                stream = context.getResources().getAssets().open("device_function_config.yml");
                Yaml yml = new Yaml();
                HashMap<String, Object> ymlMap = (HashMap<String, Object>) yml.load(stream);
                for (String tmp : ymlMap.keySet()) {
                    Object content = ymlMap.get(tmp);
                    Gson gson = new Gson();
                    // Each YAML value is written out as JSON and read back, so Gson can bind its
                    // nested maps and lists onto DevFunction fields.
                    String json = gson.toJson(content);
                    DevFunction devFunction = gson.fromJson(json, DevFunction.class);
                    modelMap.put(tmp.toLowerCase(), devFunction);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        // Lower-casing here and on insert makes the lookup case-insensitive; an unknown model
        // returns null.
        return modelMap.get(model.toLowerCase());
    }
}
