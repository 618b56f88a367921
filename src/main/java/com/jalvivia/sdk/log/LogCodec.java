/*
 * Static helpers over Android Log. Each call reads its caller's class, method and line from the
 * current stack, then writes the message tagged with the caller's simple class name, but only when
 * DEBUG is true. log(String) picks the priority from a settable level, while log(int, String) ties
 * each LOGCAT_ constant to a fixed priority and ignores the level.
 */
package com.jalvivia.sdk.log;

import android.util.Log;

import java.text.SimpleDateFormat;

public class LogCodec {
    public static final int LOGCAT_DEV_INFO = 0x01;
    public static final int LOGCAT_CONNECT_TIME = 0x02;
    public static final int LOGCAT_FIRST_VIDEO = 0x03;
    public static final int LOGCAT_VIDEO_INFO = 0x04;
    public static final int LOGCAT_AUDIO_INFO = 0x05;
    public static boolean DEBUG = false;
    /**
     * The default of 4 maps to error priority in log(String); values outside 0..4 fall back to
     * debug.
     */
    private static int level = 4;

    private static String formatTime(long timeStamp, String timeFormat) {
        // A formatter is built on each call, so concurrent callers share no formatter state.
        SimpleDateFormat format = new SimpleDateFormat(timeFormat);
        return format.format(timeStamp);
    }

    /**
     * 自动获取日志的行信息
     *
     * @return String->日志来自哪个类哪个方法的哪一行
     */
    public static String[] getAutoJumpLogInfos() {
        String[] infos = {"Panda", ""};
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 4 assumes a fixed call depth below the log method's caller. A shallower stack gets
        // the default tag and an empty location.
        if (stackTrace.length < 5) {
            Log.e("MyLogger", "Stack is too shallow!!!");
            return infos;
        }
        // The tag is the class name after the last dot, so a.b.Foo gives Foo.
        infos[0] = stackTrace[4].getClassName().substring(stackTrace[4].getClassName().lastIndexOf(".") + 1);
        infos[1] = " at " + formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\n (" + stackTrace[4].getClassName() + "" +
                "|" + stackTrace[4].getMethodName() + "().java:" + stackTrace[4].getLineNumber() + ")";

        return infos;
    }

    public static int getLogLevel() {
        return level;
    }

    public static void log(Exception e) {
        // The stack is walked even when DEBUG is false, because the lookup comes before the check.
        String[] infos = getAutoJumpLogInfos();
        if (DEBUG) {
            Log.e(infos[0], Log.getStackTraceString(e) + "\n  " + infos[1]);
        }
    }

    public static void log(String msg) {
        String[] infos = getAutoJumpLogInfos();
        if (!DEBUG) {
            return;
        }

        switch (level) {
            case 0:
                Log.v(infos[0], msg + "\n  " + infos[1]);
                break;
            case 1:
                Log.d(infos[0], msg + "\n  " + infos[1]);
                break;
            case 2:
                Log.i(infos[0], msg + "\n  " + infos[1]);
                break;
            case 3:
                Log.w(infos[0], msg + "\n  " + infos[1]);
                break;
            case 4:
                Log.e(infos[0], msg + "\n  " + infos[1]);
                break;
            default:
                Log.d(infos[0], msg + "\n  " + infos[1]);
                break;
        }

    }

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void log(int code, String msg) {
        String[] infos = getAutoJumpLogInfos();
        // Codes not listed here log nothing.
        switch (code) {
            case LOGCAT_DEV_INFO:
                if (DEBUG) {
                    Log.v(infos[0], msg + "\n  " + infos[1]);
                }
                break;
            case LOGCAT_CONNECT_TIME:
                if (DEBUG) {
                    Log.d(infos[0], msg + "\n  " + infos[1]);
                }
                break;
            case LOGCAT_FIRST_VIDEO:
                if (DEBUG) {
                    Log.i(infos[0], msg + "\n  " + infos[1]);
                }
                break;
            case LOGCAT_AUDIO_INFO:
                if (DEBUG) {
                    Log.e(infos[0], msg + "\n  " + infos[1]);
                }
                break;
            case LOGCAT_VIDEO_INFO:
                if (DEBUG) {
                    Log.w(infos[0], msg + "\n  " + infos[1]);
                }
                break;
        }

    }
}
