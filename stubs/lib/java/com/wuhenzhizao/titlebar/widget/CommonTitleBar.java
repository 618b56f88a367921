// Stand-in for CommonTitleBar (com.wuhenzhizao.titlebar, not served): a title bar with a left button or
// text, a centre title and a right text, button or custom view; clicks reach OnTitleBarListener.
package com.wuhenzhizao.titlebar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

public class CommonTitleBar extends RelativeLayout {
    public static final int ACTION_LEFT_TEXT = 1;
    public static final int ACTION_LEFT_BUTTON = 2;
    public static final int ACTION_RIGHT_TEXT = 3;
    public static final int ACTION_RIGHT_BUTTON = 4;

    /** The layout attributes, declared in the app's resources (stubs/lib/res/values/attrs.xml). */
    private static final String[] ATTRS = {"leftText", "leftImageResource", "centerText", "rightText",
            "rightImageResource", "rightCustomLayout"};

    private final TextView leftTextView;
    private final ImageButton leftImageButton;
    private final TextView centerTextView;
    private final TextView rightTextView;
    private final ImageButton rightImageButton;
    private View rightCustomView;
    private OnTitleBarListener listener;

    public CommonTitleBar(Context context) {
        this(context, null);
    }

    public CommonTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = dp(12);

        leftTextView = new TextView(context);
        leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        leftTextView.setTextColor(0xFF333333);
        leftTextView.setGravity(Gravity.CENTER);
        leftTextView.setPadding(pad, 0, pad, 0);
        leftTextView.setOnClickListener(v -> dispatch(v, ACTION_LEFT_TEXT));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_START);
        addView(leftTextView, lp);

        leftImageButton = new ImageButton(context);
        leftImageButton.setBackgroundColor(Color.TRANSPARENT);
        leftImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        leftImageButton.setPadding(pad, 0, pad, 0);
        leftImageButton.setOnClickListener(v -> dispatch(v, ACTION_LEFT_BUTTON));
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_START);
        addView(leftImageButton, lp);

        centerTextView = new TextView(context);
        centerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        centerTextView.setTextColor(0xFF000000);
        centerTextView.setTypeface(Typeface.DEFAULT_BOLD);
        centerTextView.setSingleLine(true);
        centerTextView.setEllipsize(TextUtils.TruncateAt.END);
        centerTextView.setGravity(Gravity.CENTER);
        centerTextView.setMaxWidth(getResources().getDisplayMetrics().widthPixels * 3 / 5);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(centerTextView, lp);

        rightTextView = new TextView(context);
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        rightTextView.setTextColor(0xFF333333);
        rightTextView.setGravity(Gravity.CENTER);
        rightTextView.setPadding(pad, 0, pad, 0);
        rightTextView.setOnClickListener(v -> dispatch(v, ACTION_RIGHT_TEXT));
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_END);
        addView(rightTextView, lp);

        rightImageButton = new ImageButton(context);
        rightImageButton.setBackgroundColor(Color.TRANSPARENT);
        rightImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rightImageButton.setPadding(pad, 0, pad, 0);
        rightImageButton.setOnClickListener(v -> dispatch(v, ACTION_RIGHT_BUTTON));
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_END);
        addView(rightImageButton, lp);

        String leftText = null, centerText = null, rightText = null;
        int leftImage = 0, rightImage = 0, rightLayout = 0;
        int[] ids = new int[ATTRS.length];
        for (int i = 0; i < ATTRS.length; i++) {
            ids[i] = getResources().getIdentifier(ATTRS[i], "attr", context.getPackageName());
        }
        if (attrs != null) {
            int[] sorted = ids.clone();
            Arrays.sort(sorted); // obtainStyledAttributes wants ascending ids
            TypedArray a = context.obtainStyledAttributes(attrs, sorted);
            int[] at = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                at[i] = ids[i] == 0 ? -1 : Arrays.binarySearch(sorted, ids[i]);
            }
            leftText = at[0] < 0 ? null : a.getString(at[0]);
            leftImage = at[1] < 0 ? 0 : a.getResourceId(at[1], 0);
            centerText = at[2] < 0 ? null : a.getString(at[2]);
            rightText = at[3] < 0 ? null : a.getString(at[3]);
            rightImage = at[4] < 0 ? 0 : a.getResourceId(at[4], 0);
            rightLayout = at[5] < 0 ? 0 : a.getResourceId(at[5], 0);
            a.recycle();
        }
        leftTextView.setText(leftText);
        // Which side view shows is chosen here from which attributes are set: on the left an image
        // hides the text, and on the right a custom layout hides both the image and the text. The
        // library chooses it from a leftType or rightType attribute instead.
        leftTextView.setVisibility(leftText != null && leftImage == 0 ? VISIBLE : GONE);
        if (leftImage != 0) leftImageButton.setImageResource(leftImage);
        leftImageButton.setVisibility(leftImage != 0 ? VISIBLE : GONE);
        centerTextView.setText(centerText);
        rightTextView.setText(rightText);
        rightTextView.setVisibility(rightText != null && rightImage == 0 && rightLayout == 0 ? VISIBLE : GONE);
        if (rightImage != 0) rightImageButton.setImageResource(rightImage);
        rightImageButton.setVisibility(rightImage != 0 && rightLayout == 0 ? VISIBLE : GONE);
        if (rightLayout != 0) {
            rightCustomView = LayoutInflater.from(context).inflate(rightLayout, this, false);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.addRule(ALIGN_PARENT_END);
            lp.addRule(CENTER_VERTICAL);
            addView(rightCustomView, lp);
        }
    }

    private void dispatch(View v, int action) {
        if (listener != null) {
            listener.onClicked(v, action, null);
        }
    }

    private int dp(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setListener(OnTitleBarListener listener) {
        this.listener = listener;
    }

    public ImageButton getLeftImageButton() {
        return leftImageButton;
    }

    public TextView getCenterTextView() {
        return centerTextView;
    }

    public TextView getRightTextView() {
        return rightTextView;
    }

    public ImageButton getRightImageButton() {
        return rightImageButton;
    }

    public View getRightCustomView() {
        return rightCustomView;
    }

    public interface OnTitleBarListener {
        void onClicked(View v, int action, String extra);
    }
}
