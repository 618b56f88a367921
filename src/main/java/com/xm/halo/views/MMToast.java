/*
 * Shows a Toast built from a custom layout. Builder collects a message and a background colour
 * resource, and create() inflates the layout and returns a short toast centred on screen.
 * showToastSuccess and showToastFailure cancel the toast this Builder last showed and show a new
 * one, so quick calls through the same Builder replace each other instead of queuing.
 */
package com.xm.halo.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xm.halo.R;

public class MMToast extends Toast {
    private Context mContext;

    public MMToast(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Builder
     */
    public static class Builder {
        private Context context;
        /**
         * Colour resource ids. create() passes them to setBackgroundResource on the message view.
         */
        public static final int WARN_COLOR = R.color.warn_color;
        public static final int ERROR_COLOR = R.color.error_color;
        public static final int DEFAULT_COLOR = R.color.default_color;
        /**
         * TOAST 内容
         */
        private String message;
        /**
         * TOAST 背景
         */
        private int colorId = DEFAULT_COLOR;
        /**
         * TOAST 状态
         */
        private boolean isSuccess = true;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 消息
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * 状态
         *
         * @param isSuccess boolean default true
         */
        public Builder setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
            return this;
        }

        /**
         * 背景色
         */
        public Builder setBackground(int colorId) {
            this.colorId = colorId;
            return this;
        }

        /**
         * 创建TOAST
         */
        public MMToast create() {
            // 获得LayoutInflater实例
            View view = LayoutInflater.from(context).inflate(R.layout.top_snackbar_title, null);

            MMToast mmToast = new MMToast(context);
            TextView topSnackMessage = view.findViewById(R.id.top_snack_message);
            topSnackMessage.setVisibility(View.VISIBLE);
            // A null or empty message keeps the layout's own text.
            if (message != null && !message.isEmpty()) {
                topSnackMessage.setText(message);
            }
            topSnackMessage.setBackgroundResource(colorId);
            mmToast.setView(view);
            mmToast.setDuration(Toast.LENGTH_SHORT);
            mmToast.setGravity(Gravity.CENTER, 0, 0);
            return mmToast;
        }

        /**
         * Looks up the platform's status bar height dimension. It returns 0 for a null context or
         * when the resource is not found.
         */
        private int getStatusBarHeight(Context context) {
            if (context == null) {
                return 0;
            }
            int height = 0;
            int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                height = context.getResources().getDimensionPixelSize(resId);
            }
            return height;
        }

        /**
         * Kept per Builder instance, so only toasts shown through the same Builder cancel each
         * other.
         */
        private MMToast mmToast;

        /**
         * A fresh Builder is created for each toast, so this Builder's own message and colour are
         * not used. A success toast keeps DEFAULT_COLOR.
         */
        public void showToastSuccess(Context context, String message) {
            if (mmToast == null) {
                mmToast = new Builder(context).setMessage(message).setSuccess(true).create();
            } else {
                mmToast.cancel();
                mmToast = new Builder(context).setMessage(message).setSuccess(true).create();
            }
            mmToast.show();
        }

        public void showToastFailure(Context context, String message) {
            if (mmToast == null) {
                mmToast = new Builder(context).setMessage(message).setBackground(ERROR_COLOR).setSuccess(false).create();
            } else {
                mmToast.cancel();
                mmToast = new Builder(context).setMessage(message).setBackground(ERROR_COLOR).setSuccess(false).create();
            }
            mmToast.show();
        }
    }


}
