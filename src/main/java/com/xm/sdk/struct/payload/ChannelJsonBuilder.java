/*
 * Builds small JSON request payloads and returns them as bytes. Each static method creates a new
 * JSONObject, adds its arguments under fixed keys, and encodes the string with the platform
 * default charset. No state is shared between calls. On a JSONException a method prints the stack
 * trace and returns null.
 */
package com.xm.sdk.struct.payload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelJsonBuilder {

    /**
     * For channel 3 this gives the bytes of {"channel":3}. The single-channel builders further
     * down all delegate here.
     */
    public static byte[] buildChannelJson(int channel) {
        try {
            JSONObject json = new JSONObject();
            json.put("channel", channel);
            // getBytes() with no argument uses the platform default charset. For payloads made
            // only of keys and integers the result is plain ASCII.
            return json.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
            // A null return means the build failed, so callers must check for it before using the
            // array.
            return null;
        }
    }

    public static byte[] buildChannelBitrateJson(int channel, int bitrate) {
        try {
            JSONObject json = new JSONObject();
            json.put("channel", channel);
            json.put("bitrate", bitrate);
            return json.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Carries three integers: background and mode are stored alongside the channel.
     */
    public static byte[] buildChannelModeJson(int channel, int background, int mode) {
        try {
            JSONObject json = new JSONObject();
            json.put("channel", channel);
            json.put("background", background);
            json.put("mode", mode);
            return json.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] buildLoginJson(String username, String random,
                                        String auth, int video,
                                        int mic, int res) {
        try {
            JSONObject json = new JSONObject();
            json.put("username", username);
            // Stores the time in milliseconds since the epoch at build time, so two calls with
            // identical arguments still give different bytes.
            json.put("timestamp", System.currentTimeMillis());
            json.put("random", random);
            json.put("auth", auth);
            json.put("video", video);
            json.put("mic", mic);
            json.put("res", res);
            // The string fields may hold non-ASCII text, so these bytes depend on the default
            // charset.
            return json.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gives exactly the same bytes as buildChannelJson, as do the status, ping, sync, close and
     * open builders. The payload alone therefore cannot tell these requests apart.
     */
    public static byte[] buildChannelOnlyJson(int channel) {
        return buildChannelJson(channel);
    }

    public static byte[] buildChannelResJson(int channel, int res) {
        try {
            JSONObject json = new JSONObject();
            json.put("channel", channel);
            json.put("res", res);
            return json.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] buildChannelStatusJson(int channel) {
        return buildChannelJson(channel);
    }

    public static byte[] buildChannelPingJson(int channel) {
        return buildChannelJson(channel);
    }

    public static byte[] buildChannelSyncJson(int channel) {
        return buildChannelJson(channel);
    }

    public static byte[] buildChannelCloseJson(int channel) {
        return buildChannelJson(channel);
    }

    public static byte[] buildChannelOpenJson(int channel) {
        return buildChannelJson(channel);
    }
}
