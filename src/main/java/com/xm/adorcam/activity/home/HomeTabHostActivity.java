/*
 * Hosts the home screen: a FragmentTabHost with four fragment tabs, a side drawer with the user
 * menu, and a badge on the events tab. Intents choose the starting tab through the "event" extra,
 * both in onCreate and in onNewIntent, and updateTab repaints every tab indicator after each
 * switch. On each resume the user profile is fetched and stored through DBUtils, first resolving a
 * server host from the device's country if none is set, and then shown in the drawer. The avatar
 * is downloaded to a temp file and loaded when HomeHandler receives a message. EventBus notices
 * light the events badge, and back presses close the drawer, go to the explore fragment, or need a
 * second press within two seconds to exit.
 */
package com.xm.adorcam.activity.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.blankj.utilcode.util.SPUtils;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.MyDevicesActivity;
import com.xm.adorcam.activity.user.AboutActivity;
import com.xm.adorcam.activity.user.AccountSettingActivity;
import com.xm.adorcam.activity.user.AppSettingActivity;
import com.xm.adorcam.activity.user.FamilyAndGuestsActivity;
import com.xm.adorcam.activity.user.HelpActivity;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.UserInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AndroidBottomSoftBar;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.XMActivityManager;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.NiceImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import q.rorbin.badgeview.QBadgeView;

/**
 * Implements OnTabChangeListener so the tab host reports each switch to onTabChanged; initView
 * registers it.
 */
public class HomeTabHostActivity extends FragmentActivity implements TabHost.OnTabChangeListener {

    private CommonTitleBar menuTitleBar;
    private TextView emailTv;
    private TextView niceNameTv;
    private NiceImageView avatarIcon;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * When true, the fourth tab shows the gift icon instead of its selector; this file only clears
     * it, on entering the explore tab.
     */
    public boolean isGift;

    public FragmentTabHost mTabHost;
    public LayoutInflater layoutInflater;

    /**
     * The fragment, icon and label arrays are parallel and indexed by tab position 0 to 3; each
     * label string also becomes the tab's tag, which onTabChanged compares against.
     */
    private final Class[] fragmentArray = {DevListFragment.class, EventFragment.class, SecurityFragment.class, ExploreFragment.class};

    /**
     * Final only fixes the reference: updateTab overwrites entry 3 with the gift or explore icon
     * on every call.
     */
    private final int[] mImageViewArray = {R.drawable.tab_devices_selector,
            R.drawable.tab_events_selector,
            R.drawable.tab_security_selector,
            R.drawable.tab_explore_selector};

    private final int[] mTextviewArray = {R.string.tab_devices,
            R.string.tab_events,
            R.string.tab_security,
            R.string.tab_explore};

    /**
     * Views of the selection bar, found in initView and handed out through getters so fragments
     * can work with them.
     */
    private TextView selectTv;
    private TextView deleteTv;
    private TextView allReadTv;

    private RelativeLayout relativeLayout;
    /**
     * Set by each user-menu launcher and cleared in onResume; onStop uses it to close the drawer
     * only when leaving for one of those screens.
     */
    boolean openActivity;

    /**
     * Path of the cached avatar image, written by setUserInfo and read later by HomeHandler on
     * message 301, so it must be set before that message is sent.
     */
    String filePath;

