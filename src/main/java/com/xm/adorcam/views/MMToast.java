/*
 * Builds centered short toasts from a custom layout whose message text gets a background color
 * resource. Builder collects the message and color, and create() inflates the layout into a new
 * MMToast. showToastSuccess and showToastFailure each build a toast through a fresh Builder and
 * show it, cancelling the toast this Builder showed last so that quick calls replace each other
 * instead of queueing.
 */
package com.xm.adorcam.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xm.adorcam.R;

public class MMToast extends Toast {

    public MMToast(Context context) {
        super(context);
        mContext = context;
    }

    private Context mContext;

    public static class Builder {
        private Context                context;
        private String                 message;
        /**
         * Defaults to DEFAULT_COLOR, so success toasts keep it unless setBackground is called.
         */
        private int                    colorId = R.color.default_color;
        private boolean                isSuccess = true;
        /**
         * Last toast shown through this Builder; it is tracked per Builder instance, so toasts
         * from other Builders are not cancelled.
         */
        private MMToast                mmToast;
        public static final int WARN_COLOR = R.color.warn_color;
        public static final int ERROR_COLOR = R.color.error_color;
        public static final int DEFAULT_COLOR = R.color.default_color;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
            return this;
        }

        public Builder setBackground(int colorId) {
            this.colorId = colorId;
            return this;
        }

        /**
         * 获取 状态栏高度
         *
         * @param context context
         * @return 状态栏高度
         */
        private int getStatusBarHeight(Context context) {
            // Returns 0 for a null context or when the platform has no status_bar_height dimen.
            if (context == null) {
                return 0;
            }
            int result = 0;
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
            return result;
        }

        /**
         * Create the MMToast
         */
        public MMToast create() {
            LayoutInflater inflater = LayoutInflater.from(context);
            View           layout   = inflater.inflate(R.layout.top_snackbar_title, null);
            MMToast        toast    = new MMToast(context);
            TextView messageTv        = layout.findViewById(R.id.top_snack_message);
            messageTv.setVisibility(View.VISIBLE);
            // A null or empty message leaves the layout's own text.
            if (message != null && !message.isEmpty()) {
                messageTv.setText(message);
            }
            // colorId is a color resource id, applied as the text view's background.
            messageTv.setBackgroundResource(colorId);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            return toast;
        }



        /**
         * Cancels any previous toast before building the new one, so a quick second call replaces
         * the first.
         */
        public void showToastSuccess(Context context, String message) {
            if (mmToast == null) {
                mmToast =
                        new Builder(context).setMessage(message).setSuccess(true).create();
            } else {
                mmToast.cancel();
                mmToast =
                        new Builder(context).setMessage(message).setSuccess(true).create();
            }
            mmToast.show();
        }

        /**
         * Same replacement as the success path, but with the ERROR_COLOR background.
         */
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
