/*
 * Routes log messages through one background HandlerThread that either prints them to Logcat or
 * appends them to size-limited files on external storage, and uploads full files to the account
 * server. Callers use the static print_s methods, which reach a lazily created shared instance;
 * init() must run first, because print drops every message while the handler is null. print tags
 * each message with the calling class and prefixes the caller's method, file and line, then posts
 * it as a Bundle whose message type depends on isDebug. On the handler thread, file writes pick a
 * file under 1 MiB. Any larger file found is queued as an upload message that requests a put URL,
 * sends the file and deletes it on success.
 */
package com.xm.adorcam.utils;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief    :信息输出，封装Log方法，Debug模式下输入Log到屏幕，非Debug模式下输出Log到文件
 */

public class LogPrint {
    private final static String TAG = LogPrint.class.getSimpleName();
    //调试模式
    public static boolean isDebug = false;
    /**
     * Shared instance created on the first getInstance call and reused after that.
     */
    private static LogPrint logPrint;
    //本地调试打印
    private final int LOG_PRINT_LOCAL = 0;
    //输出到文件
    private final int LOG_PRINT_FILE = 1;
    //发送文件到服务器
    private final int LOG_PRINT_SERVICE = 2;
    //文件的最大值
    private final int FILE_MAX_SIZE = 1048576;
    /**
     * Bundle keys written by print and read back by WriteLogFileHandler.
     */
    private final String LOG_KEY_TAG = "log_tag";
    private final String LOG_KEY_INFO = "log_info";
    //日志文件地址
    private final String LOG_DIR_PATH = "/Adorcam_log/";
    //日志文件名以时间命名
    private final String LOG_FILE_PATH = "Adorcam_log_";
    //获取文件url标识
    private boolean isGetFileUrl = true;
    /**
     * Set by init(); print treats null as the signal to drop the message.
     */
    private Handler mLogHandler;


    public LogPrint() {

    }

    /**
     * Lazily creates the single shared instance that the static print_s methods use, so init()
     * must be called on this same object.
     */
    public static LogPrint getInstance() {
        if (logPrint == null) {
            logPrint = new LogPrint();
        }

        return logPrint;
    }

    /**
     * Starts the looper thread that handles every log message; call once before logging, since
     * each call starts another thread and replaces the handler.
     */
    public void init() {
        //初始化日志文件输出线程
        HandlerThread handlerThread = new HandlerThread("LogPrintThread");
        handlerThread.start();
        mLogHandler = new WriteLogFileHandler(handlerThread.getLooper());
    }

    /**
     * @param tag 无效参数
     * @param msg 要输出的打印信息
     * @brief :输出的打印信息
     */
    public static void print_s(String tag, String msg) {
        // The tag argument is not used; print derives the tag from the caller's stack frame.
        getInstance().print(msg);
    }

    /**
     * @param msg 要输出的打印信息
     * @brief :输出的打印信息
     */
    public static void print_s(String msg) {

        getInstance().print(msg);


    }

    /**
     * @brief :调试输出
     */
    private void print(String msg) {
        // Before init() there is no handler, so the message is silently discarded.
        if (null == mLogHandler) {

            return;
        }
        // Frame of the code that called print_s; its class name without the package becomes the
        // tag, e.g. com.xm.foo.MainActivity gives "XiaoYing - MainActivity".
        StackTraceElement mStackTraceElement = getStackElement();
        String tag = "XiaoYing - ";
        if (mStackTraceElement != null) {
            tag += getSimpleClassName(mStackTraceElement.getClassName());
        } else {
            tag += "LogPrint";
        }
        //方法名、文件名、行号
        String info = getStackInfo(getStackElement()) + msg;

        Bundle bundle = new Bundle();
        bundle.putString(LOG_KEY_TAG, tag);
        bundle.putString(LOG_KEY_INFO, info);

        // The what code is fixed when the message is posted, so a later change to isDebug does not
        // reroute messages already queued.
        Message message = new Message();
        message.setData(bundle);
        if (isDebug) {
            message.what = LOG_PRINT_LOCAL;
        } else {
            message.what = LOG_PRINT_FILE;
        }
        // Hands the work to the LogPrintThread looper, which handles messages one at a time in the
        // order they were sent.
        mLogHandler.sendMessage(message);
    }


    /**
     * Returns the frame just past the last LogPrint frame that getStackOffset finds, which is the
     * caller of print_s; for an offset k depth stays 1 and stack[k + 1] is returned, and null
     * comes back only if that index is beyond the array.
     */
    private StackTraceElement getStackElement() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        int currIndex = getStackOffset(stackTraceElements);