    private HomeHandler handler;
    /**
     * Camera serial from the latest onNewIntent; onCreate does not read it, so it stays null until
     * a second intent arrives.
     */
    String intentSn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_host_layout);
        AndroidBottomSoftBar.assistActivity(this.findViewById(android.R.id.content), this);
        // initView must run first, because it creates mTabHost, which setTab below uses.
        initView();

        Intent intent = getIntent();
        // A missing extra gives 0, the first tab.
        int pos = intent.getIntExtra("event", 0);

        // Only setUserInfo posts to this handler, and setUserInfo is reached from onResume, so the
        // handler exists before any message is sent.
        handler = new HomeHandler(this);

        AppLog.log("跳转 event----->" + pos);
        setTab(pos);

        XMActivityManager.getInstance().addActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTabChanged(String s) {

        AppLog.log("TabChanged---->" + s);

        // Opening the events tab clears the stored badge flag, which updateTab reads right after,
        // so the badge hides; opening explore clears its announcement flag and the gift icon.
        if (s.equals(getString(R.string.tab_events))) {
            MMKVUtils.getNewEventNumInstant().encode("tab_badge", false);
        } else if (s.equals(getString(R.string.tab_explore))) {
            MMKVUtils.getUserInstant().putBoolean("AnnounceMessage_explore_enable", false);
            isGift = false;
        }

        updateTab();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so later getIntent calls, including the next line,
        // see this one.
        setIntent(intent);
        Intent resultIntent = getIntent();
        int pos = resultIntent.getIntExtra("event", 0);
        // Null when the sender put no serial; fragments read it through getIntentSn.
        intentSn = resultIntent.getStringExtra("camera_sn");
        AppLog.log(" 跳转 event----->" + pos);
        setTab(pos);
    }

    public String getIntentSn() {
        return intentSn;
    }

    public void setTab(int pos) {
        AppLog.log("跳转----》" + pos);
        // TabHost ignores an index outside 0 to 3 or equal to the current tab, and otherwise calls
        // onTabChanged, which runs updateTab too; the call below also covers the unchanged case.
        mTabHost.setCurrentTab(pos);
        updateTab();
    }

    public void updateTab() {
        // Recomputed first so both branches draw the current gift state; with isGift true, tab 3
        // shows the gift icon whether selected or not.
        mImageViewArray[3] = isGift ? R.drawable.icon_gift : R.drawable.tab_explore_selector;
        TabWidget tw = mTabHost.getTabWidget();
        // Child i of the widget is tab i, because initView added the indicators in array order.
        for (int i = 0; i < tw.getChildCount(); i++) {
            View view = tw.getChildAt(i);
            ImageView imageView = view.findViewById(R.id.imageview);
            if (i == mTabHost.getCurrentTab()) {
                ((TextView) view.findViewById(R.id.textview)).setTextColor(Color.parseColor("#2CCAB1"));
                // The icons are selector drawables, so one resource serves both states; only the
                // text color is set by hand.
                imageView.setImageResource(mImageViewArray[i]);

                // The badge is refreshed only while tab 1 is current: -1 shows a marker without a
                // count and 0 hides it. After onTabChanged has handled this tab the flag is false,
                // so the badge hides.
                if (i == 1) {
                    boolean tab_badge = MMKVUtils.getNewEventNumInstant().getBoolean("tab_badge", false);
                    if (tab_badge) {
                        mBadgeView.setBadgeNumber(-1);
                    } else {
                        mBadgeView.setBadgeNumber(0);
                    }
                }
            } else {
                ((TextView) view.findViewById(R.id.textview)).setTextColor(Color.parseColor("#999999"));
                imageView.setImageResource(mImageViewArray[i]);
            }
        }
    }

    /**
     * Shows or hides the layout that holds the select, delete and all-read views.
     */
    public void setRelativeLayoutVisibility(int visibility) {
        relativeLayout.setVisibility(visibility);
    }

    public void setTabHostVisibility(int visibility) {
        // the tab host also holds the tabs' content: only its tab bar is hidden
        mTabHost.getTabWidget().setVisibility(visibility);
    }

    public TextView getAllReadTv() {
        return allReadTv;
    }

    public TextView getDeleteTv() {
        return deleteTv;
    }

    public TextView getSelectTv() {
        return selectTv;
    }

    private LinearLayout right;

    private void initView() {
        right = findViewById(R.id.a_home_right);
        layoutInflater = LayoutInflater.from(this);
        navigationView = findViewById(R.id.nav_view);
        drawerLayout = findViewById(R.id.activity_na);

        avatarIcon = findViewById(R.id.user_menu_user_image);
        niceNameTv = findViewById(R.id.user_menu_user_name);
        emailTv = findViewById(R.id.user_menu_user_email);


        avatarIcon.isCircle(true);

        // Menu bar.
        menuTitleBar = navigationView.findViewById(R.id.user_menu_title_bar);

        // Tabs.
        mTabHost = findViewById(R.id.home_tab_host);
        selectTv = findViewById(R.id.home_tab_select_num);
        deleteTv = findViewById(R.id.home_tab_select_delete);
        allReadTv = findViewById(R.id.home_tab_all_read);
        relativeLayout = findViewById(R.id.home_tab_delete);

        // Add tabs.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.home_tab_frame_layout);
        // The count comes from fragmentArray, so the icon and label arrays need at least as many
        // entries.
        int count = fragmentArray.length;

        for (int i = 0; i < count; i++) {
            // The tag is the localized label, which onTabChanged compares with getString results.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(getString(mTextviewArray[i])).setIndicator(getTabItemView(i));
            Bundle bundle = new Bundle();

            // Only the third tab gets an argument, "intent" set to 0; the other tabs receive an
            // empty bundle.
            if (i == 2) {
                bundle.putInt("intent", 0);
            }

            mTabHost.addTab(tabSpec, fragmentArray[i], bundle);
        }

        mTabHost.setOnTabChangedListener(this);

        // Menu width: full screen width.
        ViewGroup.LayoutParams layoutParams = navigationView.getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Multiplying by 2 and then dividing by 2 leaves the width unchanged: 1080 px gives 2160
        // and then 1080.
        layoutParams.width = metrics.widthPixels * 2 / 2;
        navigationView.setLayoutParams(layoutParams);

        // Set listener.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Only the title bar's left button is handled, and it only closes the drawer; other
        // actions fall through.
        menuTitleBar.setListener((view, action, extra) -> {
            switch (action) {
                case CommonTitleBar.ACTION_LEFT_BUTTON:
                    if (drawerLayout.isDrawerOpen(navigationView)) {
                        drawerLayout.closeDrawer(navigationView);
                    }
                    break;
            }
        });

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A versionCode above 99999 reaches the integer division by zero below. The
            // ArithmeticException is not a NameNotFoundException, so it escapes this catch and
            // aborts onCreate.
            if (info.versionCode > 99999) {
                AppLog.log("版本号为数超出，请检查 versionCode 是否正确了，或者动态修改版本号");

                // Deliberately crash on an invalid versionCode.
                int zero = 0;
                int crash = 1 / zero;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //请求通知权限, 10秒后弹框
        menuTitleBar.postDelayed(this::requestNotify, 10 * 1000L);
    }

    /**
     * Runs 10 s after initView through postDelayed on the title bar. Only Android 13 and later
     * have the runtime notification permission, so older versions skip everything. At most three
     * tries are counted in SPUtils, and the count rises even when permission is already granted: a
     * stored 2 may prompt and becomes 3, after which calls do nothing.
     */
    private void requestNotify() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                int request_notify_count = SPUtils.getInstance().getInt("request_notify_count", 0);
                if (request_notify_count < 3) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
                    }
                    SPUtils.getInstance().put("request_notify_count", ++request_notify_count);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles bus events on the main thread while registered. Only type "new_event" counts: it
     * turns a hidden badge (0) into the -1 marker, leaves an existing marker alone and does not
     * store the flag. The next updateTab on tab 1 then reads the stored flag again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newEventMessage(ABusBase bus) {
        switch (bus.getType()) {
            case "new_event":
                // Null until getTabItemView has built tab 1.
                if (mBadgeView != null) {
                    if (mBadgeView.getBadgeNumber() == 0) {
                        mBadgeView.setBadgeNumber(-1);
                    }
                }
                break;
        }
    }

    public FragmentTabHost getTabHost() {
        return mTabHost;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closes the drawer only when a menu screen was opened, so coming back shows the tabs
        // rather than the menu.
        if (openActivity) {
            drawerLayout.closeDrawer(navigationView);
        }

        // Registering here and unregistering in onResume means bus events arrive only while the
        // activity is stopped, while another screen is in front. The isRegistered check avoids a
        // second register call, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openActivity = false;

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Refreshes the profile on every resume, including the first one after onCreate.
        getUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters in case the last onStop left the subscription active.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        XMActivityManager.getInstance().finishActivityAllFilter();
    }

