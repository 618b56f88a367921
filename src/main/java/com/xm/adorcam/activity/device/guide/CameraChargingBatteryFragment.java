/*
 * Shows the battery charging step of the guide. When its button is pressed, it cuts any later
 * pages off the host's page list, appends a new mount-camera page wired to the same pager and
 * title view, and moves the pager onto it.
 */
package com.xm.adorcam.activity.device.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;

import java.util.ArrayList;

/**
 * 提示设备充电
 */
public class CameraChargingBatteryFragment extends GuideBase {
    private View rootView;
    private ViewPager viewPager;
    Button nextBT;
    TextView title;


    @Override
    public void fetchData() {
        if (title == null)
            return;
        title.setText(getString(R.string.add_device_guide_charging_charging_method));

    }

    public void nextPager() {

        // Assumes the hosting activity is AddGuideActivity, because its fragmentAdapter holds the
        // shared page list.
        AddGuideActivity activity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> list = activity.fragmentAdapter.getList();
        // Pages after the current one are dropped so the new page lands right after it. For
        // example, with five pages and current item 2, indices 4 and 3 are removed, the mount page
        // becomes index 3, and the pager moves there.
        if (viewPager.getCurrentItem() != list.size() - 1) {
            while (viewPager.getCurrentItem() != list.size() - 1) {
                list.remove(list.size()-1);
            }
        }

        MountCameraFragment mountCameraFragment = new MountCameraFragment();

        list.add(mountCameraFragment);
        mountCameraFragment.setViewPager(viewPager);
        mountCameraFragment.setTitleTextView(title);
        activity.fragmentAdapter.setList(list);
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its button listener are built once; later calls return the same view.
        if (rootView != null)
            return rootView;
        rootView = inflater.inflate(R.layout.guide_charging_battery, container, false);
        nextBT = rootView.findViewById(R.id.guide_charging_battery_next_bt);
        nextBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPager();
            }
        });
        return rootView;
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
}
