/*
 * Shows one share recipient's settings and lets the user change which devices are shared with them
 * or delete the share. initView reads the RespShareInfo passed under the intent extra
 * "share_info". It fills a header with the recipient and a footer with the permission level, then
 * hands the same info to ShareGuestAdapter. Edit mode is tracked only by whether footerLL holds
 * the edit footer: the title bar's right text adds or removes that footer and switches the
 * adapter's state to match. The footer's delete and save buttons each show LoadingDialog, call
 * XMAccountController and close the screen once the server reports success.
 */
package com.xm.adorcam.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.adapter.ShareGuestAdapter;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.resp.share.RespShareDeviceInfo;
import com.xm.adorcam.entity.resp.share.RespShareInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;
import com.xm.adorcam.views.NiceImageView;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享界面
 */
public class GuestsSettingActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private SwipeRecyclerView recyclerView;
    private LinearLayout footerLL;
    private TextView permissionDesTV, permissionTV, powerTV;
    private NiceImageView icon;
    /**
     * Built at the end of initView from the same info; it holds the per-device selections that the
     * save button reads back.
     */
    ShareGuestAdapter adapter;
    RespShareInfo info;
    /**
     * UUID of the share, taken from info; the delete request identifies the share by this value
     * alone.
     */
    private long shareUUid;
    /**
     * True only when share_level is 2, set in initView together with the admin texts.
     */
    boolean isAdmin = false;

    @Override
    protected int initLayout() {
        return R.layout.activity_guests_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        titleBar = findViewById(R.id.a_guests_setting_title_bar);
        recyclerView = findViewById(R.id.a_guests_setting_recycler_view);
        footerLL = findViewById(R.id.a_guests_setting_footer_ll);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        // 设置监听
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                } else if (action == CommonTitleBar.ACTION_RIGHT_TEXT) {
                    // A child in footerLL means edit mode is on, so this click leaves it: it
                    // clears the footer, turns off the adapter's edit state and restores the Edit
                    // label. Otherwise it enters edit mode and labels the button Cancel.
                    if (footerLL.getChildCount() > 0) {
                        footerLL.removeAllViews();
                        adapter.setState(false);
                        adapter.notifyDataSetChanged();
                        titleBar.getRightTextView().setText(getString(R.string.dialog_edit));
                    } else {
                        showFooterView();
                        adapter.setState(true);
                        adapter.notifyDataSetChanged();
                        titleBar.getRightTextView().setText(getString(R.string.dialog_cancel));
                    }
                }
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        final View footerView = getLayoutInflater().inflate(R.layout.item_guests_footer, recyclerView, false);
        footerView.findViewById(R.id.a_guests_setting_permission_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // info is used right away, for the UUID and every view below, so the activity must be
        // started with the "share_info" extra.
        info = (RespShareInfo) getIntent().getSerializableExtra("share_info");
        shareUUid = info.getUuid();
        View headView = getLayoutInflater().inflate(R.layout.item_family_name, recyclerView, false);
        icon = headView.findViewById(R.id.a_guests_user_icon);
        icon.isCircle(true);
        TextView userEmail = headView.findViewById(R.id.a_guests_user_email);
        userEmail.setText(info.getTo_user());
        // Header and footer sit around the adapter's rows inside the SwipeRecyclerView.
        recyclerView.addHeaderView(headView);
        recyclerView.addFooterView(footerView);
        permissionTV = footerView.findViewById(R.id.a_guests_setting_permission_tv);
        permissionDesTV = footerView.findViewById(R.id.a_guests_setting_permission_des);
        powerTV = footerView.findViewById(R.id.a_guests_setting_permission);
        // Level 2 shows the admin role and description; any other level falls to the guest texts.
        if (info.getShare_level() == 2) {
            isAdmin = true;
            powerTV.setText(getString(R.string.account_guests_setting_admin));
            permissionDesTV.setText(getString(R.string.account_guests_setting_admin_des));
        } else {
            isAdmin = false;
            powerTV.setText(getString(R.string.account_guests_setting_guests));
            permissionDesTV.setText(getString(R.string.account_guests_setting_guests_access_to_devices));
        }
        AppLog.log("info.getShare_state()-->" + info.getShare_state());
        // Share state 1 opens the edit footer at once and hides the Edit/Cancel toggle, so the
        // screen stays in that mode. showFooterView also hides the save button for this state,
        // which leaves only delete.
        if (info.getShare_state() == 1) {
            titleBar.getRightTextView().setVisibility(View.GONE);
            showFooterView();
        }
        // showFooterView above only registers listeners, and they touch adapter only when clicked,
        // so creating the adapter after it still works.
        adapter = new ShareGuestAdapter(GuestsSettingActivity.this, info);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Inflates and attaches the edit footer; each call adds another one, and the toggle calls it
     * only when footerLL is empty, which keeps a single footer.
     */
    private void showFooterView() {
        final View view = getLayoutInflater().inflate(R.layout.item_footer_guests_edit, footerLL, false);
        if (info.getShare_state() == 1) {
            view.findViewById(R.id.a_footer_guests_save_bt).setVisibility(View.GONE);
        }
        view.findViewById(R.id.a_footer_guests_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.log("删除---->");

                // The confirmation text is built by replacing the literal word "email" in the
                // string resource with the recipient from getTo_user.
                IosDialog.showNegativeAndPositive(
                        getString(R.string.dialog_delete_share_message).replace("email", info.getTo_user()),
                        getString(R.string.dialog_confirm),
                        getString(R.string.dialog_cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //确认
                                LoadingDialog.showDialog(GuestsSettingActivity.this);
                                XMAccountController.deleteShareUuid(shareUUid, new OkHttpUtil.NetCall() {
                                    @Override
                                    public void success(Result result, Call call, String returnStr) {
                                        AppLog.log(returnStr);
                                        // Only a success result closes the screen; the loading
                                        // dialog is dismissed in either case.
                                        if (result.isResult()) {
                                            finish();
                                        }
                                        LoadingDialog.dismissDialog();
                                    }

                                    @Override
                                    public void failed(Call call, IOException e) {
                                        LoadingDialog.dismissDialog();
                                    }

                                    @Override
                                    public void error(HttpErrorInfo info) {
                                        // Only a network-unavailable error is reported, as a snack
                                        // bar under the title bar.
                                        if (info != null) {
                                            if (!info.isNetworkAvailable()) {
                                                SnackBarUtils.topErrorMessage(GuestsSettingActivity.this, titleBar, getString(R.string.network_loading_error_string));
                                            }
                                        }
                                    }
                                });
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //取消
                            }
                        }).show(getSupportFragmentManager());

            }
        });
        view.findViewById(R.id.a_footer_guests_save_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.log("保存---->");
                // Reads the adapter's share info rather than the field, so the checkbox choices
                // made in the list are what gets sent; this local hides the field inside the
                // handler.
                RespShareInfo info = adapter.getShareInfo();
                List<RespShareDeviceInfo> infoList = info.getDevice_list();
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray();
                try {
                    json.put("to_user", info.getTo_user());
                    json.put("share_level", info.getShare_level());
                    // Walks the list backwards, so the request order is reversed: devices [A
                    // selected, B not, C selected] give device_list [C, A].
                    for (int i = infoList.size() - 1; i >= 0; i--) {
                        if (infoList.get(i).isSelectBox()) {
                            JSONObject object = new JSONObject();
                            object.put("device_did", infoList.get(i).getDevice_did());
                            object.put("device_sn", infoList.get(i).getDevice_sn());
                            object.put("device_type", infoList.get(i).getDevice_type());
                            array.put(object);
                        } else {
                            AppLog.log(infoList.get(i).getDevice_name());
                        }
                    }

                    json.put("device_list", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // When no device is selected, no request is sent and only a log line records it,
                // so a share never loses its last device through this button.
                if (array.length() <= 0) {
                    AppLog.log("最少保留一个");
                } else {
                    AppLog.log("修改后数据---->" + json.toString());
                    LoadingDialog.showDialog(GuestsSettingActivity.this);
                    // The body carries to_user, share_level and, for each selected device, its
                    // did, sn and type.
                    XMAccountController.editeShareDevice(json.toString(), new OkHttpUtil.NetCall() {
                        @Override
                        public void success(Result result, Call call, String returnStr) {
                            LoadingDialog.dismissDialog();
                            if (result.isResult()) {
                                RespShareInfo info = adapter.getShareInfo();
                                List<RespShareDeviceInfo> infoList = info.getDevice_list();

                                // Marks each device that was sent as added in the adapter's data,
                                // so a redraw shows the saved state.
                                for (int i = infoList.size() - 1; i >= 0; i--) {
                                    if (infoList.get(i).isSelectBox())
                                        infoList.get(i).setAdded(true);
                                }
                                // The view changes are posted through runOnUiThread from the
                                // network callback: the screen leaves edit mode, shows a success
                                // toast and closes.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        footerLL.removeAllViews();
                                        adapter.setState(false);
                                        adapter.notifyDataSetChanged();
                                        titleBar.getRightTextView().setText(getString(R.string.dialog_edit));
                                        Toast.makeText(GuestsSettingActivity.this, getString(R.string.dialog_guide_wifi_config_success), Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            }
                            AppLog.log(returnStr);
                        }

                        @Override
                        public void failed(Call call, IOException e) {
                            LoadingDialog.dismissDialog();
                            AppLog.log(e.toString());
                        }

                        @Override
                        public void error(HttpErrorInfo info) {
                            LoadingDialog.dismissDialog();
                            if (info != null) {
                                if (!info.isNetworkAvailable()) {
                                    SnackBarUtils.topErrorMessage(GuestsSettingActivity.this, titleBar, getString(R.string.network_loading_error_string));
                                }
                            }
                        }
                    });
                }

            }
        });
        // The footer was inflated without attaching so its listeners could be set first; it is
        // added to footerLL here.
        footerLL.addView(view);
    }
}
