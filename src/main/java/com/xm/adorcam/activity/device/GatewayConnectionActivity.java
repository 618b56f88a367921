/*
 * Gateway connection screen: it loads the device record named by the "device_sn" extra and offers
 * a back button and a Wi-Fi setup action.
 */
package com.xm.adorcam.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.utils.DBUtils;

/**
 * description ：网关连接页面
 * <p>
 */
public class GatewayConnectionActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private DeviceInfo mDeviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSn = getIntent().getStringExtra("device_sn");
        // Whatever the lookup returns is kept; when it is null, the Wi-Fi setup action does
        // nothing.
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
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
     * Click handler that passes the same serial on to WIFiSetupActivity with request code 100;
     * this class does not override onActivityResult.
     */
    public void onGatewayConnectionWiFiSetup(View view){
        if (mDeviceInfo == null) return;
        Intent intent = new Intent(this,WIFiSetupActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivityForResult(intent,100);

    }

    private void initView() {
        titleBar = findViewById(R.id.gateway_connection_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener((view, action, s) -> {
            if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                finish();
            }
        });
    }
}
