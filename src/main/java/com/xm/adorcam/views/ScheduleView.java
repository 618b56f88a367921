/*
 * Draws a weekly grid and lets the user highlight one cell by touch. The grid has seven day
 * columns and six four‑hour rows, with time labels on the left and weekday labels on top. initView
 * fixes the table's top‑left origin and the current day and time. onMeasure turns the exact view
 * size into cell width and height, and onDraw paints in a fixed order: grid, touched cell, then
 * current‑time marker. onTouchEvent stores the touch point and cell and redraws; a delayed message
 * on the main looper clears the highlight about one second after a press unless the finger moves
 * or lifts first.
 */
package com.xm.adorcam.views;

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

import com.xm.adorcam.R;
import com.xm.adorcam.utils.AVList;
import com.xm.adorcam.utils.ScreenUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Needs an exact width and height from its parent; with other measure modes the stored size is not
 * updated, and it starts at zero.
 */
public class ScheduleView extends View {
    private static final String TAG = ScheduleView.class.getSimpleName();
    /**
     * Message codes for the handler; only ACTION_DOWN_MESSAGE is acted on.
     */
    private static final int ACTION_DOWN_MESSAGE = 0x03E9;
    private static final int ACTION_MOVE_MESSAGE = 0x0002;
    private static final int ACTION_UP_MESSAGE = 0x0003;
    private static final int MESSAGE_DELAYED_TIME = 1000;

