/*
 * Plays short audio prompts from the app's raw resources through one shared MediaPlayer, picking
 * the clip from the device language. The three language-aware methods each map the default
 * locale's language to a clip id and pass it to startPlay. startPlay first tears down any running
 * player through stopPlayer, then creates and starts a new one. Because every start goes through
 * stopPlayer, at most one player held by this object is alive at a time, and an id of 0 just
 * silences the current clip. Callers share that state by reaching the single instance through
 * getInstance.
 */
package com.xm.halo.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.xm.halo.R;
import com.xm.sdk.log.XMLog;

import java.util.Locale;

public class MediaPlayerUtils {
    /**
     * The one live player, or null when none has been created or the last one was released;
     * startPlay sets it and stopPlayer clears it, so a reference kept elsewhere points at a
     * released player after the next call here.
     */
    MediaPlayer mPlayer;
    /**
     * The JVM initialises this holder, and so builds the instance, only on the first getInstance
     * call, and class initialisation runs once, so every caller gets the same object without
     * explicit locking.
     */
    private static class SingletonHolder {
        private static MediaPlayerUtils instance = new MediaPlayerUtils();
    }

    public static MediaPlayerUtils getInstance(){
        return MediaPlayerUtils.SingletonHolder.instance;
    }

    /**
     * Calling this with no player is a no-op, so startPlay can call it unconditionally before
     * every start.
     */
    public void stopPlayer(){
        if (mPlayer != null){
            // Pause is only attempted while playing; stop and release then run either way, and
            // after release the player cannot be reused, which is why the field is cleared to
            // null.
            if (mPlayer.isPlaying()) {
                XMLog.log("MediaPlayerUtils------>pause");
                mPlayer.pause();/*暂停*/
            }
            XMLog.log("MediaPlayerUtils------>stop");
            mPlayer.stop();/*停止*/
            mPlayer.release(); /*释放资源*/
            mPlayer = null;
        }
    }

    /**
     * stopPlayer runs before the argument check, so passing a resource id of 0 or a null context
     * stops the current clip and plays nothing.
     */
    public void startPlay(Context context, int resid){
        stopPlayer();

        if (context != null && resid != 0){
            XMLog.log("MediaPlayerUtils------>");
            // MediaPlayer.create prepares the player synchronously and returns null if creation
            // fails; in that case the field stays null, nothing starts, and the next stopPlayer
            // call does nothing.
            mPlayer = MediaPlayer.create(context, resid);
            XMLog.log("MediaPlayerUtils------>create");
            if (mPlayer == null) {
                return;
            }
            mPlayer.start();
            XMLog.log("MediaPlayerUtils------>start");
        }
    }

