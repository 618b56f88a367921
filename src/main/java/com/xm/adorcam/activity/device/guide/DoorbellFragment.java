/*
 * Runs the doorbell step of the add-device guide: a button press starts a background P2P
 * connection to the device loaded from the database by the serial number in the arguments, and
 * EventBus messages from that connection drive what happens next. Errors show a warning on the
 * shared title view and tear the connection down. A send-command message asks for the camera to be
 * added, and a success message carrying Wi-Fi ssid and pwd appends a CameraSyncFragment page and
 * moves the pager onto it. Leaving the page by hiding, stopping or cleanup always stops the
 * connection and the button spinner.
 */
package com.xm.adorcam.activity.device.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.flod.loadingbutton.LoadingButton;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorbellFragment extends GuideBase {

    private View mView;
    private TextView mTitleTv;
    private ViewPager mViewPager;
    private Bundle mBundle;
    private DeviceInfo mDeviceInfo;
    private LoadingButton mLoadingBtn;
    private String mWifiSsidStr;
    private String mWifiPswStr;
    private Button mNextBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments may be absent; then mDeviceInfo stays null and a later button press only spins
        // without connecting.
        mBundle = getArguments();
        // Registration is guarded because onResume also registers and a second register call on
        // the same subscriber would throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }  // 注册EventBus
        if (mBundle != null) {
            mDeviceInfo = DBUtils.getInstance().getDeviceInfo(mBundle.getString("bundle_device_sn_key"));
            AppLog.log("" + mBundle);
        }
        mView = inflater.inflate(R.layout.fragment_guide_doorbell, container, false);
        mLoadingBtn = mView.findViewById(R.id.guide_add_doorbell_btn);
        mLoadingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectP2p(mDeviceInfo);
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop unregisters, so returning to the page must subscribe again or connection events
        // would be missed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void setTitleTextView(TextView mTitleTv) {
        this.mTitleTv = mTitleTv;
    }

    @Override
    public void setViewPager(ViewPager mViewPager) {
        this.mViewPager = mViewPager;
    }

    @Override
    public void fetchData() {
        // mTitleTv must already be set through setTitleTextView before GuideBase calls this, or it
        // throws a NullPointerException.
        mTitleTv.setText(getString(R.string.add_device_guide_title));
    }

    @Override
    public void cleanData() {
        stopP2pConnect();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLog.log("onHiddenChanged hidden = " + hidden);
        if (hidden) {
            stopP2pConnect();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelBtn();
    }

    /**
     * Posts the cancel to the UI thread because stopP2pConnect can be reached from any caller;
     * skipped when the fragment is detached or the view was never built.
     */
    private void cancelBtn() {
        AddGuideActivity activity = (AddGuideActivity) getActivity();
        if (activity != null && mLoadingBtn != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoadingBtn.cancel();
                }
            });
        }
    }

    /**
     * 下一步
     *
     * @param wifiSsidStr WiFi 名称
     * @param wifiPswStr  密码
     */
    private void nextPagerView(String wifiSsidStr, String wifiPswStr) {
        AddGuideActivity activity = (AddGuideActivity) getActivity();

        ArrayList<GuideBase> list = activity.fragmentAdapter.getList();

        // Trims pages after the current one so the new page lands at current + 1; e.g. current 1
        // with 4 pages removes indexes 3 and 2, leaving size 2, so the sync page is added at index
        // 2.
        if (mViewPager.getCurrentItem() != list.size() - 1) {
            // 删除指定index后所有的view，如果当前是最后一个，就不在进行删除
            while (mViewPager.getCurrentItem() != list.size() - 1) {
                list.remove(list.size() - 1);
            }
        }

        CameraSyncFragment cameraSyncFragment = new CameraSyncFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_SSID_KEY, wifiSsidStr);
        bundle.putString(BUNDLE_PASSWORD_KEY, wifiPswStr);
        // Tells CameraSyncFragment which device kind is being added; BUNDLE_VALUE_ADD_DOORBELL is
        // 3.
        bundle.putInt(BUNDLE_ADD_TYPE_KEY, BUNDLE_VALUE_ADD_DOORBELL);
        cameraSyncFragment.setArguments(bundle);
        list.add(cameraSyncFragment);
        cameraSyncFragment.setTitleTextView(mTitleTv);
        cameraSyncFragment.setViewPager(mViewPager);
        // The adapter is handed the edited list before navigating so that index current + 1 exists
        // when setCurrentItem runs.
        activity.fragmentAdapter.setList(list);
        // 刷新list并且指向下一个
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the connection here keeps a background P2P session from outliving the visible
        // page, and unregistering stops stray events reaching a stopped fragment.
        stopP2pConnect();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 通过P2P连接设备
     *
     * @param deviceInfo 设备信息
     */
    private void connectP2p(DeviceInfo deviceInfo) {
        // Stroke width is 14% of the text size, truncated; e.g. a 40 px text size gives (int) 5.6
        // = 5 px.
        mLoadingBtn.setEnableShrink(false)
                .setLoadingEndDrawableSize(60)
                .setLoadingStrokeWidth((int) (mLoadingBtn.getTextSize() * 0.14F));
        mLoadingBtn.start();
        AppLog.log("connectP2p deviceInfo = " + deviceInfo);
        // The spinner starts even when deviceInfo is null; only the connection itself is skipped.
        if (deviceInfo != null) {
            final DeviceInfo finalDeviceInfo = deviceInfo;
            // connectDevice runs on the pool thread so the main thread is not blocked while the
            // device is reached.
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    P2PStreamCall.getInstance().connectDevice(finalDeviceInfo);
                }
            });
        }
    }

    /**
     * 停止P2P连接
     */
    private void stopP2pConnect() {
        cancelBtn();
        // The connection is stopped off the main thread while the button cancel is posted back to
        // it.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().stopConnect();
            }
        });
    }

    /**
     * Delivered on the main thread, so the handlers below may touch views directly; any exception
     * they throw, such as a null tag or a non-numeric code, is printed and dropped here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase msg) {
        try {
            switch (msg.getType()) {
                case "bus_error_connect":
                    p2pErrorConnect(msg.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(msg.getTag().toString());
                    break;
                case "10001":
                    p2pAddCameraSuccess(msg.getTag().toString());
                    break;
                case "bus_send_cmd":
                    sendCmd();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void p2pErrorConnect(String tag) {
        AppLog.log("p2pErrorConnect paramString = " + tag);
        AppLog.log("p2pErrorConnect--->" + tag);
        // A non-numeric tag throws NumberFormatException here, which skips the warning and the
        // stop below.
        int errno = Integer.valueOf(tag).intValue();
        SnackBarUtils.topWarnMessage(mTitleTv, ResultCode.getP2PCodeMessage(errno));
        stopP2pConnect();
    }

    public void p2pErrorMessage(String paramJson) {
        AppLog.log("p2pErrorMessage paramString = " + paramJson);
        AppLog.log("p2pErrorMessage ------> " + paramJson);
        try {
            JSONObject errorJson = new JSONObject(paramJson);
            int errno = errorJson.getInt("errno");
            // A payload that is not JSON or lacks errno shows no message, but the connection is
            // still stopped after the catch.
            SnackBarUtils.topErrorMessage(getActivity(), mTitleTv, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stopP2pConnect();
    }

    public void sendCmd() {
        AppLog.log("发送命令");
        P2PStreamCall.getInstanceP2P().addCamera();
    }

    /**
     * Expects JSON with string keys ssid and pwd; if either is missing the catch swallows it and
     * the pager stays on this page.
     */
    public void p2pAddCameraSuccess(String paramJson) {
        AppLog.log("p2pAddCameraSuccess paramJson = " + paramJson);
        try {
            JSONObject json = new JSONObject(paramJson);
            String ssid = json.getString("ssid");
            String pwd = json.getString("pwd");
            nextPagerView(ssid, pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
