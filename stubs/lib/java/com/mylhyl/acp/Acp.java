// Stand-in for Acp (com.mylhyl.acp, not served): asks the platform for the permissions that are not yet
// granted (through a headless AcpFragment) and answers with onGranted or onDenied.
package com.mylhyl.acp;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class Acp {
    private final Context context;

    private Acp(Context context) {
        this.context = context;
    }

    public static Acp getInstance(Context context) {
        return new Acp(context);
    }

    public void request(AcpOptions options, AcpListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : options.permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
        } else if (context instanceof FragmentActivity) {
            AcpFragment.request((FragmentActivity) context, options, missing, listener);
        } else {
            // no activity to ask through
            listener.onDenied(missing);
        }
    }
}
