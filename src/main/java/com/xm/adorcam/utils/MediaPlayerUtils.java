/*
 * Plays voice-guide clips stored as raw resources through one MediaPlayer that a singleton owns.
 * Each entry point reads the device language from Locale.getDefault. The guide methods first turn
 * the language into an area code, then pick a clip by area code and by name or step.
 * startPlayUpdatePassword maps the language straight to a clip. Every chosen id goes to startPlay,
 * which first calls stopPlayer to stop and release the current player, so only one clip plays at a
 * time. An id of 0 from an unmatched name or step stops any current clip and starts nothing. The
 * methods are not synchronized, so mPlayer is shared state that callers should touch from one
 * thread.
 */
package com.xm.adorcam.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.xm.adorcam.R;
import com.xm.sdk.log.XMLog;

import java.util.Locale;

/**
 * @Description 播放器管理
 */
public class MediaPlayerUtils {
    /**
     * The only player. It is null when nothing has been created or after stopPlayer, and that null
     * is what lets stopPlayer return early.
     */
    MediaPlayer mPlayer;

    /**
     * The holder class is initialized the first time getInstance reads it, so the JVM creates the
     * single instance once and only when it is first needed.
     */
    private static class SingletonHolder {
        private static MediaPlayerUtils instance = new MediaPlayerUtils();
    }

    public static MediaPlayerUtils getInstance() {
        return MediaPlayerUtils.SingletonHolder.instance;
    }

