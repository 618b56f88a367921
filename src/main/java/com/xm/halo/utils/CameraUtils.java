/*
 * Maps device readings and error codes to things the UI needs. Battery percentage and Wi-Fi signal
 * levels become drawable resource IDs, looked up by name in the app package; getIdentifier returns
 * 0 when no drawable has that name. Device model strings become a home image. Connection and
 * playback error codes become DialogInfo objects with localized title, message and Retry/Exit
 * buttons. A signal level becomes a percentage.
 */
package com.xm.halo.utils;

import android.content.Context;

import com.xm.halo.R;
import com.xm.halo.entity.DialogInfo;

public class CameraUtils {


    /**
     * Bands: above 80 gives level 5, 61–80 gives 4, 41–60 gives 3, 21–40 gives 2. Everything else,
     * including 1, 0 and negative values, gives level 1. For example, 45 selects icon_battery_3.
     */
    public static int getBattery(int battery, Context context){
        if (battery > 80) {
            return context.getResources().getIdentifier("icon_battery_5", "drawable", context.getPackageName());
        }else if (battery > 60) {
            return context.getResources().getIdentifier("icon_battery_4", "drawable", context.getPackageName());
        } else if (battery > 40) {
            return context.getResources().getIdentifier("icon_battery_3", "drawable", context.getPackageName());
        } else if (battery > 20) {
            return context.getResources().getIdentifier("icon_battery_2", "drawable", context.getPackageName());
        } else if (battery > 1) {
            return context.getResources().getIdentifier("icon_battery_1", "drawable", context.getPackageName());
        }else {
            return context.getResources().getIdentifier("icon_battery_1", "drawable", context.getPackageName());
        }
    }

    public static int getModeImage(String deviceModel, Context mContext){
        String model = deviceModel;
        // Groups of model names share one image. A non-null model that is not listed passes
        // through unchanged, so "X9" looks up add_type_item_home_x9. The name is lowercased, so
        // "A3R" becomes a3r.
        if (deviceModel != null && (deviceModel.equals("A3-B") || deviceModel.equals("A4Pro"))) {
            model = "A3";
        } else if (deviceModel != null && (deviceModel.equals("B1") || deviceModel.equals("camera"))) {
            model = "B1";
        } else if (deviceModel != null && (deviceModel.equals("gateway") || deviceModel.equals("J1"))) {
            model = "base";
        } else if (deviceModel != null && (deviceModel.equals("C1"))) {
            model = "C1";
        }else if (deviceModel != null && (deviceModel.equals("A3R"))) {
            model = "A3R";
        }else if (deviceModel != null && (deviceModel.equals("C2"))) {
            model = "C2";
        }
        // Only a null deviceModel reaches this branch, and it returns 0 without a lookup.
        if (model == null) {
            return 0;
        }
        return mContext.getResources().getIdentifier("add_type_item_home_" + model.toLowerCase(), "drawable", mContext.getPackageName());
    }

    public static int getWiFiSignal(int wifiLevel, Context context) {

        // The thresholds are strict, so -50 is not above -50 and gives icon_wifi_3. A reading of
        // -80 gives icon_wifi_1.
        if (wifiLevel > -50) {
            return context.getResources().getIdentifier("icon_wifi_4", "drawable", context.getPackageName());
        } else if (wifiLevel > -60) {
            return context.getResources().getIdentifier("icon_wifi_3", "drawable", context.getPackageName());
        } else if (wifiLevel > -75) {
            return context.getResources().getIdentifier("icon_wifi_2", "drawable", context.getPackageName());
        } else {
            return context.getResources().getIdentifier("icon_wifi_1", "drawable", context.getPackageName());
        }
    }

    public static int getGuideWiFiSignal(int wifiLevel, Context context) {
        // The guide screen uses wider bands: -60 gives wifi_strength_3, and exactly -85 falls to
        // wifi_strength_1.
        if (wifiLevel > -55) {
            return context.getResources().getIdentifier("wifi_strength_" + 4, "drawable", context.getPackageName());
        } else if (wifiLevel > -70) {
            return context.getResources().getIdentifier("wifi_strength_" + 3, "drawable", context.getPackageName());
        } else if (wifiLevel > -85) {
            return context.getResources().getIdentifier("wifi_strength_" + 2, "drawable", context.getPackageName());
        } else {
            return context.getResources().getIdentifier("wifi_strength_" + 1, "drawable", context.getPackageName());
        }
    }

