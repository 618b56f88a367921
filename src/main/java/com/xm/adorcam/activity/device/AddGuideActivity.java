/*
 * Hosts a paged device setup guide: depending on the "position" intent extra, initData fills a
 * list of GuideBase pages (a prepared list from AddDeviceTypeActivity, a single
 * MountCameraFragment or a single PermissionFragment) and hands it to the inner FragmentAdapter.
 * Every page gets the shared pager and the title bar's centre text view. Backward steps go through
 * closeFragment, which clears the leaving page, moves the pager back one page and lets changeTitle
 * relabel the bar by page type. The back key and the left title button both lead there, and a
 * CameraConnectFragment page past the first blocks both. The right title action stops the media
 * player, clears every page and finishes with a result code.
 */
package com.xm.adorcam.activity.device;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.mylhyl.circledialog.BaseCircleDialog;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.device.guide.AddDeviceHelpFragment;
import com.xm.adorcam.activity.device.guide.CameraChargingBatteryFragment;
import com.xm.adorcam.activity.device.guide.CameraConnectFragment;
import com.xm.adorcam.activity.device.guide.CameraDoorSelectorFragment;
import com.xm.adorcam.activity.device.guide.CameraSyncFragment;
import com.xm.adorcam.activity.device.guide.ChangeNameFragment;
import com.xm.adorcam.activity.device.guide.DoorbellFragment;
import com.xm.adorcam.activity.device.guide.GuideBase;
import com.xm.adorcam.activity.device.guide.HomeBaseBindingFragment;
import com.xm.adorcam.activity.device.guide.HomeBaseBindingSuccessFragment;
import com.xm.adorcam.activity.device.guide.HomeBaseChangeNameFragment;
import com.xm.adorcam.activity.device.guide.MountCameraFragment;
import com.xm.adorcam.activity.device.guide.PreviewEffectFragment;
import com.xm.adorcam.activity.device.guide.QRCodeFragment;
import com.xm.adorcam.activity.device.guide.WifiConfigFragment;
import com.xm.adorcam.activity.device.share.PermissionFragment;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.resp.share.RespShareInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.BrightnessUtils;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.MediaPlayerUtils;
import com.xm.adorcam.utils.SoftHideKeyBoardUtil;
import com.xm.adorcam.views.NoScrollViewPager;

import java.util.ArrayList;