    /**
     * Eight labels for the eight vertical borders of seven columns; the last is blank so the right
     * border gets no day name.
     */
    private static final String[] mWeekArr = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "  "};
    /**
     * Seven labels, one on each of the seven horizontal lines that bound six rows, so each row
     * spans four hours.
     */
    private static final String[] mTimeArr = {"00:00", "04:00", "08:00", "12:00", "16:00", "20:00", "23:59"};

    private static final int ROW_NUM = 6;  // 时间表格总行数
    private static final int COLUMN_NUM = 7;  // 时间表格总列数
    private static final int TABLE_SCALE_SIZE = 14;  // 刻度的内容长度
    private static final int TABLE_RIGHT_MARGIN = 6;  // 表格的右边距

    /**
     * Set only in onMeasure, and only when the matching measure spec mode is EXACTLY.
     */
    private int mWidth;  // View On width
    private int mHeight;  // View On height

    private int mTableWidth;   // 时间表格的内容宽度,即有边框的宽度
    private int mTableHeight;  // 时间表格的内容高度,即有边框的高度

    private float mSingleColumn;  // 每列的宽度内容
    private float mSingleRow;  // 每行的宽度内容

    private Paint mLinePaint;  // Column and Row 线的Paint
    private Paint mTimePaint;  // 表格内文字的Paint
    private Paint mPiecePaint;  // 模式选择的Paint
    private Paint mSelectPaint;

    private Path mPath;

    /**
     * Table origin in pixels, fixed in initView; every grid, touch and marker coordinate is an
     * offset from these.
     */
    private float mTableStartY;   // table start y
    private float mTableStartX;   // table start x

    private Handler mHandler;

    private float mDownStartX;
    @SuppressWarnings("FieldCanBeLocal")
    private float mDownStartY;

    /**
     * Last touch point inside the table, used by canvasSelectTable to pick the cell to fill.
     */
    private float mTouchX;
    private float mTouchY;

    private long mStartTime;

    private boolean isRefreshTable;

    /**
     * Cell drawn on the last pass, so onTouchEvent can skip redrawing when the touch stays in the
     * same cell.
     */
    private int mNumX = -1;
    private int mNumY = -1;

    private boolean isOnTouch = false;

    /**
     * Read once at construction, so the time marker stays at that moment until a new view is made.
     */
    private float mCurrentHour;
    private float mCurrentMin;
    private int mCurrentWeek = -1;

    private OnTouchClickListener mListener;

    /**
     * Runs on the main looper; on ACTION_DOWN_MESSAGE it clears the touch flag and redraws, which
     * removes the highlighted cell.
     */
    private class MyHandler extends Handler {
        private WeakReference<View> mWeakReference;

        private MyHandler(View view, Looper looper) {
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

            // MOVE and UP codes are never posted by onTouchEvent, so only the press timeout
            // reaches real work.
            switch (msg.what) {
                case ACTION_DOWN_MESSAGE:
                    setOnTouch(false);
                    invalidate();
                    Log.d(TAG, "ACTION_DOWN_MESSAGE");
                    break;

                case ACTION_MOVE_MESSAGE:
                    break;

                case ACTION_UP_MESSAGE:
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * Delegates to the two‑argument constructor so both creation paths run initView.
     */
    public ScheduleView(Context context) {
        this(context, null);
    }

    public void setOnTouchClickListener(OnTouchClickListener listener) {
        this.mListener = listener;
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Fixes the table origin from text metrics. This must come before the first onMeasure, which
     * subtracts the origin from the view size.
     */
    private void initView() {
        mHandler = new MyHandler(this, Looper.getMainLooper());
        mCurrentWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        mCurrentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        mCurrentMin = Calendar.getInstance().get(Calendar.MINUTE);
        Log.d(TAG, "mCurrentWeek = " + mCurrentWeek + ", mCurrentHour = " + mCurrentHour + ", mCurrentMin = " + mCurrentMin);

        //线
        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(getResources().getColor(R.color.color_user_menu_email));
        mLinePaint.setStrokeWidth(2);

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

        // Width of the widest time label, so the left margin always fits the "23:59" text after
        // the fixed 100 px gap.
        float startX = mTimePaint.measureText(mTimeArr[mTimeArr.length - 1]);

        mTableStartX = 100.0f + startX;

        Paint.FontMetrics fontMetrics = mTimePaint.getFontMetrics();
        // Full text height; half of it is added to the top offset so the "00:00" label, centred on
        // the first line, is not clipped.
        float startY = fontMetrics.bottom - fontMetrics.top;
        mTableStartY = 100.0f + startY / 2;
        mTouchX = mTableStartX;
        mTouchY = mTableStartY;
        mPath = new Path();
    }

    /**
     * Splits the width left after the margin into seven columns and the height into six rows. For
     * example, a 1080 px width with mTableStartX 160 gives 1080−160−6 = 914 px, or about 130.6 px
     * per column.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = MeasureSpec.getSize(widthMeasureSpec);
            mTableWidth = (int) (mWidth - mTableStartX - TABLE_RIGHT_MARGIN);
            mSingleColumn = mTableWidth / (COLUMN_NUM + 0.0f);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = MeasureSpec.getSize(heightMeasureSpec);
            Paint.FontMetrics fontMetrics = mTimePaint.getFontMetrics();
            float height = fontMetrics.bottom - fontMetrics.top;
            // Half a text height is kept below the table so the "23:59" label, centred on the
            // bottom line, stays inside the view.
            mTableHeight = (int) (mHeight - mTableStartY - height / 2);
            mSingleRow = mTableHeight / (ROW_NUM + 0.0f);
        }

        // 保存测量宽度和测量高度
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Order matters: the touched cell is filled over the grid lines, and the time marker is drawn
     * last so it stays on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvasTimeTable(canvas);
        canvasSelectTable(canvas);
        canvasTimeSelectLine(canvas);
        canvasModeTimeTable(canvas);
    }

    /**
     * 画时间表格(时间刻度、星期及表格线)
     *
     * @param canvas canvas
     */
    private void canvasTimeTable(Canvas canvas) {
        String timeStr = mTimeArr[0];
        // Centres the time labels in the left margin, using the width of "00:00" for all of them.
        float vertivalTextStartX = mTableStartX / 2 - mTimePaint.measureText(timeStr) / 2;
        Paint.FontMetrics fontMetrics = mTimePaint.getFontMetrics();
        float textHeight = fontMetrics.bottom - fontMetrics.top;

        float textTop = Math.abs(fontMetrics.top);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // 画横刻度
        for (int i = 0; i < mTimeArr.length; i++) {
            // 画刻度
            canvas.drawLine(mTableStartX, mTableStartY + i * mSingleRow, mTableStartX + mTableWidth, mTableStartY + i * mSingleRow, mLinePaint);
            // Adding the text ascent and subtracting half the text height puts the label's
            // vertical centre on the line i.
            canvas.drawText(mTimeArr[i], vertivalTextStartX, mTableStartY - textHeight / 2 + textTop + mSingleRow * i, mTimePaint);
            // 画刻度点
            float scaleStartY = mTableStartY + mSingleRow / 2 + mSingleRow * i;
            // Half‑row ticks appear only between lines, so six ticks for six rows; the seventh
            // line has none.
            if (i < ROW_NUM) {
                canvas.drawLine(mTableStartX, scaleStartY, mTableStartX + TABLE_SCALE_SIZE, scaleStartY, mLinePaint);
            }
        }

        // Draws the eight column borders and the day name centred in each column.
        for (int i = 0; i < mWeekArr.length; i++) {
            String strWeek = mWeekArr[i];
            float textStartX = mTimePaint.measureText(strWeek);
            float horizontalStartX = mSingleColumn / 2 - textStartX / 2;
            // Outer borders are solid and inner ones dashed. Because the last iteration clears the
            // dash effect, the horizontal lines drawn first in the next pass are solid.
            if (i == 0 || i == mWeekArr.length - 1) {
                mLinePaint.setPathEffect(null);
                // 画竖刻度
                canvas.drawLine(mTableStartX + mSingleColumn * i, mTableStartY, mTableStartX + mSingleColumn * i, mTableStartY + mSingleRow * ROW_NUM, mLinePaint);
            } else {
                mLinePaint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
                // 画竖刻度
                canvas.drawLine(mTableStartX + mSingleColumn * i, mTableStartY, mTableStartX + mSingleColumn * i, mTableStartY + mSingleRow * ROW_NUM, mLinePaint);
            }
            // 显示星期,当天加粗高亮
            if (getCurrentWeekToStr(mCurrentWeek, strWeek)) {
                // Bold and colour stay set on the shared paint. The blank last label never matches
                // a day, so the loop always ends with the plain style that canvasSelectTable then
                // uses.
                mTimePaint.setFakeBoldText(true);
                mTimePaint.setColor(getResources().getColor(R.color.color_user_menu_blue));
                canvas.drawText(strWeek, horizontalStartX + mTableStartX + mSingleColumn * i, mTableStartY / 2 - textHeight / 2 + textTop, mTimePaint);
            } else {
                mTimePaint.setFakeBoldText(false);
                mTimePaint.setColor(getResources().getColor(R.color.color_user_menu_email));
                canvas.drawText(strWeek, horizontalStartX + mTableStartX + mSingleColumn * i, mTableStartY / 2 - textHeight / 2 + textTop, mTimePaint);
            }
        }
    }

    /**
     * Draws a dot in today's column at the current time of day, a line across the table at that
     * height, and a left‑pointing triangle at the left border.
     */
    private void canvasTimeSelectLine(Canvas canvas) {
        //画时间线
        float startX = mTableStartX - 1;
        int lineX = (int) (startX);

        // Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7. Multiplying by the column width and
        // subtracting half a column gives the centre of column week−1: Wednesday (4) with 100 px
        // columns gives 350 px, the middle of the fourth column.
        float circleX = mCurrentWeek * mSingleColumn - mSingleColumn / 2;
        float circleY = mCurrentHour * 60 + mCurrentMin;

        // Minutes since midnight as a share of the 1440‑minute day scale the table height. At
        // 12:00, 720/1440 = 0.5 puts the marker halfway down.
        float tableHeight = mTableHeight * (circleY / 1440);
        float finalCircleY = mTableStartY + tableHeight;

        canvas.drawCircle(circleX + mTableStartX, finalCircleY, 8, mSelectPaint);

        canvas.drawLine(lineX, finalCircleY, mTableStartX + mTableWidth, finalCircleY, mSelectPaint);

        // The triangle's tip sits 12 px left of the line start and its base spans 24 px
        // vertically.
        mPath.moveTo(lineX - 12, finalCircleY);
        mPath.lineTo(lineX, finalCircleY - 12);
        mPath.lineTo(lineX, finalCircleY + 12);
        mPath.close();

        canvas.drawPath(mPath, mSelectPaint);
        // The shared path is reset after each use so the next frame does not add a second
        // triangle.
        mPath.reset();
    }

    /**
     * Only draws while a press is active. The cell indices come from integer division of the
     * offset from the table origin by the cell size.
     */
    private void canvasSelectTable(Canvas canvas) {
        if (!isOnTouch()) {
            return;
        }
        int numX = (int) ((mTouchX - mTableStartX) / mSingleColumn);
        int numY = (int) ((mTouchY - mTableStartY) / mSingleRow);
        // Writes the column,row indices 200 px above the finger.
        canvas.drawText(numX + "," + numY, mTouchX, mTouchY - 200, mTimePaint);
        // The 1 px inset on each side keeps the fill inside the grid lines.
        canvas.drawRect((numX * mSingleColumn + mTableStartX + 1), (numY * mSingleRow + mTableStartY + 1),
                ((numX + 1) * mSingleColumn + mTableStartX - 1), ((numY + 1) * mSingleRow + mTableStartY - 1), mPiecePaint);
        mNumX = numX;
        mNumY = numY;
    }

    /**
     * 画出当前时间的时间表格
     *
     * @param canvas canvas
     */
    private void canvasModeTimeTable(Canvas canvas) {
        // Only consumes the flag that setModeTimeTable raised; nothing is drawn here.
        if (!getRefreshTable()) {
            return;
        }
        setRefreshTable(false);
    }

    /**
     * Only logs and returns false.
     */
    @Override
    public boolean performClick() {
        Log.d(TAG, "performClick");
        return false;
    }

    /**
     * Consumes every event. A touch outside the table on either axis clears the highlight without
     * running the action switch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        int numX;
        int numY;

        if (touchX <= mTableStartX || touchX >= (mTableStartX + mTableWidth)) {
            setOnTouch(false);
            invalidate();
            return true;
        }

        // X is saved before the Y check, so a touch rejected for its Y still moves the stored X.
        mTouchX = touchX;

        if (touchY <= mTableStartY || touchY >= (mTableStartY + mTableHeight)) {
            setOnTouch(false);
            invalidate();
            return true;
        }

        mTouchY = touchY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownStartX = event.getX();
                mDownStartY = event.getY();
                mStartTime = System.currentTimeMillis();
                setOnTouch(true);
                invalidate();
                // Starts the one‑second timeout that clears the highlight if the finger neither
                // moves nor lifts.
                mHandler.sendEmptyMessageDelayed(ACTION_DOWN_MESSAGE, MESSAGE_DELAYED_TIME);
                break;

            case MotionEvent.ACTION_MOVE:
                float moveMoveX = Math.abs(mDownStartX - event.getX());
                float moveMoveY = Math.abs(mDownStartY - event.getY());
                // Motion of under 2 px on both axes from the press point counts as still; it
                // returns early and leaves the timeout running.
                if (moveMoveX < 2 && moveMoveY < 2) {
                    return true;
                }

                if (!isOnTouch()) {
                    return true;
                }

                // Real movement during an active press cancels the timeout, so the highlight
                // follows the finger instead of vanishing.
                mHandler.removeMessages(ACTION_DOWN_MESSAGE);
                break;

            case MotionEvent.ACTION_UP:
                // Lifting clears the highlight, cancels the timeout and notifies the listener; a
                // tap ends here.
                setOnTouch(false);
                invalidate();
                mHandler.removeMessages(ACTION_DOWN_MESSAGE);
                if (mListener != null) {
                    mListener.onTouchClick();
                }
                break;

            default:
                break;
        }

        // Same cell arithmetic as canvasSelectTable, repeated here to tell whether the finger has
        // crossed into another cell.
        numX = (int) ((mTouchX - mTableStartX) / mSingleColumn);
        numY = (int) ((mTouchY - mTableStartY) / mSingleRow);

        // Redraws only on a cell change, since the early branches have already invalidated when
        // needed.
        if (numX != mNumX || numY != mNumY) {
            invalidate();
        }
        return true;
    }

    /**
     * Expects week in 1..7 as Calendar returns it. Index 7, the blank label, can never match.
     */
    private boolean getCurrentWeekToStr(int week, String strWeek) {
        if (strWeek.equals(mWeekArr[week - 1])) {
            return true;
        } else {
            return false;
        }
    }

    private void setOnTouch(boolean isOnTouch) {
        this.isOnTouch = isOnTouch;
    }

    public interface OnTouchClickListener {
        void onTouchClick();
    }

    private boolean isOnTouch() {
        return this.isOnTouch;
    }

    private void setRefreshTable(boolean isRefreshTable) {
        this.isRefreshTable = isRefreshTable;
    }

    private boolean getRefreshTable() {
        return this.isRefreshTable;
    }

    private ArrayList<Piece> mPieceList;

    /**
     * Null or empty lists are ignored. Otherwise the list is stored, the refresh flag is raised
     * and a redraw is requested.
     */
    private void setModeTimeTable(ArrayList<Piece> pieceList) {
        if (pieceList == null || pieceList.size() == 0) {
            return;
        }
        setRefreshTable(true);
        mPieceList = pieceList;
        invalidate();
    }

    AVList<Piece> pieceList = new AVList<>();

    /**
     * Holds a day number and a start and end minute.
     */
    class Piece {
        private int week;
        private int startMinute;
        private int endMinute;

        public int getWeek() {
            return week;
        }

        public void setWeek(int week) {
            this.week = week;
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
}
