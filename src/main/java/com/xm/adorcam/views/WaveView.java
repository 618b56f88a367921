/*
 * Runs a growing-circle animation on the view's own message loop. start posts a runnable that
 * reposts itself every 16 ms while running, adds a spawn time to circles whenever SPAWN_MS has
 * passed and asks for a redraw. onDraw turns each spawn time into an age fraction, drops circles
 * that have finished growing and draws the rest with radius and alpha set by that fraction.
 */
package com.xm.adorcam.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.xm.adorcam.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Search animation: between start and stop, a circle leaves the centre every SPAWN_MS and grows to
 * maxRadius pixels over GROW_MS, fading as it grows.
 */
public class WaveView extends View {
    private static final long SPAWN_MS = 800;
    private static final long GROW_MS = 2400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Spawn times in milliseconds, oldest first; since circles leave after GROW_MS and arrive
     * every SPAWN_MS, about three are drawn at once.
     */
    private final List<Long> circles = new ArrayList<>();
    private float maxRadius = 300;
    private float minRadius = 20;
    private boolean running;
    private long lastSpawn;

    private final Runnable spawn = new Runnable() {
        @Override
        public void run() {
            if (running) {
                long now = System.currentTimeMillis();
                if (now - lastSpawn >= SPAWN_MS) {
                    circles.add(now);
                    lastSpawn = now;
                }
                invalidate();
                // Reposting only inside the running check ends the loop on the first tick after
                // running becomes false.
                postDelayed(this, 16);
            }
        }
    };

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
    }

    public void start() {
        if (!running) {
            running = true;
            // With lastSpawn at 0, now - lastSpawn exceeds SPAWN_MS on the first tick, so a circle
            // appears at once.
            lastSpawn = 0;
            post(spawn);
        }
    }

    public void stop() {
        running = false;
        removeCallbacks(spawn);
        // Clearing here keeps old circles from showing on the next start.
        circles.clear();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false;
        // Removing the callback keeps the loop from posting to a detached view; the circle list is
        // left as it is.
        removeCallbacks(spawn);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = System.currentTimeMillis();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        Iterator<Long> iterator = circles.iterator();
        while (iterator.hasNext()) {
            // A circle 1200 ms old gives fraction 0.5, radius 20 + 280 × 0.5 = 160 and alpha
            // (int)(255 × 0.5 × 0.6) = 76.
            float fraction = (now - iterator.next()) / (float) GROW_MS;
            if (fraction >= 1f) {
                iterator.remove();
                continue;
            }
            paint.setAlpha((int) (255 * (1f - fraction) * 0.6f));
            canvas.drawCircle(cx, cy, minRadius + (maxRadius - minRadius) * fraction, paint);
        }
    }
}
