/*
 * Static helpers that build CircleDialog dialogs with one shared look: WIDTH as the width,
 * COLOR_BLACK message text with fixed padding, and POSITIVE_COLOR on the positive button. Some
 * methods show the dialog at once through a FragmentManager. Others return the Builder, and the
 * caller adds buttons or listeners and shows it. Most builders turn off back-press cancel and
 * outside-touch cancel, so the buttons are the way to close them. Several methods store what they
 * build in the static builder field, so each call replaces the last one. wifiSignalLowShow also
 * keeps a static flag that stops repeats, and it writes a timestamp through MMKVUtils when its
 * dialog closes.
 */
package com.xm.adorcam.utils;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.xm.adorcam.R;
import com.xm.adorcam.common.DialogClickType;
import com.xm.adorcam.utils.cache.MMKVUtils;

/**
 * @Description 统一的dialog效果样式
 */
public class IosDialog {
    /**
     * Both colour fields are public and not final. They are parsed with Color.parseColor each time
     * a config callback runs, so reassigning one changes dialogs configured after that point, not
     * dialogs already shown.
     */
    public static String COLOR_BLACK = "#000000";
    public static String POSITIVE_COLOR = "#2CCAB1";
    /**
     * Width passed to every builder here.
     */
    private static float WIDTH = 0.75f;
    /**
     * Holds the Builder that a method here most recently created. defaultPositive() with no
     * arguments, showTitleAndMessage and showTitleAndMessageConfig return a new Builder without
     * storing it.
     */
    private static CircleDialog.Builder builder;

    /*
     * Description:默认positive的样式
     */
    public static void defaultPositive(String msg, String confirm, final FragmentManager fragmentManager) {
        // The dialog cannot be cancelled by back press or by an outside touch. The positive button
        // is given no click callback, so tapping it runs no app code.
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setText(msg)
                .configText(getConfigText())
                .configPositive(getConfigButton())
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(confirm, null);
        builder.show(fragmentManager);
    }

    /**
     * True while the low-signal dialog from wifiSignalLowShow is up. It is read and written
     * without synchronization, so callers are expected to use one thread.
     */
    private static boolean isShow;

