/*
 * Lists the devices returned by getHomeBaseList and opens the matching settings screen for a
 * tapped one. The adapter reports the device and an is2kCamera flag, and the callback picks
 * gateway or camera settings, starts that screen and closes this list. The title bar's left button
 * closes the list; the right one opens device-type selection and also closes it.
 */
package com.xm.adorcam.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.camera.CameraSettingsActivity;
import com.xm.adorcam.adapter.MyDevicesAdapter;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

/**
 * Description：我的设备
 */
public class MyDevicesActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private SwipeRecyclerView recyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private MyDevicesAdapter adapter;
    private View headerView;
    private View footerView;

    @Override
    protected int initLayout() {
        return R.layout.activity_my_devices;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        titleBar = findViewById(R.id.my_devices_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);

        recyclerView = findViewById(R.id.my_devices_recycler_view);
        mRefreshLayout = findViewById(R.id.my_devices_refresh_layout);

        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                } else if (action == CommonTitleBar.ACTION_RIGHT_BUTTON) {
                    Intent addIntent = new Intent(MyDevicesActivity.this, AddDeviceTypeActivity.class);
                    startActivity(addIntent);
                    finish();
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The list is read once, here, so changes made elsewhere appear only when this screen is
        // created again.
        adapter = new MyDevicesAdapter(MyDevicesActivity.this, DBUtils.getInstance().getHomeBaseList());
        adapter.setAdapterMyDevicesCall(new MyDevicesAdapter.AdapterMyDevicesCall() {
            @Override
            public void onCall(DeviceInfo deviceInfo, boolean is2kCamera) {
                AppLog.log("isGatewayCamera = " + is2kCamera);
                AppLog.log("deviceInfo = " + deviceInfo);
                Intent intent = null;
                // A type-1 device goes to gateway settings unless it is flagged is2kCamera. A
                // type-2 device, or any device with the flag, goes to camera settings: for
                // example, a type-1 device with the flag set takes the camera branch.
                if (deviceInfo.getDeviceType() == 1 && !is2kCamera) {
                    intent = new Intent(MyDevicesActivity.this, GatewaySettingActivity.class);
                    intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                } else if (deviceInfo.getDeviceType() == 2 || is2kCamera) {
                    // Camera settings open only for share level 1 or 2. Other levels show a toast
                    // and return, which keeps the list open.
                    if (deviceInfo.getShareLevel() == 1 || deviceInfo.getShareLevel() == 2) {
                        intent = new Intent(MyDevicesActivity.this, CameraSettingsActivity.class);
                        intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                    } else {
                        Toast.makeText(MyDevicesActivity.this, getString(R.string.does_not_support_settings), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                startActivity(intent);
                // The list closes after a settings screen is started.
                finish();
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
