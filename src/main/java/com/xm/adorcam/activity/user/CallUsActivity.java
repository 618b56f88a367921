/*
 * Shows a static contact screen whose only behavior is its title bar, where the left button closes
 * the activity.
 */
package com.xm.adorcam.activity.user;

import android.os.Bundle;
import android.view.View;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;

public class CallUsActivity extends BaseActivity {

    private CommonTitleBar titleBar;

    @Override
    protected int initLayout() {
        return R.layout.activity_call_us;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    /**
     * Makes the centered title bold and installs the title bar listener; nothing else on the
     * screen is wired up.
     */
    private void initView() {
        titleBar = findViewById(R.id.call_us_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);//字体加粗
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // The left button closes the screen; other actions are ignored.
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    CallUsActivity.this.finish();
                }
            }
        });
    }
}
