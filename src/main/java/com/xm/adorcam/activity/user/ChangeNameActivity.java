/*
 * Edits either the account nickname or a camera's name, chosen by the "index" intent extra. A
 * value of 1 selects camera mode; any other value, including the default 0 when the extra is
 * absent, selects nickname mode. Each mode fills the text field and installs its own title bar
 * listener: the right text sends the new name and the left button closes the screen. Submitting
 * unchanged text closes the screen without a request. A successful nickname change updates the
 * stored user name. A successful camera rename updates the stored device record, posts a sticky
 * list-reset event and returns result code 202 with the new name.
 */
package com.xm.adorcam.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mylhyl.circledialog.BaseCircleDialog;
import com.optimus.edittextfield.EditTextField;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class ChangeNameActivity extends BaseActivity {

    private EditTextField nickNameET;
    private CommonTitleBar titleBar;
    private TextView cameraNameTV;
    /**
     * Name shown when the screen opened; submitting identical text finishes without a request.
     */
    private String oldName;
    private int index;
    /**
     * Device record loaded from the database by the "device_sn" extra; it is used only in camera
     * mode.
     */
    private DeviceInfo mDeviceInfo;

    @Override
    protected int initLayout() {
        return R.layout.activity_change_name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initView, because initView uses it to choose the mode.
        index = getIntent().getIntExtra("index", 0);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initNickName() {
        oldName = getIntent().getStringExtra("name");
        String emailName = getIntent().getStringExtra("email_name");
        nickNameET.setText("" + oldName);
        // The hint shows the "email_name" extra, which becomes visible once the field is cleared.
        nickNameET.setHint("" + emailName);
        titleBar.getCenterTextView().setText(R.string.account_change_name_title);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    ChangeNameActivity.this.finish();
                } else if (action == CommonTitleBar.ACTION_RIGHT_TEXT) {
                    // The comparison uses the untrimmed text, so adding only a trailing space
                    // counts as a change and is sent.
                    if (oldName.equals(nickNameET.getText().toString())) {
                        ChangeNameActivity.this.finish();
                        return;
                    }
                    LoadingDialog.showDialog(ChangeNameActivity.this);
                    XMAccountController.changeUserInfo(nickNameET.getText().toString(), new OkHttpUtil.NetCall() {
                        @Override
                        public void success(Result result, Call call, String response) {
                            AppLog.log(response);
                            // On a false result, the loading dialog closes and the screen stays
                            // open with no message.
                            if (result.isResult()) {
                                DBUtils.getInstance().setUserName(nickNameET.getText().toString());
                                ChangeNameActivity.this.finish();
                            }
                            LoadingDialog.dismissDialog();
                        }

                        @Override
                        public void failed(Call call, IOException e) {
                            LoadingDialog.dismissDialog();
                        }

                        @Override
                        public void error(HttpErrorInfo error) {
                            // Only a lost network produces a message; other errors show nothing.
                            if (error != null) {
                                if (!error.isNetworkAvailable()) {
                                    SnackBarUtils.topErrorMessage(ChangeNameActivity.this, titleBar, getString(R.string.network_loading_error_string));
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Non-null while the restriction dialog is showing. Its dismiss listener clears it, so
     * repeated taps on the title bar never stack a second dialog.
     */
    private BaseCircleDialog dialog;
    private String saveText;

    private void initCameraName() {
        String device_sn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(device_sn);
        // With no stored device, the method returns before the title, text and title bar listener
        // for camera mode are set.
        if (mDeviceInfo == null) {
            return;
        }
        titleBar.getCenterTextView().setText(R.string.account_change_name_title_camera);
        oldName = mDeviceInfo.getName();
        nickNameET.setText(oldName);
        // The hint repeats the current name, so it stays visible as a reminder after the field is
        // cleared.
        nickNameET.setHint(oldName);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    ChangeNameActivity.this.finish();
                } else if (action == CommonTitleBar.ACTION_RIGHT_TEXT) {
                    if (oldName.equals(nickNameET.getText().toString())) {
                        ChangeNameActivity.this.finish();
                        return;
                    }
                    String cameraName = nickNameET.getText().toString();
                    // A camera name must be 1-32 characters and at most 32 bytes in UTF-8
                    if (cameraName.isEmpty() || cameraName.length() > 32
                            || cameraName.getBytes(StandardCharsets.UTF_8).length > 32) {
                        // For example, 11 Chinese characters are 11 characters but 33 UTF-8 bytes,
                        // so they fail the byte limit and lead here.
                        String title = getResources().getString(R.string.dialog_hint);
                        String message = getResources().getString(R.string.change_name_restrictions_str);

                        if (dialog == null) {
                            dialog = IosDialog.showTitleAndMessage(title, message)
                                    .setPositive(getString(R.string.dialog_ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    })
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            dialog = null;
                                        }
                                    })
                                    .show(getSupportFragmentManager());
                        }
                        // Returning here keeps the typed text, so the user can edit it and submit
                        // again.
                        return;
                    }

                    LoadingDialog.showDialog(ChangeNameActivity.this);
                    // Sends the device serial, the new name and the device type; the fourth
                    // argument is passed as -1.
                    XMAccountController.changeCameraName(
                            mDeviceInfo.getDeviceSn(), cameraName,
                            mDeviceInfo.getDeviceType(),
                            -1,
                            new OkHttpUtil.NetCall() {
                                @Override
                                public void success(Result result, Call call, String response) {
                                    AppLog.log(response);
                                    // The loading dialog closes before the outcome is handled,
                                    // since one branch finishes the screen and the other keeps it
                                    // open.
                                    LoadingDialog.dismissDialog();
                                    if (result.isResult()) {
                                        mDeviceInfo.setName(cameraName);
                                        // The local record changes only after the server accepts
                                        // the name, and is then saved back under the same serial.
                                        DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                                        // Posted as sticky, so the list-reset event also reaches
                                        // subscribers that register after this screen closes.
                                        EventBus.getDefault().postSticky(ABusBase.newInstance("bus_list_reset"));
                                        Intent intent = new Intent();
                                        intent.putExtra("change_device_name", cameraName);
                                        // Result code 202 with the "change_device_name" extra
                                        // hands the new name to the caller; the nickname path sets
                                        // no result.
                                        setResult(202, intent);
                                        ChangeNameActivity.this.finish();
                                    } else {
                                        // A rejected rename shows the message for the server's
                                        // code in an error bar and keeps the screen open for
                                        // another try.
                                        SnackBarUtils.topErrorMessage(ChangeNameActivity.this, titleBar,
                                                ResultCode.getCodeMessage(result.getCode()));
                                    }
                                }

                                @Override
                                public void failed(Call call, IOException e) {
                                    AppLog.log(e.toString());
                                    LoadingDialog.dismissDialog();
                                }

                                @Override
                                public void error(HttpErrorInfo error) {
                                    if (error != null) {
                                        // As in nickname mode, only a lost network is reported.
                                        if (!error.isNetworkAvailable()) {
                                            SnackBarUtils.topErrorMessage(ChangeNameActivity.this, titleBar,
                                                    getString(R.string.network_loading_error_string));
                                        }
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
        // The camera label starts hidden and is shown only in camera mode.
        cameraNameTV.setVisibility(View.GONE);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);//字体加粗

        // Any index other than 1 falls back to nickname mode.
        if (index == 1) {
            initCameraName();
            cameraNameTV.setVisibility(View.VISIBLE);
        } else {
            initNickName();
        }
    }
}
