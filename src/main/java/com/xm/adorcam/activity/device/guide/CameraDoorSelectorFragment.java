/*
 * Lets the user pick where the camera is installed from a vertical list, saves that choice on the
 * server as the camera's name and icon, and then moves the add-device guide forward. A selection
 * is written into the hosting AddGuideActivity's installName and install fields. nextPager later
 * sends those fields, and fetchData reads them back. Picking the customize entry instead appends a
 * name-entry page to the pager. After a successful rename the device list is fetched again and
 * stored, and showUpdateDialog then either offers a firmware dialog or appends the
 * charging-battery page. The pager and title view must be injected through the setters before the
 * page is used, because the list handler, fetchData and showUpdateDialog all rely on them.
 */
package com.xm.adorcam.activity.device.guide;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.flod.loadingbutton.LoadingButton;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.activity.device.DeviceInfoActivity;
import com.xm.adorcam.adapter.DoorSelectorAdapter;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.ItemDoorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.sdk.log.XMLog;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class CameraDoorSelectorFragment extends GuideBase {
    LoadingButton nextBT;
    TextView title;

    private View rootView;
    private ViewPager viewPager;
    DoorSelectorAdapter adapter;
    /**
     * Set once the user taps the firmware dialog's go button. From then on showUpdateDialog skips
     * the dialog and appends the next page instead.
     */
    private boolean isGoActivity = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is built only once and then reused, so the listeners and the adapter are not
        // created again when onCreateView runs a second time.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.guide_camera_door_selector, container, false);
            nextBT = rootView.findViewById(R.id.guide_camera_door_next);
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPager();
                }
            });
            SwipeRecyclerView recyclerView = rootView.findViewById(R.id.guide_door_recycler_view);
            adapter = new DoorSelectorAdapter(getContext(), new DoorSelectorAdapter.DoorPositionCall() {
                @Override
                public void onPosition(ItemDoorInfo info) {
                    AppLog.log(info.getDoorName());
                    // The customize entry is recognised only by comparing its display name with
                    // the localized customize string.
                    if(info.getDoorName().equals(getString(R.string.guide_selector_door_customize))){
                        AddGuideActivity rootActivity = (AddGuideActivity) getActivity();
                        ArrayList<GuideBase> list = rootActivity.fragmentAdapter.getList();
                        // Drops every page after the current one so the new page lands directly
                        // after it. For example, on index 2 of a 5-page list, indices 4 and 3 are
                        // removed, leaving size 3, and the added page becomes index 3.
                        if (viewPager.getCurrentItem() != list.size() - 1) {
                            while (viewPager.getCurrentItem() != list.size() - 1) {
                                list.remove(list.size() - 1);
                            }
                        }
                        ChangeNameFragment addFragment = new ChangeNameFragment();
                        list.add(addFragment);
                        addFragment.setViewPager(viewPager);
                        addFragment.setTitleTextView(title);
                        rootActivity.fragmentAdapter.setList(list);
                        // Moves to the page that was just appended.
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }else {
                        // A preset location is only stored on the activity as a name and icon, and
                        // Next is enabled. The rename request is not sent until Next is tapped.
                        AddGuideActivity rootActivity = (AddGuideActivity) getActivity();
                        rootActivity.installName = info.getDoorName();
                        rootActivity.install = info.getDoorIcon();
                        nextBT.setBackgroundResource(R.drawable.bt_green_selector);
                        nextBT.setClickable(true);
                    }
                }
            });
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);// 布局管理器。

            recyclerView.setHasFixedSize(true);// 如果Item够简单，高度是确定的，打开FixSize将提高性能。

            recyclerView.setAdapter(adapter);
            adapter.setVerticalDataList();
        }
        return rootView;
    }

    /**
     * Sends the chosen name and icon to the server as the camera's new name while the button shows
     * a spinner. If the request fails, the spinner stops and the button can be tapped again. If it
     * succeeds, the code waits two seconds, fetches the device list again, and hands off to
     * showUpdateDialog, which advances the guide.
     */
    public void nextPager() {
        // The stroke width is 14% of the button's text size, truncated to an int; a 40 px text
        // size gives 5 px.
        nextBT.setEnableShrink(false)
                .setLoadingEndDrawableSize(60)
                .setLoadingStrokeWidth((int) (nextBT.getTextSize() * 0.14f));
        nextBT.start();
        //开始调用设备修改接口
        AddGuideActivity rootActivity = (AddGuideActivity) getActivity();
        String installName = rootActivity.installName;
        String deviceSn = rootActivity.getDeviceInfo().getDeviceSn();
        XMAccountController.changeCameraName(deviceSn, installName,
                rootActivity.getDeviceInfo().getDeviceType(), rootActivity.install,
                new OkHttpUtil.NetCall() {
                    @Override
                    public void failed(Call call, IOException e) {
                        // Network callbacks can arrive after the fragment has been detached. UI
                        // work is therefore skipped when there is no activity, and otherwise
                        // posted to the UI thread.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    nextBT.cancel();
                                    nextBT.setClickable(true);
                                }
                            });
                        }
                    }

                    @Override
                    public void error(HttpErrorInfo httpErrorInfo) {
                        // Only a lost connection produces a message here; other error details are
                        // not shown by this callback.
                        if (!httpErrorInfo.isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(getActivity(), nextBT, getString(R.string.network_loading_error_string));
                        }
                    }

                    @Override
                    public void success(Result resultInfo, Call call, String jsonData) {
                        // A refused rename (server or HTTP error) stops the spinner and stays on this page.
                        if (!resultInfo.isResult()) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nextBT.cancel();
                                        nextBT.setClickable(true);
                                        IosDialog.showTitleAndMessage(getString(R.string.dialog_hint), getString(R.string.dialog_change_name_error))
                                                .show(getFragmentManager());
                                    }
                                });
                            }
                            return;
                        }
                        AppLog.log("修改命名成功--->" + jsonData);
                        // The device list is requested two seconds after the rename reply, and the
                        // sleep blocks whichever thread delivered this callback.
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        AppLog.log("获取设备列表--->" + jsonData);
                        // Fetching the list again stores the renamed device locally, so
                        // showUpdateDialog can look it up by serial number.
                        XMAccountController.getDevList(new CustomNetCall() {
                            @Override
                            public void failed(Call call, IOException e) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            nextBT.cancel();
                                            nextBT.setClickable(true);
                                        }
                                    });
                                }

                            }

                            @Override
                            public void error(HttpErrorInfo httpErrorInfo) {
                                super.error(httpErrorInfo);
                                // Unlike the rename error handler, this one checks the phone's
                                // current connectivity rather than the error info, and it anchors
                                // the snackbar to the title view.
                                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                                    SnackBarUtils.topErrorMessage(getActivity(), title, getString(R.string.network_loading_error_string));
                                }
                            }

                            @Override
                            public void success(Result resultInfo, Call call, String jsonData) {
                                XMLog.log(jsonData);
                                if (resultInfo.isResult()) {
                                    //获取到成功数据，存入数据库，刷新首页列表
                                    DBUtils.getInstance().saveDevicesInfo(jsonData);
                                    // The event is posted as sticky, so a subscriber that
                                    // registers after this point still receives the list reset.
                                    EventBus.getDefault().postSticky(ABusBase.newInstance("bus_list_reset"));
                                }
                                // Runs whether or not the list request succeeded, using whatever
                                // device record the database already holds.
                                showUpdateDialog(deviceSn);
                            }
                        });
                    }
                });
    }

    /**
     * With no install name yet, Next stays disabled and the title shows the camera-name heading.
     * With a name, such as one entered on the name page, the adapter receives it and Next is
     * enabled. The title view must already have been injected.
     */
    @Override
    public void fetchData() {
        AppLog.log("CameraDoorSelectorFragment----->fetchData");
        AddGuideActivity rootActivity = (AddGuideActivity) getActivity();
        String installName = rootActivity.installName;
        AppLog.log("CameraDoorSelectorFragment----->" + rootActivity.installName);
        if (null == installName || installName.isEmpty()) {
            title.setText(getString(R.string.account_change_name_title_camera));
            nextBT.setBackgroundResource(R.drawable.guide_not_next_icon);
            nextBT.setClickable(false);
        } else {
            if (null != adapter) {
                adapter.setCostomizeName(installName);
            }
            nextBT.setBackgroundResource(R.drawable.bt_green_selector);
            nextBT.setClickable(true);
        }
    }

    @Override
    public void setTitleTextView(TextView title) {
        this.title = title;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void cleanData() {

    }

    /**
     * Stops the button's loading animation whenever the page stops, even while a request is still
     * pending.
     */
    @Override
    public void onStop() {
        super.onStop();
        nextBT.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.log("CameraDoorSelectorFragment----->");

    }

    /**
     * Runs on the UI thread after the list refresh. If the stored device has update status 2 and
     * the user has not already opened the device page, a dialog offers to open DeviceInfoActivity.
     * Otherwise the pages after this one are trimmed and the charging-battery page is appended.
     */
    private void showUpdateDialog(final String deviceSn) {
        final AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        if (null != addGuideActivity) {
            addGuideActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //检测升级情况
                    DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
                    AppLog.log("isGoActivity = " + isGoActivity);
                    if (null != deviceInfo && deviceInfo.getUpdateStatus() == 2 && !isGoActivity) {
                        String updateHint = getString(R.string.firmware_upgraded_hint_string);
                        String cameraName = deviceInfo.getName();
                        // Every "#" in the localized hint is replaced with the device's stored
                        // name.
                        updateHint = updateHint.replace("#", cameraName);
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
                                .setTitleColor(getResources().getColor(R.color.color_title_text_black))//设置标题文字颜色
                                .setText(updateHint)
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
                                        isGoActivity = true;
                                    }
                                })
                                .setNegative(getString(R.string.dialog_cancel), null)
                                .setCanceledOnTouchOutside(false)
                                .show(getFragmentManager());

                    } else {
                        // Uses the same trimming as the customize branch: pages after the current
                        // one are dropped before the charging page is appended and shown.
                        ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();
                        if (viewPager.getCurrentItem() != list.size() - 1) {
                            while (viewPager.getCurrentItem() != list.size() - 1) {
                                list.remove(list.size() - 1);
                            }
                        }
                        CameraChargingBatteryFragment addFragment = new CameraChargingBatteryFragment();
                        list.add(addFragment);
                        addFragment.setViewPager(viewPager);
                        addFragment.setTitleTextView(title);
                        addGuideActivity.fragmentAdapter.setList(list);
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                    // Reached on both branches, so the spinner stops whether the dialog appears or
                    // the pager advances.
                    nextBT.cancel();
                }
            });
        }
    }
}
