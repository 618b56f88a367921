/*
 * Base class for guide pages that defers fetchData until the page is both visible in the pager and
 * past onActivityCreated, and runs it only once unless forced. Subclasses receive the shared title
 * view and pager through setters and read the Bundle keys and add-type values declared here.
 */
package com.xm.adorcam.activity.device.guide;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

public abstract class GuideBase extends Fragment {
    // 当前视图是否对用户可见
    protected boolean isVisibleToUser;
    // false --> fetchData() 没有被调用 true --> fetchData() 被调用
    protected boolean isDataInitiated;
    // false --> 视图没有完成 true --> 视图已完成
    protected boolean isViewInitiated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Either this or setUserVisibleHint can come first, so both record their flag and retry;
        // fetchData runs only when the later of the two arrives.
        isViewInitiated = true;
        prepareFetchData();
    }

    public abstract void setTitleTextView(TextView tv);

    public abstract void setViewPager(ViewPager viewPager);

    public abstract void fetchData();

    public abstract void cleanData();

    public boolean prepareFetchData() {
        return prepareFetchData(false);
    }

    public boolean prepareFetchData(boolean forceUpdate) {
        // forceUpdate re-runs fetchData on a visible, created page even when data was already
        // loaded; hiding the page does not reset isDataInitiated.
        if (isVisibleToUser && isViewInitiated && (!isDataInitiated || forceUpdate)) {
            fetchData();
            isDataInitiated = true;
            return true;
        }
        return false;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        prepareFetchData();
    }

    final String BUNDLE_TOKEN_KEY = "bundle_token_key";
    final String BUNDLE_URL_KEY = "bundle_url_key";
    /*** 摄像头相关 *******************************************************************/
    final String BUNDLE_SSID_KEY = "bundle_ssid_key";
    final String BUNDLE_PASSWORD_KEY = "bundle_password_key";
    final String BUNDLE_ADD_TYPE_KEY = "bundle_add_type_key";
    // 新增摄像头
    final int BUNDLE_VALUE_ADD_CAMERA = 1;
    // 新增 homeBase
    final int BUNDLE_VALUE_ADD_HOME_BASE = 2;
    // 新增门铃
    final int BUNDLE_VALUE_ADD_DOORBELL = 3;

}
