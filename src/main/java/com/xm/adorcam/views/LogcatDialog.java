/*
 * Shows a full-width log viewer dialog listing log entries from XMLog, with text fields for
 * connection info and buttons to clear, delete or share the log file. showLoadingDialog(Activity,
 * String) inflates the layout into static view fields, creates a MyHandler bound weakly to the
 * Activity, and fills a LogcatAdapter from XMLog's lists. Other code pushes updates through the
 * static refreshData and setCustomInfo, which post messages to that handler only while the dialog
 * is showing. handlerClose drops the handler, adapter, dialog and view references that the statics
 * would otherwise keep.
 */
package com.xm.adorcam.views;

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

import com.xm.adorcam.R;
import com.xm.adorcam.adapter.LogcatAdapter;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.sdk.log.XMLog;

import java.io.File;
import java.lang.ref.WeakReference;

public class LogcatDialog {

    private static LogcatDialog dialogUtil;

    /**
     * Static and shared; dismissDialog leaves it set, and only handlerClose clears it.
     */
    private static Dialog dialog;

    /**
     * Set by the Activity variant of showLoadingDialog and cleared by handlerClose; refreshData,
     * setCustomInfo and the share button post to it only when it is not null.
     */
    static MyHandler m_Handler;

    /**
     * Runs on the looper of the thread that created it and holds the Activity weakly; once the
     * Activity is collected, every message is ignored.
     */
    static class MyHandler extends Handler {
        public final static int CLOOSE_DIALOG = 1; // 关闭
        public final static int ALTER_SUCCESS = 3;
        public final static int ALTER_ERROR = 4;
        public final static int SHOW_MSG = 2;
        WeakReference<Activity> mActivityReference;

        MyHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case SHOW_MSG:
                        Bundle data = msg.getData();
                        if (null != data) {
                            // Routes to setMsg, which updates only the P2P, video and audio
                            // fields.
                            setMsg(data.getInt("value"), data.getString("msg"));
                        }
                        break;
                    case ALTER_SUCCESS:
                        // Asks the list to redraw from the adapter's current data on the UI
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    // ALTER_ERROR is the share action: it sends the logcat file through a system
                    // chooser.
                    case ALTER_ERROR:
                        Uri logUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            logUri = getImageContentUri(activity, new File(XMLog.LogcatFilePath));
                        } else {
                            logUri = Uri.fromFile(new File(XMLog.LogcatFilePath));
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/*");    //设置分享内容的类型
                        //添加分享内容
                        intent.putExtra(Intent.EXTRA_STREAM, logUri);
                        activity.startActivity(Intent.createChooser(intent, "分享给"));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Instance field cleared by handlerClose; the other views are static so the static handler and
     * setMsg can reach them.
     */
    ListView m_APPListView;
    static TextView m_P2PInfo, m_P2PVideo, m_P2PAudio;
    static TextView m_Clean, m_Delete, m_Ctrl, m_Error;

    private int progress = 0;

    private LogcatDialog() {
    }

    public static LogcatDialog instance() {
        if (dialogUtil == null) {
            dialogUtil = new LogcatDialog();
        }
        return dialogUtil;
    }

    /**
     * Static so the handler's Runnable can reach it; rebuilt on each Activity show and set to null
     * by handlerClose.
     */
    static LogcatAdapter adapter;

    /**
     * Shows the bare log layout, not cancelable, binding no views, adapter or handler; a
     * non-Activity context throws on the cast, which is caught, and nothing shows.
     */
    public void showLoadingDialog(Context context, int msg) {
        dismissDialog();
        RelativeLayout m_loadingView = (RelativeLayout) LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_logcat, null);
        dialog = new Dialog(context, R.style.dialogStyle);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(m_loadingView);
        try {
            if (!((Activity) context).isFinishing()) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show(); // 需要去更新UI的操作
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bare log layout with caller-set cancel behaviour and cancel listener; like the int variant
     * it binds no views.
     */
    public void showLoadingDialog(Context context, String msg, boolean cancelable,
                                  DialogInterface.OnCancelListener oncancelListener) {
        dismissDialog();
        RelativeLayout m_loadingView = (RelativeLayout) LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_logcat, null);
        dialog = new Dialog(context, R.style.dialogStyle);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        dialog.setContentView(m_loadingView);
        dialog.setOnCancelListener(oncancelListener);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Main path from the static showDialog: it builds the handler and views, fills the adapter and
     * shows the dialog at full display width.
     */
    public void showLoadingDialog(Activity context, String msg) {
        dismissDialog();
        // Each show makes a new handler tied to this Activity and points the static field at it.
        m_Handler = new MyHandler(context);
        RelativeLayout m_loadingView = (RelativeLayout) LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_logcat, null);
        dialog = new Dialog(context, R.style.dialogStyle);
        m_APPListView = m_loadingView.findViewById(R.id.logcat_app_lv);
        m_P2PInfo = m_loadingView.findViewById(R.id.logcat_p2p_info);
        m_P2PVideo = m_loadingView.findViewById(R.id.logcat_p2p_video);
        m_P2PAudio = m_loadingView.findViewById(R.id.logcat_p2p_audio);
        m_Clean = m_loadingView.findViewById(R.id.logcat_write_clear);
        // Clean empties XMLog's in-memory entries; Delete does the same and also removes the log
        // directory on a pool thread, keeping disk work off the UI thread.
        m_Clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XMLog.cleanList();
            }
        });
        m_Delete = m_loadingView.findViewById(R.id.logcat_write_delete);
        m_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XMLog.cleanList();
                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        XMLog.deleteLogcatDir(new File(XMLog.getLogcatPath()));
                    }
                });
            }
        });
        m_Ctrl = m_loadingView.findViewById(R.id.logcat_write_ctrl);
        m_Ctrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        m_Error = m_loadingView.findViewById(R.id.logcat_write_error);
        m_Error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share button: posting ALTER_ERROR makes the handler build the share Intent.
                if (m_Handler != null) {
                    m_Handler.sendEmptyMessage(MyHandler.ALTER_ERROR);
                }
            }
        });
        // Only the P2P field is filled from stored info here; video and audio text arrives through
        // setCustomInfo updates.
        m_P2PInfo.setText(p2p_info);
        adapter = new LogcatAdapter(context);
        adapter.setAdapterData(XMLog.logHead, XMLog.logDescription, XMLog.logGrade);
        // Setting the adapter is posted to the UI thread; when already on it, runOnUiThread runs
        // it at once.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_APPListView.setAdapter(adapter);
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(m_loadingView);
        try {
            // Setting the window width before show() makes the dialog open at full display width;
            // any failure here, such as a null window, skips show().
            Display defaultDisplay = context.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            attributes.width = defaultDisplay.getWidth();
            dialog.getWindow().setAttributes(attributes);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both static entry points need an Activity, because the handler and the window sizing use it.
     */
    public static void showDialog(Activity context, String msg) {
        LogcatDialog.instance().showLoadingDialog(context, msg);
    }

    public static void showDialog(Activity context) {
        LogcatDialog.instance().showLoadingDialog(context, context.getString(R.string.dialog_loading));
    }

    /**
     * Static so refreshData and setCustomInfo can check it before posting.
     */
    public static boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    /**
     * cancel() dismisses and calls any cancel listener; the field is left set.
     */
    public void setClose() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Removes queued messages first, so no setMsg or redraw runs after the views are set to null,
     * then dismisses and clears every static reference to the Activity's dialog and views.
     */
    public static void handlerClose() {
        if (m_Handler != null) {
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

    /**
     * With no dialog the call throws inside the try, which is caught and printed.
     */
    public void showDialog() {
        try {
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike LoadingDialog's version, this leaves dialog and views set; handlerClose clears them.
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
     * Shared timestamps that throttle refreshData; endTime starts at 0, so the first call passes.
     */
    static long startTime, endTime;

    /**
     * Allows at most one list redraw per 500 ms: with endTime 1000, a call at 1300 is dropped, and
     * a call at 1600 posts ALTER_SUCCESS and sets endTime to 1600. Dropped calls are not retried.
     */
    public static void refreshData() {
        if (isShowing()) {
            if (m_Handler != null) {
                startTime = System.currentTimeMillis();
                if (startTime - endTime > 500) {
                    endTime = startTime;
                    m_Handler.sendEmptyMessage(MyHandler.ALTER_SUCCESS);
                }
            }
        }
    }

    /**
     * Latest values from setCustomInfo, kept while the dialog is closed; p2p_info fills the P2P
     * field on each show.
     */
    private static String dev_info = "";
    private static String p2p_info = "";
    private static String video_info = "";
    private static String audio_info = "";
    private static String first_video = "";
    private static String connect_time = "";

    /**
     * Type codes shared by setCustomInfo and setMsg.
     */
    public final static int LOGCAT_DEV_INFO = 1;
    public final static int LOGCAT_CONNECT_TIME = 2;
    public final static int LOGCAT_FIRST_VIDEO = 3;
    public final static int LOGCAT_VIDEO_INFO = 4;
    public final static int LOGCAT_AUDIO_INFO = 5;
    public final static int LOGCAT_P2P_INFO = 6;

    /**
     * Stores msg under type, then posts it for display if the dialog is showing and a handler
     * exists. New device info (type 1) appends XMLog.loginType and resets the connect-time,
     * first-video, video and audio values. Unknown types store nothing but are still posted, and
     * setMsg ignores them.
     */
    public static void setCustomInfo(int type, String msg) {
        switch (type) {
            case LOGCAT_DEV_INFO:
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
        if (isShowing()) {
            if (m_Handler != null) {
                Bundle data = new Bundle();
                data.putInt("value", type);
                data.putString("msg", msg);
                Message message = new Message();
                message.what = MyHandler.SHOW_MSG;
                message.setData(data);
                m_Handler.sendMessage(message);
            }
        }
    }

    /**
     * Finds the MediaStore Files row whose DATA column equals the file's absolute path and returns
     * its content Uri. If there is no row, it inserts one for an existing file and returns null
     * for a missing file. The cursor is closed on both paths.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Uri filesUri = MediaStore.Files.getContentUri("external");
        Cursor cursor = context.getContentResolver().query(filesUri
                , new String[]{ MediaStore.MediaColumns._ID }
                , MediaStore.MediaColumns.DATA + "=? "
                , new String[]{ filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            // _ID is in the query's projection, so its column index is found.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(filesUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, filePath);
                return context.getContentResolver().insert(filesUri, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Only the P2P, video and audio types have fields; other types are ignored. The static views
     * must still be set, which the message removal in handlerClose ensures.
     */
    private static void setMsg(int type, String msg) {
        switch (type) {
            case LOGCAT_P2P_INFO:
                m_P2PInfo.setText(msg);
                break;
            case LOGCAT_VIDEO_INFO:
                m_P2PVideo.setText(msg);
                break;
            case LOGCAT_AUDIO_INFO:
                m_P2PAudio.setText(msg);
                break;
        }
    }
}
