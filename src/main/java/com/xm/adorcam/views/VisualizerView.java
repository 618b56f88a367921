/*
 * Draws a row of vertical bars whose lengths come from mData, where each value is a level from 0
 * to MAX_LEVEL − 1. mData is filled from one of two places: a background loop started by
 * startRandom writes random levels every 150ms, and the Visualizer FFT callback turns spectrum
 * magnitudes into levels that rise at once and fall one step per capture. onLayout sizes mData to
 * one entry per 10px of width, which must happen before either source or onDraw can use it. Both
 * sources call postInvalidate, so redraws happen on the UI thread.
 */
package com.xm.adorcam.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.xm.adorcam.R;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.sdk.log.XMLog;

import java.util.Random;

/**
 * 描述：音频频谱
 */
public class VisualizerView extends View implements Visualizer.OnDataCaptureListener {
    private static final int DN_W = 470;
    private static final int DN_H = 180;
    private static final int DN_SW = 5;
    private static final int DN_SL = 15;
    private int hgap = 0;
    private int vgap = 0;
    private int levelStep = 0;
    float xRatio;
    float yRatio;
    private float strokeWidth = 0;
    private float strokeLength = 0;
    protected static final int MAX_LEVEL = 5;
    protected static final int CYLINDER_NUM = 25;
    /**
     * Written by the background loop or the capture callback and read by onDraw; onLayout replaces
     * it with a new zero-filled array.
     */
    protected byte[] mData;
    protected Visualizer mVisualizer = null;   //频谱显示器
    protected Paint mPaint = null;             //用来画柱状
    float viewWidth, viewHeight;
    boolean mDataEn = true;
    String T = "宽高度";

    public VisualizerView(Context context) {
        super(context);
        initView();
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initView();
    }

    private void initView() {

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        //柱状颜色
        mPaint.setColor(this.getResources().getColor(R.color.colorAccent));
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = right - left;
        viewHeight = bottom - top;
        //初始化频谱数组(全零)
        mData = new byte[(int) (viewWidth / 10)];
        // These scale the DN_W × DN_H reference size to the actual view size.
        xRatio = viewWidth / DN_W;
        yRatio = viewHeight / DN_H;
        strokeWidth = yRatio * DN_SW;
        strokeLength = xRatio * DN_SL;
        this.hgap = (int) ((viewWidth - strokeLength * CYLINDER_NUM) / (CYLINDER_NUM + 1));
        this.vgap = (int) (viewHeight / 7);
        //初始化画笔
        mPaint.setStrokeWidth(5f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // One bar per 10px, the same count onLayout used to size mData, so mData[i] stays in
        // range.
        int rectNum = (int) (viewWidth / 10);
        float rx = 0f;
        for (int i = 0; i < rectNum; i++) {
            float yr = 0f;
            // Level 0 gives the shortest bar and level 4 a full-height bar. Example: viewHeight
            // 100 and level 1 give yr 0.3, so the line runs from 30 to 70.
            int v = mData[i] % MAX_LEVEL;
            switch (v) {
                case 0:
                    yr = 0.4f;
                    break;
                case 1:
                    yr = 0.3f;
                    break;
                case 2:
                    yr = 0.2f;
                    break;
                case 3:
                    yr = 0.1f;
                    break;
                case 4:
                    yr = 0.0f;
                    break;
                default:
                    yr = 0.0f;
                    break;
            }
            canvas.drawLine(rx + 5, viewHeight * yr, rx + 5, viewHeight * (1f - yr), mPaint);
            rx += viewWidth / rectNum;
        }
    }

    public void startRandom() {
        // Must be set before the loop starts, or run() would exit at once.
        m_EnableThread = true;
        ThreadPoolUtils.execute(m_Runnable = new MyRunnable());
    }

    Runnable m_Runnable;

    class MyRunnable implements Runnable {

        @Override
        public void run() {
            Random random = new Random();
            // m_EnableThread is volatile, so stopRandom's write is seen here; the loop ends after
            // at most one more 150ms sleep.
            while (m_EnableThread) {
                if (mData != null) {
                    for (int i = 0; i < mData.length; i++) {
                        mData[i] = (byte) random.nextInt(MAX_LEVEL);
                    }
                    postInvalidate();
                }
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            XMLog.log(2, "随机退出");
        }
    }

    volatile boolean m_EnableThread;

    public void stopRandom() {
        m_EnableThread = false;
    }

    /**
     * 设置Visualizer
     */
    public void setVisualizer(Visualizer visualizer) {
        // Passing null disables and releases the previously held Visualizer.
        if (null != visualizer) {
            //未使能时才能设置采集大小
            if (!visualizer.getEnabled()) {
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            }
            // Each level covers 25 magnitude units, so magnitudes 0–24 give level 0 and anything
            // from 100 up gives level 4.
            levelStep = 25;
            //注册数据信号监听类
            visualizer.setDataCaptureListener(
                    VisualizerView.this,
                    Visualizer.getMaxCaptureRate() / 2,
                    false,
                    true);
        } else {
            if (null != mVisualizer) {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
            }
        }
        mVisualizer = visualizer;
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

    }


    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                 int samplingRate) {
        byte[] model = new byte[bytes.length / 2 + 1];
        if (mDataEn) {
            // In the Visualizer FFT layout, bytes[1] is the real part at the Nyquist frequency,
            // and each later pair (real, imaginary) is one frequency bin; hypot gives that bin's
            // magnitude, capped at Byte.MAX_VALUE.
            model[0] = (byte) Math.abs(bytes[1]);
            for (int i = 2, j = 1; i < bytes.length; ) {
                model[j] = (byte) Math.min(Math.hypot(bytes[i], bytes[i + 1]), Byte.MAX_VALUE);
                i += 2;
                j++;
            }
        } else {
            for (int i = 0; i < CYLINDER_NUM; i++) {
                model[i] = 0;
            }
        }

        byte[] data = mData;
        if (data == null) {
            return;
        }
        for (int i = 0; i < Math.min(CYLINDER_NUM, data.length); i++) {
            // Column i reads bin CYLINDER_NUM − i, so the lowest bins end up on the right.
            // Example: a magnitude of 60 gives 60 / 25 = 2, and 127 gives 5, which is capped to 4.
            byte magnitude = (byte) Math.min(Math.abs(model[CYLINDER_NUM - i]) / levelStep, MAX_LEVEL - 1);
            // A higher level is shown at once; otherwise the bar drops by one level per capture
            // until it reaches 0.
            if (magnitude > data[i]) {
                data[i] = magnitude;
            }
            else if (data[i] > 0) {
                data[i]--;
            }
        }
        postInvalidate();
    }
}
