/*
 * Static helpers that build CircleDialog alert dialogs with a shared look: width ratio 0.75,
 * COLOR_BLACK message text with fixed padding, and a positive button colored POSITIVE_COLOR. Most
 * variants are non-cancelable and show themselves at once through a FragmentManager.
 * getDefaultDialog, the no-argument defaultPositive, showNegativeAndPositive and the
 * showTitleAndMessage methods instead return a builder for the caller to finish and show. Many
 * variants store their builder in one static field that each call overwrites, and
 * wifiSignalLowShow uses a static flag so that only one low-signal dialog is requested at a time.
 */
package com.xm.halo.utils;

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
import com.xm.halo.R;
import com.xm.halo.common.DialogClickType;
import com.xm.halo.utils.cache.MMKVUtils;

public class IosDialog {
    /**
     * Read through Color.parseColor when the config callbacks run, so reassigning these public
     * fields affects dialogs configured afterwards; a string parseColor cannot read throws
     * IllegalArgumentException.
     */
    public static String COLOR_BLACK = "#000000";
    public static String POSITIVE_COLOR = "#2CCAB1";
    /**
     * Holds whichever builder the most recent storing method created; each such call overwrites
     * it.
     */
    private static CircleDialog.Builder builder;
    /**
     * Width ratio passed to setWidth by every builder in this class.
     */
    private static float WIDTH = 0.75f;

