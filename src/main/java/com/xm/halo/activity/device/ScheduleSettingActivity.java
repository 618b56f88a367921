/*
 * Lets the user choose a mode, a start and end time of day, and days of the week for a schedule.
 * onCreate keeps the launching intent, then binds views, builds one shared hour-and-minute picker,
 * and wires listeners, in that order, because the later steps use the bound fields. The activity
 * itself listens to the title bar, the day check boxes, view clicks and the mode dialog, so each
 * callback branches on the view id or the action code. Both time fields share the single picker,
 * and the view passed to show() comes back in onTimeSelect to decide which field receives the
 * formatted time.
 */
package com.xm.halo.activity.device;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.utils.DateUtlis;
import com.xm.halo.views.ScheduleModeDialog;

import java.util.ArrayList;
import java.util.Date;

public class ScheduleSettingActivity extends BaseActivity implements CommonTitleBar.OnTitleBarListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, ScheduleModeDialog.OnSelectItemListener {

    private CommonTitleBar mTitleBar;
    private RelativeLayout mSelectModeRl;
    private TextView mSelectModeTv;
    private TextView mFromTv;
    private TextView mToTv;
    private CheckBox mSunCb;
    private CheckBox mMonCb;
    private CheckBox mTueCb;
    private CheckBox mWedCb;
    private CheckBox mThuCb;
    private CheckBox mFriCb;
    private CheckBox mSatCb;
    private Button mSaveBtn;
    private Intent mIntent;
    /**
     * One picker, built once in initTimePickerView, serves both the from and the to field.
     */
    private TimePickerView mTimePickerView;
    /**
     * Created in initView with this activity as its listener, so a chosen item arrives in
     * onSelect.
     */
    private ScheduleModeDialog mModeDialog;

    @Override
    protected int initLayout() {
        return R.layout.activity_schedule_setting_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntent = getIntent();

        initView();
        initTimePickerView();
        initEvent();
    }

    /**
     * Must run before initTimePickerView and initEvent, which read the fields assigned here.
     */
    private void initView() {
        mTitleBar = findViewById(R.id.schedule_setting_title_bar);
        mSelectModeRl = findViewById(R.id.select_mode_rl);
        mSelectModeTv = findViewById(R.id.select_mode_tv);
        mFromTv = findViewById(R.id.schedule_setting_from_tv);
        mToTv = findViewById(R.id.schedule_setting_to_tv);
        mSunCb = findViewById(R.id.schedule_setting_sun_cb);
        mMonCb = findViewById(R.id.schedule_setting_mon_cb);
        mTueCb = findViewById(R.id.schedule_setting_tue_cb);
        mWedCb = findViewById(R.id.schedule_setting_wed_cb);
        mThuCb = findViewById(R.id.schedule_setting_thu_cb);
        mFriCb = findViewById(R.id.schedule_setting_fri_cb);
        mSatCb = findViewById(R.id.schedule_setting_sat_cb);
        mSaveBtn = findViewById(R.id.schedule_setting_save_btn);
        mModeDialog = new ScheduleModeDialog(this, new ArrayList<ScheduleModeDialog.ModeItem>(), this);
    }

    private void initTimePickerView() {
        // The builder takes six column labels and six column flags; the empty labels leave no unit
        // text beside the visible hour and minute columns.
        mTimePickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // v is the anchor given to show(), so tapping the to field and choosing 7:05
                // writes "07:05" into mToTv only.
                if (v == mFromTv) {
                    mFromTv.setText(DateUtlis.dateToString(date, "HH:mm"));
                }
                if (v == mToTv) {
                    mToTv.setText(DateUtlis.dateToString(date, "HH:mm"));
                }

            }
        }).setLabel("", "", "", "","","")
                .setSubmitText(getString(R.string.dialog_confirm))//确定按钮文字
                .setCancelText(getString(R.string.dialog_cancel))//取消按钮文字
                .setSubmitColor(Color.parseColor("#2CCAB1"))//确定按钮文字颜色
                .setCancelColor(Color.parseColor("#2CCAB1"))//取消按钮文字颜色
                .setType(new boolean[]{false, false, false, true, true, false})// 只显示时、分
                .build();
    }


    /**
     * Calls methods on every bound view, so it fails if it runs before initView.
     */
    private void initEvent() {
        mTitleBar.setListener(this);
        mSelectModeRl.setOnClickListener(this);
        mFromTv.setOnClickListener(this);
        mToTv.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        mSunCb.setOnCheckedChangeListener(this);
        mMonCb.setOnCheckedChangeListener(this);
        mTueCb.setOnCheckedChangeListener(this);
        mWedCb.setOnCheckedChangeListener(this);
        mThuCb.setOnCheckedChangeListener(this);
        mFriCb.setOnCheckedChangeListener(this);
        mSatCb.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClicked(View v, int action, String extra) {
        // 2: left button of the title bar
        if (action == 2) {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.schedule_setting_sun_cb:
                break;
            case R.id.schedule_setting_mon_cb:
                break;
            case R.id.schedule_setting_tue_cb:
                break;
            case R.id.schedule_setting_wed_cb:
                break;
            case R.id.schedule_setting_thu_cb:
                break;
            case R.id.schedule_setting_fri_cb:
                break;
            case R.id.schedule_setting_sat_cb:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The time fields open the shared picker anchored to themselves; the null checks skip the
        // action when the picker or dialog was never built.
        switch (v.getId()) {
            case R.id.schedule_setting_from_tv:
                if (mTimePickerView != null) {
                    mTimePickerView.show(mFromTv);
                }
                break;
            case R.id.schedule_setting_to_tv:
                if (mTimePickerView != null) {
                    mTimePickerView.show(mToTv);
                }
                break;
            case R.id.select_mode_rl:
                if (mModeDialog != null) {
                    mModeDialog.show();
                }
                break;
            case R.id.schedule_setting_save_btn:
                saveScheduleSetting();
                break;
        }
    }

    private void saveScheduleSetting() {
    }

    @Override
    public void onSelect(ScheduleModeDialog.ModeItem item) {
        // A null item is ignored; otherwise the label shows the item's text and the item is marked
        // selected.
        if (item != null) {
            mSelectModeTv.setText(item.getModeStr());
            item.setSelect(true);
        }
    }
}
