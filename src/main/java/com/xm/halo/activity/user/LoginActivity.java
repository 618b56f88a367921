/*
 * Signs a user in by email and password against a server chosen by country calling code. onCreate
 * wires the input fields, restores saved emails and passwords, and derives region and calling code
 * from the device locale; the country picker can replace both. onLogin first asks for the server
 * host for the current code and stores host plus "/v1/app" as the base URL. login then sends the
 * credentials and, on success, saves the token, region and credentials before opening the home
 * screen. The fields code and region feed every request and the saved-password key, which is the
 * email followed by code.
 */
package com.xm.halo.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.BusUtils;
import com.flod.loadingbutton.LoadingButton;
import com.google.gson.Gson;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.activity.home.HomeTabHostActivity;
import com.xm.halo.adapter.EmailAdapter;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.CustomNetCall;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.service.MyMqttClient;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.NetWorkUtils;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.SoftHideKeyBoardUtil;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.LoadingDialog;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private EditText emailEt, passwordEt;
    private ImageView deleteEmailIv, displayIv, deletePasswordIv;
    private ListView listView;
    private ImageView emailListIv;
    private CommonTitleBar titleBar;
    private TextView countryTV, codeTv;
    /**
     * Country calling code looked up in the CountryCodes array, or 0 when the region has no entry;
     * it is also appended to the email to key stored passwords.
     */
    private int code;
    private String country;
    private List<String> emailList;
    LoadingButton loadingButton;

    /**
     * Two-letter country code sent with login and verification requests and saved after a
     * successful login.
     */
    private String region;


    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The email clear icon shows only when the trimmed email is non-empty.
            if (emailEt.getText().toString().trim().length() > 0) {
                deleteEmailIv.setVisibility(View.VISIBLE);
            } else {
                deleteEmailIv.setVisibility(View.GONE);
            }

            String userName = editable.toString();

            passwordEt.setText(DBUtils.getInstance().getUserPsw(userName + code));
        }
    };


    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The password clear icon follows whether the trimmed password is empty.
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
        // Previously used emails; null hides the dropdown arrow, and a non-empty list prefills its
        // first entry.
        emailList = DBUtils.getInstance().getUserEmail();

        Locale locale = Locale.getDefault();

        // On devices whose locale country is China, the country name is shown in the device
        // language; on all others it is shown in US English.
        if (locale.getISO3Country().toUpperCase().equals("CHN")) {
            LogPrint.print_s("pin ---- > 国内");
            country = locale.getDisplayCountry();
        } else {
            country = locale.getDisplayCountry(Locale.US);
        }

        // region and code both come from the locale's two-letter country, so the first request
        // uses the device country until the user picks another.
        region = locale.getCountry();

        code = getCountryZipCode(locale.getCountry());

        countryTV.setText(country);
        codeTv.setText("+" + code);
        if (emailList == null) {
            emailListIv.setVisibility(View.GONE);
        } else if (emailList.size() > 0) {
            emailListIv.setVisibility(View.VISIBLE);
            // Setting the email here also triggers emailWatcher, which fills in the stored
            // password.
            emailEt.setText(emailList.get(0));
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a saved email closes the dropdown and resets the arrow, the same as the
                // close branch of the toggle below.
                emailEt.setText(emailList.get(i));
                listView.setVisibility(View.GONE);
                emailListIv.setImageResource(R.drawable.down_arrow);
            }
        });
        loadingButton = findViewById(R.id.login_user_bt);
        loadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLogin(loadingButton);
            }
        });

        emailListIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listView.getVisibility() == View.GONE) {
                    // A new adapter is built on every open from the list loaded in onCreate.
                    EmailAdapter adapter = new EmailAdapter(LoginActivity.this, emailList);
                    listView.setAdapter(adapter);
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
        emailEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the email field gains focus, the password clear icon hides and the email
                // clear icon follows whether the email is empty; the show/hide icon stays only if
                // a password has been typed.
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

        passwordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the password field gains focus, the email clear icon hides and the
                // show/hide icon always shows.
                if (hasFocus) {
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
                // Identity check against the shared instance: if the password is currently shown
                // in plain text, it is masked and the icon switched; otherwise it is revealed.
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

        // Extras from the caller: exit=true clears the header token, server URL and stored data,
        // and invalid=1 shows a dialog about an invalid token.
        int invalid = getIntent().getIntExtra("invalid", 0);
        boolean isBack = getIntent().getBooleanExtra("exit", false);
        if (isBack) {
            LogPrint.print_s("退出 清除数据 ----->");
            DBUtils.getInstance().removeHeaderToken();
            DBUtils.getInstance().removeRequestServerUrl();
            DBUtils.getInstance().cleanData();
        }

        if (invalid == 1) {
            LogPrint.print_s("无效token 跳转 ----->");
            IosDialog.getDefaultDialog()
                    .setTitle(getString(R.string.security_hint_title))
                    .configTitle(new ConfigTitle() {
                        @Override
                        public void onConfig(TitleParams params) {
                            params.textSize = 17;
                        }
                    })
                    .setText(getString(R.string.invalid_token))
                    .configText(new ConfigText() {
                        @Override
                        public void onConfig(TextParams params) {
                            params.padding = new int[]{20, 20, 20, 20};
                            params.textSize = 14;
                            params.textColor = getResources().getColor(R.color.color_title_text_black);
                        }
                    })
                    .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .show(getSupportFragmentManager());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered for bus events while visible and unregistered in onStop, so registerEmail is
        // only delivered between the two.
        BusUtils.register(this);
    }

    public void onSelectCountry(View view) {
        Intent intent = new Intent(LoginActivity.this, UserCountryActivity.class);
        // Request code 100 is not checked on return; onActivityResult reacts only to result code
        // 200.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 200 carries the chosen country code in "country" and its display name in
        // "countryName"; an empty code leaves everything unchanged.
        if (resultCode == 200) {

            String cl = data.getStringExtra("country");
            String countryName = data.getStringExtra("countryName");

            if (!cl.isEmpty()) {
                // A Locale built with only a country returns that country from getCountry, so
                // code, region and the saved password are all recomputed for the new choice.
                Locale locale = new Locale("", cl);
                countryTV.setText(countryName);
                code = getCountryZipCode(locale.getCountry());
                codeTv.setText("+" + code);
                // The password key uses the new code, matching the key that emailWatcher reads.
                passwordEt.setText(DBUtils.getInstance().getUserPsw(emailEt.getText().toString().trim() + code));
                region = locale.getCountry();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the button animation if the screen goes away while a request is running.
        if (loadingButton != null)
            loadingButton.cancel();

        BusUtils.unregister(this);
    }

    public void onLogin(View view) {
        // Keeps the clicked view as the button so dissLoading can stop it later.
        loadingButton = (LoadingButton) view;

        loadingButton.setEnableShrink(false)
                .setLoadingEndDrawableSize(60)
                .setLoadingStrokeWidth((int) (loadingButton.getTextSize() * 0.14f));
        final String email = emailEt.getText().toString().trim();
        loadingButton.start();

        final String password = passwordEt.getText().toString().trim();


        // Step one looks up the server host for the current calling code; login runs only after
        // this lookup succeeds.
        XMAccountController.getServerUrl(code, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {

                LogPrint.print_s("result = " + result.toString());
                if (result.isResult()) {
                    try {
                        // The payload is serialized back to JSON so its host field can be read; a
                        // missing host throws JSONException, which stops the login and the
                        // spinner.
                        String data = new Gson().toJson(result.getPayload());
                        String host = new JSONObject(data).getString("host");

                        // Base URL for later account calls; for example, host h becomes h/v1/app.
                        String server = host + "/v1/app";
                        LogPrint.print_s("host = " + server);

                        XMAccountController.setURL(server);
                        login(email, password);
                    } catch (JSONException e) {
                        LoadingDialog.dismissDialog();
                        e.printStackTrace();
                        dissLoading();
                    }
                } else {
                    dissLoading();
                    // The server rejected the lookup, so its result code is shown in a dialog.
                    IosDialog.defaultPositive(result.getCode(), LoginActivity.this);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                // Only connection failures show a snackbar, but every failure stops the spinner.
                if (e instanceof ConnectException) {
                    SnackBarUtils.topErrorMessage(LoginActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
                LoadingDialog.dismissDialog();
                LogPrint.print_s(e.toString());
                dissLoading();
            }

            @Override
            public void error(HttpErrorInfo info) {
                dissLoading();
                // HTTP errors stop the spinner, and a snackbar appears only when the device has no
                // network.
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(LoginActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    private void login(final String email, final String psw) {
        // Step two of onLogin; it runs against the base URL just set from the host lookup.
        XMAccountController.LoginUser(email, psw, region, new CustomNetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                LoadingDialog.dismissDialog();
                if (result.isResult()) {
                    String data = new Gson().toJson(result.getPayload());
                    // Saves the calling code and region so later sessions can reuse them.
                    MMKVUtils.getUserInstant().encode("country_code", code);
                    MMKVUtils.getUserInstant().encode("region", region);

                    // The password is saved under email plus code, the same key that emailWatcher
                    // and onActivityResult read.
                    DBUtils.getInstance().saveEmailAndPsw(email + code, psw);
                    try {
                        JSONObject object = new JSONObject(data);
                        // access_token becomes the header token for later requests; if it is
                        // missing, the exception is only printed and navigation continues.
                        OkHttpUtil.getInstance().setHeaderToken(object.getString("access_token"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    P2PStreamCall.refreshRegion();
                    // Clears the invalid-token flag, then starts the MQTT client, records the
                    // email and replaces this screen with the home screen.
                    OkHttpUtil.getInstance().setInvalid(false);
                    MyMqttClient.getInstance().init(LoginActivity.this);
                    DBUtils.getInstance().saveUserEmail(email);
                    Intent intent = new Intent(LoginActivity.this, HomeTabHostActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // This local code shadows the calling-code field and holds the server result
                    // code read by the dialog's confirm handler.
                    final int code = result.getCode();
                    dissLoading();
                    IosDialog.defaultPositive().setText(ResultCode.getCodeMessage(code))
                            .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // For result 201009, confirming shows the loading dialog and
                                    // requests a verification code with action 2.
                                    if (code == 201009) {
                                        LoadingDialog.showDialog(LoginActivity.this);
                                        obtainVerificationCode(email, psw, 2);
                                    }
                                }
                            }).show(getSupportFragmentManager());
                    LogPrint.print_s(result.toString());
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                if (e instanceof ConnectException) {
                    SnackBarUtils.topErrorMessage(LoginActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
                LoadingDialog.dismissDialog();
                LogPrint.print_s(e.toString());
                dissLoading();
            }

            @Override
            public void error(HttpErrorInfo info) {
                super.error(info);
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(LoginActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    public void onSignUp(View view) {
        Intent intent = new Intent(this, SignUpActivity.class);
        startActivity(intent);
    }

    public void dissLoading() {
        // Runs on the UI thread so that network callbacks can call it directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingButton != null)
                    loadingButton.cancel();
            }
        });

    }

    public void onForgotPassword(View view) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // Prefills the forgot-password screen with the current email.
        intent.putExtra("email", emailEt.getText().toString().trim());
        startActivity(intent);
    }


    private void obtainVerificationCode(final String email, final String language, final int action) {
        // Sends the request with the current region; on success it opens the verification screen
        // with email, region, language and calling code, and records the send time.
        XMAccountController.forgotPasswordEmail(email, language, region, action, new CustomNetCall() {
            @Override
            public void success(Result result, Call call, String response) {

                LoadingDialog.dismissDialog();
                LogPrint.print_s(response);
                if (result.isResult()) {
                    Intent intent = new Intent(LoginActivity.this, VerificationCodeActivity.class);
                    intent.putExtra("email_key", email);
                    intent.putExtra("region", region);
                    intent.putExtra("language", language);
                    intent.putExtra("code", code);
                    startActivity(intent);
                    // The send time is stored under the key forget_ver_code_time.
                    DBUtils.getInstance().saveVerificationCodeFirstTime("forget_ver_code_time", System.currentTimeMillis());
                } else {
                    IosDialog.defaultPositive(result.getCode(),LoginActivity.this);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                // Failures dismiss the loading dialog, and a snackbar shows only on connection
                // errors.
                LoadingDialog.dismissDialog();
                if (e instanceof ConnectException) {
                    SnackBarUtils.topErrorMessage(LoginActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }

            }

            @Override
            public void error(HttpErrorInfo info) {
                super.error(info);
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(LoginActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * Receives an email posted on the sticky bus tag registerEmail and fills the email field;
     * removing the sticky event stops it from being delivered again on the next registration.
     */
    @BusUtils.Bus(tag = "registerEmail")
    public void registerEmail(String mail) {
        LogPrint.print_s("registerEmail--->");
        emailEt.setText(mail);
        BusUtils.removeSticky("registerEmail");
    }


    /**
     * Scans CountryCodes entries shaped "callingCode,region" for a trimmed region match; for
     * example, entry "44,GB" with t "GB" returns 44. If no entry matches, the result is 0.
     */
    public int getCountryZipCode(String t) {
        String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
        String value = "0";
        for (int i = 0; i < countryCodes.length; i++) {
            String[] fields = countryCodes[i].split(",");
            if (fields[1].trim().equals(t.trim())) {
                value = fields[0];
                break;
            }
        }
        return Integer.valueOf(value);
    }

}
