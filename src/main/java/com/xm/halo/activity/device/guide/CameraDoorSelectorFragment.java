/*
 * Runs the guide page where the user picks where a camera is installed, then renames the camera on
 * the server. A preset door choice from the adapter stores its name and icon on AddGuideActivity
 * and enables Next. The custom choice instead appends a ChangeNameFragment page, which writes the
 * name back to the same activity field that fetchData reads. Next shows a loading state, sends the
 * rename, refreshes the saved device list, and then either offers a firmware-update dialog or
 * appends the battery-charging page. The host must supply the pager and title view through the
 * setters before fetchData runs.
 */
package com.xm.halo.activity.device.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.BusUtils;
import com.flod.loadingbutton.LoadingButton;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.xm.halo.R;
import com.xm.halo.activity.device.AddGuideActivity;
import com.xm.halo.activity.device.DeviceInfoActivity;
import com.xm.halo.adapter.DoorSelectorAdapter;
import com.xm.halo.entity.CustomNetCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.ItemDoorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.NetWorkUtils;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.sdk.log.XMLog;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

public class CameraDoorSelectorFragment extends GuideBase {
    private View rootView;
    private ViewPager viewPager;
    TextView title;
    DoorSelectorAdapter adapter;
    LoadingButton nextBT;
    /**
     * Set once the user takes the dialog's "go" action to DeviceInfoActivity. After that, later
     * showUpdateDialog calls skip the dialog and append the battery page instead.
     */
    private boolean isGoActivity=false;

    /**
     * Runs when this page is shown. With no install name yet, Next stays disabled and the title
     * asks for a name. Otherwise the name is passed to the adapter as the custom entry and Next is
     * enabled.
     */
    @Override
    public void fetchData() {
        LogPrint.print_s("CameraDoorSelectorFragment----->fetchData");
        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        String installName = addGuideActivity.installName;
        LogPrint.print_s("CameraDoorSelectorFragment----->" + addGuideActivity.installName);
        if (installName==null || installName.isEmpty()) {
            title.setText(getString(R.string.account_change_name_title_camera));
            nextBT.setBackgroundResource(R.drawable.guide_not_next_icon);
            nextBT.setClickable(false);
        }else {
            if (adapter!=null){
                adapter.setCostomizeName(installName);
            }
            nextBT.setBackgroundResource(R.drawable.bt_green_selector);
            nextBT.setClickable(true);
        }
    }

    /**
     * Chains two requests: the rename, then a device-list refresh, and then showUpdateDialog. Each
     * failure path restores the button so the user can retry.
     */
    public void nextPager() {
        // Configures the spinner before starting it, with the stroke width set to 14% of the text
        // size. For a 40 px text size, (int)(40 * 0.14F) gives 5.
        nextBT.setEnableShrink(false)
                .setLoadingEndDrawableSize(60)
                .setLoadingStrokeWidth((int) (nextBT.getTextSize() * 0.14F));
        nextBT.start();
        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        String installName = addGuideActivity.installName;
        String deviceSn = addGuideActivity.getDeviceInfo().getDeviceSn();
        // The serial and type come from the activity's device info. The name and icon come from
        // either the preset door choice or the custom-name page.
        XMAccountController.changeCameraName(deviceSn, installName, addGuideActivity.getDeviceInfo().getDeviceType(), addGuideActivity.install, new OkHttpUtil.NetCall() {

            @Override
            public void failed(Call call, IOException e) {
                // The callback can arrive after the fragment is detached, so the activity is
                // checked before UI work is posted to its main thread.
                if (getActivity()!=null){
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
                // The snackbar appears only when the error reports no network. The button is reset
                // in every case.
                if (!httpErrorInfo.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), nextBT, getString(R.string.network_loading_error_string));
                }
                resetNextButton();
            }

            @Override
            public void success(Result pResult, Call pCall, String pS) {
                // A response whose result flag is false counts as a failed rename, so the button
                // is restored and the list refresh is skipped.
                if (!pResult.isResult()) {
                    resetNextButton();
                    return;
                }
                LogPrint.print_s("修改命名成功--->" + pS);
                // Blocks the callback's thread for two seconds, so the device-list request is sent
                // about 2 s after the rename succeeds.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogPrint.print_s("获取设备列表--->" + pS);
                // Fetches the device list again so the stored record for this serial can be
                // re-read in showUpdateDialog.
                XMAccountController.getDevList(new CustomNetCall() {

                    @Override
                    public void failed(Call call, IOException e) {
                        if (getActivity()!=null){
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
                        // Runs the base handling first, then shows a network snackbar only when
                        // the device currently has no connection.
                        super.error(httpErrorInfo);
                        if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(getActivity(), title, getString(R.string.network_loading_error_string));
                        }
                    }
                    @Override
                    public void success(Result pResult, Call pCall, String pS) {
                        XMLog.log(pS);
                        // Only a successful list response is saved to the database and announced
                        // with the sticky "bus_list_reset" event.
                        if (pResult.isResult()) {
                            DBUtils.getInstance().saveDevicesInfo(pS);
                            BusUtils.postSticky("bus_list_reset");
                        }
                        // Called whether or not the list save succeeded, so the dialog reads
                        // whatever record the database holds for this serial.
                        showUpdateDialog(deviceSn);
                    }
                });
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is cached, so inflation, listeners and the adapter are set up once per
        // fragment instance. Later calls return the same view.
        if (rootView==null) {
            rootView = inflater.inflate(R.layout.guide_camera_door_selector, container, false);

            nextBT =  rootView.findViewById(R.id.guide_camera_door_next);
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPager();
                }
            });
            SwipeRecyclerView recyclerView = rootView.findViewById(R.id.guide_door_recycler_view);

            adapter = new DoorSelectorAdapter(getContext(),new DoorSelectorAdapter.DoorPositionCall() {
                @Override
                public void onPosition(ItemDoorInfo pItemDoorInfo) {
                    LogPrint.print_s(pItemDoorInfo.getDoorName());
                    // The custom option is recognised by comparing its display name with the
                    // localized "customize" string, not by position or id.
                    if (pItemDoorInfo.getDoorName().equals(getString(R.string.guide_selector_door_customize))){
                        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
                        ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();
                        // drop the pages after the current one before appending
                        if (viewPager.getCurrentItem() != (list.size() - 1)) {
                            // Removes trailing pages until the current page is last. For example,
                            // with 5 pages and current item 2, pages 4 and 3 are removed. The new
                            // page is then added at index 3. The current item must be inside the
                            // list.
                            while (viewPager.getCurrentItem() != (list.size() - 1)) {
                                list.remove(list.size() - 1);
                            }
                        }
                        ChangeNameFragment changeNameFragment = new ChangeNameFragment();
                        list.add(changeNameFragment);
                        changeNameFragment.setViewPager(viewPager);
                        changeNameFragment.setTitleTextView(title);
                        addGuideActivity.fragmentAdapter.setList(list);
                        // Moves one page forward, onto the page just appended.
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }else {
                        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
                        // A preset door sets both the install name and its icon on the activity.
                        // nextPager later sends both with the rename.
                        String installName = pItemDoorInfo.getDoorName();
                        addGuideActivity.installName = installName;
                        addGuideActivity.install = pItemDoorInfo.getDoorIcon();
                        nextBT.setBackgroundResource(R.drawable.bt_green_selector);
                        nextBT.setClickable(true);
                    }
                }
            });
            LinearLayoutManager layoutManager=new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            // Fills the adapter only after it is attached to the list.
            adapter.setVerticalDataList();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogPrint.print_s("CameraDoorSelectorFragment----->");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the loading spinner when the page is no longer visible.
        nextBT.cancel();
    }

