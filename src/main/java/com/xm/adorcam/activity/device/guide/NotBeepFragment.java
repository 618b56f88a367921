/*
 * Shows a fixed help page for a user who heard no beep. The layout is inflated once and cached.
 * nextPager only moves the pager forward one page and leaves the adapter list as it is, so
 * setViewPager must have been called first. The title view passed in is ignored.
 */
package com.xm.adorcam.activity.device.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.xm.adorcam.R;

/**
 * <p>没有听见提示音</p>
 */
public class NotBeepFragment extends GuideBase {
    private View rootView;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_not_beep, container, false);
        }

        return rootView;
    }

    /**
     * 切换Fragment
     */
    public void nextPager() {
        // Relies on a page already existing after this one in the adapter.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public void setTitleTextView(TextView textView) {

    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void fetchData() {

    }

    @Override
    public void cleanData() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
