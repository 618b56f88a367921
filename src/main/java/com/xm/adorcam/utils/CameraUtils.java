/*
 * Static helpers that turn raw camera status values into drawable resource ids, percentages and
 * dialog contents for the UI. Battery and Wi-Fi readings are first sorted into a level number.
 * That number is appended to a drawable name, which is resolved at runtime through the given
 * Context, so a missing drawable yields id 0 rather than a compile error. The error helpers build
 * a DialogInfo with a title, a numbered message and Retry and Exit labels, all from string
 * resources. They return null for a null Context or for any code they do not handle.
 */
package com.xm.adorcam.utils;

import android.content.Context;

import com.xm.adorcam.R;
import com.xm.adorcam.entity.DialogInfo;

public class CameraUtils {

    /**
     * Sorts the level into five icons by strict greater-than checks: 81 and up gives
     * icon_battery_5, 61–80 gives 4, 41–60 gives 3 and 21–40 gives 2. Everything 20 or lower,
     * including 0 and negatives, gives icon_battery_1. For example, 55 fails the 80 and 60 checks
     * and passes 40, giving icon_battery_3.
     */
    public static int getBattery(int battery, Context context) {
        if (battery > 80) {
            return context.getResources().getIdentifier("icon_battery_5", "drawable",
                    context.getPackageName());

        } else if (battery > 60) {
            return context.getResources().getIdentifier("icon_battery_4", "drawable",
                    context.getPackageName());

        } else if (battery > 40) {
            return context.getResources().getIdentifier("icon_battery_3", "drawable",
                    context.getPackageName());

        } else if (battery > 20) {
            return context.getResources().getIdentifier("icon_battery_2", "drawable",
                    context.getPackageName());

        } else if (battery > 1) {
            return context.getResources().getIdentifier("icon_battery_1", "drawable",
                    context.getPackageName());

        }
        return context.getResources().getIdentifier("icon_battery_1", "drawable",
                context.getPackageName());
    }

    /**
     * 获取摄像头类型图片 的id
     *
     * @param sType
     * @return
     */
    public static int getModeImage(String sType, Context context) {
        // A null type becomes A3 so the equals calls cannot throw. Matching is case-sensitive, and
        // aliases share one image: "gateway" and "J1" both become "base". Any unlisted type falls
        // back to A3.
        if (sType == null)
            sType = "A3";

        if (sType.equals("A3-B") || sType.equals("A4Pro")) {
            sType = "A3";
        } else if (sType != null && (sType.equals("B1") || sType.equals("camera"))) sType = "B1";
        else if (sType != null && (sType.equals("gateway") || sType.equals("J1")))
            sType = "base";
        else if (sType != null && sType.equals("C1")) sType = "C1";
        else if (sType != null && sType.equals("A3R")) sType = "A3R";
        else if (sType != null && sType.equals("C2")) sType = "C2";
        else if ("D1".equals(sType)) sType = "D1";
        else {
            sType = "A3";
        }
        // The name is lower-cased only here, so A3R resolves add_type_item_home_a3r.
        return context.getResources().getIdentifier("add_type_item_home_" + sType.toLowerCase(),
                "drawable", context.getPackageName());
    }

    /**
     * Gives 1–4 bars using strict thresholds of -50, -60 and -75. For example, -65 is not above
     * -60 but is above -75, so it gives icon_wifi_2, and -75 itself gives icon_wifi_1.
     */
    public static int getWiFiSignal(int wifiSignal, Context context) {
        int signal = 4;
        if (wifiSignal > -50) {
            signal = 4;
        } else if (wifiSignal > -60) {
            signal = 3;
        } else if (wifiSignal > -75) {
            signal = 2;
        } else {
            signal = 1;
        }
        return context.getResources().getIdentifier("icon_wifi_" + signal, "drawable",
                context.getPackageName());
    }

    /**
     * Uses the same scheme as getWiFiSignal but with looser thresholds and the wifi_strength_
     * drawables, so -65 gives wifi_strength_3 here instead of 2.
     */
    public static int getGuideWiFiSignal(int wifiSignal, Context context) {
        int signal = 4;
        if (wifiSignal > -55) {
            signal = 4;
        } else if (wifiSignal > -70) {
            signal = 3;
        } else if (wifiSignal > -85) {
            signal = 2;
        } else {
            signal = 1;
        }
        return context.getResources().getIdentifier("wifi_strength_" + signal, "drawable",
                context.getPackageName());
    }


