/*
 * Shows a loading dialog that is shared across the whole process. One static Dialog is rebuilt
 * from an inflated loading layout on every show call. Each showLoadingDialog overload first calls
 * dismissDialog, so a new call dismisses a previous dialog that is still showing before replacing
 * the shared reference. The overloads differ in whether the text is visible, whether the dialog
 * can be cancelled, which style it uses and whether a GIF is started. The static showDialog
 * helpers build the dialog through the singleton, and most of them then call showDialog(), which
 * makes it cancelable and shows it again.
 */
package com.xm.halo.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xm.halo.R;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class LoadingDialog {
    /**
     * Static, so every caller sees the same dialog. It holds the Context it was built with until
     * dismissDialog clears it.
     */
    private static Dialog dialog;
    /**
     * Created on the first instance() call, without any locking.
     */
    private static LoadingDialog dialogUtil;
    private int progress = 0;
    private GifImageView gifImageViewl;
    /**
     * Taken from the first inflated GIF view and started once. Later shows skip that step because
     * this field stays non-null.
     */
    private GifDrawable gifDrawable;
    /**
     * Consumes only the first BACK press (repeat count 0) by returning true, so the dialog never
     * acts on it. Repeated BACK events and other keys return false and fall through. It is
     * attached only when the three-argument overload gets canCancel false.
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                return true;
            }
            return false;
        }
    };

    private LoadingDialog() {
    }

    public static LoadingDialog instance() {
        if (dialogUtil == null) {
            dialogUtil = new LoadingDialog();
        }
        return dialogUtil;
    }

    /**
     * Shows the message given by a string resource id in a dialog that cannot be cancelled. The
     * context must be an Activity: a ClassCastException is caught and printed, which leaves the
     * dialog built but not shown.
     */
    public void showLoadingDialog(Context context, int msgId) {
        dismissDialog();
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tv = layout.findViewById(R.id.tv_loading);
        tv.setText(msgId);
        tv.setVisibility(View.VISIBLE);
        dialog = new Dialog(context, R.style.dialog_loading_style);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(layout);
        try {
            // Nothing is shown for a finishing Activity, because adding a window for it can fail.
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
     * Cancel behaviour follows canCancel for both BACK and outside touches, and onCancelListener
     * runs when the dialog is cancelled.
     */
    public void showLoadingDialog(Context context, String msg, boolean canCancel, DialogInterface.OnCancelListener onCancelListener) {
        dismissDialog();
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tv = layout.findViewById(R.id.tv_loading);
        tv.setText(msg);
        tv.setVisibility(View.VISIBLE);
        dialog = new Dialog(context, R.style.dialog_loading_style);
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
     * The text is set but hidden (GONE), so only the GIF is visible. BACK cancels the dialog, but
     * an outside touch does not. showDialog(Context) and showDialog(Context, String) build through
     * this overload.
     */
    public void showLoadingDialog(Context context, String msg) {
        dismissDialog();
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        gifImageViewl = layout.findViewById(R.id.dialog_load_view_gif);
        if (gifDrawable == null) {
            // The cast assumes that the layout's GIF view holds a GifDrawable.
            gifDrawable = (GifDrawable) gifImageViewl.getDrawable();
            gifDrawable.start();
        }
        TextView tv = layout.findViewById(R.id.tv_loading); //加载框文字设置
        tv.setText(msg);
        tv.setVisibility(View.GONE);
        dialog = new Dialog(context, R.style.dialog_loading_style);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setContentView(layout);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the two-argument overload, except that canCancel controls cancelling, and keylistener
     * is added when canCancel is false.
     */
    public void showLoadingDialog(Context context, String msg, boolean canCancel) {
        dismissDialog();
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        gifImageViewl = layout.findViewById(R.id.dialog_load_view_gif);
        if (gifDrawable == null) {
            gifDrawable = (GifDrawable) gifImageViewl.getDrawable();
            gifDrawable.start();
        }
        TextView tv = layout.findViewById(R.id.tv_loading);
        tv.setText(msg);
        tv.setVisibility(View.GONE);
        dialog = new Dialog(context, R.style.dialog_loading_style);
        if(!canCancel) {
            dialog.setOnKeyListener(keylistener);
        }
        dialog.setCanceledOnTouchOutside(canCancel);
        dialog.setCancelable(canCancel);
        dialog.setContentView(layout);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a different layout and a style chosen by the caller, and the dialog cannot be
     * cancelled. show() is not wrapped in a try here, so its exceptions reach the caller.
     */
    public void showLoadingDialog(Context context, String msg, int styleId) {
        dismissDialog();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loadings, null);
        TextView text = view.findViewById(R.id.play_history_item_cache_pro);
        text.setText(msg);
        text.setVisibility(View.GONE);
        dialog = new Dialog(context, styleId);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(view);
        dialog.show();
    }

    public static void showDialog(Context context, String msg) {
        LoadingDialog.instance().showLoadingDialog(context, msg);
        // Shows the dialog a second time after making it cancelable. That is harmless on a dialog
        // that is already showing.
        LoadingDialog.instance().showDialog();
    }

    public static void showDialog(Context context) {
        LoadingDialog.instance().showLoadingDialog(context, context.getString(R.string.dialog_loading));
        LoadingDialog.instance().showDialog();
    }

    public static void showDialog(Context context, int smsg, String msg) {
        // Does not call showDialog(), so this dialog stays non-cancelable.
        LoadingDialog.instance().showLoadingDialog(context, msg, R.style.dialog_loading_styles);
    }

    public static void showDialog(Context context, boolean canCancel) {
        LoadingDialog.instance().showLoadingDialog(context, context.getString(R.string.dialog_loading), canCancel);
        // The showDialog() call sets cancelable back to true after the overload has applied
        // canCancel.
        LoadingDialog.instance().showDialog();
    }

    public boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }
    /**
     * Triggers any OnCancelListener. Unlike dismissDialog, it keeps the static reference.
     */
    public void setClose() {
        if (dialog != null) {
            dialog.cancel();
        }
    }
    /**
     * With no dialog built yet, the NullPointerException is caught and printed.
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
     * Only a showing dialog is dismissed. Its reference is then cleared so that it does not keep
     * its Activity, and isShowing() returns false afterwards instead of failing.
     */
    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog = null;
            if (dialogUtil != null) {
                // The drawable field is kept, so the GIF is not fetched or restarted on later
                // shows.
                dialogUtil.gifImageViewl = null;
            }
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Same result as isShowing().
     */
    public boolean getIsShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }


}
