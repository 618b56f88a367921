/*
 * Shows a gateway's connection screen for the device whose serial number arrives in the
 * "device_sn" extra, looked up once in onCreate. Its one action opens Wi-Fi setup for that same
 * serial, and the title bar's left button closes the screen.
 */
package com.xm.halo.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.utils.DBUtils;

public class GatewayConnectionActivity extends BaseActivity {
    private DeviceInfo mDeviceInfo;
    private CommonTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The serial read here goes straight to the database lookup; if the lookup yields null,
        // the Wi-Fi handler below does nothing.
        String deviceSN = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSN);
        initView();
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_gateway_connection;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Public with a single View parameter, the signature Android's android:onClick layout
     * attribute needs. The Wi-Fi setup screen is started for a result with request code 100, and
     * it receives the same serial this screen was opened with.
     */
    public void onGatewayConnectionWiFiSetup(View view) {
        if (mDeviceInfo == null) return;
        Intent intent = new Intent(this, WIFiSetupActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivityForResult(intent, 100);
    }

    private void initView() {
        titleBar = findViewById(R.id.gateway_connection_title_bar);
        //标题字体加粗
        TextView titleCenterTv = titleBar.getCenterTextView();
        titleCenterTv.getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                switch (action) {
                    case CommonTitleBar.ACTION_LEFT_BUTTON:
                        finish();
                        break;
                }
            }
        });
    }
}
