/*
 * Routes debug messages to up to three sinks: Android logcat when DEBUG is set, a registered
 * DataCallback listener, and a timestamped text file on external storage when readDebug is set.
 * The log methods other than log(String, String) first call getAutoJumpLogInfos, which reads the
 * caller's class, method and line from the current stack and adds that location to the message.
 * File output goes through the synchronized wirteDebug. It keeps the last 1000 entries in three
 * parallel in-memory lists and starts a new file once the current one is more than a minute old.
 * All state is static and shared by every thread in the process.
 */
package com.xm.sdk.log;

import android.os.Environment;
import android.util.Log;

import com.xm.sdk.interfaces.DataCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 *
 * 日志工具
 *
 */
public class XMLog {
    /**
     * 是否为调试模式,true为开,false为关
     */
    public static boolean DEBUG;
    /**
     * 登录方式
     */
    public static String loginType = "";
    /**
     * 当前日志等级
     */
    private static int logLevel = 4;
    /**
     * Parallel lists filled by wirteDebug: index i of logGrade, logHead and logDescription
     * together describes one message, so any change must touch all three at the same index.
     */
    public static ArrayList<String> logDescription = new ArrayList<String>();
    public static ArrayList<String> logGrade = new ArrayList<String>();
    public static ArrayList<String> logHead = new ArrayList<String>();

    /**
     * 是否读取调试信息， true:读取log并输出到日志文件中
     */
    public static boolean readDebug = false;
    /**
     * 登录开始时间
     */
    public static long loginStartTime;
    /**
     * 文件创建时间
     */
    static long fileStartTime = 0;
    /**
     * 保存日志文件的基础目录
     */
    private static String baseDir = "/jalvivia";
    /**
     * 保存log文件的子目录
     */
    private static String logcatDir = "/logcat";
    /**
     * 保存日志文件数据流
     */
    public static FileOutputStream fos;
    /**
     * 开发人员需要查看的log
     */
    public static final int LOGCAT_DEV_INFO = 1;
    /**
     * 连接耗时
     */
    public static final int LOGCAT_CONNECT_TIME = 2;
    /**
     * 首帧时长统计
     */
    public final static int LOGCAT_FIRST_VIDEO = 3;
    /**
     * video相关信息统计
     */
    public final static int LOGCAT_VIDEO_INFO = 4;
    /**
     * audio相关信息统计
     */
    public final static int LOGCAT_AUDIO_INFO = 5;
    /**
     * 日志文件的绝对路径
     */
    public static String LogcatFilePath;
    /**
     * 日志文件名
     */
    public static String LogcatFileName;
    /**
     * The single listener that receives a tag/message pair from log(String) and log(int, String);
     * null means no listener.
     */
    static DataCallback logListener;

    /**
     * 设置会应用层日志输出流接口
     */
    public static void setLogOutSteamListener(DataCallback updateListener) {
        // Replaces any earlier listener; passing null stops delivery to listeners.
        logListener = updateListener;
    }

    /**
     * 返回日志等级
     *
     * @return int log等级
     */
    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * 设置日志等级
     *
     * @param level
     */
    public static void setLogLevel(int level) {
        // The level is read only by log(String, String), where 4 selects Log.e and any other value
        // selects Log.w.
        logLevel = level;
    }

    /**
     * 调试信息
     *
     * @param msg 打印信息
     */
    public static void log(String msg) {
        String Tag;
        // Element 0 is the caller's simple class name, used as the tag; element 1 is the time and
        // full call site, which is appended to the text for every sink.
        String[] sourceName_Line = getAutoJumpLogInfos();
        Tag = sourceName_Line[0];
        if (DEBUG)
            Log.e(sourceName_Line[0], msg + "\n  " + sourceName_Line[1]);
        // The listener is notified even when DEBUG is off.
        if (logListener != null) {
            logListener.sendPair(Tag, msg + "\n  " + sourceName_Line[1]);
        }
        if (readDebug) {
            wirteDebug("Debug", Tag, msg + "\n  " + sourceName_Line[1]);
        }
    }

    /**
     * Synchronized on the class, as wirteDebug is, so a clear cannot interleave with an append and
     * leave the three lists with different sizes.
     */
    public static synchronized void cleanList() {
        logGrade.clear();
        logHead.clear();
        logDescription.clear();
    }

