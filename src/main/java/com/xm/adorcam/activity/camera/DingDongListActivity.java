/*
 * Lists the chime entries stored for a device, found through DBUtils from the "device_sn" extra,
 * and opens a settings screen for the tapped entry. Child screens report back through
 * onActivityResult, which posts a refresh_device event and then edits the in-memory list: it
 * removes an entry, renames one, or copies its volume and music. Each edit is followed by
 * replaceData to redraw the rows. An empty list shows centred placeholder text, and deleting the
 * last entry closes the screen.
 */
package com.xm.adorcam.activity.camera;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.TinkleBean;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.DBUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DingDongListActivity extends BaseActivity implements View.OnClickListener {

    private CommonTitleBar mTitleBar;
    private DeviceInfo mDeviceInfo;
    private TextView mTvNext;
    private RecyclerView mRecyclerView;
    /**
     * Entries from mDeviceInfo; null when the device is not found or has no list, and then the
     * adapter stays empty.
     */
    private List<TinkleBean> mTinkleBeanList;
    private TextView mTextView;
    /**
     * Binds each entry to a row with a settings icon and its name; tapping a row opens
     * DingDongSettingActivity with request code 0.
     */
    private BaseQuickAdapter<TinkleBean, BaseViewHolder> mQuickAdapter = new BaseQuickAdapter<TinkleBean, BaseViewHolder>(R.layout.adapter_device_display_order_item) {

        @Override
        protected void convert(BaseViewHolder helper, final TinkleBean item) {
            View convertView = helper.getConvertView();
            ImageView iconIv = helper.getView(R.id.device_display_order_icon_iv);
            ImageView touchIv = helper.getView(R.id.device_display_order_touch_iv);
            TextView nameTv = helper.getView(R.id.device_display_order_name_tv);
            touchIv.setImageResource(R.drawable.icon_setting);
            nameTv.setText(item.getTinkle_name());
            convertView.setOnClickListener(v -> {
                Intent intent = new Intent(DingDongListActivity.this,DingDongSettingActivity.class);
                intent.putExtra("intent",item);
                // mDeviceInfo is non-null here because rows exist only when the device record was
                // found.
                intent.putExtra("camera_sn",mDeviceInfo.getDeviceSn());//摄像机SN
                startActivityForResult(intent,0);
            });
        }


    };

    @Override
    protected int initLayout() {
        return R.layout.activity_dingdong_lsit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.recycler_view);
        mTvNext = findViewById(R.id.tv_next);
        mTitleBar = findViewById(R.id.camera_motion_title_bar);
        mTitleBar.getLeftImageButton().setOnClickListener(v -> onBackPressed());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mQuickAdapter);
        final String deviceSn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        if (mDeviceInfo != null) {
            mTitleBar.getCenterTextView().setText(mDeviceInfo.getName());
            // The right button is wired only when the device record exists; DingDongTipsActivity
            // also uses request code 0, so its result goes through the same handler.
            mTitleBar.getRightImageButton().setOnClickListener(v -> {
                Intent intent = new Intent(this, DingDongTipsActivity.class);
                intent.putExtra("device_sn", deviceSn);
                startActivityForResult(intent, 0);
            });
        }
        mTinkleBeanList = mDeviceInfo != null ? mDeviceInfo.getTinkle_list() : null;
        if (mTinkleBeanList != null) {
            // Skipped when there is no list, which leaves the adapter empty so the placeholder
            // shows.
            mQuickAdapter.replaceData(mTinkleBeanList);
        }
        initEmptyView();
        // Must follow initEmptyView, which creates mTextView; the adapter shows it whenever it has
        // no rows.
        mQuickAdapter.setEmptyView(mTextView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked because both child screens use 0, and any RESULT_OK
        // posts the refresh event even when no data came back.
        if (resultCode == RESULT_OK) {
            EventBus.getDefault().post(ABusBase.newInstance("refresh_device"));
            if (data == null) return;
            TinkleBean tinkleBean = (TinkleBean) data.getSerializableExtra("intent");
            // A returned bean carries new sound settings. This runs before the delete or rename
            // choice, so one result can update sound and also delete or rename.
            if (tinkleBean!=null){
                updateSound(tinkleBean.getTinkle_sn(),tinkleBean.getTinkle_volume(),tinkleBean.getTinkle_music());
            }
            String deviceSn = data.getStringExtra("bundle_device_sn_key");
            int code = data.getIntExtra("code", 0);
            // Order of precedence: a non-empty delete key wins, then code 1 closes this screen,
            // and otherwise the extras are read as a rename. For example, a result with
            // bundle_device_sn_key set and code 1 deletes that entry, and the screen closes only
            // if the list is now empty.
            if (!TextUtils.isEmpty(deviceSn)) {
                deleteInfo(deviceSn);
            } else if (code == 1) {
                finish();
            } else {
                updateInfo(data.getStringExtra("device_sn"), data.getStringExtra("name"));
            }
        }
    }

    private void deleteInfo(String deviceSn) {
        for (TinkleBean tinkleBean : mTinkleBeanList) {
            if (deviceSn.equals(tinkleBean.getTinkle_sn())) {
                // The remove inside the for-each is always followed by break, so the iterator
                // never advances after the list changes.
                mTinkleBeanList.remove(tinkleBean);
                // Removing the last entry closes the screen instead of showing the placeholder.
                if (mTinkleBeanList.size() == 0) {
                    finish();
                } else {
                    mQuickAdapter.replaceData(mTinkleBeanList);
                }
                break;
            }
        }
    }

    private void updateInfo(String deviceSn, String name) {
        // A missing serial or name means the result carried no rename, so nothing changes.
        if (deviceSn == null || name == null) return;
        for (TinkleBean tinkleBean : mTinkleBeanList) {
            if (deviceSn.equals(tinkleBean.getTinkle_sn())) {
                tinkleBean.setTinkle_name(name);
                mQuickAdapter.replaceData(mTinkleBeanList);
                break;
            }
        }
    }

    /**
     * Only the first entry with a matching serial is updated before the loop stops.
     */
    private void updateSound(String sn, int volume, int music) {
        for (TinkleBean tinkleBean : mTinkleBeanList) {
            if (sn.equals(tinkleBean.getTinkle_sn())) {
                tinkleBean.setTinkle_music(music);
                tinkleBean.setTinkle_volume(volume);
                mQuickAdapter.replaceData(mTinkleBeanList);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    private void initEmptyView() {
        mTextView = new TextView(this);
        // The one-argument setTextSize takes scaled pixels, so this is 15sp.
        mTextView.setTextSize(15);
        mTextView.setGravity(Gravity.CENTER);
        // Fills the adapter's empty area so that CENTER gravity places the text in the middle of
        // the list.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTextView.setLayoutParams(layoutParams);
        mTextView.setText(R.string.text_ding_dong_empty);

    }
}
