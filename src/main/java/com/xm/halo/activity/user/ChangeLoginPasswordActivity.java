/*
 * Lets the user set a new login password. The launching intent's "body" extra is read in onResume
 * and sent with the trimmed new password when the right title text is tapped, but only if
 * checkPassword accepts the length. A loading dialog covers the request and each of the three
 * callbacks dismisses it. On success the new password is saved locally and an OK dialog closes the
 * screen. The eye icon toggles masking, and gaining focus switches which eye icon and error line
 * are visible.
 */
package com.xm.halo.activity.user;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.optimus.edittextfield.EditTextField;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.common.DialogClickType;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.LoadingDialog;
import com.xm.sdk.log.XMLog;

import java.io.IOException;

import okhttp3.Call;

public class ChangeLoginPasswordActivity extends BaseActivity {
    private CommonTitleBar titleBar;
    private EditTextField newEt;
    private TextView confirmErrTv;
    private ImageView newIv;
    private ImageView confirmIv;
    /**
     * Raw "body" extra from the launching intent, passed unchanged to the request; null if the
     * intent has no such extra.
     */
    private String jsonString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        XMLog.log("jsonString --->onResume");
        // Read on every resume; getIntent keeps returning the launching intent unless setIntent
        // replaces it, so the value normally stays the same.
        jsonString = getIntent().getStringExtra("body");
        XMLog.log("jsonString --->"+jsonString);
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_change_login_password;
    }

    private void initView() {
        titleBar = findViewById(R.id.account_change_password_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        newIv = findViewById(R.id.account_change_password_new_eye);
        setOnClickListener(newIv);
        newEt = findViewById(R.id.account_change_password_new_et);
        newEt.setTypeface(Typeface.DEFAULT);
        // A fresh PasswordTransformationMethod instance starts the field masked. Because it is not
        // the HideReturns singleton, the first eye tap in togglePasswordVisibility takes the
        // unmask branch.
        newEt.setTransformationMethod(new PasswordTransformationMethod());
        focusChangeListener(newEt);
        confirmIv = findViewById(R.id.account_change_password_confirm_eye);
        setOnClickListener(confirmIv);
        confirmErrTv = findViewById(R.id.account_change_password_confirm_err);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                switch (action) {
                    case CommonTitleBar.ACTION_LEFT_BUTTON:
                        finish();
                        break;
                    case CommonTitleBar.ACTION_RIGHT_TEXT:
                        // A failed length check stops here and sends no request; checkPassword has
                        // already shown the error line.
                        if (checkPassword()) {
                            LoadingDialog.showDialog(ChangeLoginPasswordActivity.this);
                            // The trimmed text is sent, matching what checkPassword measured.
                            XMAccountController.postLanChangerPassword(jsonString,newEt.getText().toString().trim(), new OkHttpUtil.NetCall() {
                                @Override
                                public void success(Result result, Call call, String body) {
                                    XMLog.log(body);
                                    if (result.isResult()) {
                                        // The country code defaults to 1 when none is stored. The
                                        // local key is the user id with the code appended as text,
                                        // so id "abc" and code 1 give "abc1".
                                        int countryCode = MMKVUtils.getUserInstant().getInt("country_code", 1);
                                        String userId = DBUtils.getInstance().getUserId();
                                        DBUtils.getInstance().saveEmailAndPsw(userId + countryCode, newEt.getText().toString().trim());
                                        // Writes 0 under "update_password" in the announce store
                                        // once the server accepts the change.
                                        MMKVUtils.getAnnounceInstant().encode("update_password", 0);
                                        IosDialog.defaultPositive(getString(R.string.account_change_password_successfully), ChangeLoginPasswordActivity.this, new IosDialog.DialogClickListener() {
                                            @Override
                                            public void listener(DialogClickType type) {
                                                if (type == DialogClickType.CLICK_TYPE_OK) {
                                                    finish();
                                                }
                                            }
                                        });
                                    } else {
                                        // On a rejected change the dialog shows the result's code
                                        // string as its text, and the screen stays open.
                                        IosDialog.defaultPositive(result.getCode(), ChangeLoginPasswordActivity.this);
                                    }
                                    LoadingDialog.dismissDialog();
                                }

                                @Override
                                public void failed(Call call, IOException e) {
                                    XMLog.log(e);
                                    // Transport failures show a network error snackbar anchored to
                                    // the title bar.
                                    SnackBarUtils.topErrorMessage(ChangeLoginPasswordActivity.this, titleBar, getString(R.string.network_loading_error_string));
                                    LoadingDialog.dismissDialog();
                                }

                                @Override
                                public void error(HttpErrorInfo errorInfo) {
                                    // HttpErrorInfo errors only close the loading dialog, with no
                                    // message.
                                    LoadingDialog.dismissDialog();
                                }
                            });
                        }
                        break;
                }
            }
        });
    }

    /**
     * Length is counted on the trimmed text that is sent and must be 8 to 20 inclusive, so 7
     * characters fail and 20 pass. A failure shows the error line; a pass hides it.
     */
    private boolean checkPassword() {
        String s = newEt.getText().toString().trim();
        if (s.length() < 8 || s.length() > 20) {
            confirmErrTv.setText(getString(R.string.account_change_error_password));
            confirmErrTv.setVisibility(View.VISIBLE);
            return false;
        } else {
            confirmErrTv.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * Acts only when the field gains focus, routing the field's own id to onPasswordViewActivated.
     */
    private void focusChangeListener(EditTextField editTextField) {
        editTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    onPasswordViewActivated(v);
            }
        });
    }

    private void setOnClickListener(ImageView newIv) {
        newIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPasswordViewActivated(v);
            }
        });
    }

    /**
     * Dispatches on the view id. The eye id toggles masking, and the two field ids swap which eye
     * icon is visible and hide the error line.
     */
    private void onPasswordViewActivated(View view) {
        switch (view.getId()) {
            case R.id.account_change_password_new_eye:
                togglePasswordVisibility(newEt, newIv);
                break;
            case R.id.account_change_password_confirm_et:
                newIv.setVisibility(View.GONE);
                confirmIv.setVisibility(View.VISIBLE);
                confirmErrTv.setVisibility(View.GONE);
                break;
            case R.id.account_change_password_new_et:
                newIv.setVisibility(View.VISIBLE);
                confirmIv.setVisibility(View.GONE);
                confirmErrTv.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Compares identity with the HideReturns singleton: if the text is currently shown, masking is
     * restored with the edit_not_display icon; otherwise the text is shown with the edit_display
     * icon.
     */
    private void togglePasswordVisibility(EditTextField et, ImageView iv) {
        if (et.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
            iv.setImageResource(R.drawable.edit_not_display);
            et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            iv.setImageResource(R.drawable.edit_display);
            et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }

}
