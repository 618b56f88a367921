/*
 * Shows six numbered tips for mounting the camera, and a button that continues to the preview
 * page. The view is inflated once and cached, but the tip text is rebuilt on every onCreateView.
 * nextPager trims pages after the current one and appends a PreviewEffectFragment. It hands that
 * page the same pager and title, then moves the pager onto it.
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

/**
 * <p>安装摄像头提示页面</p>
 */
public class MountCameraFragment extends GuideBase {

    private View rootView;
    Button nextBT;
    TextView messageTV;
    TextView title;
    private ViewPager viewPager;

    @Override
    public void fetchData() {
        // The title comes from setTitleTextView and may not be set yet, so it is checked first.
        if (title != null) {
            title.setText(getString(R.string.add_device_guide_mount_camera_title));
        }
    }

    @Override
    public void cleanData() {

    }

    public void nextPager() {
        // Assumes the host is AddGuideActivity, whose adapter list is edited in place.
        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> list = addGuideActivity.fragmentAdapter.getList();
        // With 4 pages and current item 1, pages 3 and 2 are removed and the preview page becomes
        // index 2.
        if (viewPager.getCurrentItem() != list.size() - 1) {
            while (viewPager.getCurrentItem() != list.size() - 1) {
                list.remove(list.size() - 1);
            }
        }
        PreviewEffectFragment previewEffectFragment = new PreviewEffectFragment();
        list.add(previewEffectFragment);
        previewEffectFragment.setViewPager(viewPager);
        previewEffectFragment.setTitleTextView(title);
        addGuideActivity.fragmentAdapter.setList(list);
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and button listener are created once and reused on later calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_mount_camera, container, false);
            nextBT = rootView.findViewById(R.id.guide_mount_camera_next_bt);
            messageTV = rootView.findViewById(R.id.guide_mount_camera_message);
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextPager();
                }
            });
        }

        // Runs on every call, even with a cached view, so the text always comes from the current
        // string resources.
        String tip1 = getString(R.string.add_device_guide_mount_camera_tips_1);
        String tip2 = getString(R.string.add_device_guide_mount_camera_tips_2);
        String tip3 = getString(R.string.add_device_guide_mount_camera_tips_3);
        String tip4 = getString(R.string.add_device_guide_mount_camera_tips_4);
        String tip5 = getString(R.string.add_device_guide_mount_camera_tips_5);
        String tip6 = getString(R.string.add_device_guide_mount_camera_tips_6);
        // Produces "1: tip1", a blank line, "2: tip2" and so on up to 6, with each tip separated
        // by "\n\n".
        String tip = "1: " + tip1 + "\n\n" + "2: " + tip2 + "\n\n" +
                "3: " + tip3 + "\n\n" + "4: " + tip4 + "\n\n" +
                "5: " + tip5 + "\n\n" + "6: " + tip6;
        messageTV.setText(tip);
        return rootView;
    }

    @Override
    public void setTitleTextView(TextView textView) {
        this.title = textView;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
