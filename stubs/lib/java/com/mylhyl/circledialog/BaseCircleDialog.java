// Stand-in for Android-CircleDialog (com.mylhyl.circledialog, not served): the dialog fragment that shows
// a CircleDialog.Builder's title, text, body view, footer buttons and close icon.
package com.mylhyl.circledialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.res.values.CircleColor;

public class BaseCircleDialog extends DialogFragment {
    private CircleDialog.Builder builder;
    private FrameLayout root;

    static BaseCircleDialog newInstance(CircleDialog.Builder builder) {
        BaseCircleDialog dialog = new BaseCircleDialog();
        dialog.builder = builder;
        dialog.setCancelable(builder.cancelable);
        return dialog;
    }

    void showAllowingStateLoss(FragmentManager manager) {
        manager.beginTransaction().add(this, "circleDialog").commitAllowingStateLoss();
    }

    public void dialogDismiss() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        if (builder == null) {
            // recreated by the system without its builder: nothing to show
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (builder == null) return null;
        root = new FrameLayout(inflater.getContext());
        fill(inflater);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        applyWindow();
    }

    private void applyWindow() {
        if (getDialog() == null || builder == null) return;
        getDialog().setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = getResources().getDisplayMetrics();
            window.setLayout((int) (dm.widthPixels * builder.width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (builder != null && builder.dismissListener != null) {
            builder.dismissListener.onDismiss(dialog);
        }
    }

    void refreshView() {
        if (root != null && getContext() != null) {
            setCancelable(builder.cancelable);
            root.removeAllViews();
            fill(LayoutInflater.from(getContext()));
            applyWindow();
        }
    }

    private void fill(LayoutInflater inflater) {
        Context context = inflater.getContext();
        CircleDialog.Builder b = builder;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Card card = new Card(context, b.maxHeight > 0 ? (int) (dm.heightPixels * b.maxHeight) : 0);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CircleColor.DIALOG_BACKGROUND);
        bg.setCornerRadius(dp(context, 12));
        card.setBackground(bg);
        card.setClipToOutline(true);

        if (b.title != null || b.titleIcon != 0) {
            TextView title = new TextView(context);
            style(title, b.title, b.titleParams.textColor, b.titleParams.textSize, b.titleParams.styleText,
                    b.titleParams.backgroundColor, b.titleParams.gravity, b.titleParams.padding);
            if (b.titleIcon != 0) {
                title.setCompoundDrawablesWithIntrinsicBounds(0, b.titleIcon, 0, 0);
            }
            card.addView(title, new LinearLayout.LayoutParams(-1, -2));
        }
        if (b.text != null) {
            TextView text = new TextView(context);
            style(text, b.text, b.textParams.textColor, b.textParams.textSize, b.textParams.styleText,
                    b.textParams.backgroundColor, b.textParams.gravity, b.textParams.padding);
            ScrollView scroll = new ScrollView(context);
            scroll.addView(text, new FrameLayout.LayoutParams(-1, -2));
            card.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1f));
        }
        if (b.bodyView == null && b.bodyLayoutRes != 0) {
            b.bodyView = inflater.inflate(b.bodyLayoutRes, card, false);
        }
        if (b.bodyView != null) {
            if (b.bodyView.getParent() instanceof ViewGroup) {
                ((ViewGroup) b.bodyView.getParent()).removeView(b.bodyView);
            }
            card.addView(b.bodyView, new LinearLayout.LayoutParams(-1, -2, 1f));
            if (b.bodyListener != null) {
                b.bodyListener.onCreateBodyView(b.bodyView);
            }
        }
        if (b.negativeText != null || b.positiveText != null) {
            View line = new View(context);
            line.setBackgroundColor(CircleColor.DIVIDER);
            card.addView(line, new LinearLayout.LayoutParams(-1, 1));
            LinearLayout footer = new LinearLayout(context);
            footer.setOrientation(LinearLayout.HORIZONTAL);
            if (b.negativeText != null) {
                footer.addView(button(context, b.negativeText, b.negativeParams, b.negativeListener));
            }
            if (b.negativeText != null && b.positiveText != null) {
                View split = new View(context);
                split.setBackgroundColor(CircleColor.DIVIDER);
                footer.addView(split, new LinearLayout.LayoutParams(1, -1));
            }
            if (b.positiveText != null) {
                footer.addView(button(context, b.positiveText, b.positiveParams, b.positiveListener));
            }
            card.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        }
        root.addView(card, new FrameLayout.LayoutParams(-1, -2));

        if (b.closeResId != 0) {
            ImageView close = new ImageView(context);
            close.setImageResource(b.closeResId);
            close.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int[] p = b.closePadding != null ? b.closePadding : new int[4];
            int size = dp(context, b.closeSizeDp);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    size + dp(context, p[0] + p[2]), size + dp(context, p[1] + p[3]), b.closeGravity);
            close.setPadding(dp(context, p[0]), dp(context, p[1]), dp(context, p[2]), dp(context, p[3]));
            close.setOnClickListener(v -> dismissAllowingStateLoss());
            root.addView(close, lp);
        }
    }

    private TextView button(Context context, String label, ButtonParams p, View.OnClickListener listener) {
        TextView button = new TextView(context);
        style(button, label, p.textColor, p.textSize, p.styleText, p.backgroundColor, p.gravity, p.padding);
        button.setOnClickListener(v -> {
            // the listener first: it may still use the dialog (the app's listeners dismiss it and drop their
            // reference, which the dismiss listener also drops)
            if (listener != null) {
                listener.onClick(v);
            }
            dismissAllowingStateLoss();
        });
        int width = p.width > 0 ? dp(context, p.width) : 0;
        button.setLayoutParams(new LinearLayout.LayoutParams(width, dp(context, p.height), p.width > 0 ? 0f : 1f));
        return button;
    }

    private static void style(TextView view, String text, int color, int sizeSp, int style, int background,
                              int gravity, int[] padding) {
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTypeface(Typeface.defaultFromStyle(style));
        view.setBackgroundColor(background);
        view.setGravity(gravity);
        if (padding != null && padding.length == 4) {
            Context c = view.getContext();
            view.setPadding(dp(c, padding[0]), dp(c, padding[1]), dp(c, padding[2]), dp(c, padding[3]));
        }
    }

    private static int dp(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The dialog's column, no taller than maxHeight pixels when that is set. */
    private static class Card extends LinearLayout {
        private final int maxHeight;

        Card(Context context, int maxHeight) {
            super(context);
            this.maxHeight = maxHeight;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (maxHeight > 0) {
                int size = MeasureSpec.getSize(heightMeasureSpec);
                int limit = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