        int depth;
        if (currIndex + 1 > stackTraceElements.length) {
            depth = stackTraceElements.length - currIndex - 1;
        } else {
            depth = 1;
        }

        for (int i = depth; i > 0; i--) {
            int fixStackIndex = currIndex + i;
            if (fixStackIndex >= stackTraceElements.length) {
                continue;
            }

            return stackTraceElements[fixStackIndex];
        }

        return null;
    }

    /**
     * Builds the prefix placed before msg, for example "  Method：onCreate
     * Line：(MainActivity.java:42)  Info："; a null frame gives an empty string.
     */
    private String getStackInfo(StackTraceElement stackTraceElement) {
        if (stackTraceElement == null) {
            return "";
        }

        StringBuilder infoBuilder = new StringBuilder();
        infoBuilder.append("  ").append("Method：").append(stackTraceElement.getMethodName());
        infoBuilder.append("  ").append("Line：(").append(stackTraceElement.getFileName())
                .append(":").append(stackTraceElement.getLineNumber()).append(")");
        infoBuilder.append("  ").append("Info：");

        return infoBuilder.toString();
    }

    /**
     * Keeps the text after the last dot; with no dot, lastIndexOf gives -1 and the whole name is
     * returned.
     */
    private String getSimpleClassName(String className) {
        int lastIndex = className.lastIndexOf(".");
        return className.substring(lastIndex + 1);
    }

    /**
     * Scans from index 2 for the first frame whose class is not LogPrint and returns the index
     * before it, which is the last LogPrint frame. For example, if frames 2 to 4 belong to
     * getStackElement, print and print_s and frame 5 is the caller, it returns 4. It returns -1
     * when every frame belongs to LogPrint.
     */
    private int getStackOffset(StackTraceElement[] stacks) {
        for (int i = 2; i < stacks.length; i++) {
            StackTraceElement stackItem = stacks[i];
            if (!stackItem.getClassName().equals(LogPrint.class.getName())) {

                return i - 1;
            }
        }
        return -1;
    }

    /**
     * @param logFileUrl 日志文件路径
     * @brief :发送日志文件到服务器
     */
    private synchronized void sendLogFileToService(String logFileUrl) {
        if (TextUtils.isEmpty(logFileUrl)) {

            return;
        }
        // Only one put-URL request may be pending; while the flag is false, further calls return
        // here, including the repeated uploads that getLogFile queues.
        if (!isGetFileUrl) {
            return;
        }
        // The success, failed and error callbacks of the URL request below each set this back to
        // true.
        isGetFileUrl = false;
        final String path = logFileUrl;
        File file = new File(logFileUrl);
        if (!file.exists()) {

            return;
        }


        //获取上传文件的地址
        final String httpUrl = XMAccountController.getURL() + "/user/logging/file_url";
        JSONObject page = new JSONObject();
        try {
            // The body lists this one file under file_names with today's date as yyyyMMdd; a
            // JSONException is only printed, and the partly filled body is still sent.
            page.put("log_file", 2);
            page.put("log_file_num", 1);
            page.put("log_date", DateUtlis.formatTimeString(System.currentTimeMillis(), "yyyyMMdd"));
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(getFileName(logFileUrl));
            page.put("file_names", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The response supplies a put URL, and the file is then sent to it with putLogFile. The
        // local file is deleted only when that upload reports success, so after a failure the
        // oversized file stays and is queued again by a later getLogFile scan.
        XMAccountController.postLogFileUrl(httpUrl, page.toString(), new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                // Reset as soon as the URL request answers, so a new request can start even while
                // the put upload is still running.
                isGetFileUrl = true;
                if (result.isResult()) {
                    String putUrl = getPutUrl(response);
                    XMAccountController.putLogFile(putUrl, path, new OkHttpUtil.NetCall() {
                        @Override
                        public void success(Result result, Call call, String response) {
                            if (result.isResult()) {
                                File putFile = new File(path);
                                if (putFile.exists()) {
                                    putFile.delete();
                                }
                            }
                        }

                        @Override
                        public void failed(Call call, IOException e) {

                        }

                        @Override
                        public void error(HttpErrorInfo errorInfo) {

                        }
                    });
                }
            }


            @Override
            public void failed(Call call, IOException e) {
                isGetFileUrl = true;
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                isGetFileUrl = true;
            }
        });
    }

    /**
     * Reads payload.url_list from the response and returns its first entry; empty input, a missing
     * key, an empty list or malformed JSON all give an empty string.
     */
    private String getPutUrl(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject payload = (JSONObject) jsonObject.get("payload");
            JSONArray urlArray = payload.getJSONArray("url_list");
            if (urlArray.length() > 0) {
                return (String) urlArray.get(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @param file   日志文件路径
     * @param tag    日志tag
     * @param msgStr 日志信息
     * @brief :将log打印到文件里
     */
    private void printLogToFile(File file, String tag, String msgStr) {
        // Appends one UTF-8 line in the form "<yyyy-MM-dd HH:mm:ss> TAG: <tag> <msg>", opening the
        // file in append mode on each call.
        FileOutputStream fos = null;
        OutputStreamWriter writer = null;
        StringBuffer printBuffer = new StringBuffer();
        printBuffer.append(DateUtlis.formatTimeString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
                .append(" ").append("TAG: ").append(tag).append(" ").append(msgStr).append("\n");

        try {
            fos = new FileOutputStream(file, true);
            writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            writer.write(printBuffer.toString());
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @brief :获取日志文件，如果日志存储路径下存在未满存储空间的日志文件，则返回找到的第一个，超出大小的文件交给上传处理；否则新建日志文件并返回
     */
    private File getLogFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File logDir = new File(path);
        // An empty path (storage not mounted) or a missing directory gives null, and
        // printLogToFile then drops the line.
        if (!logDir.exists()) {

            return null;
        }

        // listFiles order is not guaranteed, so which file under the limit receives new lines
        // depends on the file system.
        File[] files = logDir.listFiles();
        if ((files != null) && (files.length > 0)) {
            for (File file : files) {
                try {
                    FileInputStream inputStream = new FileInputStream(file);
                    // available() on a newly opened stream is used as the file size; a file of
                    // exactly 1048576 bytes still counts as having room.
                    if (inputStream.available() <= FILE_MAX_SIZE) {
                        inputStream.close();
                        return file;
                    } else {
                        // The oversized file is queued for upload on this same handler thread and
                        // handled after the current message. Every scan queues such files again,
                        // and the isGetFileUrl flag in sendLogFileToService discards the repeats
                        // while a request is pending.
                        Message msg = mLogHandler.obtainMessage(LOG_PRINT_SERVICE, file.getPath());
                        msg.sendToTarget();
                    }
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // When no file is under the limit, a new file named after the current second, like
        // Adorcam_log_<yyyy-MM-dd-HH-mm-ss>.log, is created; a creation failure is only printed,
        // and the File is returned anyway.
        File newFile = new File(path + LOG_FILE_PATH + DateUtlis.formatTimeString(System.currentTimeMillis(),
                "yyyy-MM-dd-HH-mm-ss") + ".log");
        if (!newFile.exists()) {
            try {
                newFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return newFile;
    }

    /**
     * @brief :获取日志文件存储目录
     */
    private String getLogFileDir() {
        // Returns the external storage root plus /Adorcam_log/, creating the folder if needed, or
        // an empty string when storage is not mounted; the trailing slash lets getLogFile append
        // file names directly.
        final String externalStatus = Environment.getExternalStorageState();
        if (externalStatus.equals(Environment.MEDIA_MOUNTED)) {
            String file = Environment.getExternalStorageDirectory().toString() + LOG_DIR_PATH;
            File logDir = new File(file);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            return file;
        } else {
            return "";
        }
    }
    /**
     * Returns the text after the last path separator, e.g. /sdcard/Adorcam_log/a.log gives a.log;
     * a path with no separator, or one that ends in a separator, gives an empty string.
     */
    private String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int idx = url.lastIndexOf(File.separator);
        if ((idx != -1) && (url.length() > idx)) {

            return url.substring(idx + 1, url.length());
        }

        return "";
    }


    /**
     * Runs on the LogPrintThread looper, so Logcat printing, file writing and upload requests run
     * one after another, and getLogFile can post upload work back to this handler.
     */
    private class WriteLogFileHandler extends Handler {
        WriteLogFileHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOG_PRINT_LOCAL:
                    // The info text starts on a new line in Logcat, under the tag built from the
                    // caller's class.
                    Log.d(msg.getData().getString(LOG_KEY_TAG), "\n" + msg.getData().getString(LOG_KEY_INFO, ""));
                    break;
                case LOG_PRINT_FILE:
                    // The directory and target file are resolved again for every message, so once
                    // a file passes the limit, the next line goes to another or a new file.
                    printLogToFile(getLogFile(getLogFileDir()), msg.getData().getString(LOG_KEY_TAG), msg.getData().getString(LOG_KEY_INFO));
                    break;
                case LOG_PRINT_SERVICE:
                    // obj carries the file path that getLogFile attached.
                    String logFileUrl = (String) msg.obj;
                    sendLogFileToService(logFileUrl);
                    break;
                default:
                    break;

            }
        }
    }


}
