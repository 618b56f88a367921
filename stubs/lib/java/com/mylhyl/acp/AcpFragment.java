// Stand-in for Acp (com.mylhyl.acp, not served): a headless fragment that shows the rationale, asks the
// platform for the permissions, and on a denial offers the app's settings page.
package com.mylhyl.acp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class AcpFragment extends Fragment {
    private static final int REQUEST_CODE = 0xAC9;
    private AcpOptions options;
    private List<String> permissions;
    private AcpListener listener;

    static void request(FragmentActivity activity, AcpOptions options, List<String> permissions, AcpListener listener) {
        AcpFragment fragment = new AcpFragment();
        fragment.options = options;
        fragment.permissions = permissions;
        fragment.listener = listener;
        // committed asynchronously: the caller may be running inside a fragment transaction
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "acp").commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            // recreated by the system: the request it served is gone
            remove();
        } else {
            start();
        }
    }

    private void start() {
        boolean rationale = false;
        for (String permission : permissions) {
            rationale |= shouldShowRequestPermissionRationale(permission);
        }
        if (rationale && options.rationalMessage != null) {
            new AlertDialog.Builder(requireActivity())
                    .setMessage(options.rationalMessage)
                    .setCancelable(false)
                    .setPositiveButton(options.rationalBtn, (d, w) -> ask())
                    .show();
        } else {
            ask();
        }
    }

    private void ask() {
        requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
        if (requestCode != REQUEST_CODE || listener == null) return;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            if (i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(names[i]);
            }
        }
        if (denied.isEmpty()) {
            remove();
            listener.onGranted();
        } else if (options.deniedMessage != null && getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(options.deniedMessage)
                    .setCancelable(false)
                    .setNegativeButton(options.deniedCloseBtn, (d, w) -> denied(denied))
                    .setPositiveButton(options.deniedSettingBtn, (d, w) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", requireContext().getPackageName(), null));
                        startActivity(intent);
                        denied(denied);
                    })
                    .show();
        } else {
            denied(denied);
        }
    }

    private void denied(List<String> denied) {
        remove();
        listener.onDenied(denied);
    }

    private void remove() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
