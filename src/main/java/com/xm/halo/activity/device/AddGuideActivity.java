/*
 * Runs a multi-step add-device wizard, where each page is a GuideBase fragment shown in a pager
 * under a title bar. onCreate reads the "position" extra, and initData builds one of three page
 * lists: 0 uses the list prepared by AddDeviceTypeActivity, 1 a single mount-camera page for a
 * device already stored locally, and 2 a single permission page. Every page is handed the pager
 * and the title text view. Back navigation moves one page back, clears the page it leaves and
 * retitles. Pages can share the device being bound through createDeviceInfo and getDeviceInfo.
 */
package com.xm.halo.activity.device;

import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.blankj.utilcode.util.BrightnessUtils;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.activity.device.guide.AddDeviceHelpFragment;
import com.xm.halo.activity.device.guide.CameraChargingBatteryFragment;
import com.xm.halo.activity.device.guide.CameraConnectFragment;
import com.xm.halo.activity.device.guide.CameraDoorSelectorFragment;
import com.xm.halo.activity.device.guide.CameraSyncFragment;
import com.xm.halo.activity.device.guide.ChangeNameFragment;
import com.xm.halo.activity.device.guide.DoorbellFragment;
import com.xm.halo.activity.device.guide.GuideBase;
import com.xm.halo.activity.device.guide.HomeBaseBindingFragment;
import com.xm.halo.activity.device.guide.HomeBaseBindingSuccessFragment;
import com.xm.halo.activity.device.guide.HomeBaseChangeNameFragment;
import com.xm.halo.activity.device.guide.MountCameraFragment;
import com.xm.halo.activity.device.guide.PreviewEffectFragment;
import com.xm.halo.activity.device.guide.QRCodeFragment;
import com.xm.halo.activity.device.guide.WifiConfigFragment;
import com.xm.halo.activity.device.share.PermissionFragment;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.resp.share.RespShareInfo;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.MediaPlayerUtils;
import com.xm.halo.views.NoScrollViewPager;

import java.util.ArrayList;

public class AddGuideActivity extends BaseActivity
{

    private BaseCircleDialog dialog;

    public FragmentAdapter fragmentAdapter;
    public RespShareInfo respShareInfo;
    public String bindDeviceSn;
    public int install;
    public String installName;
    public long tokenTime = 0;
    private CommonTitleBar titleBar;
    private NoScrollViewPager viewPager;
    /**
     * Same list instance the adapter holds. It stays null when option 0 finds no prepared list.
     */
    private ArrayList<GuideBase> guideList;
    private int pagerIndex;
    /**
     * Null until createDeviceInfo runs; option 1 sets it, other paths rely on pages calling
     * createDeviceInfo.
     */
    private BindingDeviceInfo deviceInfo;

    @Override
    protected int initLayout()
    {
        return R.layout.activity_add_device_guide;
    }

    public RespShareInfo getRespShareInfo()
    {
        return respShareInfo;
    }

