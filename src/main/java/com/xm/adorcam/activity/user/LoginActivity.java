/*
 * Login screen that collects an email and password, works out a dialing code and region from the
 * device locale or a picked country, and signs the user in. The `code` and `region` fields are
 * shared state: they build the key for stored passwords, choose the server host, and go with the
 * login and verification-code requests. Login runs in two network steps, first resolving a host
 * for the dialing code and then posting the credentials, and it ends by opening the home screen.
 * Between `onResume` and `onStop` the activity receives sticky EventBus messages that can fill in
 * the email field.
 */
package com.xm.adorcam.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flod.loadingbutton.LoadingButton;
import com.google.gson.Gson;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.adapter.EmailAdapter;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.service.MyMqttClient;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.SoftHideKeyBoardUtil;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Wired up in `onCreate`; each listener below assumes these views are already bound.
     */
    private EditText emailEt, passwordEt;
    private TextView codeTv, countryTV;
    /**
     * Numeric dialing code from `getCountryZipCode`. It is 0 when the region is not in the table.
     * It is appended to the email to form the stored-password key, and it selects the server host
     * in `onLogin`.
     */
    private int code;
    private ImageView emailListIv, displayIv, deleteEmailIv, deletePasswordIv;
    private String country;
    LoadingButton loadingButton;
    private EmailAdapter mEmailAdapter;
    private List<String> emailList;
    private ListView listView;
    private CommonTitleBar titleBar;

    /**
     * Two-letter region from the locale or the picked country. It is sent with the login and
     * verification requests and saved after a successful login.
     */
    private String region;

    /**
     * Each time the email changes, the delete icon is shown or hidden and the password field is
     * refilled from storage. `setText` there also fires `passwordWatcher`.
     */
    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (emailEt.getText().toString().trim().length() > 0) {
                deleteEmailIv.setVisibility(View.VISIBLE);
            } else {
                deleteEmailIv.setVisibility(View.GONE);
            }
            String passwordStr = DBUtils.getInstance().getUserPsw(s.toString() + code);
            passwordEt.setText(passwordStr);
        }
    };
    /**
     * Keeps the password delete icon in step with whether the trimmed password is non-empty. The
     * show/hide icon is made visible in both branches.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (passwordEt.getText().toString().trim().length() > 0) {
                deletePasswordIv.setVisibility(View.VISIBLE);
                displayIv.setVisibility(View.VISIBLE);
            } else {
                deletePasswordIv.setVisibility(View.GONE);
                displayIv.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected int initLayout() {
        return R.layout.activity_login_layout;
    }


    /**
     * The watchers are attached before `code` is computed and before the first saved email is
     * written to the field. So the `setText` near the end of this setup already refills the
     * password using the locale's dialing code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoftHideKeyBoardUtil.assistActivity(this);
        titleBar = findViewById(R.id.common_title_bar);
        countryTV = findViewById(R.id.sign_up_country);
        codeTv = findViewById(R.id.sign_up_country_num);
        emailEt = findViewById(R.id.login_name_et);
        passwordEt = findViewById(R.id.login_password_et);
        deleteEmailIv = findViewById(R.id.login_delete_email_iv);
        displayIv = findViewById(R.id.login_password_show_iv);
        deletePasswordIv = findViewById(R.id.login_password_delete_iv);
        emailEt.addTextChangedListener(emailWatcher);
        passwordEt.addTextChangedListener(passwordWatcher);
        emailListIv = findViewById(R.id.login_email_list);
        listView = findViewById(R.id.login_email_list_view);
        emailList = DBUtils.getInstance().getUserEmail();

        AppLog.log("emailList = " + emailList);

        // In a China locale the country name is shown in the device language; in any other locale
        // it is shown in US English.
        Locale locale = Locale.getDefault();
        ///true话表示为国内
        if (locale.getISO3Country().toUpperCase().equals("CHN")) {
            AppLog.log("pin ---- > 国内");
            country = locale.getDisplayCountry();
        } else {
            country = locale.getDisplayCountry(Locale.US);
        }


        region = locale.getCountry();
        // `code` must be set before `emailEt.setText` below, because that call fires
        // `emailWatcher`, which reads `code` to build the password key.
        code = getCountryZipCode(locale.getCountry());
        countryTV.setText(country);
        codeTv.setText("+" + code);

        // With saved emails, the first entry is pre-filled and the dropdown arrow is offered. With
        // none, the arrow is hidden and the field is left empty.
        if (emailList == null || emailList.size() == 0) {
            emailListIv.setVisibility(View.GONE);
        } else {
            emailListIv.setVisibility(View.VISIBLE);
            emailEt.setText(emailList.get(0));
        }

        // Dropdown callbacks. `onEmpty` collapses and hides the dropdown. `onDeleteItem` removes
        // the email from this activity's cached list. Picking an item fills the field, which
        // refills the password through `emailWatcher`, and saves the chosen email.
        mEmailAdapter = new EmailAdapter(new EmailAdapter.OnClickItemListener() {
            @Override
            public void onEmpty() {
                listView.setVisibility(View.GONE);
                emailListIv.setImageResource(R.drawable.down_arrow);
                emailListIv.setVisibility(View.GONE);
            }

            @Override
            public void onDeleteItem(String email) {
                if (emailList.size() > 0) {
                    emailList.remove(email);
                }
            }

            @Override
            public void onClickItem(String msg) {
                emailEt.setText(msg);
                listView.setVisibility(View.GONE);
                emailListIv.setImageResource(R.drawable.down_arrow);
                DBUtils.getInstance().saveUserEmail(msg, false);

            }
        });
        listView.setAdapter(mEmailAdapter);
        loadingButton = findViewById(R.id.login_user_bt);
        loadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogin(loadingButton);
            }
        });

        // Toggles the dropdown. On open it reloads the emails from storage instead of using the
        // cached `emailList`, so it shows the current saved set.
        emailListIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listView.getVisibility() == View.GONE) {
                    mEmailAdapter.notifyDataSetChanged(DBUtils.getInstance().getUserEmail());
                    listView.setVisibility(View.VISIBLE);
                    emailListIv.setImageResource(R.drawable.up_arrow);
                } else {
                    listView.setVisibility(View.GONE);
                    emailListIv.setImageResource(R.drawable.down_arrow);
                }
            }
        });


        deleteEmailIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailEt.setText("");
            }
        });

        // When the email field gains focus, the password delete icon is hidden and the email
        // delete icon follows the email text. The show/hide icon stays only if a password is
        // present.
        emailEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.d("edit", "length = " + passwordEt.getText().toString().trim().length());

                    if (passwordEt.getText().toString().trim().length() > 0) {
                        displayIv.setVisibility(View.VISIBLE);
                    } else {
                        displayIv.setVisibility(View.GONE);
                    }
                    deletePasswordIv.setVisibility(View.GONE);
                    if (emailEt.getText().toString().trim().length() > 0) {
                        deleteEmailIv.setVisibility(View.VISIBLE);
                    } else {
                        deleteEmailIv.setVisibility(View.GONE);
                    }
                }
            }
        });
        // When the password field gains focus, the email delete icon is hidden, the show/hide icon
        // is shown, and the password delete icon follows the password text.
        passwordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    Log.d("edit", "length = " + passwordEt.getText().toString().trim().length());
                    displayIv.setVisibility(View.VISIBLE);
                    deleteEmailIv.setVisibility(View.GONE);
                    if (passwordEt.getText().toString().trim().length() > 0) {
                        deletePasswordIv.setVisibility(View.VISIBLE);
                    } else {
                        deletePasswordIv.setVisibility(View.GONE);
                    }
                }
            }
        });


        displayIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current transformation decides the toggle. If the password is showing in
                // plain text it is masked again; in any other state, including the initial masked
                // one, it is revealed, and the icon is swapped to match.
                if (passwordEt.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
                    displayIv.setImageResource(R.drawable.edit_not_display);
                    passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());

                } else {
                    displayIv.setImageResource(R.drawable.edit_display);
                    passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

            }
        });

        deletePasswordIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEt.setText("");
            }
        });

        // Launch extras: "exit" clears the saved token, server URL and other stored data, and
        // "invalid" == 1 shows a dialog explaining the session token is no longer valid. Both
        // default to off.
        int invalid = getIntent().getIntExtra("invalid", 0);

        if (getIntent().getBooleanExtra("exit", false)) {
            AppLog.log("退出 清除数据 ----->");
            DBUtils.getInstance().removeHeaderToken();
            DBUtils.getInstance().removeRequestServerUrl();
            DBUtils.getInstance().cleanData();
        }
        if (invalid == 1) {
            AppLog.log("无效token 跳转 ----->");

            IosDialog.getDefaultDialog().setTitle(getString(R.string.security_hint_title))
                    .configTitle(new ConfigTitle() {
                        @Override
                        public void onConfig(TitleParams params) {
                            params.textSize = 17;
                        }
                    }).setText(getString(R.string.invalid_token))
                    .configText(new ConfigText() {
                        @Override
                        public void onConfig(TextParams params) {
                            params.padding = new int[]{20, 20, 20, 20};
                            params.textSize = 14;
                            params.textColor = getResources().getColor(R.color.color_title_text_black);
                        }
                    }).setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).show(getSupportFragmentManager());
        }

    }

    /**
     * The `isRegistered` guard keeps repeated resumes from registering twice, which EventBus
     * rejects. Because the subscriber is sticky, any pending `ABusBase` is delivered right when
     * registration happens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Opens the country picker with request code 100; the answer is handled in `onActivityResult`.
     */
    public void onSelectCountry(View view) {
        Intent intent = new Intent(this, UserCountryActivity.class);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the custom result code 200 counts as a selection; the request code is not checked.
        // An empty country code leaves the current country, code and region unchanged.
        if (resultCode == 200) {
            String countryCode = data.getStringExtra("country");
            String countryStr = data.getStringExtra("countryName");
            if (!countryCode.isEmpty()) {
                // `Locale("", countryCode).getCountry()` gives the normalized upper-case region.
                // It drives both the new dialing code and `region`. The stored password is then
                // looked up again under the trimmed email plus the new code.
                Locale locale = new Locale("", countryCode);
                countryTV.setText(countryStr);
                code = getCountryZipCode(locale.getCountry());
                codeTv.setText("+" + code);
                String passwordStr = DBUtils.getInstance().getUserPsw(emailEt.getText().toString().trim() + code);
                passwordEt.setText(passwordStr);
                region = locale.getCountry();
            }
        }
    }


    /**
     * Stops any running button spinner and unregisters from EventBus, matching the registration in
     * `onResume`.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (loadingButton != null)
            loadingButton.cancel();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Touches that no child view consumes, such as taps on empty space, collapse the email
     * dropdown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        listView.setVisibility(View.GONE);
        return super.onTouchEvent(event);
    }

    /**
     * Starts the button spinner and captures the trimmed email and password before any network
     * call. Then it asks the server which host serves the current dialing code; only when that
     * succeeds does it call `login`.
     */
    public void onLogin(View view) {
        loadingButton = (LoadingButton) view;
        loadingButton
                .setEnableShrink(false)
                .setLoadingEndDrawableSize(60).setLoadingStrokeWidth((int) (loadingButton.getTextSize() * 0.14F));
        String email = emailEt.getText().toString().trim();
        loadingButton.start();
        String password = passwordEt.getText().toString().trim();


        XMAccountController.getServerUrl(code, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String msg) {
                AppLog.log("result = " + result.toString());
                if (result.isResult()) {
                    try {
                        String payLoad = new Gson().toJson(result.getPayload());
                        JSONObject obj = new JSONObject(payLoad);
                        // The payload object is serialized to JSON and read back to get its "host"
                        // field. Appending "/v1/app" gives the base URL that every later request
                        // through `XMAccountController` uses.
                        String serverUrl = obj.getString("host") + "/v1/app";
                        AppLog.log("host = " + serverUrl);
                        XMAccountController.setURL(serverUrl);
                        login(email, password);
                    } catch (JSONException e) {
                        LoadingDialog.dismissDialog();
                        e.printStackTrace();
                        dissLoading();
                    }
                } else {
                    dissLoading();
                    IosDialog.defaultPositive(result.getCode(), LoginActivity.this);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                // Only a `ConnectException` shows the network-error snackbar; other I/O failures
                // just stop the spinner and are logged.
                if (e instanceof ConnectException) {
                    SnackBarUtils.topErrorMessage(LoginActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
                LoadingDialog.dismissDialog();
                AppLog.log(e.toString());
                dissLoading();
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                dissLoading();
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(LoginActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });


    }

    /**
     * Posts the credentials with the current `region`. On success it persists the session, in this
     * order, before opening the home screen and closing this activity. On a rejected login it
     * stops the spinner and shows the server's error message.
     */
    private void login(String email, String password) {
        XMAccountController.LoginUser(email, password, region, new CustomNetCall() {
            @Override
            public void success(Result result, Call call, String msg) {

                LoadingDialog.dismissDialog();
                if (result.isResult()) {
                    String payload = new Gson().toJson(result.getPayload());
                    // Saves the dialing code and region, and stores the password under email plus
                    // code. This is the same key format that `emailWatcher` and `onActivityResult`
                    // read back.
                    MMKVUtils.getUserInstant().encode("country_code", code);
                    MMKVUtils.getUserInstant().encode("region", region);
                    DBUtils.getInstance().saveEmailAndPsw(email + code, password);
                    try {
                        JSONObject object = new JSONObject(payload);
                        // A payload without "access_token" is only logged; the rest of the login
                        // still proceeds without a new header token.
                        OkHttpUtil.getInstance().setHeaderToken(object.getString("access_token"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // After the token is set, the rest of the session is brought up: the P2P
                    // region is refreshed, the invalid flag is cleared, the MQTT client starts,
                    // and the email is saved for the dropdown.
                    P2PStreamCall.refreshRegion();
                    OkHttpUtil.getInstance().setInvalid(false);
                    MyMqttClient.getInstance().init(LoginActivity.this);
                    DBUtils.getInstance().saveUserEmail(email, false);
                    Intent intent = new Intent(LoginActivity.this, HomeTabHostActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // `resultCode` is captured so the dialog's button can act on it later. Code
                    // 201009 makes the confirm button request a verification code: language "CN"
                    // when the dialing code is 86, otherwise "en", with reset type 2. Any other
                    // code just closes the dialog.
                    int resultCode = result.getCode();
                    dissLoading();
                    IosDialog.defaultPositive().setText(ResultCode.getCodeMessage(resultCode))
                            .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (resultCode == 201009) {
                                        LoadingDialog.showDialog(LoginActivity.this);
                                        obtainVerificationCode(email, code == 86 ? "CN" : "en", 2);
                                    }
                                }
                            }).show(getSupportFragmentManager());
                    AppLog.log(result.toString());
                }
            }

            // Same handling as the host lookup's failure path: a snackbar only for connection
            // failures, then the loading dialog and spinner are dismissed.
            @Override
            public void failed(Call call, IOException e) {
                if (e instanceof ConnectException) {
                    SnackBarUtils.topErrorMessage(LoginActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
                LoadingDialog.dismissDialog();
                AppLog.log(e.toString());
                dissLoading();
            }

            // Defers to the `CustomNetCall` default and adds the network-error snackbar when the
            // device is offline.
            @Override
            public void error(HttpErrorInfo errorInfo) {
                super.error(errorInfo);
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(LoginActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }


    /**
     * Opens registration. A registered email can come back through the sticky "registerEmail"
     * event.
     */
    public void onSignUp(View view) {

        Intent intent = new Intent(this, SignUpActivity.class);
        startActivity(intent);
    }


    /**
     * Runs the button cancel on the UI thread, so network callbacks can call it whatever thread
     * they run on.
     */
    public void dissLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingButton != null)
                    loadingButton.cancel();
            }
        });
    }

    /**
     * Passes the trimmed current email to the reset screen as "email".
     */
    public void onForgotPassword(View view) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        intent.putExtra("email", emailEt.getText().toString().trim());
        startActivity(intent);
    }

    /**
     * Requests an email verification code for the given address, language and reset type. On
     * success it opens the code-entry screen with the email, region, language and dialing code,
     * then records the send time under "forget_ver_code_time".
     */
    private void obtainVerificationCode(String email, String language, int resetType) {
        XMAccountController.forgotPasswordEmail(email, language, region, resetType, new CustomNetCall() {
            @Override
            public void success(Result result, Call call, String msg) {
                LoadingDialog.dismissDialog();

                AppLog.log(msg);
                if (result.isResult()) {
                    Intent intent = new Intent(LoginActivity.this, VerificationCodeActivity.class);
                    intent.putExtra("email_key", email);
                    intent.putExtra("region", region);
                    intent.putExtra("language", language);
                    intent.putExtra("code", code);
                    startActivity(intent);
                    DBUtils.getInstance().saveVerificationCodeFirstTime("forget_ver_code_time", System.currentTimeMillis());

                } else {
                    // A rejected request shows the generic error dialog for the server's result
                    // code and stays on this screen.
                    IosDialog.defaultPositive(result.getCode(), LoginActivity.this);
                }
            }

            // The loading dialog is dismissed first, so it closes even when the snackbar is
            // skipped for non-connection failures.
            @Override
            public void failed(Call call, IOException e) {
                LoadingDialog.dismissDialog();
                if (e instanceof ConnectException) {
                    SnackBarUtils.topErrorMessage(LoginActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                super.error(errorInfo);
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(LoginActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }


    /**
     * 接收EventBus传递过来的消息  ui
     *
     * @param msg
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventBusMsg(ABusBase msg) {
        // Only the "registerEmail" type is handled; other types are ignored. Removing the sticky
        // event after use stops it from refilling the field on the next `onResume`. Any exception,
        // such as a null tag, is printed and swallowed.
        try {
            switch (msg.getType()) {
                case "registerEmail":
                    registerEmail(msg.getTag().toString());
                    EventBus.getDefault().removeStickyEvent(msg);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Setting the email fires `emailWatcher`, so the password field is refilled for the new
     * address.
     */
    public void registerEmail(String msg) {
        AppLog.log("registerEmail--->");
        emailEt.setText(msg);
    }


    /**
     * Scans the `CountryCodes` array. Each entry is split on commas, with field 1 compared to the
     * region and field 0 taken as the dialing number. An entry such as "86,CN" with region "CN"
     * gives 86. A region not in the table leaves "0" and returns 0.
     */
    public int getCountryZipCode(String userCountryCode) {
        String zipCode = "0";

        String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < countryCodes.length; i++) {
            String[] fields = countryCodes[i].split(",");
            if (fields[1].trim().equals(userCountryCode.trim())) {
                zipCode = fields[0];
                break;
            }
        }
        int ret;
        // If the matched number field does not parse as an integer, the method falls back to 1.
        try {
            ret = Integer.valueOf(zipCode);
        } catch (Exception e) {
            e.printStackTrace();
            ret = 1;
        }

        return ret;
    }
}
