/*
 * Drives the guide page that connects to the camera being added, plays its live video and shows
 * Wi-Fi signal and network speed before the user finishes. fetchData, or onResume once the page
 * has been shown, calls connectDevice, which on a pool thread attaches the decoder to the surface,
 * starts speed measurement and opens the P2P connection. Main-thread EventBus events drive the
 * rest: "bus_send_cmd" asks for the stream and device info, "2" hides the placeholder, "100"
 * updates the signal, and error events retry or close. PreviewHandler both prints speed readings
 * and re-requests device info, so signal polling repeats every 2 s until onStop or cleanData
 * removes it.
 */
package com.xm.adorcam.activity.device.guide;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CameraUtils;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.TrafficUtils;
import com.xm.adorcam.views.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看预览效果
 */
public class PreviewEffectFragment extends GuideBase {

    /**
     * Clicking it sets result code 200 on the host activity and finishes it, which ends the guide.
     */
    Button nextBT;

    private View rootView;
    private SurfaceView surfaceView;
    private ImageView thumbIcon;
    private RelativeLayout loadRL;

    private TextView title;
    private ViewPager viewPager;

    private ImageView signalIcon;
    private TextView signalTv;
    private TextView signalMessageTV;
    private TextView mBitRateTv;
    private TextView mWifiSignalTv;
    private PreviewHandler previewHandler;
    /**
     * Set by fetchData, so onResume reconnects only after the guide has shown this page once.
     */
    private boolean isInit;
    /**
     * Counts connectDevice calls and is never reset; p2pErrorConnect takes it modulo 3 to decide
     * between retrying and giving up.
     */
    private int reConnectNum = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and again in onResume because onStop unregisters; the isRegistered check
        // keeps a second register call from throwing.
        if (!EventBus.getDefault().isRegistered(PreviewEffectFragment.this)) {
            EventBus.getDefault().register(PreviewEffectFragment.this);
        }
        // Views and the handler are built once and reused when the fragment's view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_preview_effect, container, false);
            nextBT = rootView.findViewById(R.id.guide_preview_effect_finish_bt);
            surfaceView = rootView.findViewById(R.id.guide_preview_effect_surface);
            thumbIcon = rootView.findViewById(R.id.guide_preview_effect_view_images);
            loadRL = rootView.findViewById(R.id.guide_preview_load_rl);
            signalIcon = rootView.findViewById(R.id.guide_preview_effect_wifi_signal_icon);
            mWifiSignalTv = rootView.findViewById(R.id.guide_preview_wifi_signal_tv);
            mBitRateTv = rootView.findViewById(R.id.guide_preview_bit_rate_tv);
            signalTv = rootView.findViewById(R.id.guide_preview_effect_wifi_signal);
            signalMessageTV = rootView.findViewById(R.id.guide_preview_effect_wifi_signal_message);
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().setResult(200);
                    getActivity().finish();

                }
            });
            previewHandler = new PreviewHandler(getActivity());
        }
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(PreviewEffectFragment.this)) {
            EventBus.getDefault().register(PreviewEffectFragment.this);
        }
        // Clears the previous readings before a reconnect so stale values are not shown.
        mWifiSignalTv.setText("0%");
        mBitRateTv.setText("0.00KB/s");
        if (isInit) {
            AppLog.log("connect---->");
            connectDevice();
        }
    }

    @Override
    public void fetchData() {
        // title comes from setTitleTextView, which must run before this.
        title.setText(getString(R.string.add_device_guide_preview_effect_title));
        isInit = true;
        connectDevice();
    }

    /**
     * Runs on the main thread; any exception, such as a null tag or a non-numeric code, is caught
     * and printed, so a bad event is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase abusBase) {
        try {
            switch (abusBase.getType()) {
                case "bus_error_connect":
                    p2pErrorConnect(abusBase.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(abusBase.getTag().toString());
                    break;
                case "bus_send_cmd":
                    sendCmd();
                    break;
                case "2":
                    startVideoStream(abusBase.getTag().toString());
                    break;
                case "100":
                    getDeviceInformation(abusBase.getTag().toString());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The counter goes up before the work is queued. Device type 1 is skipped entirely. The
     * decoder gets the surface and starts before connectDevice, so frames have a target, and the
     * speed monitor posts its readings to previewHandler.
     */
    private void connectDevice() {
        reConnectNum++;
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                AddGuideActivity activity = (AddGuideActivity) getActivity();
                if (activity != null) {
                    AddGuideActivity.BindingDeviceInfo tempDevice = activity.getDeviceInfo();
                    if (tempDevice.getDeviceType() != 1) {
                        AppLog.log("" + tempDevice);
                        final DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(activity.getDeviceInfo().getDeviceSn());
                        AppLog.log("deviceInfo = " + deviceInfo);
                        P2PStreamCall.getInstance().setLiveView(true);
                        P2PStreamCall.getCodecInstance().setSurfaceView(surfaceView);
                        P2PStreamCall.getCodecInstance().play();
                        TrafficUtils.getInstance(getActivity()).setHandler(previewHandler).startCalculateNetSpeed();
                        P2PStreamCall.getInstance().connectDevice(deviceInfo);
                    }

                }
            }
        });
    }

    /**
     * 开始视频流
     */
    public void startVideoStream(String tag) {
        // onStop and cleanData make both views visible again for the next connection.
        AppLog.log(tag);
        thumbIcon.setVisibility(View.GONE);
        loadRL.setVisibility(View.GONE);
    }

    /**
     * The device-info reply comes back as event "100", which starts the signal polling loop.
     */
    public void sendCmd() {
        AppLog.log("发送命令");
        P2PStreamCall.getInstanceP2P().startVideoStream();
        // 获得设备信息
        P2PStreamCall.getInstanceP2P().getDeviceInformation();
    }

    /**
     * 连接设备失败
     */
    public void p2pErrorConnect(String tag) {
        AppLog.log("p2pErrorConnect paramString = " + tag);
        // A non-numeric tag throws here and is caught in onEventBusMsg, so nothing is shown.
        final int code = Integer.valueOf(tag);
        // Codes -12 and -13 retry unless the count is a multiple of 3. Example: first attempt
        // fails with count 1, retry; count 2, retry; count 3, so the warning shows and the
        // connection closes. Since the count is not reset, a later round retries at 4 and 5 and
        // stops at 6.
        if ((code == -12 || code == -13)) {
            //错误码 -12/-13 时，除每第三次外自动重连
            if (reConnectNum % 3 != 0) {
                // A hidden page does not retry, but it still returns without closing.
                if (!isHidden()) {
                    //自动重连一次
                    connectDevice();
                }
                return;
            }
        }
        SnackBarUtils.topWarnMessage(thumbIcon, ResultCode.getP2PCodeMessage(code));
        closeP2P();
    }

    /**
     * 接收设备错误信息
     */
    public void p2pErrorMessage(String tag) {
        AppLog.log("p2pErrorMessage paramString = " + tag);
        try {
            // Even when the JSON cannot be parsed, closeP2P still runs after this block.
            int errno = new JSONObject(tag).getInt("errno");
            SnackBarUtils.topErrorMessage(getActivity(), thumbIcon, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();

    }

    /**
     * 获取设备信息
     */
    public void getDeviceInformation(String tag) {
        try {
            JSONObject object = new JSONObject(tag);
            //wifi信号强度
            int signal = object.getInt("signal");
            // signal is compared against fixed thresholds: -50 gives level 4, -60 gives level 3
            // (not above -55 but above -70), -80 gives level 2, and -90 gives level 1.
            int signalIconResource = CameraUtils.getGuideWiFiSignal(signal, getContext());
            signalIcon.setImageResource(signalIconResource);
            //wifi信号强度
            if (signal > -55) {
                signalTv.setText(getString(R.string.add_device_guide_preview_effect_wifi_strength_level_4));
                signalMessageTV.setText(getString(R.string.add_device_guide_preview_effect_wifi_strength_level_4_hint));
            } else if (signal > -70) {
                signalTv.setText(getString(R.string.add_device_guide_preview_effect_wifi_strength_level_3));
                signalMessageTV.setText(getString(R.string.add_device_guide_preview_effect_wifi_strength_level_3_hint));
            } else if (signal > -85) {
                signalTv.setText(getString(R.string.add_device_guide_preview_effect_wifi_strength_level_2));
                signalMessageTV.setText(getString(R.string.add_device_guide_preview_effect_wifi_strength_level_2_hint));
            } else {
                signalTv.setText(getString(R.string.add_device_guide_preview_effect_wifi_strength_level_1));
                signalMessageTV.setText(getString(R.string.add_device_guide_preview_effect_wifi_strength_level_1_hint));
            }
            int singalPercentage = CameraUtils.getWiFiSignalPerc(signal, getActivity());
            // -1 from getWiFiSignalPerc clears the text; values below 50 show in red, for example
            // 40 gives red "40%", and 50 or more show in white.
            if (singalPercentage == -1) {
                mWifiSignalTv.setText("");
            } else {
                if (singalPercentage < 50) {
                    mWifiSignalTv.setText(singalPercentage + "%");
                    mWifiSignalTv.setTextColor(getResources().getColor(R.color.color_text_error_red));
                } else {
                    mWifiSignalTv.setText(singalPercentage + "%");
                    mWifiSignalTv.setTextColor(getResources().getColor(R.color.color_title_text_white));
                }
            }
        } catch (JSONException e) {
            AppLog.log(e.toString());
            // Returning here skips the reschedule below, so one bad reply ends the polling loop.
            return;
        }
        signalMessageTV.setTextColor(Color.parseColor("#000000"));
        // Message 100 makes PreviewHandler request device info again, and the reply re-enters this
        // method, repeating every 2 s.
        previewHandler.sendEmptyMessageDelayed(100, 2000L);
    }

    @Override
    public void onStop() {
        AppLog.log("onStop");
        super.onStop();
        if (EventBus.getDefault().isRegistered(PreviewEffectFragment.this)) {
            EventBus.getDefault().unregister(PreviewEffectFragment.this);
        }
        // The pending poll is removed before closing so no device-info request goes out after
        // teardown.
        previewHandler.removeMessages(100);
        closeP2P();
        thumbIcon.setVisibility(View.VISIBLE);
        loadRL.setVisibility(View.VISIBLE);
    }

    /**
     * Shared teardown for error events, onStop and cleanData: it dismisses any loading dialog,
     * then stops the stream, the connection, the decoder and the speed measurement.
     */
    private void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstanceP2P().stopVideoStream();
        P2PStreamCall.getInstance().stopConnect();
        P2PStreamCall.getCodecInstance().stop();
        TrafficUtils.getInstance(getActivity()).stopCalculateNetSpeed();

    }

    @Override
    public void setTitleTextView(TextView title) {
        this.title = title;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * Drops every page after the current one so this page is last, then appends a new
     * QRCodeFragment and moves to it. Example: five pages with item 2 current removes items 4 and
     * 3, adds the QR page as item 3, and selects it.
     */
    public void nextPager() {
        final AddGuideActivity activity = (AddGuideActivity) getActivity();
        final ArrayList<GuideBase> list = activity.fragmentAdapter.getList();
        if (viewPager.getCurrentItem() != (list.size() - 1)) {
            while (viewPager.getCurrentItem() != (list.size() - 1)) {
                list.remove(list.size() - 1);
            }
        }
        QRCodeFragment qrCodeFragment = new QRCodeFragment();
        list.add(qrCodeFragment);
        qrCodeFragment.setViewPager(viewPager);
        activity.fragmentAdapter.setList(list);
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    /**
     * Same teardown as onStop, but the EventBus registration is kept.
     */
    @Override
    public void cleanData() {
        previewHandler.removeMessages(100);
        closeP2P();
        thumbIcon.setVisibility(View.VISIBLE);
        loadRL.setVisibility(View.VISIBLE);
    }

    /**
     * Built in onCreateView on the main thread, so messages are handled there; once the activity
     * has been collected, the weak reference is null and messages are ignored.
     */
    class PreviewHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        PreviewHandler(Activity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        // what 0 carries the speed as a boxed double, printed as-is with a "KB/s"
                        // suffix.
                        double netSpeed = (double) msg.obj;
                        mBitRateTv.setText(netSpeed + "KB/s");
                        break;
                    case 100:
                        P2PStreamCall.getInstanceP2P().getDeviceInformation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
