/*
 * Runs the add-device guide step that connects to the new device over P2P, plays its live video on
 * a SurfaceView, and shows Wi-Fi signal strength and bit rate. fetchData marks the page as shown
 * and calls connectDevice. connectDevice wires the decoder surface, the traffic meter (which
 * reports to previewHandler) and the connection on a pool thread. Each getDeviceInformation result
 * schedules message 100, which asks the device for information again, so signal readings refresh
 * about every 2 s. cleanData and onStop cancel that message before closing the connection, and
 * nextPager appends a QRCodeFragment after the current page.
 */
package com.xm.halo.activity.device.guide;

import android.annotation.SuppressLint;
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

import com.blankj.utilcode.util.BusUtils;
import com.xm.halo.R;
import com.xm.halo.activity.device.AddGuideActivity;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.utils.CameraUtils;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.TrafficUtils;
import com.xm.halo.views.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PreviewEffectFragment extends GuideBase {
    private View rootView;
    Button nextBT;
    private TextView title;
    private ViewPager viewPager;
    private TextView mBitRateTv, mWifiSignalTv;
    private SurfaceView surfaceView;
    private ImageView thumbIcon, signalIcon;
    private RelativeLayout loadRL;
    private TextView signalTv, signalMessageTV;
    /**
     * Set only by fetchData; onResume reconnects only once the page has actually been shown.
     */
    private boolean isInit;
    private PreviewHandler previewHandler;
    /**
     * Counts connection attempts; p2pErrorConnect uses it to allow automatic retries but give up
     * on every third attempt.
     */
    private int reConnectNum = 0;


    @SuppressLint("HandlerLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //注册BusUtils
        BusUtils.register(this);
        // The inflated layout is kept across view re-creation, so findViewById and the listeners
        // run only the first time.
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
                public void onClick(View view) {
                    // Hands result code 200 to the calling screen before closing the guide.
                    getActivity().setResult(200);
                    getActivity().finish();
                }
            });

            // Created once with the view; it holds the activity only weakly.
            previewHandler = new PreviewHandler(getActivity());

        }
        return rootView;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void setTitleTextView(TextView title) {
        this.title = title;
    }

    /**
     * Drops every page after the current one, so the new QR page lands directly after this one.
     * Example: 5 pages with current index 2 are trimmed to 3, growing to 4 after the add, and the
     * pager then moves to index 3.
     */
    public void nextPager() {
        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();
        if (viewPager.getCurrentItem() != list.size() - 1) {
            while (viewPager.getCurrentItem() != list.size() - 1) {
                list.remove(list.size() - 1);
            }
        }
        QRCodeFragment qrCodeFragment = new QRCodeFragment();
        list.add(qrCodeFragment);
        qrCodeFragment.setViewPager(viewPager);
        addGuideActivity.fragmentAdapter.setList(list);

        viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
    }

    @Override
    public void fetchData() {
        title.setText(getString(R.string.add_device_guide_preview_effect_title));
        isInit = true;
        connectDevice();
    }

    @Override
    public void cleanData() {
        // Cancels the pending info poll before closing, so no request fires against a closed
        // connection.
        previewHandler.removeMessages(100);
        closeP2P();
        // Puts the thumbnail and loading overlay back for the next time the stream starts.
        thumbIcon.setVisibility(View.VISIBLE);
        loadRL.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        //注册BusUtils
        BusUtils.register(this);
        // Resets the readouts so stale values are not shown while reconnecting.
        mWifiSignalTv.setText("0%");
        mBitRateTv.setText("0.00KB/s");
        if (isInit) {
            LogPrint.print_s("connect---->");
            connectDevice();
        }
    }

    @Override
    public void onStop() {
        LogPrint.print_s("onStop");
        super.onStop();
        // Mirrors cleanData: unregisters from the bus, stops polling, closes P2P and restores the
        // placeholders.
        BusUtils.unregister(this);
        previewHandler.removeMessages(100);
        closeP2P();
        thumbIcon.setVisibility(View.VISIBLE);
        loadRL.setVisibility(View.VISIBLE);
    }

    private void connectDevice() {
        // Incremented on the calling thread before the worker runs, so each attempt is counted
        // even if the worker exits early.
        reConnectNum++;
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
                // The fragment may be detached by the time the pool thread runs, so a null
                // activity ends the attempt.
                if(addGuideActivity == null)return;
                // For device type 1 nothing is started at all.
                if (addGuideActivity.getDeviceInfo().getDeviceType() != 1) {
                    LogPrint.print_s(""+addGuideActivity.getDeviceInfo());
                    // The device record is re-read from the database by serial number, and that
                    // copy is passed to connectDevice.
                    DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(addGuideActivity.getDeviceInfo().getDeviceSn());
                    LogPrint.print_s("deviceInfo = " + deviceInfo);
                    P2PStreamCall.getInstance().setLiveView(true);
                    // The surface and decoder are prepared, and the speed meter is pointed at
                    // previewHandler, before the connection is opened.
                    P2PStreamCall.getCodecInstance().setSurfaceView(surfaceView);
                    P2PStreamCall.getCodecInstance().play();
                    TrafficUtils.getInstance(getActivity()).setHandler(previewHandler).startCalculateNetSpeed();
                    P2PStreamCall.getInstance().connectDevice(deviceInfo);
                }
            }
        });
    }

    public void p2pErrorConnect(String tag) {
        LogPrint.print_s("p2pErrorConnect paramString = " + tag);
        // The tag must be a decimal error code; a non-numeric string throws NumberFormatException
        // here.
        int i = Integer.valueOf(tag).intValue();
        // Codes -12 and -13 are retried, except when reConnectNum is a multiple of 3. Example: the
        // first attempt makes the count 1 and fails with -12, so it retries (count 2), fails again
        // and retries (count 3). The next -12 sees 3 % 3 == 0, so it warns and closes.
        if (((i != -12) && (i != -13)) || (this.reConnectNum % 3 == 0)) {
            SnackBarUtils.topWarnMessage(this.thumbIcon, ResultCode.getP2PCodeMessage(i));
            closeP2P();
            return;
        }
        // A retry happens only while the page is visible.
        if (!isHidden()) {
            connectDevice();
        }
    }

    public void startVideoStream(String tag) {
        LogPrint.print_s(tag);
        // Called once video is flowing: hides the placeholder and loading overlay.
        thumbIcon.setVisibility(View.GONE);
        loadRL.setVisibility(View.GONE);
    }

    public void p2pErrorMessage(String tag) {
        LogPrint.print_s("p2pErrorMessage paramString = " + tag);
        try {
            // Expects JSON with an "errno" field; if parsing fails the error is only printed, but
            // the connection is still closed below.
            JSONObject localJSONObject = new JSONObject(tag);
            int i = localJSONObject.getInt("errno");
            SnackBarUtils.topErrorMessage(getActivity(), this.thumbIcon, ResultCode.getP2PCodeMessage(i));
        } catch (JSONException localJSONException) {
            localJSONException.printStackTrace();
        }
        closeP2P();
    }

    private void closeP2P() {
        // Tears down in order: loading dialog, video stream, connection, decoder, speed meter.
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstanceP2P().stopVideoStream();
        P2PStreamCall.getInstance().stopConnect();
        P2PStreamCall.getCodecInstance().stop();
        TrafficUtils.getInstance(getActivity()).stopCalculateNetSpeed();
    }

    public void getDeviceInformation(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            int signal = jsonObject.getInt("signal");
            int uid = CameraUtils.getGuideWiFiSignal(signal, getContext());
            signalIcon.setImageResource(uid);
            // The thresholds are in dBm, tested from strongest down. Example: -60 is not above -55
            // but is above -70, so it gets level 3; exactly -85 falls through to level 1.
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
            int signalPerc = CameraUtils.getWiFiSignalPerc(signal, getActivity());
            // A percentage of -1 clears the text and returns early. This skips the reschedule
            // below, so polling stops; a JSON error stops it the same way.
            if (signalPerc == -1) {
                mWifiSignalTv.setText("");
                return;
            } else {
                // Readings under 50% are shown in red, all others in white.
                if (signalPerc < 50) {
                    mWifiSignalTv.setText(signalPerc + "%");
                    mWifiSignalTv.setTextColor(getResources().getColor(R.color.color_text_error_red));
                } else {
                    mWifiSignalTv.setText(signalPerc + "%");
                    mWifiSignalTv.setTextColor(getResources().getColor(R.color.color_title_text_white));
                }
            }

        } catch (JSONException e) {
            LogPrint.print_s(e.toString());
            return;
        }

        signalMessageTV.setTextColor(Color.parseColor("#000000"));
        // Schedules the next info request in 2 s; handleMessage case 100 sends it, and the reply
        // lands here again.
        previewHandler.sendEmptyMessageDelayed(100, 2000);
    }

    /**
     * Asks the device to start its video stream and then to report its information, which starts
     * the signal polling.
     */
    public void sendCmd() {
        LogPrint.print_s("发送命令");
            P2PStreamCall.getInstanceP2P().startVideoStream();
            P2PStreamCall.getInstanceP2P().getDeviceInformation();
    }


    /**
     * Receives two messages on the main thread: what 0 carries the speed as a boxed double from
     * the traffic meter, and what 100 triggers the next device-info request.
     */
    class PreviewHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        PreviewHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, messages are ignored.
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        double speed = (double) msg.obj;
                        mBitRateTv.setText(speed + "KB/s");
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
