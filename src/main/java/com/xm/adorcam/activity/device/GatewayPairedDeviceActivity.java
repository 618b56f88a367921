/*
 * Lists the devices paired to a gateway. It loads the device record named by the "device_sn"
 * extra, shows that record's name in a header, and gives its getDeviceItems list to a
 * RecyclerView. The inner adapter shows one row per item with only that item's name.
 */
package com.xm.adorcam.activity.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.utils.DBUtils;

import java.util.List;

/**
 * description ：已配对设备
 * <p>
 */
public class GatewayPairedDeviceActivity extends BaseActivity {

    private CommonTitleBar mTitleBar;
    private TextView mNameTv;
    private RecyclerView mDeviceRv;
    private List<DeviceInfo> mItemList;
    private DeviceInfo mDeviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        initView();
    }

    private void initView() {
        mTitleBar = findViewById(R.id.gateway_paired_device_title_bar);
        mTitleBar.setListener((view, action, s) -> {
            if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                finish();
            }
        });
        mDeviceRv = findViewById(R.id.gateway_paired_device_rv);
        mNameTv = findViewById(R.id.gateway_paired_device_name_tv);
        // With no record, the header text is left as laid out and no list is read.
        if (mDeviceInfo != null) {
            mNameTv.setText(mDeviceInfo.getName());
            mItemList = mDeviceInfo.getDeviceItems();
        }
        // The layout manager is set before the early return, so a missing record still leaves a
        // vertical list, just with no adapter.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mDeviceRv.setLayoutManager(linearLayoutManager);
        if(mDeviceInfo == null){
            return;
        }
        MyAdapter myAdapter = new MyAdapter(mDeviceInfo);
        mDeviceRv.setAdapter(myAdapter);
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_gateway_paired_device;
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        private List<DeviceInfo> mDeviceItemList;

        /**
         * Holds the record's own list reference; the list may be null, which getItemCount treats
         * as empty.
         */
        MyAdapter(DeviceInfo data) {
            mDeviceItemList = data.getDeviceItems();
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating against the parent with attachToRoot false applies the parent's layout
            // params and leaves attaching to the RecyclerView.
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.gateway_paired_device_item, parent, false);
            return new MyViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            DeviceInfo itemListBean = mDeviceItemList.get(position);
            holder.mNameTv.setText(itemListBean.getName());
        }

        @Override
        public int getItemCount() {
            // A null item list gives zero rows, so onBindViewHolder is never called with it.
            if (mDeviceItemList == null) {
                return 0;
            } else {
                return mDeviceItemList.size();
            }
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView mNameTv;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                mNameTv = itemView.findViewById(R.id.item_gateway_paired_device_name_tv);
            }
        }
    }
}
