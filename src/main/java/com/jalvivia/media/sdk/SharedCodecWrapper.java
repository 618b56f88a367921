/*
 * Lazily creates one CodecWrapper on the first getInstance call and returns that same object on
 * every later call.
 */
package com.jalvivia.media.sdk;

public class SharedCodecWrapper extends CodecWrapper {

    private static SharedCodecWrapper instance;

    public static SharedCodecWrapper getInstance() {
        if (instance == null) {
            instance = new SharedCodecWrapper();
        }
        return instance;
    }
}
