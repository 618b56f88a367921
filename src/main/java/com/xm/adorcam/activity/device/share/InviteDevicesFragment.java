/*
 * Shows the device-selection step of the share-invite guide inside the host activity's ViewPager.
 * Each time the page resumes, it builds an InviteDeviceAdapter from the activity's shared
 * RespShareInfo, whose share level was set on the previous step. The adapter's NextListener then
 * enables or greys out the Next button. Pressing Next appends an InviteEmailFragment, carrying the
 * adapter's invite list, to the activity's page list and moves the pager one page forward.
 */
package com.xm.adorcam.activity.device.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.activity.device.guide.GuideBase;
import com.xm.adorcam.adapter.InviteDeviceAdapter;
import com.xm.adorcam.utils.AppLog;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;

public class InviteDevicesFragment extends GuideBase {

    private View rootView;
    private ViewPager viewPager;
    private SwipeRecyclerView recyclerView;
    Button button;
    InviteDeviceAdapter adapter;
    boolean isNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept in rootView, so the click listener and layout manager
        // are set only on the first call and later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_invite_devices, container, false);

            button = rootView.findViewById(R.id.guide_invite_devices__next);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPager();
                }
            });

            recyclerView = rootView.findViewById(R.id.guide_invite_devices_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        }
        return rootView;
    }

    @Override
    public void setTitleTextView(TextView textView) {

    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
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
        // The adapter is rebuilt on every resume from activity.respShareInfo, so a share level
        // chosen again on the previous page is picked up; the cast requires the host to be
        // AddGuideActivity.
        AddGuideActivity activity = (AddGuideActivity) getActivity();
        AppLog.log("InviteDevicesFragment----->onResume " + activity.respShareInfo.getShare_level());
        adapter = new InviteDeviceAdapter(getActivity(), activity.respShareInfo);
        adapter.setNextListener(new InviteDeviceAdapter.NextListener() {
            @Override
            public void onNext(boolean isNext) {
                AppLog.log("isNext ---->" + isNext);
                // Clickability and background change together: false makes the button ignore taps
                // and shows the greyed drawable, true restores the green one.
                button.setClickable(isNext);
                if (isNext) {
                    button.setBackgroundResource(R.drawable.bt_green_selector_duf);
                } else {
                    button.setBackgroundResource(R.drawable.guide_not_next_icon);
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public void nextPager() {
        AddGuideActivity activity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> list = activity.fragmentAdapter.getList();

        // When this is not the last page, the last page (the email step added on an earlier pass)
        // is dropped before a new one is appended; e.g. pages [permission, devices, email] at item
        // 1 become [permission, devices, new email].
        if (viewPager.getCurrentItem() != (list.size() - 1)) {
            if (viewPager.getCurrentItem() != (list.size() - 1)) {
                list.remove(list.size() - 1);
            }
        }

        Gson g = new Gson();
        AppLog.log("修改后数据---->" + g.toJson(activity.getRespShareInfo()));

        InviteEmailFragment fragment = new InviteEmailFragment();
        list.add(fragment);
        fragment.setViewPager(viewPager);
        // The email step reads the checked state of each item in this list to build its request.
        fragment.setInviteList(adapter.getList());

        // The page adapter must receive the new list before the pager moves, so that current item
        // + 1 exists.
        activity.fragmentAdapter.setList(list);
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }
}
