// Stand-in for Android-CircleDialog (com.mylhyl.circledialog, not served): a builder that keeps a dialog's
// title, text, body view, buttons and looks, and shows them as a BaseCircleDialog fragment.
package com.mylhyl.circledialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.mylhyl.circledialog.res.values.CircleColor;
import com.mylhyl.circledialog.view.listener.OnCreateBodyViewListener;

public class CircleDialog {

    public static class Builder {
        /** Share of the screen width, and of the screen height at most (0: no limit). */
        float width = 0.8f;
        float maxHeight;
        boolean cancelable = true;
        boolean canceledOnTouchOutside = true;
        String title;
        int titleIcon;
        final TitleParams titleParams = new TitleParams();
        String text;
        final TextParams textParams = new TextParams();
        View bodyView;
        int bodyLayoutRes;
        OnCreateBodyViewListener bodyListener;
        String positiveText;
        String negativeText;
        View.OnClickListener positiveListener;
        View.OnClickListener negativeListener;
        final ButtonParams positiveParams = new ButtonParams(CircleColor.FOOTER_BUTTON_TEXT_POSITIVE);
        final ButtonParams negativeParams = new ButtonParams(CircleColor.FOOTER_BUTTON_TEXT_NEGATIVE);
        DialogInterface.OnDismissListener dismissListener;
        int closeResId;
        int closeSizeDp;
        int closeGravity;
        int[] closePadding;
        private BaseCircleDialog dialog;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitleColor(int color) {
            titleParams.textColor = color;
            return this;
        }

        public Builder setTitleIcon(int resId) {
            titleIcon = resId;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int color) {
            textParams.textColor = color;
            return this;
        }

        public Builder setWidth(float width) {
            this.width = width;
            return this;
        }

        public Builder setMaxHeight(float maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setPositive(String text, View.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegative(String text, View.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder configPositive(ConfigButton config) {
            config.onConfig(positiveParams);
            return this;
        }

        public Builder configNegative(ConfigButton config) {
            config.onConfig(negativeParams);
            return this;
        }

        public Builder configText(ConfigText config) {
            config.onConfig(textParams);
            return this;
        }

        public Builder configTitle(ConfigTitle config) {
            config.onConfig(titleParams);
            return this;
        }

        public Builder setBodyView(View view, OnCreateBodyViewListener listener) {
            bodyView = view;
            bodyLayoutRes = 0;
            bodyListener = listener;
            return this;
        }

        public Builder setBodyView(int layoutRes, OnCreateBodyViewListener listener) {
            bodyView = null;
            bodyLayoutRes = layoutRes;
            bodyListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        /** A close icon of sizeDp over the dialog; a tap on it dismisses the dialog. */
        public Builder setCloseResId(int resId, int sizeDp) {
            closeResId = resId;
            closeSizeDp = sizeDp;
            return this;
        }

        /** Where the close icon sits, as a FrameLayout gravity (top when no vertical part is given). */
        public Builder setCloseGravity(int gravity) {
            closeGravity = gravity;
            return this;
        }

        /** The close icon's padding in dp: left, top, right, bottom. */
        public Builder setClosePadding(int[] padding) {
            closePadding = padding;
            return this;
        }

        public BaseCircleDialog show(FragmentManager manager) {
            dialog = BaseCircleDialog.newInstance(this);
            dialog.showAllowingStateLoss(manager);
            return dialog;
        }

        /** Shows the builder's current content in the dialog that it showed last, if that is still up. */
        public void refresh() {
            if (dialog != null) {
                dialog.refreshView();
            }
        }
    }
}
