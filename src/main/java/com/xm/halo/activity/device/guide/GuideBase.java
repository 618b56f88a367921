/*
 * Base class for the add-device guide pages. It runs fetchData lazily, once unless forced, when
 * the page is both visible to the user and past onActivityCreated. It declares the setters through
 * which each page receives the shared title view and ViewPager, and it holds the bundle keys and
 * add-type values the pages pass to each other.
 */
package com.xm.halo.activity.device.guide;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

public abstract class GuideBase extends Fragment {
    protected boolean isVisibleToUser;
    protected boolean isViewInitiated;
    protected boolean isDataInitiated;

    final String BUNDLE_TOKEN_KEY = "bundle_token_key";
    final String BUNDLE_URL_KEY = "bundle_url_key";
    final String BUNDLE_SSID_KEY = "bundle_ssid_key";
    final String BUNDLE_PASSWORD_KEY = "bundle_password_key";
    final String BUNDLE_ADD_TYPE_KEY = "bundle_add_type_key";

    //需要设备给的类型，需要同步修改！
    final int BUNDLE_VALUE_ADD_CAMERA = 1;

    final int BUNDLE_VALUE_ADD_HOME_BASE = 2;

    final int BUNDLE_VALUE_ADD_DOORBELL = 3;

    public abstract void setTitleTextView(TextView titleTv);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag is set before the check, so a visibility hint that arrived earlier can now
        // trigger fetchData.
        isViewInitiated = true;

        prepareFetchData();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public boolean prepareFetchData() {
        return prepareFetchData(false);
    }

    /**
     * For example, a visible hint that arrives before onActivityCreated returns false; the call
     * from onActivityCreated then runs fetchData, and later calls return false unless forceUpdate
     * is true.
     */
    public boolean prepareFetchData(boolean forceUpdate) {
        if (isVisibleToUser && isViewInitiated && (!isDataInitiated || forceUpdate)) {
            fetchData();
            isDataInitiated = true;
            return true;
        }
        return false;
    }

    public abstract void cleanData();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the page only clears this flag. isDataInitiated stays true, so showing the page
        // again does not refetch without forceUpdate.
        this.isVisibleToUser = isVisibleToUser;
        prepareFetchData();
    }
    public abstract void fetchData();

    public abstract void setViewPager(ViewPager viewPager);
}
