// Stand-in for BadgeView (q.rorbin.badgeview, not served): a view that draws a red badge with a number (a
// dot for -1, nothing for 0) over its target, through the target's overlay.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

public class QBadgeView extends View implements Badge {
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable overlay = new OverlayDrawable();
    private final View.OnLayoutChangeListener resize = (v, l, t, r, b, ol, ot, or, ob) -> place();
    private View target;
    private int number;
    private int gravity = Gravity.END | Gravity.TOP;
    private float offsetX;
    private float offsetY;

    public QBadgeView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        badgePaint.setColor(0xFFE84E40);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * density);
        offsetX = offsetY = 1 * density;
    }

    @Override
    public Badge bindTarget(View target) {
        // Unlike the library, binding leaves the view tree as it is: the badge draws in the
        // target's overlay and follows its size through a layout listener, while the library takes
        // the target out of its parent and puts it, with the badge, in a container of its own.
        // Here a null target only unbinds and the target needs no parent; the library throws in
        // both cases.
        if (target == this.target) return this;
        if (this.target != null) {
            this.target.getOverlay().remove(overlay);
            this.target.removeOnLayoutChangeListener(resize);
        }
        this.target = target;
        if (target != null) {
            target.getOverlay().add(overlay);
            target.addOnLayoutChangeListener(resize);
            place();
        }
        return this;
    }

    @Override
    public Badge setBadgeNumber(int number) {
        this.number = number;
        redraw();
        return this;
    }

    @Override
    public int getBadgeNumber() {
        return number;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        redraw();
        return this;
    }

    /** The badge's distance from the target's edges given by the gravity, in dp or in pixels. */
    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        float scale = isDpValue ? getResources().getDisplayMetrics().density : 1f;
        this.offsetX = offsetX * scale;
        this.offsetY = offsetY * scale;
        redraw();
        return this;
    }

    private void place() {
        if (target == null) return;
        overlay.setBounds(0, 0, target.getWidth(), target.getHeight());
        layout(0, 0, target.getWidth(), target.getHeight());
        target.invalidate();
    }

    private void redraw() {
        invalidate();
        if (target != null) target.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (number == 0) return;
        String text = number < 0 ? null : number > 99 ? "99+" : String.valueOf(number);
        float density = getResources().getDisplayMetrics().density;
        float h = text == null ? 8 * density : 16 * density;
        float w = text == null ? h : Math.max(h, textPaint.measureText(text) + 8 * density);
        float left;
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT) left = offsetX;
        else if (horizontal == Gravity.RIGHT) left = getWidth() - offsetX - w;
        else left = (getWidth() - w) / 2f;
        float top;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.TOP) top = offsetY;
        else if (vertical == Gravity.BOTTOM) top = getHeight() - offsetY - h;
        else top = (getHeight() - h) / 2f;
        canvas.drawRoundRect(left, top, left + w, top + h, h / 2f, h / 2f, badgePaint);
        if (text != null) {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(text, left + w / 2f, top + h / 2f - (fm.ascent + fm.descent) / 2f, textPaint);
        }
    }

    /** Draws this badge over the target, in the target's overlay. */
    private class OverlayDrawable extends Drawable {
        @Override
        public void draw(Canvas canvas) {
            QBadgeView.this.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
