/*
 * Draws a weekly schedule grid and lets the user highlight one cell by touch. Seven day columns
 * are headed by weekday labels, and six 4-hour rows are labelled from 00:00 to 23:59. A green dot,
 * line and arrow mark the time of day read once at construction. onMeasure derives the table and
 * cell sizes from exact measure specs, and onDraw renders the grid, the touched cell and the time
 * marker in that order. onTouchEvent keeps the touch point and the isOnTouch flag up to date. A
 * main-looper handler clears the highlight one second after a press unless a move cancels it, and
 * the listener fires on release inside the table.
 */
package com.xm.halo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.xm.halo.R;
import com.xm.halo.utils.AVList;
import com.xm.halo.utils.ScreenUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleView extends View {

    private static final String TAG = ScheduleView.class.getSimpleName();

    // 7列。
    private static final int COLUMN_NUM = 7;
    //  6行。
    private static final int ROW_NUM = 6;
    // 线段距离表格右侧距离。
    private static final int TABLE_RIGHT_MARGIN = 6;
    // 刻度尺刻度占据的长度。
    private static final int TABLE_SCALE_SIZE = 14;

    // 文字部分，星期几依次排序。
    private static final String[] mWeekArr = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "  "};

    // 文字部分，开始和结束时间
    private static final String[] mTimeArr = {"00:00", "04:00", "08:00", "12:00", "16:00", "20:00", "23:59"};

    //view宽高
    private int mWidth, mHeight;
    // 以表格的维度新建画笔
    private Paint mLinePaint;
    // 时间文字画笔。
    private Paint mTimePaint;

    //当前时间属于星期几，减一后对应mWeekArr的位置。
    private int mCurrentWeek = -1;
    // 选择画笔。
    private Paint mSelectPaint;
    // 选中格子的背景画笔。
    private Paint mPiecePaint;
    // 当前时间点，小时。
    private float mCurrentHour;
    // 当前时间点，分钟。
    private float mCurrentMin;
    // 表格整体宽高
    private int mTableWidth, mTableHeight;
    // 时间表格开始点的X、Y坐标。
    private float mTableStartX, mTableStartY;
    // 时间表格单个格子的高和宽。
    private float mSingleRow, mSingleColumn;
    // 当前触摸点：X坐标，Y坐标。
    private float mTouchX, mTouchY;
    //辅助画等腰三角形。
    private Path mPath;
    // 记录第一次按下时的坐标。
    private float mDownStartX, mDownStartY;
    // 记录第一次按下时的系统时间。
    private long mStartTime;
    // 当前选择的点。
    private int mNumX = -1, mNumY = -1;
    //处理按下超时的handler。
    private Handler mHandler;
    /**
     * Message code posted on ACTION_DOWN; when MyHandler receives it, the touch highlight is
     * cleared.
     */
    private static final int ACTION_DOWN_MESSAGE = 1001;
    // 延迟，1s。
    private static final int MESSAGE_DELAYED_TIME = 1000;
    private static final int ACTION_MOVE_MESSAGE = 2;
    private static final int ACTION_UP_MESSAGE = 3;
    // 是否处于触摸状态。
    private boolean isOnTouch = false;
    // 需要刷新表格的标志位。
    private boolean isRefreshTable;
    //回调接口。
    private OnTouchClickListener mListener;
    // 保存已选择的时间段的集合。
    private ArrayList<Piece> mPieceList;

    AVList<Piece> pieceList = new AVList<>();

    /**
     * The listener is only called from the ACTION_UP branch, which runs only when the release
     * point lies strictly inside the table.
     */
    public void setOnTouchClickListener(OnTouchClickListener listener) {
        mListener = listener;
    }

    public ScheduleView(Context context) {
        this(context, null);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    /**
     * Day and time are read once here, so the marker shows the moment the view was built and does
     * not move afterwards; the table origin is also derived here from text metrics.
     */
    private void initView() {
        //handler，运行在主线程，处理按下超时事件。
        mHandler = new MyHandler(this, Looper.getMainLooper());
        // 获取当前是星期几。
        mCurrentWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // 当前小时。
        mCurrentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // 当前分钟。
        mCurrentMin = Calendar.getInstance().get(Calendar.MINUTE);
        Log.d(TAG, "mCurrentWeek = " + mCurrentWeek + ", mCurrentHour = " + mCurrentHour + ", mCurrentMin = " + mCurrentMin);
        // 表格画笔
        mLinePaint = new Paint(); // 抗锯齿
        mLinePaint.setAntiAlias(true);
        // 画笔样式
        mLinePaint.setStyle(Paint.Style.STROKE);
        // 颜色
        mLinePaint.setColor(getResources().getColor(R.color.color_user_menu_email));
        // 宽度
        mLinePaint.setStrokeWidth(2);
        // 字体画笔
        mTimePaint = new Paint();
        mTimePaint.setAntiAlias(true);
        mTimePaint.setColor(getResources().getColor(R.color.color_user_menu_email));
        mTimePaint.setTextSize(ScreenUtil.dp2px(getContext(), 10));
        mSelectPaint = new Paint();
        mSelectPaint.setAntiAlias(true);
        mSelectPaint.setColor(getResources().getColor(R.color.color_item_text_green));
        mSelectPaint.setStrokeWidth(3);

        mPiecePaint = new Paint();
        mPiecePaint.setAntiAlias(true);
        mPiecePaint.setColor(getResources().getColor(R.color.color_9d9d9d));
        // 可能存在的问题，如果时间格式变长。
        mTableStartX = mTimePaint.measureText(mTimeArr[mTimeArr.length - 1]) + 100;
        Paint.FontMetrics fontMetrics = mTimePaint.getFontMetrics();

        // The top offset is half a text height plus 100 px, so the "00:00" label centred on the
        // first line fits, and the weekday labels drawn at mTableStartY / 2 sit above the grid.
        mTableStartY = (fontMetrics.bottom - fontMetrics.top) / 2 + 100;

        // 把x的坐标赋值给手指点。
        mTouchX = mTableStartX;
        // Starting the touch point at the table origin makes any early cell computation yield cell
        // 0,0 rather than a negative index.
        mTouchY = mTableStartY;

        // One Path is reused for the arrow on every frame and reset after drawing.
        mPath = new Path();
    }

    /**
     * 重写测量，确定包裹成的控件大小。
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Width and column size are derived only under EXACTLY; e.g. width 1080 with mTableStartX
        // 200 gives mTableWidth 874 and mSingleColumn about 124.86.
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = MeasureSpec.getSize(widthMeasureSpec);
            // 可能的问题：文字+刻度尺占得距离。
            mTableWidth = (int) (mWidth - mTableStartX - TABLE_RIGHT_MARGIN);

            mSingleColumn = mTableWidth / (float) COLUMN_NUM;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = MeasureSpec.getSize(heightMeasureSpec);
            Paint.FontMetrics fontMetrics = mTimePaint.getFontMetrics();

            // Half a text height is reserved below the table so the "23:59" label, centred on the
            // bottom line, is not clipped.
            mTableHeight = (int) ((float) mHeight - mTableStartY - (fontMetrics.bottom - fontMetrics.top) / 2);

            mSingleRow = mTableHeight / (float) ROW_NUM;
        }

        setMeasuredDimension(mWidth, mHeight);
    }


    /**
     * Draw order matters: the grid goes first, then the touched-cell fill, then the current-time
     * marker, so the marker stays visible on top of a highlighted cell.
     */
    @Override
    public void onDraw(Canvas canvas) {
        /**
         * 一、画普通样式的界面。
         */
        //画时间刻度以及表格。
        canvasTimeTable(canvas);

        // 画选择界面，单个某一个小格上的选择。根据点击情况展示界面，表格画笔。
        canvasSelectTable(canvas);

        // 画当前时间选择的小点，对应时间的线段。
        canvasTimeSelectLine(canvas);

        /**
         * 二、画调整模式下的界面。
         */
        canvasModeTimeTable(canvas);
    }

    /**
     * 画时间刻度以及表格。
     *
     * @param canvas canvas
     */
    private void canvasTimeTable(Canvas canvas) {
        String str = mTimeArr[0];
        // Every time label has the same "HH:MM" shape, so the width of "00:00" is used to centre
        // them all within the left margin.
        float centerx = mTableStartX / 2 - mTimePaint.measureText(str) / 2;

        Paint.FontMetrics fontMetrics = mTimePaint.getFontMetrics();
        // 文字高度，以及文字顶部到基线的距离
        float textH = fontMetrics.bottom - fontMetrics.top;
        // textW is the distance from the top of the text to its baseline; using baseline = y -
        // textH / 2 + textW places a label's vertical centre on y.
        float textW = Math.abs(fontMetrics.top);

        // 关闭硬件加速
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        // 循环画7条刻度尺。
        for (int i = 0; i < mTimeArr.length; i++) {
            canvas.drawLine(mTableStartX, mTableStartY + mSingleRow * i, mTableStartX + mTableWidth, mTableStartY + mSingleRow * i, mLinePaint);

            canvas.drawText(mTimeArr[i], centerx, mTableStartY - textH / 2 + textW + mSingleRow * i, mTimePaint);
            // 每一行中间的短刻度。
            if (i < ROW_NUM) {
                // Only rows 0..5 get a 14 px half-hour-position tick, so no tick is drawn below
                // the last line.
                canvas.drawLine(mTableStartX, mTableStartY + mSingleRow / 2 + mSingleRow * i, mTableStartX + TABLE_SCALE_SIZE, mTableStartY + mSingleRow / 2 + mSingleRow * i, mLinePaint);
            }
        }

        /**
         * 此处的逻辑。
         * 此处绘制刻度尺上方星期文字时，每个居中距离坐标都等于左距离mTableStartX + mSingleColumn / 2
         * 文字居中距离坐标都等于文字长度的1/2，
         * 需要画刻度尺，已知画刻度尺横坐标在7个小单元格之间的边缘线，第一个为起始点第二个为左距离mTableStartX+一个小格mSingleColumn。以此类推。
         * 第一条和最后一条竖线为实线，其余为虚线。
         */
        for (int i = 0; i < mWeekArr.length; i++) {
            // mWeekArr has 8 entries, so this loop draws 8 vertical lines at the 7 column edges
            // plus the right border; the blank last entry puts no label past the table.
            String str2 = mWeekArr[i];
            float textLength = mTimePaint.measureText(str2);
            // This is the offset that centres the label within its own column; the column's left
            // edge is added when drawing.
            float centerx2 = mSingleColumn / 2 - textLength / 2;

            //刻度尺上分割虚线的画法。
            if (i == 0 || i == mWeekArr.length - 1) {
                // mLinePaint is shared, and the last iteration always clears the dash effect, so
                // the next frame's horizontal lines come out solid.
                mLinePaint.setPathEffect(null);
                canvas.drawLine(mTableStartX + mSingleColumn * i, mTableStartY, mTableStartX + mSingleColumn * i,
                        mTableStartY + mSingleRow * ROW_NUM, mLinePaint);
            } else {
                // 用来实现虚线效果的关键处。
                mLinePaint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
                canvas.drawLine(mTableStartX + mSingleColumn * i, mTableStartY, mTableStartX + mSingleColumn
                                * i,
                        mTableStartY + mSingleRow * ROW_NUM, mLinePaint);
            }

            // 星期文字。当前星期为蓝色加粗显示，其余正常显示。
            String s = mWeekArr[i];
            // Colour and boldness are set on every iteration because mTimePaint is shared. The
            // blank last entry never matches a weekday, so the paint always ends in the normal
            // style for the debug text and the next frame's time labels.
            if (getCurrentWeekToStr(mCurrentWeek, s)) {
                mTimePaint.setFakeBoldText(true);
                mTimePaint.setColor(getResources().getColor(R.color.color_user_menu_blue));
                // The weekday row is vertically centred at half of mTableStartY, between the view
                // top and the grid.
                canvas.drawText(s, centerx2 + mTableStartX + mSingleColumn * i, mTableStartY / 2 - textH / 2 + textW,
                        mTimePaint);
            } else {
                mTimePaint.setFakeBoldText(false);
                mTimePaint.setColor(getResources().getColor(R.color.color_user_menu_email));
                canvas.drawText(s, centerx2 + mTableStartX + mSingleColumn * i, mTableStartY / 2 - textH / 2 + textW,
                        mTimePaint);
            }
        }
    }

    // 计算时间线段起始点位置。
    private void canvasTimeSelectLine(Canvas canvas) {
        // 线段X始终与文字结束点最接近。
        int startTimeX = (int) (mTableStartX - 1);

        // Calendar weekdays run from 1 (Sunday) to 7. For Wednesday (4) with a 100 px column, the
        // dot's x is 400 - 50 + mTableStartX, the centre of column index 3.
        float currentWeekX = mCurrentWeek * mSingleColumn;
        // The time of day maps linearly onto the table height; e.g. 12:00 gives 720 / 1440 = 0.5,
        // the line labelled "12:00", and 23:59 lands just above the bottom line.
        float currentWeekY = mTableStartY + mTableHeight * ((mCurrentHour * 60 + mCurrentMin) /
                (float) (24 * 60));

        // 以当前的时间画圆点
        canvas.drawCircle(currentWeekX - mSingleColumn / 2 + mTableStartX, currentWeekY, 8, mSelectPaint);

        //画线
        canvas.drawLine(startTimeX, currentWeekY, mTableStartX + mTableWidth, currentWeekY, mSelectPaint);

        // These three points form a left-pointing 24 px tall triangle whose base sits at the
        // line's left end.
        mPath.moveTo(startTimeX - 12, currentWeekY);
        mPath.lineTo(startTimeX, currentWeekY - 12);
        mPath.lineTo(startTimeX, currentWeekY + 12);

        mPath.close();//闭合
        canvas.drawPath(mPath, mSelectPaint);
        // Without the reset, the next frame would append another triangle to the same path.
        mPath.reset();
    }

    /**
     * 按住、触摸效果展示。
     */
    private void canvasSelectTable(Canvas canvas) {
        // 按下了满足条件的滑动事件，才会给选择区域画上背景色。
        if (!isOnTouch()) {
            // The highlight only shows while a press is active and has not timed out.
            return;
        }
        // 现在触摸的x，y坐标。
        int touchX = (int) ((mTouchX - mTableStartX) / mSingleColumn);
        // Truncation converts a pixel offset into a cell index; e.g. 250 px right of the origin
        // with 100 px columns gives column 2.
        int touchY = (int) ((mTouchY - mTableStartY) / mSingleRow);

        // The cell indices are printed as "x,y" text 200 px above the finger.
        canvas.drawText(touchX + "," + touchY, mTouchX, mTouchY - 200, mTimePaint);

        /**
         * left：矩形左边绘制的像素位置
         * top：矩形上沿绘制的位置（距离顶部的像素偏移）
         * right：矩形绘制的右边沿的位置（距离左边的像素偏移）
         * bottom: 矩形绘制的底边的位置（距离顶部的像素偏移）
         */
        canvas.drawRect(mSingleColumn * touchX + mTableStartX + 1, mSingleRow * touchY + mTableStartY + 1, mSingleColumn * (touchX + 1) + mTableStartX - 1, mSingleRow * (touchY +
                1) + mTableStartY - 1, mPiecePaint);

        // The drawn cell is remembered so onTouchEvent can skip redraws while the finger stays in
        // the same cell.
        mNumX = touchX;
        mNumY = touchY;
    }

    /**
     * 展示另一种模式的时间段
     */
    private void canvasModeTimeTable(Canvas canvas) {
        // 只在需要刷新时处理，处理后清除标志位。
        if (!getRefreshTable()) return;
        // The flag set by setModeTimeTable is consumed here, so each request is handled by one
        // draw.
        setRefreshTable(false);
    }

    /**
     * 点击处理，仅输出日志。
     *
     * @return 返回false.
     */
    @Override
    public boolean performClick() {
        Log.d(TAG, "performClick");
        // Returning false reports that no click action was handled.
        return false;
    }

    /**
     * Every event is consumed (true is always returned), including those outside the table, so
     * this view keeps receiving the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float touchX = event.getX();
        float touchY = event.getY();

        // 至于在刻度尺外的左侧和右侧的情况。
        if (!(touchX > mTableStartX && touchX < mTableStartX + mTableWidth)) {
            // A touch left or right of the table clears the highlight and skips all action
            // handling, so a pending timeout message stays queued.
            setOnTouch(false);
            invalidate();
            return true;
        }
        // 现在至于在有效刻度尺的坐标
        mTouchX = touchX;

        // 以此类推在上下两侧分为两种情况。
        if (!(touchY > mTableStartY && touchY < mTableStartY + mTableHeight)) {
            // mTouchX has already been updated at this point, even though the vertical check may
            // reject the event.
            setOnTouch(false);
            invalidate();
            return true;
        }
        // 至于在刻度尺之内的坐标。
        mTouchY = touchY;

        // 接下来时间的处理逻辑。
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownStartX = event.getX();
                mDownStartY = event.getY();
                mStartTime = System.currentTimeMillis();
                // 按下开始计时。移动、抬起又分别是另一种情况。
                setOnTouch(true);
                invalidate();
                // After one second the handler clears isOnTouch, so a press held without moving
                // loses its highlight.
                mHandler.sendEmptyMessageDelayed(ACTION_DOWN_MESSAGE, 1000);
                break;
            // Movement is measured from the press point, not from the previous move; a move is
            // ignored only when both axes differ by less than 2 px.
            case MotionEvent.ACTION_MOVE:
                // 移动距离小于2像素时不做处理。
                if (Math.abs(mDownStartX - event.getX()) < 2 &&
                        Math.abs(mDownStartY - event.getY()) < 2) {
                    return true;
                }
                // 处理标志位
                if (!isOnTouch()) {
                    // Once the timeout has cleared the state, moves do nothing until the next
                    // press.
                    return true;
                }
                // A real drag cancels the timeout, so the highlight keeps following the finger
                // until release.
                mHandler.removeMessages(ACTION_DOWN_MESSAGE);
                break;
            case MotionEvent.ACTION_UP:
                // 抬起了，状态都需要清除。
                setOnTouch(false);
                invalidate();
                mHandler.removeMessages(ACTION_DOWN_MESSAGE);
                if (mListener != null) {
                    mListener.onTouchClick();
                }
                break;
        }

        // 所在格子变化时才重绘。
        int movePointX = (int) ((mTouchX - mTableStartX) / mSingleColumn);
        int movePointY = (int) ((mTouchY - mTableStartY) / mSingleRow);

        // Redraw only when the computed cell differs from the cell drawn last, e.g. moving within
        // column 2 row 3 causes no new frame.
        if (movePointX != mNumX || movePointY != mNumY) {
            invalidate();
        }
        return true;
    }

    /**
     * 是否是当前星期几字符串。
     *
     * @param week week
     * @param str  str
     * @return 返回
     */
    private boolean getCurrentWeekToStr(int week, String str) {
        // DAY_OF_WEEK 1..7 maps to indices 0..6, e.g. Thursday (5) selects "Thu"; a week outside
        // 1..7 would throw an index exception.
        return str.equals(mWeekArr[week - 1]);
    }

    /**
     * 设置当前处于触摸状态
     *
     * @param isOnTouch 是否处于touch.
     */
    private void setOnTouch(boolean isOnTouch) {
        this.isOnTouch = isOnTouch;
    }

    /**
     * 当前是否是按下状态。
     *
     * @return 返回当前状态。
     */
    private boolean isOnTouch() {
        return isOnTouch;
    }

    /**
     * 展示另一种模式的时间表。
     */
    private void setModeTimeTable(ArrayList<Piece> list) {
        // A null or empty list is ignored, and any previously stored list is kept.
        if (null == list || list.size() == 0) return;
        // 设置标志为，刷新调节时间状态表格。
        setRefreshTable(true);
        // The list reference itself is stored, replacing any earlier one.
        mPieceList = list;
        invalidate();
    }

    /**
     * 设置刷新时间状态表格。
     *
     * @param isRefreshTable 是否刷新
     */
    private void setRefreshTable(boolean isRefreshTable) {
        this.isRefreshTable = isRefreshTable;
    }

    /**
     * 返回是否需要刷新表格。
     *
     * @return 返回刷新标志位。
     */
    private boolean getRefreshTable() {
        return isRefreshTable;
    }

    /**
     * 表格点击监听。
     */
    public interface OnTouchClickListener {

        void onTouchClick();
    }

    /**
     * One selected time span: a weekday and start and end minutes, reached through plain getters
     * and setters.
     */
    class Piece {
        // 星期几。
        private int week;
        // 开始的分钟。
        private int startMinute;
        // 结束的分钟。
        private int endMinute;

        public int getWeek() {
            return week;
        }

        public void setWeek(int tryTime) {
            this.week = tryTime;
        }

        public int getStartMinute() {
            return startMinute;
        }

        public void setStartMinute(int startMinute) {
            this.startMinute = startMinute;
        }

        public int getEndMinute() {
            return endMinute;
        }

        public void setEndMinute(int endMinute) {
            this.endMinute = endMinute;
        }


    }

    /**
     * 处理按下超时的handler，需要弱引用避免泄露
     */
    private class MyHandler extends Handler {

        /**
         * The view is held only weakly, and handleMessage checks it before acting.
         */
        private WeakReference<View> mWeakReference;

        private MyHandler(View view, Looper looper) {
            // Bound to the main looper, so delayed messages run on the UI thread, the same thread
            // as onTouchEvent.
            super(looper);
            mWeakReference = new WeakReference<>(view);
            Log.d(TAG, "MyHandler");
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mWeakReference.get() == null) {
                Log.d(TAG, "return");
                return;
            }
            switch (msg.what) {
                case ACTION_MOVE_MESSAGE:

                    break;
                // Press timeout: the touch state is dropped and the view is redrawn, which removes
                // the cell highlight. The move and up codes are received but do nothing.
                case ACTION_DOWN_MESSAGE:
                    setOnTouch(false);
                    invalidate();
                    Log.d(TAG, "ACTION_DOWN_MESSAGE");
                    break;
                case ACTION_UP_MESSAGE:
                    break;
            }
        }
    }
}
