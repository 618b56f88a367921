/*
 * Lets the user view base stations and switch a base's security scene mode, then pushes that mode
 * to the device over P2P and to the server. The base-station list from DBUtils and the fragment
 * arguments decide whether a device list or a single device's mode grid is shown. Tapping a grid
 * item queues command 16, registers on BusUtils and connects on a pool thread. sendCmd drains the
 * queue into setSceneMode, which builds per-camera settings from the cached scene list that
 * getSceneMode stores. sceneMode handles the device's JSON reply by saving each camera's state
 * locally, reporting it to the server and updating the flipper and grid selection.
 */
package com.xm.halo.activity.home;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.blankj.utilcode.util.BusUtils;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.params.ButtonParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.device.AddDeviceTypeActivity;
import com.xm.halo.adapter.ItemModelAdapter;
import com.xm.halo.adapter.SecurityDevicesAdapter;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.entity.SecurityModeItem;
import com.xm.halo.entity.resp.scene.RespScene;
import com.xm.halo.entity.resp.scene.RespSceneMode;
import com.xm.halo.utils.CmdList;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.LoadingDialog;
import com.xm.sdk.bean.CameraSceneInfo;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityFragment extends Fragment {

    private View rootView;

    private CommonTitleBar titleBar;
    private SwipeRecyclerView recyclerView;
    private LinearLayout devicesLL, deviceLL;
    private ViewFlipper viewFlipper;
    private GridView gridView;
    /**
     * Taken from the "mode" argument when a bundle exists; Bundle.getInt returns 0 for a missing
     * key, so the initial 1 survives only when there are no arguments.
     */
    private int mode = 1;
    private View headerView, footerView;
    SecurityDevicesAdapter adapter;
    /**
     * Set to true only in setMode; onStop uses it so that BusUtils.unregister runs only after a
     * register call.
     */
    private boolean isEventBus;
    private boolean isSecuritySetting;//是安防设置

    /**
     * Rebuilt by setSceneMode on each send and read by sceneMode when the reply arrives, so it
     * carries the per-camera flags from request to reply.
     */
    private List<CameraSceneInfo> sceneInfos = new ArrayList<>();
    private DeviceInfo mDeviceInfo;
    private ItemModelAdapter itemModelAdapter;
    /**
     * Read from the "intent" argument, default 0; 0 lets the station count pick the layout, any
     * other value picks that station directly.
     */
    private int deviceIndex;
    /**
     * Pending command codes; setMode adds 16 and sendCmd removes entries from the front until the
     * list is empty.
     */
    private CmdList<Integer> cmdList = new CmdList<>();
    /**
     * Device-side scene value, which differs from the grid position: positions 0, 1, 2, 3 map to
     * modes 1, 2, 0, 3.
     */
    private int sceneMode;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_tab_security_layout, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceIndex = bundle.getInt("intent", 0);
            isSecuritySetting = bundle.getBoolean("setting", false);
            // Without a "mode" key this sets the field to 0, overriding its initial 1.
            mode = bundle.getInt("mode");
        }

        initView(rootView);
        return rootView;
    }

    private void initView(View view) {
        titleBar = view.findViewById(R.id.tab_security_title_bar);
        // Fake bold draws the title heavier without needing a bold typeface.
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // The left button opens the host menu on the home tab and closes the activity on
                // the setting screen; the cast needs the host to be HomeTabHostActivity.
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON && !isSecuritySetting) {
                    ((HomeTabHostActivity) getActivity()).clickMenu();
                } else if (action == CommonTitleBar.ACTION_LEFT_BUTTON && isSecuritySetting) {
                    getActivity().finish();
                }
            }
        });

        devicesLL = view.findViewById(R.id.tab_security_devices_ll);
        deviceLL = view.findViewById(R.id.tab_security_device_ll);

        recyclerView = view.findViewById(R.id.tab_security_recycler_view);
        viewFlipper = view.findViewById(R.id.tab_security_grid_view_flipper);

        //获取基站设备列表
        List<DeviceInfo> deviceInfo = DBUtils.getInstance().getHomeBaseList();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The list size does not depend on item content, so the RecyclerView can skip relayout
        // when its adapter changes.
        recyclerView.setHasFixedSize(true);

        // deviceIndex 0 chooses the layout from the base-station count. Exactly one station, or
        // the setting screen, shows the single-device view. None shows the list with an
        // empty-state header and an add-device footer. Several show the plain list.
        if (deviceIndex == 0) {
            if (isSecuritySetting || deviceInfo.size() == 1) {
                devicesLL.setVisibility(View.GONE);
                deviceLL.setVisibility(View.VISIBLE);
                titleBar.getRightImageButton().setVisibility(View.VISIBLE);

                // With deviceIndex 0 this reads the first station, so it needs the list to be
                // non-empty.
                mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceInfo.get(deviceIndex).getDeviceSn());

                titleBar.getCenterTextView().setText(mDeviceInfo.getName());

                // One station means this is the home tab, so the menu icon is shown; on the
                // setting screen with several stations a back arrow is shown instead.
                if (deviceInfo.size() == 1) {
                    titleBar.getLeftImageButton().setImageResource(R.drawable.title_bar_menu_green);
                } else
                    titleBar.getLeftImageButton().setImageResource(R.drawable.title_back);

            } else if (deviceInfo.size() == 0) {
                devicesLL.setVisibility(View.VISIBLE);
                deviceLL.setVisibility(View.GONE);
                titleBar.getRightImageButton().setVisibility(View.GONE);
                titleBar.getLeftImageButton().setImageResource(R.drawable.title_bar_menu_green);

                // Header and footer are added only when there are no stations; the footer's button
                // opens AddDeviceTypeActivity to add one.
                headerView = getLayoutInflater().inflate(R.layout.layout_header_no_device, recyclerView, false);

                recyclerView.addHeaderView(headerView);

                footerView = getLayoutInflater().inflate(R.layout.layout_devices_footer, recyclerView, false);
                footerView.findViewById(R.id.f_devices_add_device).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), AddDeviceTypeActivity.class);
                        startActivity(intent);
                    }
                });

                recyclerView.addFooterView(footerView);
            } else {
                devicesLL.setVisibility(View.VISIBLE);
                deviceLL.setVisibility(View.GONE);

                titleBar.getRightImageButton().setVisibility(View.GONE);
            }

        } else {
            devicesLL.setVisibility(View.GONE);
            deviceLL.setVisibility(View.VISIBLE);

            titleBar.getRightImageButton().setVisibility(View.VISIBLE);

            // A non-zero deviceIndex is used as an index into the base-station list and must be
            // less than its size.
            mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceInfo.get(deviceIndex).getDeviceSn());

            titleBar.getCenterTextView().setText(mDeviceInfo.getName());

            titleBar.getLeftImageButton().setImageResource(R.drawable.title_back);
        }
        // The adapter is built from the full station list in every branch, even when the list
        // container is hidden.
        adapter = new SecurityDevicesAdapter(getContext(), deviceInfo);
        recyclerView.setAdapter(adapter);


        gridView = view.findViewById(R.id.tab_security_grid_view);
        // mDeviceInfo stays null here when deviceIndex is 0 and there are several stations, so the
        // grid adapter receives null in that case.
        itemModelAdapter = new ItemModelAdapter(getContext(), mDeviceInfo);
        gridView.setAdapter(itemModelAdapter);
        LogPrint.print_s("initViewFlipper getCurrentIndex--->" + itemModelAdapter.getCurrentIndex());
        // Passing false appends the first page without removing anything, so the flipper starts
        // with exactly one page.
        initViewFlipper(itemModelAdapter.getCurrentIndex(), false);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A device of type 1 needs at least one child device before any mode can be
                // chosen; otherwise a warning is shown and nothing is sent.
                if (mDeviceInfo != null && mDeviceInfo.getDeviceType() == 1) {
                    List<DeviceInfo> cameras = mDeviceInfo.getDeviceItems();
                    if (cameras == null || cameras.size() == 0) {
                        SnackBarUtils.topWarnMessage(view, view.getContext().getString(R.string.security_mode_not_set_str));
                        return;
                    }
                }

                LogPrint.print_s("gridView position = " + position);
                // Example: tapping the fourth item (position 3) sets sceneMode to 3 and calls
                // setMode(3); the third item (position 2) sets mode 0 and asks for confirmation.
                switch (position) {
                    case 0:
                        sceneMode = 1;
                        break;
                    case 1:
                        sceneMode = 2;
                        break;
                    case 2:
                        // Position 2 turns security off, so it goes through tipsMessage and
                        // returns here; setMode runs only if the user confirms.
                        sceneMode = 0;
                        tipsMessage();
                        return;
                    case 3:
                        sceneMode = 3;
                        break;
                }
                setMode(position);
            }
        });
    }

    /**
     * Records the grid position in index for the flipper update and queues command 16. It then
     * registers on BusUtils and starts the connection on a pool thread. Registration comes before connectDevice
     * so no callback from this connection arrives before this fragment is listening.
     */
    private void setMode(int position) {

        // The grid position is kept for the flipper page shown after a successful reply, while
        // sceneMode holds the value sent to the device.
        index = position;
        cmdList.add(16);

        LoadingDialog.showDialog(getContext());
        isEventBus = true;
        BusUtils.register(SecurityFragment.this);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The device is reloaded from the database by serial number, so the connection
                // uses the stored record rather than the one cached in the field.
                DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(mDeviceInfo.getDeviceSn());
                P2PStreamCall.getInstance().connectDevice(deviceInfo);
            }
        });
    }

    private void tipsMessage() {
        // The body view is inflated with no parent because the dialog attaches it itself.
        View deleteView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_warning, null);
        TextView message = deleteView.findViewById(R.id.dialog_warning_message);
        deleteView.findViewById(R.id.dialog_warning_icon).setVisibility(View.GONE);
        ((TextView) deleteView.findViewById(R.id.dialog_title)).setText(R.string.dialog_hint);
        message.setText(getString(R.string.tab_security_close_message));
        new CircleDialog.Builder()
                .setWidth(0.75f)
                .setBodyView(deleteView, null)
                .setCancelable(false)// 是否可以取消
                .setCanceledOnTouchOutside(false)// 触摸对话框外部是否可以取消
                .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // sceneMode was already set to 0 by the grid click, so confirming sends
                        // the off mode with grid index 2.
                        setMode(2);
                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        // The confirm button is drawn in a warning red to mark turning security
                        // off.
                        params.textColor = Color.parseColor("#FD4A2E");
                    }
                })
                .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .show(getFragmentManager());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering only after a register call keeps BusUtils from being asked to drop a
        // fragment it never held.
        if (isEventBus) {
            BusUtils.unregister(this);
        }
        // Each stop closes the P2P connection, so a mode change still in progress when the
        // fragment stops is cut off.
        closeP2P();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Refreshes the station list on each resume so changes made on other screens appear.
            adapter.notifyDataSetChangedData();
        }
    }

    /**
     * Synchronized because error handlers, network callbacks and onStop can all close the
     * connection, possibly from different threads.
     */
    private synchronized void closeP2P() {
        P2PStreamCall.getInstance().stopConnect();
    }

    /**
     * Grid position of the last requested mode, set in setMode and read by sceneMode.
     */
    int index;

    /**
     * 初始化切换布局
     */
    private void initViewFlipper(int mode, boolean isInit) {
        LogPrint.print_s("initViewFlipper --->" + mode);
        // Each call inflates a fresh page; nothing is reused between mode changes.
        View flipperView = getLayoutInflater().inflate(R.layout.flipper_security_item, null);
        TextView msgTV = flipperView.findViewById(R.id.flipper_security_des);
        ImageView iconImageView = flipperView.findViewById(R.id.flipper_security_icon);
        // The page text and icon come from the adapter's item for this index; the message is HTML
        // and is rendered by Html.fromHtml.
        SecurityModeItem modeItem = itemModelAdapter.getIndexItem(mode);
        msgTV.setText(Html.fromHtml(modeItem.getModeMessage()));
        iconImageView.setImageResource(modeItem.getModeDrawable());
        viewFlipper.addView(flipperView);
        // When isInit is true the new page is shown and the old first page removed, so after a
        // mode change the flipper again holds one page.
        if (isInit) {
            viewFlipper.showNext();
            viewFlipper.removeViewAt(0);
        }
    }

    /**
     * P2P 连接错误
     */
    public void p2pErrorConnect(@Nullable String data) {
        LogPrint.print_s("p2pErrorConnect--->" + data);
        // The payload must be a decimal error code; it is mapped to a user message before the
        // dialog is closed and the connection stopped.
        int code = Integer.valueOf(data);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(code));
        LoadingDialog.dismissDialog();
        closeP2P();
    }

    /**
     * P2P 错误消息
     */
    public void p2pErrorMessage(@Nullable String data) {
        LogPrint.print_s("p2pErrorMessage ------> " + data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            // The error code is read from the "errno" field of the JSON payload.
            int code = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(getActivity(), titleBar, ResultCode.getP2PCodeMessage(code));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog is dismissed and the connection closed whether or not the payload parsed.
        LoadingDialog.dismissDialog();
        closeP2P();
    }

    public void sendCmd() {
        LogPrint.print_s("发送命令");
        // Each queued entry is handled and then removed from the front; only code 16 does work.
        // Example: two taps before this runs leave [16, 16], so setSceneMode runs twice with the
        // latest sceneMode.
        while (cmdList.size() > 0) {
            int cmd = cmdList.get(0);
            if (cmd == 16) {
                setSceneMode(sceneMode);
            }
            cmdList.remove(0);
        }
    }

    /**
     * 发送模式完成
     */
    public void sceneMode(@Nullable String data) {
        LogPrint.print_s(data);
        try {
            JSONObject json = new JSONObject(data);
            String result = json.getString("result");
            RespSceneMode modeInfo = new RespSceneMode();
            // Only a "result" of "ok" applies the new mode; any other value just closes the dialog
            // and connection.
            if (result != null && result.equals("ok")) {
                // Each camera in sceneInfos gets the new mode and its push and record flags saved
                // to the database, keyed by its serial number.
                for (CameraSceneInfo sceneInfo : sceneInfos) {
                    DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sceneInfo.getCameraSn());
                    deviceInfo.setSceneMode(sceneMode);
                    deviceInfo.setPushState(sceneInfo.isPushState() ? 1 : 0);
                    deviceInfo.setRecordState(sceneInfo.isRecordState() ? 1 : 0);

                    modeInfo.setPush_state(sceneInfo.isPushState() ? 1 : 0);
                    modeInfo.setRecord_state(sceneInfo.isRecordState() ? 1 : 0);
                    LogPrint.print_s("保存 --->" + sceneInfo.getCameraSn());
                    LogPrint.print_s("保存 --->sceneMode " + sceneMode);
                    DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);

                    // The cache key is the prefix followed by the serial number; a camera with
                    // serial abc is stored under "scene_modeabc".
                    String sceneModeKey = "scene_mode" + deviceInfo.getDeviceSn();
                    LogPrint.print_s("sceneModeKey = " + sceneModeKey + " | mode = " + deviceInfo.getSceneMode());
                    MMKVUtils.getSceneMode().putInt(sceneModeKey, deviceInfo.getSceneMode());
                }

                modeInfo.setScene_mode(sceneMode);
                List<String> sn_list = new ArrayList<>();
                // A type 1 device reports its child devices' serial numbers to the server; any
                // other type reports only its own.
                if (mDeviceInfo.getDeviceType() == 1) {
                    List<DeviceInfo> deviceInfoList = mDeviceInfo.getDeviceItems();
                    if (deviceInfoList != null && deviceInfoList.size() > 0) {
                        for (DeviceInfo info : deviceInfoList) {
                            sn_list.add(info.getDeviceSn());
                        }
                    }
                } else {
                    sn_list.add(mDeviceInfo.getDeviceSn());
                }

                // The server call runs after the local save; success and failure both close the
                // dialog and connection, while error shows a message only when the network is
                // unavailable.
                XMAccountController.saveCameraScenMode(sn_list, modeInfo, new OkHttpUtil.NetCall() {

                    @Override
                    public void success(@NonNull Result data, @NonNull Call call, @NonNull String result) {
                        LoadingDialog.dismissDialog();
                        LogPrint.print_s(result);
                        closeP2P();
                    }

                    @Override
                    public void failed(@NonNull Call call, @NonNull IOException e) {
                        LoadingDialog.dismissDialog();
                        closeP2P();
                    }

                    @Override
                    public void error(@Nullable HttpErrorInfo error) {
                        if (error != null && !error.isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                        }
                    }
                });
                // The flipper and grid selection are updated right after the server request
                // starts, without waiting for its reply.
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
        LogPrint.print_s(data);
    }

    /**
     * 设置安防模式
     */
    private void setSceneMode(int mode) {
        LogPrint.print_s("mode = " + mode);
        // Reads the scene list cached by getSceneMode; if none is cached, sceneInfos stays empty
        // and an empty list is sent.
        List<RespScene> list = DBUtils.getInstance().getScenMode().getScene_list();
        sceneInfos.clear();
        if (list != null) {
            // Only child devices that have a matching entry in the cached list get a
            // CameraSceneInfo, added in the order of the device's items.
            for (DeviceInfo de : mDeviceInfo.getDeviceItems()) {
                for (RespScene sceneInfo : list) {
                    if (sceneInfo.getCamera_sn().equals(de.getDeviceSn())) {
                        CameraSceneInfo cameraSceneInfo = new CameraSceneInfo();
                        cameraSceneInfo.setCameraSn(sceneInfo.getCamera_sn());
                        for (RespSceneMode modeInfo : sceneInfo.getMode_list()) {
                            // Mode 0 forces every flag off whatever the stored entries say; if an
                            // entry has no modes, its flags keep the CameraSceneInfo defaults.
                            if (mode == 0) {
                                cameraSceneInfo.setRecordState(false);
                                cameraSceneInfo.setPushState(false);
                                cameraSceneInfo.setCameraAlarmState(false);
                                cameraSceneInfo.setBaseAlarmState(false);
                                continue;
                            }
                            // The first stored entry for the requested mode is copied, with a
                            // value of 1 meaning on, and the search stops there.
                            if (modeInfo.getScene_mode() == mode) {
                                cameraSceneInfo.setRecordState(modeInfo.getRecord_state() == 1);
                                cameraSceneInfo.setPushState(modeInfo.getPush_state() == 1);
                                cameraSceneInfo.setCameraAlarmState(modeInfo.getCamera_alarm_state() == 1);
                                cameraSceneInfo.setBaseAlarmState(modeInfo.getBase_alarm_state() == 1);
                                break;
                            }
                        }
                        sceneInfos.add(cameraSceneInfo);
                    }
                }
            }
        }
        // The device receives the mode value together with one settings entry per matched camera.
        P2PStreamCall.getInstanceP2P().setDeviceSceneMode(mode, sceneInfos);
    }

    public void getSceneMode() {
        // Requests scene settings for every camera in the database, not only this base's children.
        List<DeviceInfo> list = DBUtils.getInstance().getCameraList();
        ArrayList<String> sn_list = new ArrayList<>();
        for (DeviceInfo info : list) {
            sn_list.add(info.getDeviceSn());
        }
        XMAccountController.getCameraSceneMode(sn_list, new OkHttpUtil.NetCall() {

            @Override
            public void success(@NonNull Result data, @NonNull Call call, @NonNull String result) {
                LogPrint.print_s(result);
                LoadingDialog.dismissDialog();
                // The raw response body is saved only when the result reports success;
                // setSceneMode reads this saved list later.
                if (data.isResult()) {
                    DBUtils.getInstance().saveScenMode(result);
                }
            }

            @Override
            public void failed(@NonNull Call call, @NonNull IOException e) {
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(@Nullable HttpErrorInfo error) {
                if (error != null && !error.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }
}
