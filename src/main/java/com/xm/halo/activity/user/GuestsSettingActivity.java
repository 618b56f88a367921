/*
 * Shows one share that was granted to another user, and lets the owner change which devices it
 * covers or delete it. The share arrives as a serialized RespShareInfo in the "share_info" intent
 * extra. initView reads it, shows the recipient's email in a header row and a permission text in a
 * footer row, and passes the same object to ShareGuestAdapter. The title bar's right button
 * toggles edit mode, and whether footerLL has children is what marks edit mode as on. Save sends
 * the adapter's checked devices as JSON through XMAccountController, delete sends the share uuid,
 * and both close the screen when the result is true.
 */
package com.xm.halo.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.shehuan.niv.NiceImageView;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.adapter.ShareGuestAdapter;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.entity.resp.share.RespShareDeviceInfo;
import com.xm.halo.entity.resp.share.RespShareInfo;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.views.LoadingDialog;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestsSettingActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private SwipeRecyclerView recyclerView;
    /**
     * Holds the delete/save bar while edit mode is on; the title bar listener reads its child
     * count as the edit-mode flag.
     */
    private LinearLayout footerLL;
    private NiceImageView icon;
    private TextView permissionTV;
    private TextView permissionDesTV;
    private TextView powerTV;
    /**
     * Created at the end of initView; it holds the per-device checkbox state that the save button
     * reads back.
     */
    ShareGuestAdapter adapter;
    /**
     * Set in initView from share_level: true only when the level is 2.
     */
    boolean isAdmin = false;
    /**
     * Uuid of the share, used as the key of the delete request.
     */
    private long shareUUid;
    RespShareInfo info;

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
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == 2) {
                     /*返回按钮*/
                    finish();
                } else if (action == 3) {
                     /*编辑按钮*/
                    if (footerLL.getChildCount() > 0) {
                        // footerLL has children, so edit mode is on: this branch removes the
                        // buttons, turns the adapter's edit state off and labels the right button
                        // Edit again.
                        footerLL.removeAllViews();
                        adapter.setState(false);
                        // A full refresh is needed so that every row redraws for the new edit
                        // state.
                        adapter.notifyDataSetChanged();
                        titleBar.getRightTextView().setText(getString(R.string.dialog_edit));
                    } else {
                        // Edit mode is off, so this branch adds the button bar, switches the rows
                        // to edit state and labels the right button Cancel.
                        showFooterView();
                        adapter.setState(true);
                        adapter.notifyDataSetChanged();
                        titleBar.getRightTextView().setText(getString(R.string.dialog_cancel));
                    }
                }
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        // Inflated with the list as parent only to get its layout params (attachToRoot false);
        // addFooterView adds it to the list below.
        View footerView = this.getLayoutInflater().inflate(R.layout.item_guests_footer, recyclerView, false);
        footerView.findViewById(R.id.a_guests_setting_permission_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The extra is required: without it info is null and the next line throws.
        info = (RespShareInfo) getIntent().getSerializableExtra("share_info");

        shareUUid = info.getUuid();

        // Header row with a circular avatar and the recipient's email.
        View shareToView = this.getLayoutInflater().inflate(R.layout.item_family_name, recyclerView, false);
        icon = shareToView.findViewById(R.id.a_guests_user_icon);
        icon.isCircle(true);
        TextView email = shareToView.findViewById(R.id.a_guests_user_email);
        email.setText(info.getTo_user());
        recyclerView.addHeaderView(shareToView);
        recyclerView.addFooterView(footerView);

        permissionTV = footerView.findViewById(R.id.a_guests_setting_permission_tv);
        permissionDesTV = footerView.findViewById(R.id.a_guests_setting_permission_des);
        powerTV = footerView.findViewById(R.id.a_guests_setting_permission);

        // Level 2 is shown as admin with its description; any other level is shown as guest with
        // the device-access description.
        if (info.getShare_level() == 2) {
            isAdmin = true;
            powerTV.setText(getString(R.string.account_guests_setting_admin));
            permissionDesTV.setText(getString(R.string.account_guests_setting_admin_des));
        } else {
            isAdmin = false;
            powerTV.setText(getString(R.string.account_guests_setting_guests));
            permissionDesTV.setText(getString(R.string.account_guests_setting_guests_access_to_devices));
        }
        LogPrint.print_s("info.getShare_state()-->" + info.getShare_state());
        // In share state 1 the edit button is hidden and the button bar is shown at once, so the
        // toggle is never used. showFooterView hides save in this state, which leaves only delete.
        if (info.getShare_state() == 1) {
            titleBar.getRightTextView().setVisibility(View.GONE);
            showFooterView();
        }

        // The adapter gets the same info object, so checkbox changes live on the model that save
        // later reads through getShareInfo.
        adapter = new ShareGuestAdapter(this, info);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Each call inflates a new delete/save bar into footerLL. Callers add it only when footerLL is
     * empty (title bar) or once at start (initView), so footerLL holds at most one bar.
     */
    private void showFooterView() {
        View footerView = this.getLayoutInflater().inflate(R.layout.item_footer_guests_edit, footerLL, false);
        if (info.getShare_state() == 1) {
            footerView.findViewById(R.id.a_footer_guests_save_bt).setVisibility(View.GONE);
        }
        footerView.findViewById(R.id.a_footer_guests_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogPrint.print_s("删除---->");
                // The string placeholder "email" in the confirm message is replaced by the
                // recipient's address.
                IosDialog.showNegativeAndPositive(getString(R.string.dialog_delete_share_message).replace("email", info.getTo_user()), getString(R.string.dialog_confirm),
                        getString(R.string.dialog_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //确定
                                LoadingDialog.showDialog(GuestsSettingActivity.this);
                                // Deletes the share by uuid. A true result closes the screen, and
                                // both success and failure dismiss the loading dialog.
                                XMAccountController.deleteShareUuid(shareUUid, new OkHttpUtil.NetCall() {

                                    @Override
                                    public void success(Result result, Call call, String addStr) {
                                        LogPrint.print_s(addStr);
                                        if (result.isResult()) {
                                            finish();
                                        }
                                        LoadingDialog.dismissDialog();
                                    }

                                    @Override
                                    public void failed(Call call, IOException exception) {
                                        LoadingDialog.dismissDialog();
                                    }

                                    @Override
                                    public void error(HttpErrorInfo errorInfo) {
                                        // Only a "network unavailable" error shows a message, a
                                        // snackbar anchored at the title bar; other errors show
                                        // nothing.
                                        if (errorInfo != null) {
                                            if (!errorInfo.isNetworkAvailable()) {
                                                SnackBarUtils.topErrorMessage(GuestsSettingActivity.this, titleBar, getString(R.string.network_loading_error_string));
                                            }
                                        }
                                    }
                                });
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).show(getSupportFragmentManager());
            }
        });

        /*
        保存
         */
        footerView.findViewById(R.id.a_footer_guests_save_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogPrint.print_s("保存---->");
                // Reads the share back from the adapter so the checkbox choices made in edit mode
                // are included.
                RespShareInfo shareInfo = adapter.getShareInfo();
                List<RespShareDeviceInfo> device_list = shareInfo.getDevice_list();
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                try {
                    jsonObject.put("to_user", shareInfo.getTo_user());
                    jsonObject.put("share_level", shareInfo.getShare_level());

                    // The loop runs from the end of the list, so checked devices are written in
                    // reverse order. For example, with A, B, C and only A and C checked,
                    // device_list becomes [C, A]. Unchecked devices are only logged.
                    for (int i = device_list.size() - 1; i >= 0; i--) {
                        if (device_list.get(i).isSelectBox()) {
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("device_did", device_list.get(i).getDevice_did());
                            jsonObject1.put("device_sn", device_list.get(i).getDevice_sn());
                            jsonObject1.put("device_type", device_list.get(i).getDevice_type());
                            jsonArray.put(jsonObject1);
                        } else {
                            LogPrint.print_s(device_list.get(i).getDevice_name());
                        }
                    }
                    jsonObject.put("device_list", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // At least one device must stay checked. With none checked, the save stops here
                // and sends no request.
                if (jsonArray.length() <= 0) {
                    LogPrint.print_s("最少保留一个");
                    return;
                }
                LogPrint.print_s("修改后数据---->" + jsonObject.toString());

                LoadingDialog.showDialog(GuestsSettingActivity.this);
                // The body has the form {to_user, share_level, device_list:[{device_did,
                // device_sn, device_type}]}.
                XMAccountController.editeShareDevice(jsonObject.toString(), new OkHttpUtil.NetCall() {
                    @Override
                    public void success(Result result, Call call, String addStr) {
                        LoadingDialog.dismissDialog();
                        if (result.isResult()) {
                            // On success, every checked device is marked as added in the adapter's
                            // model.
                            List<RespShareDeviceInfo> shareDeviceInfoList = adapter.getShareInfo().getDevice_list();
                            for (int i = shareDeviceInfoList.size() - 1; i >= 0; i--) {
                                if (shareDeviceInfoList.get(i).isSelectBox()) {
                                    shareDeviceInfoList.get(i).setAdded(true);
                                }
                            }
                            // The view changes are posted to the main thread, so they run there
                            // whichever thread delivers the callback.
                            GuestsSettingActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    footerLL.removeAllViews();
                                    adapter.setState(false);
                                    adapter.notifyDataSetChanged();
                                    titleBar.getRightTextView().setText(getString(R.string.dialog_edit));
                                    Toast.makeText(GuestsSettingActivity.this, getString(R.string.dialog_guide_wifi_config_success), Toast.LENGTH_SHORT).show();
                                    // After leaving edit mode and showing the toast, the screen
                                    // closes.
                                    finish();
                                }
                            });
                        }
                        LogPrint.print_s(addStr);
                    }

                    @Override
                    public void failed(Call call, IOException exception) {
                        LoadingDialog.dismissDialog();
                        LogPrint.print_s(exception.toString());
                    }

                    @Override
                    public void error(HttpErrorInfo errorInfo) {
                        LoadingDialog.dismissDialog();
                        if (errorInfo != null) {
                            if (!errorInfo.isNetworkAvailable()) {
                                SnackBarUtils.topErrorMessage(GuestsSettingActivity.this, titleBar, getString(R.string.network_loading_error_string));
                            }
                        }
                    }
                });
            }
        });

        footerLL.addView(footerView);
    }
}
