/*
 * Shows a list of events as swipeable full-width pages, one VideoPlayFragment per event, starting
 * at the page given by the "position" intent extra. The list is handed over through the static
 * setEventInfoList before launch, and initView takes a copy and clears it. The bottom buttons
 * forward to the fragment of the current page, found through the adapter's event id map. Deleted
 * event ids build up in mDeleteArray and are posted as one sticky EventBus message when the screen
 * closes through finishActivity. Orientation changes toggle fullscreen and hide or show the title
 * and function bars.
 */
package com.xm.adorcam.activity.view.play;

import android.Manifest;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.mylhyl.acp.AcpListener;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.entity.ItemEventInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class VideoPlayActivity extends BaseActivity {
    /**
     * Static handoff list: it must be filled with setEventInfoList before this activity is
     * created, because initView empties it after copying.
     */
    private static List<ItemEventInfo> gEventList = new ArrayList<>();
    
    private CommonTitleBar mTitleBar;
    private ConstraintLayout mFunctionBarCl;
    private ViewPager2 mViewPager2;
    
    private LinearLayout mDownloadLl;
    private LinearLayout mShareLl;
    private LinearLayout mDonateLl;
    private LinearLayout mDeleteLl;
    
    private VideoPlayPagerAdapter mPagerAdapter;
    
    private ConstraintLayout.LayoutParams mLandParams;
    private ConstraintLayout.LayoutParams mPortParams;
    
    /**
     * Ids of events deleted on this screen, in deletion order; sent as a JSON array string when
     * the screen closes.
     */
    private JSONArray mDeleteArray;
    
    /**
     * Replaces the handoff list's contents rather than appending, so only the latest list reaches
     * the next screen.
     */
    public static void setEventInfoList(List<ItemEventInfo> eventInfoList) {
        gEventList.clear();
        gEventList.addAll(eventInfoList);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.log("newConfig = " + newConfig.orientation);
        // Orientations other than landscape and portrait leave the layout as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showLandscape();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            showPortrait();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initView so finishActivity, which the title bar can call, always has an
        // array to read.
        mDeleteArray = new JSONArray();
        initView();
        // 10版本之下需要动态申请存储权限
        if (Build.VERSION.SDK_INT < 29) {
            PermissionsUtils.setPermission(this, new AcpListener() {
                @Override
                public void onGranted() {
                
                }
    
                @Override
                public void onDenied(List<String> permissions) {
    
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }
    
    private void initView() {
        final List<ItemEventInfo> eventList = new ArrayList<>(gEventList);
        // Clearing right after copying means a later launch without setEventInfoList starts with
        // an empty pager, not a stale list.
        gEventList.clear();
        // With no extra the pager opens on the first event.
        int position = getIntent().getIntExtra("position", 0);
        mTitleBar = findViewById(R.id.activity_video_play_title_bar);
        mFunctionBarCl = findViewById(R.id.activity_video_play_bar_cl);
        mViewPager2 = findViewById(R.id.activity_video_play_view_pager);
        mDownloadLl = findViewById(R.id.activity_video_play_download_ll);
        mShareLl = findViewById(R.id.activity_video_play_share_ll);
        mDonateLl = findViewById(R.id.activity_video_play_donate_ll);
        mDeleteLl = findViewById(R.id.activity_video_play_delete_ll);
        
        mTitleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finishActivity();
                }
            }
        });
        
        mPagerAdapter = new VideoPlayPagerAdapter(this, eventList);
        // OFFSCREEN_PAGE_LIMIT_DEFAULT keeps no explicit offscreen pages and leaves caching to the
        // underlying RecyclerView.
        mViewPager2.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);
        mViewPager2.setAdapter(mPagerAdapter);
        try {
            mViewPager2.setCurrentItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void showLandscape() {
        // 隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Built once and reused on later rotations; MATCH_CONSTRAINT with all four edges tied to
        // the parent makes the pager fill the layout.
        if (mLandParams == null) {
            mLandParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
            mLandParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            mLandParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            mLandParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            mLandParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        mViewPager2.setLayoutParams(mLandParams);
        mTitleBar.setVisibility(View.GONE);
        mFunctionBarCl.setVisibility(View.GONE);
    }
    
    private void showPortrait() {
        // 显示状态栏
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Same constraints as the landscape params; portrait differs only in the cleared
        // fullscreen flag and the visible bars.
        if (mPortParams == null) {
            mPortParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
            mPortParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            mPortParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            mPortParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            mPortParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        mViewPager2.setLayoutParams(mPortParams);
        mTitleBar.setVisibility(View.VISIBLE);
        mFunctionBarCl.setVisibility(View.VISIBLE);
    }
    
    public void onVideoPlayClick(View v) {
        VideoPlayFragment fragment;
        // Each of the four button ids looks up the fragment of the current page and calls its
        // matching action; if no fragment is found the click does nothing.
        switch (v.getId()) {
            case R.id.activity_video_play_download_ll:
                fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onDownloadLocal();
                    AppLog.log("fragment isVisible = " + fragment.isVisible + ", eventId = " + fragment.getEventItem().getEventId());
                }
                break;
            case R.id.activity_video_play_share_ll:
                fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onShare();
                    AppLog.log("fragment isVisible = " + fragment.isVisible + ", eventId = " + fragment.getEventItem().getEventId());
                }
                break;
            case R.id.activity_video_play_donate_ll:
                fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onDonate();
                    AppLog.log("fragment isVisible = " + fragment.isVisible + ", eventId = " + fragment.getEventItem().getEventId());
                }
                break;
            case R.id.activity_video_play_delete_ll:
                fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.onDeleteEvent();
                    AppLog.log("fragment isVisible = " + fragment.isVisible + ", eventId = " + fragment.getEventItem().getEventId());
                }
                break;
            default:
                break;
        }
    }
    
    private VideoPlayFragment getCurrentFragment() {
        VideoPlayFragment fragment;
        try {
            int position = mViewPager2.getCurrentItem();
            // Maps the pager position to its event id, then the id to the fragment stored by
            // createFragment; LongSparseArray.get gives null for an id not stored.
            long lastEventId =  mPagerAdapter.mEventList.get(position).getEventId();
            fragment = mPagerAdapter.mFragments.get(lastEventId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return fragment;
    }
    
    /**
     * 设置父视图滑动以及底部按钮是否可用
     * @param isEnable 是否可用
     */
    void setDownloadViewEnable(boolean isEnable) {
        AppLog.log("isEnable = " + isEnable);
        mViewPager2.setUserInputEnabled(isEnable);
        mDownloadLl.setEnabled(isEnable);
        mShareLl.setEnabled(isEnable);
        mDonateLl.setEnabled(isEnable);
        mDeleteLl.setEnabled(isEnable);
    }
    
    public void remove() {
        // The adapter returns true only when the event being deleted was the last one left, so the
        // screen closes instead of showing an empty pager.
        if (mPagerAdapter.remove()) {
            finishActivity();
        }
    }
    
    private void finishActivity() {
        // Nothing is posted when no event was deleted; postSticky keeps the message so a
        // subscriber that registers later still receives it.
        if (mDeleteArray != null && mDeleteArray.length() > 0) {
            // 通知已删除的事件
            EventBus.getDefault().postSticky(ABusBase.newInstance("event_device_delete", mDeleteArray.toString()));
        }
        finish();
    }
    
    @Override
    public void onBackPressed() {
        finishActivity();
    }
    
    @Override
    protected int initLayout() {
        return R.layout.activity_video_play_layout;
    }
    
    /**
     * An inner class so remove can read the pager's current page and add to the activity's
     * mDeleteArray.
     */
    public class VideoPlayPagerAdapter extends FragmentStateAdapter {
        private List<ItemEventInfo> mEventList = new ArrayList<>();
        /**
         * Filled on each createFragment and keyed by event id, so a page created again replaces
         * the earlier entry; two events sharing an id would share one entry.
         */
        private LongSparseArray<VideoPlayFragment> mFragments = new LongSparseArray<>();
        
        public VideoPlayPagerAdapter(@NonNull FragmentActivity fragmentActivity,List<ItemEventInfo> eventInfoList) {
            super(fragmentActivity);
            mEventList.addAll(eventInfoList);
        }
        
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            AppLog.log("position = " + position);
            ItemEventInfo eventInfo = mEventList.get(position);
            VideoPlayFragment fragment = new VideoPlayFragment();
            fragment.setEventItem(mEventList.get(position));
            fragment.setActivity(VideoPlayActivity.this);
            mFragments.put(mEventList.get(position).getEventId(),fragment);
            return fragment;
        }
        
        @Override
        public int getItemCount() {
            return mEventList.size();
        }
    
        /**
         * Event ids serve as stable item ids; together with containsItem this lets
         * FragmentStateAdapter drop the fragment of a removed event after notifyDataSetChanged.
         */
        @Override
        public long getItemId(int position) {
            return mEventList.get(position).getEventId();
        }
    
        @Override
        public boolean containsItem(long itemId) {
            // Linear scan over the current list, so an id stays valid only while its event is
            // still in mEventList.
            for (ItemEventInfo eventInfo : mEventList) {
                if (eventInfo.getEventId() == itemId) {
                    return true;
                }
            }
            return false;
        }
    
        public boolean remove() {
            // Example: with 3 events on page 1, that event's id is recorded, 2 events remain and
            // false is returned. With 1 event its id is recorded and true is returned.
            int position = mViewPager2.getCurrentItem();
            // A current page past the end of the list deletes nothing and keeps the screen open.
            if (position > mEventList.size() - 1) {
                return false;
            } else if (mEventList.size() <= 1) {
                // The last event is recorded but left in the list, since the caller closes the
                // screen on true.
                mDeleteArray.put(mEventList.get(position).getEventId());
                return true;
            } else {
                mDeleteArray.put(mEventList.get(position).getEventId());
                mEventList.remove(position);
            }
    
            // Rebinds the pager so the event that followed the removed one moves into the current
            // index and the removed page's fragment is released.
            notifyDataSetChanged();
            return false;
        }
    }
}
