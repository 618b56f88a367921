/*
 * Lists the child devices paired with one gateway, which is looked up by the "device_sn" extra in
 * onCreate. initView wires the back button, shows the gateway name and attaches an adapter that
 * renders one row per entry of the gateway's getDeviceItems list, showing that entry's name. When
 * the lookup finds no gateway, no adapter is set, so the list stays empty and the name text keeps
 * its layout default.
 */
package com.xm.halo.activity.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.utils.DBUtils;

import java.util.List;

public class GatewayPairedDeviceActivity extends BaseActivity {
    private CommonTitleBar mTitleBar;
    private DeviceInfo mDeviceInfo;
    private List<DeviceInfo> mItemList;
    private TextView mNameTv;
    private RecyclerView mDeviceRv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSN = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSN);
        initView();
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_gateway_paired_device;
    }

    private void initView() {
        mTitleBar = findViewById(R.id.gateway_paired_device_title_bar);
        mTitleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                switch (action) {
                    case CommonTitleBar.ACTION_LEFT_BUTTON:
                        finish();
                        break;
                }
            }
        });
        mDeviceRv = findViewById(R.id.gateway_paired_device_rv);
        mNameTv = findViewById(R.id.gateway_paired_device_name_tv);
        if (mDeviceInfo != null) {
            mNameTv.setText(mDeviceInfo.getName());
            mItemList = mDeviceInfo.getDeviceItems();
        }
        // The layout manager is attached before the null check, so the RecyclerView is configured
        // even when no adapter will be set.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        mDeviceRv.setLayoutManager(linearLayoutManager);

        if (mDeviceInfo == null) {
            return;
        }
        MyAdapter adapter = new MyAdapter(mDeviceInfo);
        mDeviceRv.setAdapter(adapter);
    }

    /**
     * Takes the gateway rather than a list and stores whatever getDeviceItems returns at
     * construction; every row is bound from that stored list.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private List<DeviceInfo> mDeviceItemList;

        MyAdapter(DeviceInfo info) {
            this.mDeviceItemList = info.getDeviceItems();
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gateway_paired_device_item, parent, false);
            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // The position is in range because getItemCount reports the size of this same list.
            DeviceInfo info = mDeviceItemList.get(position);
            holder.mNameTv.setText(info.getName());
        }

        @Override
        public int getItemCount() {
            // A null child list counts as empty, so a gateway without children shows zero rows
            // instead of failing.
            return mDeviceItemList == null ? 0 : mDeviceItemList.size();
        }

        /**
         * Caches the row's name text view once per inflated row, so binding does not repeat
         * findViewById.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView mNameTv;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                mNameTv = itemView.findViewById(R.id.item_gateway_paired_device_name_tv);
            }
        }
    }


}
