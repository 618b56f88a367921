/*
 * Lists the devices from DBUtils' home base list and opens the settings screen that matches the
 * tapped device. It closes itself after any navigation. In the title bar, action 2 closes the
 * screen and action 4 starts the add-device flow.
 */
package com.xm.halo.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.activity.camera.CameraSettingsActivity;
import com.xm.halo.adapter.MyDevicesAdapter;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

public class MyDevicesActivity extends BaseActivity{
    private CommonTitleBar titleBar;
    private SwipeRecyclerView recyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private MyDevicesAdapter adapter;
    private View headerView;
    private View footerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();

    }

    @Override
    protected int initLayout() {
        return R.layout.activity_my_devices;
    }

    private void initView(){
        titleBar = findViewById(R.id.my_devices_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        recyclerView = findViewById(R.id.my_devices_recycler_view);
        mRefreshLayout = findViewById(R.id.my_devices_refresh_layout);

        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if(action == 2){
                    finish();
                }else if(action==4){
                    Intent intent = new Intent(MyDevicesActivity.this, AddDeviceTypeActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        // The list is read once, when the view is built.
        adapter = new MyDevicesAdapter(this, DBUtils.getInstance().getHomeBaseList());
        adapter.setAdapterMyDevicesCall(new MyDevicesAdapter.AdapterMyDevicesCall() {
            @Override
            public void onCall(final DeviceInfo deviceInfo, boolean isGatewayCamera) {
                LogPrint.print_s("isGatewayCamera = " + isGatewayCamera);
                LogPrint.print_s("deviceInfo = " + deviceInfo);
                Intent intent = null;
                // Type 1 opens gateway settings unless the adapter flags the row as a gateway
                // camera. Type 2 or a gateway camera opens camera settings only for share level 1
                // or 2; any other level shows a toast and the screen stays open.
                if (deviceInfo.getDeviceType()==1 && !isGatewayCamera){
                    intent = new Intent(MyDevicesActivity.this, GatewaySettingActivity.class);
                    // Both settings screens get the device serial under "device_sn".
                    intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                }else if ((deviceInfo.getDeviceType() ==2 ||isGatewayCamera)){
                    if (deviceInfo.getShareLevel() ==1 ||
                            deviceInfo.getShareLevel()==2) {
                        intent = new Intent(MyDevicesActivity.this, CameraSettingsActivity.class);
                        intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                    }else {
                        Toast.makeText(MyDevicesActivity.this,getString(R.string.does_not_support_settings),Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                startActivity(intent);
                // This list finishes after starting the settings screen, so going back from there
                // does not return to it.
                finish();
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
