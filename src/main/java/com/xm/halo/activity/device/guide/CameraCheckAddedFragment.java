/*
 * Shows a guide page where the user confirms the camera was added. Its button moves the pager
 * forward one position without editing the adapter's list, so the following page must already be
 * in that list. Only the pager setter stores anything; the title setter, fetchData and cleanData
 * do nothing.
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

public class CameraCheckAddedFragment  extends GuideBase {
    private View rootView;
    private ViewPager viewPager;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(rootView==null){
            rootView=inflater.inflate(R.layout.guide_check_camera_added,container,false);
            Button addedBT=rootView.findViewById(R.id.guide_check_camera_added_bt);
            addedBT.setOnClickListener(new View.OnClickListener() {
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

    }
    /**
     * Needs setViewPager to have run first; otherwise viewPager is null when the button is
     * pressed.
     */
    public void nextPager(){
        viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
    }
    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager=viewPager;
    }

    @Override
    public void setTitleTextView(TextView view) {

    }

    @Override
    public void cleanData() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
