/*
 * Shows a confirmation page of the guide whose button advances the pager by one page; it fills no
 * data and ignores the shared title view.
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

/**
 * 提示已接入网络
 */
public class CameraCheckAddedFragment extends GuideBase {
    private View rootView;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view and its click listener are made once and reused on later calls.
        if (rootView != null)
            return rootView;
        rootView = inflater.inflate(R.layout.guide_check_camera_added, container, false);
        Button nextBt = rootView.findViewById(R.id.guide_check_camera_added_bt);
        nextBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPager();
            }
        });

        return rootView;
    }


    public void nextPager() {
        // Needs setViewPager to have been called before the button is pressed.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void fetchData() {

    }

    @Override
    public void setTitleTextView(TextView titleTextView) {

    }

    @Override
    public void cleanData() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
