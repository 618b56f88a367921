/*
 * Shows the home-base binding hint section of a shared layout and, on its button, sets result code
 * 200 and finishes the hosting activity. A nextPager helper can instead append a
 * HomeBaseBindingSuccessFragment to the adapter list and move the pager onto it.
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
import com.xm.adorcam.activity.device.AddGuideActivity;

import java.util.ArrayList;

/**
 * Desc : HomeBase 绑定页面
 */
public class HomeBaseBindingFragment extends GuideBase {

    private View mView;
    private TextView mTitleTv;
    private RelativeLayout mBindingRl;
    private Button mNextBtn;
    private ViewPager mViewPager;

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
        mView = inflater.inflate(R.layout.fragment_guide_home_base_binding, container, false);
        mBindingRl = mView.findViewById(R.id.home_base_binding_hint_rl);
        // The layout holds several sections, and this page makes only the binding hint visible.
        mBindingRl.setVisibility(View.VISIBLE);
        mNextBtn = mView.findViewById(R.id.guide_add_camera_sync_btn);
        mNextBtn.setText(R.string.dialog_done);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 200 is passed back to the caller of the activity before it closes.
                getActivity().setResult(200);
                getActivity().finish();
            }
        });
        return mView;
    }

    /**
     * 下一步
     */
    private void nextPager() {
        AddGuideActivity activity = (AddGuideActivity) getActivity();

        ArrayList<GuideBase> list = activity.fragmentAdapter.getList();

        // True when the current page is not the last; e.g. current 0 of 3 pages is true, current 2
        // of 3 is false.
        boolean isReplaceFragment = mViewPager.getCurrentItem() != list.size() - 1 &&
                mViewPager.getCurrentItem() != list.size() - 1;

        // Only one page, the last, is removed here, so with several pages after the current one
        // the new page does not land at current + 1.
        if (isReplaceFragment) {
            // 当前不是最后一页时删除最后一个view
            list.remove(list.size() - 1);
        }

        HomeBaseBindingSuccessFragment homeBaseBindingSuccessFragment = new HomeBaseBindingSuccessFragment();
        list.add(homeBaseBindingSuccessFragment);
        homeBaseBindingSuccessFragment.setTitleTextView(mTitleTv);
        homeBaseBindingSuccessFragment.setViewPager(mViewPager);
        activity.fragmentAdapter.setList(list);
        // 刷新list并且指向下一个
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
