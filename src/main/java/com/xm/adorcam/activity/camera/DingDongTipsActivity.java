/*
 * Shows instructions for adding a chime. With a "device_sn" extra the next button opens
 * DingDongBindingActivity for a result; without one the button becomes a confirm button that just
 * closes the screen.
 */
package com.xm.adorcam.activity.camera;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;

/**
 * @Description: 叮咚铃添加说明
 */
public class DingDongTipsActivity extends BaseActivity {

    private CommonTitleBar mTitleBar;
    private TextView mTvNext;

    @Override
    protected int initLayout() {
        return R.layout.activity_dingdong_tips;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    private void initView() {
        mTitleBar = findViewById(R.id.camera_motion_title_bar);
        mTvNext = findViewById(R.id.tv_next);

        mTitleBar.getCenterTextView().setText("添加叮咚流程");
        mTitleBar.getLeftImageButton().setOnClickListener(view -> onBackPressed());

        String deviceSn = getIntent().getStringExtra("device_sn");
        if (!TextUtils.isEmpty(deviceSn)) {
            mTvNext.setOnClickListener(view -> {
                Intent intent = new Intent(DingDongTipsActivity.this, DingDongBindingActivity.class);
                intent.putExtra("device_sn", deviceSn);
                startActivityForResult(intent, 0);
            });
        } else {
            mTvNext.setText(R.string.dialog_yes);
            mTvNext.setOnClickListener(view -> finish());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The binding screen's result code is passed on with an added "code" extra of 1. This
        // screen closes only on RESULT_OK, so on any other result the user stays here and can try
        // again.
        if (data == null) {
            data = new Intent();
        }
        data.putExtra("code", 1);
        setResult(resultCode, data);

        if (resultCode == RESULT_OK) {
            finish();
        }
    }
}