    /**
     * 释放
     */
    public void stopPlayer() {
        // Calling this with no player is a no-op, so startPlay can call it on every request
        // without checking first.
        if (mPlayer == null) {
            return;
        }
        // Pause only runs while the clip is playing, and stop and release follow in every case.
        if (mPlayer.isPlaying()) {
            XMLog.log("MediaPlayerUtils------>pause");
            mPlayer.pause();
        }
        XMLog.log("MediaPlayerUtils------>stop");
        mPlayer.stop();

        // release frees the native player. Setting the field to null afterwards marks it as gone,
        // because a released MediaPlayer cannot be started again and the next play must create a
        // new one.
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * 播放
     */
    public void startPlay(Context context, int resId) {
        // The old clip is stopped before the arguments are checked, so a null context or an id of
        // 0 still silences whatever was playing.
        stopPlayer();
        if (context == null || resId == 0) {
            return;
        }
        XMLog.log("MediaPlayerUtils------>");
        // resId is a raw resource id.
        mPlayer = MediaPlayer.create(context, resId);
        XMLog.log("MediaPlayerUtils------>create");
        // If creation failed, mPlayer stays null and the next stopPlayer call does nothing.
        if (mPlayer == null) {
            return;
        }
        mPlayer.start();
        XMLog.log("MediaPlayerUtils------>start");
    }

    /**
     * Picks one home-screen guide clip by name. The areaCode argument matters only when
     * getLanguage returns null; otherwise it is replaced by the code derived from the language.
     * name must be non-null, because a switch on a null String throws NullPointerException.
     */
    public void startPlayHomeGuide(Context context, int areaCode, String name) {
        String languageLabelNull = Locale.getDefault().getLanguage();
        if (languageLabelNull != null) {
            // The language is trimmed and lowercased before the match. For example, "DE" becomes
            // "de", which maps to 49 and selects the de_ clips.
            String languageLabel = Locale.getDefault().getLanguage().trim();
            if (languageLabel != null) {
                languageLabel = languageLabel.toLowerCase();
            }
            XMLog.log("语言--》" + languageLabel);
            switch (languageLabel) {
                case "zh":
                    areaCode = 86;
                    break;
                case "ja":
                    areaCode = 81;
                    break;
                case "es":
                    areaCode = 34;
                    break;
                case "fr":
                    areaCode = 33;
                    break;
                case "de":
                    areaCode = 49;
                    break;
                case "it":
                    areaCode = 39;
                    break;
                // Any language that is not listed, such as "ko", maps to 1. No case below matches
                // 1, so it falls to the outer default branch.
                default:
                    areaCode = 1;
                    break;
            }
        }
        // Starts at 0 so that a name matching no case leaves 0, and startPlay then plays nothing.
        int id = 0;
        switch (areaCode) {
            // default is written first, but Java matches the case labels before falling back to
            // it, so 86, 81, 34, 33, 49 and 39 still reach their own branches. default covers 1
            // and every other code, and uses the clips with no prefix or with the us_ prefix.
            default:
                switch (name) {
                    case "playback_video":
                        id = R.raw.playback_video;
                        break;
                    case "time_playback_sd_card":
                        id = R.raw.time_playback_sd_card;
                        break;
                    case "camera_alarm":
                        // In every area, the name camera_alarm maps to a pause_push clip.
                        id = R.raw.us_pause_push;
                        break;
                    case "power":
                        id = R.raw.us_guide_home_power;
                        break;
                    case "wifi":
                        id = R.raw.us_guide_home_wifi;
                        break;
                    case "camera_setting":
                        id = R.raw.us_guide_home_setting;
                        break;
                    case "contact_us_online":
                        id = R.raw.contact_us_online;
                        break;
                    case "here_to_contact_us":
                        id = R.raw.here_to_contact_us;
                        break;
                    case "share_your_family":
                        id = R.raw.share_your_family;
                        break;
                }
                break;
            // 86 comes from "zh" and selects the cn_ clips. Each language branch below follows the
            // same pattern of name-to-clip mapping with a different prefix.
            case 86:
                switch (name) {
                    case "playback_video":
                        id = R.raw.cn_playback_video;
                        break;
                    case "time_playback_sd_card":
                        id = R.raw.cn_time_playback_sd_card;
                        break;
                    case "camera_alarm":
                        id = R.raw.cn_pause_push;
                        break;
                    case "power":
                        id = R.raw.cn_guide_home_power;
                        break;
                    case "wifi":
                        id = R.raw.cn_guide_home_wifi;
                        break;
                    case "camera_setting":
                        id = R.raw.cn_guide_home_setting;
                        break;
                    case "contact_us_online":
                        id = R.raw.cn_contact_us_online;
                        break;
                    case "here_to_contact_us":
                        id = R.raw.cn_here_to_contact_us;
                        break;
                    case "share_your_family":
                        id = R.raw.cn_share_your_family;
                        break;
                }
                break;
            // 81 comes from "ja" and selects the jp_ clips.
            case 81:
                switch (name) {
                    case "playback_video":
                        id = R.raw.jp_playback_video;
                        break;
                    case "time_playback_sd_card":
                        id = R.raw.jp_time_playback_sd_card;
                        break;
                    case "camera_alarm":
                        id = R.raw.jp_pause_push;
                        break;
                    case "power":
                        id = R.raw.jp_guide_home_power;
                        break;
                    case "wifi":
                        id = R.raw.jp_guide_home_wifi;
                        break;
                    case "camera_setting":
                        id = R.raw.jp_guide_home_setting;
                        break;
                    case "contact_us_online":
                        id = R.raw.jp_contact_us_online;
                        break;
                    case "here_to_contact_us":
                        id = R.raw.jp_here_to_contact_us;
                        break;
                    case "share_your_family":
                        id = R.raw.jp_share_your_family;
                        break;
                }
                break;
            // 34 comes from "es" and selects the es_ clips.
            case 34:
                switch (name) {
                    case "playback_video":
                        id = R.raw.es_playback_video;
                        break;
                    case "time_playback_sd_card":
                        id = R.raw.es_time_playback_sd_card;
                        break;
                    case "camera_alarm":
                        id = R.raw.es_pause_push;
                        break;
                    case "power":
                        id = R.raw.es_guide_home_power;
                        break;
                    case "wifi":
                        id = R.raw.es_guide_home_wifi;
                        break;
                    case "camera_setting":
                        id = R.raw.es_guide_home_setting;
                        break;
                    case "contact_us_online":
                        id = R.raw.es_contact_us_online;
                        break;
                    case "here_to_contact_us":
                        id = R.raw.es_here_to_contact_us;
                        break;
                    case "share_your_family":
                        id = R.raw.es_share_your_family;
                        break;
                }
                break;
            // 33 comes from "fr" and selects the fr_ clips.
            case 33:
                switch (name) {
                    case "playback_video":
                        id = R.raw.fr_playback_video;
                        break;
                    case "time_playback_sd_card":
                        id = R.raw.fr_time_playback_sd_card;
                        break;
                    case "camera_alarm":
                        id = R.raw.fr_pause_push;
                        break;
                    case "power":
                        id = R.raw.fr_guide_home_power;
                        break;
                    case "wifi":
                        id = R.raw.fr_guide_home_wifi;
                        break;
                    case "camera_setting":
                        id = R.raw.fr_guide_home_setting;
                        break;
                    case "contact_us_online":
                        id = R.raw.fr_contact_us_online;
                        break;
                    case "here_to_contact_us":
                        id = R.raw.fr_here_to_contact_us;
                        break;
                    case "share_your_family":
                        id = R.raw.fr_share_your_family;
                        break;
                }
                break;
            // 49 comes from "de" and selects the de_ clips.
            case 49:
                switch (name) {
                    case "playback_video":
                        id = R.raw.de_playback_video;
                        break;
                    case "time_playback_sd_card":
                        id = R.raw.de_time_playback_sd_card;
                        break;
                    case "camera_alarm":
                        id = R.raw.de_pause_push;
                        break;
                    case "power":
                        id = R.raw.de_guide_home_power;
                        break;
                    case "wifi":
                        id = R.raw.de_guide_home_wifi;
                        break;
                    case "camera_setting":
                        id = R.raw.de_guide_home_setting;
                        break;
                    case "contact_us_online":
                        id = R.raw.de_contact_us_online;
                        break;
                    case "here_to_contact_us":
                        id = R.raw.de_here_to_contact_us;
                        break;
                    case "share_your_family":
                        id = R.raw.de_share_your_family;
                        break;
                }
                break;
            // 39 comes from "it" and selects the it_ clips.
            case 39:
                switch (name) {
                    case "playback_video":
                        id = R.raw.it_playback_video;
                        break;
                    case "time_playback_sd_card":
                        id = R.raw.it_time_playback_sd_card;
                        break;
                    case "camera_alarm":
                        id = R.raw.it_pause_push;
                        break;
                    case "power":
                        id = R.raw.it_guide_home_power;
                        break;
                    case "wifi":
                        id = R.raw.it_guide_home_wifi;
                        break;
                    case "camera_setting":
                        id = R.raw.it_guide_home_setting;
                        break;
                    case "contact_us_online":
                        id = R.raw.it_contact_us_online;
                        break;
                    case "here_to_contact_us":
                        id = R.raw.it_here_to_contact_us;
                        break;
                    case "share_your_family":
                        id = R.raw.it_share_your_family;
                        break;
                }
                break;
        }
        // Any previous clip is stopped here even when id is still 0. For example, the name
        // "unknown" in any area stops current playback and plays nothing.
        startPlay(context, id);
    }

    /**
     * Maps the language directly to a clip, with no area-code step. If getLanguage returns null,
     * startPlay is never called, so a clip that is already playing keeps playing.
     */
    public void startPlayUpdatePassword(Context context) {
        String languageLabelNull = Locale.getDefault().getLanguage();
        if (languageLabelNull != null) {
            String languageLabel = Locale.getDefault().getLanguage().trim();
            if (languageLabel != null) {
                languageLabel = languageLabel.toLowerCase();
            }
            // Every case, including default, assigns id, so it needs no initial value.
            int id;
            switch (languageLabel) {
                case "zh":
                    id = R.raw.cn_play_update_password;
                    break;
                case "ja":
                    id = R.raw.jp_play_update_password;
                    break;
                case "es":
                    id = R.raw.es_play_update_password;
                    break;
                case "fr":
                    id = R.raw.fr_play_update_password;
                    break;
                case "de":
                    id = R.raw.de_play_update_password;
                    break;
                case "it":
                    id = R.raw.it_play_update_password;
                    break;
                default:
                    // Languages that are not listed fall back to the us_ clip.
                    id = R.raw.us_play_update_password;
                    break;
            }
            // Called only inside the language check. This differs from the guide methods, which
            // call startPlay even when the language is null.
            startPlay(context, id);
        }
    }

    /**
     * Same language-to-area-code step as startPlayHomeGuide. guidePosition 1 to 5 selects the step
     * clip; any other value leaves id at 0, which plays nothing.
     */
    public void startPlayGuide(Context context, int areaCode, int guidePosition) {
        String languageLabelNull = Locale.getDefault().getLanguage();
        if (languageLabelNull != null) {
            String languageLabel = Locale.getDefault().getLanguage().trim();
            if (languageLabel != null) {
                languageLabel = languageLabel.toLowerCase();
            }
            XMLog.log("语言--》" + languageLabel);
            switch (languageLabel) {
                case "zh":
                    areaCode = 86;
                    break;
                case "ja":
                    areaCode = 81;
                    break;
                case "es":
                    areaCode = 34;
                    break;
                case "fr":
                    areaCode = 33;
                    break;
                case "de":
                    areaCode = 49;
                    break;
                case "it":
                    areaCode = 39;
                    break;
                default:
                    areaCode = 1;
                    break;
            }
        }
        // Starts at 0 so that a step outside 1 to 5 leaves 0.
        int id = 0;
        switch (areaCode) {
            // Covers area code 1 and every unlisted code, with step clips that have no prefix. For
            // example, language "pt" maps to 1, and guidePosition 4 then selects
            // guide_scan_qr_code.
            default:
                switch (guidePosition) {
                    case 1:
                        id = R.raw.guide_camera_red;
                        break;
                    case 2:
                        id = R.raw.guide_wifi_password;
                        break;
                    case 3:
                        id = R.raw.guide_operation_example;
                        break;
                    case 4:
                        id = R.raw.guide_scan_qr_code;
                        break;
                    case 5:
                        id = R.raw.guide_connect;
                        break;
                }
                break;
            // The other areas use numbered add_guide clips with their language prefix. For
            // example, "zh" maps to 86, and guidePosition 2 selects cn_add_guide_02.
            case 86:
                switch (guidePosition) {
                    case 1:
                        id = R.raw.cn_add_guide_01;
                        break;
                    case 2:
                        id = R.raw.cn_add_guide_02;
                        break;
                    case 3:
                        id = R.raw.cn_add_guide_03;
                        break;
                    case 4:
                        id = R.raw.cn_add_guide_04;
                        break;
                    case 5:
                        id = R.raw.cn_add_guide_05;
                        break;
                }
                break;
            case 81:
                switch (guidePosition) {
                    case 1:
                        id = R.raw.jp_add_guide_01;
                        break;
                    case 2:
                        id = R.raw.jp_add_guide_02;
                        break;
                    case 3:
                        id = R.raw.jp_add_guide_03;
                        break;
                    case 4:
                        id = R.raw.jp_add_guide_04;
                        break;
                    case 5:
                        id = R.raw.jp_add_guide_05;
                        break;
                }
                break;
            case 34:
                switch (guidePosition) {
                    case 1:
                        id = R.raw.es_add_guide_01;
                        break;
                    case 2:
                        id = R.raw.es_add_guide_02;
                        break;
                    case 3:
                        id = R.raw.es_add_guide_03;
                        break;
                    case 4:
                        id = R.raw.es_add_guide_04;
                        break;
                    case 5:
                        id = R.raw.es_add_guide_05;
                        break;
                }
                break;
            case 33:
                switch (guidePosition) {
                    case 1:
                        id = R.raw.fr_add_guide_01;
                        break;
                    case 2:
                        id = R.raw.fr_add_guide_02;
                        break;
                    case 3:
                        id = R.raw.fr_add_guide_03;
                        break;
                    case 4:
                        id = R.raw.fr_add_guide_04;
                        break;
                    case 5:
                        id = R.raw.fr_add_guide_05;
                        break;
                }
                break;
            case 49:
                switch (guidePosition) {
                    case 1:
                        id = R.raw.de_add_guide_01;
                        break;
                    case 2:
                        id = R.raw.de_add_guide_02;
                        break;
                    case 3:
                        id = R.raw.de_add_guide_03;
                        break;
                    case 4:
                        id = R.raw.de_add_guide_04;
                        break;
                    case 5:
                        id = R.raw.de_add_guide_05;
                        break;
                }
                break;
            case 39:
                switch (guidePosition) {
                    case 1:
                        id = R.raw.it_add_guide_01;
                        break;
                    case 2:
                        id = R.raw.it_add_guide_02;
                        break;
                    case 3:
                        id = R.raw.it_add_guide_03;
                        break;
                    case 4:
                        id = R.raw.it_add_guide_04;
                        break;
                    case 5:
                        id = R.raw.it_add_guide_05;
                        break;
                }
                break;
        }
        // If a clip is already playing, it is stopped first. If no step matched, nothing new
        // starts.
        startPlay(context, id);
    }
}