    public static void log(Exception e) {
        // Unlike the other log methods, this does nothing at all when DEBUG is off, even if
        // readDebug is set, and it never notifies the listener.
        if (DEBUG) {
            String Tag;
            String sourceName_Line[] = getAutoJumpLogInfos();
            Tag = sourceName_Line[0];
            if (DEBUG)
                Log.e(Tag, "xm->catch \n " + Log.getStackTraceString(e) + "\n  " + sourceName_Line[1]);
            if (readDebug) {
                wirteDebug("Error", sourceName_Line[0], Log.getStackTraceString(e) + "\n  " + sourceName_Line[1]);
            }
        }
    }

    /**
     * 异常日志
     *
     * @param level 日志等级
     * @param msg   打印信息
     */
    public static void log(int level, String msg) {
        String logInfos[] = getAutoJumpLogInfos();
        // The listener receives every message whatever the level, including levels outside 1 to 5,
        // which reach no other sink.
        if (logListener != null) {
            logListener.sendPair(logInfos[0], msg + "\n  " + logInfos[1]);
        }
        // Levels 1 to 5 map to the file grades Verbose, Debug, Info, Warn and Error; logcat uses
        // Log.w for levels 1 to 4 and Log.e for level 5.
        switch (level) {
            case LOGCAT_DEV_INFO:
                if (DEBUG)
                    Log.w(logInfos[0], msg + "\n  " + logInfos[1]);
                if (readDebug) {
                    wirteDebug("Verbose", logInfos[0], msg + "\n  " + logInfos[1]);
                }
                break;
            case LOGCAT_CONNECT_TIME:
                if (DEBUG)
                    Log.w(logInfos[0], msg + "\n  " + logInfos[1]);
                if (readDebug) {
                    wirteDebug("Debug", logInfos[0], msg + "\n  " + logInfos[1]);
                }
                break;
            case LOGCAT_FIRST_VIDEO:
                if (DEBUG)
                    Log.w(logInfos[0], msg + "\n  " + logInfos[1]);
                if (readDebug) {
                    wirteDebug("Info", logInfos[0], msg + "\n  " + logInfos[1]);
                }
                break;
            case LOGCAT_VIDEO_INFO:
                if (DEBUG)
                    Log.w(logInfos[0], msg + "\n  " + logInfos[1]);
                if (readDebug) {
                    wirteDebug("Warn", logInfos[0], msg + "\n  " + logInfos[1]);
                }
                break;
            case LOGCAT_AUDIO_INFO:
                if (DEBUG)
                    Log.e(logInfos[0], msg + "\n  " + logInfos[1]);
                if (readDebug) {
                    wirteDebug("Error", logInfos[0], msg + "\n  " + logInfos[1]);
                }
                break;

        }
    }

    /**
     * 输出到logcat
     *
     * @param tag
     * @param msg
     */
    public static void log(String tag, String msg) {
        // Writes the tag and message as given, without the call-site suffix, and never reaches the
        // listener or the log file.
        if (DEBUG) {
            if (logLevel != 4) {
                Log.w(tag, msg);
            } else {
                Log.e(tag, msg);
            }
        }
    }

    /**
     * 获取自动跳转的LOG信息
     *
     * @return String[] 第一个元素是tag 第二个元素是具体信息
     */
    public static String[] getAutoJumpLogInfos() {
        // Fallback returned when the stack is too short: the tag "Panda" and an empty location.
        String[] infos = new String[]{"Panda", ""};
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();

        // Index 4 is read as the call site, so the number of calls between the logging code and
        // this method must stay as it is; an extra wrapper level would report the wrapper's frame.
        if (sts.length < 5) {
            Log.e("MyLogger", "Stack is too shallow!!!");
            return infos;
        }
        // Keeps the text after the last dot, e.g. "com.xm.sdk.net.Client" gives "Client"; a name
        // without a dot is kept whole because lastIndexOf returns -1.
        infos[0] = sts[4].getClassName().substring(sts[4].getClassName().lastIndexOf(".") + 1);
        // Produces text such as " at 14:05:09\n (com.xm.sdk.net.Client|connect().java:120)".
        infos[1] = " at "
                + formatTime(System.currentTimeMillis(), "HH:mm:ss")
                + "\n (" + sts[4].getClassName()
                + "|" + sts[4].getMethodName()
                + "().java:" + sts[4].getLineNumber()
                + ")";
        return infos;
    }

