package com.xm.adorcam.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;

/**
 * The account's e-mail, which is also its login name, passed in the "email" extra. It is shown
 * only: the account API has no call that changes it.
 */
public class EmailActivity extends BaseActivity {

    @Override
    protected int initLayout() {
        return R.layout.activity_email;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonTitleBar titleBar = findViewById(R.id.email_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });
        TextView emailTv = findViewById(R.id.email_tv);
        emailTv.setText(getIntent().getStringExtra("email"));
    }
}
