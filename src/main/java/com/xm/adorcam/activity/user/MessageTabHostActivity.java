/*
 * Hosts two message fragments under a tab bar and a title bar. initView builds a fragment list and
 * a tab-entry list in the same order, then hands both to the tab layout, which shows the selected
 * fragment inside the frame layout. Index 0 is the top-messages fragment and index 1 the
 * system-messages fragment. onCreate sets the layout and applies the keyboard helper before
 * calling initView, because initView looks up views from that layout.
 */
package com.xm.adorcam.activity.user;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.user.fragment.MessageSystemFragment;
import com.xm.adorcam.activity.user.fragment.MessageTopFragment;
import com.xm.adorcam.entity.TabEntity;
import com.xm.adorcam.utils.LogPrint;
import com.xm.adorcam.utils.SoftHideKeyBoardUtil;

import java.util.ArrayList;

/**
 * 消息tab 页面
 */
public class MessageTabHostActivity extends FragmentActivity {

    private CommonTabLayout mTabLayout;
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private CommonTitleBar titleBar;
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    MessageTopFragment messageTopFragment;
    MessageSystemFragment messageSystemFragment;

    private void initView() {
        titleBar = findViewById(R.id.message_tab_host_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {

                // Only the left title-bar button is handled; it closes this screen.
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    MessageTabHostActivity.this.finish();
                }

            }
        });
        messageTopFragment = new MessageTopFragment();
        messageSystemFragment = new MessageSystemFragment();
        // This order must match the tab entries below: position 0 shows messageTopFragment and
        // position 1 shows messageSystemFragment.
        mFragments.add(messageTopFragment);
        mFragments.add(messageSystemFragment);

        mTabLayout = findViewById(R.id.message_tab_common);

        mTabEntities.add(new  TabEntity(R.mipmap.ic_launcher, getString(R.string.message_tab_host_top), R.mipmap.ic_launcher));
        mTabEntities.add(new  TabEntity(R.mipmap.ic_launcher, getString(R.string.message_tab_host_system), R.mipmap.ic_launcher));

        // Binds each tab to the fragment at the same index and displays it inside
        // message_tab_frame_layout, with this activity as the fragment host.
        mTabLayout.setTabData(mTabEntities, this, R.id.message_tab_frame_layout, mFragments);

        // Puts a dot badge on the system tab at index 1.
        mTabLayout.showDot(1);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                LogPrint.print_s("onTabSelect --->" + position);
                // Each switch to the system tab (index 1) makes that fragment load its data again;
                // reselecting a tab only logs.
                if (position == 1) {
                    messageSystemFragment.loadData();
                }
            }

            @Override
            public void onTabReselect(int position) {
                LogPrint.print_s("onTabReselect--->" + position);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_tab_host);
        SoftHideKeyBoardUtil.assistActivity(this);

        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
