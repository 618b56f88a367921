/*
 * Offers the same direction callbacks as ShakingView through four tappable text views instead of a
 * drawn pad. initView inflates view_shaking_test into this layout and routes every label's click
 * to onClick, which maps the clicked view's id to one of OnShakingListener's left, right, top or
 * bottom values.
 */
package com.xm.adorcam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xm.adorcam.R;
import com.xm.adorcam.listener.OnShakingListener;

public class ShakingViewTest extends RelativeLayout implements View.OnClickListener {
    private TextView mTvLeft;
    private TextView mTvTop;
    private TextView mTvRight;
    private TextView mTvBottom;
    OnShakingListener mOnShakingListener;

    public ShakingViewTest(Context context) {
        super(context);
        initView();
    }

    public ShakingViewTest(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ShakingViewTest(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.view_shaking_test, this);
        mTvLeft = findViewById(R.id.tv_left);
        mTvTop = findViewById(R.id.tv_top);
        mTvRight = findViewById(R.id.tv_right);
        mTvBottom = findViewById(R.id.tv_bottom);
        // All four labels share onClick, which tells them apart by view id.
        mTvBottom.setOnClickListener(this::onClick);
        mTvRight.setOnClickListener(this::onClick);
        mTvTop.setOnClickListener(this::onClick);
        mTvLeft.setOnClickListener(this::onClick);
    }

    public void setOnShakingListener(OnShakingListener contentShakingListener) {
        this.mOnShakingListener = contentShakingListener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener clicks are ignored. Each click sends exactly one onShaking call;
        // there is no long press, stop or close event here.
        if (mOnShakingListener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_left:
                mOnShakingListener.onShaking(OnShakingListener.left);
                break;
            case R.id.tv_right:
                mOnShakingListener.onShaking(OnShakingListener.right);
                break;
            case R.id.tv_top:
                mOnShakingListener.onShaking(OnShakingListener.top);
                break;
            case R.id.tv_bottom:
                mOnShakingListener.onShaking(OnShakingListener.bottom);
                break;
        }
    }
}