    /**
     * 格式化时间
     *
     * @param time   格式化时间
     * @param format 日期格式
     * @return String 返回格式化后的时间
     */
    private static String formatTime(long time, String format) {
        // Creates a new formatter on each call, using the default locale and time zone;
        // SimpleDateFormat is not thread-safe, and a per-call instance is never shared between
        // logging threads.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(time);
    }

    /**
     * 获取log文件路径
     *
     * @return String 日志文件的绝对路径
     */
    public static String getLogcatPath() {
        // Returns the log root directory under external storage and creates it if absent; returns
        // an empty string when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().toString() + baseDir + logcatDir;
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            return path;
        }
        return "";
    }

    /**
     * 创建日志子目录
     *
     * @param dir 日志目录
     * @return String
     */
    private static String createLogDir(String dir) {
        // Uses the same root as getLogcatPath with dir appended, so dir should begin with "/";
        // returns an empty string when storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().toString() + baseDir + logcatDir + dir;
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            return path;
        }
        return "";
    }

    /**
     * 删除日志子目录
     *
     * @param dir 日志目录
     * @return boolean
     */
    public static boolean deleteLogcatDir(File dir) {
        // Deletes depth-first because File.delete removes only empty directories; the first child
        // that fails to delete stops the walk and returns false, and the remaining entries stay in
        // place.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteLogcatDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * 创建新的log文件
     *
     * @throws FileNotFoundException 文件没找到异常
     */
    public static void initWriteFile() throws FileNotFoundException {
        // wirteDebug compares against fileStartTime to decide when to start a new file.
        fileStartTime = System.currentTimeMillis();
        // File names carry the time to the second, so two calls within the same second produce the
        // same path, and the second FileOutputStream truncates the first file.
        LogcatFileName = formatTime(fileStartTime, "yyyy年MM月dd日HH小时mm分ss秒") + ".txt";
        // Files are grouped in one subdirectory per day. When storage is not mounted, createLogDir
        // returns an empty string and the path becomes "/" followed by the file name.
        LogcatFilePath = createLogDir("/" + formatTime(fileStartTime, "yyyy年MM月dd日")) + "/" + LogcatFileName;
        File file = new File(LogcatFilePath);
        fos = new FileOutputStream(file);
    }

    /**
     * 写调试logfile
     *
     * @param grade
     * @param head
     * @param dec
     */
    public static synchronized void wirteDebug(String grade, String head, String dec) {
        // Each message adds one entry to each list, and the oldest entry is dropped once there are
        // more than 1000, so at most 1000 are kept.
        logGrade.add(grade);
        logHead.add(head);
        logDescription.add(dec);
        int maxsize = 1000;
        if (logGrade.size() > maxsize) {
            logGrade.remove(0);
            logHead.remove(0);
            logDescription.remove(0);
        }
        try {
            // Starts a new file when the current one was opened more than 60,000 ms ago. For
            // example, a file opened at 10:00:00 receives writes until 10:01:00, and a write at
            // 10:01:01 closes it and opens another. A null stream, as at first use or after an
            // error, opens a file straight away.
            if (XMLog.fos != null) {
                long curTime = System.currentTimeMillis();
                long tmpTime = curTime - fileStartTime;
                if (tmpTime > 1000 * 60) {
                    if (XMLog.fos != null) {
                        XMLog.fos.close();
                    }
                    initWriteFile();
                }
            } else {
                initWriteFile();
            }
            // Each entry is two lines, "grade|head" and then the description, each followed by the
            // platform line separator, and the stream is flushed at once.
            XMLog.fos.write((grade + "|" + head).getBytes());
            String wrap = System.getProperty("line.separator");
            XMLog.fos.write(wrap.getBytes());
            XMLog.fos.write(dec.getBytes());
            XMLog.fos.write(wrap.getBytes());
            XMLog.fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            XMLog.fos = null;
        }
    }
}
