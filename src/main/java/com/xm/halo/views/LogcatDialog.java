/*
 * Shows a debug panel that lists the XMLog entries and has text fields for P2P, video and audio
 * details. Its buttons clear the log, delete the log directory or share the log file. The views,
 * adapter and handler are static so that refreshData and setCustomInfo can be called from
 * anywhere. Those methods post messages to MyHandler, which updates the panel on its thread.
 * showLoadingDialog(Activity, String) must run first to build the views and the handler, and
 * handlerClose tears them down. The info strings stay in static fields even when no panel exists.
 */
package com.xm.halo.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xm.halo.R;
import com.xm.halo.adapter.LogcatAdapter;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.sdk.log.XMLog;

import java.io.File;
import java.lang.ref.WeakReference;

public class LogcatDialog {
    private static LogcatDialog dialogUtil;
    private static Dialog dialog;
    private int progress = 0;
    ListView m_APPListView;
    /**
     * Static so that MyHandler can call notifyDataSetChanged on it.
     */
    static LogcatAdapter adapter;
    /**
     * Rebuilt with every full panel build. refreshData and setCustomInfo post nothing while it is
     * null.
     */
    static MyHandler m_Handler;
    static TextView m_P2PInfo;
    static TextView m_P2PVideo;
    static TextView m_P2PAudio;
    static TextView m_Delete;
    static TextView m_Ctrl;
    static TextView m_Clean;
    static TextView m_Error;
    /**
     * Last values passed to setCustomInfo. Only p2p_info is copied back into a newly built panel.
     */
    private static String dev_info = "";              // 设备信息
    private static String connect_time = "";          // 连接耗时
    private static String first_video = "";           // 首帧视频信息
    private static String video_info = "";            // 视频信息
    private static String audio_info = "";            // 音频信息
    private static String p2p_info = "";              // P2P 信息
    /**
     * Throttle timestamps for refreshData. endTime starts at 0, so the first refresh always
     * passes.
     */
    static long startTime;
    static long endTime;

    private LogcatDialog() {
    }

    public static LogcatDialog instance() {
        if (dialogUtil == null) {
            dialogUtil = new LogcatDialog();
        }
        return dialogUtil;
    }

    /**
     * Builds the panel layout without wiring its views or handler, and the panel cannot be
     * cancelled. The context must be an Activity; a wrong type is caught and printed.
     */
    public void showLoadingDialog(Context context, int msgId) {
        dismissDialog();
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_logcat, null);

        dialog = new Dialog(context, R.style.dialogStyle);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(layout);

