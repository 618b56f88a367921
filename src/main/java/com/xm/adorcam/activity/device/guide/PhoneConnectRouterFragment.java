/*
 * Checks that the phone is on Wi-Fi before letting the user continue to the home base status page.
 * Each onResume checks again. With Wi-Fi enabled and connected, the hint is hidden and the next
 * button is clickable. Otherwise the button is greyed and made unclickable, and the hint opens a
 * dialog asking the user to connect. nextPager trims pages after the current one, appends a new
 * HomeBaseStateFragment, hands it the pager and title, and moves the pager onto it.
 */
package com.xm.adorcam.activity.device.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.NetworkUtils;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.utils.IosDialog;

import java.util.ArrayList;

public class PhoneConnectRouterFragment extends GuideBase {
    private ViewPager viewPager;
    TextView enableTV;
    Button nextBT;
    private TextView title;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and button listener are created once and reused when the page is shown again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_phone_connect_router, container, false);
            nextBT = rootView.findViewById(R.id.guide_connect_router_next);
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextPager();
                }
            });
            enableTV = rootView.findViewById(R.id.guide_connect_enable_wifi);
        }
        return rootView;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void setTitleTextView(TextView textView) {
        this.title = textView;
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
        // Runs on every resume, so a return from the system Wi-Fi settings updates the button and
        // hint.
        if (NetworkUtils.getWifiEnabled() && NetworkUtils.isWifiConnected()) {
            enableTV.setVisibility(View.GONE);
            nextBT.setClickable(true);
            nextBT.setBackgroundResource(R.drawable.bt_green_selector_duf);
        } else {
            nextBT.setBackgroundResource(R.drawable.guide_not_next_icon);
            // onResume runs after onCreateView, so this overrides the clickable state that setting
            // the click listener gave the button.
            nextBT.setClickable(false);
            enableTV.setVisibility(View.VISIBLE);
            //提示连接WI-FI
            enableTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The message joins the English word "Please " with the localized instruction.
                    IosDialog.defaultPositive("Please " + getString(R.string.add_device_guide_connect_phone_wifi),
                            getString(R.string.dialog_ok), getFragmentManager());
                }
            });
        }
    }

    /**
     * 切换Fragment
     */
    public void nextPager() {
        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        // This is the adapter's own list; it is edited in place and handed back through setList.
        ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();
        // If the pager is not on the last page, all trailing pages are dropped before the state page
        // is appended.
        if (viewPager.getCurrentItem() != list.size() - 1) {
            // With 5 pages and current item 1, indices 4, 3 and 2 are removed, and the status page
            // becomes index 2.
            while (viewPager.getCurrentItem() != list.size() - 1) {
                list.remove(list.size() - 1);
            }
        }
        // A new instance each time, so its token cache starts empty and its first tap always
        // requests a fresh bind token.
        HomeBaseStateFragment homeBaseStateFragment = new HomeBaseStateFragment();
        list.add(homeBaseStateFragment);
        homeBaseStateFragment.setViewPager(viewPager);
        homeBaseStateFragment.setTitleTextView(title);
        addGuideActivity.fragmentAdapter.setList(list);
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }
}
