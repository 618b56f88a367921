/*
 * Shows the schedule view and opens ScheduleSettingActivity either from the title bar's add button
 * or from a touch on the view. Either way it passes along the modeNamesArr string array it was
 * launched with.
 */
package com.xm.halo.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.views.ScheduleView;

public class ScheduleActivity extends BaseActivity implements ScheduleView.OnTouchClickListener {

    private CommonTitleBar titleBar;
    private ScheduleView mScheduleView;

    private Intent mIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntent = getIntent();

        initView();

    }

    @Override
    protected int initLayout() {
        return R.layout.activity_schedule_layout;
    }

    private void initView(){
        titleBar = findViewById(R.id.schedule_title_bar);
        mScheduleView = findViewById(R.id.schedule_view);
        // The activity itself is the touch listener; see onTouchClick.
        mScheduleView.setOnTouchClickListener(this);

        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if(action == 2){
                    finish();
                }
            }
        });

        titleBar.getRightCustomView().findViewById(R.id.title_bar_add_ib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScheduleSettingActivity();
            }
        });
    }

    private void startScheduleSettingActivity() {
        Intent intent = new Intent(ScheduleActivity.this, ScheduleSettingActivity.class);
        // mIntent is set from getIntent in onCreate; if the launcher sent no modeNamesArr, the
        // extra is put as null.
        if(mIntent != null) {
            intent.putExtra("modeNamesArr", mIntent.getStringArrayExtra("modeNamesArr"));
        }
        startActivity(intent);
    }

    @Override
    public void onTouchClick() {
        startScheduleSettingActivity();
    }
}
