/*
 * Shows the battery-charging step of the device guide. Its button builds the next page on demand:
 * nextPager reads the host activity's adapter list, drops every page after the current one,
 * appends a new MountCameraFragment wired to the same pager and title view, hands the list back,
 * then advances one page. The pager and title view must be set before the button is pressed or
 * fetchData runs.
 */
package com.xm.halo.activity.device.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.xm.halo.R;
import com.xm.halo.activity.device.AddGuideActivity;

import java.util.ArrayList;

public class CameraChargingBatteryFragment  extends GuideBase {
    private View rootView;
    Button nextBT;
    private ViewPager viewPager;
    TextView title;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view and its click listener are created only on the first call and reused
        // afterwards.
        if (rootView==null){
            rootView=inflater.inflate(R.layout.guide_charging_battery,container,false);
            nextBT=rootView.findViewById(R.id.guide_charging_battery_next_bt);
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPager();
                }
            });

        }
        return rootView;
    }

    @Override
    public void fetchData() {
        title.setText(getString(R.string.add_device_guide_charging_charging_method));
    }

    public void nextPager(){
        AddGuideActivity activity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> list = activity.fragmentAdapter.getList();
        // Example: with pages [A, B, this, X, Y] and current index 2, the loop removes Y and then
        // X. That leaves size 3, so the new page is appended at index 3, directly after this one.
        if(viewPager.getCurrentItem()!=list.size()-1){//如果当前不是最后面一个fragment
            while (viewPager.getCurrentItem()!=list.size()-1){
                //把不用的fragment给删除
                list.remove(list.size()-1);
            }
        }
        GuideBase guideBase = new MountCameraFragment();
        list.add(guideBase);
        guideBase.setViewPager(viewPager);
        guideBase.setTitleTextView(title);
        // The list goes back to the adapter before the index moves, so current+1 refers to the
        // page that was just appended.
        activity.fragmentAdapter.setList(list);
        viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager=viewPager;
    }

    @Override
    public void setTitleTextView(TextView view) {
        this.title=view;
    }

    @Override
    public void cleanData() {

    }
}
