/*
 * Shows a device's MAC and serial number taken from the launching intent, then asks the server for
 * that serial's per-component firmware versions. onCreate runs initView before initData, so the
 * views exist before any reply arrives. A successful reply is saved through DBUtils, then the
 * version rows are rebuilt on the UI thread and the update step runs only when the camera status
 * is 0. The pending Call is kept in a field so onDestroy can cancel it.
 */
package com.xm.adorcam.activity.camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mylhyl.circledialog.BaseCircleDialog;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.TinkleBean;
import com.xm.adorcam.entity.resp.RespDevVerInfo;
import com.xm.adorcam.entity.resp.RespOTAInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.DateUtlis;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import okhttp3.Call;

public class DingDongInfoActivity extends BaseActivity {

    private CommonTitleBar mTitleBar;
    private TextView mTvSn;
    private TextView mTvMac;
    /**
     * Read from the Serializable extra under key "intent"; when it is null the text fields stay
     * blank and no request is sent.
     */
    private TinkleBean mTinkleBean;
    /**
     * The latest version request, cancelled in onDestroy so its reply is not handled after the
     * screen is gone.
     */
    private Call call;
    private LinearLayout mLayoutMore;
    BaseCircleDialog dialog;

    @Override
    protected int initLayout() {
        return R.layout.activity_dingdong_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        initData();
    }

    private void initView() {
        mTitleBar = findViewById(R.id.title_bar);
        mTvSn = findViewById(R.id.tv_sn);
        mTvMac = findViewById(R.id.tv_mac);
        mLayoutMore = findViewById(R.id.layout_more);
        // Stays hidden until a successful reply, when showMoreInfo makes it visible.
        mLayoutMore.setVisibility(View.GONE);
        mTitleBar.getLeftImageButton().setOnClickListener(v -> onBackPressed());
        mTitleBar.getCenterTextView().setText(R.string.gateway_setting_device_info);
    }

    private void initData() {
        mTinkleBean = (TinkleBean) getIntent().getSerializableExtra("intent");
        if (mTinkleBean != null) {
            mTvMac.setText(mTinkleBean.getTinkle_mac());
            mTvSn.setText(mTinkleBean.getTinkle_sn());
            // Passing true covers the screen with the loading dialog for this first load.
            getDeviceVersion(mTinkleBean.getTinkle_sn(), true);
        }
    }

    /**
     * Written by showMoreInfo, which sets it true unless a listed component reports it is not the
     * latest, and read right after that in the success callback.
     */
    boolean allLatest;
    private void getDeviceVersion(final String sn, boolean showDialog) {
        if (showDialog) {
            LoadingDialog.showDialog(this);
        }
        call = XMAccountController.getCameraSnVersionInfo(sn, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String info) {
                AppLog.log(info);
                LoadingDialog.dismissDialog();
                // When the result flag is false, the server message is shown and nothing is saved
                // or displayed.
                if (!result.isResult()) {
                    SnackBarUtils.topErrorMessage(DingDongInfoActivity.this, mTitleBar, result.getMsg());
                    return;
                }
                // Persists the raw reply for this serial and returns it parsed; it is final so the
                // posted lambda can read it.
                final RespOTAInfo ret = DBUtils.saveDeviceVersion(sn, info);
                // post runs the view work on the title bar's thread, which is the UI thread.
                mTitleBar.post(() -> {
                    // This must come before showUpdate, because it recomputes allLatest. Update
                    // handling only happens when camera status is 0.
                    showMoreInfo(ret.getOta_list());
                    if (ret.getCamera_status() == 0) {
                        showUpdate(allLatest);
                    }
                });
                // Logs the camera status after the UI work has been queued, not after it has run.
                AppLog.log("升级状态--->" + ret.getCamera_status());
            }

            @Override
            public void failed(Call call, IOException e) {
                // An I/O failure only closes the dialog; no message is shown.
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo error) {
                LoadingDialog.dismissDialog();
                // Other HTTP errors show nothing while the network is reachable.
                if (!error.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(DingDongInfoActivity.this, mTitleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * Rebuilds the rows from scratch, so calling it again does not duplicate them. A null or empty
     * list leaves the section visible with no rows and allLatest true.
     */
    private void showMoreInfo(List<RespDevVerInfo> list) {
        mLayoutMore.removeAllViews();
        mLayoutMore.setVisibility(View.VISIBLE);
        allLatest = true;
        if (list != null) {

            for (RespDevVerInfo info : list) {
                // Inflated without a parent, so the item's root layout attributes are dropped and
                // the row gets the container's default layout params in addView.
                View view = LayoutInflater.from(this).inflate(R.layout.item_version_layout, null);
                TextView tv_name = view.findViewById(R.id.item_version_name);
                TextView tv_num = view.findViewById(R.id.item_version_num);
                TextView tv_date = view.findViewById(R.id.item_version_date);
                tv_name.setText(info.getOta_type());
                tv_num.setText(info.getVersion());
                try {
                    // Formats the build time with a two-digit year, then the day and a 24-hour
                    // time; on a ParseException the date keeps its layout text and the row is
                    // still added.
                    tv_date.setText(DateUtlis.longToString(info.getBuild_date(), "yy-MM-dd HH:mm:ss"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // A single outdated component is enough to make allLatest false for the whole
                // list.
                if (!info.isLatest()) {
                    allLatest = false;
                }
                mLayoutMore.addView(view);

            }

        }
    }

    private void showUpdate(boolean allLatest) {
    }

    @Override
    protected void onDestroy() {
        // call is null when initData found no bean, because no request was started.
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }
}
