/*
 * Lets the user choose a schedule mode, a start and end time and days of the week on one screen.
 * onCreate reads the launching intent first, because initView builds the mode dialog from its
 * "modeNamesArr" extra; initTimePickerView and initEvent follow, and initEvent needs the views
 * that initView found. One time picker serves both time labels: onClick passes the tapped label to
 * show, and the picker's callback compares that view with mFromTv and mToTv to decide which label
 * gets the "HH:mm" text. Clicks, title-bar actions, checkbox changes and dialog choices all come
 * back to this activity.
 */
package com.xm.adorcam.activity.device;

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
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.utils.DateUtlis;
import com.xm.adorcam.views.ScheduleModeDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleSettingActivity extends BaseActivity implements
        CommonTitleBar.OnTitleBarListener, CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, ScheduleModeDialog.OnSelectItemListener {

    /**
     * Kept from onCreate so that initView can read the mode names extra.
     */
    private Intent mIntent;

    private CommonTitleBar mTitleBar;
    private TextView mSelectModeTv;
    private RelativeLayout mSelectModeRl;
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

    private TimePickerView mTimePickerView;
    private ScheduleModeDialog mModeDialog;

    @Override
    protected int initLayout() {
        return R.layout.activity_schedule_setting_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIntent = getIntent();

        this.initView();
        this.initTimePickerView();
        this.initEvent();
    }

    /**
     * 初始化UI
     */
    private void initView() {

        this.mTitleBar = findViewById(R.id.schedule_setting_title_bar);
        this.mSelectModeRl = findViewById(R.id.select_mode_rl);
        this.mSelectModeTv = findViewById(R.id.select_mode_tv);
        this.mFromTv = findViewById(R.id.schedule_setting_from_tv);
        this.mToTv = findViewById(R.id.schedule_setting_to_tv);
        this.mSunCb = findViewById(R.id.schedule_setting_sun_cb);
        this.mMonCb = findViewById(R.id.schedule_setting_mon_cb);
        this.mTueCb = findViewById(R.id.schedule_setting_tue_cb);
        this.mWedCb = findViewById(R.id.schedule_setting_wed_cb);
        this.mThuCb = findViewById(R.id.schedule_setting_thu_cb);
        this.mFriCb = findViewById(R.id.schedule_setting_fri_cb);
        this.mSatCb = findViewById(R.id.schedule_setting_sat_cb);
        this.mSaveBtn = findViewById(R.id.schedule_setting_save_btn);

        List<ScheduleModeDialog.ModeItem> items = new ArrayList<>();
        // The dialog lists the mode names the security screen passed on, and reports a choice back
        // through onSelect on this activity.
        int[] modeNames = mIntent.getIntArrayExtra("modeNamesArr");
        // A missing extra leaves the list empty, so the dialog still opens but offers no modes.
        // Each entry is a string resource id, resolved here with getString, and every item gets
        // the same colour.
        if (modeNames != null) {
            for (int modeName : modeNames) {
                items.add(new ScheduleModeDialog.ModeItem(R.color.color_9d9d9d, getString(modeName)));
            }
        }
        this.mModeDialog = new ScheduleModeDialog(this, items, this);
    }

    /**
     * 初始化时间选择器
     */
    private void initTimePickerView() {

        // Empty labels drop the unit text beside the wheels. The type flags turn on only the hour
        // and minute wheels, which matches the HH:mm format the callback writes.
        this.mTimePickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调

                // v is the view that onClick handed to show, so comparing identity picks the
                // label, and any other view updates nothing. HH is the 24-hour field, so a pick of
                // 7:05 in the evening shows 19:05.
                if (v == mFromTv) {//开始时间
                    mFromTv.setText(DateUtlis.dateToString(date, "HH:mm"));
                }

                if (v == mToTv) {//结束时间
                    mToTv.setText(DateUtlis.dateToString(date, "HH:mm"));
                }

            }
        }).setLabel("", "", "", "", "", "")
                .setSubmitText(getString(R.string.dialog_confirm))
                .setCancelText(getString(R.string.dialog_cancel))
                .setSubmitColor(Color.parseColor("#2CCAB1"))
                .setCancelColor(Color.parseColor("#2CCAB1"))
                .setType(new boolean[]{false, false, false, true, true, false})
                .build();
    }

    /**
     * 初始化交互事件
     */
    private void initEvent() {

        // Must run after initView. Every listener here is this activity, so clicks go to onClick,
        // checkbox changes to onCheckedChanged and title-bar taps to onClicked.
        this.mTitleBar.setListener(this);

        this.mSelectModeRl.setOnClickListener(this);
        this.mFromTv.setOnClickListener(this);
        this.mToTv.setOnClickListener(this);
        this.mSaveBtn.setOnClickListener(this);

        this.mSunCb.setOnCheckedChangeListener(this);
        this.mMonCb.setOnCheckedChangeListener(this);
        this.mTueCb.setOnCheckedChangeListener(this);
        this.mWedCb.setOnCheckedChangeListener(this);
        this.mThuCb.setOnCheckedChangeListener(this);
        this.mFriCb.setOnCheckedChangeListener(this);
        this.mSatCb.setOnCheckedChangeListener(this);
    }

    /**
     * 保存调度设置
     */
    private void saveScheduleSetting() {

    }

    @Override
    public void onClicked(View v, int action, String title) {
        // Only the left title-bar button has an effect; other actions are ignored.
        if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
            this.finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
    }

    @Override
    public void onClick(View v) {

        // Dispatches on view id, so each case id must match a view registered in initEvent.
        switch (v.getId()) {
            case R.id.schedule_setting_save_btn:
                this.saveScheduleSetting();
                break;

            case R.id.select_mode_rl:
                this.mModeDialog.show();
                break;

            case R.id.schedule_setting_from_tv:
                // The same picker is shown for both labels. The argument is the view the selection
                // callback later compares against.
                if (this.mTimePickerView != null) {
                    this.mTimePickerView.show(mFromTv);
                }
                break;

            case R.id.schedule_setting_to_tv:
                if (this.mTimePickerView != null) {
                    this.mTimePickerView.show(mToTv);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onSelect(ScheduleModeDialog.ModeItem item) {
        // A null choice leaves the label unchanged. The chosen item is flagged as selected, but
        // items chosen before are not cleared here.
        if (item != null) {
            this.mSelectModeTv.setText(item.getModeStr());
            item.setSelect(true);

        }
    }
}