// *********************************************************************************************************************
// *********************************************************************************************************************
//    User menu
// *********************************************************************************************************************
// *********************************************************************************************************************

    public void onUserMenuInfo(View view) {
        // Each menu entry starts its screen and sets openActivity so that onStop closes the
        // drawer. The public void (View) signature is the form that layout onClick attributes
        // require.
        Intent menuIntent = new Intent(HomeTabHostActivity.this, AccountSettingActivity.class);
        startActivity(menuIntent);
        openActivity = true;
    }

    public void onUserMenuDevices(View view) {
        Intent menuIntent = new Intent(HomeTabHostActivity.this, MyDevicesActivity.class);
        startActivity(menuIntent);
        openActivity = true;
    }

    public void onUserMenuGuests(View view) {
        Intent menuIntent = new Intent(HomeTabHostActivity.this, FamilyAndGuestsActivity.class);
        startActivity(menuIntent);
        openActivity = true;
    }

    public void onUserMenuSetting(View view) {
        Intent menuIntent = new Intent(HomeTabHostActivity.this, AppSettingActivity.class);
        startActivity(menuIntent);
        openActivity = true;
    }

    public void onUserMenuHelp(View view) {
        Intent menuIntent = new Intent(HomeTabHostActivity.this, HelpActivity.class);
        startActivity(menuIntent);
        openActivity = true;
    }

    public void onUserMenuAbout(View view) {
        Intent menuIntent = new Intent(HomeTabHostActivity.this, AboutActivity.class);
        startActivity(menuIntent);
        openActivity = true;
    }

    /**
     * Toggles the drawer; nothing in this file calls it.
     */
    public void clickMenu() {
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView);
        } else {
            drawerLayout.openDrawer(navigationView);
        }
    }

    /**
     * Badge on the events tab icon, created once in getTabItemView and updated by updateTab and
     * newEventMessage.
     */
    QBadgeView mBadgeView;

    private View getTabItemView(int index) {
        // Inflated without a parent, because the tab host attaches it as the tab indicator.
        View view = layoutInflater.inflate(R.layout.fragment_tab_item_view, null);

        ImageView imageView = view.findViewById(R.id.imageview);
        TextView textView = view.findViewById(R.id.textview);

        if (index == 1) {
            if (mBadgeView == null) {
                mBadgeView = new QBadgeView(this);
            }
            // The badge follows the icon of tab 1 only.
            mBadgeView.bindTarget(imageView);

            boolean tab_badge = MMKVUtils.getNewEventNumInstant().getBoolean("tab_badge", false);
            if (tab_badge) {
                mBadgeView.setBadgeNumber(-1);
            } else {
                mBadgeView.setBadgeNumber(0);
            }

        }
        // Tab 0 starts in the selected color because a new tab host shows its first tab; setTab in
        // onCreate then repaints for the chosen tab.
        if (index == 0) {
            imageView.setImageResource(mImageViewArray[index]);
            textView.setText(mTextviewArray[index]);
            textView.setTextColor(Color.parseColor("#2CCAB1"));
        } else {
            imageView.setImageResource(mImageViewArray[index]);
            textView.setText(mTextviewArray[index]);
            textView.setTextColor(Color.parseColor("#999999"));
        }

        return view;
    }

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows it.
     */
    private long mExitTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning here without calling super means the press only closes the drawer and the
            // activity stays.
            if (drawerLayout.isDrawerOpen(navigationView)) {
                drawerLayout.closeDrawer(navigationView);
                return false;
            } else {
                if (dispatchFragmentBackEvent()) {
                    return false;
                }

                // Exit needs two presses within 2000 ms. A press at 10000 ms sets mExitTime; at
                // 11500 the gap is 1500, so finish runs; at 12500 the gap of 2500 shows the toast
                // again instead.
                if ((System.currentTimeMillis() - mExitTime) > 2000) {
                    Toast.makeText(HomeTabHostActivity.this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
                    mExitTime = System.currentTimeMillis();
                } else {
                    finish();
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only ExploreFragment takes part: the first one that is added with its menu visible decides
     * through its own onBackPressed, and true stops the activity's back handling. In every other
     * case it returns false.
     */
    private boolean dispatchFragmentBackEvent() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                AppLog.log("fragment = " + fragment);
                if (fragment instanceof ExploreFragment) {
                    AppLog.log("isAdded = " + fragment.isAdded() + ", isMenuVisible = " + fragment.isMenuVisible() + ", isHidden" + "" + fragment.isHidden() + ", isVisible = " + fragment.isVisible());
                    if (fragment.isAdded() && fragment.isMenuVisible()) {
                        return ((ExploreFragment) fragment).onBackPressed();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the stored profile and sets the crash reporter's user id. It writes the id and name
     * into the drawer on the UI thread, because it is also called from network callbacks, then
     * makes sure the avatar file exists and asks HomeHandler to show it.
     */
    public void setUserInfo() {

        UserInfo userInfo = DBUtils.getInstance().getUserInfo();

        if (userInfo != null && !TextUtils.isEmpty(userInfo.getUserId())) {
            FirebaseCrashlytics.getInstance().setUserId(userInfo.getUserId());
        }

        //runOnUiThread中update UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The user id is shown in the email field.
                if (userInfo.getUserId() != null) {
                    emailTv.setText(userInfo.getUserId());
                }
                if (userInfo.getUserName() != null) {
                    niceNameTv.setText(userInfo.getUserName());
                }
            }
        });

        // With avatar time 0, no avatar is fetched or loaded.
        if (userInfo.getAvatarTime() == 0) return;

        // The avatar time names the cached file, so time 1700 gives "1700.jpg" in the temp folder.
        // A changed time forces a new download, while an unchanged time reuses the file.
        filePath = FileUtils.getTempImagePath(getApplicationContext()) + "/" + userInfo.getAvatarTime() + ".jpg";
        boolean fileExists = new File(filePath).exists();

        if (!fileExists) {
            XMAccountController.getUserAvatarUrl(new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String response) {
                    if (result.isResult()) {
                        AppLog.log(response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject payload = jsonObject.getJSONObject("payload");
                            String avatar_url = payload.getString("avatar_url");
                            // Only a value starting with "http" is downloaded; anything else ends
                            // here without a message.
                            if (avatar_url != null && avatar_url.startsWith("http")) {

                                //网络访问下载图片
                                XMAccountController.downUserAvatar(avatar_url, filePath, new OkHttpUtil.NetCall() {
                                    @Override
                                    public void success(Result result, Call call, String response) {
                                        // 301 is the only message HomeHandler acts on; it loads
                                        // filePath into the avatar view.
                                        handler.sendEmptyMessage(301);
                                    }

                                    @Override
                                    public void failed(Call call, IOException e) {

                                    }

                                    @Override
                                    public void error(HttpErrorInfo httpError) {

                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void failed(Call call, IOException e) {

                }

                @Override
                public void error(HttpErrorInfo httpError) {
                    // The network error is shown only when the error reports no network; other
                    // errors are dropped.
                    if (httpError != null && !httpError.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(HomeTabHostActivity.this, menuTitleBar, getString(R.string.network_loading_error_string));
                    }
                }
            });

        } else {
            AppLog.log("存在---->头像");
            handler.sendEmptyMessage(301);
        }
    }

    /**
     * Returns the number in the first column of the CountryCodes entry whose second column equals
     * the country: with entry "44,GB" and country "GB" it returns 44. With no match the empty
     * string fails Integer.valueOf and 1 is returned. An entry without a comma throws before the
     * try.
     */
    public int getCountryZipCode(String country) {
        String defaultCountryCode = "";
        String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
        for (String entry : countryCodes) {
            String[] parts = entry.split(",");
            if (parts[1].trim().equals(country.trim())) {
                defaultCountryCode = parts[0];
                break;
            }
        }
        try {
            int code = Integer.valueOf(defaultCountryCode);
            return code;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Makes sure a server base URL exists before asking for the profile. If none is set, it
     * resolves the host from the country's number and stores host plus "/v1/app", then requests
     * the profile. Both paths save a successful response through DBUtils and call setUserInfo.
     */
    private void getUserInfo() {
        if (TextUtils.isEmpty(XMAccountController.getURL())) {
            String country = Locale.getDefault().getCountry();
            XMAccountController.getServerUrl(getCountryZipCode(country), new OkHttpUtil.NetCall() {

                @Override
                public void failed(Call call, IOException e) {

                }

                @Override
                public void success(Result result, Call call, String response) {
                    try {
                        // If the JSON lacks payload.host, the URL stays unset but the profile
                        // request below still runs.
                        XMAccountController.setURL(new JSONObject(response).getJSONObject("payload").getString("host") + "/v1/app");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    XMAccountController.getUserInfo(new OkHttpUtil.NetCall() {
                        @Override
                        public void success(Result result, Call call, String response) {
                            if (result.isResult()) {
                                DBUtils.getInstance().saveUserInfo(response);
                                setUserInfo();
                            }
                        }

                        @Override
                        public void failed(Call call, IOException e) {
                            // Here the error message depends on a fresh network check rather than
                            // on the error object.
                            if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                                SnackBarUtils.topErrorMessage(HomeTabHostActivity.this, menuTitleBar, getString(R.string.network_loading_error_string));
                            }
                        }

                        @Override
                        public void error(HttpErrorInfo httpError) {
                            if (httpError != null && !httpError.isNetworkAvailable()) {
                                SnackBarUtils.topErrorMessage(HomeTabHostActivity.this, menuTitleBar, getString(R.string.network_loading_error_string));
                            }
                        }
                    });
                }

                @Override
                public void error(HttpErrorInfo httpError) {

                }
            });
        } else {
            // With a known URL, failures and errors are ignored.
            XMAccountController.getUserInfo(new OkHttpUtil.NetCall() {

                @Override
                public void success(Result result, Call call, String response) {
                    if (result.isResult()) {
                        DBUtils.getInstance().saveUserInfo(response);
                        setUserInfo();
                    }
                }

                @Override
                public void failed(Call call, IOException e) {

                }

                @Override
                public void error(HttpErrorInfo httpError) {

                }
            });
        }
    }

    /**
     * Non-static, so it can read filePath and avatarIcon; the activity is held weakly and used as
     * Glide's context, and messages are dropped once it is gone.
     */
    class HomeHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        HomeHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 301:
                        try {
                            // Any exception from the load is logged and the avatar view is left as
                            // it was.
                            Glide.with(activity)
                                    .load(Uri.fromFile(new File(filePath)))
                                    .into(avatarIcon);
                        } catch (Exception e) {
                            AppLog.log(e.toString());
                        }
                        break;
                }
            }
        }
    }
}
