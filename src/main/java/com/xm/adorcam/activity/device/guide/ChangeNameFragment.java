/*
 * Lets the user type a custom camera name during the add-device guide, and keeps Continue enabled
 * only while the field is non-empty. Continue writes the text to the activity's installName, which
 * the door-selector page reads in its fetchData, and then calls the activity's closeFragment.
 */
package com.xm.adorcam.activity.device.guide;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.utils.Format;

public class ChangeNameFragment extends GuideBase {

    TextView title;
    private Button continueBT;
    private EditText nameET;
    private View rootView;
    private ViewPager viewPager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.guide_device_name, container, false);
            nameET = rootView.findViewById(R.id.guide_change_name_et);
            // The input restriction from Format is applied once, when the view is first built.
            Format.setEditTextInhibitInputSpaChat(nameET);
            continueBT = rootView.findViewById(R.id.guide_change_name_continue);
            continueBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeCameraName(nameET.getText().toString());
                }
            });
            rootView.findViewById(R.id.camera_motion_title_bar).setVisibility(View.GONE);
        }

        // This sits outside the one-time block, so it runs on every onCreateView; the watcher
        // re-checks the button after each edit.
        nameET.addTextChangedListener(nameWatcher);
        return rootView;
    }



    public void nextPager() {

    }

    @Override
    public void cleanData() {

    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void setTitleTextView(TextView title) {
        this.title = title;
    }

    /**
     * Needs the title view injected by setTitleTextView and the views already created. The button
     * state is refreshed in case text is already present.
     */
    @Override
    public void fetchData() {
        title.setText(getString(R.string.add_device_guide_camera_device_name));
        updateContinueButton();
    }

    @Override
    public void onResume() {
        super.onResume();
    }//onResume

    /**
     * The name is stored exactly as typed; the only check is emptiness, done by
     * updateContinueButton.
     */
    private void changeCameraName(String name) {
        AddGuideActivity rootActivity = (AddGuideActivity) getActivity();
        rootActivity.installName = name;
        rootActivity.closeFragment();
    }

    /**
     * Empty text shows the grey icon and blocks taps. Any character, for example "A", turns the
     * button green and makes it clickable.
     */
    private void updateContinueButton() {
        String name = nameET.getText().toString();
        if (name.isEmpty()) {
            continueBT.setBackgroundResource(R.drawable.guide_not_next_icon);
            continueBT.setClickable(false);
        } else {
            continueBT.setBackgroundResource(R.drawable.bt_green_selector_duf);
            continueBT.setClickable(true);
        }
    }

    /**
     * Only afterTextChanged acts, once the edit has been applied to the field.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateContinueButton();
        }
    };
}