        try {
            if (!((Activity)context).isFinishing()) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Panel without wiring, with cancelling and a listener controlled by the caller.
     */
    public void showLoadingDialog(Context context, String msg, boolean canCancel, DialogInterface.OnCancelListener onCancelListener) {
        dismissDialog();
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_logcat, null);
        dialog = new Dialog(context, R.style.dialogStyle);
        dialog.setCanceledOnTouchOutside(canCancel);
        dialog.setCancelable(canCancel);
        dialog.setContentView(layout);
        dialog.setOnCancelListener(onCancelListener);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full panel build. The handler is created first so that the Error button and later refreshes
     * have a target.
     */
    public void showLoadingDialog(Activity context, String msg) {
        dismissDialog();
        m_Handler = new MyHandler(context);
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_logcat, null);
        dialog = new Dialog(context, R.style.dialogStyle);

        m_APPListView = layout.findViewById(R.id.logcat_app_lv);
        m_P2PInfo = layout.findViewById(R.id.logcat_p2p_info);
        m_P2PVideo = layout.findViewById(R.id.logcat_p2p_video);
        m_P2PAudio = layout.findViewById(R.id.logcat_p2p_audio);
        m_Clean = layout.findViewById(R.id.logcat_write_clear);
        m_Clean.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clean only calls XMLog.cleanList.
                XMLog.cleanList();
            }
        });
        m_Delete = layout.findViewById(R.id.logcat_write_delete);
        m_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                XMLog.cleanList();
                // Deleting the logcat directory runs on a pool thread, which keeps file work off
                // the UI thread.
                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        XMLog.deleteLogcatDir(new File(XMLog.getLogcatPath()));
                    }
                });
            }
        });
        m_Ctrl = layout.findViewById(R.id.logcat_write_ctrl);
        m_Ctrl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });
        m_Error = layout.findViewById(R.id.logcat_write_error);
        m_Error.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (m_Handler != null) {
                    // Message 4 is ALTER_ERROR, which shares the current log file.
                    m_Handler.sendEmptyMessage(4);
                }
            }
        });
        // Restores the P2P text from the last setCustomInfo call.
        m_P2PInfo.setText(p2p_info);
        adapter = new LogcatAdapter(context);
        // The adapter is given the three XMLog collections. Later refreshes only call
        // notifyDataSetChanged.
        adapter.setAdapterData(XMLog.logHead, XMLog.logDescription, XMLog.logGrade);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_APPListView.setAdapter(adapter);
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(layout);
        try {
            // Stretches the dialog window to the full screen width and leaves its height
            // unchanged.
            WindowManager m = context.getWindowManager();
            Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
            p.width = d.getWidth();    //宽度设置为屏幕宽度
            dialog.getWindow().setAttributes(p);

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Both static entry points use the full panel build.
     */
    public static void showDialog(Activity context, String msg) {
        LogcatDialog.instance().showLoadingDialog(context, msg);
    }
    public static void showDialog(Activity context) {
        LogcatDialog.instance().showLoadingDialog(context, context.getString(R.string.dialog_loading));
    }
    /**
     * Static so that refreshData and setCustomInfo can check it without an instance.
     */
    public static boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }
    public void setClose() {
        if (dialog != null) {
            dialog.cancel();
        }
    }
    /**
     * Drops pending messages, the handler, the dialog and its views. refreshData and
     * setCustomInfo then update nothing until the panel is rebuilt by
     * showLoadingDialog(Activity, String).
     */
    public static void handlerClose() {
        if (m_Handler != null) {
            // Pending messages are removed before the views are set to null. Otherwise a queued
            // SHOW_MSG could reach setMsg and fail on a null view.
            m_Handler.removeCallbacksAndMessages(null);
            m_Handler = null;
        }
        adapter = null;
        dismissDialog();
        dialog = null;
        if (dialogUtil != null) {
            dialogUtil.m_APPListView = null;
        }
        m_P2PInfo = m_P2PVideo = m_P2PAudio = null;
        m_Clean = m_Delete = m_Ctrl = m_Error = null;
    }

    public void showDialog() {
        try {
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike LoadingDialog, this keeps the reference; handlerClose clears it.
     */
    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    public boolean getIsShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    /**
     * Flags for setCustomInfo. Only P2P, video and audio info are shown in the panel by setMsg.
     */
    public static final int LOGCAT_DEV_INFO  = 1;
    public static final int LOGCAT_CONNECT_TIME = 2;
    public static final int LOGCAT_FIRST_VIDEO = 3;
    public static final int LOGCAT_VIDEO_INFO = 4;
    public static final int LOGCAT_AUDIO_INFO = 5;
    public static final int LOGCAT_P2P_INFO = 6;


    /**
     * Posts at most one list refresh every 500 ms. For example, with endTime at 1000, a call at
     * 1300 ms is skipped (300 is not over 500), and a call at 1600 ms sends the message and sets
     * endTime to 1600. Skipped calls are not retried, so the list may lag until the next call.
     */
    public static void refreshData() {
        if (isShowing() && m_Handler != null) {
            startTime = System.currentTimeMillis();
            if (startTime - endTime > 500) {
                endTime = startTime;
                m_Handler.sendEmptyMessage(3);
            }
        }
    }

    public static void setCustomInfo(int flag, String msg) {
        // Any flag value is stored, and unknown flags store nothing but are still posted.
        switch (flag) {
            case LOGCAT_DEV_INFO:
                // A new device entry appends XMLog.loginType and clears the details of the
                // previous connection.
                dev_info = msg + XMLog.loginType;
                video_info = "";
                audio_info = "";
                first_video = "";
                connect_time = "";
                break;
            case LOGCAT_CONNECT_TIME:
                connect_time = msg;
                break;
            case LOGCAT_FIRST_VIDEO:
                first_video = msg;
                break;
            case LOGCAT_VIDEO_INFO:
                video_info = msg;
                break;
            case LOGCAT_AUDIO_INFO:
                audio_info = msg;
                break;
            case LOGCAT_P2P_INFO:
                p2p_info = msg;
                break;
        }
        // Message 2 is SHOW_MSG. It is sent only while the panel is showing and its handler
        // exists.
        if (isShowing() && m_Handler != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("value", flag);
            bundle.putString("msg", msg);
            Message messages = new Message();
            messages.what = 2;
            messages.setData(bundle);
            m_Handler.sendMessage(messages);
        }

    }

    /**
     * Finds the MediaStore Files entry whose DATA column equals the file path and returns its
     * content URI. For example, id 42 gives the files URI with "/42" appended. If there is no row,
     * an existing file is inserted and the new URI is returned, and a missing file gives null. The
     * cursor is closed on both paths.
     */
    public static Uri getImageContentUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Uri filesUri = MediaStore.Files.getContentUri("external");
        Cursor cursor = context.getContentResolver().query(filesUri,
                new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(filesUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, filePath);
                return context.getContentResolver().insert(filesUri, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Runs on the looper of the thread that built the panel. The weak reference keeps the handler
     * from holding the Activity, and messages are ignored once the Activity is collected.
     */
    static class MyHandler extends Handler {
        public static final int CLOOSE_DIALOG = 1;
        public static final int SHOW_MSG = 2;
        public static final int ALTER_SUCCESS = 3;
        public static final int ALTER_ERROR = 4;
        WeakReference<Activity> mActivityReference;

        MyHandler(Activity context) {
            mActivityReference = new WeakReference<Activity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity context = mActivityReference.get();
            if (context != null) {
                switch (msg.what) {
                    case CLOOSE_DIALOG:
                        break;
                    case SHOW_MSG:
                        Bundle data = msg.getData();
                        if (data != null) {
                            int value = data.getInt("value");
                            String msgStr = data.getString("msg");
                            setMsg(value, msgStr);
                        }
                        break;
                    case ALTER_SUCCESS:
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    case ALTER_ERROR:
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = getImageContentUri(context, new File(XMLog.LogcatFilePath));
                        } else {
                            uri = Uri.fromFile(new File(XMLog.LogcatFilePath));
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/*");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        context.startActivity(Intent.createChooser(intent, "分享给"));
                        break;
                }

            }

        }
    }

    /**
     * Only three flags reach a view. It relies on the static views being set, which holds while
     * the handler exists, because handlerClose removes queued messages first.
     */
    private static void setMsg(int flag, String webMsg) {
        switch (flag) {
            case LOGCAT_P2P_INFO: // P2P
                m_P2PInfo.setText(webMsg);
                break;
            case LOGCAT_VIDEO_INFO: // 视频
                m_P2PVideo.setText(webMsg);
                break;
            case LOGCAT_AUDIO_INFO: // 音频
                m_P2PAudio.setText(webMsg);
                break;
        }
    }
}