    /**
     * 默认显示一个按钮
     *
     * @param msg
     * @param positive
     */
    public static void defaultPositive(String msg, String positive, FragmentManager fragmentManager) {
        // Non-cancelable: back press and outside touches do not close it, and the positive button
        // has no click handler.
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setText(msg)
                .configText(getConfigText())
                .configPositive(getConfigButton())
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(positive, null);
        builder.show(fragmentManager);

    }
    /**
     * True from the time a low-signal dialog is requested until its button is clicked or it is
     * dismissed; while set, further calls return without showing anything.
     */
    private static boolean isShow = false;
    public static void wifiSignalLowShow(String msg, String positive, FragmentManager fragmentManager) {
        if(isShow){
            return;
        }
        isShow = true;
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setText(msg)
                .configText(getConfigText())
                .configPositive(getConfigButton())
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(positive, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // The click path and the dismiss path both store the current time under
                        // start_time_key in the MMKV store and clear isShow, so either one allows
                        // the next dialog.
                        MMKVUtils.getWifiSingleLowFirstShowTime().putLong("start_time_key", currentTimeMillis);
                        isShow = false;
                    }

                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        long currentTimeMillis = System.currentTimeMillis();
                        MMKVUtils.getWifiSingleLowFirstShowTime().putLong("start_time_key", currentTimeMillis);
                        isShow = false;
                    }
                });
        builder.show(fragmentManager);

    }

    /**
     * Returns a new config on each call; it sets only the positive button's text color.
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
     * Shared message style used by most dialogs here: COLOR_BLACK text with padding 20, 25, 20,
     * 25.
     */
    public static ConfigText getConfigText() {
        return new ConfigText() {
            @Override
            public void onConfig(TextParams params) {
                params.textColor = Color.parseColor(COLOR_BLACK);
                params.padding = new int[]{20, 25, 20, 25}; //members in the order - LEFT, TOP, RIGHT, BOTTOM
            }
        };
    }

    /**
     * 默认显示一个按钮
     *
     * @param msg
     * @param activity
     */
    public static void defaultPositive(String msg, AppCompatActivity activity, DialogClickListener listener) {
        // Same look as the FragmentManager overload, but the button label comes from
        // R.string.dialog_ok, and a click reports CLICK_TYPE_OK to the listener, which may be
        // null.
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
     * Same as the AppCompatActivity overload for any FragmentActivity; it is shown directly on the
     * calling thread, unlike the int-message overloads below.
     */
    public static void defaultPositive(String msg, FragmentActivity activity, DialogClickListener listener) {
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
     * Callback for the defaultPositive overloads that take a listener; they pass only
     * CLICK_TYPE_OK.
     */
    public interface DialogClickListener {
        void listener(DialogClickType clickType);
    }


    /**
     * Starts a builder with only the width and non-cancelable flags, stores it in the static field
     * and returns it unshown; text and button styling are left to the caller.
     */
    public static CircleDialog.Builder getDefaultDialog() {
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);
        return builder;
    }

    /**
     * 默认显示一个按钮
     *
     * @param msg
     * @param activity
     */
    public static void defaultPositive(int msg, AppCompatActivity activity) {
        // The message text is looked up from the integer code with ResultCode.getCodeMessage; with
        // a null activity the builder is still created, with a null button label, but it is never
        // shown.
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setText(ResultCode.getCodeMessage(msg))
                .configText(getConfigText())
                .configPositive(getConfigButton())
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(activity == null ? null : activity.getString(R.string.dialog_confirm), null);
        if (activity != null) {
            // The builder is copied into a final local so the posted runnable shows this dialog
            // even if another call replaces the static field before the runnable runs.
            final CircleDialog.Builder dialogBuilder = builder;
            // runOnUiThread lets background threads trigger the dialog; when called on the UI
            // thread, the runnable runs immediately.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogBuilder.show(activity.getSupportFragmentManager());
                }
            });
        }

    }

    /**
     * Same as the AppCompatActivity overload above, for any FragmentActivity.
     */
    public static void defaultPositive(int msg, FragmentActivity activity) {
        builder = new CircleDialog.Builder()
                .setWidth(WIDTH)
                .setText(ResultCode.getCodeMessage(msg))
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
         * 默认显示一个按钮
         *
         * @return
         */
        public static CircleDialog.Builder defaultPositive() {
            // Returns a styled, non-cancelable builder with no text or buttons, and leaves the
            // static builder field unchanged.
            return new CircleDialog.Builder()
                    .setWidth(WIDTH)
                    .configText(getConfigText())
                    .configPositive(getConfigButton())
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false);
        }

        /**
         * 默认显示一个按钮
         *
         * @param msg
         * @param activity
         */
        public static void defaultPositive (int msg, AppCompatActivity activity, DialogClickListener listener){
            // Unlike the other overloads, this one leaves the cancelable settings at the library
            // defaults and calls the listener without a null check, so a listener must be
            // supplied.
            builder = new CircleDialog.Builder()
                    .setWidth(WIDTH)
                    .setText(ResultCode.getCodeMessage(msg))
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

        /**
         * Shows a dialog with a fixed title string, the message, and a confirm button whose click
         * handler does nothing; the cancelable flags stay at the library defaults.
         */
        public static void defaultTitleAndPositive (String msg, AppCompatActivity activity){
            ConfigButton positiveConfig = new ConfigButton() {
                @Override
                public void onConfig(ButtonParams params) {
                    params.textColor = Color.parseColor(POSITIVE_COLOR);
                }
            };
            builder = new CircleDialog.Builder()
                    .setTitle("标题")
                    .setWidth(WIDTH)
                    .setText(msg)
                    .configPositive(positiveConfig)
                    .setPositive(activity.getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
            builder.show(activity.getSupportFragmentManager());
        }

    /**
     * Returns the builder without showing it. The message is size-17 text with padding 20 on every
     * side, and the negative button is added only when negative is non-null, so passing null gives
     * a single-button dialog.
     */
    public static CircleDialog.Builder showNegativeAndPositive(String msg, String positive, String negative, View.OnClickListener listener, View.OnClickListener negativeListener) {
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
                .setPositive(positive, listener);
        if (negative != null) {
            builder.setNegative(negative, negativeListener);
        }
        return builder;
    }

    /**
     * Returns without showing: a bold size-17 title over size-14 text.
     */
    public static CircleDialog.Builder showTitleAndMessage(String title, String msg) {
        return new CircleDialog.Builder()
                .setWidth(WIDTH)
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
                    }
                });
    }

    /**
     * Same dialog as showTitleAndMessage, except that setMaxHeight(0.85f) limits its height and
     * the body text is centered.
     */
    public static CircleDialog.Builder showTitleAndMessageConfig(String title, String msg) {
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
                        // Centering the message lines is the only text-style difference from
                        // showTitleAndMessage.
                        params.gravity = Gravity.CENTER;
                    }
                });
    }

}
