/*
 * Static logger that sends messages to logcat when DEBUG is set. When readDebug is set, it also
 * keeps entries in memory and appends them to text files on external storage. Three of the four
 * log overloads call getAutoJumpLogInfos to derive a tag from the calling class and a suffix with
 * the time and the caller's class, method and line. wirteDebug records each entry in three
 * parallel lists capped at 1000 and writes it to the current file, which initWriteFile opens in a
 * per-day folder below /jalvivia/logcat. wirteDebug swaps to a new file once the current one is
 * more than a minute old, and all of this state is static and shared by every caller.
 */
package com.xm.adorcam.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AppLog {

    /**
     * Gates logcat output. log(Exception) and log(String, String) return at once without it, so an
     * exception is written to the file only when DEBUG and readDebug are both on.
     */
    public static boolean DEBUG = false;
    /*
     * 日志输出分为几个级别，等级从低到高，可根据不同等级输出日志信息
	 * 1 Log.v 输出级别为verbose 的Log，即android开发团队认为非常冗余的logging控制，使用该方法将日志信息记录到LogCat中
	 * 。verbose的意思是“冗余”，拥有一般工程师没有阅读兴趣的log信息，在这一级别上更合适的地方把输出信息打印出来。
	 * 2. Log.d输出级别为debug 的Log，即android开发团队认为调试阶段需要使用的logging控制。该方法将日志信息记录到LogCat中
	 * 。这个级别的log信息可以帮助开发人员更好的进行debug，但是这个级别的log仅用在调试阶段可以被激活。
	 * 3. Log.i输出一般用于记录重要信息。该方法将日志信息记录到LogCat中。这个级别的log信息，用于提供对客户来说有用的信息。
	 * 4. Log.w输出级别为warnning 的Log，即警告。Android 团队用它来提示
	 * 某些错误条件。该方法将日志信息记录到LogCat中。
	 * 不会引起你的app crash，但是你会至少需要捕获这些故障信息并记录下来
	 * ，以便客户反馈时你可以有据可查 。
	 * 5. Log.e输出ERROR 级别的log。即android 团队常用于提示严重错误的logging方式。
	 */

    private static final String TAG = "XM_SDK";

    public static final int LOGCAT_DEV_INFO = 1;
    public static final int LOGCAT_CONNECT_TIME = 2;
    public static final int LOGCAT_FIRST_VIDEO = 3;
    public static final int LOGCAT_VIDEO_INFO = 4;
    public static final int LOGCAT_AUDIO_INFO = 5;

    private static final int LOG_LEVEL_VERBOSE = 0;
    private static final int LOG_LEVEL_DEBUG = 1;
    private static final int LOG_LEVEL_INFO = 2;
    private static final int LOG_LEVEL_WARN = 3;
    private static final int LOG_LEVEL_ERROR = 4;
    /**
     * The default level is ERROR, so log(tag, message) uses Log.e until setLogLevel changes it.
     */
    private static int mLogLevel = LOG_LEVEL_ERROR;

    private static String Folder_Path = "/jalvivia";
    private static String Folder_Logcat = "/logcat";
    public static String LogcatFilePath;
    public static String LogcatFileName;

    /**
     * Parallel lists: the same index in logGrade, logHead and logDescription describes one entry,
     * and wirteDebug adds to and trims all three together.
     */
    public static ArrayList<String> logDescription = new ArrayList<String>();
    public static ArrayList<String> logGrade = new ArrayList<String>();
    public static ArrayList<String> logHead = new ArrayList<String>();

    public static boolean readDebug = false;
    public static FileOutputStream fos;
    /**
     * Time in ms when the current file was opened; wirteDebug rotates once the current time minus
     * this exceeds 60 000.
     */
    static long createFileTime = 0;

    public static long loginStartTime;
    public static String loginType= "";

    public static int getLogLevel() {
        return mLogLevel;
    }

    public static void setLogLevel(int logLevel) {
        // No range check: any value outside 0 to 4 makes log(tag, message) fall back to Log.d.
        AppLog.mLogLevel = logLevel;
    }

    public static void log(Exception e) {
        if (!DEBUG)
            return;

        String[] sList = getAutoJumpLogInfos();

        if (DEBUG)
            Log.e(sList[0], "xm->catch \n "
                    + Log.getStackTraceString(e) + "\n  " + sList[1]);

        if (readDebug)
            wirteDebug("Error", sList[0], Log.getStackTraceString(e) + "\n  " + sList[1]);
    }

    public static void log(String tag, String message) {
        if (!DEBUG)
            return;

        // The level sets the logcat priority for every message; nothing is filtered out.
        switch (mLogLevel) {
            case LOG_LEVEL_VERBOSE:
                Log.v(tag, message);
                break;
            case LOG_LEVEL_DEBUG:
                Log.d(tag, message);
                break;
            case LOG_LEVEL_INFO:
                Log.i(tag, message);
                break;
            case LOG_LEVEL_WARN:
                Log.w(tag, message);
                break;
            case LOG_LEVEL_ERROR:
                Log.e(tag, message);
                break;
            default:
                Log.d(tag, message);
                break;
        }
    }

    public static void log(int type, String message) {

        // type selects both the logcat priority and the label written to the file, from 1
        // (verbose) to 5 (error); any other type writes nothing.
        String[] sList = AppLog.getAutoJumpLogInfos();

        switch (type) {
            case LOGCAT_DEV_INFO: {
                if (DEBUG) {
                    Log.v(sList[0], message + "\n  " + sList[1]);
                }
                if (readDebug) {
                    wirteDebug("Verbose", sList[0], message + "\n  " + sList[1]);
                }
            }
            break;
            case LOGCAT_CONNECT_TIME: {
                if (DEBUG) {
                    Log.d(sList[0], message + "\n  " + sList[1]);
                }
                if (readDebug) {
                    wirteDebug("Debug", sList[0], message + "\n  " + sList[1]);
                }
            }
            break;
            case LOGCAT_FIRST_VIDEO: {
                if (DEBUG) {
                    Log.i(sList[0], message + "\n  " + sList[1]);
                }
                if (readDebug) {
                    wirteDebug("Info", sList[0], message + "\n  " + sList[1]);
                }
            }
            break;
            case LOGCAT_VIDEO_INFO: {
                if (DEBUG) {
                    Log.w(sList[0], message + "\n  " + sList[1]);
                }
                if (readDebug) {
                    wirteDebug("Warn", sList[0], message + "\n  " + sList[1]);
                }
            }
            break;
            case LOGCAT_AUDIO_INFO: {
                if (DEBUG) {
                    Log.e(sList[0], message + "\n  " + sList[1]);
                }
                if (readDebug) {
                    wirteDebug("Error", sList[0], message + "\n  " + sList[1]);
                }
            }
        }
    }

    public static void log(String str) {

        String[] sList = AppLog.getAutoJumpLogInfos();

        if (DEBUG) {
            // Always logged at error priority in logcat, but labelled Debug in the file.
            Log.e(sList[0], str + "\n  " + sList[1]);
        }
        if (readDebug) {
            wirteDebug("Debug", sList[0], str + "\n  " + sList[1]);
        }
    }

    /**
     * synchronized, so only one thread at a time changes the lists and the shared stream.
     */
    public static synchronized void wirteDebug(String level, String tag, String debugstr) {
        logGrade.add(level);
        logHead.add(tag);
        logDescription.add(debugstr);

        // Trimmed right after adding, so at most 1000 entries remain; the 1001st add drops index
        // 0.
        if (logGrade.size() > 1000) {
            logGrade.remove(0);
            logHead.remove(0);
            logDescription.remove(0);
        }

        try {
            if (fos == null) {
                initWriteFile();
            } else if (System.currentTimeMillis() - createFileTime > 1000 * 60) {
                if (fos != null) {
                    fos.close();
                }
                initWriteFile();
            }
            // Each entry is written as two lines: "level|tag", then the message with its location
            // suffix; getBytes uses the platform default charset.
            fos.write((level + "|" + tag).getBytes());
            String lineSeparator = System.getProperty("line.separator");
            fos.write(lineSeparator.getBytes());
            fos.write(debugstr.getBytes());
            fos.write(lineSeparator.getBytes());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            // Any failure, including an initWriteFile that cannot open the file, drops the stream,
            // so the next call tries to open a fresh file.
            fos = null;
        }
    }

    public static void initWriteFile() throws FileNotFoundException {
        createFileTime = System.currentTimeMillis();
        // Both names come from createFileTime: a folder per day, and a file named down to the
        // second of opening.
        LogcatFileName = longToString(createFileTime, "yyyy年MM月dd日HH小时mm分ss秒") + ".txt";
        LogcatFilePath = AppLog.getLogcatPath("/" + longToString(createFileTime, "yyyy年MM月dd日")) + "/" + LogcatFileName;
        File f = new File(LogcatFilePath);
        fos = new FileOutputStream(f);
    }

    public static String[] getAutoJumpLogInfos() {
        String[] infos = {"Panda", ""};
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Index 4 is read as the frame of the code that called the log overload, beyond the
        // stack-walking frames, this method and the overload itself. A shallower stack falls back
        // to the tag "Panda" and an empty suffix.
        if (stackTraceElements.length < 5) {
            Log.e("MyLogger", "Stack is too shallow!!!");
            return infos;
        } else {
            infos[0] = stackTraceElements[4].getClassName().substring(stackTraceElements[4].getClassName().lastIndexOf(".") + 1);
            infos[1] = " at " + longToString(System.currentTimeMillis(), "HH:mm:ss") + "\n (" + stackTraceElements[4].getClassName() + "|" + stackTraceElements[4].getMethodName()
                    + "().java:" + stackTraceElements[4].getLineNumber() + ")";
            return infos;
        }
    }

    private static String longToString(long currentTime, String formatType) {
        // A new formatter is created per call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat(formatType);
        return sdf.format(currentTime);
    }

    /**
     * Returns the log directory, creating it if needed, or "" when external storage isn't mounted;
     * the mkdirs result is ignored.
     */
    public static String getLogcatPath() {

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { //判断外部存储是否可用

            String filepath = Environment.getExternalStorageDirectory().toString() + Folder_Path + Folder_Logcat;

            File file = new File(filepath);
            if (!file.exists()) {
                //文件夹不存在的时候先创建
                boolean mkdir = file.mkdirs();
            }

            return filepath;

        } else {
            return "";
        }
    }

    /**
     * Same as getLogcatPath() with name appended as a subfolder; for example, name "/day" gives
     * <external storage>/jalvivia/logcat/day.
     */
    private static String getLogcatPath(String name) {

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { //判断外部存储是否可用

            String filepath = Environment.getExternalStorageDirectory().toString() + Folder_Path + Folder_Logcat + name;

            File file = new File(filepath);
            if (!file.exists()) {
                //文件夹不存在的时候先创建
                boolean mkdir = file.mkdirs();
            }
            return filepath;

        } else {
            return "";
        }
    }

    /**
     * Deletes depth first, children before the directory itself; the first child that can't be
     * deleted stops the walk and returns false, leaving the remaining entries in place.
     */
    public static boolean deleteLogcatDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            //递归删除目录中的子目录下
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteLogcatDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // 目录此时为空，可以删除
        return dir.delete();
    }
}
