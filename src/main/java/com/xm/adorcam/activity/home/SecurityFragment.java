/*
 * Shows the security tab either for one device, with a grid of modes, or for the home device list,
 * and switches a device's security scene mode over P2P. Tapping a mode records the target scene
 * value, queues command 16, registers for EventBus and connects P2P on a pool thread. The
 * "bus_send_cmd" event then drains the queue and sends per-camera states built from the cached
 * scene list. The device's "16" reply saves each camera's states to the database and MMKV and
 * sends the mode to the server; on success it re-fetches the scene list so later sends use fresh
 * data. Error events and onStop end the P2P session, and onStop also drops the EventBus
 * registration.
 */
package com.xm.adorcam.activity.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.params.ButtonParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddDeviceTypeActivity;
import com.xm.adorcam.adapter.ItemModelAdapter;
import com.xm.adorcam.adapter.SecurityDevicesAdapter;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.SecurityModeItem;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.entity.resp.scene.RespScene;
import com.xm.adorcam.entity.resp.scene.RespSceneMode;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CmdList;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;
import com.xm.sdk.bean.CameraSceneInfo;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityFragment extends Fragment {

    /**
     * Position in the home device list, read from the "intent" argument. Index 0 shows the device
     * list unless the screen comes from settings or exactly one device exists.
     */
    private int deviceIndex;
    /**
     * True when the "setting" argument is set. The left title button then finishes the activity
     * instead of opening the home menu, and index 0 opens the single-device panel.
     */
    private boolean isSecuritySetting;
    private View mFragmentView;
    /**
     * Device whose modes the grid controls. It is set only on the single-device paths of initView,
     * so it stays null when the list panel is shown.
     */
    private DeviceInfo mDeviceInfo;

    private CommonTitleBar titleBar;
    private SwipeRecyclerView mRecyclerView;
    private LinearLayout devicesLL, deviceLL;
    private GridView mGridView;
    private ViewFlipper viewFlipper;

    private View headerView;
    private View footerView;

    private ItemModelAdapter itemModelAdapter;

    private int mode = 1;

    SecurityDevicesAdapter mSecurityDevicesAdapter;

    /**
     * Set by setMode, so onStop unregisters from EventBus only after this fragment has registered
     * itself there.
     */
    private boolean isEventBus;
    /**
     * Pending P2P command codes. setMode appends 16, and sendCmd consumes the codes once the
     * "bus_send_cmd" event arrives.
     */
    private CmdList<Integer> cmdList = new CmdList<>();

    /**
     * Scene value sent to the device, mapped from the grid position: 0 gives 1, 1 gives 2, 2 gives
     * 0 (all states cleared, after confirmation), and 3 gives 3.
     */
    private int sceneMode;
    /**
     * Per-camera states built by setSceneMode. sceneMode reuses them to persist the states once
     * the device accepts the change.
     */
    private List<CameraSceneInfo> sceneInfos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.f_tab_security_layout, container, false);

        // Without arguments the defaults stay in place: deviceIndex 0, not opened from settings,
        // and mode 1.
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceIndex = bundle.getInt("intent", 0);
            isSecuritySetting = bundle.getBoolean("setting", false);
            mode = bundle.getInt("mode");
        }

        // Any exception in initView, such as a device list that is too short, is printed and
        // swallowed, so the inflated view is still returned even if it is only partly set up.
        try {
            initView(mFragmentView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mFragmentView;
    }

    /**
     * Picks one of two panels: the single-device panel with the mode grid, or the device list. The
     * title bar icons and the right button's visibility follow that choice.
     */
    private void initView(View view) {
        titleBar = (CommonTitleBar) view.findViewById(R.id.tab_security_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener((v, action, extra) -> {
            if (action == CommonTitleBar.ACTION_LEFT_BUTTON && !isSecuritySetting) {
                ((HomeTabHostActivity) getActivity()).clickMenu();
            } else if (action == CommonTitleBar.ACTION_LEFT_BUTTON && isSecuritySetting) {
                getActivity().finish();
            }
        });

        devicesLL = (LinearLayout) view.findViewById(R.id.tab_security_devices_ll);
        deviceLL = (LinearLayout) view.findViewById(R.id.tab_security_device_ll);
        mRecyclerView = (SwipeRecyclerView) view.findViewById(R.id.tab_security_recycler_view);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.tab_security_grid_view_flipper);
        List<DeviceInfo> mDeviceInfoList = DBUtils.getInstance().getHomeBaseList();
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        // Example: from the home tab with three devices and index 0, the list panel shows. With
        // exactly one device, or when opened from settings, index 0 opens that device's panel
        // directly.
        if (deviceIndex == 0) {
            if (isSecuritySetting || mDeviceInfoList.size() == 1) {
                devicesLL.setVisibility(View.GONE);
                deviceLL.setVisibility(View.VISIBLE);
                titleBar.getRightImageButton().setVisibility(View.VISIBLE);

                // deviceIndex indexes the home device list, so the list must hold at least
                // deviceIndex + 1 entries. Otherwise the exception ends initView early and is
                // caught in onCreateView.
                mDeviceInfo = DBUtils.getInstance().getDeviceInfo(mDeviceInfoList.get(deviceIndex).getDeviceSn());
                titleBar.getCenterTextView().setText(mDeviceInfo.getName());
                if (mDeviceInfoList.size() == 1) {
                    titleBar.getLeftImageButton().setImageResource(R.drawable.title_bar_menu_green);
                } else {
                    titleBar.getLeftImageButton().setImageResource(R.drawable.title_back);
                }
            } else {
                if (mDeviceInfoList.size() == 0) {
                    devicesLL.setVisibility(View.VISIBLE);
                    deviceLL.setVisibility(View.GONE);

                    titleBar.getRightImageButton().setVisibility(View.GONE);
                    titleBar.getLeftImageButton().setImageResource(R.drawable.title_bar_menu_green);

                    // With no devices, the list shows a no-device header and a footer whose button
                    // opens AddDeviceTypeActivity.
                    headerView = getLayoutInflater().inflate(R.layout.layout_header_no_device, mRecyclerView, false);
                    mRecyclerView.addHeaderView(headerView);
                    footerView = getLayoutInflater().inflate(R.layout.layout_devices_footer, mRecyclerView, false);
                    footerView.findViewById(R.id.f_devices_add_device).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), AddDeviceTypeActivity.class);
                            startActivity(intent);
                        }
                    });
                    mRecyclerView.addFooterView(footerView);
                } else {
                    devicesLL.setVisibility(View.VISIBLE);
                    deviceLL.setVisibility(View.GONE);

                    titleBar.getRightImageButton().setVisibility(View.GONE);
                }
            }
        } else {
            devicesLL.setVisibility(View.GONE);
            deviceLL.setVisibility(View.VISIBLE);
            titleBar.getRightImageButton().setVisibility(View.VISIBLE);

            // A nonzero index always opens that device's panel with a back icon, whatever the
            // setting flag.
            mDeviceInfo = DBUtils.getInstance().getDeviceInfo(mDeviceInfoList.get(deviceIndex).getDeviceSn());
            titleBar.getCenterTextView().setText(mDeviceInfo.getName());
            titleBar.getLeftImageButton().setImageResource(R.drawable.title_back);
        }

        mSecurityDevicesAdapter = new SecurityDevicesAdapter(getContext(), mDeviceInfoList);
        mRecyclerView.setAdapter(mSecurityDevicesAdapter);
        mGridView = (GridView) view.findViewById(R.id.tab_security_grid_view);
        // mDeviceInfo may still be null here when the list panel is shown. The grid adapter is
        // built either way, and its current index seeds the first flipper page without animation.
        itemModelAdapter = new ItemModelAdapter(getContext(), mDeviceInfo);
        mGridView.setAdapter(itemModelAdapter);

        AppLog.log("initViewFlipper getCurrentIndex--->" + itemModelAdapter.getCurrentIndex());
        initViewFlipper(itemModelAdapter.getCurrentIndex(), false);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A device of type 1 carries sub-devices. With none attached there is no camera to
                // configure, so the tap is rejected before anything is queued.
                if (mDeviceInfo != null && mDeviceInfo.getDeviceType() == 1) {
                    List<DeviceInfo> deviceItems = mDeviceInfo.getDeviceItems();
                    if (deviceItems == null || deviceItems.size() == 0) {
                        SnackBarUtils.topWarnMessage(view, view.getContext().getString(R.string.security_mode_not_set_str));
                        return;
                    }
                }

                AppLog.log("gridView position = " + position);
                // Position 2 sets scene 0 and only asks for confirmation. setMode(2) runs from the
                // dialog's positive button, so cancelling leaves sceneMode at 0 but sends nothing.
                if (position == 2) {
                    sceneMode = 0;
                    tipsMessage();
                    return;
                }
                // Example: tapping position 1 sets sceneMode to 2 and calls setMode(1). The device
                // then gets mode 2, while index records grid position 1.
                switch (position) {
                    case 0:
                        sceneMode = 1;
                        break;
                    case 1:
                        sceneMode = 2;
                        break;
                    case 2:
                        sceneMode = 0;
                        break;
                    case 3:
                        sceneMode = 3;
                        break;
                }
                setMode(position);
            }
        });
    }

    /**
     * 设置模式
     *
     * @param mode
     */
    private void setMode(final int mode) {
        // The parameter is a grid position, not a scene value. It is kept in index to choose the
        // flipper page later.
        this.index = mode;
        // The command is queued before connecting, so sendCmd finds it when the connection event
        // arrives.
        cmdList.add(16);
        //连接P2P
        LoadingDialog.showDialog(getActivity());
        // The check avoids a double registration when a mode is tapped again before onStop. The
        // subscriber must be registered before the P2P events fire.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        isEventBus = true;
        // The device is re-read from the database on a pool thread, so the connect call does not
        // block the main thread.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(mDeviceInfo.getDeviceSn());
                P2PStreamCall.getInstance().connectDevice(deviceInfo);
            }
        });
    }

    /**
     * Asks for confirmation before the mode at grid position 2 (scene 0) is sent. Back and outside
     * touches cannot dismiss the dialog; only its two buttons close it.
     */
    private void tipsMessage() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_warning, null);

        TextView mMessageTV = (TextView) view.findViewById(R.id.dialog_warning_message);
        view.findViewById(R.id.dialog_warning_icon).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.dialog_hint);
        mMessageTV.setText(getString(R.string.tab_security_close_message));
        new CircleDialog.Builder()
                .setWidth(0.75f)
                .setBodyView(view, null)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes grid position 2 so the flipper shows that page. sceneMode was
                        // already set to 0 by the grid click.
                        setMode(2);
                    }

                }).configPositive(new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
                params.textColor = Color.parseColor("#FD4A2E");
            }
        })
                .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                }).show(getFragmentManager());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters only if setMode registered. Closing P2P here ends any open session, and
        // replies arriving after the unregistration are no longer handled.
        if (isEventBus && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        closeP2P();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null when initView stopped before creating it.
        if (mSecurityDevicesAdapter != null) {
            mSecurityDevicesAdapter.notifyDataSetChangedData();
        }
    }

    /**
     * Called from the error handlers, the save callbacks and onStop. Because the method is
     * synchronized, overlapping calls on this fragment run one at a time.
     */
    private synchronized void closeP2P() {
        P2PStreamCall.getInstance().stopConnect();
    }

    /**
     * Builds a page from the adapter item at position mode (HTML text and icon) and appends it.
     * With isNext, the flipper moves to the new page and drops the first one. Example: one page
     * plus the new one makes two; showNext shows index 1, and removeViewAt(0) leaves one page
     * again.
     */
    private void initViewFlipper(int mode, boolean isNext) {
        AppLog.log("initViewFlipper --->" + mode);
        View mHeaderView = getLayoutInflater().inflate(R.layout.flipper_security_item, null);
        TextView mModelMessage = (TextView) mHeaderView.findViewById(R.id.flipper_security_des);
        ImageView mIcon = (ImageView) mHeaderView.findViewById(R.id.flipper_security_icon);
        SecurityModeItem item = itemModelAdapter.getIndexItem(mode);
        mModelMessage.setText(Html.fromHtml(item.getModeMessage()));
        mIcon.setImageResource(item.getModeDrawable());
        viewFlipper.addView(mHeaderView);
        if (isNext) {
            viewFlipper.showNext();
            viewFlipper.removeViewAt(0);
        }

    }

    /**
     * EventBus 接收消息
     *
     * @param busBase
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase busBase) {
        // Exceptions from any handler, such as a tag that is not a number, are caught and printed
        // here.
        try {
            switch (busBase.getType()) {
                case "bus_error_connect":
                    p2pErrorConnect(busBase.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(busBase.getTag().toString());
                    break;
                case "bus_send_cmd":
                    sendCmd();
                    break;
                // Type "16" is the device's reply to command 16, which setSceneMode sends.
                case "16":
                    sceneMode(busBase.getTag().toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * P2P 断开错误
     *
     * @param disconnectCode
     */
    public void p2pErrorConnect(String disconnectCode) {
        AppLog.log("p2pErrorConnect--->" + disconnectCode);
        // The tag must be a decimal code; otherwise Integer.valueOf throws and the steps below are
        // skipped.
        int disconnectCodeResult = Integer.valueOf(disconnectCode);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(disconnectCodeResult));
        LoadingDialog.dismissDialog();
        closeP2P();
    }

    public void p2pErrorMessage(String testBusBase) {
        AppLog.log("p2pErrorMessage ------> " + testBusBase);
        try {
            JSONObject jsonObject = new JSONObject(testBusBase);
            // The tag is JSON with an integer "errno". If parsing fails no message is shown, but
            // the dialog is still dismissed and P2P is closed.
            int errorCode = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(getActivity(), titleBar, ResultCode.getP2PCodeMessage(errorCode));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LoadingDialog.dismissDialog();
        closeP2P();
    }

    /**
     * 发送命令
     */
    public void sendCmd() {
        AppLog.log("发送命令");
        // Drains the queue from its head, and codes other than 16 are removed without action. Each
        // 16 sends the current sceneMode, so two taps before the connection is ready send the
        // latest mode twice.
        while (cmdList.size() > 0) {
            switch (cmdList.get(0)) {
                case 16:
                    setSceneMode(sceneMode);
                    break;
            }
            cmdList.remove(0);
        }
    }

    /**
     * P2P 设置模式返回
     *
     * @param testBusBase
     */
    public void sceneMode(String testBusBase) {
        AppLog.log(testBusBase);
        try {
            JSONObject jsonObject = new JSONObject(testBusBase);
            String result = jsonObject.getString("result");
            RespSceneMode mSceneMode = new RespSceneMode();
            // Only an "ok" result persists states, calls the server, advances the flipper and
            // updates the selection. Any other result only dismisses the loading dialog and closes
            // the session. A missing "result" key throws, which only dismisses the loading dialog.
            if (result != null && result.equals("ok")) {
                //保存数据
                for (CameraSceneInfo info : sceneInfos) {
                    DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(info.getCameraSn());
                    deviceInfo.setSceneMode(sceneMode);
                    deviceInfo.setPushState(info.isPushState() ? 1 : 0);
                    deviceInfo.setRecordState(info.isRecordState() ? 1 : 0);
                    // These fields are overwritten on each pass, so the server request carries the
                    // states of the last camera in sceneInfos.
                    mSceneMode.setPush_state(info.isPushState() ? 1 : 0);
                    mSceneMode.setRecord_state(info.isRecordState() ? 1 : 0);
                    mSceneMode.setCamera_alarm_state(info.isCameraAlarmState() ? 1 : 0);
                    mSceneMode.setBase_alarm_state(info.isBaseAlarmState() ? 1 : 0);
                    AppLog.log("保存 --->" + info.getCameraSn());
                    AppLog.log("保存 --->sceneMode " + sceneMode);
                    DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);
                    // The mode is mirrored in MMKV under "scene_mode" plus the SN. For example, SN
                    // C1 gives the key "scene_modeC1".
                    String key = "scene_mode" + deviceInfo.getDeviceSn();
                    AppLog.log("sceneModeKey = " + key + " | mode = " + deviceInfo.getSceneMode());
                    MMKVUtils.getSceneMode().putInt(key, deviceInfo.getSceneMode());
                }
                mSceneMode.setScene_mode(sceneMode);
                //保存数据完成，开始调用服务器配置
                List<String> cameraSnList = new ArrayList<>();
                // The server request names every sub-device SN for a type 1 device, or none if it
                // has none. Otherwise it names only the device's own SN.
                if (mDeviceInfo.getDeviceType() == 1) {
                    List<DeviceInfo> deviceItems = mDeviceInfo.getDeviceItems();
                    if (deviceItems != null && deviceItems.size() > 0) {
                        for (DeviceInfo info : deviceItems) {
                            cameraSnList.add(info.getDeviceSn());
                        }
                    }
                } else {
                    cameraSnList.add(mDeviceInfo.getDeviceSn());
                }
                XMAccountController.saveCameraScenMode(cameraSnList, mSceneMode, new OkHttpUtil.NetCall() {
                    @Override
                    public void success(Result response, Call call, String json) {
                        LoadingDialog.dismissDialog();
                        AppLog.log(json);
                        closeP2P();
                        // Refreshing the cached scene list keeps later setSceneMode calls in step
                        // with what the server saved.
                        getSceneMode();
                    }

                    @Override
                    public void failed(Call call, IOException e) {
                        LoadingDialog.dismissDialog();
                        closeP2P();
                    }

                    @Override
                    public void error(HttpErrorInfo errorInfo) {
                        // The error callback shows a message only when the network is unavailable.
                        if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(SecurityFragment.this.getActivity(), titleBar, getString(R.string.network_loading_error_string));
                        }
                    }
                });
                // These run right after the request starts, without waiting for the server. The
                // flipper is keyed by grid position (index) and the adapter selection by scene
                // value; for example, position 2 pairs with scene 0.
                initViewFlipper(index, true);
                itemModelAdapter.setSelectIndex(sceneMode);
            } else {
                LoadingDialog.dismissDialog();
                closeP2P();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LoadingDialog.dismissDialog();
        }
        AppLog.log(testBusBase);
    }

    int index;

    /**
     * Builds one CameraSceneInfo for each pairing of a sub-device with a cached scene entry that
     * has the same SN, then sends them with mode over P2P.
     */
    private void setSceneMode(int mode) {
        AppLog.log("mode = " + mode);
        List<RespScene> scene_list = DBUtils.getInstance().getScenMode().getScene_list();
        // Cleared first, so a reply handled by sceneMode saves only this request's cameras.
        sceneInfos.clear();
        // With no cached scene list the mode is still sent, with an empty camera list.
        if (scene_list != null) {
            List<DeviceInfo> deviceItems = mDeviceInfo.getDeviceItems();
            for (DeviceInfo deviceInfo : deviceItems) {
                for (RespScene item : scene_list) {
                    if (item.getCamera_sn().equals(deviceInfo.getDeviceSn())) {
                        CameraSceneInfo info = new CameraSceneInfo();
                        info.setCameraSn(item.getCamera_sn());
                        List<RespSceneMode> mode_list = item.getMode_list();
                        for (RespSceneMode item1 : mode_list) {
                            // Mode 0 turns every state off and needs only the first mode entry to
                            // reach this branch. With an empty mode_list, the info is added with
                            // its initial states.
                            if (mode == 0) {
                                info.setRecordState(false);
                                info.setPushState(false);
                                info.setCameraAlarmState(false);
                                info.setBaseAlarmState(false);
                                break;
                            } else {
                                // For other modes, the first entry whose scene_mode matches
                                // supplies the four states; with no match, the info keeps its
                                // initial states. Example: for mode 2 with entries for modes 1, 2
                                // and 3, the states come from the mode 2 entry.
                                if (item1.getScene_mode() == mode) {
                                    info.setRecordState(item1.getRecord_state() == 1 ? true : false);
                                    info.setPushState(item1.getPush_state() == 1 ? true : false);
                                    info.setCameraAlarmState(item1.getCamera_alarm_state() == 1 ? true : false);
                                    info.setBaseAlarmState(item1.getBase_alarm_state() == 1 ? true : false);
                                    break;
                                }
                            }
                        }
                        sceneInfos.add(info);
                    }
                }
            }
        }
        P2PStreamCall.getInstanceP2P().setDeviceSceneMode(mode, sceneInfos);
    }

    /**
     * Fetches scene settings for every camera in the database, not only this device's, and caches
     * the raw JSON when the response reports success.
     */
    public void getSceneMode() {
        List<DeviceInfo> cameraList = DBUtils.getInstance().getCameraList();
        ArrayList<String> cameraSnList = new ArrayList<>();
        // The loop variable shadows the mDeviceInfo field, which stays unchanged.
        for (DeviceInfo mDeviceInfo : cameraList) {
            cameraSnList.add(mDeviceInfo.getDeviceSn());
        }
        XMAccountController.getCameraSceneMode(cameraSnList, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result response, Call call, String json) {
                AppLog.log(json);
                LoadingDialog.dismissDialog();
                if (response.isResult()) {
                    DBUtils.getInstance().saveScenMode(json);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(SecurityFragment.this.getActivity(), titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }
}
