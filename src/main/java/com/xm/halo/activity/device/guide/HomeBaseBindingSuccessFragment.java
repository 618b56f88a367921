/*
 * Shows the success section of the shared home-base binding layout. That section holds a version
 * line, built from a string resource plus a literal suffix, and a done button that ends the guide
 * with result code 200. The setters inject the title view and pager, and fetchData sets the
 * home-base title when the page first becomes visible.
 */
package com.xm.halo.activity.device.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.xm.halo.R;

public class HomeBaseBindingSuccessFragment extends GuideBase{
    private TextView mTitleTv;
    private ViewPager mViewPager;

    private RelativeLayout mBindingSuccessRl;
    private Button mDoneBtn;
    private View mView;
    private TextView mVersionTv;

    @Override
    public void fetchData() {
        mTitleTv.setText(R.string.add_device_type_home_base);
    }

    @Override
    public void setTitleTextView(TextView titleTv) {
        mTitleTv = titleTv;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_guide_home_base_binding, container, false);
        mBindingSuccessRl = mView.findViewById(R.id.home_base_binding_success_rl);
        mBindingSuccessRl.setVisibility(View.VISIBLE);
        mVersionTv = mView.findViewById(R.id.home_base_binding_version_tv);

        // The suffix is a literal string, so the displayed text is the same for every bound
        // device.
        String version = getString(R.string.add_device_guide_home_base_add_version) + "2.1.4.0";
        mVersionTv.setText(version);

        mDoneBtn = mView.findViewById(R.id.home_base_binding_success_btn);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit as the binding page: set result 200, then finish the hosting activity.
                getActivity().setResult(200);
                getActivity().finish();
            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void cleanData() {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }
}