    /*
     * Description:WiFi信号低的提示，正在显示时不重复弹出，关闭时记录时间
     */
    public static void wifiSignalLowShow(String msg, String confirm, final FragmentManager fragmentManager) {
        // A second call while the dialog is still open is ignored, so the warning never stacks.
        if (isShow) {
            return;
        }
        // The flag is set before show, so a call that arrives while the dialog is being shown is
        // already blocked.
        isShow = true;
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setText(msg)
                .configText(getConfigText())
                .configPositive(getConfigButton())
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click handler and the dismiss listener both store the current time
                        // under the same key and clear isShow. Whichever path runs, the time is
                        // recorded and a later call can show the dialog again.
                        long nowTime = System.currentTimeMillis();
                        MMKVUtils.getWifiSingleLowFirstShowTime().putLong("start_time_key", nowTime);
                        isShow = false;
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        long nowTime = System.currentTimeMillis();
                        MMKVUtils.getWifiSingleLowFirstShowTime().putLong("start_time_key", nowTime);
                        isShow = false;
                    }
                });
        builder.show(fragmentManager);
    }

    /**
     * Returns a new ConfigButton on each call, and it sets only the button text colour. Each
     * dialog therefore gets its own callback object.
     */
    public static ConfigButton getConfigButton() {
        return new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
                params.textColor = Color.parseColor(POSITIVE_COLOR);
            }
        };
    }

    /**
     * Sets the message colour and four padding values, which the library's TextParams applies.
     */
    public static ConfigText getConfigText() {
        return new ConfigText() {
            @Override
            public void onConfig(TextParams params) {
                params.textColor = Color.parseColor(COLOR_BLACK);
                params.padding = new int[]{20, 25, 20, 25};
            }
        };
    }

    /*
     * Description: 默认只有一个确认的提示框
     */
    public static void defaultPositive(String msg, final AppCompatActivity activity, final DialogClickListener listener) {
        // Java picks this overload over the FragmentActivity one when the argument's static type
        // is AppCompatActivity, because it is the more specific match. The button label comes from
        // R.string.dialog_ok. The listener is optional: when it is null, tapping only closes the
        // dialog through the library.
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setText(msg)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .configText(getConfigText())
                .configPositive(getConfigButton())
                .setPositive(activity.getString(R.string.dialog_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.listener(DialogClickType.CLICK_TYPE_OK);
                        }
                    }
                });
        builder.show(activity.getSupportFragmentManager());
    }

    /*
     * Description: 默认只有一个确认的提示框
     */
    public static void defaultPositive(String msg, final FragmentActivity activity, final DialogClickListener listener) {
        // Same dialog as the AppCompatActivity overload, for callers typed as FragmentActivity.
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setText(msg)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .configText(getConfigText())
                .configPositive(getConfigButton())
                .setPositive(activity.getString(R.string.dialog_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.listener(DialogClickType.CLICK_TYPE_OK);
                        }
                    }
                });
        builder.show(activity.getSupportFragmentManager());
    }

    /**
     * Sets only the width and the two non-cancel flags, with no text or button styling. It stores
     * the result in builder, and the caller fills it in and shows it.
     */
    public static CircleDialog.Builder getDefaultDialog() {
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);
        return builder;
    }

    /*
     * Description: 统一的返回结果的提示框
     */
    public static void defaultPositive(int code, final AppCompatActivity activity) {
        // If activity is null, the positive label is null and nothing is shown, but the builder is
        // still created and stored. The message is the text that ResultCode.getCodeMessage returns
        // for code.
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setText(ResultCode.getCodeMessage(code))
                .configText(getConfigText())
                .configPositive(getConfigButton())
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(activity == null ? null : activity.getString(R.string.dialog_confirm), null);
        if (activity != null) {
            // A final local copy is needed because the anonymous Runnable cannot capture the
            // mutable static field. If another call reassigns builder before the Runnable runs,
            // this call's dialog is still the one shown.
            final CircleDialog.Builder dialogBuilder = builder;
            // runOnUiThread runs the show at once on the UI thread, or posts it there from any
            // other thread. This lets network callbacks call this method directly.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogBuilder.show(activity.getSupportFragmentManager());
                }
            });
        }
    }

    /*
     * Description: 统一的返回结果的提示框
     */
    public static void defaultPositive(int code, final FragmentActivity activity) {
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setText(ResultCode.getCodeMessage(code))
                .configText(getConfigText())
                .configPositive(getConfigButton())
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(activity == null ? null : activity.getString(R.string.dialog_confirm), null);
        if (activity != null) {
            final CircleDialog.Builder dialogBuilder = builder;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogBuilder.show(activity.getSupportFragmentManager());
                }
            });
        }
    }

    /**
     * Returns a styled Builder without storing it in builder, so it does not disturb the shared
     * field. The caller sets text and buttons and calls show.
     */
    public static CircleDialog.Builder defaultPositive() {
        return new CircleDialog.Builder()
                .setWidth(WIDTH)
                .configText(getConfigText())
                .configPositive(getConfigButton())
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);
    }

    /*
     * Description: 统一的返回结果的提示框
     */
    public static void defaultPositive(int code, final AppCompatActivity activity, final DialogClickListener listener) {
        // The cancel flags are not set here, so the library's defaults decide whether back press
        // or an outside touch closes this dialog. Both activity and listener are dereferenced, so
        // both must be non-null.
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setText(ResultCode.getCodeMessage(code))
                .configText(getConfigText())
                .configPositive(getConfigButton())
                .setPositive(activity.getString(R.string.dialog_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.listener(DialogClickType.CLICK_TYPE_OK);
                    }
                });
        builder.show(activity.getSupportFragmentManager());
    }


    /*
     * Description: 当dialog有标题时,有正面按钮
     */
    public static void defaultTitleAndPositive(String msg, final AppCompatActivity activity) {

        // Builds the same button colour inline instead of calling getConfigButton. No text config
        // is applied, so the message keeps the library's default style. The title is a fixed
        // literal and the click handler is empty.
        ConfigButton configButton = new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
                params.textColor = Color.parseColor(POSITIVE_COLOR);
            }
        };
        builder = new CircleDialog.Builder()
                .setTitle("标题")
                .setWidth(WIDTH)
                .setText(msg)
                .configPositive(configButton)
                .setPositive(activity.getString(R.string.dialog_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        builder.show(activity.getSupportFragmentManager());
    }

    /**
     * Description: 带取消确定的dialog
     *
     * @param postText 正面
     * @param negText  负面
     */
    public static CircleDialog.Builder showNegativeAndPositive(String msg, String postText, String negText, View.OnClickListener positive, View.OnClickListener negative) {
        // The text colour is set directly and padding and size come from the config. The negative
        // button is added only when negText is non-null, so a null negText gives a dialog with one
        // button. The Builder is returned without being shown.
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setText(msg)
                .setTextColor(Color.parseColor(COLOR_BLACK))
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.padding = new int[]{20, 20, 20, 20};
                        params.textSize = 17;
                    }
                })
                .setPositive(postText, positive);
        if (negText != null) {
            builder.setNegative(negText, negative);
        }
        return builder;
    }

    /*
     * Description: 有文字标题和内容
     */
    public static CircleDialog.Builder showTitleAndMessage(String titleStr, String msg) {
        // The title is bold at size 17 and the message is size 14 with its own padding. No buttons
        // are added and the dialog is not shown; the caller does both.
        return new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setTitle(titleStr)
                .setTextColor(Color.parseColor(COLOR_BLACK))
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.styleText = Typeface.BOLD;
                        params.textSize = 17;
                    }
                })
                .setText(msg)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setTextColor(Color.parseColor(COLOR_BLACK))
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.padding = new int[]{20, 10, 20, 15};
                        params.textSize = 14;
                    }
                });
    }

    /*
     * Description: 限制最大高度、内容居中的提示框
     */
    public static CircleDialog.Builder showTitleAndMessageConfig(String title, String msg) {
        // Same as showTitleAndMessage, plus two changes. The height is capped at 0.85f through
        // setMaxHeight, so long text stays inside the limit. The message text is centred with
        // Gravity.CENTER.
        return new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setMaxHeight(0.85f)
                .setTitle(title)
                .setTextColor(Color.parseColor(COLOR_BLACK))
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.styleText = Typeface.BOLD;
                        params.textSize = 17;
                    }
                })
                .setText(msg)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setTextColor(Color.parseColor(COLOR_BLACK))
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.padding = new int[]{20, 10, 20, 15};
                        params.textSize = 14;
                        params.gravity = Gravity.CENTER;
                    }
                });
    }

    /**
     * Callback for the dialog buttons. The methods here pass only DialogClickType.CLICK_TYPE_OK.
     */
    public interface DialogClickListener {
        void listener(DialogClickType clickType);
    }

}
