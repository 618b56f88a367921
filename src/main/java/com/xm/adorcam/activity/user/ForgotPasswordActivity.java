/*
 * Collects the e-mail and country for a password reset, then makes two requests in a row.
 * onForgotPasswordNext checks that the e-mail is not empty, starts the button's loading state and
 * asks getServerUrl for the server that belongs to the dialling code. On success it sets
 * XMAccountController's base URL from the returned host, and sendCode then asks for the reset
 * e-mail. When the code has been sent, its send time is saved and VerificationCodeActivity
 * receives the e-mail, region, language and dialling code. code and region start from the device
 * locale and change when UserCountryActivity returns a country; each failure path ends the loading
 * state through dissLoading.
 */
package com.xm.adorcam.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.flod.loadingbutton.LoadingButton;
import com.google.gson.Gson;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码: the e-mail step of the password reset. The country picks the server, the code is
 * e-mailed (type 2), and VerificationCodeActivity takes the code and the new password.
 */
public class ForgotPasswordActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private TextView countryTV, codeTv, errEmailTV;
    private EditText emailET;
    private LoadingButton loadingButton;
    /**
     * Dialling code read from the CountryCodes array; it selects the server and the language.
     */
    private int code;
    /**
     * Country code that is sent with the reset request.
     */
    private String region;

    @Override
    protected int initLayout() {
        return R.layout.activity_forgot_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar = findViewById(R.id.forgot_password_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });
        countryTV = findViewById(R.id.forgot_password_country);
        codeTv = findViewById(R.id.forgot_password_country_num);
        emailET = findViewById(R.id.forgot_password_email_et);
        errEmailTV = findViewById(R.id.forgot_password_email_err_tv);
        loadingButton = findViewById(R.id.forgot_password_bt);

        // Fills in the field when the caller passes an e-mail.
        String email = getIntent().getStringExtra("email");
        if (email != null) {
            emailET.setText(email);
        }

        Locale l = Locale.getDefault();
        // A device whose locale country is China shows the country name in its own language; any
        // other shows it in US English.
        if (l.getISO3Country().toUpperCase().equals("CHN")) {
            countryTV.setText(l.getDisplayCountry());
        } else {
            countryTV.setText(l.getDisplayCountry(Locale.US));
        }
        region = l.getCountry();
        // A country that is missing from CountryCodes falls back to 1.
        code = getCountryZipCode(region);
        codeTv.setText("+" + code);
    }

    public void onSelectCountry(View view) {
        Intent intent = new Intent(this, UserCountryActivity.class);
        // Request code 100 is used, but onActivityResult checks only the result code 200.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back returns RESULT_CANCELED, which leaves the country unchanged.
        if (resultCode == 200) {
            // Building a Locale from the returned code and reading it back gives the region in
            // Locale's upper-case form.
            Locale l = new Locale("", data.getStringExtra("country"));
            countryTV.setText(data.getStringExtra("countryName"));
            region = l.getCountry();
            code = getCountryZipCode(region);
            codeTv.setText("+" + code);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the loading animation when the screen is left in the middle of a request.
        if (loadingButton != null) {
            loadingButton.cancel();
        }
    }

    /**
     * Sends the reset code to the typed e-mail, then opens the code and new-password step.
     */
    public void onForgotPasswordNext(View view) {
        String email = emailET.getText().toString().trim();
        // Only emptiness is checked here.
        if (TextUtils.isEmpty(email)) {
            errEmailTV.setText(getString(R.string.email_error_string));
            errEmailTV.setVisibility(View.VISIBLE);
            return;
        }
        errEmailTV.setVisibility(View.GONE);
        // The stroke width is 14% of the text size; for example, 42 px text gives (int) 5.88 = 5.
        loadingButton.setEnableShrink(false).setLoadingEndDrawableSize(60).setLoadingStrokeWidth((int) (loadingButton.getTextSize() * 0.14f));
        loadingButton.start();
        // The server is looked up by dialling code first, and sendCode runs only after that lookup
        // succeeds.
        XMAccountController.getServerUrl(code, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String str) {
                if (result.isResult()) {
                    try {
                        // The payload is turned back into JSON with Gson to read its host field; a
                        // missing host throws JSONException, which ends the loading state.
                        JSONObject obj = new JSONObject(new Gson().toJson(result.getPayload()));
                        // The host plus "/v1/app" becomes the base URL before sendCode runs.
                        XMAccountController.setURL(obj.getString("host") + "/v1/app");
                        sendCode(email);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dissLoading();
                    }
                } else {
                    dissLoading();
                    // A refused lookup shows a dialog chosen by the server's result code.
                    IosDialog.defaultPositive(result.getCode(), ForgotPasswordActivity.this);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                // Only a refused connection shows the snack bar; other IO errors only end the
                // loading state.
                if (e instanceof ConnectException) {
                    SnackBarUtils.topErrorMessage(ForgotPasswordActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
                dissLoading();
            }

            @Override
            public void error(HttpErrorInfo error) {
                dissLoading();
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(ForgotPasswordActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    private void sendCode(String email) {
        // Dialling code 86 gives "CN"; every other code gives "en".
        String language = getLanguage(code);
        XMAccountController.forgotPasswordEmail(email, language, region, 2, new CustomNetCall() {
            @Override
            public void success(Result result, Call call, String msg) {
                AppLog.log(msg);
                // The loading state ends before the result is checked, so it stops on both
                // outcomes.
                dissLoading();
                if (result.isResult()) {
                    // The send time is saved only after the server accepts the request.
                    DBUtils.getInstance().saveVerificationCodeFirstTime("forget_ver_code_time", System.currentTimeMillis());
                    Intent intent = new Intent(ForgotPasswordActivity.this, VerificationCodeActivity.class);
                    intent.putExtra("email_key", email);
                    intent.putExtra("region", region);
                    intent.putExtra("language", language);
                    intent.putExtra("code", code);
                    startActivity(intent);
                } else {
                    IosDialog.defaultPositive(result.getCode(), ForgotPasswordActivity.this);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                if (e instanceof ConnectException) {
                    SnackBarUtils.topErrorMessage(ForgotPasswordActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
                dissLoading();
            }

            @Override
            public void error(HttpErrorInfo error) {
                dissLoading();
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(ForgotPasswordActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    private void dissLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because the network callbacks call dissLoading.
                loadingButton.cancel();
            }
        });
    }

    private String getLanguage(int code) {
        return code == 86 ? "CN" : "en";
    }

    public int getCountryZipCode(String country) {
        // Each entry is read as "code,country", and the first entry whose second field matches
        // returns its code.
        String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);
        for (String entry : countryCodes) {
            String[] fields = entry.split(",");
            if (fields[1].trim().equals(country.trim())) {
                try {
                    // If the code cannot be parsed, the loop moves on to the next entry.
                    return Integer.parseInt(fields[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // No match, or only matches that cannot be parsed, gives 1.
        return 1;
    }
}
