/*
 * Shows the share list from a local cache and refreshes it from the server. getShareList asks
 * XMAccountController for the list and stores a successful result through DBUtils. On any
 * successful reply, even one whose result is false, the spinner stops and showShareList rebuilds
 * the view from the cache. On a failure or an error, only the spinner stops and, in some cases, a
 * snack bar appears. onCreate shows the cached list first, so the screen has content before a
 * reply arrives, and both pull-to-refresh and onResume start a new fetch.
 */
package com.xm.adorcam.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.adapter.ShareFamilyAdapter;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.resp.share.RespShareList;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;

import java.io.IOException;
import java.net.ConnectException;

import okhttp3.Call;

/**
 * 家人与访客: the people my devices are shared with. The list is fetched on every resume, cached
 * (cache_share_list) and shown by ShareFamilyAdapter, which reads that cache; a row opens
 * GuestsSettingActivity, and "invite" starts the share guide (AddGuideActivity, position 2).
 */
public class FamilyAndGuestsActivity extends BaseActivity {

    /**
     * Anchor view for the error snack bars.
     */
    private CommonTitleBar titleBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Shown when there is no cached list or its total is zero or below.
     */
    private TextView emptyTv;

    @Override
    protected int initLayout() {
        return R.layout.activity_family_and_guests;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar = findViewById(R.id.family_guests_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });
        emptyTv = findViewById(R.id.family_guests_empty_tv);
        recyclerView = findViewById(R.id.family_guests_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRefreshLayout = findViewById(R.id.family_guests_refresh_layout);
        // The spinner stays until one of the three getShareList callbacks clears it.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getShareList();
            }
        });
        // Fills the screen from the cache before any network reply arrives.
        showShareList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shares change in the invite guide and in GuestsSettingActivity, so the list is fetched
        // again whenever this screen comes back.
        getShareList();
    }

    public void onInvite(View view) {
        Intent intent = new Intent(this, AddGuideActivity.class);
        intent.putExtra("position", 2);
        startActivity(intent);
    }

    private void getShareList() {
        XMAccountController.getShareList(new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String responseString) {
                AppLog.log(responseString);
                // A false result leaves the previous cache in place, and the list below is still
                // redrawn from it.
                if (result.isResult()) {
                    DBUtils.getInstance().saveShareList(responseString);
                }
                // The NetCall callbacks touch views only inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                        showShareList();
                    }
                });
            }

            @Override
            public void failed(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                        // Only a connection failure shows a message; other IO errors only stop the
                        // spinner.
                        if (e instanceof ConnectException) {
                            SnackBarUtils.topErrorMessage(FamilyAndGuestsActivity.this, titleBar, getString(R.string.network_loading_error_string));
                        }
                    }
                });
            }

            @Override
            public void error(HttpErrorInfo info) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(false);
                        // An HTTP error is reported only when the device has no network.
                        if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(FamilyAndGuestsActivity.this, titleBar, getString(R.string.network_loading_error_string));
                        }
                    }
                });
            }
        });
    }

    /**
     * ShareFamilyAdapter takes the cached list when it is built, so a new one is set each time.
     */
    private void showShareList() {
        RespShareList shareList = DBUtils.getInstance().getShareList();
        // A null list or a total of zero or below counts as empty.
        boolean empty = shareList == null || shareList.getTotal() <= 0;
        emptyTv.setVisibility(empty ? View.VISIBLE : View.GONE);
        // A non-null list, even an empty one, gets a fresh adapter so old rows are replaced; a
        // null list leaves the current adapter as it is.
        if (shareList != null) {
            recyclerView.setAdapter(new ShareFamilyAdapter(this));
        }
    }
}
