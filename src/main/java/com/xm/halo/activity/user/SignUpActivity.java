/*
 * Runs an email sign-up screen. onSignUp checks the email, password, nickname and
 * verification-code fields in that order. It then asks XMAccountController for a server host tied
 * to the dialing code, sets it as the base URL and registers the account. A success dialog's
 * confirm button logs in and opens HomeTabHostActivity. The send-code button uses the same host
 * lookup, then requests a code. A one-second Timer drives a three-minute resend countdown from a
 * timestamp stored in DBUtils under "sign_up_ver_code_time". The fields `code` and `region` are
 * set in onCreate and onActivityResult, and every network call reads them. `loadingButton` is set
 * in onSignUp and cancelled by callbacks, onStop and the handler.
 */
package com.xm.halo.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.BusUtils;
import com.flod.loadingbutton.LoadingButton;
import com.google.gson.Gson;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.activity.home.HomeTabHostActivity;
import com.xm.halo.entity.CustomNetCall;
import com.xm.halo.entity.DialogInfo;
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
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.LoadingDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseActivity {

    private EditText nameET;
    private EditText passwordET;
    private EditText nickNameET;
    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private CommonTitleBar titleBar;
    private TextView errEmailTV;
    private TextView errPasswordTV;
    private TextView errNiceTV;
    private TextView policyTV;
    private TextView mVerCodeTv;
    private TextView mVerCodeErrTv;
    private EditText mVerCodeEt;
    private TimerTask mTimerTask;
    private Timer mTimer;
    /**
     * Length of the resend cooldown in milliseconds: 1000 * 60 * 3 = 180000, so three minutes.
     * MyTimerTask compares it with the time elapsed since the stored send timestamp.
     */
    private final long MAX_TIME = 1000 * 60 * 3;
    private TextView countryTV;
    private TextView codeTv;
    /**
     * Numeric dialing code found by getCountryZipCode. It picks the server host in getServerUrl,
     * the language in getLanguage, the value stored as "country_code" and the suffix of the saved
     * login key.
     */
    private int code;
    private ImageView eyeIV;
    private String country;
    /**
     * Receives message 200 from the registration failure path and cancels the loading button.
     */
    private SingUpHandler handler;

    @Override
    protected int initLayout() {
        return R.layout.activity_sign_up_layout;
    }

    /**
     * Views are looked up here once and kept in fields. onResume builds the policy text and title
     * listener, and the timer starts there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the stored send time to 0 on every creation. The first timer tick then sees now -
        // 0, which is far beyond MAX_TIME, so it shows the enabled "send code" label and stops the
        // timer.
        DBUtils.getInstance().saveVerificationCodeFirstTime("sign_up_ver_code_time", 0);
        countryTV = findViewById(R.id.sign_up_country);
        codeTv = findViewById(R.id.sign_up_country_num);
        nameET = findViewById(R.id.sign_up_name_et);
        passwordET = findViewById(R.id.sign_up_password_et);
        nickNameET = findViewById(R.id.sign_up_nickname_et);
        titleBar = findViewById(R.id.sign_up_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        errEmailTV = findViewById(R.id.sign_up_email_err_tv);
        errPasswordTV = findViewById(R.id.sign_up_password_err_tv);
        errNiceTV = findViewById(R.id.sign_up_nick_err_tv);
        policyTV = findViewById(R.id.sign_up_policy);
        nameET.addTextChangedListener(nameWatcher);
        mVerCodeEt = findViewById(R.id.sign_up_ver_code_et);
        mVerCodeTv = findViewById(R.id.sign_up_ver_code_tv);
        mVerCodeErrTv = findViewById(R.id.sign_up_email_ver_code_tv);
        nameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        /**
         * 设置密码输入框的监听事件
         */
        passwordET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The password length check runs when the field loses focus, so the error
                    // shows before submit.
                    showErrPassword();
                }
            }
        });

        nickNameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The nickname emptiness check likewise runs on focus loss.
                    showErrName();
                }
            }
        });
        // HideReturnsTransformationMethod shows plain text, so the password starts visible and the
        // eye icon toggles it.
        passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        handler = new SingUpHandler(this);
        eyeIV = findViewById(R.id.guide_wifi_password_eye);
        eyeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This identity comparison works because getInstance returns one shared instance.
                // Any other transformation counts as hidden and switches back to visible.
                if (passwordET.getTransformationMethod() ==
                        HideReturnsTransformationMethod.getInstance()) {
                    eyeIV.setImageResource(R.drawable.edit_not_display);
                    passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    eyeIV.setImageResource(R.drawable.edit_display);
                    passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        /**
         * Description:设置当前设备地域
         */
        Locale l = Locale.getDefault();
        //当前手机所在地区
        String country = l.getISO3Country().toUpperCase();
        // With an ISO3 country of "CHN" the country name shows in the device language. Every other
        // region shows its name in English via Locale.US.
        if (country.equals("CHN")) {
            LogPrint.print_s("dev ---- > 国内");
            countryTV.setText(l.getDisplayCountry());
        } else {
            countryTV.setText(l.getDisplayCountry(Locale.US));
        }
        // The dialing code comes from the device locale's two-letter country, and region keeps
        // that same two-letter code for the network calls.
        code = getCountryZipCode(l.getCountry());
        codeTv.setText("+" + code);
        region = l.getCountry();

        mVerCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email field is validated before a code is requested. The request
                // language is derived from the current dialing code.
                showErrMail();
                if (errEmailTV.getVisibility() == View.VISIBLE) return;
                LoadingDialog.showDialog(SignUpActivity.this);
                String name = nameET.getText().toString().trim();
                String language = getLanguage(code);
                resendCode(name, language, region);
            }
        });


    }

    /**
     * Takes a View so it can serve as a click handler. It opens the country picker with request
     * code 100, and the reply is read in onActivityResult.
     */
    public void onSelectCountry(View view) {
        Intent intent = new Intent(this, UserCountryActivity.class);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The code only accepts resultCode 200, not RESULT_OK. It expects extras "country" (a
        // country code) and "countryName" (the display label).
        if (resultCode == 200) {
            String country = data.getStringExtra("country");
            String ntCountry = data.getStringExtra("countryName");
            // Wrapping the code in a Locale and reading getCountry back normalises it before the
            // CountryCodes lookup. code and region are then replaced together so they stay in
            // step.
            Locale l = new Locale("", country);
            countryTV.setText(ntCountry);
            code = getCountryZipCode(l.getCountry());
            codeTv.setText("+" + code);
            region = l.getCountry();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This pairs with stopTimer in onPause, so the countdown label restarts from the stored
        // timestamp whenever the screen returns.
        startTimer();
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // Title bar action 2 closes the screen.
                if (action == 2) {
                    finish();
                }
            }
        });
        String terms_of_service = getString(R.string.sign_tx_policy_terms_of_service);
        String privacy_policy = getString(R.string.sign_tx_policy_privacy_policy);
        // The policy sentence is built by concatenating four strings. The link ranges are then
        // found with indexOf, which returns the first occurrence. If a link phrase also appeared
        // earlier in the prefix, the span would land there.
        String tx_policy = getString(R.string.sign_tx_policy) + terms_of_service + getString(R.string.sign_tx_policy_and) + privacy_policy;
        SpannableStringBuilder style = new SpannableStringBuilder(tx_policy);
        int terms_of_service_index = tx_policy.indexOf(terms_of_service);
        int privacy_policy_start = tx_policy.indexOf(privacy_policy);
        // Tapping the terms phrase opens WebViewActivity with "url" and "title" extras.
        ClickableSpan clickableSpanA = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SignUpActivity.this, WebViewActivity.class);
                intent.putExtra("url", "http://api.vendor.example/v1/app/user/terms/app");
                intent.putExtra("title", "Terms");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Both links are drawn in the accent colour and underlined instead of the default
                // link style.
                ds.setColor(getResources().getColor(R.color.colorAccent));
                ds.setUnderlineText(true);
            }
        };
        // Same pattern as the terms span, but with the policy page and the title "Policy".
        ClickableSpan clickableSpanB = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SignUpActivity.this, WebViewActivity.class);
                intent.putExtra("url", "http://api.vendor.example/v1/app/user/terms/policy");
                intent.putExtra("title", "Policy");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.colorAccent));
                ds.setUnderlineText(true);
            }
        };

        // Each span covers exactly its phrase. EXCLUSIVE_EXCLUSIVE keeps text inserted at either
        // edge out of the link.
        style.setSpan(clickableSpanA, terms_of_service_index, terms_of_service_index + terms_of_service.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(clickableSpanB, privacy_policy_start, privacy_policy_start + privacy_policy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyTV.setTextSize(17);
        policyTV.setText(style);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        policyTV.setMovementMethod(LinkMovementMethod.getInstance());


        /**
         *语言环境字符串：zh_CN
         *默认语言代码：zh
         *在中国默认语言叫: 中文(中国)
         */
        Locale l1 = Locale.getDefault();
        // Debug logging of the default locale in several forms; l2 is only logged.
        Locale l2 = new Locale("", "CN");
        LogPrint.print_s("默认语言代码: " + l1.getLanguage());
        LogPrint.print_s("默认地区代码: " + l1.getCountry());
        LogPrint.print_s("locale默认地区代码: " + l2.getCountry());
        LogPrint.print_s("默认语言地区代码: " + l1.toString());
        LogPrint.print_s("国家环境三字母缩写: " + l1.getISO3Country());
        LogPrint.print_s("---------------------------------------");
        LogPrint.print_s("默认语言描述: " + l1.getDisplayLanguage());
        LogPrint.print_s("默认地区描述: " + l1.getDisplayCountry());
        LogPrint.print_s("默认语言,地区描述: " + l1.getDisplayName());
        LogPrint.print_s("---------------------------------------");
        LogPrint.print_s("在美国默认语言叫: " + l1.getDisplayLanguage(Locale.US));
        LogPrint.print_s("在美国默认地区叫: " + l1.getDisplayCountry(Locale.US));
        LogPrint.print_s("在美国默认语言,地区叫: " + l1.getDisplayName(Locale.US));

        LogPrint.print_s("---------------------------------------");
        LogPrint.print_s("语言环境三字母缩写: " + l1.getISO3Language());
        LogPrint.print_s("国家环境三字母缩写: " + l1.getISO3Country());

        LogPrint.print_s("country---->" + country);
    }

    /**
     * Each CountryCodes entry is split on commas. Field 1 (trimmed) is matched against the country
     * and field 0 is returned as an int. For example, an entry "7,AB" with input "AB" returns 7.
     * If nothing matches, the default "1" is returned. Every entry needs a comma, and its first
     * field must parse as an integer.
     */
    public int getCountryZipCode(String country) {
        String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
        String code = "1";
        for (String s : countryCodes) {
            String[] fields = s.split(",");
            if (fields[1].trim().equals(country.trim())) {
                code = fields[0];
                break;
            }
        }
        return Integer.valueOf(code);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // loadingButton is only assigned once onSignUp passes validation, so it can still be null
        // here.
        if (loadingButton != null) {
            loadingButton.cancel();
        }
    }

    private String region;
    LoadingButton loadingButton;

    public void onSignUp(View view) {
        // Each showErr method sets its error view's visibility, and that visibility is read right
        // away. The first failing field stops the submit, in the order email, password, nickname,
        // code.
        showErrMail();
        if (errEmailTV.getVisibility() == View.VISIBLE) return;
        showErrPassword();
        if (errPasswordTV.getVisibility() == View.VISIBLE) return;
        showErrName();
        if (errNiceTV.getVisibility() == View.VISIBLE) return;
        showErrVerCode();
        if (mVerCodeErrTv.getVisibility() == View.VISIBLE) return;
        // The clicked view must be a LoadingButton for this cast to succeed.
        loadingButton = (LoadingButton) view;
        loadingButton.setEnableShrink(false)
                .setLoadingEndDrawableSize(60)
                .setLoadingStrokeWidth((int) (loadingButton.getTextSize() * 0.14f));
        loadingButton.start();
        String email = nameET.getText().toString().trim();
        String password = passwordET.getText().toString().trim();
        String nickName = nickNameET.getText().toString().trim();
        String verCode = mVerCodeEt.getText().toString().trim();


        LoadingDialog.showDialog(this);
        // The host for this dialing code must be fetched and set before registering, because
        // registerEmail calls XMAccountController with whatever base URL setURL last stored.
        XMAccountController.getServerUrl(code, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String body) {
                LogPrint.print_s("result = " + result.toString());
                if (result.isResult()) {
                    try {
                        Gson gson = new Gson();
                        // The payload is turned back into JSON with Gson so JSONObject can read
                        // "host". "/v1/app" is appended, so host "h" becomes "h/v1/app".
                        String json = gson.toJson(result.getPayload());
                        JSONObject jsonObject = new JSONObject(json);
                        String host = jsonObject.getString("host") + "/v1/app";
                        LogPrint.print_s("host = " + host);
                        XMAccountController.setURL(host);
                        registerEmail(email, password, nickName, region, verCode);
                    } catch (JSONException e) {
                        LoadingDialog.dismissDialog();
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    // UI work on this path is posted with runOnUiThread before it touches the
                    // button and dialogs.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingButton.cancel();
                            LoadingDialog.dismissDialog();
                            IosDialog.defaultPositive(result.getCode(), SignUpActivity.this);
                        }
                    });
                }
            }

            @Override
            public void failed(Call call, final IOException e) {
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a ConnectException shows the network snackbar. The button and
                        // dialog are reset for any IOException.
                        if (e instanceof ConnectException) {
                            SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                        }
                        SignUpActivity.this.loadingButton.cancel();
                        LoadingDialog.dismissDialog();
                    }
                });
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                // This branch only reacts when no network is available.
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * 注册邮箱账号
     *
     * @param email
     * @param password
     * @param nickName
     * @param regions
     * @throws IOException
     */
    private void registerEmail(final String email, final String password, final String nickName,
                               final String regions, final String verCode) throws IOException {
        // The callback dismisses the loading dialog first, then updates the views on the UI
        // thread.
        XMAccountController.registerEmail(email, password, nickName, region, verCode, new CustomNetCall() {
            @Override
            public void success(final Result result, Call call, String body) {
                LoadingDialog.dismissDialog();
                LogPrint.print_s(body);
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SignUpActivity.this.loadingButton.cancel();
                        // On success, regions is stored in MMKV under "region". The success
                        // dialog's confirm button then logs in with the same credentials.
                        if (result.isResult()) {
                            MMKVUtils.getUserInstant().encode("region", regions);
                            DialogInfo dialogInfo = new DialogInfo();
                            dialogInfo.setMessage(SignUpActivity.this.getString(R.string.sign_up_registered_success));
                            dialogInfo.setPositive(getString(R.string.dialog_confirm));
                            show(dialogInfo, email, password, regions);
                        } else {
                            // Message 200 makes SingUpHandler cancel the loading button.
                            handler.sendEmptyMessage(200);
                            handler.sendEmptyMessage(200);
                            DialogInfo info = new DialogInfo();
                            // 201003: 邮箱已被注册
                            if (201003 == result.getCode()) {
                                info.setMessage(getString(R.string.sign_up_message_email_registered));
                            } else {
                                // Every other failure code is turned into text by
                                // ResultCode.getCodeMessage.
                                info.setMessage(ResultCode.getCodeMessage(result.getCode()));
                            }
                            info.setPositive(SignUpActivity.this.getString(R.string.dialog_confirm));
                            info.setNegative(SignUpActivity.this.getString(R.string.dialog_cancel));
                            // This one-argument show gives the positive button the behaviour of
                            // posting the email and finishing. Confirming a failure dialog
                            // therefore also closes the screen.
                            show(info);
                        }
                    }
                });
            }

            @Override
            public void failed(Call call, final IOException e) {
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (e instanceof ConnectException) {
                            SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                        }
                        SignUpActivity.this.loadingButton.cancel();
                        LoadingDialog.dismissDialog();
                    }
                });
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                // The base CustomNetCall error handling runs before the no-network snackbar check.
                super.error(errorInfo);
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * Only View.GONE hides the view. Any other value makes it visible with the given message.
     */
    private void errMessage(TextView view, String message, int message_hint) {
        if (message_hint == View.GONE) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(message);
        }
    }

    /**
     * The trimmed length must be 8 to 20 inclusive. For example, 7 characters shows the error,
     * while 8 or 20 hides it.
     */
    private void showErrPassword() {
        String err = passwordET.getText().toString().trim();
        int length = err.length();
        if (length < 8 || length > 20) {
            errMessage(errPasswordTV, getString(R.string.sign_et_password_hint_error), View.VISIBLE);
        } else {
            errMessage(errPasswordTV, "", View.GONE);
        }
    }

    /**
     * The code must be exactly 6 characters after trimming. The characters themselves are not
     * checked.
     */
    private void showErrVerCode() {
        String code = mVerCodeEt.getText().toString().trim();
        if (code.length() != 6) {
            errMessage(mVerCodeErrTv, getString(R.string.forgot_verification_code_error_string), View.VISIBLE);
        } else {
            errMessage(mVerCodeErrTv, "", View.GONE);
        }
    }

    /**
     * Only emptiness is checked; the address format is not validated here.
     */
    private void showErrMail() {
        String err = nameET.getText().toString().trim();
        if (TextUtils.isEmpty(err)) {
            errMessage(errEmailTV, getString(R.string.email_error_string), View.VISIBLE);
        } else {
            errMessage(errEmailTV, "", View.GONE);
        }
    }

    /**
     * The nickname only needs to be non-empty after trimming.
     */
    private void showErrName() {
        String err = nickNameET.getText().toString().trim();
        if (err.isEmpty()) {
            errMessage(errNiceTV, getString(R.string.sign_et_nickname_hint_error), View.VISIBLE);
        } else {
            errMessage(errNiceTV, "", View.GONE);
        }
    }

    /**
     * Parses the HTML, then adds a ClickableSpan over every URLSpan range it finds. The URLSpans
     * themselves stay in the builder.
     */
    private CharSequence getClickableHtml(String html) {

        Spanned spannedHtml = Html.fromHtml(html);
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            setLinkClickable(clickableHtmlBuilder, span);
        }
        return clickableHtmlBuilder;
    }

    /**
     * The new span copies the URLSpan's start, end and flags, so it covers the same text. Its
     * click only logs the URL.
     */
    private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder,
                                  final URLSpan urlSpan) {
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                LogPrint.print_s("URL-click:" + urlSpan.getURL());
            }
        };
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * The positive button's behaviour depends on its label. If it matches dialog_open_mailbox,
     * mail apps are offered first. Either way, the email is posted as a sticky "registerEmail"
     * event and the activity finishes.
     */
    private void show(final DialogInfo dialogInfo) {
        CircleDialog.Builder builder = IosDialog.getDefaultDialog();
        builder.setText(dialogInfo.getMessage());
        builder.configText(new ConfigText() {
            @Override
            public void onConfig(TextParams params) {
                params.textColor = SignUpActivity.this.getResources().getColor(R.color.color_user_menu_item_text);
            }
        });
        builder.configPositive(new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
                params.textColor = SignUpActivity.this.getResources().getColor(R.color.color_dialog_loading);
            }
        });
        builder.setPositive(dialogInfo.getPositive(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogInfo.getPositive().equals(SignUpActivity.this.getString(R.string.dialog_open_mailbox))) {
                    SignUpActivity.this.openEmail();
                    // A sticky post keeps the last value, so a subscriber that registers after
                    // this activity finishes still receives the email.
                    BusUtils.postSticky("registerEmail", SignUpActivity.this.nameET.getText().toString().trim());
                    SignUpActivity.this.finish();
                } else {
                    BusUtils.postSticky("registerEmail", SignUpActivity.this.nameET.getText().toString().trim());
                    SignUpActivity.this.finish();
                }
            }
        });
        // A negative button is only added when the label is non-empty, and its click handler does
        // nothing.
        if (dialogInfo.getNegative() != null && !dialogInfo.getNegative().isEmpty()) {
            builder.setNegative(dialogInfo.getNegative(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        builder.show(getSupportFragmentManager());
    }

    /**
     * Used after a successful registration. The confirm button logs in with the just-registered
     * email, password and region, and on success replaces the task with the home screen.
     */
    public void show(final DialogInfo dialogInfo, final String email, final String psw, final String region) {
        CircleDialog.Builder builder = IosDialog.getDefaultDialog();
        // The message is padded with a blank line above and below.
        builder.setText("\n" + dialogInfo.getMessage() + "\n");
        builder.configText(new ConfigText() {
            @Override
            public void onConfig(TextParams params) {
                params.textColor = SignUpActivity.this.getResources().getColor(R.color.color_user_menu_item_text);
            }
        });
        builder.configPositive(new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
                params.textColor = SignUpActivity.this.getResources().getColor(R.color.color_dialog_loading);
            }
        });
        builder.setPositive(dialogInfo.getPositive(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XMAccountController.LoginUser(email, psw, region, new CustomNetCall() {
                    @Override
                    public void success(Result result, Call call, String body) {
                        if (result.isResult()) {
                            Gson gson = new Gson();
                            String json = gson.toJson(result.getPayload());
                            MMKVUtils.getUserInstant().encode("country_code", code);
                            MMKVUtils.getUserInstant().encode("region", region);
                            DBUtils.getInstance().saveEmailAndPsw(email + code, psw);
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                // The access token becomes the default request header. If parsing
                                // fails, the header is left as it was, but the login flow still
                                // continues.
                                String token = jsonObject.getString("access_token");
                                OkHttpUtil.getInstance().setHeaderToken(token);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            OkHttpUtil.getInstance().setInvalid(false);
                            // The MQTT client is initialised before the home screen opens.
                            // NEW_TASK plus CLEAR_TASK removes the sign-up screens from the back
                            // stack.
                            MyMqttClient.getInstance().init(SignUpActivity.this);
                            DBUtils.getInstance().saveUserEmail(email);
                            Intent intent = new Intent(SignUpActivity.this, HomeTabHostActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            SignUpActivity.this.finish();
                        } else {
                            IosDialog.defaultPositive(result.getCode(), SignUpActivity.this);
                            LogPrint.print_s(result.toString());
                        }
                        // The loading dialog is dismissed whether the login succeeded or not.
                        LoadingDialog.dismissDialog();
                    }

                    @Override
                    public void failed(Call call, IOException e) {
                        LoadingDialog.dismissDialog();
                        LogPrint.print_s(e.toString());
                        // Only a ConnectException shows the snackbar, posted to the UI thread.
                        if (e instanceof ConnectException) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                                }
                            });
                        }
                    }

                    @Override
                    public void error(HttpErrorInfo errorInfo) {
                        super.error(errorInfo);
                        if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                        }
                    }
                });
            }
        });

        if (dialogInfo.getNegative() != null && !dialogInfo.getNegative().isEmpty()) {
            builder.setNegative(dialogInfo.getNegative(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        builder.show(getSupportFragmentManager());
    }

    /**
     * Finds every activity that handles "mailto:" and keeps one launch Intent per distinct
     * package. The first becomes the chooser target and the rest go in EXTRA_INITIAL_INTENTS, so
     * the user picks a mail app to open. Nothing is launched when no handler is found.
     */
    private void openEmail() {
        final Uri SCHEME_MAIL_TO = Uri.parse("mailto:");
        PackageManager pm = getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, SCHEME_MAIL_TO);
        List<ResolveInfo> resInfos = pm.queryIntentActivities(sendIntent, 0);
        List<String> packageNames = new ArrayList<String>();
        List<Intent> targetIntents = new ArrayList<Intent>();
        for (ResolveInfo resInfo : resInfos) { //查出EmailCilent
            String packageName = resInfo.activityInfo.packageName;
            if (!packageNames.contains(packageName)) {
                packageNames.add(packageName);
                //收集各邮件应用的启动Intent
                Intent target = pm.getLaunchIntentForPackage(packageName);
                targetIntents.add(target);
            }
        }
        if (!targetIntents.isEmpty()) {
            Intent chooserIntent = Intent.createChooser(
                    targetIntents.remove(0), "email");
            if (chooserIntent != null) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            }
        }
    }

    /**
     * Builds one Locale per ISO country code, with an empty language.
     */
    public static List<Locale> getAllLocale() {
        List<Locale> locales = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            Locale l = new Locale("", iso);
            locales.add(l);
        }
        return locales;
    }

    /**
     * Uses the same host lookup as onSignUp, then calls forgotPasswordEmail with type 1 to send a
     * code. The loading dialog shown by the caller is dismissed on every path that finishes.
     */
    private void resendCode(final String email, final String language, final String region) {
        XMAccountController.getServerUrl(code, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String body) {
                LogPrint.print_s("result = " + result.toString());
                if (result.isResult()) {
                    try {
                        Gson gson = new Gson();
                        String json = gson.toJson(result.getPayload());
                        JSONObject jsonObject = new JSONObject(json);
                        String host = jsonObject.getString("host") + "/v1/app";
                        LogPrint.print_s("host = " + host);
                        XMAccountController.setURL(host);
                        XMAccountController.forgotPasswordEmail(email, language, region, 1, new CustomNetCall() {
                            @Override
                            public void success(Result result, Call call, String body) {
                                LoadingDialog.dismissDialog();
                                if (result.isResult()) {
                                    // The send time is stored so the three-minute countdown is
                                    // measured from this moment. startTimer then begins updating
                                    // the label.
                                    DBUtils.getInstance().saveVerificationCodeFirstTime("sign_up_ver_code_time", System.currentTimeMillis());
                                    startTimer();
                                } else {
                                    IosDialog.defaultPositive(result.getCode(), SignUpActivity.this);
                                }
                            }

                            @Override
                            public void failed(Call call, IOException e) {
                                LoadingDialog.dismissDialog();
                            }

                            @Override
                            public void error(HttpErrorInfo errorInfo) {
                                super.error(errorInfo);
                                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                                    SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                                }
                            }
                        });
                    } catch (JSONException e) {
                        LoadingDialog.dismissDialog();
                        e.printStackTrace();
                    }

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.dismissDialog();
                            IosDialog.defaultPositive(result.getCode(), SignUpActivity.this);
                        }
                    });
                }
            }

            @Override
            public void failed(Call call, final IOException e) {
                // Only a ConnectException shows the snackbar. Any failure dismisses the dialog and
                // logs the exception.
                if (e instanceof ConnectException) {
                    SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
                LoadingDialog.dismissDialog();
                LogPrint.print_s(e.toString());
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });

    }

    /**
     * 设置倒计时时间
     *
     * @param isEnable false -> 倒计时时间 | true -> 点击发送验证码
     * @param duration 剩余秒数
     */
    private void setTimeTv(boolean isEnable, long duration) {
        // Disabled while counting down. In that state the "@" placeholder in the label is replaced
        // by the seconds left, so 125 gives a label containing "125".
        mVerCodeTv.setEnabled(isEnable);
        if (isEnable) {
            String text = getString(R.string.send_verification_code_str);
            mVerCodeTv.setText(text);
            return;
        } else {
            String text = getString(R.string.send_verification_code_and_time_str).replace("@", "" + duration);
            mVerCodeTv.setText(text);
        }
    }

    // 启动倒计时
    private synchronized void startTimer() {
        // Creates a fresh Timer whose task runs immediately and then every 1000 ms. It is
        // synchronized with stopTimer, so the two cannot interleave their field updates.
        mTimer = new Timer();
        mTimerTask = new MyTimerTask();
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    // 停止倒计时
    private synchronized void stopTimer() {
        // Cancels the task and the timer, purges queued tasks and clears both fields, so a later
        // startTimer begins cleanly.
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    // 倒计时任务
    private class MyTimerTask extends TimerTask {
        /**
         * Elapsed time is read on the timer thread and the views are changed on the UI thread. For
         * example, a send 60000 ms ago gives (180000 - 60000) / 1000 = 120 seconds left. Once
         * 180000 ms or more have passed, the button is enabled and the timer stops itself.
         */
        @Override
        public void run() {
            final long timerDiffernce = System.currentTimeMillis() - DBUtils.getInstance().getVerificationCodeFirstTime("sign_up_ver_code_time");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (timerDiffernce < MAX_TIME) {
                        setTimeTv(false, (MAX_TIME - timerDiffernce) / 1000);
                    } else {
                        setTimeTv(true, 0);
                        stopTimer();
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticking while the screen is not in front; onResume starts it again.
        stopTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also stops the timer on destroy, so no Timer thread keeps running after the activity is
        // gone.
        stopTimer();
    }

    /**
     * Dialing code 86 maps to "CN"; every other code maps to "en".
     */
    private String getLanguage(int code) {
        String language;

        if (code == 86) {
            language = "CN";
        } else {
            language = "en";
        }

        return language;
    }

    /**
     * Holds the activity weakly and ignores messages once the activity has been collected. Only
     * what == 200 is acted on, by cancelling loadingButton if one has been set.
     */
    class SingUpHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        SingUpHandler(Activity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 200:
                        if (loadingButton != null) {
                            loadingButton.cancel();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


}
