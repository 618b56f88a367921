/*
 * First step of the share-invite guide: the user picks whether the invitee becomes a guest or an
 * admin, and Next passes that choice on. Tapping a row restyles both rows as a pair and records
 * the level, 3 for guest and 2 for admin; with no tap the level stays at 2. nextPager starts a
 * fresh RespShareInfo on the host AddGuideActivity carrying that level. It then appends the
 * device-selection page to the activity's page list and moves the pager to it.
 */
package com.xm.adorcam.activity.device.share;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.activity.device.guide.GuideBase;
import com.xm.adorcam.entity.resp.share.RespShareInfo;

import java.util.ArrayList;

public class PermissionFragment extends GuideBase {
    private RelativeLayout guestRL, adminRL;
    private TextView guestTV, adminTV, guestDesTv, adminDesTv;
    private ImageView guestIV, adminIV;
    TextView title;
    private View rootView;
    private ViewPager viewPager;
    /**
     * Share level written into the request: 2 for admin, 3 for guest; only the two row click
     * listeners change it.
     */
    private int share_level = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once; listeners and view lookups run only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_share_permission, container, false);
            Button nextBT = rootView.findViewById(R.id.guide_share_permission_next);
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPager();
                }
            });

            initView(rootView);

        }
        return rootView;
    }

    private void initView(View rootView) {
        guestRL = rootView.findViewById(R.id.guide_share_permission_invite_guest_rl);
        adminRL = rootView.findViewById(R.id.guide_share_permission_invite_admin_rl);

        guestTV = rootView.findViewById(R.id.a_invite_guest);
        adminTV = rootView.findViewById(R.id.a_invite_admin);

        guestDesTv = rootView.findViewById(R.id.a_invite_guest_des);
        adminDesTv = rootView.findViewById(R.id.a_invite_admin_des);

        guestIV = rootView.findViewById(R.id.guide_share_permission_invite_guest_box);
        adminIV = rootView.findViewById(R.id.guide_share_permission_invite_admin_box);

        // Restyling and the level change go together, so the highlighted row always matches
        // share_level once a row has been tapped.
        guestRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGuest();
                share_level = 3;
            }
        });

        adminRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAdmin();
                share_level = 2;
            }
        });
        guestDesTv.setText(getString(R.string.account_guests_setting_guests_access_to_devices));
        adminDesTv.setText(getString(R.string.account_guests_setting_admin_change_their));

    }

    /**
     * Marks the guest row as selected (checked box, green background, white text) and resets the
     * admin row (unchecked box, plain background, black title, grey description); selectAdmin
     * mirrors it, so after either call one row looks selected.
     */
    public void selectGuest() {
        adminIV.setBackgroundResource(R.drawable.adapter_security_check_box_up);
        guestIV.setBackgroundResource(R.drawable.adapter_security_check_box_down);
        guestRL.setBackgroundResource(R.drawable.shape_corner_green_item);
        adminRL.setBackgroundResource(R.drawable.shape_corner_item);
        guestTV.setTextColor(Color.parseColor("#FFFFFF"));
        guestDesTv.setTextColor(Color.parseColor("#FFFFFF"));
        adminTV.setTextColor(Color.parseColor("#000000"));
        adminDesTv.setTextColor(Color.parseColor("#999999"));
    }

    public void selectAdmin() {
        adminIV.setBackgroundResource(R.drawable.adapter_security_check_box_down);
        guestIV.setBackgroundResource(R.drawable.adapter_security_check_box_up);
        guestRL.setBackgroundResource(R.drawable.shape_corner_item);
        adminRL.setBackgroundResource(R.drawable.shape_corner_green_item);
        adminTV.setTextColor(Color.parseColor("#FFFFFF"));
        adminDesTv.setTextColor(Color.parseColor("#FFFFFF"));
        guestTV.setTextColor(Color.parseColor("#000000"));
        guestDesTv.setTextColor(Color.parseColor("#999999"));
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void setTitleTextView(TextView textView) {
        title = textView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * title is set only in setTitleTextView, so that call must come before this one.
     */
    @Override
    public void fetchData() {
        title.setText(getString(R.string.account_family_guests_share_invite));
    }

    @Override
    public void cleanData() {

    }

    public void nextPager() {
        AddGuideActivity activity = (AddGuideActivity) getActivity();
        // A new RespShareInfo replaces any earlier one, so returning here and pressing Next again
        // discards recipient and other values from a previous pass; only the share level is
        // carried forward.
        activity.setRespShareInfo(new RespShareInfo());
        activity.respShareInfo.setShare_level(share_level);
        ArrayList<GuideBase> list = activity.fragmentAdapter.getList();

        // If the user came back here from a later page, the last page is removed before a new one
        // is appended, e.g. [permission, devices] at item 0 becomes [permission, new devices].
        if (viewPager.getCurrentItem() != (list.size() - 1)) {
            if (viewPager.getCurrentItem() != (list.size() - 1)) {
                list.remove(list.size() - 1);
            }
        }
        InviteDevicesFragment fragment = new InviteDevicesFragment();
        list.add(fragment);
        fragment.setViewPager(viewPager);

        // The page adapter gets the updated list before the pager advances to the new page.
        activity.fragmentAdapter.setList(list);
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }
}
