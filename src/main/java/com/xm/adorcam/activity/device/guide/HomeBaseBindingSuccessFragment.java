/*
 * Shows the success section of the home-base binding layout with a version line, and its done
 * button sets result code 200 and finishes the hosting activity. The title view and pager come
 * from the guide through the GuideBase setters.
 */
package com.xm.adorcam.activity.device.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.xm.adorcam.R;

/**
 * Desc : HomeBase 绑定成功页面
 */
public class HomeBaseBindingSuccessFragment extends GuideBase {

    private View mView;
    private TextView mTitleTv;
    private ViewPager mViewPager;
    private RelativeLayout mBindingSuccessRl;
    private TextView mVersionTv;
    private Button mDoneBtn;

    @Override
    public void fetchData() {
        // mTitleTv must be set through setTitleTextView before GuideBase calls this, or it throws
        // a NullPointerException.
        mTitleTv.setText(R.string.add_device_type_home_base);
    }

    @Override
    public void cleanData() {
    }

    @Override
    public void setTitleTextView(TextView mTitleTv) {
        this.mTitleTv = mTitleTv;
    }

    @Override
    public void setViewPager(ViewPager mViewPager) {
        this.mViewPager = mViewPager;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the binding layout and makes only its success section visible.
        mView = inflater.inflate(R.layout.fragment_guide_home_base_binding, container, false);
        mBindingSuccessRl = mView.findViewById(R.id.home_base_binding_success_rl);
        mBindingSuccessRl.setVisibility(View.VISIBLE);
        mVersionTv = mView.findViewById(R.id.home_base_binding_version_tv);
        // The version text is the localized label followed by a fixed version string.
        String versionText = getString(R.string.add_device_guide_home_base_add_version) + "2.1.4.0";
        mVersionTv.setText(versionText);
        mDoneBtn = mView.findViewById(R.id.home_base_binding_success_btn);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 200 is passed back to the caller of the activity, matching the
                // binding page's done button.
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
}