    @Override
    public void cleanData() {

    }

    @Override
    public void setTitleTextView(TextView title) {
        this.title=title;
    }

    @Override
    public void setViewPager(ViewPager pViewPager) {
        this.viewPager=pViewPager;
    }

    /**
     * Shared reset for the rename's error and false-result paths. It is posted to the UI thread
     * because network callbacks may run elsewhere.
     */
    private void resetNextButton() {
        if (getActivity()!=null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nextBT.cancel();
                    nextBT.setClickable(true);
                }
            });
        }
    }
    /**
     * Decides what comes after a successful rename. It either shows a firmware-update prompt or
     * appends the charging-battery page, and it always ends the spinner. Nothing happens if the
     * fragment has no activity.
     */
    private void showUpdateDialog(final String deviceSn) {

        final AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        if (addGuideActivity!=null){
            addGuideActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Reads the record saved by the preceding list refresh, so it reflects the
                    // server's state after the rename.
                    DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
                    LogPrint.print_s("isGoActivity = "+isGoActivity);
                    // The dialog appears only when the stored update status equals 2 and the user
                    // has not already gone to the device info screen. Any other status appends the
                    // next guide page.
                    if (deviceInfo.getUpdateStatus()==2&& !isGoActivity){
                        // The "#" placeholder in the localized hint is replaced with the device's
                        // name.
                        String text = getString(R.string.firmware_upgraded_hint_string).replace("#", deviceInfo.getName());
                        new CircleDialog.Builder()
                                .setTitle(getString(R.string.firmware_upgraded_title_string))
                                .configTitle(new ConfigTitle() {
                                    @Override
                                    public void onConfig(TitleParams params) {
                                        params.styleText = 0;
                                        params.textSize = 16;
                                    }
                                })
                                .setWidth(0.8f)
                                .setTitleColor(getResources().getColor(R.color.color_title_text_black))
                                .setText(text)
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
                                        // Recorded after launching, so this fragment never shows
                                        // the dialog again.
                                        isGoActivity=true;
                                    }
                                })
                                .setNegative(getString(R.string.dialog_cancel), null)
                                .setCanceledOnTouchOutside(false)
                                .show(getFragmentManager());
                    }else {
                        // Same trimming as the custom-name path, so the battery page always sits
                        // directly after this one.
                        ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();
                        if (viewPager.getCurrentItem() != (list.size() - 1)) {
                            while (viewPager.getCurrentItem() != (list.size() - 1)) {
                                list.remove(list.size() - 1);
                            }
                        }
                        CameraChargingBatteryFragment fragment = new CameraChargingBatteryFragment();
                        list.add(fragment);
                        fragment.setViewPager(viewPager);
                        fragment.setTitleTextView(title);
                        addGuideActivity.fragmentAdapter.setList(list);
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                    // Runs for both branches, once the dialog is shown or the page is appended.
                    nextBT.cancel();
                }
            });

        }
    }

}