    /**
     * A null context returns null. Code -1 and any code not listed also return null.
     */
    public static DialogInfo getErrorConnectInfo(int error, Context mContext){
        if (mContext == null)
            return null;
        StringBuilder b = new StringBuilder();
        switch (error){
            case -1:

                break;
            case -3:
                DialogInfo info5 = new DialogInfo();
                info5.setTitle(mContext.getString(R.string.live_video_unable_to_play));
                info5.setMessage(b.append("1.").append(mContext.getString(R.string.live_video_unable_time_out)).toString());
                info5.setPositive(mContext.getString(R.string.dialog_Retry));
                info5.setNegative(mContext.getString(R.string.dialog_exit));
                return info5;
            // Codes -6, -12 and -13 produce the same three-item message, with items separated by
            // blank lines. Only -6 also records its error code in the DialogInfo.
            case -6:
                DialogInfo info4 = new DialogInfo();
                info4.setTitle(mContext.getString(R.string.live_video_unable_to_play));
                info4.setMessage(b.append("1.").append(mContext.getString(R.string.live_video_un_play_1)).append("\n\n")
                                .append("2.").append(mContext.getString(R.string.live_video_un_play_2)).append("\n\n")
                                .append("3.").append(mContext.getString(R.string.live_video_un_play_3)).toString());
                info4.setPositive(mContext.getString(R.string.dialog_Retry));
                info4.setNegative(mContext.getString(R.string.dialog_exit));
                info4.setErrorCode(-6);
               return info4;

            case -12:
            case -13:
                DialogInfo info3 = new DialogInfo();
                info3.setTitle(mContext.getString(R.string.live_video_unable_to_play));
                info3.setMessage(b.append("1.").append(mContext.getString(R.string.live_video_un_play_1)).append("\n\n")
                        .append("2.").append(mContext.getString(R.string.live_video_un_play_2)).append("\n\n")
                        .append("3.").append(mContext.getString(R.string.live_video_un_play_3)).toString());
                info3.setPositive(mContext.getString(R.string.dialog_Retry));
                info3.setNegative(mContext.getString(R.string.dialog_exit));
                return info3;
        }

        return null;
    }

    /**
     * Only code 1 gives a dialog. Any other code, or a null context, returns null.
     */
    public static DialogInfo getErrorOther(int error, Context mContext){

        if (mContext == null)
            return null;
        StringBuilder b = new StringBuilder();
        switch (error){
            case 1:
                DialogInfo info1 = new DialogInfo();
                info1.setTitle(mContext.getString(R.string.dialog_hint));
                info1.setMessage(b.append("1.").append(mContext.getString(R.string.dialog_event_play_view_time_out)).toString());
                info1.setPositive(mContext.getString(R.string.dialog_Retry));
                info1.setNegative(mContext.getString(R.string.dialog_exit));
                return info1;
        }
        return null;
    }

    public static DialogInfo getErrorMessage(int error, Context mContext, String macCode){

        if (mContext == null)
            return null;
        StringBuilder b = new StringBuilder();
        switch (error){
            // Only code 114 gives a dialog, and its single-item message ends with a newline.
            case 114:
                DialogInfo info = new DialogInfo();
                info.setTitle(mContext.getString(R.string.live_video_unable_to_play));
                info.setMessage(b.append("1.").append(mContext.getString(R.string.live_video_unable_out_connect))
                        .append("\n").toString());
                info.setPositive(mContext.getString(R.string.dialog_Retry));
                info.setNegative(mContext.getString(R.string.dialog_exit));
                return info;
        }
        return null;
    }

    private static String getEmail(String email){
        String mail = email.replaceAll("(\\w?)(\\w+)(\\w)(@\\w+\\.[a-z]+(\\.[a-z]+)?)", "$1****$3$4");
        return mail;
    }

    //计算WiFi信号强度0~-40,差的信号为-90 ：[（0~-40）+90]*2
    public static int getWiFiSignalPerc(int level, Context context){
        // -1 is passed through unchanged, even though it is at least -40 and would otherwise map
        // to 100.
        if (level == -1){
            return level;
        }else {
            if (level >= -40){
                return 100;
            }else{
                // For example, -65 gives 50 and -90 gives 0. Levels below -90 give negative
                // values, such as -100 giving -20.
                return (level + 90) * 2;
            }
        }
    }



}