    /**
     * Plays the clip for one numbered step of a five-step guide. The countryCode argument is
     * replaced whenever the default locale's language is non-null, so the clip follows the device
     * language rather than the caller's value. Example: language "fr" gives 33, and step 2 then
     * selects fr_add_guide_02.
     */
    public void startPlayGuide(Context context,int countryCode, int step){
        if (Locale.getDefault().getLanguage() != null){
            String language = Locale.getDefault().getLanguage();
            if (language != null){
                // The language is trimmed and lower-cased before matching, so the switch below
                // compares it against lower-case two-letter codes.
                language = Locale.getDefault().getLanguage().trim();
                if (language != null){
                    language = language.toLowerCase();
                }
            }
            XMLog.log("语言--》"+language);

            switch (language){
                case "zh":
                    countryCode = 86;
                    break;
                case "ja":
                    countryCode = 81;
                    break;
                case "it":
                    countryCode = 39;
                    break;
                case "fr":
                    countryCode = 33;
                    break;
                case "es":
                    countryCode = 34;
                    break;
                case "de":
                    countryCode = 49;
                    break;
                // Any other language, for example "pt", maps to 1, which lands in the
                // international branch below.
                default:
                    countryCode = 1;
                    break;
            }
        }

        // res stays 0 when step is outside 1 to 5, and startPlay then only stops the current clip.
        int res = 0;
        // Any code outside the six handled ones, including the default 1, selects the unprefixed
        // guide_* clips; each other branch uses the add_guide clips prefixed for that language.
        if (countryCode != 86 && countryCode != 81 && countryCode != 33
                && countryCode != 34 && countryCode != 49 && countryCode != 39){//国际版
            if (step == 1){
                res = R.raw.guide_camera_red;
            }else if (step == 2){
                res = R.raw.guide_wifi_password;
            }else if (step == 3){
                res = R.raw.guide_operation_example;
            }else if (step == 4){
                res = R.raw.guide_scan_qr_code;
            }else if (step == 5){
                res = R.raw.guide_connect;
            }
        }else if (countryCode == 86){//中国
            if (step == 1){
                res = R.raw.cn_add_guide_01;
            }else if (step == 2){
                res = R.raw.cn_add_guide_02;
            }else if (step == 3){
                res = R.raw.cn_add_guide_03;
            }else if (step == 4){
                res = R.raw.cn_add_guide_04;
            }else if (step == 5){
                res = R.raw.cn_add_guide_05;
            }
        }else if (countryCode == 81){//日本
            if (step == 1){
                res = R.raw.jp_add_guide_01;
            }else if (step == 2){
                res = R.raw.jp_add_guide_02;
            }else if (step == 3){
                res = R.raw.jp_add_guide_03;
            }else if (step == 4){
                res = R.raw.jp_add_guide_04;
            }else if (step == 5){
                res = R.raw.jp_add_guide_05;
            }
        }else if (countryCode == 33){//法国
            if (step == 1){
                res = R.raw.fr_add_guide_01;
            }else if (step == 2){
                res = R.raw.fr_add_guide_02;
            }else if (step == 3){
                res = R.raw.fr_add_guide_03;
            }else if (step == 4){
                res = R.raw.fr_add_guide_04;
            }else if (step == 5){
                res = R.raw.fr_add_guide_05;
            }
        }else if (countryCode == 34){//西班牙
            if (step == 1){
                res = R.raw.es_add_guide_01;
            }else if (step == 2){
                res = R.raw.es_add_guide_02;
            }else if (step == 3){
                res = R.raw.es_add_guide_03;
            }else if (step == 4){
                res = R.raw.es_add_guide_04;
            }else if (step == 5){
                res = R.raw.es_add_guide_05;
            }
        }else if (countryCode == 49){//德国
            if (step == 1){
                res = R.raw.de_add_guide_01;
            }else if (step == 2){
                res = R.raw.de_add_guide_02;
            }else if (step == 3){
                res = R.raw.de_add_guide_03;
            }else if (step == 4){
                res = R.raw.de_add_guide_04;
            }else if (step == 5){
                res = R.raw.de_add_guide_05;
            }
        }else if (countryCode == 39){//意大利
            if (step == 1){
                res = R.raw.it_add_guide_01;
            }else if (step == 2){
                res = R.raw.it_add_guide_02;
            }else if (step == 3){
                res = R.raw.it_add_guide_03;
            }else if (step == 4){
                res = R.raw.it_add_guide_04;
            }else if (step == 5){
                res = R.raw.it_add_guide_05;
            }
        }

        startPlay(context, res);
    }


