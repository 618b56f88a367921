/*
 * Edits a device's name. The field is prefilled from the "name" extra, and the new name is sent to
 * the server for the "device_sn" serial. On success the serial and name are returned as RESULT_OK
 * extras and the screen closes one second later. The success toast is chosen by each caller
 * through the "mode" extra, which holds a string resource id; 0 keeps the default add-succeeded
 * text. Each callback path closes the loading dialog on the UI thread.
 */
package com.xm.adorcam.activity.camera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ToastUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;

import okhttp3.Call;

public class DingDongNameActivity extends BaseActivity {
    private Handler mHandler = new Handler();
    private CommonTitleBar mTitleBar;
    private EditText mGuideChangeNameEt;
    private Button mGuideChangeNameContinue;
    private String device_sn;

    /**
     * String resource shown after a successful rename; a non-zero mode extra replaces it.
     */
    private int resultTextId = R.string.text_ding_dong_add_succeed;

    @Override
    protected int initLayout() {
        return R.layout.guide_device_name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        mTitleBar = findViewById(R.id.camera_motion_title_bar);
        mTitleBar.getCenterTextView().setText(R.string.text_dingdong_edit_name);
        mTitleBar.getLeftImageButton().setOnClickListener(v -> onBackPressed());
        mGuideChangeNameEt = findViewById(R.id.guide_change_name_et);
        mGuideChangeNameContinue = findViewById(R.id.guide_change_name_continue);
        device_sn = getIntent().getStringExtra("device_sn");
        String name = getIntent().getStringExtra("name");
        if (name != null) {
            mGuideChangeNameEt.setText(name);
        }
        int mode = getIntent().getIntExtra("mode", 0);
        // mode is used directly as a resource id, so a non-zero value must name a string resource.
        if (mode != 0) {
            resultTextId = mode;
        }

        mGuideChangeNameContinue.setOnClickListener(v -> {
            final String newName = mGuideChangeNameEt.getText().toString();
            // Empty input is rejected locally; a name made only of spaces is still sent.
            if (TextUtils.isEmpty(newName)) {
                ToastUtils.showToast(getString(R.string.text_ding_dong_name_enpty));
                return;
            }
            LoadingDialog.showDialog(this);
            XMAccountController.changeCameraName(device_sn, newName, 0, -1, new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String info) {
                    if (result.isResult()) {
                        Intent intent = new Intent();
                        intent.putExtra("device_sn", device_sn);
                        intent.putExtra("name", newName);
                        // The result is set before finishing and carries the device_sn and name
                        // extras that DingDongListActivity reads as a rename.
                        setResult(RESULT_OK, intent);
                        runOnUiThread(() -> {
                            LoadingDialog.dismissDialog();
                            ToastUtils.showToast(getString(resultTextId));
                        });
                        // finish runs one second after the success toast is queued.
                        mGuideChangeNameContinue.postDelayed(() -> finish(), 1000);
                    } else {
                        runOnUiThread(() -> {
                            LoadingDialog.dismissDialog();
                            ToastUtils.showToast(result.getMsg());
                        });
                    }
                }

                @Override
                public void failed(Call call, IOException e) {
                    runOnUiThread(() -> {
                        LoadingDialog.dismissDialog();
                        ToastUtils.showToast(getString(R.string.network_loading_error_string));
                    });
                }

                @Override
                public void error(HttpErrorInfo error) {
                    // Errors only close the dialog; no message is shown.
                    runOnUiThread(() -> LoadingDialog.dismissDialog());
                }
            });

        });
    }
}