    public void setRespShareInfo(RespShareInfo respShareInfo)
    {
        this.respShareInfo = respShareInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this wizard's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initView must come first because initData hands viewPager and the title text view to
        // every page. A "position" other than 0, 1 or 2 leaves the pager without an adapter.
        initView();
        int intExtra = getIntent().getIntExtra("position", 0);
        initData(intExtra);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    private void initView()
    {
        titleBar = findViewById(R.id.add_device_guide_title_bar);
        viewPager = findViewById(R.id.add_device_guide_view_pager);
        TextPaint textPaint = titleBar.getCenterTextView()
                                      .getPaint();
        textPaint.setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener()
        {
            @Override
            public void onClicked(View v, int action, String extra)
            {
                // Action 2 behaves like back: one page back, or finish from the first page, and
                // any playing media is stopped.
                if (action == 2)
                {
                    closeFragment();
                    MediaPlayerUtils.getInstance()
                                    .stopPlayer();
                }
                // Action 3 abandons the wizard. Result code 200 is set before finish so the caller
                // receives it, and every non-null page's cleanData runs first.
                if (action == 3)
                {
                    MediaPlayerUtils.getInstance()
                                    .stopPlayer();
                    setResult(200);
                    //清除数据
                    if (guideList != null)
                    {
                        for (GuideBase b : guideList)
                        {
                            if (b != null)
                            {
                                b.cleanData();
                            }
                        }
                    }
                    finish();
                }
            }
        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Serves the page instances from the list itself rather than creating fragments per position.
     */
    public class FragmentAdapter extends FragmentPagerAdapter
    {
        ArrayList<GuideBase> list;

        /**
         * Keeps the caller's list by reference, so later edits to that list show after the next
         * notify.
         */
        public void setList(ArrayList<GuideBase> list)
        {
            this.list = list;
            notifyDataSetChanged();
        }

        public ArrayList<GuideBase> getList()
        {
            return this.list;
        }

        public FragmentAdapter(FragmentManager fm, ArrayList<GuideBase> list)
        {
            super(fm);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position)
        {
            return list.get(position);
        }


        @Override
        public int getCount()
        {
            return list.size();
        }

        @Override
        public long getItemId(int position)
        {
            // FragmentPagerAdapter tags fragments by this id, so the id follows the fragment
            // instance rather than its position.
            return (long) list.get(position)
                              .hashCode();
        }

        @Override
        public int getItemPosition(@NonNull Object object)
        {
            // A page no longer in the list reports POSITION_NONE, which makes the pager drop it
            // after notifyDataSetChanged.
            return list.contains(object) ? list.indexOf(object) : PagerAdapter.POSITION_NONE;
        }
    }

    private void initData(int index)
    {
        if (index == 0)
        {
            // A null list means nothing was prepared. Returning leaves guideList null and the
            // pager empty, and onBackPressed then ignores back.
            guideList = AddDeviceTypeActivity.getGuideBaseList();
            if (guideList == null)
            {
                return;
            }
            LogPrint.print_s(guideList.size() + "---------> guide size");
            for (GuideBase g : guideList)
            {
                g.setViewPager(viewPager);
                g.setTitleTextView(titleBar.getCenterTextView());
                // With no "intent_add_device_type" extra the default 3 applies, so every page gets
                // a bundle holding "device_sn", which is null if that extra is also absent.
                // setArguments replaces any arguments the page already had.
                int intExtra = getIntent().getIntExtra("intent_add_device_type", 3);
                String stringExtra = getIntent().getStringExtra("device_sn");
                if (intExtra == 3)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_device_sn_key", stringExtra);
                    g.setArguments(bundle);
                }

            }
            fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), guideList);
            viewPager.setAdapter(fragmentAdapter);
            fragmentAdapter.notifyDataSetChanged();
        }
        else if (index == 1)
        {
            bindDeviceSn = getIntent().getStringExtra("device_sn");
            guideList = new ArrayList<>();
            // The serial must be in the local database: the result is dereferenced directly on the
            // next line.
            DeviceInfo deviceInfo = DBUtils.getInstance()
                                           .getDeviceInfo(bindDeviceSn);
            // Records the stored serial and type so the mount page can read them through
            // getDeviceInfo.
            createDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo.getDeviceType());
            MountCameraFragment mountCameraFragment = new MountCameraFragment();
            mountCameraFragment.setViewPager(viewPager);
            mountCameraFragment.setTitleTextView(titleBar.getCenterTextView());
            guideList.add(mountCameraFragment);
            fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), guideList);
            viewPager.setAdapter(fragmentAdapter);
            fragmentAdapter.notifyDataSetChanged();
        }
        else if (index == 2)
        {
            guideList = new ArrayList<>();
            PermissionFragment per = new PermissionFragment();
            per.setViewPager(viewPager);
            per.setTitleTextView(titleBar.getCenterTextView());
            guideList.add(per);
            fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), guideList);
            viewPager.setAdapter(fragmentAdapter);
            fragmentAdapter.notifyDataSetChanged();
        }
    }

    //关闭添加设备
    public void closeFragment()
    {
        //当前后台在第一个界面,直接退出
        if (viewPager.getCurrentItem() == 0)
        {
            // On the first page the wizard closes without calling that page's cleanData.
            finish();
        }
        else if (viewPager.getCurrentItem() > 0)
        {
            if (guideList != null)
            {
                // The network-connect page cannot be left by going back.
                if (guideList.get(viewPager.getCurrentItem()) instanceof CameraConnectFragment)
                {
                    LogPrint.print_s("----->禁止返回");
                    return;
                }
                // The page being left is cleared before moving, so returning to it later starts
                // from cleared data.
                guideList.get(viewPager.getCurrentItem())
                         .cleanData();//清除数据
            }
            // The title is set after the move so it matches the new page. For example, on page 3
            // the code clears page 3, moves to page 2 and titles page 2.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            changeTitle(viewPager.getCurrentItem());

        }
    }

    @Override
    public void onBackPressed()
    {
        // Unlike closeFragment, a null guideList swallows back entirely and does not finish.
        if (guideList != null)
        {
            if (guideList.get(viewPager.getCurrentItem()) instanceof CameraConnectFragment)
            {
                LogPrint.print_s("----->禁止返回");
                return;
            }
            closeFragment();
        }
    }

    /**
     * Called only after stepping back. The first eight types form one else-if chain and the rest
     * are separate checks. A page matching none keeps the previous title.
     */
    private void changeTitle(int index)
    {
        GuideBase g = guideList.get(index);

        TextView textView = titleBar.getCenterTextView();
        if (g instanceof WifiConfigFragment)
        {
            //配置 WiFi
            textView.setText(getString(R.string.gateway_connection_wifi_setup));
        }
        else if (g instanceof CameraSyncFragment)
        {
            textView.setText(getString(R.string.add_device_guide_operation));
        }
        else if (g instanceof QRCodeFragment)
        {
            // Sets window brightness to 255, the top of its 0–255 range, for the QR page. Nothing
            // here restores it.
            BrightnessUtils.setWindowBrightness(getWindow(), 255);
            textView.setText(getString(R.string.add_device_guide_scan_qr_code));
        }
        else if (g instanceof CameraDoorSelectorFragment)
        {
            textView.setText(getString(R.string.account_change_name_title_camera));
            // Reaching the door-selector page by going back also makes it fetch its data again.
            g.fetchData();
        }
        else if (g instanceof ChangeNameFragment)
        {
            textView.setText(getString(R.string.add_device_guide_camera_device_name));
        }
        else if (g instanceof CameraChargingBatteryFragment)
        {
            textView.setText(getString(R.string.add_device_guide_charging_charging_method));
        }
        else if (g instanceof MountCameraFragment)
        {
            textView.setText(getString(R.string.add_device_guide_mount_camera_title));
        }
        else if (g instanceof PreviewEffectFragment)
        {
            textView.setText(getString(R.string.add_device_guide_preview_effect_title));
        }
        if (g instanceof CameraConnectFragment)
        {
            //配网连接
            textView.setText(getString(R.string.add_device_guide_connect_network));
        }
        if (g instanceof AddDeviceHelpFragment)
        {
            textView.setText(getString(R.string.add_device_guide_help));
        }
        if (g instanceof DoorbellFragment)
        {
            textView.setText(getString(R.string.add_device_guide_title));
        }
        if (g instanceof HomeBaseBindingFragment || g instanceof HomeBaseBindingSuccessFragment || g instanceof HomeBaseChangeNameFragment)
        {
            //添加家庭底座
            textView.setText(getString(R.string.add_device_type_home_base));
        }
    }

    /**
     * Replaces any previously recorded device.
     */
    public void createDeviceInfo(String deviceSn, int deviceType)
    {
        LogPrint.print_s("createDeviceInfo deviceSn = " + deviceSn + ", deviceType = " + deviceType);
        deviceInfo = new BindingDeviceInfo(deviceSn, deviceType);
    }

    /**
     * Returns null if createDeviceInfo has not run.
     */
    public BindingDeviceInfo getDeviceInfo()
    {
        LogPrint.print_s("getDeviceInfo deviceInfo = " + deviceInfo);
        return deviceInfo;
    }

    /**
     * Instances can only be built by the enclosing activity through the private constructor. They
     * cannot change after creation because no setters exist.
     */
    public class BindingDeviceInfo
    {
        private String deviceSn;
        private int deviceType;

        private BindingDeviceInfo(String deviceSn, int deviceType)
        {
            this.deviceSn = deviceSn;
            this.deviceType = deviceType;
        }

        public String getDeviceSn()
        {
            return deviceSn;
        }

        public int getDeviceType()
        {
            return deviceType;
        }

        @Override
        public String toString()
        {
            return "BindingDeviceInfo[" + "deviceSn = " + deviceSn + ", deviceType = " + deviceType + ']';
        }
    }
}
