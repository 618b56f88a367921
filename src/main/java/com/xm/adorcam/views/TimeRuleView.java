package com.xm.adorcam.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.xm.adorcam.R;
import com.xm.adorcam.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The timeline of one day's SD-card recordings (times are seconds of the day, 0 to 86399). The
 * time under the centre line is the current time; dragging moves it, two fingers zoom. The zoom
 * (scale) runs from 0, the whole day across the view, to MAX_SCALE, ten minutes across.
 * Recordings are drawn as bars coloured by their type (4, 2, anything else).
 */
public class TimeRuleView extends View {
    private static final int MAX_TIME = 24 * 3600 - 1;
    private static final float MAX_SCALE = 15f;
    private static final float DAY_SECONDS = 24 * 3600f;
    private static final float MIN_VISIBLE_SECONDS = 600f;
    private static final int[] TICK_STEPS = {60, 300, 600, 1800, 3600, 7200, 10800, 21600};

    /**
     * One recording: its start and end (seconds of the day), its file, and its type.
     */
    public static class TimePart {
        public int startTime;
        public int endTime;
        public String file;
        public int type;
    }

    public interface OnTimeChangedListener {
        /** While dragging: the time now under the centre line, as HH:mm:ss. */
        void timeChangeAction(String time);

        /** After a pinch: the new scale, 0 to MAX_SCALE. */
        void timeChangeScale(float value);

        /** A finger went down on the ruler. */
        void timeChangeDown();

        /** The finger left: the time under the centre line, and the index of the recording there, or -1. */
        void timeChangeOver(String time, int index);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint partPaint = new Paint();
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final int minTickGap;
    private final int minLabelGap;

    private volatile int currentTime;
    private volatile float scale;
    private List<TimePart> recordList = new ArrayList<>();
    private OnTimeChangedListener listener;
    private float lastX;
    private float dragRemainder;

    public TimeRuleView(Context context) {
        this(context, null);
    }

    public TimeRuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(ContextCompat.getColor(context, R.color.color_9d9d9d));
        linePaint.setStrokeWidth(ScreenUtil.dp2px(context, 1));
        textPaint.setColor(ContextCompat.getColor(context, R.color.color_title_text_black));
        textPaint.setTextSize(ScreenUtil.dp2px(context, 10));
        textPaint.setTextAlign(Paint.Align.CENTER);
        cursorPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        cursorPaint.setStrokeWidth(ScreenUtil.dp2px(context, 2));
        minTickGap = ScreenUtil.dp2px(context, 8);
        minLabelGap = ScreenUtil.dp2px(context, 60);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // A zoom factor f shows 1/f of the seconds shown before.
                float change = (float) (MAX_SCALE * Math.log(detector.getScaleFactor())
                        / Math.log(DAY_SECONDS / MIN_VISIBLE_SECONDS));
                setScaleInvalidate(scale + change);
                if (listener != null) {
                    listener.timeChangeScale(scale);
                }
                return true;
            }
        });
    }

    public static String formatTimeHHmmss(int time) {
        return String.format(Locale.US, "%02d:%02d:%02d", time / 3600, time % 3600 / 60, time % 60);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Safe from any thread.
     */
    public void setCurrentTime(int time) {
        currentTime = Math.max(0, Math.min(time, MAX_TIME));
        postInvalidate();
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setScaleInvalidate(float value) {
        scale = Math.max(0f, Math.min(value, MAX_SCALE));
        postInvalidate();
    }

    public void setRecordList(List<TimePart> list) {
        recordList = list == null ? new ArrayList<TimePart>() : new ArrayList<>(list);
        postInvalidate();
    }

    /**
     * The index in the record list of the recording that holds time, or -1.
     */
    private int indexOf(int time) {
        for (int i = 0; i < recordList.size(); i++) {
            TimePart part = recordList.get(i);
            if (time >= part.startTime && time <= part.endTime) {
                return i;
            }
        }
        return -1;
    }

    private float pixelsPerSecond() {
        double visible = DAY_SECONDS * Math.pow(MIN_VISIBLE_SECONDS / DAY_SECONDS, scale / MAX_SCALE);
        return (float) (Math.max(getWidth(), 1) / visible);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                dragRemainder = 0;
                if (listener != null) {
                    listener.timeChangeDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    // Moving the ruler right shows earlier times under the centre line.
                    float seconds = (lastX - event.getX()) / pixelsPerSecond() + dragRemainder;
                    int whole = (int) seconds;
                    dragRemainder = seconds - whole;
                    setCurrentTime(currentTime + whole);
                    if (listener != null) {
                        listener.timeChangeAction(formatTimeHHmmss(currentTime));
                    }
                }
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays down goes on dragging from where it is.
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stay);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.timeChangeOver(formatTimeHHmmss(currentTime), indexOf(currentTime));
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float pps = pixelsPerSecond();
        int time = currentTime;
        float centerX = width / 2f;
        float firstTime = time - centerX / pps;
        float lastTime = time + centerX / pps;

        // Recordings, in the lower half.
        for (TimePart part : recordList) {
            if (part.endTime < firstTime || part.startTime > lastTime) {
                continue;
            }
            partPaint.setColor(ContextCompat.getColor(getContext(), part.type == 4 ? R.color.error_color
                    : part.type == 2 ? R.color.warn_color : R.color.colorPrimary));
            float left = centerX + (part.startTime - time) * pps;
            float right = centerX + (part.endTime - time) * pps;
            canvas.drawRect(left, height / 2f, Math.max(right, left + 1), height, partPaint);
        }

        // Ticks along the top, with HH:mm labels where they fit.
        int tickStep = TICK_STEPS[TICK_STEPS.length - 1];
        for (int step : TICK_STEPS) {
            if (step * pps >= minTickGap) {
                tickStep = step;
                break;
            }
        }
        int labelStep = TICK_STEPS[TICK_STEPS.length - 1];
        for (int step : TICK_STEPS) {
            if (step % tickStep == 0 && step * pps >= minLabelGap) {
                labelStep = step;
                break;
            }
        }
        canvas.drawLine(0, 0, width, 0, linePaint);
        float tickHeight = height / 6f;
        for (int t = Math.max(0, (int) (firstTime / tickStep) * tickStep); t <= Math.min(lastTime, DAY_SECONDS); t += tickStep) {
            float x = centerX + (t - time) * pps;
            boolean labelled = t % labelStep == 0;
            canvas.drawLine(x, 0, x, labelled ? tickHeight * 2 : tickHeight, linePaint);
            if (labelled) {
                String label = String.format(Locale.US, "%02d:%02d", t / 3600, t % 3600 / 60);
                canvas.drawText(label, x, tickHeight * 2 + textPaint.getTextSize(), textPaint);
            }
        }

        // The current time.
        canvas.drawLine(centerX, 0, centerX, height, cursorPaint);
    }
}
