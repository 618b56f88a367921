/*
 * Lets the user set a new login password and sends it to the server together with a request body
 * passed in through the launching intent. The new-password field starts masked. Tapping its eye
 * icon toggles masking, and focusing the field shows that icon and hides the error label. The
 * title bar's right text checks the length, shows a loading dialog and posts the change. On
 * success the new password is stored locally, and a confirmation dialog closes the screen when OK
 * is tapped. Each of the three network callbacks dismisses the loading dialog.
 */
package com.xm.adorcam.activity.user;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.optimus.edittextfield.EditTextField;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.common.DialogClickType;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;
import com.xm.sdk.log.XMLog;

import java.io.IOException;

import okhttp3.Call;

public class ChangeLoginPasswordActivity extends BaseActivity {
    private CommonTitleBar titleBar;
    private EditTextField newEt;
    private ImageView newIv;
    private ImageView confirmIv;
    private TextView confirmErrTv;
    /**
     * Request body from the intent's "body" extra, passed unchanged to the change request. It is
     * filled in onResume, before any title bar tap can use it.
     */
    private String jsonString;

    @Override
    protected int initLayout() {
        return R.layout.activity_change_login_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        XMLog.log("jsonString --->onResume");
        // Re-read on every resume; if the extra is absent, getStringExtra yields null.
        jsonString = getIntent().getStringExtra("body");
        XMLog.log("jsonString --->" + jsonString);
    }

    private void initView() {
        titleBar = findViewById(R.id.account_change_password_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);//字体加粗
        newIv = findViewById(R.id.account_change_password_new_eye);
        setOnClickListener(newIv);
        newEt = findViewById(R.id.account_change_password_new_et);
        newEt.setTypeface(Typeface.DEFAULT);
        // This is a fresh PasswordTransformationMethod, not the shared instance. The toggle's
        // identity check against HideReturnsTransformationMethod.getInstance() therefore fails on
        // the first tap, and the text is revealed.
        newEt.setTransformationMethod(new PasswordTransformationMethod());
        // Only the new-password field gets a focus listener; focusing it shows its eye icon and
        // hides the error label.
        focusChangeListener(newEt);
        confirmIv = findViewById(R.id.account_change_password_confirm_eye);
        setOnClickListener(confirmIv);
        confirmErrTv = findViewById(R.id.account_change_password_confirm_err);

        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    ChangeLoginPasswordActivity.this.finish();
                } else if (action == CommonTitleBar.ACTION_RIGHT_TEXT) {
                    // Nothing is sent when validation fails; checkPassword shows the error label
                    // instead.
                    if (checkPassword()) {
                        LoadingDialog.showDialog(ChangeLoginPasswordActivity.this);
                        // The same trimmed text that checkPassword validated is sent, so
                        // surrounding spaces never reach the server.
                        XMAccountController.postLanChangerPassword(jsonString, newEt.getText().toString().trim(), new OkHttpUtil.NetCall() {
                            @Override
                            public void success(Result result, Call call, String response) {
                                XMLog.log(response);
                                if (result.isResult()) {
                                    // The saved password is keyed by the user id followed by the
                                    // country code. For example, user id "42" with the default
                                    // code 1 gives the key "421".
                                    int country_code = MMKVUtils.getUserInstant().getInt("country_code", 1);
                                    String userId = DBUtils.getInstance().getUserId();
                                    DBUtils.getInstance().saveEmailAndPsw(userId + country_code, newEt.getText().toString().trim());
                                    // Sets the "update_password" flag in the announce store to 0
                                    // after a successful change.
                                    MMKVUtils.getAnnounceInstant().encode("update_password", 0);
                                    IosDialog.defaultPositive(getString(R.string.account_change_password_successfully),
                                            ChangeLoginPasswordActivity.this, new IosDialog.DialogClickListener() {
                                                @Override
                                                public void listener(DialogClickType click_type) {
                                                    // The screen closes only when the dialog reports an
                                                    // OK click.
                                                    if (click_type == DialogClickType.CLICK_TYPE_OK) {
                                                        ChangeLoginPasswordActivity.this.finish();
                                                    }
                                                }
                                            });
                                } else {
                                    // A rejected change shows the result code in a dialog and
                                    // keeps the screen open for another try.
                                    IosDialog.defaultPositive(result.getCode(), ChangeLoginPasswordActivity.this);
                                }
                                LoadingDialog.dismissDialog();
                            }

                            @Override
                            public void failed(Call call, IOException e) {
                                XMLog.log(e);
                                // A network failure shows an error bar anchored under the title
                                // bar.
                                SnackBarUtils.topErrorMessage(ChangeLoginPasswordActivity.this, titleBar, getString(R.string.network_loading_error_string));
                                LoadingDialog.dismissDialog();
                            }

                            @Override
                            public void error(HttpErrorInfo error) {
                                // Server errors close the loading dialog without showing any
                                // message.
                                LoadingDialog.dismissDialog();
                            }
                        });
                    }
                }
            }
        });
    }

    private boolean checkPassword() {
        String etNew = newEt.getText().toString().trim();
        // Valid length is 8 to 20 characters inclusive, measured on the trimmed text that is sent.
        if (etNew.length() < 8 || etNew.length() > 20) {
            confirmErrTv.setText(getString(R.string.account_change_error_password));
            confirmErrTv.setVisibility(View.VISIBLE);
            return false;
        }
        // A valid entry hides any earlier error label.
        confirmErrTv.setVisibility(View.GONE);
        return true;
    }

    private void focusChangeListener(EditTextField editText) {
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onPasswordViewActivated(v);
                }
            }
        };
        editText.setOnFocusChangeListener(listener);
    }

    private void setOnClickListener(ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPasswordViewActivated(v);
            }
        });
    }

    /**
     * Shared handler for focus changes and eye-icon clicks, switching on the view id. Focusing a
     * password field shows that field's eye icon, hides the other icon and clears the error label.
     * Only the new-password eye toggles masking.
     */
    private void onPasswordViewActivated(View v) {
        switch (v.getId()) {
            case R.id.account_change_password_new_et:
                newIv.setVisibility(View.VISIBLE);
                confirmIv.setVisibility(View.GONE);
                confirmErrTv.setVisibility(View.GONE);
                break;
            case R.id.account_change_password_confirm_et:
                newIv.setVisibility(View.GONE);
                confirmIv.setVisibility(View.VISIBLE);
                confirmErrTv.setVisibility(View.GONE);
                break;
            case R.id.account_change_password_new_eye:
                togglePasswordVisibility(newEt, newIv);
                break;
            default:
                break;
        }
    }

    private void togglePasswordVisibility(EditTextField editTextField, ImageView imageView) {
        // Masking is detected by identity with the shared HideReturnsTransformationMethod
        // instance. If the text is shown, it is masked again with the "not display" icon;
        // otherwise it is revealed with the "display" icon.
        if (editTextField.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
            imageView.setImageResource(R.drawable.edit_not_display);
            editTextField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            imageView.setImageResource(R.drawable.edit_display);
            editTextField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }
}
