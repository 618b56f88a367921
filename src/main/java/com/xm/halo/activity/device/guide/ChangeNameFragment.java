/*
 * Collects a custom camera name on its own guide page. The continue button stays disabled until
 * the text field is non-empty, rechecked after every edit and when the page is shown. Continue
 * stores the typed name in the activity's installName and asks the activity to close this page,
 * and the door-selector page reads that value.
 */
package com.xm.halo.activity.device.guide;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.xm.halo.R;
import com.xm.halo.activity.device.AddGuideActivity;
import com.xm.halo.utils.Format;

public class ChangeNameFragment extends GuideBase {
    private View rootView;
    private EditText nameET;
    private Button continueBT;
    private ViewPager viewPager;
    TextView title;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView==null){
            rootView = inflater.inflate(R.layout.guide_device_name, container, false);
            nameET = rootView.findViewById(R.id.guide_change_name_et);
            Format.setEditTextInhibitInputSpaChat(nameET);
            continueBT = rootView.findViewById(R.id.guide_change_name_continue);
            continueBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = nameET.getText().toString();
                    changeCameraName(name);
                }
            });
        }
        // Attached on every view creation, outside the one-time setup block.
        nameET.addTextChangedListener(nameWatcher);
        return rootView;
    }
    /**
     * Stores the name on the activity, then calls closeFragment on it.
     */
    private void changeCameraName(String name){
        AddGuideActivity addGuideActivity = (AddGuideActivity) getActivity();
        addGuideActivity.installName=name;
        addGuideActivity.closeFragment();
    }

    @Override
    public void setViewPager(ViewPager pViewPager) {
        this.viewPager=pViewPager;
    }

    @Override
    public void setTitleTextView(TextView title) {
        this.title=title;
    }

    @Override
    public void fetchData() {
        // Needs the title view from setTitleTextView and the views from onCreateView. It also
        // syncs the button with any text already entered.
        title.setText(getString(R.string.add_device_guide_camera_device_name));
        updateContinueButton();
    }

    public void nextPager() {

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void cleanData() {

    }
    /**
     * Only afterTextChanged does work. It re-evaluates the button after each edit.
     */
    private TextWatcher nameWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateContinueButton();
        }
    };
    /**
     * An empty field disables continue with the inactive background. Any non-empty text enables
     * it, including a single character.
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
}
