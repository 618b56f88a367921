/*
 * Shows the user's devices in a vertical list and keeps it in step with the server. It also drives
 * per-device actions: live view, settings, snooze, firmware and card prompts, and deletion. Server
 * calls through XMAccountController save their results with DBUtils and then post message 102 to
 * the fragment's Handler, which reloads the adapter from that store on the main thread. BusUtils
 * subscriptions are registered in onStart and dropped in onStop; they deliver list resets, row
 * refreshes and P2P replies. Deleting an owned camera runs two tracks, a list refetch and a P2P
 * factory reset, joined by the isFactory and isGetList flags in closeDelete. A queue of first-run
 * guide bubbles with spoken prompts is built from the title bar, the tab bar and the first device
 * row.
 */
package com.xm.halo.activity.home;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BusUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xm.halo.R;
import com.xm.halo.activity.camera.CameraSettingsActivity;
import com.xm.halo.activity.device.AddDeviceTypeActivity;
import com.xm.halo.activity.device.DeviceInfoActivity;
import com.xm.halo.activity.device.GatewaySettingActivity;
import com.xm.halo.activity.device.LocalStorageActivity;
import com.xm.halo.activity.user.FamilyAndGuestsActivity;
import com.xm.halo.activity.user.HelpActivity;
import com.xm.halo.activity.user.MessageTabHostActivity;
import com.xm.halo.activity.user.WebViewActivity;
import com.xm.halo.activity.view.LiveViewActivity;
import com.xm.halo.adapter.DeviceListAdapter;
import com.xm.halo.adapter.TextAdapter;
import com.xm.halo.common.Constants;
import com.xm.halo.common.EventType;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.CustomNetCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.GuideViewInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.entity.resp.RespLayoutInfo;
import com.xm.halo.service.MyMqttClient;
import com.xm.halo.utils.AVList;
import com.xm.halo.utils.AppLog;
import com.xm.halo.utils.CmdList;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.MediaPlayerUtils;
import com.xm.halo.utils.NetWorkUtils;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.PermissionsUtils;
import com.xm.halo.utils.PushUtils;
import com.xm.halo.utils.RomUtil;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.LoadingDialog;
import com.xm.sdk.log.XMLog;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class DevListFragment extends Fragment {

    private View rootView;
    private CommonTitleBar titleBar;
    private SwipeRecyclerView recyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Empty-state header above the list. It is attached in initView before any data arrives, and
     * the adapter's onEmpty callback and message 102 add or remove it, so it is present while
     * there are no devices.
     */
    private View headerView;
    private LinearLayoutManager managerVertical;

    /**
     * Last layout index read from DBUtils by message 102. It is only replaced there, and its size
     * decides whether the empty header is removed.
     */
    private List<RespLayoutInfo> list;
    private DeviceListAdapter adapter;

    /**
     * Join flags for device deletion; closeDelete finishes only when both are true. isFactory
     * drops to false while an owned camera's P2P factory reset is pending, and returns to true in
     * closeP2P or when no reset is needed. isGetList becomes true once the post-delete list
     * refetch succeeds.
     */
    boolean isFactory = true;
    boolean isGetList = false;

    /**
     * Holds whichever SD-card or firmware prompt is on screen. Both prompt branches check it for
     * null, so at most one of those two dialogs shows at a time. Every close path sets it back to
     * null.
     */
    private BaseCircleDialog mCardFormatDialog;

    /**
     * Queue of pending P2P command codes. connectDevice adds 1000 before opening the connection,
     * sendCmd drains the queue on each heartbeat, and closeP2P clears it.
     */
    private CmdList<Integer> cmdList = new CmdList<>();

    /**
     * Created in onCreateView on the main thread without an explicit Looper, so it binds to that
     * thread's looper. Messages posted from network callbacks therefore run on the main thread.
     */
    private DevListFragmentHandler handler;

    /**
     * Time of the last full list load reply, and zero until the first one arrives. The zero keeps
     * onResume from starting a background refresh before the initial load has answered.
     */
    private long lastTime = 0;

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. It is used for the
     * password-status recheck and for the once-a-day card and firmware prompts.
     */
    private final long DAY_TO_MILL = 1000L * 60 * 60 * 24;

    /**
     * Shared guide builder, configured once in initView. showGuideView sets its text and target
     * for each step and builds mGuideView, the bubble currently on screen.
     */
    private GuideView.Builder builder;
    private GuideView mGuideView;

    /**
     * The inflated view is kept in rootView. When the fragment view is recreated, the setup block
     * runs only the first time and the same view is returned. If a layout index is already cached,
     * message 102 shows it at once while getDeviceList fetches fresh data; otherwise the refresh
     * spinner stays on until that fetch answers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.f_tab_devices_layout, container, false);
            initView(rootView);
            handler = new DevListFragmentHandler(getActivity());
            initListener();
            if (DBUtils.getInstance().getLayoutIndex() != null) {
                handler.sendEmptyMessage(102);
            } else {
                mRefreshLayout.setRefreshing(true);
            }
            getDeviceList();
            AppLog.log("onCreateView ---->");
            getAnnounceMessage();
            // Password status is rechecked unless the last stored answer was 0 and is under a day
            // old. Example: update_password 0 stored at T, now T + 3 hours gives 10,800,000 ms,
            // below 86,400,000, so no request is made; at T + 25 hours it is rechecked. Any stored
            // value other than 0, including the default 1, triggers a check on each first
            // creation.
            int update_password = MMKVUtils.getAnnounceInstant().getInt("update_password", 1);
            long announce_time = MMKVUtils.getAnnounceInstant().getLong("announce_time", 0);
            long time = System.currentTimeMillis();
            if (update_password == 0) {
                if (announce_time == 0) {
                    getUserStatus();
                } else if (time - announce_time > DAY_TO_MILL) {
                    getUserStatus();
                }
            } else {
                getUserStatus();
            }
        }
        // Runs on every call, including when the cached rootView is returned. Both outcomes are
        // ignored, so the list works whether or not these permissions are granted.
        PermissionsUtils.setPermission(getActivity(), new AcpListener() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied(List<String> permissions) {

            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return rootView;
    }


    /**
     * Unregistering here pairs with the register in onStart, so bus events reach the fragment only
     * while it is started. Removing message 993 cancels a pending automatic live-view launch if
     * the user leaves before its delay ends.
     */
    @Override
    public void onStop() {
        super.onStop();
        BusUtils.unregister(this);
        handler.removeMessages(993);
    }

    /**
     * Sticky reset posted by closeDelete when a deletion completes. It reloads the list from the
     * store through message 102 and resubscribes MQTT topics for the remaining devices. It then
     * removes the sticky event so the next register in onStart does not replay it.
     */
    @BusUtils.Bus(tag = "bus_list_reset", sticky = true)
    public void refreshList() {
        handler.sendEmptyMessage(102);
        MyMqttClient.getInstance().onSubscribeTopic(getContext());
        BusUtils.removeSticky("bus_list_reset");
    }

    /**
     * Redraws a single row by adapter position. The sticky event is removed after use so it is not
     * delivered again on the next register.
     */
    @BusUtils.Bus(tag = "test_refresh", sticky = true)
    public void refreshPic(int position) {
        LogPrint.print_s("refreshPic--->" + position);
        adapter.notifyItemChanged(position);
        BusUtils.removeSticky("test_refresh");
    }

    /**
     * Connection errors and message errors from the P2P session both end it through closeP2P,
     * which also lets a pending deletion complete.
     */
    @BusUtils.Bus(tag = "bus_p2p_error_connect")
    public void p2pErrorConnect(String message) {
        LogPrint.print_s("p2pErrorConnect--->" + message);
        closeP2P();
    }

    @BusUtils.Bus(tag = "bus_p2p_error_message")
    public void p2pErrorMessage(String message) {
        LogPrint.print_s("p2pErrorMessage ------> " + message);
        closeP2P();
    }

    /**
     * Each heartbeat from the P2P session drains the whole queue in order. Only code 1000 maps to
     * an action, the factory reset request; any other code is removed without being sent. Example:
     * queue [1000] sends one reset and leaves the queue empty, so a later heartbeat sends nothing.
     */
    @BusUtils.Bus(tag = "bus_p2p_heart")
    public void sendCmd() {
        LogPrint.print_s("发送命令");
        while (cmdList.size() > 0) {
            if (cmdList.get(0) == 1000) {
                P2PStreamCall.getInstanceP2P().factoryDevice();
            }
            cmdList.remove(0);
        }
    }

    /**
     * Battery or USB power updates redraw every row, because the handler does not use the message
     * to pick out a device.
     */
    @BusUtils.Bus(tag = "bus_usb_status")
    public void usbStatus(String message) {
        if (adapter != null) {
            LogPrint.print_s("------> 刷新列表 电量" + message);
            adapter.notifyDataSetChangedData();
        }
    }

    /**
     * Reply to the factory reset command. The session is closed whatever the result field holds,
     * which sets isFactory and may complete the deletion in closeDelete.
     */
    @BusUtils.Bus(tag = "bus_p2p_factory_reset")
    public void factoryDevice(String message) {
        JSONObject jsonObject = JSONObject.parseObject(message);
        String result = jsonObject.getString("result");
        if (result.equals("ok")) {
            //恢复出产成功
        }
        closeP2P();
    }

    /**
     * Any exception from registering is only logged. The fragment then receives no bus events
     * until a later onStart registers successfully.
     */
    @Override
    public void onStart() {
        super.onStart();
        LogPrint.print_s("----->onStart");
        try {
            BusUtils.register(this);
        } catch (Exception e) {
            LogPrint.print_s(e.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Every resume redraws the rows so that state changed on other screens shows. A background
     * refresh runs only after a first load and more than a minute since the last one. With
     * lastTime at T, resuming at T + 45 s does nothing; resuming at T + 90 s moves lastTime to now
     * and starts refreshDevices.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogPrint.print_s("----->onResume");
        if (adapter != null) {
            adapter.notifyDataSetChangedData();
        }
        if (lastTime != 0) {
            long time = System.currentTimeMillis();
            if (time - lastTime > 1000 * 60) {
                lastTime = time;
                refreshDevices();
            }
        }
        // When Constants.TEST_camera_sn is set, live view for that serial opens automatically
        // after 180,000 ms (three minutes) through message 993, unless onStop removes the message
        // first.
        if (Constants.TEST_camera_sn != null) {
            handler.sendEmptyMessageDelayed(993, 1000L * 180L);
        }
    }

    /**
     * Keeps the guide bubble aligned when the title bar's right-hand views change focus, since the
     * bubble is positioned from its target view.
     */
    private void updatingForDynamicLocationViews() {
        View view = titleBar.getRightCustomView();
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                if (mGuideView != null) {
                    mGuideView.updateGuideViewLocation();
                }
            }
        });
    }

    /**
     * Builds the list with its empty header and add-device footer, attaches the adapter whose
     * callbacks route each row action, wires the title bar buttons and queues first-run guides.
     * Guides for the event tab and the help button are queued here. Guides for parts of the first
     * device row are queued later by the layout listener, once that row exists.
     */
    private void initView(View view) {
        titleBar = view.findViewById(R.id.tab_devices_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        recyclerView = view.findViewById(R.id.tab_devices_recycler_view);
        mRefreshLayout = view.findViewById(R.id.tab_devices_refresh_layout);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);
        // This grid manager is replaced by the vertical LinearLayoutManager set further down,
        // before the adapter is attached, so the list shows one column.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // Inflated with the list as parent but not attached, so it gets list layout params. Adding
        // it before the adapter makes the empty state show until the first data arrives.
        headerView = getLayoutInflater().inflate(R.layout.layout_header_no_device, recyclerView, false);
        recyclerView.addHeaderView(headerView);

        View footerView = getLayoutInflater().inflate(R.layout.layout_devices_footer, recyclerView, false);
        View add = footerView.findViewById(R.id.f_devices_add_device);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddDeviceTypeActivity.class);
                startActivity(intent);
            }
        });
        recyclerView.addFooterView(footerView);
        // Runs on every layout pass until the first child contains a device name view. At that
        // point it removes itself, so row guides are queued once per fragment view. While the
        // empty header or nothing is first, the name lookup returns null and the listener keeps
        // waiting.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int count = recyclerView.getChildCount();
                if (count > 0) {
                    //获取第一个孩子
                    View firstView = recyclerView.getChildAt(0);
                    ImageView share = firstView.findViewById(R.id.a_device_camera_share);
                    ImageView event = firstView.findViewById(R.id.a_device_camera_event);
                    RelativeLayout ll = firstView.findViewById(R.id.a_device_camera_ll);
                    LinearLayout signal = firstView.findViewById(R.id.a_device_camera_signal_ll);
                    ImageView alarm = firstView.findViewById(R.id.a_device_camera_alarm);
                    LinearLayout battery = firstView.findViewById(R.id.a_device_camera_battery_ll);
                    TextView textView = firstView.findViewById(R.id.a_device_camera_name);
                    if (textView != null) {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        LogPrint.print_s("onEmpty textView --->" + textView.getText().toString());
                        // Each row guide is queued only if its stored flag is still false, so a
                        // guide acknowledged once is not queued again. The share and alarm guides
                        // also require their icon to be visible.
                        if (battery != null && !MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_BATTERY, false)) {
                            GuideViewInfo guideViewInfo = new GuideViewInfo();
                            guideViewInfo.setStringId(R.string.guide_message_battery);
                            guideViewInfo.setView(battery);
                            guideList.add(guideViewInfo);
                        }
                        if (signal != null && !MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_SIGNAL, false)) {
                            GuideViewInfo guideViewInfo = new GuideViewInfo();
                            guideViewInfo.setStringId(R.string.guide_message_wifi);
                            guideViewInfo.setView(signal);
                            guideList.add(guideViewInfo);
                        }

                        if (share != null && share.getVisibility() == View.VISIBLE) {
                            if (!MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_SHARE, false)) {
                                GuideViewInfo guideViewInfo = new GuideViewInfo();
                                guideViewInfo.setStringId(R.string.account_family_guests_share_friends);
                                guideViewInfo.setView(share);
                                guideList.add(guideViewInfo);
                            }
                        }
                        if (alarm != null && alarm.getVisibility() == View.VISIBLE) {
                            if (!MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_ALARM, false)) {
                                GuideViewInfo guideViewInfo = new GuideViewInfo();
                                guideViewInfo.setStringId(R.string.dialog_snooze_alerts);
                                guideViewInfo.setView(alarm);
                                guideList.add(guideViewInfo);
                            }
                        }
                        if (event != null && !MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_EVENT, false)) {
                            GuideViewInfo guideViewInfo = new GuideViewInfo();
                            guideViewInfo.setStringId(R.string.guide_message_local);
                            guideViewInfo.setView(event);
                            guideList.add(guideViewInfo);
                        }
                        // The camera settings guide checks the adapter's first device and needs
                        // share level 1. Any other share level, or a missing device, skips it.
                        if (ll != null && ll.getVisibility() == View.VISIBLE && adapter != null) {
                            DeviceInfo deviceInfo = adapter.getDeviceInfo(0);
                            if (deviceInfo != null && deviceInfo.getShareLevel() == 1) {
                                if (!MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_SETTING, false)) {
                                    GuideViewInfo guideViewInfo = new GuideViewInfo();
                                    guideViewInfo.setStringId(R.string.guide_message_camera_setting);
                                    guideViewInfo.setView(ll);
                                    guideList.add(guideViewInfo);
                                }
                            }
                        }
                        // Starts the queue if no bubble is showing. Otherwise the running chain
                        // reaches these entries through each bubble's dismiss callback.
                        showGuideView();
                    }
                }
            }
        });
        // Adapter callbacks: onEmpty toggles the empty header, and onPosition turns a row action
        // into a screen or a dialog.
        adapter = new DeviceListAdapter(getContext(), new DeviceListAdapter.PositionCall() {
            @Override
            public void onEmpty(boolean isEmpty) {
                // The header count is checked first, so the header is never added twice or removed
                // when it is absent.
                if (isEmpty) {
                    if (recyclerView.getHeaderCount() <= 0) {
                        recyclerView.addHeaderView(headerView);
                    }
                } else {
                    if (recyclerView.getHeaderCount() > 0) {
                        recyclerView.removeHeaderView(headerView);
                    }
                }
            }

            // Dispatches by event type for the tapped row's deviceInfo and adapter position.
            // Screens opened from here receive the device serial under the device_sn extra, except
            // live view, which uses sn.
            @Override
            public void onPosition(DeviceInfo deviceInfo, EventType eventType, int position) {
                // Live view is blocked while updateStatus is 2. A dialog offers the device info
                // screen instead, with '#' in the hint replaced by the device name. Otherwise live
                // view starts only after microphone permission is granted, and a denial does
                // nothing.
                if (eventType == EventType.EVENT_ACTION_CAMERA_LIVE) {
                    if (deviceInfo.getUpdateStatus() == 2) {//强制固件更新时
                        String message = getString(R.string.firmware_upgraded_hint_string);
                        message = message.replace("#", deviceInfo.getName());
                        new CircleDialog.Builder()
                                .setTitle(getString(R.string.firmware_upgraded_title_string))
                                .configTitle(new ConfigTitle() {
                                    @Override
                                    public void onConfig(TitleParams params) {
                                        params.styleText = Typeface.NORMAL;
                                        params.textSize = 16;
                                    }
                                })
                                .setWidth(0.8f)
                                .setTitleColor(getResources().getColor(R.color.color_title_text_black))
                                .setText(message)
                                .configText(new ConfigText() {
                                    @Override
                                    public void onConfig(TextParams params) {
                                        params.textSize = 14;
                                        params.textColor = getResources().getColor(R.color.color_title_text_black);
                                    }
                                })
                                .setPositive(getString(R.string.go_string), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getActivity(), DeviceInfoActivity.class);
                                        intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                                        intent.putExtra("model", deviceInfo.getDeviceModel());
                                        startActivity(intent);
                                    }
                                }).setNegative(getString(R.string.dialog_cancel), null)
                                .setCanceledOnTouchOutside(false)
                                .show(getFragmentManager());
                    } else {
                        PermissionsUtils.setPermission(getActivity(), new AcpListener() {
                            @Override
                            public void onGranted() {
                                // The start time is recorded just before launch. The intent
                                // carries the device's did, channel, service string, serial, name,
                                // model, type, row position and share level.
                                Constants.startTime = System.currentTimeMillis();
                                Intent intent = new Intent(getActivity(), LiveViewActivity.class);
                                intent.putExtra("did", deviceInfo.getDeviceDid());
                                intent.putExtra("channel", deviceInfo.getCameraChannel());
                                intent.putExtra("serviceString", deviceInfo.getServiceString());
                                intent.putExtra("sn", deviceInfo.getDeviceSn());
                                intent.putExtra("name", deviceInfo.getName());
                                intent.putExtra("model", deviceInfo.getDeviceModel());
                                intent.putExtra("device_type", deviceInfo.getDeviceType());
                                intent.putExtra("position", position);
                                intent.putExtra("level", deviceInfo.getShareLevel());
                                startActivity(intent);
                            }

                            @Override
                            public void onDenied(List<String> permissions) {

                            }
                        }, Manifest.permission.RECORD_AUDIO);
                    }
                } else if (eventType == EventType.EVENT_ACTION_GATEWAY_SETTING) {
                    Intent intent = new Intent(getActivity(), GatewaySettingActivity.class);
                    intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                    startActivity(intent);
                } else if (eventType == EventType.EVENT_ACTION_CAMERA_SETTING) {
                    Intent intent = new Intent(getActivity(), CameraSettingsActivity.class);
                    intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                    startActivity(intent);
                } else if (eventType == EventType.EVENT_ACTION_CAMERA_EVENT) {
                    LogPrint.print_s("" + deviceInfo);
                    // Event history opens through FragmentSettingActivity, with intent extra 2 and
                    // the device serial.
                    Intent intent = new Intent(getActivity(), FragmentSettingActivity.class);
                    intent.putExtra("intent", 2);
                    intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                    startActivity(intent);
                } else if (eventType == EventType.EVENT_ACTION_CAMERA_ALARM) {
                    // Snooze toggles on the current state: snoozed 0 opens the duration picker,
                    // and any other value cancels the snooze at once with zero times.
                    if (deviceInfo.getSnoozed() == 0) {
                        showPush(deviceInfo, position);
                    } else {
                        changeSnoozed(deviceInfo.getDeviceSn(), position, false, 0, 0);
                    }
                } else if (eventType == EventType.EVENT_ACTION_CAMERA_DELETE) {
                    deleteCameraTip(deviceInfo);
                } else if (eventType == EventType.EVENT_ACTION_CAMERA_SHARE) {
                    Intent intent = new Intent(getActivity(), FamilyAndGuestsActivity.class);
                    startActivity(intent);
                } else if (eventType == EventType.EVENT_ACTION_SDCARD_DAMAGE) {
                    // The card-damage prompt shows at most once a day per device serial. The
                    // timestamp is keyed by serial and defaults to -1, so a first report always
                    // passes; it is written before the dialog shows. Example: shown at T and
                    // reported again at T + 2 hours gives 7,200,000 ms, under 86,400,000, so it
                    // stays hidden. The firmware prompt reads and writes the same key, so showing
                    // either one restarts the day for both.
                    long sdcard_time = System.currentTimeMillis();
                    long cache_time = MMKVUtils.getCardInstant().getLong(deviceInfo.getDeviceSn(), -1);
                    if ((sdcard_time - cache_time) > DAY_TO_MILL) {
                        // The positive and negative clicks dismiss the dialog and clear the field.
                        // The dismiss listener also clears it on other ways of closing, so a later
                        // prompt can appear.
                        if (mCardFormatDialog == null) {
                            MMKVUtils.getCardInstant().encode(deviceInfo.getDeviceSn(), sdcard_time);

                            String message = getString(R.string.tf_card_format_warning_info_string);
                            message = message.replace("#", deviceInfo.getName());
                            mCardFormatDialog = new CircleDialog.Builder()
                                    .setTitle(getString(R.string.tf_card_need_format))
                                    .configTitle(new ConfigTitle() {
                                        @Override
                                        public void onConfig(TitleParams params) {
                                            params.styleText = Typeface.NORMAL;
                                            params.textSize = 16;
                                        }
                                    })
                                    .setWidth(0.8f)
                                    .setTitleColor(getResources().getColor(R.color.color_title_text_black))
                                    .setText(message)
                                    .configText(new ConfigText() {
                                        @Override
                                        public void onConfig(TextParams params) {
                                            params.textSize = 14;
                                            params.textColor = getResources().getColor(R.color.color_title_text_black);
                                        }
                                    })
                                    .setPositive(getString(R.string.go_string), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getActivity(), LocalStorageActivity.class);
                                            intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                                            intent.putExtra("card_state", 2);
                                            startActivity(intent);
                                            mCardFormatDialog.dialogDismiss();
                                            mCardFormatDialog = null;
                                        }
                                    }).configPositive(new ConfigButton() {
                                        @Override
                                        public void onConfig(ButtonParams params) {

                                        }
                                    })
                                    .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mCardFormatDialog.dialogDismiss();
                                            mCardFormatDialog = null;
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            mCardFormatDialog = null;
                                        }
                                    })
                                    .setCanceledOnTouchOutside(false)
                                    .show(getFragmentManager());
                        }
                    }
                } else if (eventType == EventType.EVEBT_ACTION_VERSION_UPDATE) {
                    // Optional firmware prompt with the same one-day and single-dialog rules as
                    // the card prompt. Its positive button opens device info for that serial and
                    // model.
                    long version_time = System.currentTimeMillis();
                    long cache_time = MMKVUtils.getCardInstant().getLong(deviceInfo.getDeviceSn(), -1);
                    if ((version_time - cache_time) > DAY_TO_MILL) {
                        if (mCardFormatDialog == null) {
                            MMKVUtils.getCardInstant().encode(deviceInfo.getDeviceSn(), version_time);

                            String message = getString(R.string.firmware_upgraded_hint_string);
                            message = message.replace("#", deviceInfo.getName());
                            mCardFormatDialog = new CircleDialog.Builder()
                                    .setTitle(getString(R.string.firmware_upgraded_title_string))
                                    .configTitle(new ConfigTitle() {
                                        @Override
                                        public void onConfig(TitleParams params) {
                                            params.styleText = Typeface.NORMAL;
                                            params.textSize = 16;
                                        }
                                    })
                                    .setWidth(0.8f)
                                    .setTitleColor(getResources().getColor(R.color.color_title_text_black))
                                    .setText(message)
                                    .configText(new ConfigText() {
                                        @Override
                                        public void onConfig(TextParams params) {
                                            params.textSize = 14;
                                            params.textColor = getResources().getColor(R.color.color_title_text_black);
                                        }
                                    })
                                    .setPositive(getString(R.string.go_string), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getActivity(), DeviceInfoActivity.class);
                                            intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                                            intent.putExtra("model", deviceInfo.getDeviceModel());
                                            startActivity(intent);

                                            mCardFormatDialog.dialogDismiss();
                                            mCardFormatDialog = null;
                                        }
                                    }).configPositive(new ConfigButton() {
                                        @Override
                                        public void onConfig(ButtonParams params) {

                                        }
                                    })
                                    .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mCardFormatDialog.dialogDismiss();
                                            mCardFormatDialog = null;
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            mCardFormatDialog = null;
                                        }
                                    })
                                    .setCanceledOnTouchOutside(false)
                                    .show(getFragmentManager());
                        }
                    }
                }
            }
        });
        // Change animations are switched off, so rebinding a row after a status update redraws it
        // in place instead of cross-fading.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        //设置唯一id 刷新不闪烁
        adapter.setHasStableIds(true);
        managerVertical = new LinearLayoutManager(getContext());
        managerVertical.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(managerVertical);

        // Fixed size tells the list its own size does not depend on item changes, so adapter
        // updates do not relayout the list itself. The swipe menu listener and creator are
        // attached before the adapter.
        recyclerView.setHasFixedSize(true);
        recyclerView.setOnItemMenuClickListener(mItemMenuClickListener);
        recyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        recyclerView.setAdapter(adapter);


        // The message and help buttons live inside the title bar's custom right view. The help
        // view is also a guide target and is matched by identity in the guide dismiss callback.
        View rightCustomView = titleBar.getRightCustomView();
        View message = rightCustomView.findViewById(R.id.tab_title_right_msg);
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MessageTabHostActivity.class);
                startActivity(intent);
            }
        });

        View help = rightCustomView.findViewById(R.id.tab_title_right_online);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
        });
        // If a builder already exists, pending guides are dropped before rebuilding, so entries
        // are not queued twice.
        if (builder != null) {
            guideList.clear();
        }
        // Every guide closes when its own bubble is tapped. On dismiss the target is recognised by
        // identity, by the event_view tag or by view id, and its stored flag is set so it is not
        // queued again; then the next queued guide is shown. Dismissing the help guide also opens
        // the help screen.
        builder = new GuideView.Builder(getActivity())
                .setGravity(Gravity.center)
                .setConfirm(getString(R.string.dialog_ok))
                .setDismissType(DismissType.selfView)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        if (view.equals(help)) {
                            MMKVUtils.getGuideInstant().encode(Constants.GUIDE_HELP, true);
                            Intent intent = new Intent(getActivity(), HelpActivity.class);
                            startActivity(intent);
                        } else if (view.equals(titleBar.getLeftImageButton())) {
                            MMKVUtils.getGuideInstant().encode(Constants.GUIDE_USER, true);
                        } else if ("event_view".equals(view.getTag())) {
                            MMKVUtils.getGuideInstant().encode(Constants.GUIDE_EVENT_CENTER, true);
                        }
                        switch (view.getId()) {
                            case R.id.a_device_camera_share:
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_SHARE, true);
                                break;
                            case R.id.a_device_camera_signal_ll:
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_BATTERY, true);
                                break;
                            case R.id.a_device_camera_event:
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_EVENT, true);
                                break;
                            case R.id.a_device_camera_alarm:
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_ALARM, true);
                                break;
                            case R.id.a_device_camera_battery_ll:
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_SIGNAL, true);
                                break;
                            case R.id.a_device_camera_ll:
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_SETTING, true);
                                break;
                        }
                        showGuideView();
                    }
                });
        updatingForDynamicLocationViews();
        boolean guide_help = MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_HELP, false);
        MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_USER, false);

        // The event center guide points at tab 1 of the host activity's tab widget, tagged
        // event_view so the dismiss callback can recognise it. It is skipped when the fragment has
        // no host. This entry and the help entry below are queued before any row guide.
        if (!MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_EVENT_CENTER, false)) {
            HomeTabHostActivity homeTabHostActivity = (HomeTabHostActivity) getActivity();
            if (homeTabHostActivity != null) {
                View tabWidget = homeTabHostActivity.getTabHost().getTabWidget().getChildTabViewAt(1);
                tabWidget.setTag("event_view");
                GuideViewInfo guideViewInfo = new GuideViewInfo();
                guideViewInfo.setStringId(R.string.guide_message_event_center);
                guideViewInfo.setView(tabWidget);
                guideList.add(guideViewInfo);
            }
        }

        if (!guide_help) {
            GuideViewInfo guideViewInfo = new GuideViewInfo();
            guideViewInfo.setStringId(R.string.guide_message_help);
            guideViewInfo.setView(help);
            guideList.add(guideViewInfo);
        }
        // Shows the first queued guide. Row guides from the layout listener follow as earlier
        // bubbles are dismissed.
        showGuideView();
    }

    /**
     * First-in, first-out queue of guides waiting to be shown. It is initialised at construction,
     * before initView fills it. initView and the layout listener append entries, and showGuideView
     * takes them from the head.
     */
    AVList<GuideViewInfo> guideList = new AVList<>();

    /**
     * Plays the spoken version of a guide, chosen by its message string id and the user's stored
     * country code (default 1). Ids not listed play nothing.
     */
    private void playVoiceGuide(int res) {
        int country_code = MMKVUtils.getUserInstant().getInt("country_code", 1);
        switch (res) {
            case R.string.guide_message_battery:
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), country_code, "power");
                break;
            case R.string.guide_message_wifi:
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), country_code, "wifi");
                break;
            case R.string.guide_message_local:
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), country_code, "time_playback_sd_card");
                break;
            case R.string.guide_message_help:
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), country_code, "here_to_contact_us");
                break;
            case R.string.guide_message_camera_setting:
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), country_code, "camera_setting");
                break;
            case R.string.guide_message_event_center:
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), country_code, "playback_video");
                break;
            case R.string.account_family_guests_share_friends:
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), country_code, "share_your_family");
                break;
            case R.string.dialog_snooze_alerts:
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), country_code, "camera_alarm");
                break;
        }
    }


    /**
     * Shows the head of the queue only when no bubble is on screen, so calls from initView, the
     * layout listener and each dismiss never stack bubbles. The head is removed after it is shown.
     * When the queue is empty nothing happens and the chain ends.
     */
    private void showGuideView() {
        LogPrint.print_s("showGuideView ------>" + guideList.size());
        if (mGuideView == null || !mGuideView.isShowing()) {
            if (guideList.size() > 0) {
                int messageId = guideList.get(0).getStringId();
                builder.setContentText(getString(messageId))
                        .setTargetView(guideList.get(0).getView());
                mGuideView = builder.build();
                mGuideView.show();
                playVoiceGuide(messageId);
                try {
                    guideList.remove(0);
                } catch (Exception e) {
                    LogPrint.print_s(e.toString());
                }
            }
        }
    }


    /**
     * Every row gets one right-side delete item. Its width comes from the dp_110 dimension; height
     * -1, the value of MATCH_PARENT, fills the row height.
     */
    SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
            int width = getResources().getDimensionPixelSize(R.dimen.dp_110);
            SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
            deleteItem.setImage(R.drawable.play_history_delete_icon)
                    .setBackgroundColor(Color.parseColor("#9dFF0000"))
                    .setWidth(width)
                    .setHeight(-1);
            rightMenu.addMenuItem(deleteItem);// 在Item右侧添加一个菜单。
        }
    };

    /**
     * The left title button asks the host activity to open its menu. The activity is cast to
     * HomeTabHostActivity, so this fragment relies on being hosted there.
     */
    private void initListener() {
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String title) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    HomeTabHostActivity homeTabHostActivity = (HomeTabHostActivity) getActivity();
                    homeTabHostActivity.clickMenu();
                }
            }
        });
    }

    /**
     * Ends the pull-to-refresh spinner and the list's load-more state. It is called on the UI
     * thread after each full load, whether it succeeded or failed.
     */
    private void loadData() {

        mRefreshLayout.setRefreshing(false);
        recyclerView.loadMoreFinish(false, true);
    }

    /**
     * Pull-to-refresh repeats the full load, including push registration and the FCM token
     * request.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            getDeviceList();
        }
    };
    /**
     * The snooze picker or snooze notice currently shown. Each of those dialogs closes through
     * this field.
     */
    BaseCircleDialog baseCircleDialog;

    /**
     * Full load. On a reply the spinner stops and lastTime is set. A successful result is saved,
     * then scene modes, user info, pending share invites and the message count are requested. MQTT
     * topics are resubscribed and message 102 redraws the list from the store. On failure a top
     * error appears only when the device has no network. Push registration and the FCM token
     * request run alongside, whatever the list result.
     */
    private void getDeviceList() {
        XMAccountController.getDevList(new CustomNetCall() {
            @Override
            public void success(Result resp, Call call, String response) {
                LogPrint.print_s(response);
                // lastTime is set even when resp reports failure, so onResume waits a minute
                // before its next refresh either way.
                lastTime = System.currentTimeMillis();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                        }
                    });
                }
                if (resp.isResult()) {
                    DBUtils.getInstance().saveDevicesInfo(response);
                    getSceneMode();
                    getUserInfo();
                    getShareEvent();
                    getMessageNum();
                    MyMqttClient.getInstance().onSubscribeTopic(getContext());
                    handler.sendEmptyMessage(102);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                }
                LogPrint.print_s(e.getMessage());
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                        }
                    });
                }
            }
        });
        // Vendor push is registered only when Constants.FCM_PUSH is false. The FCM token is
        // requested either way and uploaded through PushUtils only when the task succeeds.
        // Exceptions from starting the request are logged and ignored.
        if (!Constants.FCM_PUSH) {
            registerPush();
        }
        try {
            LogPrint.print_s("FCM-----> getInstanceId");
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            // Get new FCM registration token
                            String token = task.getResult();
                            String msg = "token ----->" + token;
                            AppLog.log(msg);

                            PushUtils.pushFCM(token);
                        }
                    });
        } catch (Exception e) {
            LogPrint.print_s("FCM-----> 异常");
        }
    }

    /**
     * Background refresh for onResume: no spinner and no follow-up requests. A successful list is
     * saved and redrawn through message 102. Only the error path shows the offline notice.
     */
    private void refreshDevices() {
        XMAccountController.getDevList(new CustomNetCall() {
            @Override
            public void success(Result resp, Call call, String response) {
                LogPrint.print_s("隐藏加载---->" + response);
                if (resp.isResult()) {
                    DBUtils.getInstance().saveDevicesInfo(response);
                    handler.sendEmptyMessage(102);
                }
            }

            @Override
            public void error(HttpErrorInfo info) {
                super.error(info);
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                LogPrint.print_s(e.getMessage());
            }
        });
    }


    /**
     * Chooses the push service by ROM. EMUI uses Huawei push; MIUI registers with Mi push and
     * reports its registration id when one is returned. Any other ROM registers nothing here.
     * Returns early when the fragment has no context.
     */
    private void registerPush() {
        if (getContext() == null) {
            return;
        }
        if (RomUtil.isEmui()) {
            LogPrint.print_s("华为-----> 注册推送");
            PushUtils.pushHuaWei(getContext());
        } else if (RomUtil.isMiui()) {
            MiPushClient.registerPush(getContext(), "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
            String regId = MiPushClient.getRegId(getContext());
            LogPrint.print_s("regId--->" + regId);
            if (regId != null) {
                PushUtils.registerPush(regId, "XIAOMI");
            }
        }
    }


    /**
     * Saves user info, refreshes the host activity's user display and posts the user's uuid on
     * bus_mqtt_sub_topic_uuid for MQTT subscription. The activity update and the post are skipped
     * without a host, though the info is already saved.
     */
    private void getUserInfo() {
        XMAccountController.getUserInfo(new OkHttpUtil.NetCall() {
            @Override
            public void success(Result resp, Call call, String response) {
                if (resp.isResult()) {
                    DBUtils.getInstance().saveUserInfo(response);
                    HomeTabHostActivity homeTabHostActivity = (HomeTabHostActivity) getActivity();
                    if (homeTabHostActivity != null) {
                        homeTabHostActivity.setUserInfo();
                        String topic = DBUtils.getInstance().getUserInfo().getUuid();
                        BusUtils.post("bus_mqtt_sub_topic_uuid", "" + topic);
                    }
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                }
            }

            @Override
            public void error(HttpErrorInfo info) {
                if (info != null) {
                    if (!info.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                    }
                }
            }
        });
    }

    /**
     * Pending share invite id and inviter name from getShareEvent. They are held as fields so the
     * dialog click handlers can read them; name carries a leading space for the message.
     */
    long share_id = 0;
    String name = "";


    /**
     * Checks for a pending share invite after each full load. A share_id of 0 means there is none.
     * Otherwise a confirm dialog names the inviter. Accepting answers the invite, then refetches,
     * saves and redraws the list and updates scene modes. Refusing answers with false and only
     * reports offline errors.
     */
    private void getShareEvent() {
        XMAccountController.getShareEvent(new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                LogPrint.print_s(response);
                if (!result.isResult()) {
                    return;
                }
                JSONObject jsonObject = JSONObject.parseObject(response);
                JSONObject payload = jsonObject.getJSONObject("payload");
                share_id = payload.getLong("share_id");
                if (share_id == 0) {
                    return;
                }
                name = " " + payload.getString("nick_name");
                CircleDialog.Builder builder = IosDialog.showNegativeAndPositive(
                        getString(R.string.dialog_invite_message) + name + "?",
                        getString(R.string.dialog_confirm),
                        getString(R.string.dialog_cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Message 11 shows the loading dialog on the main thread. Each
                                // exit of the accept chain below dismisses it except the list
                                // refetch's error callback.
                                handler.sendEmptyMessage(11);
                                //accept share
                                XMAccountController.answerShare(share_id, true, new OkHttpUtil.NetCall() {
                                    @Override
                                    public void success(Result result, Call call, String response) {
                                        if (result.isResult()) {
                                            // Only a successful answer refetches the list. The
                                            // saved list is redrawn through message 102, and scene
                                            // modes are requested again so the newly shared camera
                                            // is included.
                                            XMAccountController.getDevList(new OkHttpUtil.NetCall() {
                                                @Override
                                                public void success(Result resp, Call call, String response) {
                                                    if (resp.isResult()) {
                                                        DBUtils.getInstance().saveDevicesInfo(response);
                                                        handler.sendEmptyMessage(102);
                                                    }
                                                    getSceneMode();
                                                    LoadingDialog.dismissDialog();
                                                }

                                                @Override
                                                public void failed(Call call, IOException e) {
                                                    LoadingDialog.dismissDialog();
                                                }

                                                @Override
                                                public void error(HttpErrorInfo info) {

                                                }
                                            });
                                        } else {
                                            LoadingDialog.dismissDialog();
                                        }
                                    }

                                    @Override
                                    public void failed(Call call, IOException e) {
                                        LoadingDialog.dismissDialog();
                                    }

                                    @Override
                                    public void error(HttpErrorInfo info) {
                                        LoadingDialog.dismissDialog();
                                        if (info != null) {
                                            if (!info.isNetworkAvailable()) {
                                                SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                                            }
                                        }
                                    }
                                });
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //refuse share
                                XMAccountController.answerShare(share_id, false, new OkHttpUtil.NetCall() {
                                    @Override
                                    public void success(Result result, Call call, String response) {

                                    }

                                    @Override
                                    public void failed(Call call, IOException e) {

                                    }

                                    @Override
                                    public void error(HttpErrorInfo info) {
                                        if (info != null) {
                                            if (!info.isNetworkAvailable()) {
                                                SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                                            }
                                        }
                                    }
                                });
                            }
                        });
                builder.setWidth(0.7f);
                // Shown only while attached to an activity, since the reply can arrive after the
                // fragment has left it.
                if (getActivity() != null) {
                    builder.show(getFragmentManager());
                }
            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo info) {
                if (info != null) {
                    if (!info.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                    }
                }
            }
        });
    }


    /**
     * Runs the fragment's UI messages. 993 opens live view for Constants.TEST_camera_sn, 102
     * reloads the list from the store and 11 shows the loading dialog. It holds its activity
     * weakly and drops every message once that activity is gone.
     */
    class DevListFragmentHandler extends Handler {

        WeakReference<Activity> mActivityReference;

        DevListFragmentHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            final Activity activity = mActivityReference.get();

            if (activity != null) {
                switch (msg.what) {
                    case 993:
                        Constants.startTime = System.currentTimeMillis();
                        Intent intent = new Intent(getActivity(), LiveViewActivity.class);
                        // Device info is read from the store by that serial, so the serial is
                        // expected to be in the saved list by the time the delay ends.
                        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(Constants.TEST_camera_sn);
                        intent.putExtra("did", deviceInfo.getDeviceDid());
                        intent.putExtra("channel", deviceInfo.getCameraChannel());
                        intent.putExtra("serviceString", deviceInfo.getServiceString());
                        intent.putExtra("sn", Constants.TEST_camera_sn);
                        intent.putExtra("name", deviceInfo.getName());
                        intent.putExtra("model", deviceInfo.getDeviceModel());
                        intent.putExtra("device_type", deviceInfo.getDeviceType());
                        intent.putExtra("position", 0);
                        intent.putExtra("level", deviceInfo.getShareLevel());
                        startActivity(intent);
                        break;
                    case 102:
                        // A non-empty index removes the empty header before the adapter reloads. A
                        // null index leaves the list as it is.
                        list = DBUtils.getInstance().getLayoutIndex();
                        if (list != null) {
                            if (list.size() > 0) {
                                recyclerView.removeHeaderView(headerView);
                            }
                            adapter.setVerticalDataList();
                        }
                        break;
                    case 11:
                        LoadingDialog.showDialog(activity);
                        break;
                    default:
                        break;
                }
            }

        }
    }


    /**
     * 菜单点击监听。
     */
    OnItemMenuClickListener mItemMenuClickListener = new OnItemMenuClickListener() {
        // Only the first item of the right menu deletes. The menu is closed before the confirm
        // dialog opens.
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
            menuBridge.closeMenu();
            int direction = menuBridge.getDirection(); // 菜单方向。
            int position = menuBridge.getPosition(); // 菜单position
            if (direction == SwipeRecyclerView.RIGHT_DIRECTION && position == 0) {
                DeviceInfo deviceInfo = adapter.getDeviceInfo(adapterPosition);
                deleteCameraTip(deviceInfo);
            }
        }
    };

    /**
     * Sends the serials of every stored camera in one request and saves the returned scene modes.
     * It runs after each full load and after accepting a share, so new cameras are included. With
     * no cameras, the list sent is empty.
     */
    public void getSceneMode() {
        List<DeviceInfo> list = DBUtils.getInstance().getCameraList();
        ArrayList<String> sns = new ArrayList<>();
        for (DeviceInfo deviceInfo : list) {
            sns.add(deviceInfo.getDeviceSn());
        }
        XMAccountController.getCameraSceneMode(sns, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                LogPrint.print_s(response);
                if (result.isResult()) {
                    DBUtils.getInstance().saveScenMode(response);
                }
            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo info) {
                if (info != null) {
                    if (!info.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                    }
                }
            }
        });
    }

    public void getMessageNum() {

    }

    /**
     * Snooze picker with four duration rows. The tapped row sets the snooze end time from now, and
     * the request starts right away. A notice naming the chosen duration then follows, unless the
     * user has turned it off.
     */
    private void showPush(DeviceInfo deviceInfo, int position) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.adapter_list_view, null);
        ListView listView = view.findViewById(R.id.dialog_list_view);
        ArrayList<String> list = new ArrayList<>();
        list.add("30 " + getString(R.string.dialog_min));
        list.add("1 " + getString(R.string.dialog_hour));
        list.add("6 " + getString(R.string.dialog_hour));
        list.add("12 " + getString(R.string.dialog_hour));
        TextAdapter textAdapter = new TextAdapter(getContext(), list);
        listView.setAdapter(textAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {
                // The picker is dismissed first, while baseCircleDialog still points at it.
                // showSnoozedMessage then reuses the field for the notice.
                baseCircleDialog.dialogDismiss();
                long current = System.currentTimeMillis();
                long end_time;
                // Example: index 1 gives current + 3,600,000 ms. Index 3, or any index past 2,
                // gives 12 hours, 43,200,000 ms. These int products stay within int range before
                // being added to the long.
                if (position1 == 0) {
                    end_time = current + 30 * 60 * 1000;
                } else if (position1 == 1) {
                    end_time = current + 60 * 60 * 1000;
                } else if (position1 == 2) {
                    end_time = current + 6 * 60 * 60 * 1000;
                } else {
                    end_time = current + 12 * 60 * 60 * 1000;
                }
                changeSnoozed(deviceInfo.getDeviceSn(), position, true, current, end_time);

                boolean close_snoozed = MMKVUtils.getUserInstant().getBoolean("close_snoozed", false);
                if (!close_snoozed) {
                    showSnoozedMessage(list.get(position1));
                }
            }
        });
        baseCircleDialog = new CircleDialog.Builder()
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.styleText = Typeface.BOLD;
                        params.padding = new int[]{15, 15, 15, 15};
                    }
                })
                .setWidth(0.75f)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setTitle(getString(R.string.dialog_snooze_alerts) + "-" + deviceInfo.getName())
                .setBodyView(view, null)
                .setCloseResId(R.drawable.ic_close, 27)
                .setCloseGravity(781)
                .setClosePadding(new int[]{0, 15, 0, 0})
                .show(getFragmentManager());
    }

    /**
     * Notice built from two strings around the chosen duration label. The checkbox stores
     * close_snoozed on every change, so checking it suppresses later notices even before Got is
     * tapped.
     */
    private void showSnoozedMessage(String name) {
        View body = LayoutInflater.from(getContext()).inflate(R.layout.dialog_camera_snoozed_message, null);
        Button got = body.findViewById(R.id.dialog_camera_snoozed_got);
        CheckBox checkBox = body.findViewById(R.id.dialog_camera_snoozed_box);
        TextView textView = body.findViewById(R.id.dialog_camera_snoozed_message);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogPrint.print_s("提示---->" + isChecked);
                MMKVUtils.getUserInstant().encode("close_snoozed", isChecked);
            }
        });
        String message = getString(R.string.dialog_snoozed_camera_won_message) + " ";
        message += name + getString(R.string.dialog_snoozed_camera_receive_message);
        textView.setText(message);
        got.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseCircleDialog.dialogDismiss();
            }
        });
        baseCircleDialog = new CircleDialog.Builder()
                .setWidth(0.75f)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setBodyView(body, null)
                .show(getFragmentManager());
    }

    /**
     * Updates the row optimistically. Status -1 marks it pending. Success sets 1 when snoozing or
     * 0 when unsnoozing; failure or error sets the opposite, restoring the earlier state. plus and
     * minus carry the start and end times; unsnoozing passes 0 for both.
     */
    private void changeSnoozed(String deviceSn, int position, boolean isPlus, long plus, long minus) {
        adapter.setSnoozeStatus(position, -1);
        XMAccountController.changeCameraSnooze(deviceSn, isPlus, plus, minus, new OkHttpUtil.NetCall() {
            @Override
            public void failed(Call call, IOException e) {
                setAlarmStatus(position, !isPlus);
            }

            @Override
            public void error(HttpErrorInfo info) {
                if (info != null) {
                    if (!info.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                    }
                }
                setAlarmStatus(position, !isPlus);
            }

            @Override
            public void success(Result result, Call call, String response) {
                LogPrint.print_s(response);
                setAlarmStatus(position, isPlus);
            }
        });
    }

    /**
     * Status updates are posted to the UI thread so the adapter is touched only there. They are
     * skipped when the fragment is detached.
     */
    private void setAlarmStatus(int position, boolean isPlus) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isPlus) {
                        adapter.setSnoozeStatus(position, 1);
                    } else {
                        adapter.setSnoozeStatus(position, 0);
                    }
                }
            });
        }

    }

    /**
     * Confirmation dialog for removing a device, reached from the row action and from the swipe
     * menu. The warning icon is hidden and '[]' is stripped from the message. Delete shows a
     * non-cancelable loading dialog and starts deleteDevice; Cancel does nothing.
     */
    private void deleteCameraTip(DeviceInfo deviceInfo) {
        View body = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_warning, null);
        TextView content = body.findViewById(R.id.dialog_warning_message);
        body.findViewById(R.id.dialog_warning_icon).setVisibility(View.GONE);
        TextView title = body.findViewById(R.id.dialog_title);
        title.setText(R.string.delete_device);
        String message = getString(R.string.dialog_remove_this_device).replace("[]", "");
        content.setText(message);
        new CircleDialog.Builder()
                .setWidth(0.75f)
                .setBodyView(body, null)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(getString(R.string.dialog_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingDialog.showDialog(getActivity(), false);
                        deleteDevice(deviceInfo.getDeviceType(), deviceInfo.getDeviceSn(), deviceInfo.getShareLevel());
                    }
                }).configPositive(new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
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

    /**
     * Deletes a device, then waits for two tracks before closing. Both flags drop to false on
     * reply. For an owner (level 1) whose delete succeeded, connectDevice starts a P2P session
     * whose heartbeat sends the factory reset, and closeP2P later sets isFactory. Otherwise
     * isFactory is set at once. A successful delete also refetches the list; that success saves it
     * and sets isGetList. Whichever track ends last passes the check in closeDelete, which
     * dismisses loading and posts bus_list_reset.
     */
    public void deleteDevice(int deviceType, String cameraSn, int level) {
        try {
            XMAccountController.deleteCameraSn(deviceType, cameraSn, new CustomNetCall() {
                @Override
                public void success(Result resp, Call call, String response) {
                    LogPrint.print_s(response);
                    isGetList = false;
                    isFactory = false;
                    if (level == 1 && resp.isResult()) {
                        connectDevice(cameraSn);
                    } else {
                        isFactory = true;
                    }
                    if (resp.isResult()) {
                        XMAccountController.getDevList(new OkHttpUtil.NetCall() {
                            @Override
                            public void success(Result resp, Call call, String response) {
                                if (resp.isResult()) {
                                    DBUtils.getInstance().saveDevicesInfo(response);
                                }
                                isGetList = true;
                                closeDelete();
                            }

                            @Override
                            public void failed(Call call, IOException e) {
                                LoadingDialog.dismissDialog();
                            }

                            @Override
                            public void error(HttpErrorInfo info) {
                                LoadingDialog.dismissDialog();
                                if (info != null) {
                                    if (!info.isNetworkAvailable()) {
                                        SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                                    }
                                }
                            }
                        });
                    } else {
                        LoadingDialog.dismissDialog();
                    }
                }

                // A failed delete dismisses the loading dialog here. With isGetList false, the
                // closeDelete call that follows does not post a reset.
                @Override
                public void failed(Call call, IOException e) {
                    LogPrint.print_s(e.toString());
                    LoadingDialog.dismissDialog();
                    isGetList = false;
                    closeDelete();
                }

                @Override
                public void error(HttpErrorInfo info) {
                    super.error(info);
                    LoadingDialog.dismissDialog();
                    if (info != null) {
                        if (!info.isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the P2P session after an error or a reset reply. It dismisses loading, stops the
     * connection, drops queued commands and marks the reset track done, so a pending deletion can
     * complete in closeDelete.
     */
    private void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
        cmdList.clear();
        isFactory = true;
        closeDelete();
    }

    /**
     * Runs the store lookup and the connection off the main thread. The 1000 command is queued
     * before connecting, so the first heartbeat finds it. If the serial is not in the store,
     * nothing is queued and no connection starts.
     */
    private void connectDevice(String cameraSn) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(cameraSn);
                if (deviceInfo != null) {
                    cmdList.add(1000);
                    P2PStreamCall.getInstance().connectDevice(deviceInfo);
                }
            }
        });
    }

    /**
     * Join point of the delete tracks. It does nothing until both flags are true, so an early call
     * from either track has no effect.
     */
    private void closeDelete() {
        if (isFactory && isGetList) {
            LoadingDialog.dismissDialog();
            BusUtils.postSticky("bus_list_reset");
        }
    }


    /**
     * Stores the server's update_password value with the current time; onCreateView reads both to
     * decide when to ask again. Failures leave the stored values unchanged, so a later creation
     * asks again when the one-day rule allows.
     */
    private void getUserStatus() {
        XMAccountController.getUserCheckStatus(new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                XMLog.log(response);
                if (result != null) {
                    if (result.isResult()) {
                        JSONObject jsonObject = JSONObject.parseObject(response);
                        JSONObject payload = jsonObject.getJSONObject("payload");
                        XMLog.log(payload.toJSONString());
                        int update_password = payload.getIntValue("update_password");
                        MMKVUtils.getAnnounceInstant().encode("update_password", update_password);
                        MMKVUtils.getAnnounceInstant().encode("announce_time", System.currentTimeMillis());
                    }
                }
            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo info) {

            }
        });

    }


    /**
     * Fetches an announcement for the stored region, default us, lowercased. A positive
     * announce_id shows a dialog on the UI thread. Confirming opens announce_url in a web view
     * when announce_type is 2, and reports status 1 for that id either way. A zero or missing id
     * shows nothing.
     */
    private void getAnnounceMessage() {
        String country_code =MMKVUtils.getUserInstant().getString("region","us");
        country_code  =(""+country_code).toLowerCase();
        XMAccountController.getAnnounceMessage(country_code, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                XMLog.log(response);
                if (result != null) {
                    if (result.isResult()) {
                        JSONObject jsonObject = JSONObject.parseObject(response);
                        JSONObject payload = jsonObject.getJSONObject("payload");
                        XMLog.log(payload.toJSONString());
                        long announce_id = payload.getLongValue("announce_id");
                        int announce_type = payload.getIntValue("announce_type");
                        if (announce_id > 0) {
                            XMLog.log("announce_id --->" + announce_id);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CircleDialog.Builder builder = IosDialog.showTitleAndMessageConfig(payload.getString("title"),
                                            payload.getString("message"));
                                    builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (announce_type == 2) {
                                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                                intent.putExtra("url", payload.getString("announce_url"));
                                                intent.putExtra("title", payload.getString("title"));
                                                startActivity(intent);
                                            }
                                            resultAnnounceMessage(announce_id, 1);
                                        }
                                    });
                                    builder.show(getFragmentManager());
                                }
                            });

                        }
                    }
                }
            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo info) {

            }
        });
    }

    /**
     * Reports the user's response to an announcement. All replies are ignored, so a failed report
     * is not retried.
     */
    private void resultAnnounceMessage(long announce_id, int status) {
        XMAccountController.postAnnounceMessageStatus(announce_id, status, 1, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {

            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo info) {

            }
        });
    }


}
