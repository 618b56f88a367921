package com.xm.adorcam.common;

/**
 * App-wide switches and keys. The GUIDE_* names are the keys of the first-run guide flags in
 * MMKVUtils.getGuideInstant(). The TEST_* values and startTime belong to the debug screen's
 * live-view test loop and timing logs.
 */
public class Constants {
    /** Push goes through FCM; MyApplication sets it from BuildConfig.isFcmPush. */
    public static boolean FCM_PUSH = true;

    public static final String GUIDE_HELP = "guide_help";
    public static final String GUIDE_USER = "guide_user";
    public static final String GUIDE_EVENT_CENTER = "guide_event_center";
    public static final String GUIDE_BATTERY = "guide_battery";
    public static final String GUIDE_SIGNAL = "guide_signal";
    public static final String GUIDE_SHARE = "guide_share";
    public static final String GUIDE_ALARM = "guide_alarm";
    public static final String GUIDE_EVENT = "guide_event";
    public static final String GUIDE_SETTING = "guide_setting";
    public static final String GUIDE_CHAT = "guide_chat";

    /** The camera of the live-view test loop; null while the loop is off. */
    public static String TEST_camera_sn = null;
    public static int TEST_num = 0;
    public static long TEST_time = 0;
    /** When the last live view was asked for, for the connect-time log. */
    public static long startTime = 0;
}
