/*
 * Shows the schedule list and opens ScheduleSettingActivity when the title bar's add button is
 * tapped or the schedule view reports a touch. Both paths go through startScheduleSettingActivity,
 * which passes on the modeNamesArr extra from this screen's intent.
 */
package com.xm.adorcam.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.views.ScheduleView;

/**
 * Description：定时列表
 */
public class ScheduleActivity extends BaseActivity implements ScheduleView.OnTouchClickListener {

    private CommonTitleBar titleBar;
    private ScheduleView mScheduleView;
    private Intent mIntent;

    @Override
    protected int initLayout() {
        return R.layout.activity_schedule_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is kept so the extra can be read each time the settings screen is opened.
        mIntent = getIntent();
        initView();
    }

    private void initView() {
        titleBar = findViewById(R.id.schedule_title_bar);
        mScheduleView = findViewById(R.id.schedule_view);
        // Touches on the schedule view arrive at onTouchClick below.
        mScheduleView.setOnTouchClickListener(this);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // The left title bar button closes the screen.
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON)
                    finish();
            }
        });
        titleBar.getRightCustomView().findViewById(R.id.title_bar_add_ib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScheduleSettingActivity();
            }
        });
    }

    private void startScheduleSettingActivity() {
        Intent intent = new Intent(ScheduleActivity.this, ScheduleSettingActivity.class);
        if (mIntent != null) {
            // The array of mode name ids is forwarded as received. It is null if the caller did
            // not supply it.
            intent.putExtra("modeNamesArr",mIntent.getIntArrayExtra("modeNamesArr"));
        }
        startActivity(intent);
    }

    @Override
    public void onTouchClick() {
        startScheduleSettingActivity();
    }
}
