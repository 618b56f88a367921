/*
 * Shows the home-base binding hint from the shared binding layout and turns its button into a done
 * button that closes the whole guide with result code 200. The title view and pager are injected
 * by the setters, and fetchData sets the home-base title when the page first becomes visible.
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
import com.xm.halo.activity.device.AddGuideActivity;

import java.util.ArrayList;

public class HomeBaseBindingFragment extends GuideBase{
    private TextView mTitleTv;
    private ViewPager mViewPager;

    private RelativeLayout mBindingRl;
    private Button mNextBtn;
    private View mView;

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
        // HomeBaseBindingSuccessFragment inflates the same layout and reveals its success section
        // instead; only the hint section is made visible here.
        mBindingRl = mView.findViewById(R.id.home_base_binding_hint_rl);
        mBindingRl.setVisibility(View.VISIBLE);
        mNextBtn = mView.findViewById(R.id.guide_add_camera_sync_btn);
        // The button reuses the id from the camera sync layout, and its label is replaced with the
        // done text.
        mNextBtn.setText(R.string.dialog_done);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the activity's result code to 200 and then finishes the hosting activity
                // itself, not just this page, so a caller that started it for a result receives
                // 200.
                getActivity().setResult(200);
                getActivity().finish();
            }
        });

        return mView;
    }

    private void nextPager() {
        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();
        if (mViewPager.getCurrentItem() != list.size() - 1) {
            if (mViewPager.getCurrentItem() != list.size() - 1) {
                list.remove(list.size() - 1);
            }
        }
        HomeBaseBindingSuccessFragment cameraSyncFragment = new HomeBaseBindingSuccessFragment();
        list.add(cameraSyncFragment);
        cameraSyncFragment.setTitleTextView(mTitleTv);
        cameraSyncFragment.setViewPager(mViewPager);
        addGuideActivity.fragmentAdapter.setList(list);
        //跳转到下一页
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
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