    /**
     * Plays the home-screen help clip named by guideType in the device language, using the same
     * language-to-code mapping as startPlayGuide and overwriting countryCode in the same way.
     * Example: language "ja" with guideType "wifi" gives 81 and selects jp_guide_home_wifi.
     */
    public void startPlayHomeGuide(Context context, int countryCode,String guideType){
        if (Locale.getDefault().getLanguage() != null){
            String language = Locale.getDefault().getLanguage();
            if (language != null){
                language = Locale.getDefault().getLanguage().trim();
                if (language != null){
                    language = language.toLowerCase();
                }
            }
            XMLog.log("语言--》"+language);

            switch (language){
                case "zh":
                    countryCode = 86;
                    break;
                case "ja":
                    countryCode = 81;
                    break;
                case "es":
                    countryCode = 34;
                    break;
                case "de":
                    countryCode = 49;
                    break;
                case "fr":
                    countryCode = 33;
                    break;
                case "it":
                    countryCode = 39;
                    break;
                default:
                    countryCode = 1;
                    break;
            }
        }

        // res stays 0 for an unrecognised guideType, which only stops the current clip; a null
        // guideType throws NullPointerException, since a switch on a String dereferences it.
        int res = 0;
        if (countryCode != 86 && countryCode != 81 && countryCode != 49
                && countryCode != 33 && countryCode != 34 && countryCode != 39){//国际版
            // In the international set the first four keys use us_ clips while the last five use
            // unprefixed clips; in every language "camera_alarm" maps to a pause_push clip rather
            // than a guide_home clip.
            switch (guideType){
                case "power"://power
                    res = R.raw.us_guide_home_power;
                    break;
                case "wifi"://wifi
                    res = R.raw.us_guide_home_wifi;
                    break;
                case "camera_alarm"://镜头告警
                    res = R.raw.us_pause_push;
                    break;
                case "camera_setting"://设置
                    res = R.raw.us_guide_home_setting;
                    break;
                case "contact_us_online"://在线联系我们
                    res = R.raw.contact_us_online;
                    break;
                case "here_to_contact_us"://here to contact us
                    res = R.raw.here_to_contact_us;
                    break;
                case "playback_video"://playback video
                    res = R.raw.playback_video;
                    break;
                case "share_your_family"://share your family
                    res = R.raw.share_your_family;
                    break;
                case "time_playback_sd_card"://time playback sd card
                    res = R.raw.time_playback_sd_card;
                    break;
            }
        }else if (countryCode == 86){//中国
            switch (guideType){
                case "power"://power
                    res = R.raw.cn_guide_home_power;
                    break;
                case "wifi"://wifi
                    res = R.raw.cn_guide_home_wifi;
                    break;
                case "camera_alarm"://镜头告警
                    res = R.raw.cn_pause_push;
                    break;
                case "camera_setting"://设置
                    res = R.raw.cn_guide_home_setting;
                    break;
                case "contact_us_online"://在线联系我们
                    res = R.raw.cn_contact_us_online;
                    break;
                case "here_to_contact_us"://here to contact us
                    res = R.raw.cn_here_to_contact_us;
                    break;
                case "playback_video"://playback video
                    res = R.raw.cn_playback_video;
                    break;
                case "share_your_family"://share your family
                    res = R.raw.cn_share_your_family;
                    break;
                case "time_playback_sd_card"://time playback sd card
                    res = R.raw.cn_time_playback_sd_card;
                    break;
            }
        }else if (countryCode == 81){//日本
            switch (guideType){
                case "power"://power
                    res = R.raw.jp_guide_home_power;
                    break;
                case "wifi"://wifi
                    res = R.raw.jp_guide_home_wifi;
                    break;
                case "camera_alarm"://镜头告警
                    res = R.raw.jp_pause_push;
                    break;
                case "camera_setting"://设置
                    res = R.raw.jp_guide_home_setting;
                    break;
                case "contact_us_online"://在线联系我们
                    res = R.raw.jp_contact_us_online;
                    break;
                case "here_to_contact_us"://here to contact us
                    res = R.raw.jp_here_to_contact_us;
                    break;
                case "playback_video"://playback video
                    res = R.raw.jp_playback_video;
                    break;
                case "share_your_family"://share your family
                    res = R.raw.jp_share_your_family;
                    break;
                case "time_playback_sd_card"://time playback sd card
                    res = R.raw.jp_time_playback_sd_card;
                    break;
            }
        }else if (countryCode == 49){//德国
            switch (guideType){
                case "power"://power
                    res = R.raw.de_guide_home_power;
                    break;
                case "wifi"://wifi
                    res = R.raw.de_guide_home_wifi;
                    break;
                case "camera_alarm"://镜头告警
                    res = R.raw.de_pause_push;
                    break;
                case "camera_setting"://设置
                    res = R.raw.de_guide_home_setting;
                    break;
                case "contact_us_online"://在线联系我们
                    res = R.raw.de_contact_us_online;
                    break;
                case "here_to_contact_us"://here to contact us
                    res = R.raw.de_here_to_contact_us;
                    break;
                case "playback_video"://playback video
                    res = R.raw.de_playback_video;
                    break;
                case "share_your_family"://share your family
                    res = R.raw.de_share_your_family;
                    break;
                case "time_playback_sd_card"://time playback sd card
                    res = R.raw.de_time_playback_sd_card;
                    break;
            }
        }else if (countryCode == 33){//法国
            switch (guideType){
                case "power"://power
                    res = R.raw.fr_guide_home_power;
                    break;
                case "wifi"://wifi
                    res = R.raw.fr_guide_home_wifi;
                    break;
                case "camera_alarm"://镜头告警
                    res = R.raw.fr_pause_push;
                    break;
                case "camera_setting"://设置
                    res = R.raw.fr_guide_home_setting;
                    break;
                case "contact_us_online"://在线联系我们
                    res = R.raw.fr_contact_us_online;
                    break;
                case "here_to_contact_us"://here to contact us
                    res = R.raw.fr_here_to_contact_us;
                    break;
                case "playback_video"://playback video
                    res = R.raw.fr_playback_video;
                    break;
                case "share_your_family"://share your family
                    res = R.raw.fr_share_your_family;
                    break;
                case "time_playback_sd_card"://time playback sd card
                    res = R.raw.fr_time_playback_sd_card;
                    break;
            }
        }else if (countryCode == 34){//西班牙
            switch (guideType){
                case "power"://power
                    res = R.raw.es_guide_home_power;
                    break;
                case "wifi"://wifi
                    res = R.raw.es_guide_home_wifi;
                    break;
                case "camera_alarm"://镜头告警
                    res = R.raw.es_pause_push;
                    break;
                case "camera_setting"://设置
                    res = R.raw.es_guide_home_setting;
                    break;
                case "contact_us_online"://在线联系我们
                    res = R.raw.es_contact_us_online;
                    break;
                case "here_to_contact_us"://here to contact us
                    res = R.raw.es_here_to_contact_us;
                    break;
                case "playback_video"://playback video
                    res = R.raw.es_playback_video;
                    break;
                case "share_your_family"://share your family
                    res = R.raw.es_share_your_family;
                    break;
                case "time_playback_sd_card"://time playback sd card
                    res = R.raw.es_time_playback_sd_card;
                    break;
            }
        }else if (countryCode == 39){//意大利
            switch (guideType){
                case "power"://power
                    res = R.raw.it_guide_home_power;
                    break;
                case "wifi"://wifi
                    res = R.raw.it_guide_home_wifi;
                    break;
                case "camera_alarm"://镜头告警
                    res = R.raw.it_pause_push;
                    break;
                case "camera_setting"://设置
                    res = R.raw.it_guide_home_setting;
                    break;
                case "contact_us_online"://在线联系我们
                    res = R.raw.it_contact_us_online;
                    break;
                case "here_to_contact_us"://here to contact us
                    res = R.raw.it_here_to_contact_us;
                    break;
                case "playback_video"://playback video
                    res = R.raw.it_playback_video;
                    break;
                case "share_your_family"://share your family
                    res = R.raw.it_share_your_family;
                    break;
                case "time_playback_sd_card"://time playback sd card
                    res = R.raw.it_time_playback_sd_card;
                    break;
            }
        }

        startPlay(context, res);
    }

    /**
     * Plays the password-update prompt chosen directly from the language, without the country-code
     * step of the other two methods; if the language check fails, nothing is played and any
     * current clip keeps running.
     */
    public void startPlayUpdatePassword(Context context){
        if (Locale.getDefault().getLanguage() != null){
            String language = Locale.getDefault().getLanguage().trim();
            if (language != null){
                language = language.toLowerCase();
            }

            // Starting from the us_ clip means any language other than the six listed falls back
            // to it; the default case assigns the same value.
            int resid = R.raw.us_play_update_password;
            switch (language){
                case "zh":
                    resid = R.raw.cn_play_update_password;
                    break;
                case "ja":
                    resid = R.raw.jp_play_update_password;
                    break;
                case "es":
                    resid = R.raw.es_play_update_password;
                    break;
                case "de":
                    resid = R.raw.de_play_update_password;
                    break;
                case "fr":
                    resid = R.raw.fr_play_update_password;
                    break;
                case "it":
                    resid = R.raw.it_play_update_password;
                    break;
                default:
                    resid = R.raw.us_play_update_password;
                    break;
            }
            startPlay(context, resid);
        }
    }
}
