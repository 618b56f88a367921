/*
 * RechargeDialog keeps at most one dialog open through a process-wide instance. A caller sets the
 * serial with sn() and then calls show(), while release() closes the dialog and drops the
 * instance, so the next get() starts fresh. How the dialog closes decides what gets stored under
 * "tag_recharge" + serial: the back key and "later" store a value, "set up" stores "hide" only
 * when the box is ticked, and release() stores nothing.
 */
package com.xm.adorcam.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.camera.CameraSettingsActivity;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.DateUtlis;
import com.xm.adorcam.utils.XMActivityManager;

/**
 * Shown over the top activity when a camera whose recharge option is off reports USB power
 * (MQTT 1003005); closed by release() when the power goes away (1003006). "Set up" opens the
 * camera's settings with "mode", which turns the option on. Closing it otherwise keeps it quiet
 * for the day ("tag_recharge" + sn = today's date), or for good ("hide") when the box is ticked.
 */
public class RechargeDialog {

    private static RechargeDialog instance;

    private String sn;
    private Dialog dialog;

    public static synchronized RechargeDialog get() {
        if (instance == null) {
            instance = new RechargeDialog();
        }
        return instance;
    }

    /**
     * Dismissing through release does not count as a cancel, so no tag is written.
     */
    public static synchronized void release() {
        if (instance != null) {
            if (instance.dialog != null) {
                instance.dialog.dismiss();
            }
            instance = null;
        }
    }

    public RechargeDialog sn(String sn) {
        this.sn = sn;
        return this;
    }

    /**
     * Call on the UI thread.
     */
    public void show() {
        final Activity activity = XMActivityManager.getInstance().getTopActivity();
        // Without a live activity or a serial, the call does nothing and keeps any current dialog.
        if (activity == null || activity.isFinishing() || sn == null) {
            return;
        }
        // A second show replaces the first rather than stacking on it.
        if (dialog != null) {
            dialog.dismiss();
        }
        // The handlers keep this copy, so a later sn() call does not change which camera a dialog
        // that is already open records.
        final String deviceSn = sn;
        final Dialog d = new Dialog(activity, R.style.dialogStyle);
        d.setContentView(R.layout.dialog_recharge);
        d.setCanceledOnTouchOutside(false);
        TextView title = d.findViewById(R.id.dialog_recharge_title);
        // Falls back to the layout's own title when the camera is unknown or has no name.
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        if (deviceInfo != null && deviceInfo.getName() != null) {
            title.setText(activity.getString(R.string.la_recharge_title) + " - " + deviceInfo.getName());
        }
        final CheckBox hideBox = d.findViewById(R.id.dialog_recharge_hide_box);
        // Runs on the back key only, because outside touches are turned off and the buttons call
        // dismiss, which does not cancel.
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                SPUtils.getInstance().put("tag_recharge" + deviceSn, hideBox.isChecked() ? "hide" : DateUtlis.getDateString());
            }
        });
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                // After a replacement or release the field may hold another dialog or belong to a
                // dropped instance; the check keeps this late callback from clearing it.
                if (dialog == d) {
                    dialog = null;
                }
            }
        });
        d.findViewById(R.id.dialog_recharge_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPUtils.getInstance().put("tag_recharge" + deviceSn, hideBox.isChecked() ? "hide" : DateUtlis.getDateString());
                d.dismiss();
            }
        });
        d.findViewById(R.id.dialog_recharge_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the tick nothing is stored, so the dialog can come back for this camera.
                if (hideBox.isChecked()) {
                    SPUtils.getInstance().put("tag_recharge" + deviceSn, "hide");
                }
                d.dismiss();
                Intent intent = new Intent(activity, CameraSettingsActivity.class);
                intent.putExtra("device_sn", deviceSn);
                intent.putExtra("mode", true);
                activity.startActivity(intent);
            }
        });
        dialog = d;
        d.show();
    }
}
