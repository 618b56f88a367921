// Stand-in for ShowCaseView (smartdevelop.ir.eram.showcaseviewlib, not served): an overlay over the
// activity that dims everything but the target view and shows a message box with a confirm button next to it.
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class GuideView extends FrameLayout {
    private final View target;
    private final GuideListener listener;
    private final LinearLayout messageBox;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF targetRect = new RectF();
    private boolean showing;

    private GuideView(Context context, Builder b) {
        super(context);
        target = b.targetView;
        listener = b.listener;
        setWillNotDraw(false);
        dimPaint.setColor(0xB3000000);
        int pad = dp(14);

        messageBox = new LinearLayout(context);
        messageBox.setOrientation(LinearLayout.VERTICAL);
        messageBox.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(dp(8));
        messageBox.setBackground(bg);
        TextView content = new TextView(context);
        content.setText(b.contentText);
        content.setTextColor(0xFF333333);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageBox.addView(content);
        if (b.confirm != null) {
            TextView confirm = new TextView(context);
            confirm.setText(b.confirm);
            confirm.setTextColor(0xFF2CCAB1);
            confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            confirm.setPadding(pad, pad / 2, 0, 0);
            confirm.setOnClickListener(v -> dismiss());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.gravity = android.view.Gravity.END;
            messageBox.addView(confirm, lp);
        }
        if (b.dismissType == DismissType.selfView) {
            messageBox.setOnClickListener(v -> dismiss());
        }
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - 2 * pad, dp(300));
        addView(messageBox, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
    }

    private int dp(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Unlike the library, which casts the context straight to an Activity and fades the guide in,
     * this walks the context wrappers to find the Activity. It does nothing when no Activity is
     * found or the guide already shows, and otherwise adds the guide to the decor view at once.
     */
    public void show() {
        Activity activity = activity(getContext());
        if (activity == null || showing) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(-1, -1));
        showing = true;
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        if (!showing) return;
        showing = false;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (listener != null) {
            listener.onDismiss(target);
        }
    }

    /** Places the hole and the message box again after the target has moved. */
    public void updateGuideViewLocation() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] mine = new int[2];
        int[] its = new int[2];
        getLocationOnScreen(mine);
        target.getLocationOnScreen(its);
        float x = its[0] - mine[0];
        float y = its[1] - mine[1];
        targetRect.set(x, y, x + target.getWidth(), y + target.getHeight());
        int w = right - left;
        int h = bottom - top;
        float boxX = targetRect.centerX() - messageBox.getWidth() / 2f;
        boxX = Math.max(dp(8), Math.min(boxX, w - messageBox.getWidth() - dp(8)));
        float boxY = targetRect.centerY() < h / 2f
                ? targetRect.bottom + dp(12)
                : targetRect.top - dp(12) - messageBox.getHeight();
        messageBox.setX(boxX);
        messageBox.setY(boxY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addRoundRect(targetRect, dp(6), dp(6), Path.Direction.CW);
        canvas.drawPath(path, dimPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true; // the page below waits until the guide is closed
    }

    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static class Builder {
        private final Context context;
        private View targetView;
        private String contentText;
        private String confirm;
        private DismissType dismissType = DismissType.selfView;
        private GuideListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTargetView(View view) {
            targetView = view;
            return this;
        }

        public Builder setContentText(String text) {
            contentText = text;
            return this;
        }

        public Builder setConfirm(String text) {
            confirm = text;
            return this;
        }

        public Builder setDismissType(DismissType type) {
            dismissType = type;
            return this;
        }

        /** The box is always centred across the target: Gravity.center is the one placement. */
        public Builder setGravity(Gravity gravity) {
            return this;
        }

        public Builder setGuideListener(GuideListener listener) {
            this.listener = listener;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, this);
        }
    }
}
