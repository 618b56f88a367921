/*
 * Turns an EditText into a six-box numeric code entry: the real text is painted fully transparent,
 * and each typed digit is drawn centred in its own rounded box. onTextChanged keeps mText as the
 * accepted value, rejects any edit that would make it longer than mTextLength, and passes it to
 * the listener. onMeasure works out the box width from the space left after the side margins, and
 * onDraw places mRectFList from that width. init must run before any of these, because it creates
 * the paints, the boxes and the margins.
 */
package com.xm.adorcam.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

public class VerificationCodeView extends AppCompatEditText {

    /**
     * Last accepted text, never longer than mTextLength; onDraw reads it to decide which boxes are
     * filled.
     */
    private String mText;

    private Paint mSidePaint;
    private Paint mBackPaint;
    private Paint mTextPaint;
    private int mFrameWide;
    private int mFrameMarginX;
    private int mFrameMarginY;
    private int mInputedColor;
    private int mInputingColor;
    private int mTextLength;
    private int mBackColor;
    private int mTextColor;
    private int mLeftAndRightMargin;

    /**
     * One RectF per box, created once in init and repositioned on every draw.
     */
    private List<RectF> mRectFList;

    private Context mContext;
    private OnTextChangeListener onTextChangeListener;

    public VerificationCodeView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public void setOnTextChangeListener(OnTextChangeListener l) {
        onTextChangeListener = l;
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public VerificationCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    public void clearText() {
        // setText triggers onTextChanged, which resets mText to empty and notifies the listener.
        setText("");
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void init() {
        // An alpha of zero hides the EditText's own glyphs, so only the digits drawn in onDraw are
        // visible.
        setTextColor(0x00ffffff);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        mFrameMarginX = dp2px(4);
        mFrameMarginY = dp2px(4);
        mInputedColor = 0xff2ccab1;
        mInputingColor = 0xffd0d0d0;
        mBackColor = 0xfffbfbfb;
        mTextColor = 0xff424242;
        mSidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRectFList = new ArrayList<>();
        mLeftAndRightMargin = dp2px(40);
        mText = "";
        mTextLength = 6;

        // The list size must match mTextLength, because onDraw calls get(i) for every i below it.
        for (int i = 0; i < mTextLength; i++) {
            RectF rect = new RectF();
            mRectFList.add(rect);
        }

        //禁用长按弹出剪切板
        setBackgroundDrawable(null);
        // Turning off long click, selection and the cursor keeps the clipboard popup and the caret
        // from showing over the boxes.
        setLongClickable(false);
        setTextIsSelectable(false);
        setCursorVisible(false);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // mText is null until init sets it, so any text change delivered earlier, for example from
        // the superclass constructor, is ignored.
        if (mText == null) return;
        if (text.toString().length() <= mTextLength) {
            mText = text.toString();
        } else {
            // Restoring the previous text calls onTextChanged again with a valid length; the
            // selection is then moved to the end so typing continues after the last digit.
            setText(mText);
            if (getText() != null) {
                setSelection(getText().toString().length());
            }
            setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // Called after every change, including rejected ones, always with the currently accepted
        // value.
        if (onTextChangeListener != null) {
            onTextChangeListener.onTextChangeFinish(mText);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Example: w = 1080 and a 40dp margin at density 3 (120px) give width = 840, so each box
        // is 140px wide.
        int width = w - mLeftAndRightMargin * 2;
        int height = 0;
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                height = width / mTextLength;
                break;
        }
        mFrameWide = width / mTextLength;
        // 高度始终与单个输入框的宽度相同
        setMeasuredDimension(w, mFrameWide);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mSidePaint.setStrokeWidth(3);
        mSidePaint.setStyle(Paint.Style.STROKE);
        mSidePaint.setColor(mInputingColor);

        mBackPaint.setStyle(Paint.Style.FILL);
        mBackPaint.setColor(mBackColor);

        mTextPaint.setTextSize(dp2px(18));
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mTextColor);

        for (int i = 0; i < mTextLength; i++) {
            if (mText.length() > i) {
                mSidePaint.setColor(mInputedColor);
            } else {
                mSidePaint.setColor(mInputingColor);
            }

            RectF rectF = mRectFList.get(i);
            // Example with a 140px box, a 12px frame margin and a 120px side margin: box 1 spans
            // left = 140 + 12 + 120 = 272 to right = 140 + 140 − 12 + 120 = 388.
            rectF.left = i * mFrameWide + mFrameMarginX+mLeftAndRightMargin;
            rectF.top = mFrameMarginY;
            rectF.right = i * mFrameWide + mFrameWide - mFrameMarginX+mLeftAndRightMargin;
            rectF.bottom = mFrameWide - mFrameMarginY;
            // The fill is drawn first so the border stroke stays visible on top of it.
            canvas.drawRoundRect(rectF, 9, 9, mBackPaint);
            canvas.drawRoundRect(rectF, 9, 9, mSidePaint);
        }

        for (int i = 0; i < mText.length(); i++) {
            String content = mText.substring(i, i + 1);

            float startX = mTextPaint.measureText(content);
            Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
            float x = Math.abs(fontMetrics.top - fontMetrics.bottom);
            // Shifting by half the line height and subtracting fontMetrics.top (a negative value)
            // places the glyph's vertical centre on the box centre.
            float startY = mRectFList.get(i).centerY() - x / 2 - fontMetrics.top;
            // Subtracting half the measured glyph width centres the digit horizontally in box i.
            canvas.drawText(content,
                    mRectFList.get(i).centerX() - startX / 2, startY, mTextPaint);
        }
    }

    private int dp2px(float dip) {
        float density = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, for example 4dp at density
        // 2.75 gives 11.5, which becomes 11.
        return (int) (dip * density + 0.5f);
    }

    public interface OnTextChangeListener {
        void onTextChangeFinish(String text);
    }
}
