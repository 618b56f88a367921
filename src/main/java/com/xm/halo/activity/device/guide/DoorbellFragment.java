/*
 * Drives the doorbell step of the add-device guide. It loads the device record for the serial
 * number in its arguments, and a tap on the loading button starts a P2P connection to that device
 * on a worker thread. Results come back through the public methods p2pErrorConnect,
 * p2pErrorMessage and p2pAddCameraSuccess. Errors show a snackbar and stop the connection, while
 * success passes the returned Wi-Fi ssid and password to a new CameraSyncFragment page. The title
 * view and ViewPager must be injected through the setters before fetchData or nextPagerView run.
 */
package com.xm.halo.activity.device.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.BusUtils;
import com.flod.loadingbutton.LoadingButton;
import com.xm.halo.R;
import com.xm.halo.activity.device.AddGuideActivity;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorbellFragment extends GuideBase{

    private TextView mTitleTv;
    private ViewPager mViewPager;

    private Button mNextBtn;
    private View mView;
    private Bundle mBundle;
    /**
     * Stays null when the fragment has no arguments, and then connectP2p only starts the spinner.
     */
    private DeviceInfo mDeviceInfo;
    private LoadingButton mLoadingBtn;

    private String mWifiSsidStr;
    private String mWifiPswStr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBundle = getArguments();
        if (mBundle != null) {
            String sn = mBundle.getString("bundle_device_sn_key");
            mDeviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
            LogPrint.print_s(mBundle + "");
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
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so bus callbacks only
        // arrive between those two points.
        BusUtils.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Trims every page after the current one, then appends the camera sync page with the doorbell
     * add type and the Wi-Fi credentials, and advances to it. For example, with four pages and the
     * current index at 1, pages 3 and 2 are removed, the new page lands at index 2 and the pager
     * moves there.
     */
    private void nextPagerView(String ssidStr, String pswStr) {
        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();

        if (mViewPager.getCurrentItem() != list.size() - 1) {
            while (mViewPager.getCurrentItem() != list.size() - 1) {
                list.remove(list.size() - 1);
            }
        }
        CameraSyncFragment cameraSyncFragment = new CameraSyncFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_SSID_KEY, ssidStr);
        bundle.putString(BUNDLE_PASSWORD_KEY, pswStr);
        bundle.putInt(BUNDLE_ADD_TYPE_KEY, BUNDLE_VALUE_ADD_DOORBELL);
        cameraSyncFragment.setArguments(bundle);
        list.add(cameraSyncFragment);
        // The new page receives this page's title view and pager so that its own fetchData and
        // paging work.
        cameraSyncFragment.setTitleTextView(mTitleTv);
        cameraSyncFragment.setViewPager(mViewPager);

        addGuideActivity.fragmentAdapter.setList(list);
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    @Override
    public void cleanData() {
        stopP2pConnect();
    }

    @Override
    public void fetchData() {
        mTitleTv.setText(getString(R.string.add_device_guide_title));
    }

    @Override
    public void setTitleTextView(TextView titleTv) {
        mTitleTv = titleTv;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogPrint.print_s("onHiddenChanged hidden = " + hidden);
        if (hidden) {
            stopP2pConnect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopP2pConnect();
        BusUtils.unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelBtn();
    }

    /**
     * Posts the cancel to the UI thread, so lifecycle methods and the P2P result handlers can both
     * call it. It does nothing once the fragment has no activity or the button was never created.
     */
    private void cancelBtn() {
        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        if (addGuideActivity != null && mLoadingBtn != null) { //可能关闭App了
            addGuideActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoadingBtn.cancel();
                }
            });
        }
    }

    /**
     * Starts the button's loading animation, then runs connectDevice on the thread pool. The
     * stroke width is 14% of the text size, truncated, so 40 px text gives a width of 5.
     */
    private void connectP2p(final DeviceInfo deviceInfo) {
        mLoadingBtn
                .setEnableShrink(false)
                .setLoadingEndDrawableSize(60)
                .setLoadingStrokeWidth((int) (mLoadingBtn.getTextSize() * 0.14f));
        mLoadingBtn.start();

        LogPrint.print_s("connectP2p deviceInfo = " + deviceInfo);
        // With no device record no connection is attempted, and the spinner keeps running until
        // cancelBtn is called.
        if (deviceInfo != null) {
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    P2PStreamCall.getInstance().connectDevice(deviceInfo);
                }
            });
        }
    }


    /**
     * 必须在部分View消失（被销毁/隐藏）的情况下，断开P2P连接
     */
    private void stopP2pConnect() {
        cancelBtn();
        // stopConnect runs on the thread pool, so it may finish after this method returns.
        ThreadPoolUtils.execute(new Runnable()

        {
            @Override
            public void run() {
                P2PStreamCall.getInstance().stopConnect();
            }
        });
    }


    /**
     * 发送命令失败
     *
     * @param tag 错误码
     */
    public void p2pErrorConnect(String tag) {
        LogPrint.print_s("p2pErrorConnect paramString = " + tag);
        LogPrint.print_s("p2pErrorConnect--->" + tag);
        // tag must be a decimal integer string; otherwise Integer.valueOf throws
        // NumberFormatException before the warning is shown or the connection is stopped.
        int errorCode = Integer.valueOf(tag);
        String msg = ResultCode.getP2PCodeMessage(errorCode);
        SnackBarUtils.topWarnMessage(mTitleTv, msg);
        stopP2pConnect();
    }

    /**
     * 从 success 和  errorConnect 收的错误信息
     *
     * @param tag 错误协议
     */
    public void p2pErrorMessage(String tag) {
        LogPrint.print_s("p2pErrorMessage paramString = " + tag);
        LogPrint.print_s("p2pErrorMessage ------> " + tag);
        // Expects a JSON object with an integer "errno". If parsing fails, only the stack trace is
        // printed, but the connection is still stopped below.
        try {
            JSONObject jsonObject = new JSONObject(tag);
            int errno = jsonObject.getInt("errno");
            String msg = ResultCode.getP2PCodeMessage(errno);
            SnackBarUtils.topErrorMessage(getActivity(), mTitleTv, msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stopP2pConnect();
    }

    public void sendCmd() {
        LogPrint.print_s("发送命令");
        P2PStreamCall.getInstanceP2P().addCamera();
    }

    /**
     * Expects JSON with string fields "ssid" and "pwd". If either is missing, the JSONException is
     * caught and the guide stays on this page.
     */
    public void p2pAddCameraSuccess(String paramJson) {
        LogPrint.print_s("p2pAddCameraSuccess paramJson = " + paramJson);
        try {
            JSONObject jsonObject = new JSONObject(paramJson);
            nextPagerView(jsonObject.getString("ssid"), jsonObject.getString("pwd"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
