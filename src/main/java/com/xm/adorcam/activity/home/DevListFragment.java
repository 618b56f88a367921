/*
 * Home device-list screen: it shows the account's devices in a swipeable list, fetches that list
 * from the server, stores it through DBUtils and redraws from the store by sending message 102 to
 * its Handler. Row taps arrive through the adapter's PositionCall as an EventType. They open live
 * view, settings, events, sharing or cloud payment, or run snooze and delete flows against the
 * server. Other parts of the app reach it through sticky EventBus ABusBase events, received
 * between onStart and onDestroy. These drive list resets, single-row redraws and the P2P
 * factory-reset step of deleting a share-level-1 device. It also queues first-run GuideView hints
 * and shows them one at a time, and it polls the announcement, invitation, message-count and
 * push-token endpoints.
 */
package com.xm.adorcam.activity.home;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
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
import com.xm.adorcam.R;
import com.xm.adorcam.activity.camera.CameraSettingsActivity;
import com.xm.adorcam.activity.device.AddDeviceTypeActivity;
import com.xm.adorcam.activity.device.DeviceInfoActivity;
import com.xm.adorcam.activity.device.GatewaySettingActivity;
import com.xm.adorcam.activity.device.LocalStorageActivity;
import com.xm.adorcam.activity.user.FamilyAndGuestsActivity;
import com.xm.adorcam.activity.user.HelpActivity;
import com.xm.adorcam.activity.user.MessageTabHostActivity;
import com.xm.adorcam.activity.user.WebViewActivity;
import com.xm.adorcam.activity.view.LiveViewActivity;
import com.xm.adorcam.activity.view.ShakingLiveViewActivity;
import com.xm.adorcam.adapter.DeviceListAdapter;
import com.xm.adorcam.adapter.TextAdapter;
import com.xm.adorcam.common.Constants;
import com.xm.adorcam.common.EventType;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.GuideViewInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.entity.resp.RespLayoutInfo;
import com.xm.adorcam.service.MyMqttClient;
import com.xm.adorcam.utils.AVList;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CmdList;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.MediaPlayerUtils;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.PermissionsUtils;
import com.xm.adorcam.utils.PushUtils;
import com.xm.adorcam.utils.RomUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.ToastUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import q.rorbin.badgeview.QBadgeView;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

/**
 * Keeps one inflated view across onCreateView calls and casts its host to HomeTabHostActivity for
 * the side menu, the event-center tab and the gift tab update.
 */
public class DevListFragment extends Fragment {
    private SwipeRecyclerView recyclerView;
    private View rootView;
    private SwipeRefreshLayout mRefreshLayout;
    private DevListFragmentHandler handler;
    private LinearLayoutManager managerVertical;
    private DeviceListAdapter adapter;
    private View headerView;
    private CommonTitleBar titleBar;
    private List<RespLayoutInfo> list;
    /**
     * One day in milliseconds: 60*60*24*1000 = 86,400,000, which fits in int arithmetic. It
     * throttles the user-status check and the per-device SD-card and firmware prompts.
     */
    private final long DAY_TO_MILL = 60 * 60 * 24 * 1000;
    private GuideView mGuideView;
    private QBadgeView mMessageBadgeView;
    private GuideView.Builder builder;
    /**
     * Shared by the SD-card and firmware-update prompts. While it is non-null neither prompt opens
     * another dialog, and every dismiss path of those dialogs sets it back to null.
     */
    private BaseCircleDialog mCardFormatDialog;
    ImageView messageView;
    /**
     * Both fields are overwritten by each share-invitation response. The dialog buttons read
     * share_id when clicked, so they answer the invitation that was stored last.
     */
    String name = "";
    long share_id = 0L;

