/*
 * Shows the app settings screen: a bold title bar whose left button closes it, a label with the
 * combined on-disk size of three app folders, and click handlers. The handlers open the system
 * app-details page, open the device display order screen, or show a confirm dialog that wipes
 * those folders. getFileSize fills the label once in onCreate and again after each wipe, so the
 * label follows the folders. The public onX methods take a single View, the signature Android
 * needs for click handlers named in a layout's onClick attribute.
 */
package com.xm.halo.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.params.ButtonParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.utils.FileUtils;
import com.xm.halo.utils.cache.MMKVUtils;

import java.util.Locale;

public class AppSettingActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private TextView cacheSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar = findViewById(R.id.app_setting_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // Only the left button is handled; any other title bar action is ignored.
                switch (action) {
                    case CommonTitleBar.ACTION_LEFT_BUTTON:
                        finish();
                        break;
                }
            }
        });
        cacheSize = findViewById(R.id.app_setting_cache_size);
//      计算缓存的大小
        String vodFileSize = getFileSize();
        // The size is computed synchronously here in onCreate, walking all three folders before
        // the label is set.
        cacheSize.setText(vodFileSize);
    }


    /**
     * Opens the system settings page for this app's own package, where its permissions are
     * managed.
     */
    public void onAppAuthority(View view) {
        getAppDetailSettingIntent(this);
    }

    public void onDeviceDisplayOrder(View view) {
        startActivity(new Intent(this, DeviceDisplayOrderActivity.class));
    }

    /**
     * Reuses the delete-warning layout as a plain hint dialog and fills its title and message
     * before handing it to CircleDialog.
     */
    public void onAppCache(View view) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_warning, null);
        TextView dialog_warning_message = dialogView
                .findViewById(R.id.dialog_warning_message);
        TextView dialog_title = dialogView
                .findViewById(R.id.dialog_title);
        View dialog_warning_icon = dialogView.findViewById(R.id.dialog_warning_icon);
        // Hides the warning icon so the reused layout shows only a title and a message.
        dialog_warning_icon.setVisibility(View.GONE);
        dialog_title.setText(R.string.dialog_hint);
        dialog_warning_message.setText(getString(R.string.dialog_clear_data_message));
        // Cancelable and outside-touch are both off, so the dialog closes only through its two
        // buttons.
        new CircleDialog.Builder()
                .setWidth(0.75f)
                .setBodyView(dialogView, null)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(getString(R.string.dialog_clear_data), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // deleteAllInDir empties the app folder, subfolders included, while
                        // deleteFilesInDir on the screenshot and record folders removes only the
                        // files directly inside them.
                        com.blankj.utilcode.util.FileUtils.deleteAllInDir(FileUtils.getAppPath());
                        com.blankj.utilcode.util.FileUtils.deleteFilesInDir(FileUtils.getScreenshotPath());
                        com.blankj.utilcode.util.FileUtils.deleteFilesInDir(FileUtils.getRecordPath());
                        // Besides the files, this also empties the two key-value stores returned
                        // by getGuideInstant and getAnnounceInstant.
                        MMKVUtils.getGuideInstant().clearAll();
                        MMKVUtils.getAnnounceInstant().clearAll();
                        // Recomputes the size after deletion, so the label drops to what remains,
                        // for example "0.00B" when nothing is left.
                        cacheSize.setText(getFileSize());
                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        // Overrides only the positive button's text colour with a fixed hex
                        // colour.
                        params.textColor = Color.parseColor("#FD4A2E");
                    }
                })
                .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                    // Empty handler, so the cancel button changes nothing on disk.
                    @Override
                    public void onClick(View v) {
                    }
                })
                .show(getSupportFragmentManager());
    }


    /**
     * Builds the intent with FLAG_ACTIVITY_NEW_TASK so the settings page opens in its own task.
     */
    private void getAppDetailSettingIntent(Context context) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 9 the public details action with a "package:" URI is used; the other branch
        // names the settings app's details class directly and passes the package as an extra.
        if (Build.VERSION.SDK_INT >= 9) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        startActivity(localIntent);
    }

    /**
     * Sums the byte lengths of the app, screenshot and record folders (getLength on a folder
     * totals its contents) and formats the total with byte2FitMemorySize.
     */
    public String getFileSize() {
        long vodLength = com.blankj.utilcode.util.FileUtils.getLength(FileUtils.getAppPath());
        long screenLength = com.blankj.utilcode.util.FileUtils.getLength(FileUtils.getScreenshotPath());
        long recordLength = com.blankj.utilcode.util.FileUtils.getLength(FileUtils.getRecordPath());
        return byte2FitMemorySize(vodLength + screenLength + recordLength);
    }

    /**
     * 获取文件大小
     *
     * @param byteNum 字节单位长度
     */
    private static String byte2FitMemorySize(final long byteNum) {
        // Each unit applies below 1024 of the next: 500 gives "500.00B", 1536 gives 1536/1024 =
        // "1.50KB", and 1048576 gives "1.00MB". The default locale sets the decimal separator, so
        // some locales show "1,50KB".
        if (byteNum < 0) {
            return "shouldn't be less than zero!";
        } else if (byteNum < 1024) {
            return String.format(Locale.getDefault(), "%.2fB", (double) byteNum);
        } else if (byteNum < 1048576) {
            return String.format(Locale.getDefault(), "%.2fKB", (double) byteNum / 1024);
        } else if (byteNum < 1073741824) {
            return String.format(Locale.getDefault(), "%.2fMB", (double) byteNum / 1048576);
        } else {
            return String.format(Locale.getDefault(), "%.2fGB", (double) byteNum / 1073741824);
        }
    }

    /**
     * Layout resource for this screen, whose ids the findViewById calls in onCreate look up.
     */
    @Override
    protected int initLayout() {
        return R.layout.activity_app_setting;
    }
}
