/*
 * Renames either the account nickname or a camera; the intent's "index" extra picks the mode, 1
 * for camera and anything else (default 0) for nickname. Each mode fills the text field from the
 * intent or the stored device record, then installs its own title bar listener. Tapping the right
 * text submits the name, and an unchanged name simply closes the screen. A nickname success stores
 * the new name locally. A camera success updates the stored device record, posts a sticky bus
 * event, returns the new name with result code 202, and finishes.
 */
package com.xm.halo.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.BusUtils;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.optimus.edittextfield.EditTextField;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.views.LoadingDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;

public class ChangeNameActivity extends BaseActivity {

    private EditTextField nickNameET;
    private CommonTitleBar titleBar;
    private String oldName;
    /**
     * The restriction dialog while it is showing; reset to null on dismiss so repeated taps never
     * stack a second dialog.
     */
    private BaseCircleDialog dialog;
    /**
     * Mode selector from the "index" extra: 1 for camera rename, any other value for nickname.
     */
    private int index;
    private String saveText;
    private TextView cameraNameTV;
    /**
     * Stored record of the camera being renamed, loaded by serial number and saved back after a
     * successful rename.
     */
    private DeviceInfo mDeviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        index = getIntent().getIntExtra("index", 0);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initNickName() {
        oldName = getIntent().getStringExtra("name");
        String email_name = getIntent().getStringExtra("email_name");
        // Concatenating with "" turns a missing extra into the text "null" instead of passing null
        // to the field.
        nickNameET.setText("" + oldName);
        nickNameET.setHint("" + email_name);
        titleBar.getCenterTextView().setText(R.string.account_change_name_title);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                } else if (action == CommonTitleBar.ACTION_RIGHT_TEXT) {
                    // Compares untrimmed text, so adding only a trailing space still counts as a
                    // change and is submitted.
                    if (oldName.equals(nickNameET.getText().toString())) {
                        finish();
                        return;
                    }
                    LoadingDialog.showDialog(ChangeNameActivity.this);
                    // The untrimmed field text is sent and, on success, stored as the user name.
                    XMAccountController.changeUserInfo(nickNameET.getText().toString(), new OkHttpUtil.NetCall() {
                        @Override
                        public void success(Result result, Call call, String body) {
                            LogPrint.print_s(body);
                            // When the result is false the loading dialog closes and the screen
                            // stays open with no message.
                            if (result.isResult()) {
                                DBUtils.getInstance().setUserName(nickNameET.getText().toString());
                                finish();
                            }
                            LoadingDialog.dismissDialog();
                        }

                        @Override
                        public void failed(Call call, IOException e) {
                            LoadingDialog.dismissDialog();
                        }

                        @Override
                        public void error(HttpErrorInfo errorInfo) {
                            // A snackbar appears only when errorInfo reports no network; other
                            // errors show nothing.
                            if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                                SnackBarUtils.topErrorMessage(ChangeNameActivity.this, titleBar, getString(R.string.network_loading_error_string));
                            }
                        }
                    });
                }
            }
        });
    }

    private void initCameraName() {
        String sn = getIntent().getStringExtra("device_sn");
        // If no stored record matches the serial, the method returns before setting the title, the
        // text or a listener.
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        if (mDeviceInfo == null)
            return;
        titleBar.getCenterTextView().setText(R.string.account_change_name_title_camera);
        oldName = mDeviceInfo.getName();
        nickNameET.setText(oldName);
        nickNameET.setHint(oldName);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                } else if (action == CommonTitleBar.ACTION_RIGHT_TEXT) {
                    if (oldName.equals(nickNameET.getText().toString())) {
                        finish();
                        return;
                    }
                    String deviceName = nickNameET.getText().toString();
                    // Rejects empty names and names over 32 characters or over 32 UTF-8 bytes. For
                    // example, 11 characters of 3 bytes each make 33 bytes and are rejected, while
                    // 32 ASCII letters make exactly 32 bytes and pass.
                    if (deviceName.isEmpty() || deviceName.length() > 32 || deviceName.getBytes(StandardCharsets.UTF_8).length > 32) {
                        String title = getResources().getString(R.string.dialog_hint);
                        String message = getResources().getString(R.string.change_name_restrictions_str);
                        // Builds and shows the dialog only when none is already showing; the
                        // method then returns without sending.
                        if (dialog == null) {
                            dialog = IosDialog.showTitleAndMessage(title, message)
                                    .setPositive(getString(R.string.dialog_ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            // Clearing the reference on dismiss lets the next
                                            // invalid submit show the dialog again.
                                            dialog = null;
                                        }
                                    }).show(getSupportFragmentManager());
                        }
                        return;
                    }
                    LoadingDialog.showDialog(ChangeNameActivity.this);
                    XMAccountController.changeCameraName(mDeviceInfo.getDeviceSn(), deviceName, mDeviceInfo.getDeviceType(), -1, new OkHttpUtil.NetCall() {
                        @Override
                        public void success(Result result, Call call, String body) {
                            LogPrint.print_s(body);
                            // Closes the loading dialog before either branch, so it never stays
                            // open after finish.
                            LoadingDialog.dismissDialog();
                            if (result.isResult()) {
                                // Updates the in-memory record first, then persists it under the
                                // same serial number.
                                mDeviceInfo.setName(deviceName);
                                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                                // Sticky, so a subscriber that registers after this post still
                                // receives "bus_list_reset".
                                BusUtils.postSticky("bus_list_reset");
                                Intent intent = new Intent();
                                intent.putExtra("change_device_name", deviceName);
                                // Result code 202 with the "change_device_name" extra tells the
                                // starting activity the new name.
                                setResult(202, intent);
                                finish();
                            } else {
                                // A rejected rename shows the message that ResultCode maps from
                                // the result's code.
                                SnackBarUtils.topErrorMessage(ChangeNameActivity.this, titleBar, ResultCode.getCodeMessage(result.getCode()));
                            }
                        }

                        @Override
                        public void failed(Call call, IOException e) {
                            LogPrint.print_s(e.toString());
                            LoadingDialog.dismissDialog();
                        }

                        @Override
                        public void error(HttpErrorInfo errorInfo) {
                            if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                                SnackBarUtils.topErrorMessage(ChangeNameActivity.this, titleBar, getString(R.string.network_loading_error_string));
                            }
                        }
                    });
                }
            }
        });
    }


    private void initView() {
        nickNameET = findViewById(R.id.account_change_name_et);
        titleBar = findViewById(R.id.account_change_name_title_bar);
        cameraNameTV = findViewById(R.id.account_change_name_camera);
        cameraNameTV.setVisibility(View.GONE);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);

        // Index 1 shows the camera label after initCameraName runs, even if that method returned
        // early for a missing record.
        if (index == 1) {
            //修改摄像机名称
            initCameraName();
            cameraNameTV.setVisibility(View.VISIBLE);
        } else {
            //修改用户名称
            initNickName();
        }
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_change_name;
    }

}
