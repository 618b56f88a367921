/*
 * Shows a static help page in the add-device guide pager. Its view is inflated once and filled
 * with seven help messages separated by blank lines. When fetchData runs, it writes the help
 * heading into the shared title view it was given. Moving on only asks the pager for the following
 * page.
 */
package com.xm.adorcam.activity.device.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.xm.adorcam.R;
import com.xm.adorcam.utils.AppLog;

public class AddDeviceHelpFragment extends GuideBase {

    private View rootView;
    private ViewPager viewPager;
    private TextView titleView;
    private TextView helpTV;

    /**
     * Steps the pager to the page after the current one. setViewPager must have been called first,
     * since the field starts out null.
     */
    public void nextPager() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void setTitleTextView(TextView titleTextView) {
        this.titleView = titleTextView;
    }

    @Override
    public void fetchData() {
        AppLog.log("AddDeviceHelpFragment----->fetchData");
        // The title view is shared with the host and set from outside, so it can still be null
        // here; in that case the heading is simply not updated.
        if (titleView != null)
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so when the pager asks for this fragment's view again the
        // same tree comes back and initView runs only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_not_voice_prompt, container, false);
            initView(rootView);
        }
        return rootView;
    }

    private void initView(View rootView) {
        helpTV = rootView.findViewById(R.id.add_device_guide_help_tv);


        String callService = getString(R.string.add_device_guide_help_message_1);
        String sound = getString(R.string.add_device_guide_help_message_2);
        String network = getString(R.string.add_device_guide_help_message_3);
        String charging = getString(R.string.add_device_guide_help_message_4);
        String app = getString(R.string.add_device_guide_help_message_5);

        String addDevice = getString(R.string.add_device_guide_help_message_6);
        String netError = getString(R.string.add_device_guide_help_message_7);

       // Each of the seven messages is followed by one blank line except the last, so the text
       // ends without trailing newlines.
       String message = callService + "\n\n" +
                sound + "\n\n" +
                network + "\n\n" +
                charging + "\n\n" +
                app+ "\n\n" +
                addDevice + "\n\n" +
                netError;
        helpTV.setText(message);


    }
}
