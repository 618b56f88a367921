/*
 * Runs the device search step of the add-device guide, using the SDK's SearchDID with a WaveView
 * animation playing while it searches. Each onResume resets the page to its searching layout,
 * builds a new SearchDID and starts it 2000 ms later with the token, the stored country code and
 * the URL from the fragment arguments. A result that carries a serial number stops the search and,
 * on the UI thread, calls nextPager. nextPager appends a CameraConnectFragment to the
 * AddGuideActivity adapter list and moves to it. A timeout swaps in the error layout, whose button
 * moves the pager back one page. The host must call setViewPager and setTitleTextView before the
 * page is used, because the click handler and nextPager dereference both without checks.
 */
package com.xm.adorcam.activity.device.guide;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.WaveView;
import com.xm.adorcam.views.WhewView;
import com.xm.sdk.bean.DevSearchInfo;
import com.xm.sdk.interfaces.SearchDIDListener;
import com.xm.sdk.interfaces.match.SearchDID;

import java.util.ArrayList;

public class SearchHomeBaseFragment extends GuideBase {

    private View rootView;
    Button nextBT;
    private WaveView wave;
    private Bundle mBundle;
    private TextView title;
    private Button tryAgainBT;
    private ViewPager viewPager;
    private LinearLayout searchLL;
    private LinearLayout searchErrLL;
    private WhewView whewView;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments are read on every onCreateView. The same Bundle object is later changed by
        // nextPager and handed to the next fragment, so both fragments share one instance.
        mBundle=getArguments();
        // The view is cached, so inflation, listener setup and wave.start() happen once per
        // fragment instance. A later onCreateView returns the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_search_home_base, container, false);
            wave = rootView.findViewById(R.id.wave);
            searchLL=rootView.findViewById(R.id.guide_search_home_base_search_ll);
            searchErrLL=rootView.findViewById(R.id.guide_search_home_base_search_err_ll);
            tryAgainBT=rootView.findViewById(R.id.guide_search_home_base_next);
            tryAgainBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stepping back one page redoes the previous step. The guard keeps the index
                    // from going below 0 on the first page.
                    if (viewPager.getCurrentItem()>0) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    }
                }
            });

            wave.setMaxRadius(920);
            wave.start();
        }
        return rootView;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager=viewPager;
    }

    @Override
    public void setTitleTextView(TextView title) {
        this.title=title;
    }

    @Override
    public void fetchData() {

    }

    @Override
    public void cleanData() {

    }

    private SearchDID m_Search;
    private final Handler mHandler = new Handler();

    @Override
    public void onPause() {
        super.onPause();
        // The pending start and any running search end here; onResume builds and starts a new one.
        mHandler.removeCallbacksAndMessages(null);
        if (m_Search != null) {
            m_Search.stopSearch();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the searching layout, so an error layout left visible by an earlier timeout
        // does not carry over into the new search.
        searchErrLL.setVisibility(View.GONE);
        searchLL.setVisibility(View.VISIBLE);
        // A fresh SearchDID replaces the field on every resume. onPause stops whichever instance
        // is current at that time.
        m_Search = new SearchDID(new SearchDIDListener() {
            @Override
            public void onSearchNewDevice(DevSearchInfo info) {
                // Only a result with a non-null serial number ends the search. Results without one
                // are logged and the search keeps running.
                if(info.getSn()!=null){
                    m_Search.stopSearch();
                    // Skipped once the fragment is detached. The call is posted to the UI thread
                    // because nextPager changes the adapter list and the pager.
                    if(getActivity()!=null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nextPager(info);
                            }
                        });
                    }
                }
                AppLog.log(info.getType() + "-------> 设备类型");
            }

            @Override
            public void onSearchTimeOut() {
                AppLog.log("onSearchTimeOut--->");
                if(getActivity()!=null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchErrLL.setVisibility(View.VISIBLE);
                            searchLL.setVisibility(View.GONE);

                        }
                    });
                }
            }
        });
        // the token itself is not written to the log
        AppLog.log("bindToken --->"+(mBundle.getString(BUNDLE_TOKEN_KEY)!=null?"present":"null"));

        // The default country code here is 0, while WifiConfigFragment reads the same key with a
        // default of 1.
        int code= MMKVUtils.getUserInstant().getInt("country_code", 0);
        // The start is delayed by 2000 ms. onPause clears this pending Runnable, so pausing within
        // that window means this search never starts.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_Search.startSearch(mBundle.getString(BUNDLE_TOKEN_KEY),code,mBundle.getString(BUNDLE_URL_KEY));
            }
        },2000);
    }


    /**
     * Replaces the page after this one with a CameraConnectFragment and advances to it.
     */
    public void nextPager(DevSearchInfo info){
        AddGuideActivity addGuideActivity=(AddGuideActivity)getActivity();
        ArrayList<GuideBase> fragmentList=addGuideActivity.fragmentAdapter.getList();
        // At most one trailing entry is removed. Example: with a size of 4 and the current page at
        // 2, index 3 is dropped, the new fragment lands at index 3 and the pager moves to 3. With
        // the current page at 3, nothing is removed and the new fragment becomes index 4.
        if(viewPager.getCurrentItem()!=fragmentList.size()-1){
            fragmentList.remove(fragmentList.size()-1);
        }
        CameraConnectFragment cameraConnectFragment=new CameraConnectFragment();
        fragmentList.add(cameraConnectFragment);
        // This writes into this fragment's own arguments Bundle, which is then set as the next
        // fragment's arguments with the add type included.
        mBundle.putInt(BUNDLE_ADD_TYPE_KEY,BUNDLE_VALUE_ADD_HOME_BASE);
        cameraConnectFragment.setArguments(mBundle);
        cameraConnectFragment.setTitleTextView(title);
        cameraConnectFragment.setViewPager(viewPager);
        // The list is set on the adapter before setCurrentItem, so the page at the new index
        // exists when the pager moves.
        addGuideActivity.fragmentAdapter.setList(fragmentList);
        viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
    }
}
