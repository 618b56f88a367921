/*
 * Shows the Ethernet wiring step of the home-base guide and, on its button, drops any pages after
 * the current one, appends a PhoneConnectRouterFragment sharing the same title view and pager, and
 * moves onto it. The view is built once and reused, and nothing needs cleaning up.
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

public class EthernetFragment extends GuideBase {

    private View rootView;
    private TextView title;
    private ViewPager viewPager;
    private TextView powerTV;
    private TextView routerTV;

    Button nextBT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so inflation and listener setup happen only the
        // first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_ethernet, container, false);
            nextBT = rootView.findViewById(R.id.guide_ethernet_bt);
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPager();
                }
            });

            routerTV = rootView.findViewById(R.id.guide_ethernet_router_tv);
            powerTV = rootView.findViewById(R.id.guide_ethernet_power_tv);
        }
        return rootView;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void setTitleTextView(TextView tv) {
        this.title = tv;
    }

    @Override
    public void fetchData() {
        // title must be set through setTitleTextView before GuideBase calls this, or it throws a
        // NullPointerException.
        title.setText(getString(R.string.fragment_homebase_add));
    }

    @Override
    public void cleanData() {

    }

    public void nextPager() {

        AddGuideActivity activity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> list = activity.fragmentAdapter.getList();
        // 是否需要更换视图
        boolean isReplaceFragment = viewPager.getCurrentItem() != list.size() - 1 &&
                viewPager.getCurrentItem() != list.size() - 1;

        // Removes every page after the current one, so the new page lands at current + 1.
        if (isReplaceFragment) {
            // 当前不是最后一页时删除最后一个view
            while (viewPager.getCurrentItem() != list.size() - 1) {
                list.remove(list.size() - 1);
            }
        }

        PhoneConnectRouterFragment phoneConnectRouterFragment = new PhoneConnectRouterFragment();
        list.add(phoneConnectRouterFragment);
        // The new page gets the shared pager and title before it becomes visible, because its own
        // fetchData reads them.
        phoneConnectRouterFragment.setViewPager(viewPager);
        phoneConnectRouterFragment.setTitleTextView(title);
        activity.fragmentAdapter.setList(list);
        // 刷新list并且指向下一个
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

}
