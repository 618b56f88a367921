package com.xm.adorcam.utils.cache;

import com.tencent.mmkv.MMKV;

/**
 * The app's MMKV stores, one per purpose (MMKV.initialize must have run, see MyApplication):
 * user (token, server URL, country and region, remembered passwords, per-user switches),
 * newEventNum (unread events per camera, tab badge, all_read_time), eventKV (events already
 * seen), sceneMode, announce, guide (first-run guide flags), card and snooze (per device), debug,
 * webView, time (verification code times), wifiSingle and wifiSingleLowFirstShowTime.
 */
public class MMKVUtils {

    public static MMKV getUserInstant() {
        return MMKV.mmkvWithID("user");
    }

    public static MMKV getNewEventNumInstant() {
        return MMKV.mmkvWithID("newEventNum");
    }

    public static MMKV getEventKVInstant() {
        return MMKV.mmkvWithID("eventKV");
    }

    public static MMKV getSceneMode() {
        return MMKV.mmkvWithID("sceneMode");
    }

    public static MMKV getAnnounceInstant() {
        return MMKV.mmkvWithID("announce");
    }

    public static MMKV getGuideInstant() {
        return MMKV.mmkvWithID("guide");
    }

    public static MMKV getCardInstant() {
        return MMKV.mmkvWithID("card");
    }

    public static MMKV getSnoozeInstant() {
        return MMKV.mmkvWithID("snooze");
    }

    public static MMKV getDebugValue() {
        return MMKV.mmkvWithID("debug");
    }

    public static MMKV getWebViewInstant() {
        return MMKV.mmkvWithID("webView");
    }

    public static MMKV getTimeInstant() {
        return MMKV.mmkvWithID("time");
    }

    public static MMKV getWifiSingle() {
        return MMKV.mmkvWithID("wifiSingle");
    }

    public static MMKV getWifiSingleLowFirstShowTime() {
        return MMKV.mmkvWithID("wifiSingleLowFirstShowTime");
    }
}
