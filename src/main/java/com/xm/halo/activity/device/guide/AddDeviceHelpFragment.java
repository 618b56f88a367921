/*
 * Shows a help page in the add-device guide, with seven text resources joined into one block of
 * paragraphs. The host must call setViewPager and setTitleTextView before nextPager or fetchData,
 * because those methods read the pager and the shared title view stored by the setters.
 */
package com.xm.halo.activity.device.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.xm.halo.R;
import com.xm.halo.utils.AppLog;

public class AddDeviceHelpFragment extends GuideBase {
    private TextView helpTV;
    private View rootView;
    private ViewPager viewPager;
    private TextView  titleView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The inflated view is cached in rootView, so if the pager destroys and recreates this
        // fragment's view, it is reused and initView runs only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_not_voice_prompt, container, false);
            initView(rootView);
        }
        return rootView;
    }
    public void nextPager(){
        // Moves forward one page without changing the adapter's list. ViewPager clamps an index
        // past the last page, so on the final page the pager stays where it is.
        viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
      this.viewPager=viewPager;
    }

    @Override
    public void setTitleTextView(TextView view) {
        this.titleView=view;
    }

    @Override
    public void fetchData() {
        AppLog.log("AddDeviceHelpFragment----->fetchData");
        // The title view is shared by all guide pages, so each page writes its own heading into it
        // when it is shown.
        titleView.setText(R.string.add_device_guide_help);
    }

    @Override
    public void cleanData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.log("AddDeviceHelpFragment----->onResume");
    }

    private void initView(View rootView) {
        helpTV = rootView.findViewById(R.id.add_device_guide_help_tv);
        String message_1 = getString(R.string.add_device_guide_help_message_1);
        String message_2 = getString(R.string.add_device_guide_help_message_2);
        String message_3 = getString(R.string.add_device_guide_help_message_3);
        String message_4 = getString(R.string.add_device_guide_help_message_4);
        String message_5 = getString(R.string.add_device_guide_help_message_5);
        String message_6 = getString(R.string.add_device_guide_help_message_6);
        String message_7 = getString(R.string.add_device_guide_help_message_7);

        // The seven messages are separated by a blank line ("\n\n"), giving seven paragraphs in
        // order 1 to 7 in one TextView.
        String content = message_1 + "\n\n" + message_2 + "\n\n" + message_3 + "\n\n" + message_4 + "\n\n" + message_5 + "\n\n" + message_6 + "\n\n" + message_7;
        helpTV.setText(content);
    }

}