    /**
     * Built in onCreateView with the no-argument constructor, so it runs on the main thread's
     * looper. Background network callbacks use it to reach the views.
     */
    class DevListFragmentHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        DevListFragmentHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        /**
         * Every message is dropped once the activity passed to the constructor has been garbage
         * collected, because only a weak reference to it is kept.
         */
        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    // Message 11 lets network callbacks, such as the invitation accept path, show
                    // the loading dialog from the main thread.
                    case 11:
                        LoadingDialog.showDialog(activity);
                        break;
                    case 102://重置设备列表
                        // Rereads the layout index from the database. The no-device header is
                        // removed here only when the index has at least one entry, and a null
                        // index leaves the adapter untouched.
                        list = DBUtils.getInstance().getLayoutIndex();
                        if (list != null) {
                            if (list.size() > 0) {
                                recyclerView.removeHeaderView(headerView);
                            }
                            adapter.setVerticalDataList();
                        }
                        break;
                    // Scheduled by onResume 180,000 ms (three minutes) after resuming while
                    // Constants.TEST_camera_sn is set, and cancelled in onStop. It opens live view
                    // for that serial as if its row at position 0 had been tapped.
                    case 993:
                        Constants.startTime = System.currentTimeMillis();
                        DeviceInfo deviceInfo =
                                DBUtils.getInstance().getDeviceInfo(Constants.TEST_camera_sn);
                        Intent intent;
                        // Model "D1" gets ShakingLiveViewActivity and every other model gets
                        // LiveViewActivity. The extras match those of a normal live-view tap in
                        // onPosition.
                        if ("D1".equals(deviceInfo.getDeviceModel())) {
                            intent = new Intent(getActivity(), ShakingLiveViewActivity.class);
                        } else {
                            intent = new Intent(getActivity(), LiveViewActivity.class);
                        }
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
                }
            }
        }
    }

    /**
     * rootView is kept, so inflation, view setup, the first list fetch and the user-status check
     * run once per fragment instance. The permission request and the delayed announcement query
     * below run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.f_tab_devices_layout, container, false);
            initView(rootView);
            handler = new DevListFragmentHandler(getActivity());
            initListener();
            //设置刷新数据
            if (DBUtils.getInstance().getLayoutIndex() != null) {
                // A stored layout index is drawn at once through message 102. Without one, the
                // spinner runs until getDeviceList answers and loadData stops it.
                handler.sendEmptyMessage(102);
            } else {
                mRefreshLayout.setRefreshing(true);
            }
            getDeviceList();
            AppLog.log("onCreateView ---->");
            // Rechecks when update_password is not 0 (default 1) or announce_time was never stored
            // (0). Otherwise it rechecks only after a day: stored at 1,000,000 and now 87,500,000
            // gives 86,500,000 > 86,400,000, so it calls getUserStatus.
            int passwordStatus = MMKVUtils.getAnnounceInstant().getInt("update_password", 1);
            long info = MMKVUtils.getAnnounceInstant().getLong("announce_time", 0);
            long current = System.currentTimeMillis();
            if (passwordStatus != 0 || info == 0) {
                getUserStatus();
            } else {
                if ((current - info) > DAY_TO_MILL) {
                    getUserStatus();
                }
            }
            // The 500 ms runnable posted in initView reads mHostActivity. It runs only after this
            // method has returned, by which time this field is set.
            mHostActivity = (HomeTabHostActivity) getActivity();
        }

        // Storage permissions are requested only below API 29. The callbacks are empty, so the
        // screen does not wait for the answer.
        if (Build.VERSION.SDK_INT < 29) {//小于
            requstPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // Runs after a 500 ms delay on every onCreateView, so the app announcement is queried each
        // time the view is attached again.
        rootView.postDelayed(() -> getAnnounceMessageFirst(), 500);
        return rootView;
    }

    /**
     * Thin wrapper over PermissionsUtils whose grant and deny callbacks do nothing.
     */
    private void requstPermissions(String... permissions) {
        PermissionsUtils.setPermission(getActivity(), new AcpListener() {
            @Override
            public void onGranted() {
                //permission is ok
            }

            @Override
            public void onDenied(List<String> permissions) {

            }
        }, permissions);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending timed live-view launch so it cannot start while the fragment is
        // stopped. onResume schedules it again.
        handler.removeMessages(993);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistration happens only here, not in onStop, so events keep reaching this fragment
        // while it is stopped but not yet destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Handles bus_list_reset: it redraws from the database and resubscribes the MQTT client with
     * this context.
     */
    public void refreshList() {
        handler.sendEmptyMessage(102);
        MyMqttClient.getInstance().onSubscribeTopic(getContext());
        // EventBus keeps one sticky event per class. Removing the ABusBase sticky stops onStart's
        // registration from delivering the same event again, whatever its type string was.
        EventBus.getDefault().removeStickyEvent(ABusBase.class);
    }

    /**
     * Handles test_refresh by redrawing one row. The tag must be an Integer position, and a tag of
     * another type fails the cast, which onEventBusMsg catches.
     */
    public void refreshPic(int position) {
        AppLog.log("refreshPic--->" + position);
        adapter.notifyItemChanged(position);
        EventBus.getDefault().removeStickyEvent(ABusBase.class);
    }

    /**
     * Commands waiting for the P2P link. connectDevice queues 1000 before connecting, sendCmd
     * drains the queue when bus_send_cmd arrives, and closeP2P empties it.
     */
    private CmdList<Integer> cmdList = new CmdList<Integer>();

    /**
     * Either P2P error ends the factory-reset step through closeP2P, which also lets a pending
     * delete finish.
     */
    public void p2pErrorConnect(String tag) {
        AppLog.log("p2pErrorConnect--->" + tag);
        closeP2P();
    }

    public void p2pErrorMessage(String tag) {
        AppLog.log("p2pErrorMessage ------> " + tag);
        closeP2P();
    }

    /**
     * Called when the P2P link reports bus_send_cmd. It removes entries from the head until the
     * queue is empty, and only the value 1000 sends a command (the factory reset); any other value
     * is dropped unsent.
     */
    public void sendCmd() {
        AppLog.log("发送命令");
        if (cmdList.size() > 0) {
            while (cmdList.size() > 0) {
                if (cmdList.get(0) == 1000) {
                    P2PStreamCall.getInstanceP2P().factoryDevice();
                }
                cmdList.remove(0);
            }
        }
    }

    /**
     * Handles usb_info. The tag is only logged and the whole adapter is redrawn; nothing happens
     * before initView has built the adapter.
     */
    public void usbStatus(String tag) {
        if (adapter != null){
            AppLog.log("------> 刷新列表 电量" + tag);
            adapter. notifyDataSetChangedData();
        }
    }

    /**
     * Handles the device's reply to the reset command (event type "1000"). The result field is
     * parsed with fastjson, and the P2P session is then closed so the delete flow can complete.
     */
    public void factoryDevice(String tag) {
        JSONObject object = JSONObject.parseObject(tag);
        String result = object.getString("result");
        if (result.equals("ok")) {

        }

        closeP2P();
    }

    /**
     * Set by refresh_device events; the next onResume then runs a silent refreshDevices.
     */
    public void onRefreshDevice() {
        isRefresh = true;
    }

    /**
     * Sticky, main-thread subscriber, so registration in onStart also delivers the last ABusBase
     * posted earlier. Each type string maps to one handler and unknown types are ignored. An
     * exception from any handler, such as a wrong tag type, is caught here.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase mABusBase) {
        try {
            switch (mABusBase.getType()) {
                case "test_refresh":
                    refreshPic((Integer) mABusBase.getTag());
                    break;
                case "usb_info":
                    usbStatus(mABusBase.getTag().toString());
                    break;
                case "bus_list_reset":
                    refreshList();
                    break;
                case "bus_send_cmd":
                    sendCmd();
                    break;
                case "refresh_device":
                    onRefreshDevice();
                    break;
                case "1000":
                    factoryDevice(mABusBase.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(mABusBase.getTag().toString());
                    break;
                case "bus_error_connect":
                    p2pErrorConnect(mABusBase.getTag().toString());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.log("----->onStart");
        try {
            // Guarded because onStart runs every time the fragment returns to the foreground,
            // while only onDestroy unregisters.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            AppLog.log(e.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Request for a silent list refresh on the next resume, set through onRefreshDevice and
     * cleared when the refresh starts.
     */
    private boolean isRefresh;

    @Override
    public void onResume() {
        super.onResume();
        AppLog.log("----->onResume");
        // Every resume refreshes the unread-message dot and redraws rows from the adapter's
        // current data.
        refreshMessage();
        if (adapter != null) {
            adapter.notifyDataSetChangedData();
        }

        // lastTime stays 0 until getDeviceList first succeeds, so this check is skipped until
        // then. Afterwards a resume more than 60,000 ms after the last fetch refreshes; for
        // example, a last fetch at 10,000 and now at 75,000 gives 65,000, so it refreshes.
        if (lastTime != 0) {
            long space = System.currentTimeMillis() - lastTime;
            if (space > 60000) {//一分钟刷新列表
                lastTime = System.currentTimeMillis();
                isRefresh = false;
                refreshDevices();
            }
        }
        // The minute branch clears isRefresh first, so a pending refresh_device request and an
        // expired minute together cause one fetch, not two.
        if (isRefresh) {
            lastTime = System.currentTimeMillis();
            isRefresh = false;
            refreshDevices();
        }
        // Each resume with a test serial set schedules message 993 again, three minutes ahead.
        if (Constants.TEST_camera_sn != null) {
            handler.sendEmptyMessageDelayed(993, 3 * 60 * 1000);
        }
    }

    /**
     * Time of the last device-list fetch. It is set by every getDeviceList success callback,
     * whatever its result, and whenever onResume starts refreshDevices.
     */
    private long lastTime = 0;

    /**
     * 更新定位视图。
     */
    private void updatingForDynamicLocationViews() {
        // Keeps the open hint aligned: when the title bar's right view gains or loses focus, the
        // visible GuideView recomputes its position.
        titleBar.getRightCustomView().setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mGuideView != null)
                    mGuideView.updateGuideViewLocation();
            }
        });

    }

    /**
     * 初始化view
     */
    private void initView(View view) {
        //set titleBar
        titleBar = (CommonTitleBar) view.findViewById(R.id.tab_devices_title_bar);
        // Builds the title bar, the list with its no-device header and add-device footer, the
        // adapter callbacks, the message and help buttons and the guide builder. It runs once per
        // rootView, from onCreateView.
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        //set listView
        recyclerView = (SwipeRecyclerView) view.findViewById(R.id.tab_devices_recycler_view);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.tab_devices_refresh_layout);
        // Pull-to-refresh triggers mRefreshListener, which fetches the list and the announcement
        // state again.
        mRefreshLayout.setOnRefreshListener(mRefreshListener);
        // This grid manager is replaced further down by setLayoutManager(managerVertical), so the
        // list is shown as a single vertical column.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        //set headView
        headerView = getLayoutInflater().inflate(R.layout.layout_header_no_device, recyclerView, false);
        // The no-device header is attached up front. Message 102 and the adapter's onEmpty
        // callback remove it or add it back as the list changes.
        recyclerView.addHeaderView(headerView);
        //set FooterView
        View footerView = getLayoutInflater().inflate(R.layout.layout_devices_footer, recyclerView, false);
        View addDevices = footerView.findViewById(R.id.f_devices_add_device);
        // The footer's add button opens AddDeviceTypeActivity to start adding a device.
        addDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddDeviceTypeActivity.class);
                startActivity(intent);
            }
        });
        recyclerView.addFooterView(footerView);
        // Runs after each layout until the first child holds a device name view, which marks a
        // device row rather than the header. It then unregisters itself, so the per-row hints are
        // queued only once.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (recyclerView.getChildCount() > 0) {
                    View view = recyclerView.getChildAt(0);
                    ImageView shareIv = view.findViewById(R.id.a_device_camera_share);
                    ImageView eventIv = view.findViewById(R.id.a_device_camera_event);
                    RelativeLayout settingRl = view.findViewById(R.id.a_device_camera_ll);
                    LinearLayout signalLl = view.findViewById(R.id.a_device_camera_signal_ll);
                    ImageView alarmIv = view.findViewById(R.id.a_device_camera_alarm);
                    LinearLayout batteryLl = view.findViewById(R.id.a_device_camera_battery_ll);
                    TextView textView = view.findViewById(R.id.a_device_camera_name);

                    if (textView != null) {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        AppLog.log("onEmpty textView --->" + textView.getText().toString());
                        GuideViewInfo guideViewInfo;
                        // Each row hint is queued only when its view exists in that first row and
                        // its MMKV guide flag is still false. The share and alarm hints also need
                        // their view to be visible.
                        if (batteryLl != null && !MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_BATTERY, false)) {
                            guideViewInfo = new GuideViewInfo();
                            guideViewInfo.setStringId(R.string.guide_message_battery);
                            guideViewInfo.setView(batteryLl);
                            guideList.add(guideViewInfo);
                        }
                        if (signalLl != null && !MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_SIGNAL, false)) {
                            guideViewInfo = new GuideViewInfo();
                            guideViewInfo.setStringId(R.string.guide_message_wifi);
                            guideViewInfo.setView(signalLl);
                            guideList.add(guideViewInfo);
                        }
                        if (shareIv != null && shareIv.getVisibility() == View.VISIBLE) {
                            if (!MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_SHARE, false)) {
                                guideViewInfo = new GuideViewInfo();
                                guideViewInfo.setStringId(R.string.account_family_guests_share_friends);
                                guideViewInfo.setView(shareIv);
                                guideList.add(guideViewInfo);
                            }
                        }
                        if (alarmIv != null && alarmIv.getVisibility() == View.VISIBLE) {
                            if (!MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_ALARM, false)) {
                                guideViewInfo = new GuideViewInfo();
                                guideViewInfo.setStringId(R.string.dialog_snooze_alerts);
                                guideViewInfo.setView(alarmIv);
                                guideList.add(guideViewInfo);
                            }
                        }
                        if (eventIv != null && !MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_EVENT, false)) {
                            guideViewInfo = new GuideViewInfo();
                            guideViewInfo.setStringId(R.string.guide_message_local);
                            guideViewInfo.setView(eventIv);
                            guideList.add(guideViewInfo);
                        }
                        // The camera-settings hint also requires the adapter's first device to
                        // have share level 1.
                        if (settingRl != null && settingRl.getVisibility() == View.VISIBLE && adapter != null) {
                            DeviceInfo info = adapter.getDeviceInfo(0);
                            if (info != null && info.getShareLevel() == 1) {
                                if (!MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_SETTING, false)) {
                                    guideViewInfo = new GuideViewInfo();
                                    guideViewInfo.setStringId(R.string.guide_message_camera_setting);
                                    guideViewInfo.setView(settingRl);
                                    guideList.add(guideViewInfo);
                                }
                            }
                        }
                        // Starts the queue. If a hint is already showing, these entries wait until
                        // its dismiss listener calls showGuideView again.
                        showGuideView();
                    }
                }
            }
        });

        // The animator is read before setAdapter so change animations can be turned off below.
        // With setSupportsChangeAnimations(false), notifyItemChanged redraws a row in place
        // instead of cross-fading it.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // The adapter reports emptiness through onEmpty, and each row action through onPosition
        // with the row's DeviceInfo, an EventType and the row position.
        adapter = new DeviceListAdapter(getContext(), new DeviceListAdapter.PositionCall() {
            @Override
            public void onEmpty(boolean isEmpty) {
                // The header count is checked so the no-device header is never added twice and
                // never removed when it is absent.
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

            @Override
            public void onPosition(DeviceInfo deviceInfo, EventType type, int position) {

                if (type == EventType.EVENT_ACTION_CAMERA_LIVE) {//Live
                    // Update status 2 blocks live view: the firmware dialog appears instead, and
                    // its Go button opens DeviceInfoActivity for that serial and model.
                    if (deviceInfo.getUpdateStatus() == 2) {
                        // The "#" in the string resource is replaced by the device name.
                        String remind = getString(R.string.firmware_upgraded_hint_string).replace("#", deviceInfo.getName());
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
                                .setText(remind)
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
                                })
                                .setNegative(getString(R.string.dialog_cancel), null)
                                .setCanceledOnTouchOutside(false)
                                .show(getFragmentManager());
                    } else {
                        // Live view opens only after RECORD_AUDIO is granted; when it is denied,
                        // nothing opens.
                        PermissionsUtils.setPermission(getActivity(), new AcpListener() {
                            @Override
                            public void onGranted() {
                                // The launch time is recorded in Constants.startTime just before
                                // the live activity starts.
                                Constants.startTime = System.currentTimeMillis();
                                Intent intent;
                                if ("D1".equals(deviceInfo.getDeviceModel())) {
                                    intent = new Intent(getActivity(), ShakingLiveViewActivity.class);
                                } else {
                                    intent = new Intent(getActivity(), LiveViewActivity.class);
                                }
                                intent.putExtra("did", deviceInfo.getDeviceDid());
                                intent.putExtra("channel", deviceInfo.getCameraChannel());
                                intent.putExtra("serviceString", deviceInfo.getServiceString());
                                intent.putExtra("sn", deviceInfo.getDeviceSn());
                                intent.putExtra("name", deviceInfo.getName());
                                intent.putExtra("model", deviceInfo.getDeviceModel());
                                intent.putExtra("device_type", deviceInfo.getDeviceType());
                                // The tapped row's position goes with the intent, unlike the timed
                                // launch in message 993, which always sends 0.
                                intent.putExtra("position", position);
                                intent.putExtra("level", deviceInfo.getShareLevel());
                                startActivity(intent);
                            }

                            @Override
                            public void onDenied(List<String> permissions) {

                            }
                        }, Manifest.permission.RECORD_AUDIO);
                    }
                } else if (type == EventType.EVENT_ACTION_GATEWAY_SETTING) {//网关
                    // Gateways get their own settings screen, keyed by serial only.
                    Intent intent = new Intent(getActivity(), GatewaySettingActivity.class);
                    intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                    startActivity(intent);
                } else if (type == EventType.EVENT_ACTION_CAMERA_SETTING) {//Setting
                    Intent intent = new Intent(getActivity(), CameraSettingsActivity.class);
                    intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                    startActivity(intent);
                } else if (type == EventType.EVENT_ACTION_CAMERA_EVENT) {//Event
                    AppLog.log("" + deviceInfo);
                    // Events open FragmentSettingActivity with the extra intent set to 2 and the
                    // device serial.
                    Intent intent = new Intent(getActivity(), FragmentSettingActivity.class);
                    intent.putExtra("intent", 2);
                    intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                    startActivity(intent);
                } else if (type == EventType.EVENT_ACTION_CAMERA_ALARM) {//Alarm
                    // Snoozed 0 offers the duration picker. Any other value clears the snooze at
                    // once, with start and end times of 0.
                    if (deviceInfo.getSnoozed() == 0) {
                        showPush(deviceInfo, position);
                    } else {
                        changeSnoozed(deviceInfo.getDeviceSn(), position, false, 0l, 0l);
                    }
                } else if (type == EventType.EVENT_ACTION_CAMERA_DELETE) {//Delete
                    deleteCameraTip(deviceInfo);
                } else if (type == EventType.EVENT_ACTION_CAMERA_SHARE) {//Share
                    // Sharing opens the family-and-guests screen without passing any device
                    // details.
                    Intent intent = new Intent(getActivity(), FamilyAndGuestsActivity.class);
                    startActivity(intent);
                } else if (type == EventType.EVENT_ACTION_SDCARD_DAMAGE) {//Sd卡损坏
                    // Prompts at most once per DAY_TO_MILL per serial. The last prompt time lives
                    // in the card MMKV store and defaults to -1, so the first check gives current
                    // + 1 > 86,400,000 and the prompt shows.
                    long current = System.currentTimeMillis();
                    long date = MMKVUtils.getCardInstant().getLong(deviceInfo.getDeviceSn(), -1L);
                    if (current - date > DAY_TO_MILL) {
                        // A second SD-card or firmware request while one dialog is open is
                        // dropped, and its time is not stored.
                        if (mCardFormatDialog == null) {
                            // The time is stored before the dialog appears, so cancelling also
                            // starts the one-day wait.
                            MMKVUtils.getCardInstant().encode(deviceInfo.getDeviceSn(), current);
                            String remind = getString(R.string.tf_card_format_warning_info_string).replace("#", deviceInfo.getName());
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
                                    .setText(remind)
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
                                            try {
                                                Intent intent = new Intent(getActivity(), LocalStorageActivity.class);
                                                intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                                                // card_state 2 is passed with the serial to
                                                // LocalStorageActivity.
                                                intent.putExtra("card_state", 2);
                                                startActivity(intent);
                                                // The dialog is dismissed and the field cleared so a
                                                // later prompt can open. An exception here is caught
                                                // and printed.
                                                mCardFormatDialog.dialogDismiss();
                                                mCardFormatDialog = null;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                                    .configPositive(new ConfigButton() {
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
                                            // Clears the field on any dismissal, including ones
                                            // that skip the buttons, so a later SD-card or
                                            // firmware prompt can open.
                                            mCardFormatDialog = null;
                                        }
                                    })
                                    .setCanceledOnTouchOutside(false)
                                    .show(getFragmentManager());
                        }
                    }
                } else if (type == EventType.EVEBT_ACTION_VERSION_UPDATE) {//版本更新
                    // Uses the same per-serial timestamp in the card store as the SD-card prompt,
                    // so showing either one postpones both for that device by a day.
                    long current = System.currentTimeMillis();
                    long date = MMKVUtils.getCardInstant().getLong(deviceInfo.getDeviceSn(), -1L);
                    if (current - date > DAY_TO_MILL) {
                        if (mCardFormatDialog == null) {
                            MMKVUtils.getCardInstant().encode(deviceInfo.getDeviceSn(), current);
                            String remind = getString(R.string.firmware_upgraded_hint_string).replace("#", deviceInfo.getName());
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
                                    .setText(remind)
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
                                    })
                                    .configPositive(new ConfigButton() {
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
                } else if (type == EventType.EVEBT_ACTION_CLOUND_PAY) {//云存支付
                    // Cloud payment fetches a payment URL for this serial and opens it in a web
                    // view.
                    getCloudStorageUrl(deviceInfo, deviceInfo.getDeviceSn());
                }
            }
        });
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // Stable ids let the RecyclerView match rows by id across full data-set notifications.
        adapter.setHasStableIds(true);
        managerVertical = new LinearLayoutManager(getContext());
        managerVertical.setOrientation(LinearLayoutManager.VERTICAL);
        // Final layout manager: a vertical LinearLayoutManager replaces the grid set earlier.
        recyclerView.setLayoutManager(managerVertical);
        recyclerView.setHasFixedSize(true);
        // mSwipeMenuCreator adds a single delete item on the right of each row, and
        // mItemMenuClickListener turns a tap on it into deleteCameraTip.
        recyclerView.setOnItemMenuClickListener(mItemMenuClickListener);
        recyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        recyclerView.setAdapter(adapter);

        View rightView = titleBar.getRightCustomView();
        mMessageBadgeView = new QBadgeView(getContext());
        messageView = rightView.findViewById(R.id.tab_title_right_msg);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the message screen clears the dot at once. If the announcement flag is
                // set, it is cleared and the icon switches back to the plain message icon after
                // 800 ms.
                mMessageBadgeView.setBadgeNumber(0);
                Intent intent = new Intent(getActivity(), MessageTabHostActivity.class);
                startActivity(intent);
                boolean isAnnounce = MMKVUtils.getUserInstant().getBoolean("AnnounceMessage", false);
                if (isAnnounce) {
                    MMKVUtils.getUserInstant().putBoolean("AnnounceMessage", false);
                    messageView.postDelayed(() -> messageView.setImageResource(R.drawable.tab_title_right_msg), 800);
                }
            }
        });
        // After 500 ms the icon reflects the stored flags: AnnounceMessage shows the gift icon,
        // and explore_enable makes the host activity update its tabs.
        messageView.postDelayed(() -> {
            boolean isAnnounce = MMKVUtils.getUserInstant().getBoolean("AnnounceMessage", false);
            boolean isGift = MMKVUtils.getUserInstant().getBoolean("AnnounceMessage_explore_enable", false);
            messageView.setImageResource(isAnnounce ? R.drawable.icon_gift : R.drawable.tab_title_right_msg);
            if (isGift) {
                mHostActivity.isGift = isGift;
                mHostActivity.updateTab();
            }
        }, 500);
        // The badge is drawn on the message icon; refreshMessage sets or clears it.
        mMessageBadgeView.bindTarget(messageView);
        View online = rightView.findViewById(R.id.tab_title_right_online);
        online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
        });
        // guideList is cleared only when a builder remains from an earlier initView run, dropping
        // hints queued for that run's views.
        if (builder != null) {
            guideList.clear();
        }
        // One builder serves every hint, because showGuideView sets its text and target per entry.
        // The listener stores the dismissed hint's MMKV flag so that hint is not queued again,
        // then shows the next one.
        builder = new GuideView.Builder(getActivity()).setGravity(smartdevelop.ir.eram.showcaseviewlib.config.Gravity.center)
                .setConfirm(getString(R.string.dialog_ok))
                .setDismissType(DismissType.selfView)
                .setGuideListener(new GuideListener() {
                    @Override
                    public void onDismiss(View view) {
                        // The help hint is matched by view identity and also opens HelpActivity.
                        // The event-center tab is matched by the event_view tag set below.
                        if (view.equals(online)) {
                            MMKVUtils.getGuideInstant().encode(Constants.GUIDE_HELP, true);

                            Intent intent = new Intent(getActivity(), HelpActivity.class);
                            startActivity(intent);
                        } else if (view.equals(titleBar.getLeftImageButton())) {
                            MMKVUtils.getGuideInstant().encode(Constants.GUIDE_USER, true);
                        } else if ("event_view".equals(view.getTag())) {
                            MMKVUtils.getGuideInstant().encode(Constants.GUIDE_EVENT_CENTER, true);
                        }
                        // Row hints are matched by view id. This switch runs after the identity
                        // checks above, so each dismissal is checked both ways.
                        switch (view.getId()) {
                            case R.id.a_device_camera_alarm:
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_ALARM, true);
                                break;
                            case R.id.a_device_camera_battery_ll:
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_BATTERY, true);
                                break;
                            case R.id.a_device_camera_event:
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_EVENT, true);
                                break;
                            case R.id.a_device_camera_ll:
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_SETTING, true);
                                break;
                            case R.id.a_device_camera_share:
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_SHARE, true);
                                break;
                            case R.id.a_device_camera_signal_ll:
                                MMKVUtils.getGuideInstant().encode(Constants.GUIDE_SIGNAL, true);
                                break;
                        }
                        showGuideView();
                    }
                });
        updatingForDynamicLocationViews();
        // A true GUIDE_HELP flag keeps the help hint out of the queue.
        boolean isGone = MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_HELP, false);
        MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_USER, false);
        boolean isGuideCenter = MMKVUtils.getGuideInstant().getBoolean(Constants.GUIDE_EVENT_CENTER, false);
        // The event-center hint targets the host's tab at index 1. It is tagged event_view so the
        // dismiss listener can recognise it.
        if (!isGuideCenter) {
            HomeTabHostActivity activity = (HomeTabHostActivity) getActivity();
            if (activity != null) {
                View tabView = activity.getTabHost().getTabWidget().getChildTabViewAt(1);
                tabView.setTag("event_view");
                GuideViewInfo guideViewInfo = new GuideViewInfo();
                guideViewInfo.setStringId(R.string.guide_message_event_center);
                guideViewInfo.setView(tabView);
                guideList.add(guideViewInfo);
            }
        }
        // Queued after the event-center hint, so when both are pending the event-center hint shows
        // first.
        if (!isGone) {
            GuideViewInfo guideViewInfo = new GuideViewInfo();
            guideViewInfo.setStringId(R.string.guide_message_help);
            guideViewInfo.setView(online);
            guideList.add(guideViewInfo);
        }

        // Shows the first queued hint now; row hints are added later by the global layout
        // listener.
        showGuideView();

    }

    /**
     * Set in onCreateView after initView. It is read by the delayed icon runnable and by the
     * announcement callback to update the gift tab.
     */
    private HomeTabHostActivity mHostActivity;

    /**
     * Shows the loading dialog, asks the server for a payment URL for sn and opens it in
     * WebViewActivity titled "Cloud Pay". The URL is also stored on the DeviceInfo through
     * setCloubUrl.
     */
    public void getCloudStorageUrl(DeviceInfo deviceInfo, String sn) {
        LoadingDialog.showDialog(getActivity());
        XMAccountController.getCloudStorageUrl(sn, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, final String jsonString) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        LoadingDialog.dismissDialog();
                        try {
                            JSONObject object = JSONObject.parseObject(jsonString);
                            // A missing payload only closes the loading dialog. A payload without
                            // url throws, so the catch shows that message as a toast.
                            if (object.getJSONObject("payload") != null) {
                                String url = object.getJSONObject("payload").getString("url");
                                if (url == null) {
                                    throw new Exception("url can not be null");
                                }
                                AppLog.log("===>" + url);
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("app_flag", 1);
                                intent.putExtra("title", "Cloud Pay");
                                startActivity(intent);
                                deviceInfo.setCloubUrl(url);
                            }
                        } catch (Exception e1) {
                            try {
                                ToastUtils.showToast(e1.getMessage());
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        LoadingDialog.dismissDialog();
                        // Transport failures are reported only when the device has no network;
                        // otherwise the loading dialog just closes.
                        if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                        }
                    });
                }
            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
                if (getActivity() != null) {
                    // A server error only closes the loading dialog.
                    getActivity().runOnUiThread(() -> LoadingDialog.dismissDialog());
                }
            }
        });
    }

    /**
     * Plays the voice clip for a hint's string id, using the stored country_code (default 1). Ids
     * outside this switch play nothing.
     */
    private void playVoiceGuide(int id) {
        int countryCode = MMKVUtils.getUserInstant().getInt("country_code", 1);
        switch (id) {
            case R.string.guide_message_local://events
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), countryCode, "time_playback_sd_card");
                break;
            case R.string.guide_message_event_center://event center
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), countryCode, "playback_video");
                break;
            case R.string.guide_message_help://help
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), countryCode, "here_to_contact_us");
                break;
            case R.string.guide_message_battery://battery
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), countryCode, "power");
                break;
            case R.string.guide_message_wifi://wifi
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), countryCode, "wifi");
                break;
            case R.string.account_family_guests_share_friends://share
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), countryCode, "share_your_family");
                break;
            case R.string.dialog_snooze_alerts://alarm
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), countryCode, "camera_alarm");
                break;
            case R.string.guide_message_camera_setting://CameraSettings
                MediaPlayerUtils.getInstance().startPlayHomeGuide(getActivity(), countryCode, "camera_setting");
                break;
        }
    }

    /**
     * FIFO queue of pending hints. It is filled by initView and the first-row layout listener, and
     * showGuideView consumes one entry per call.
     */
    AVList<GuideViewInfo> guideList = new AVList<>();

    /**
     * Shows the head entry only when no hint is on screen. An empty queue or a visible hint makes
     * this call do nothing, and the dismiss listener calls it again to step through the queue.
     */
    private void showGuideView() {
        AppLog.log("showGuideView ------>" + guideList.size());
        if (mGuideView == null || !mGuideView.isShowing()) {
            if (guideList.size() > 0) {
                int id = guideList.get(0).getStringId();
                // A fresh GuideView is built from the shared builder each time, pointing at this
                // entry's view with its text.
                builder.setContentText(getString(id)).setTargetView(guideList.get(0).getView());
                mGuideView = builder.build();
                mGuideView.show();
                playVoiceGuide(id);
                try {
                    // The entry is removed after showing, so a failure to remove it is only
                    // logged.
                    guideList.remove(0);
                } catch (Exception e) {
                    AppLog.log(e.toString());
                }
            }
        }

    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String tag) {
                // Only the left button acts: it asks the host activity to open its side menu. All
                // other title-bar actions are ignored.
                switch (action) {
                    case CommonTitleBar.ACTION_LEFT_BUTTON:
                        ((HomeTabHostActivity) getActivity()).clickMenu();
                        break;
                }
            }
        });
    }

    /**
     * 刷新或加载数据
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // A pull fetches the full list, whose response stops the spinner through loadData, and
        // re-reads the announcement state.
        @Override
        public void onRefresh() {
            getDeviceList();
            getAnnounceMessage();
        }
    };

    /**
     * 停止刷新或加载
     */
    private void loadData() {
        // Stops the pull-to-refresh spinner and ends the load-more state. It is posted to the main
        // thread whenever getDeviceList succeeds or fails.
        mRefreshLayout.setRefreshing(false);
        recyclerView.loadMoreFinish(false, true);
    }

    /**
     * Full list fetch used on first view and on pull-to-refresh. On success it stores the JSON,
     * fetches scene modes and pending invitations, resubscribes MQTT and redraws through message
     * 102. Each call also registers for push, choosing Firebase or the ROM path by
     * Constants.FCM_PUSH.
     */
    private void getDeviceList() {
        XMAccountController.getDevList(new CustomNetCall() {
            @Override
            public void success(Result result, Call call, final String jsonString) {
                AppLog.log(jsonString);
                // Any success callback marks the fetch time, even when the result reports failure,
                // which restarts onResume's one-minute timer.
                lastTime = System.currentTimeMillis();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                        }
                    });
                }
                // Only a successful result replaces the stored devices. getSceneMode reads cameras
                // from the database, so it runs after saveDevicesInfo.
                if (result.isResult()) {
                    DBUtils.getInstance().saveDevicesInfo(jsonString);

                    getSceneMode();
                    getShareEvent();
                    MyMqttClient.getInstance().onSubscribeTopic(getContext());
                    // The redraw goes through the main-thread handler rather than touching views
                    // in this callback, just as loadData above is wrapped in runOnUiThread.
                    handler.sendEmptyMessage(102);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                AppLog.log(e.getMessage());
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                                    SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                                }
                            }
                            loadData();
                        }
                    });
                }
            }
        });
        if (!Constants.FCM_PUSH) {
            registerPush();
        } else {
            try {
                AppLog.log("FCM-----> getInstanceId");
                // The token arrives asynchronously. A failed task is logged and skipped, and a
                // successful one is handed to PushUtils.pushFCM.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {
                                    AppLog.log("Fetching FCM registration token failed : " + task.getException());
                                    return;
                                }
                                // Get new FCM registration token
                                String s = task.getResult();
                                AppLog.log("token FCM----->" + s);
                                PushUtils.pushFCM(s);
                            }
                        });
            } catch (Exception e) {
                AppLog.log("FCM-----> 异常");
            }
        }
    }

    /**
     * 轮询列表数据
     */
    private void refreshDevices() {
        // Silent refresh from onResume, with no spinner or loadData. Only a successful result
        // updates the store and redraws. Unlike getDeviceList, it does not fetch scene modes,
        // invitations or push tokens.
        XMAccountController.getDevList(new CustomNetCall() {
            @Override
            public void success(Result result, Call call, final String jsonString) {
                AppLog.log("隐藏加载---->" + jsonString);
                if (result.isResult()) {
                    DBUtils.getInstance().saveDevicesInfo(jsonString);
                    handler.sendEmptyMessage(102);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                AppLog.log(e.getMessage());
            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
                super.error(httpErrorInfo);
                // On a server error the snackbar appears only while the device is offline.
                if (getActivity() != null) {
                    if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                    }
                }
            }
        });
    }

    /**
     * 获取message num
     */
    private void refreshMessage() {
        // Asks for unread counts. A positive top_num or system_num shows the dot, and zero for
        // both clears it.
        XMAccountController.getMessageNum(new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, final String jsonString) {
                AppLog.log("jsonString = " + jsonString);
                if (result.isResult()) {
                    try {
                        // The payload is converted back to JSON with Gson so org.json can read the
                        // counts. A missing count field throws JSONException, which is caught and
                        // leaves the badge unchanged.
                        String json = new Gson().toJson(result.getPayload());
                        org.json.JSONObject jsonObject = new org.json.JSONObject(json);
                        final int topNum = jsonObject.getInt("top_num");
                        final int systemNum = jsonObject.getInt("system_num");
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (topNum > 0 || systemNum > 0) {
                                        mMessageBadgeView.setBadgeNumber(-1);//显示小圆点
                                    } else {
                                        mMessageBadgeView.setBadgeNumber(0);
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {

            }
        });
    }

    private void registerPush() {
        // Needs an attached context. On EMUI nothing registers here, and on other ROMs only MIUI
        // registers with MiPush.
        if (getContext() == null) return;
        // 发起注册
        if (!RomUtil.isEmui()) {
            if (RomUtil.isMiui()) {
                MiPushClient.registerPush(getContext(), "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
                String regId = MiPushClient.getRegId(getContext());
                AppLog.log("regId--->" + regId);
                // A null registration id sends nothing on this call; each getDeviceList call
                // repeats the attempt.
                if (regId != null) {
                    PushUtils.registerPush(regId, "XIAOMI");
                }
            }
        }
    }

    /**
     * Checks for a pending share invitation. If there is one, a confirm dialog names the inviter:
     * Confirm accepts and reloads the list and scene modes, and Cancel declines with no further
     * UI.
     */
    private void getShareEvent() {
        XMAccountController.getShareEvent(new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, final String jsonString) {
                AppLog.log(jsonString);
                if (!result.isResult()) return;
                JSONObject jsonObject = JSONObject.parseObject(jsonString);
                jsonObject = jsonObject.getJSONObject("payload");
                share_id = jsonObject.getLong("share_id");
                // A share_id of 0 means no pending invitation, so no dialog is built.
                if (share_id == 0) return;
                // The inviter's nick_name is prefixed with a space and appended to the question
                // text.
                name = " " + jsonObject.getString("nick_name");
                CircleDialog.Builder builder = IosDialog.showNegativeAndPositive(getString(R.string.dialog_invite_message) + name + "?",
                        getString(R.string.dialog_confirm),
                        getString(R.string.dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the loading dialog through handler message 11; the accept
                        // callbacks below close it.
                        handler.sendEmptyMessage(11);
                        XMAccountController.answerShare(share_id, true, new OkHttpUtil.NetCall() {
                            @Override
                            public void success(Result result, Call call, String jsonString) {
                                if (result.isResult()) {
                                    // After accepting, the list is fetched again so the shared
                                    // device appears. Scene modes are requested even when that
                                    // list result reports failure.
                                    XMAccountController.getDevList(new OkHttpUtil.NetCall() {
                                        @Override
                                        public void success(Result result, Call call, String jsonString) {
                                            if (result.isResult()) {
                                                DBUtils.getInstance().saveDevicesInfo(jsonString);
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
                                        public void error(HttpErrorInfo httpErrorInfo) {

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
                            public void error(HttpErrorInfo httpErrorInfo) {
                                LoadingDialog.dismissDialog();
                                if (httpErrorInfo != null) {
                                    if (!httpErrorInfo.isNetworkAvailable()) {
                                        SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                                        return;
                                    }
                                }
                            }
                        });
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining sends share_id with false; success and failure show nothing,
                        // and an error shows the offline snackbar.
                        XMAccountController.answerShare(share_id, false, new OkHttpUtil.NetCall() {
                            @Override
                            public void success(Result result, Call call, String jsonString) {
                            }

                            @Override
                            public void failed(Call call, IOException e) {

                            }

                            @Override
                            public void error(HttpErrorInfo httpErrorInfo) {
                                if (httpErrorInfo != null) {
                                    if (!httpErrorInfo.isNetworkAvailable()) {
                                        SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                                        return;
                                    }
                                }
                            }
                        });
                    }
                });
                //自定义宽度比例
                builder.setWidth(0.7f);
                // The dialog is shown only while the fragment is attached to an activity.
                if (getActivity() != null)
                    builder.show(getFragmentManager());
            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
                if (httpErrorInfo != null) {
                    if (!httpErrorInfo.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                        return;
                    }
                }
            }
        });
    }

    public void getSceneMode() {
        // Sends the serials of all cameras stored in the database and stores the returned scene
        // modes. Errors only show the offline snackbar.
        List<DeviceInfo> deviceInfos = DBUtils.getInstance().getCameraList();
        ArrayList<String> sns = new ArrayList<>();
        for (DeviceInfo deviceInfo : deviceInfos) {
            sns.add(deviceInfo.getDeviceSn());
        }
        XMAccountController.getCameraSceneMode(sns, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String jsonString) {
                AppLog.log(jsonString);
                if (result.isResult()) {
                    DBUtils.getInstance().saveScenMode(jsonString);
                }
            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
                if (httpErrorInfo != null) {
                    if (!httpErrorInfo.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(getActivity(), titleBar,
                                getResources().getString(R.string.network_loading_error_string));
                    }
                }
            }
        });
    }

    /**
     * Holds whichever snooze dialog is open: first showPush's picker, then showSnoozedMessage's
     * notice. Each is dismissed through this field.
     */
    BaseCircleDialog baseCircleDialog;

    /**
     * Snooze picker for one device. Choosing a row sends the snooze window for that device and row
     * position, then may show an explanation.
     */
    private void showPush(final DeviceInfo deviceInfo, int position) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.adapter_list_view, null);
        ListView listView = (ListView) view.findViewById(R.id.dialog_list_view);
        final List<String> list = new ArrayList<>();
        // The list order fixes the index-to-duration mapping in onItemClick below.
        list.add("30 " + getString(R.string.dialog_min));
        list.add("1 " + getString(R.string.dialog_hour));
        list.add("6 " + getString(R.string.dialog_hour));
        list.add("12 " + getString(R.string.dialog_hour));
        listView.setAdapter(new TextAdapter(getContext(), list));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
                // Dismissed before showSnoozedMessage reassigns baseCircleDialog; after that the
                // picker could no longer be reached through the field.
                baseCircleDialog.dialogDismiss();
                long currentTime = System.currentTimeMillis();
                // Durations in milliseconds: index 0 is 1,800,000, 1 is 3,600,000, 2 is 21,600,000
                // and 3 is 43,200,000. The largest fits in int before being added to the long
                // currentTime.
                long time = 1000 * 60 * 30;
                if (p == 0) {//30min
                    time = 1000 * 60 * 30;
                } else if (p == 1) {//1h
                    time = 1000 * 60 * 60;
                } else if (p == 2) {//6h
                    time = 1000 * 60 * 60 * 6;
                } else if (p == 3) {//12h
                    time = 1000 * 60 * 60 * 12;
                }
                // The window runs from now to now plus the chosen time. For example, picking 1
                // hour at 1,000,000 sends start 1,000,000 and end 4,600,000.
                changeSnoozed(deviceInfo.getDeviceSn(), position, true, currentTime, currentTime + time);
                // The explanation is skipped once close_snoozed has been stored as true from its
                // checkbox.
                if (!MMKVUtils.getUserInstant().getBoolean("close_snoozed", false)) {
                    showSnoozedMessage(list.get(p));
                }
            }
        });
        // Not cancelable by back or outside touch; it closes through a list choice or its close
        // button.
        baseCircleDialog = new CircleDialog.Builder().configTitle(new ConfigTitle() {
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
     * Explains the snooze using the chosen label, such as "1 hour". Ticking the box stores
     * close_snoozed, so later snoozes skip this notice.
     */
    private void showSnoozedMessage(String time) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_camera_snoozed_message, null);
        Button button = (Button) view.findViewById(R.id.dialog_camera_snoozed_got);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.dialog_camera_snoozed_box);
        TextView textView = (TextView) view.findViewById(R.id.dialog_camera_snoozed_message);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppLog.log("提示---->" + isChecked);
                // The checkbox writes its state on every change, so unticking before closing keeps
                // the notice enabled.
                MMKVUtils.getUserInstant().encode("close_snoozed", isChecked);
            }
        });
        // Built as won-message, a space, the duration label, then the receive-message string.
        String message = getString(R.string.dialog_snoozed_camera_won_message) + " ";
        message = message + time + getString(R.string.dialog_snoozed_camera_receive_message);
        textView.setText(message);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseCircleDialog.dialogDismiss();
            }
        });
        baseCircleDialog = new CircleDialog.Builder().setWidth(0.75f)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setBodyView(view, null)
                .show(getFragmentManager());
    }

    /**
     * Optimistic update: the row shows state -1 while the request runs. Success sets the requested
     * state, and failure or error sets the opposite one; for example, clearing a snooze that fails
     * puts the row back to 1.
     */
    private void changeSnoozed(String sn, final int position, final boolean isSnoozed, long startTime, long endTime) {
        adapter.setSnoozeStatus(position, -1);
        XMAccountController.changeCameraSnooze(sn, isSnoozed, startTime, endTime, new OkHttpUtil.NetCall() {
            @Override
            public void failed(Call call, IOException e) {
                setAlarmStatus(position, !isSnoozed);
            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
                if (httpErrorInfo != null) {
                    if (!httpErrorInfo.isNetworkAvailable()) {
                        if (getActivity() != null) {
                            SnackBarUtils.topErrorMessage(getActivity(), titleBar,
                                    getString(R.string.network_loading_error_string));
                        }

                    }
                }
                setAlarmStatus(position, !isSnoozed);
            }

            @Override
            public void success(Result result, Call call, String jsonString) {
                AppLog.log(jsonString);
                setAlarmStatus(position, isSnoozed);
            }
        });
    }

    /**
     * Maps the boolean to adapter state 1 or 0 on the main thread, and does nothing once the
     * fragment is detached.
     */
    private void setAlarmStatus(final int position, boolean isSnoozed) {
        if (getActivity() != null) {
            final boolean isSnoz = isSnoozed;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isSnoz) {
                        adapter.setSnoozeStatus(position, 1);
                    } else {
                        adapter.setSnoozeStatus(position, 0);
                    }
                }
            });
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // Manager delete                                                        //
    ///////////////////////////////////////////////////////////////////////////
    private void deleteCameraTip(final DeviceInfo deviceInfo) {
        // Confirmation for deleting a device. Delete shows a non-cancelable loading dialog and
        // calls deleteDevice with the device's type, serial and share level; Cancel only closes
        // the dialog.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_warning, null);
        TextView textView = (TextView) view.findViewById(R.id.dialog_warning_message);
        view.findViewById(R.id.dialog_warning_icon).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.delete_device);
        // Removes the "[]" marker from the message text.
        String message = getString(R.string.dialog_remove_this_device).replace("[]", "");
        textView.setText(message);
        new CircleDialog.Builder().setWidth(0.75f)
                .setBodyView(view, null)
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
                }).show(getFragmentManager());
    }

    /**
     * Deletes on the server, then waits for two things before closeDelete resets the list: the
     * refreshed list (isGetList) and, for share level 1, the P2P factory reset (isFactory).
     * Example: a level 1 delete sets isFactory false and connects; the list sets isGetList true,
     * but closeDelete waits until closeP2P sets isFactory true.
     */
    public void deleteDevice(final int type, final String cameraSn, final int level) {
        try {
            XMAccountController.deleteCameraSn(type, cameraSn, new CustomNetCall() {
                @Override
                public void success(Result result, Call call, String jsonString) {
                    AppLog.log(jsonString);
                    // Both flags are reset for each delete, so state left by an earlier delete
                    // does not complete this one.
                    isGetList = false;
                    isFactory = false;
                    // Other share levels, or a result that reports failure, skip the device reset
                    // and count that step as done.
                    if (level == 1 && result.isResult()) {
                        connectDevice(cameraSn);
                    } else {
                        isFactory = true;
                    }
                    // A result that reports failure only closes the loading dialog; no list fetch
                    // or reset follows.
                    if (result.isResult()) {
                        XMAccountController.getDevList(new OkHttpUtil.NetCall() {
                            @Override
                            public void success(Result result, Call call, final String jsonString) {
                                if (result.isResult()) {
                                    DBUtils.getInstance().saveDevicesInfo(jsonString);
                                }
                                // Marked even when the refreshed list result reports failure, so
                                // the flow can still complete.
                                isGetList = true;
                                closeDelete();
                            }

                            @Override
                            public void failed(Call call, IOException e) {
                                LoadingDialog.dismissDialog();
                            }

                            @Override
                            public void error(HttpErrorInfo httpErrorInfo) {
                                LoadingDialog.dismissDialog();
                                if (httpErrorInfo != null) {
                                    if (!httpErrorInfo.isNetworkAvailable()) {
                                        SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                                        return;
                                    }
                                }
                            }
                        });
                    } else {
                        LoadingDialog.dismissDialog();
                    }
                }

                @Override
                public void failed(Call call, IOException e) {
                    AppLog.log(e.toString());
                    LoadingDialog.dismissDialog();
                    // After a transport failure isGetList is false, so the closeDelete call does
                    // nothing and only the loading dialog closes.
                    isGetList = false;
                    closeDelete();
                }

                @Override
                public void error(HttpErrorInfo httpErrorInfo) {
                    super.error(httpErrorInfo);
                    LoadingDialog.dismissDialog();
                    if (httpErrorInfo != null) {
                        if (!httpErrorInfo.isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(getActivity(), titleBar, getString(R.string.network_loading_error_string));
                            return;
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every P2P reply or error. It closes the loading dialog, stops the session, drops
     * queued commands and marks the reset step done, then lets closeDelete finish if the list is
     * already in.
     */
    private void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
        cmdList.clear();
        isFactory = true;
        closeDelete();
    }

    /**
     * Delete-completion flags shared with the P2P event handlers. isFactory starts true, so flows
     * without a device reset wait only on isGetList.
     */
    boolean isFactory = true, isGetList = false;

    /**
     * Runs on the thread pool because it reads the database and opens the P2P link. A serial
     * missing from the database queues nothing and does not connect.
     */
    private void connectDevice(String sn) {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                DeviceInfo info = DBUtils.getInstance().getDeviceInfo(sn);
                if (info != null) {
                    // The reset command is queued before connecting, so it is already waiting when
                    // the link reports bus_send_cmd and sendCmd runs.
                    cmdList.add(1000);
                    P2PStreamCall.getInstance().connectDevice(info);
                }
            }
        });
    }

    private void closeDelete() {
        // Completes a delete only when both flags are true: it closes the loading dialog and posts
        // a sticky bus_list_reset, which this fragment's own subscriber turns into refreshList.
        if (isFactory && isGetList) {
            LoadingDialog.dismissDialog();
            EventBus.getDefault().postSticky(ABusBase.newInstance("bus_list_reset"));
        }
    }

    /**
     * 获取用户信息
     */

    private void getUserStatus() {
        // Stores payload update_password and the current time in the announce store; onCreateView
        // reads both to decide when to ask again. A null result is ignored.
        XMAccountController.getUserCheckStatus(new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, final String jsonString) {
                XMLog.log(jsonString);
                if (result == null) {
                    return;
                }
                if (result.isResult()) {
                    JSONObject object = JSONObject.parseObject(jsonString);
                    JSONObject jsonObject = object.getJSONObject("payload");
                    XMLog.log(jsonObject.toJSONString());
                    int status = jsonObject.getIntValue("update_password");
                    MMKVUtils.getAnnounceInstant().encode("update_password", status);
                    MMKVUtils.getAnnounceInstant().encode("announce_time", System.currentTimeMillis());
                }
            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
            }
        });
    }

    //获取更新公告
    private void getAnnounceMessage() {
        // Skipped while the announcement flag is already set, so the gift state is not re-queried
        // on pull-to-refresh. Otherwise enable and explore_enable are stored as flags and shown on
        // the icon and host tab.
        boolean isAnnounce = MMKVUtils.getUserInstant().getBoolean("AnnounceMessage", false);
        if (isAnnounce) return;
        XMAccountController.getUserAnnounceState(new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, final String jsonString) {
                XMLog.log(jsonString);
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject object = JSONObject.parseObject(jsonString);
                    JSONObject jsonObject = object.getJSONObject("payload");
                    XMLog.log(jsonObject.toJSONString());
                    int isEnable = jsonObject.getIntValue("enable");
                    // getInteger returns an Integer, so a missing explore_enable throws on
                    // unboxing before either flag is written, and the catch leaves the stored
                    // flags as they were.
                    int explore_enable = jsonObject.getInteger("explore_enable");
                    MMKVUtils.getUserInstant().putBoolean("AnnounceMessage", isEnable == 1);
                    MMKVUtils.getUserInstant().putBoolean("AnnounceMessage_explore_enable", explore_enable == 1);
                    XMLog.log("isEnable --->" + isEnable);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // enable 1 shows the gift icon and any other value shows the plain
                            // message icon.
                            messageView.setImageResource(isEnable == 1 ? R.drawable.icon_gift : R.drawable.tab_title_right_msg);
                            // Only explore_enable 1 updates the host activity's isGift and tabs.
                            if (explore_enable == 1) {
                                mHostActivity.isGift = explore_enable == 1;
                                mHostActivity.updateTab();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
            }
        });
    }

    //获取app 公告
    private void getAnnounceMessageFirst() {
        // Queries the app announcement for the stored region, lowercased, with "us" as the
        // default.
        String region = (MMKVUtils.getUserInstant().getString("region", "us") + "").toLowerCase();
        XMAccountController.getAnnounceMessage(region, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, final String jsonString) {
                try {
                    XMLog.log(jsonString);
                    if (getActivity() == null) {
                        return;
                    }
                    if (result == null) {
                        return;
                    }
                    if (!result.isResult()) {
                        return;
                    }
                    JSONObject object = JSONObject.parseObject(jsonString);
                    JSONObject jsonObject = object.getJSONObject("payload");
                    XMLog.log(jsonObject.toJSONString());
                    // An announce_id above 0 means there is an announcement to show; announce_type
                    // 2 adds a link that opens on Confirm.
                    long id = jsonObject.getLongValue("announce_id");
                    int type = jsonObject.getIntValue("announce_type");
                    if (id > 0) {
                        XMLog.log("announce_id --->" + id);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CircleDialog.Builder builder = IosDialog.showTitleAndMessageConfig(jsonObject.getString("title"),
                                        jsonObject.getString("message"));
                                builder.setNegative(getString(R.string.dialog_cancel), null);
                                builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (type == 2) {
                                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                            intent.putExtra("url", jsonObject.getString("announce_url"));
                                            intent.putExtra("title", jsonObject.getString("title"));
                                            startActivity(intent);
                                        }
                                        // Confirm reports status 1 for this id, whether or not a
                                        // link opened; Cancel reports nothing.
                                        resultAnnounceMessage(id, 1);
                                    }
                                });
                                builder.show(getFragmentManager());
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
            }
        });
    }

    //公告的反馈接口
    private void resultAnnounceMessage(long id, int status) {
        // Reports the announcement outcome and ignores the answer, since every callback is empty.
        // The third argument is always 1 here.
        XMAccountController.postAnnounceMessageStatus(id, status, 1, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String jsonString) {

            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {

            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // Manager about SwipeMenu                                               //
    ///////////////////////////////////////////////////////////////////////////
    SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            // Each row gets one right-side delete item, dp_110 wide and as tall as the row; no
            // left menu items are added.
            int width = getResources().getDimensionPixelSize(R.dimen.dp_110);

            SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
            deleteItem.setImage(R.drawable.play_history_delete_icon)
                    .setBackgroundColor(Color.parseColor("#9dFF0000"))
                    .setWidth(width)
                    .setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
            swipeRightMenu.addMenuItem(deleteItem);
        }
    };

    OnItemMenuClickListener mItemMenuClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int position) {
            // Closes the menu first. Only the first item of the right-side menu acts, and it opens
            // the delete confirmation for the device at the swiped row's adapter position.
            menuBridge.closeMenu();
            int direction = menuBridge.getDirection();
            int menuPosition = menuBridge.getPosition();
            if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                if (menuPosition == 0) {
                    deleteCameraTip(adapter.getDeviceInfo(position));
                }
            }
        }
    };
}