    /**
     * Codes -12, -13 and -6 all get the same three-item checklist, but only -6 records its code in
     * the DialogInfo. Code -3 gets a one-line timeout message, and every other code returns null.
     */
    public static DialogInfo getErrorConnectInfo(int error, Context mContext) {
        if (mContext == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (error != -13 && error != -12) {
            if (error == -6) {
                DialogInfo info = new DialogInfo();
                info.setTitle(mContext.getString(R.string.live_video_unable_to_play));
                sb.append("1.").append(mContext.getString(R.string.live_video_un_play_1))
                        .append("\n\n2.").append(mContext.getString(R.string.live_video_un_play_2))
                        .append("\n\n3.").append(mContext.getString(R.string.live_video_un_play_3));
                info.setMessage(sb.toString());
                info.setPositive(mContext.getString(R.string.dialog_Retry));
                info.setNegative(mContext.getString(R.string.dialog_exit));
                info.setErrorCode(-6);
                return info;
            } else if (error == -3) {
                DialogInfo info = new DialogInfo();
                info.setTitle(mContext.getString(R.string.live_video_unable_to_play));
                sb.append("1.").append(mContext.getString(R.string.live_video_unable_time_out));
                info.setMessage(sb.toString());
                info.setPositive(mContext.getString(R.string.dialog_Retry));
                info.setNegative(mContext.getString(R.string.dialog_exit));
                return info;
            }
        } else {
            DialogInfo info = new DialogInfo();
            info.setTitle(mContext.getString(R.string.live_video_unable_to_play));
            sb.append("1.").append(mContext.getString(R.string.live_video_un_play_1))
                    .append("\n\n2.").append(mContext.getString(R.string.live_video_un_play_2))
                    .append("\n\n3.").append(mContext.getString(R.string.live_video_un_play_3));
            info.setMessage(sb.toString());
            info.setPositive(mContext.getString(R.string.dialog_Retry));
            info.setNegative(mContext.getString(R.string.dialog_exit));
            return info;
        }
        return null;
    }


    /**
     * Only code 1 builds a dialog, a hint-titled timeout message. The "1." prefix is appended
     * before that check.
     */
    public static DialogInfo getErrorOther(int error, Context mContext) {
        if (mContext == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("1.");
        if (error == 1) {
            DialogInfo info = new DialogInfo();
            info.setTitle(mContext.getString(R.string.dialog_hint));
            sb.append(mContext.getString(R.string.dialog_event_play_view_time_out));
            info.setMessage(sb.toString());
            info.setPositive(mContext.getString(R.string.dialog_Retry));
            info.setNegative(mContext.getString(R.string.dialog_exit));
            return info;
        }
        return null;
    }

    /**
     * Only code 114 builds a dialog, with one numbered item ending in a newline.
     */
    public static DialogInfo getErrorMessage(int error, Context mContext, String account) {
        if (mContext == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("1.");
        if (error == 114) {
            DialogInfo info = new DialogInfo();
            info.setTitle(mContext.getString(R.string.live_video_unable_to_play));
            sb.append(mContext.getString(R.string.live_video_unable_out_connect)).append("\n");
            info.setMessage(sb.toString());
            info.setPositive(mContext.getString(R.string.dialog_Retry));
            info.setNegative(mContext.getString(R.string.dialog_exit));
            return info;
        }
        return null;

    }


    private static String getEmail(String email) {
        return email.replaceAll("(\\w?)(\\w+)(\\w)(@\\w+\\.[a-z]+(\\.[a-z]+)?)", "$1****$3$4");
    }

    /**
     * 根据得到的wifi信号数值取得相应强度的百分比数值
     *
     * @param wifiSignal
     * @return 根据得到的wifi信号数值得到相应的百分比数值
     */
    public static int getWiFiSignalPerc(int wifiSignal, Context context) {
        int signalPer;
        // An input of -1 is returned as -1. At -40 or above the result is 100; below that it is
        // (value + 90) × 2. For example, -65 gives 50, -90 gives 0, and anything lower gives a
        // negative result.
        if (wifiSignal != -1) {
            if (wifiSignal >= -40) {
                signalPer = 100;
            } else
                signalPer = ((wifiSignal + 90) * 2);
        } else
            signalPer = -1;
        return signalPer;
    }
}
