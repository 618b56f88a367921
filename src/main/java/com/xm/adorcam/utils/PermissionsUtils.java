/*
 * Requests one or more Android runtime permissions through the Acp library, using localised text
 * for the rationale dialog and for the dialog shown after a denial. That dialog has a close button
 * and a settings button, and the outcome goes to the given listener.
 */
package com.xm.adorcam.utils;

import android.app.Activity;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.xm.adorcam.R;

public class PermissionsUtils {
    public static void setPermission(Activity context, AcpListener acpListener, String... permission){
        Acp.getInstance(context)
                .request(new AcpOptions.Builder()
                        .setPermissions(permission)
                        .setDeniedMessage(context.getString(R.string.denied_permission))
                        .setDeniedCloseBtn(context.getString(R.string.dialog_closed))
                        .setDeniedSettingBtn(context.getString(R.string.setting_permissions))
                        .setRationalMessage(context.getString(R.string.app_needs_permission))
                        .setRationalBtn(context.getString(R.string.dialog_ok))
                        .build(), acpListener
                );

    }
}
