/*
 * Shows the Ethernet setup instructions. When its button is tapped, it replaces every later guide
 * page with a PhoneConnectRouterFragment and moves the pager onto it. The pager and title view are
 * injected through setViewPager and setTitleTextView and are handed on to the new page. fetchData
 * sets the title once the page is visible.
 */
package com.xm.halo.activity.device.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.xm.halo.R;
import com.xm.halo.activity.device.AddGuideActivity;

import java.util.ArrayList;

public class EthernetFragment extends GuideBase{

    private ViewPager viewPager;

    private View rootView;

    private TextView title;

    Button nextBT;
    private TextView routerTV;
    private TextView powerTV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and cached, so when the pager recreates this page's view,
        // the same view and listeners are returned.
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
    public void cleanData() {
    }


    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }



    @Override
    public void setTitleTextView(TextView titleTv) {
        this.title = titleTv;
    }

    @Override
    public void fetchData() {
        title.setText(getString(R.string.fragment_homebase_add));
    }

    /**
     * Example: with three pages and the current index at 0, pages 2 and 1 are removed, the new
     * page is added at index 1, and setCurrentItem(1) shows it.
     */
    public void nextPager() {

        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();

        // Removes every page after the current one, so the new page lands at current + 1.
        while (viewPager.getCurrentItem() != list.size() - 1) {
            if (viewPager.getCurrentItem() != list.size() - 1) {
                list.remove(list.size() - 1);
            }
        }
        PhoneConnectRouterFragment phoneConnectRouterFragment = new PhoneConnectRouterFragment();
        list.add(phoneConnectRouterFragment);
        phoneConnectRouterFragment.setViewPager(viewPager);
        phoneConnectRouterFragment.setTitleTextView(title);

        addGuideActivity.fragmentAdapter.setList(list);
        //跳转到下一页
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

}
