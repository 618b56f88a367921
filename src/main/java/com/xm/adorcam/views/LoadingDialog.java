/*
 * Shows one modal loading dialog at a time, built from an inflated layout with a message text and,
 * in some variants, an animated GIF. Every showLoadingDialog variant first calls dismissDialog and
 * then builds a new Dialog into the static dialog field, so the latest call replaces a dialog that
 * is showing. The static showDialog helpers go through the lazily created singleton, and all but
 * the style variant then call the instance showDialog, which makes the dialog cancelable and shows
 * it again. isShowing, getIsShowing, setClose and getDialog all act on whatever dialog the static
 * field holds.
 */
package com.xm.adorcam.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xm.adorcam.R;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class LoadingDialog {

    /**
     * Created on the first call to instance(), with no locking.
     */
    private static LoadingDialog dialogUtil;
    /**
     * Static, so every caller shares it and it can outlive one Activity; each show call replaces
     * it, and dismissDialog clears it only if it was showing.
     */
    private static Dialog dialog;
    private GifImageView gifImageViewl;
    /**
     * Taken from the GIF view the first time a GIF variant runs and then kept, so later GIF
     * variants skip start() and the started drawable is the first one inflated.
     */
    private GifDrawable gifDrawable;
    private int progress = 0;

    private LoadingDialog() {
    }

    /**
     * Returns the single shared instance, creating it on first use.
     */
    public static LoadingDialog instance() {
        if (dialogUtil == null) {
            dialogUtil = new LoadingDialog();
        }
        return dialogUtil;
    }

    /**
     * Non-cancelable dialog with a string resource message; show is posted through runOnUiThread,
     * so the context must be an Activity.
     */
    public void showLoadingDialog(Context context, int msg) {
        dismissDialog();
        RelativeLayout m_loadingView = (RelativeLayout) LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_loading, null);
        TextView mText = m_loadingView.findViewById(R.id.tv_loading);
        mText.setText(msg);
        mText.setVisibility(View.VISIBLE);
        dialog = new Dialog(context, R.style.dialog_loading_style);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(m_loadingView);
        try {
            // A non-Activity context throws ClassCastException here, which is caught and printed,
            // leaving the dialog built but not shown; a finishing Activity also gets no dialog.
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
     * Text-only variant where one flag controls both back-key and outside-touch cancelling; the
     * listener runs on user cancel or setClose, not on dismissDialog.
     */
    public void showLoadingDialog(Context context, String msg, boolean cancelable,
                                  DialogInterface.OnCancelListener oncancelListener) {
        dismissDialog();
        RelativeLayout m_loadingView = (RelativeLayout) LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_loading, null);
        TextView mText = m_loadingView.findViewById(R.id.tv_loading);
        mText.setText(msg);
        mText.setVisibility(View.VISIBLE);
        dialog = new Dialog(context, R.style.dialog_loading_style);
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
     * GIF variant used by the static showDialog helpers: the text is set but hidden, and back
     * cancels the dialog while outside touches do not.
     */
    public void showLoadingDialog(Context context, String msg) {
        dismissDialog();
        RelativeLayout m_loadingView = (RelativeLayout) LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_loading, null);
        gifImageViewl = m_loadingView.findViewById(R.id.dialog_load_view_gif);
        // Only the first call starts a drawable; later calls leave the new view's drawable as the
        // layout supplies it.
        if (gifDrawable == null) {
            gifDrawable = (GifDrawable) gifImageViewl.getDrawable();
            gifDrawable.start();
        }

        TextView mText = m_loadingView.findViewById(R.id.tv_loading);
        mText.setText(msg);
        mText.setVisibility(View.GONE);
        dialog = new Dialog(context, R.style.dialog_loading_style);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setContentView(m_loadingView);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GIF variant with a cancelable flag for both back key and outside touch.
     */
    public void showLoadingDialog(Context context, String msg, boolean cancelable) {
        dismissDialog();
        RelativeLayout m_loadingView = (RelativeLayout) LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_loading, null);
        gifImageViewl = m_loadingView.findViewById(R.id.dialog_load_view_gif);
        if (gifDrawable == null) {
            gifDrawable = (GifDrawable) gifImageViewl.getDrawable();
            gifDrawable.start();
        }
        TextView mText = m_loadingView.findViewById(R.id.tv_loading);
        mText.setText(msg);
        mText.setVisibility(View.GONE);
        dialog = new Dialog(context, R.style.dialog_loading_style);
        // When not cancelable, keylistener gets back presses before the dialog handles them.
        if (!cancelable) {
            dialog.setOnKeyListener(keylistener);
        }
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        dialog.setContentView(m_loadingView);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the dialog_loadings layout and a caller-given style; show() is outside any try, so its
     * exceptions reach the caller.
     */
    public void showLoadingDialog(Context context, String msg, int style) {
        dismissDialog();
        View m_loadingView = LayoutInflater.from(context).inflate(R.layout.dialog_loadings, null);
        TextView mText = m_loadingView.findViewById(R.id.play_history_item_cache_pro);
        mText.setText(msg);
        mText.setVisibility(View.GONE);
        dialog = new Dialog(context, style);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(m_loadingView);
        dialog.show();
    }

    /**
     * Returns true, consuming the event, only for a first back key press (repeat count 0);
     * held-down repeats and other keys return false and go on to the dialog.
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
            if ((i == KeyEvent.KEYCODE_BACK)           //如果是返回键
                    && (keyEvent.getRepeatCount() == 0)) //不能重复发送请求
            {
                return true;                            //消费事件
            }
            return false;//默认返回 false
        }
    };

    /**
     * Builds the GIF dialog, then showDialog() makes it cancelable and shows it.
     */
    public static void showDialog(Context activity, String msg) {
        LoadingDialog.instance().showLoadingDialog(activity, msg);
        LoadingDialog.instance().showDialog();
    }

    /**
     * A null context returns at once; otherwise the default loading string is shown.
     */
    public static void showDialog(Context activity) {
        if (activity == null) {
            return;
        }
        LoadingDialog.instance().showLoadingDialog(activity, activity.getString(R.string.dialog_loading));
        LoadingDialog.instance().showDialog();
    }

    /**
     * Shows str in the styled layout with no following showDialog() call, so the dialog stays
     * non-cancelable.
     */
    public static void showDialog(Context activity, int msg, String str) {
        LoadingDialog.instance().showLoadingDialog(activity, str, R.style.dialog_loading_styles);
    }

    /**
     * Passes cancelable through, then showDialog() sets the dialog cancelable and shows it.
     */
    public static void showDialog(Context activity, boolean cancelable) {
        LoadingDialog.instance().showLoadingDialog(activity, activity.getString(R.string.dialog_loading), cancelable);
        LoadingDialog.instance().showDialog();
    }

    /**
     * False before any dialog was made and after dismissDialog cleared it.
     */
    public boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    /**
     * cancel() dismisses and also calls any cancel listener; the field is left set.
     */
    public void setClose() {
        if (dialog != null) {
            dialog.cancel();
        }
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
     * Acts only on a showing dialog and never calls the cancel listener. Errors from dismiss are
     * printed, not thrown. The dismissed dialog and its image view are then let go, so they do not
     * keep their Activity.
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
                dialogUtil.gifImageViewl = null;
            }
        }
    }

    /**
     * Null before the first show and after dismissDialog.
     */
    public Dialog getDialog() {
        return dialog;
    }

    public boolean getIsShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }
}
