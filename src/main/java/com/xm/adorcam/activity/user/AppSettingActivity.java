/*
 * Shows the app settings screen: it opens this app's system details page, opens the device display
 * order screen, and clears locally stored media along with two key-value stores. On create, the
 * title bar's left button is set to close the screen and the cache label is filled from
 * getFileSize. The clear button raises a confirmation dialog. Only that dialog's positive button
 * deletes the folders, then recomputes the size so the label shows what is left. The click
 * handlers onAppAuthority, onDeviceDisplayOrder and onAppCache are public and take a View, the
 * signature used for click handlers declared in a layout.
 */
package com.xm.adorcam.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.params.ButtonParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.cache.MMKVUtils;

import java.util.Locale;

public class AppSettingActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    /**
     * Label holding the formatted total size; it is written in onCreate and again after a clear.
     */
    private TextView cacheSize;

    @Override
    protected int initLayout() {
        return R.layout.activity_app_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleBar = findViewById(R.id.app_setting_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);//字体加粗
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // The left button closes the screen; every other title-bar action is ignored.
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    AppSettingActivity.this.finish();
                }
            }
        });

        cacheSize = findViewById(R.id.app_setting_cache_size);
        // The size is computed once, on the main thread. Afterwards it changes only when the clear
        // action refreshes it, not when the user returns from another screen.
        cacheSize.setText(getFileSize());
    }

    public void onAppAuthority(View view) {
        // Delegates to a helper that builds and starts the system settings intent.
        getAppDetailSettingIntent(this);
    }

    public void onDeviceDisplayOrder(View view) {
        Intent intent = new Intent(this, DeviceDisplayOrderActivity.class);
        startActivity(intent);
    }

    public void onAppCache(View view) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_warning, null);
        TextView message = dialogView.findViewById(R.id.dialog_warning_message);
        TextView title = dialogView.findViewById(R.id.dialog_title);
        dialogView.findViewById(R.id.dialog_warning_icon).setVisibility(View.GONE);
        title.setText(R.string.dialog_hint);
        message.setText(getString(R.string.dialog_clear_data_message));

        // Neither back nor an outside tap closes this dialog, so the user must choose one of its
        // two buttons. The body reuses the delete-warning layout with its icon hidden.
        new CircleDialog.Builder()
                .setWidth(0.75f)
                .setBodyView(dialogView, null)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(getString(R.string.dialog_clear_data), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each folder is emptied rather than removed, so the paths still exist for
                        // later writes. The app path uses deleteAllInDir, while the rest use
                        // deleteFilesInDir.
                        com.blankj.utilcode.util.FileUtils.deleteAllInDir(FileUtils.getAppPath(getApplicationContext()));
                        com.blankj.utilcode.util.FileUtils.deleteFilesInDir(FileUtils.getScreenshotPath(getApplicationContext()));
                        com.blankj.utilcode.util.FileUtils.deleteFilesInDir(FileUtils.getRecordPath(getApplicationContext()));
                        com.blankj.utilcode.util.FileUtils.deleteFilesInDir(FileUtils.getLastpicturePath(getApplicationContext()));
                        com.blankj.utilcode.util.FileUtils.deleteFilesInDir(FileUtils.getTempImagePath(getApplicationContext()));

                        // The Movies and Pictures cache folders are only touched from Android 10
                        // (API 29) up. The same check in getFileSize keeps the size shown and the
                        // data removed covering the same folders.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            com.blankj.utilcode.util.FileUtils.deleteFilesInDir(FileUtils.getCacheDirectory(
                                    getApplicationContext(),
                                    Environment.DIRECTORY_MOVIES));
                            com.blankj.utilcode.util.FileUtils.deleteFilesInDir(FileUtils.getCacheDirectory(
                                    getApplicationContext(),
                                    Environment.DIRECTORY_PICTURES));
                        }

                        // Besides the files, the guide and announce key-value stores are wiped, so
                        // any state kept in them is reset too.
                        MMKVUtils.getGuideInstant().clearAll();
                        MMKVUtils.getAnnounceInstant().clearAll();
                        // Recomputing afterwards shows whatever could not be deleted; with
                        // everything gone, a total of 0 formats as 0.00B, with the decimal mark
                        // following the locale.
                        cacheSize.setText(getFileSize());
                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        // Gives the destructive clear button its own text color, distinct from
                        // cancel.
                        params.textColor = Color.parseColor("#FD4A2E");
                    }
                })
                .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                    // Cancel runs no extra code, so nothing is deleted.
                    @Override
                    public void onClick(View v) {

                    }
                })
                .show(getSupportFragmentManager());
    }

    /**
     * Opens the system app details page for this app's own package, where permissions can be
     * managed. The data URI uses the "package" scheme with getPackageName.
     */
    private void getAppDetailSettingIntent(Context context) {
        Intent intent = new Intent();
        // NEW_TASK lets the settings screen start in its own task rather than on top of this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Sums the sizes of the same directories the clear action empties (the last pictures and temp
     * images lie inside the app path and are counted with it); Movies and Pictures count as zero
     * below Android 10.
     */
    public String getFileSize() {
        long appCacheSize = com.blankj.utilcode.util.FileUtils.getLength(FileUtils.getAppPath(getApplicationContext()));
        long screenshotCacheSize = com.blankj.utilcode.util.FileUtils.getLength(FileUtils.getScreenshotPath(getApplicationContext()));
        long recordCacheSize = com.blankj.utilcode.util.FileUtils.getLength(FileUtils.getRecordPath(getApplicationContext()));

        // Both stay zero below Android 10, so on older devices the total covers only the app,
        // screenshot and record folders.
        long movieCacheSize = 0;
        long pictureCacheSize = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            movieCacheSize = com.blankj.utilcode.util.FileUtils.getLength(FileUtils.getCacheDirectory(
                    getApplicationContext(),
                    Environment.DIRECTORY_MOVIES));
            pictureCacheSize = com.blankj.utilcode.util.FileUtils.getLength(FileUtils.getCacheDirectory(
                    getApplicationContext(),
                    Environment.DIRECTORY_PICTURES));
        }

        // The five lengths are added as longs before formatting, so totals above 2 GB do not
        // overflow.
        return byte2FitMemorySize(appCacheSize + screenshotCacheSize + recordCacheSize + movieCacheSize + pictureCacheSize);
    }

    /**
     * 字节数转合适内存大小.
     * <p>保留 2 位小数</p>
     *
     * @param byteSize 文件大小
     * @return "xx.xxMB"
     */
    private static String byte2FitMemorySize(final long byteSize) {
        // A negative total returns a fixed message instead of a size, and the label then shows
        // that text.
        if (byteSize < 0) {
            return "shouldn't be less than zero!";
        } else if (byteSize < 1024) {
            // Each branch divides by the unit its threshold reaches and keeps two decimals. For
            // example, 1536 bytes is below 1048576, so it becomes 1536 / 1024 = 1.50 and shows
            // "1.50KB". Exactly 1048576 goes to the MB branch as "1.00MB". The decimal separator
            // follows the default locale.
            return String.format(Locale.getDefault(), "%.2fB", (double) byteSize);
        } else if (byteSize < 1048576) {
            return String.format(Locale.getDefault(), "%.2fKB", (double) byteSize / 1024);
        } else if (byteSize < 1073741824) {
            return String.format(Locale.getDefault(), "%.2fMB", (double) byteSize / 1048576);
        } else {
            return String.format(Locale.getDefault(), "%.2fGB", (double) byteSize / 1073741824);
        }
    }
}