public class AddGuideActivity extends BaseActivity {
   private CommonTitleBar titleBar;
   private NoScrollViewPager viewPager;
   /**
    * Pages in pager order. The adapter, back navigation and changeTitle all index this list by the
    * pager's current item, so it must stay in step with the adapter's list. It stays null when
    * initData returns early or gets an unknown type.
    */
   private ArrayList<GuideBase> guideList;
   public String installName;
   private BaseCircleDialog dialog;
   public int install;
   public String bindDeviceSn;
   private int pagerIndex;
   public long tokenTime;
    public RespShareInfo respShareInfo;
    public FragmentAdapter fragmentAdapter;
   /**
    * Device being set up. It is null until createDeviceInfo runs, and initData calls that only for
    * the mount guide.
    */
   private BindingDeviceInfo deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is shown, so the screen does not time out in the
        // middle of a step.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initView must run first, because initData hands the pager and the title text view to
        // each page.
        initView();
        // A missing "position" extra falls back to 0, the prepared add-device list.
        initData(getIntent().getIntExtra("position",0));
    }

    public RespShareInfo getRespShareInfo() {
        return respShareInfo;
    }

    public void setRespShareInfo(RespShareInfo respShareInfo) {
        this.respShareInfo = respShareInfo;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    private void initView(){

        titleBar = findViewById(R.id.add_device_guide_title_bar);
        viewPager = findViewById(R.id.add_device_guide_view_pager);

        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);

        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // 2: left button (back), 3: right action (close guide)
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON){
                        // Steps back a page, or finishes on the first page, and then stops the
                        // shared media player.
                        closeFragment();
                        MediaPlayerUtils.getInstance().stopPlayer();
                }else if (action == CommonTitleBar.ACTION_RIGHT_TEXT){
                    MediaPlayerUtils.getInstance().stopPlayer();
                    // The result is set before finish so that the caller receives it.
                    setResult(200);
                    // Every page gets cleanData before the activity closes. Null entries are
                    // skipped.
                    if (guideList != null){
                        for (GuideBase guideBase : guideList){
                            if (guideBase != null){
                                guideBase.cleanData();
                            }
                        }
                    }
                    finish();
                }
            }
        });

    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initData(int type){

        //用户添加设备
        if (type == 0) {

            // The list is built elsewhere and read through a static getter. If it is null, no
            // adapter is set and guideList stays null, so the back key does nothing and the left
            // button finishes the activity.
            guideList = AddDeviceTypeActivity.getGuideBaseList();
            if (guideList != null) {
                AppLog.log(guideList.size() + "---------> guide size");
            } else {
                return;
            }

            for (GuideBase guideBase :guideList) {
                guideBase.setViewPager(viewPager);
                guideBase.setTitleTextView(titleBar.getCenterTextView());
                // Both extras are read again for each page but are the same every time. Only an
                // add-device type of 3, which is also the default when the extra is missing,
                // passes the serial number to the pages under "bundle_device_sn_key".
                int addDeviceType =  getIntent().getIntExtra("intent_add_device_type",3);
                String deviceSn = getIntent().getStringExtra("device_sn");

                if (addDeviceType == 3) {
                    Bundle arg = new Bundle();
                    arg.putString("bundle_device_sn_key",deviceSn);
                    guideBase.setArguments(arg);
                }
            }

            fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), guideList);
            viewPager.setAdapter(fragmentAdapter);
            fragmentAdapter.notifyDataSetChanged();

        //已有设备引导Mount
        } else if (type == 1) {

                       bindDeviceSn = getIntent().getStringExtra("device_sn");
            guideList = new ArrayList<>();
            // The device must already be stored under this serial. Its stored serial and type
            // become the BindingDeviceInfo that getDeviceInfo returns.
            DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(bindDeviceSn);
            createDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo.getDeviceType());
            MountCameraFragment mountCameraFragment = new MountCameraFragment();
            mountCameraFragment.setViewPager(viewPager);
            mountCameraFragment.setTitleTextView(titleBar.getCenterTextView());
            guideList.add(mountCameraFragment);

            fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), guideList);
            viewPager.setAdapter(fragmentAdapter);
            fragmentAdapter.notifyDataSetChanged();

        //引导分享权限
        }else if (type == 2){
            // A single permission page. As with the mount guide, the pager has one page, so the
            // back key finishes the activity at once.
            guideList = new ArrayList<>();
            PermissionFragment permissionFragment = new PermissionFragment();
            permissionFragment.setViewPager(viewPager);
            permissionFragment.setTitleTextView(titleBar.getCenterTextView());
            guideList.add(permissionFragment);
            fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), guideList);
            viewPager.setAdapter(fragmentAdapter);
            fragmentAdapter.notifyDataSetChanged();
        }

    }




    /**
     * Moves back one page. For example, on page 3 the keyboard is hidden, page 3 runs cleanData,
     * the pager goes to page 2 and changeTitle(2) relabels the bar. On page 0 the activity
     * finishes instead. On a CameraConnectFragment page only the keyboard is hidden and nothing
     * else happens.
     */
    public void closeFragment(){
        if (viewPager.getCurrentItem() == 0) {
            finish();
            return;
        }else {
            SoftHideKeyBoardUtil.hideInput(titleBar);
            if ((viewPager.getCurrentItem() > 0)) {
                if (guideList != null) {
                    if (guideList.get(viewPager.getCurrentItem()) instanceof CameraConnectFragment) {
                        AppLog.log("----->禁止返回");
                        return;
                    } else {
                        // The leaving page is cleared before the pager moves, so it starts fresh
                        // if the guide returns to it.
                        guideList.get(viewPager.getCurrentItem()).cleanData();
                    }
                }
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                changeTitle(viewPager.getCurrentItem());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With no list, the back key is swallowed and the activity stays open.
        if (guideList == null) {
            return;
        } else {
            // The index is checked before the list is read. This guards the list lookup when the
            // pager position is past the end of the list.
            if (viewPager.getCurrentItem() < guideList.size()) {
                if (guideList.get(viewPager.getCurrentItem()) instanceof CameraConnectFragment) {
                    AppLog.log("----->禁止返回");
                    return;
                }else {
                    closeFragment();
                }
            }
        }
    }


    /**
     * Called only when stepping back, and picks the title by the page's class. The else-if chain
     * sets at most one title, and the later independent checks overwrite it for their own types. A
     * page of none of these types keeps the previous title.
     */
    private void changeTitle(int position) {
        GuideBase guideBase = guideList.get(position);
        TextView tvTitle = titleBar.getCenterTextView();
        if (guideBase instanceof WifiConfigFragment) {
            tvTitle.setText(getString(R.string.gateway_connection_wifi_setup));
        } else if (guideBase instanceof CameraSyncFragment) {
            tvTitle.setText(getString(R.string.add_device_guide_operation));
        } else if (guideBase instanceof QRCodeFragment) {
            // Returning to the QR page sets the window brightness to 255. Returning to the door
            // selector also reloads its data through fetchData.
            BrightnessUtils.setWindowBrightness(getWindow(), 255);
            tvTitle.setText(getString(R.string.add_device_guide_scan_qr_code));
        } else if (guideBase instanceof CameraDoorSelectorFragment) {
            tvTitle.setText(getString(R.string.account_change_name_title_camera));
            guideBase.fetchData();
        } else if (guideBase instanceof ChangeNameFragment) {
            tvTitle.setText(getString(R.string.add_device_guide_camera_device_name));
        } else if (guideBase instanceof CameraChargingBatteryFragment) {
            tvTitle.setText(getString(R.string.add_device_guide_charging_charging_method));
        } else if (guideBase instanceof MountCameraFragment) {
            tvTitle.setText(getString(R.string.add_device_guide_mount_camera_title));
        } else if (guideBase instanceof PreviewEffectFragment){
            tvTitle.setText(getString(R.string.add_device_guide_preview_effect_title));
        }

        if (guideBase instanceof CameraConnectFragment){
     tvTitle.setText(getString(R.string.add_device_guide_connect_network));
        }

        if (guideBase instanceof AddDeviceHelpFragment){
            tvTitle.setText(getString(R.string.add_device_guide_help));
        }
        if (guideBase instanceof DoorbellFragment) {
            tvTitle.setText(getString(R.string.add_device_guide_title));
        }
        if (guideBase instanceof HomeBaseBindingFragment || guideBase instanceof HomeBaseBindingSuccessFragment || guideBase instanceof HomeBaseChangeNameFragment) {
            tvTitle.setText(getString(R.string.add_device_type_home_base));
        }
    }

    /**
     * Serves the prebuilt page instances straight from the list, instead of creating new fragments
     * in getItem.
     */
    public class FragmentAdapter extends FragmentPagerAdapter {
        ArrayList<GuideBase> list;

        /**
         * Replacing the list triggers a refresh, in which getItemPosition decides which existing
         * pages stay.
         */
        public void setList(ArrayList<GuideBase> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        public ArrayList<GuideBase> getList() {
            return list;
        }

        public FragmentAdapter(FragmentManager fm, ArrayList<GuideBase> list) {
            super(fm);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter uses this id to tag and find fragments it has already added, so
            // the ids follow the page objects rather than their positions.
            return list.get(position).hashCode();
        }

        @Override
        public int getItemPosition(Object object) {
            // For example, after setList drops page B, B is no longer in the list, so
            // POSITION_NONE tells the pager to remove it. A page that is still present reports its
            // new index.
            if (list.contains(object)){
                return list.indexOf(object);
            }else {
                return POSITION_NONE;
            }
        }
    }

    /**
     * Each call replaces the stored info. getDeviceInfo returns the latest info, or null if none
     * has been created.
     */
    public void createDeviceInfo(final String deviceSn, final int deviceType) {
        AppLog.log("createDeviceInfo deviceSn = " + deviceSn + ", deviceType = " + deviceType);
        deviceInfo = new BindingDeviceInfo(deviceSn, deviceType);
    }

    public BindingDeviceInfo getDeviceInfo() {
        AppLog.log("getDeviceInfo deviceInfo = " + deviceInfo);
        return deviceInfo;
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_add_device_guide;
    }


    /**
     * An inner class with a private constructor, so instances come only from createDeviceInfo. Its
     * two values are set once and only read afterwards.
     */
    public class BindingDeviceInfo {
        private BindingDeviceInfo(final String deviceSn, final int deviceType) {
            this.deviceSn = deviceSn;
            this.deviceType = deviceType;
        }

        private String deviceSn;
        private int deviceType;

        public String getDeviceSn() {
            return deviceSn;
        }

        public int getDeviceType() {
            return deviceType;
        }

        @Override
        public String toString() {
            return "BindingDeviceInfo[deviceSn = " + deviceSn + ", deviceType = " + deviceType + "]";
        }
    }
}
