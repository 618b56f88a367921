/*
 * Runs the account sign-up screen: it reads the email, password, nickname and emailed verification
 * code, checks them, then asks the account service for a regional host before registering. The
 * host lookup always comes first, because it sets the base URL that the registration and
 * code-sending calls use. A "send code" button starts a three-minute cooldown, timed from a stored
 * timestamp by a one-second Timer that is stopped on pause and restarted on resume. On success a
 * dialog lets the user log in right away with the same credentials, which stores the session and
 * opens the home screen as a new task.
 */
package com.xm.adorcam.activity.user;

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
import android.text.Spannable;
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

import com.flod.loadingbutton.LoadingButton;
import com.google.gson.Gson;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.DialogInfo;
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
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up activity; its layout comes from initLayout, and the region and dial code chosen here go
 * into every account request.
 */
public class SignUpActivity extends BaseActivity {
    private TextView policyTV;
    private EditText emailET, passwordET, nickNameET, mVerCodeEt;
    LoadingButton loadingButton;
    private TextView countryTV, codeTv, errEmailTV, errPasswordTV, errNiceTV, mVerCodeErrTv, mVerCodeTv;
    private ImageView eyeIV;
    /**
     * Telephone dial code for the chosen region, such as 86; it selects the server region, the
     * code language and the key used to store credentials.
     */
    private int code;
    /**
     * Cancels the loading button when a failed registration sends message 200.
     */
    private SingUpHandler handler;
    /**
     * region holds the ISO country code sent with requests; country is only written to the log in
     * onResume.
     */
    private String country, region;
    private CommonTitleBar titleBar;
    /**
     * Cooldown between verification-code sends: 3 × 60 × 1000 = 180000 ms, three minutes.
     */
    private final long MAX_TIME = 3 * 60 * 1000;
    /**
     * Timer and task that drive the countdown, created by startTimer and cleared to null by
     * stopTimer.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the stored send time to 0, so elapsed time is at least MAX_TIME and the first
        // timer tick enables the send button and stops the timer.
        DBUtils.getInstance().saveVerificationCodeFirstTime("sign_up_ver_code_time", 0L);
        countryTV = findViewById(R.id.sign_up_country);
        codeTv = findViewById(R.id.sign_up_country_num);
        emailET = findViewById(R.id.sign_up_name_et);
        passwordET = findViewById(R.id.sign_up_password_et);
        nickNameET = findViewById(R.id.sign_up_nickname_et);
        titleBar = findViewById(R.id.sign_up_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        errEmailTV = findViewById(R.id.sign_up_email_err_tv);
        errPasswordTV = findViewById(R.id.sign_up_password_err_tv);
        errNiceTV = findViewById(R.id.sign_up_nick_err_tv);
        policyTV = findViewById(R.id.sign_up_policy);
        emailET.addTextChangedListener(emailWatcher);
        mVerCodeEt = findViewById(R.id.sign_up_ver_code_et);
        mVerCodeTv = findViewById(R.id.sign_up_ver_code_tv);
        mVerCodeErrTv = this.findViewById(R.id.sign_up_email_ver_code_tv);
        emailET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

            }
        });
        passwordET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Password and nickname are checked when their field loses focus, so an error
                // shows before the user presses sign up.
                if (!b) showErrPassword();
            }
        });
        nickNameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) showErrName();
            }
        });
        // The password starts out visible; the eye icon toggles between plain and masked text by
        // comparing against the shared HideReturns instance.
        passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        handler = new SingUpHandler(this);
        eyeIV = findViewById(R.id.guide_wifi_password_eye);
        eyeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordET.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
                    eyeIV.setImageResource(R.drawable.edit_not_display);
                    passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    eyeIV.setImageResource(R.drawable.edit_display);
                    passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });
        // Picks a starting region from the device locale, with Locale.US as the fallback.
        Locale l = Locale.getDefault();
        if (l == null) {
            l = Locale.US;
        }

        // With a three-letter country of CHN the country name is shown in the device language;
        // otherwise it is shown in US English.
        if (l.getISO3Country().toUpperCase().equals("CHN")) {
            AppLog.log("pin ---- > 国内");
            countryTV.setText(l.getDisplayCountry());
        } else {
            countryTV.setText(l.getDisplayCountry(Locale.US));
        }
        // Dial code and region both come from the locale's two-letter country, so the two always
        // describe the same region until the user picks another.
        code = getCountryZipCode(l.getCountry());
        codeTv.setText("+" + code);
        region = l.getCountry();
        mVerCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the email is checked before a code is sent; if the email error shows, no
                // request is made and no loading dialog appears.
                showErrMail();
                if (errEmailTV.getVisibility() == View.VISIBLE) {
                    return;
                }
                LoadingDialog.showDialog(SignUpActivity.this);
                String email = emailET.getText().toString().trim();
                // Dial code 86 requests the code message in "CN", any other code in "en".
                String lang = getLanguage(code);
                resendCode(email, lang, region);
            }
        });
    }

    /**
     * Click handler for the country row; opens the country picker with request code 100, and
     * onActivityResult reads its answer.
     */
    public void onSelectCountry(View v) {
        Intent intent = new Intent(SignUpActivity.this, UserCountryActivity.class);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker reports success with result code 200 and the extras "country" (two-letter
        // code) and "countryName" (display text).
        if (resultCode == 200) {
            String countryCode = data.getStringExtra("country");
            String countryName = data.getStringExtra("countryName");
            // A Locale with an empty language is built only to normalize the country code before
            // the dial-code lookup.
            Locale l = new Locale("", countryCode);
            countryTV.setText(countryName);
            code = getCountryZipCode(l.getCountry());
            codeTv.setText("+" + code);
            region = l.getCountry();
        }
    }

    /**
     * Maps a dial code to a language tag: 86 gives "CN", any other value, including the fallback
     * 1, gives "en".
     */
    private String getLanguage(int code) {
        String lang = "";
        if (code == 86) {
            lang = "CN";
        } else {
            lang = "en";
        }
        return lang;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the countdown after a pause; it is computed from the stored send time, so time
        // spent away from the screen is still counted.
        startTimer();
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });
        String tos = getString(R.string.sign_tx_policy_terms_of_service);
        String privacy = getString(R.string.sign_tx_policy_privacy_policy);
        // The agreement text is joined from four string resources; the positions of the two link
        // texts are then found with indexOf to place the clickable spans.
        String txAll = getString(R.string.sign_tx_policy) + tos + getString(R.string.sign_tx_policy_and) + privacy;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(txAll);
        int indexTos = txAll.indexOf(tos);
        int lengthTos = tos.length();
        int indexPrivacy = txAll.indexOf(privacy);
        int lengthPrivacy = privacy.length();
        // Tapping the terms link opens WebViewActivity with "url" and "title" extras; the span
        // colours the text with the accent colour and underlines it.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SignUpActivity.this, WebViewActivity.class);
                intent.putExtra("url", "https://api.vendor.example/v1/app/user/terms/service");
                intent.putExtra("title", "Terms");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.colorAccent));
                ds.setUnderlineText(true);
            }
        }, indexTos, indexTos + lengthTos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Same as the terms span, but it opens the privacy policy page titled "Policy".
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SignUpActivity.this, WebViewActivity.class);
                intent.putExtra("url", "https://api.vendor.example/v1/app/user/terms/policy");
                intent.putExtra("title", "Policy");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.colorAccent));
                ds.setUnderlineText(true);
            }
        }, indexPrivacy, indexPrivacy + lengthPrivacy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyTV.setTextSize(17);
        policyTV.setText(spannableStringBuilder);
        // LinkMovementMethod is needed for the TextView to pass taps to the ClickableSpans;
        // without it the links draw but do nothing.
        policyTV.setMovementMethod(LinkMovementMethod.getInstance());
        // Writes the device locale's codes and display names to the log; nothing on screen depends
        // on these lines.
        Locale locale = Locale.getDefault();
        Locale locale2 = new Locale("", "CN");
        AppLog.log("默认语言代码: " + locale.getLanguage());
        AppLog.log("默认地区代码: " + locale.getCountry());
        AppLog.log("locale默认地区代码: " + locale2.getCountry());
        AppLog.log("默认语言地区代码: " + locale.toString());
        AppLog.log("国家环境三字母缩写: " + locale.getISO3Country());
        AppLog.log("---------------------------------------");
        AppLog.log("默认语言描述: " + locale.getDisplayLanguage());
        AppLog.log("默认地区描述: " + locale.getDisplayCountry());
        AppLog.log("默认语言,地区描述: " + locale.getDisplayName());
        AppLog.log("---------------------------------------");
        AppLog.log("在美国默认语言叫: " + locale.getDisplayLanguage(Locale.US));
        AppLog.log("在美国默认地区叫: " + locale.getDisplayCountry(Locale.US));
        AppLog.log("在美国默认语言,地区叫: " + locale.getDisplayName(Locale.US));
        AppLog.log("---------------------------------------");
        AppLog.log("语言环境三字母缩写: " + locale.getISO3Language());
        AppLog.log("国家环境三字母缩写: " + locale.getISO3Country());
        AppLog.log("country---->" + country);
    }

    /**
     * Handler that holds the activity through a WeakReference; on message what 200 it cancels the
     * loading button, but only while the activity is still reachable.
     */
    class SingUpHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        SingUpHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            //强引用，避免GC
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                if (msg.what == 200) {
                    if (loadingButton != null) loadingButton.cancel();
                }
            }
        }
    }

    /**
     * Looks up the dial code for a two-letter country in the CountryCodes array, whose entries are
     * split on commas as "dialCode,country": for "44,GB" and the argument "GB" it returns 44. If
     * no entry matches, zipCode stays empty, parseInt throws, and the catch returns 1; a malformed
     * entry without a comma also ends in 1.
     */
    public int getCountryZipCode(String country) {
        try {
            String zipCode = "";
            String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
            for (int i = 0; i < countryCodes.length; i++) {
                String[] fields = countryCodes[i].split(",");
                if (fields[1].trim().equals(country.trim())) {
                    zipCode = fields[0];
                    break;
                }
            }
            return Integer.parseInt(zipCode);
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable edit) {
        }
    };

    /**
     * Stops the loading animation when the screen is no longer visible, so it does not keep
     * spinning after the user comes back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (loadingButton != null) {
            loadingButton.cancel();
        }
    }

    /**
     * Sign-up click handler. Fields are checked in order (email, password, nickname, code) and it
     * returns at the first one that fails, so at most one new error is shown per press. The
     * clicked view must be a LoadingButton, because it is cast and kept for later cancellation.
     */
    public void onSignUp(View view) {
        showErrMail();
        if (errEmailTV.getVisibility() == View.VISIBLE) return;
        showErrPassword();
        if (errPasswordTV.getVisibility() == View.VISIBLE) return;
        showErrName();
        if (errNiceTV.getVisibility() == View.VISIBLE) return;
        showErrVerCode();
        if (mVerCodeErrTv.getVisibility() == View.VISIBLE) return;
        loadingButton = (LoadingButton) view;
        // Stroke width is 14% of the text size, cut to an int: a 40 px text gives 5.6, which
        // becomes 5.
        loadingButton.setEnableShrink(false).setLoadingEndDrawableSize(60).setLoadingStrokeWidth((int) (loadingButton.getTextSize() * 0.14f));
        loadingButton.start();
        String email = emailET.getText().toString().trim();
        String password = passwordET.getText().toString().trim();
        String nickName = nickNameET.getText().toString().trim();
        String vercode = mVerCodeEt.getText().toString().trim();
        LoadingDialog.showDialog(SignUpActivity.this);
        // Two steps: the dial code first yields a regional host, whose value plus "/v1/app"
        // becomes the base URL; only then is registerEmail called, so registration always goes to
        // that region's server.
        XMAccountController.getServerUrl(code, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String str) {
                AppLog.log("result = " + result.toString());
                // A false result means the host lookup was refused; the button and dialog are
                // reset on the UI thread and the result code is shown in a dialog.
                if (result.isResult()) {
                    try {
                        String json = new Gson().toJson(result.getPayload());
                        JSONObject obj = new JSONObject(json);
                        String url = obj.getString("host");
                        url += "/v1/app";
                        AppLog.log("host = " + url);
                        XMAccountController.setURL(url);
                        registerEmail(email, password, nickName, region, vercode);
                    } catch (JSONException e) {
                        LoadingDialog.dismissDialog();
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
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
            public void failed(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (e instanceof ConnectException) {
                            SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                        }
                        loadingButton.cancel();
                        LoadingDialog.dismissDialog();
                    }
                });

            }

            @Override
            public void error(HttpErrorInfo error) {
                // Error bar shown only when the device reports no network.
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * Sends the registration request. On success it saves the region and offers a dialog that logs
     * the user in; on failure it stops the loading button through the handler and shows a dialog
     * chosen by the result code.
     */
    private void registerEmail(String email, String password, String nickName, String regions, String verCode) throws IOException {
        XMAccountController.registerEmail(email, password, nickName, region, verCode, new CustomNetCall() {
            @Override
            public void success(Result result, Call call, String ss) {
                LoadingDialog.dismissDialog();
                AppLog.log(ss);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingButton.cancel();
                        if (result.isResult()) {
                            // The region is saved under "region" right after registration, before
                            // any login.
                            MMKVUtils.getUserInstant().encode("region", regions);
                            DialogInfo dialogInfo = new DialogInfo();
                            dialogInfo.setMessage(getString(R.string.sign_up_registered_success));
                            dialogInfo.setPositive(getString(R.string.dialog_confirm));
                            show(dialogInfo, email, password, regions);
                        } else {
                            handler.sendEmptyMessage(200);
                            handler.sendEmptyMessage(200);
                            DialogInfo dialogInfo = new DialogInfo();
                            // Result code 201003 gets its own email-already-registered message;
                            // every other code is turned into text by ResultCode.getCodeMessage.
                            if (201003 == result.getCode()) {
                                dialogInfo.setMessage(getString(R.string.sign_up_message_email_registered));
                            } else {
                                dialogInfo.setMessage(ResultCode.getCodeMessage(result.getCode()));
                            }
                            dialogInfo.setPositive(getString(R.string.dialog_confirm));
                            dialogInfo.setNegative(getString(R.string.dialog_cancel));

                            // Failure dialogs get both confirm and cancel buttons, unlike the
                            // success dialog, which has only confirm.
                            show(dialogInfo, result.getCode());
                        }

                    }
                });

            }

            @Override
            public void failed(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (e instanceof ConnectException) {
                            SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                        }
                        loadingButton.cancel();
                        LoadingDialog.dismissDialog();
                    }
                });

            }

            @Override
            public void error(HttpErrorInfo error) {
                super.error(error);
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }


    /**
     * Hides the error view for View.GONE; any other value shows it with the given text, so
     * INVISIBLE is treated as visible.
     */
    private void errMessage(TextView textView, String str, int visibility) {
        if (visibility == View.GONE) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(str);
        }
    }

    /**
     * The password must be 8 to 20 characters after trimming: "  abc12345 " trims to 8 and passes,
     * while "abc1234" at 7 fails.
     */
    private void showErrPassword() {
        String password = passwordET.getText().toString().trim();
        int length = password.length();
        //密码长度须为8-20位
        if (length < 8 || length > 20) {
            errMessage(errPasswordTV, getString(R.string.sign_et_password_hint_error), View.VISIBLE);
        } else {
            errMessage(errPasswordTV, "", View.GONE);
        }
    }

    /**
     * The code must be exactly 6 characters after trimming; letters are not rejected here.
     */
    private void showErrVerCode() {
        String code = mVerCodeEt.getText().toString().trim();
        //验证码错误
        if (code.length() != 6) {
            errMessage(mVerCodeErrTv, getString(R.string.forgot_verification_code_error_string), View.VISIBLE);
        } else {
            errMessage(mVerCodeErrTv, "", View.GONE);
        }
    }

    /**
     * The email is only checked to be non-empty after trimming; its format is not checked here.
     */
    private void showErrMail() {
        String email = emailET.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            errMessage(errEmailTV, getString(R.string.email_error_string), View.VISIBLE);
            return;
        }
        errMessage(errEmailTV, "", View.GONE);
    }

    /**
     * A nickname made only of spaces trims to empty and fails.
     */
    private void showErrName() {
        String name = nickNameET.getText().toString().trim();
        //昵称不能为空
        if (name.isEmpty()) {
            errMessage(errNiceTV, getString(R.string.sign_et_nickname_hint_error), View.VISIBLE);
        } else {
            errMessage(errNiceTV, "", View.GONE);
        }
    }

    /**
     * Parses HTML and, for each URLSpan, adds a ClickableSpan over the same range with the same
     * flags; the added span only logs the link's URL.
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

    private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan) {
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View view) {
                AppLog.log("URL-click:" + urlSpan.getURL());
            }
        };
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * Dialog for a failed registration. Its confirm button posts a sticky "registerEmail" event
     * with the trimmed email and closes the screen, except for result code 201006, where the user
     * stays to edit the form. A confirm label equal to the open-mailbox string also launches an
     * email app.
     */
    private void show(DialogInfo dialogInfo, int code) {
        CircleDialog.Builder defaultDialog = IosDialog.getDefaultDialog();
        defaultDialog.setText(dialogInfo.getMessage());
        defaultDialog.configText(new ConfigText() {
            @Override
            public void onConfig(TextParams params) {
                params.textColor = getResources().getColor(R.color.color_user_menu_item_text);
            }
        });
        defaultDialog.configPositive(new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
                params.textColor = getResources().getColor(R.color.color_dialog_loading);
            }
        });
        defaultDialog.setPositive(dialogInfo.getPositive(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialogInfo.getPositive().equals(getString(R.string.dialog_open_mailbox))) {
                    openEmail();
                    EventBus.getDefault().postSticky(ABusBase.newInstance("registerEmail", emailET.getText().toString().trim()));
                    finish();
                } else {
                    EventBus.getDefault().postSticky(ABusBase.newInstance("registerEmail", emailET.getText().toString().trim()));
                    if (code != 201006) finish();
                }
            }
        });
        // A cancel button is added only when a non-empty label is set; its click does nothing
        // beyond closing the dialog.
        if (dialogInfo.getNegative() != null && !dialogInfo.getNegative().isEmpty()) {
            defaultDialog.setNegative(dialogInfo.getNegative(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        defaultDialog.show(getSupportFragmentManager());
    }

    /**
     * Success dialog for registration. Its confirm button logs in with the same email, password
     * and region and, on success, stores the session and opens the home screen.
     */
    public void show(DialogInfo dialogInfo, String email, String psw, String region) {
        CircleDialog.Builder defaultDialog = IosDialog.getDefaultDialog();
        // Blank lines before and after the message add vertical space inside the dialog.
        defaultDialog.setText("\n" + dialogInfo.getMessage() + "\n");
        defaultDialog.configText(new ConfigText() {
            @Override
            public void onConfig(TextParams params) {
                params.textColor = getResources().getColor(R.color.color_user_menu_item_text);
            }
        });
        defaultDialog.configPositive(new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
                params.textColor = getResources().getColor(R.color.color_dialog_loading);
            }
        });
        defaultDialog.setPositive(dialogInfo.getPositive(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                XMAccountController.LoginUser(email, psw, region, new CustomNetCall() {
                    @Override
                    public void success(Result result, Call call, String string) {
                        if (result.isResult()) {
                            String content = new Gson().toJson(result.getPayload());
                            MMKVUtils.getUserInstant().encode("country_code", code);
                            MMKVUtils.getUserInstant().encode("region", region);
                            DBUtils.getInstance().saveEmailAndPsw(email + code, psw);
                            try {
                                JSONObject obj = new JSONObject(content);
                                // The access_token from the payload becomes the request header
                                // token; if it is missing, the exception is printed and the login
                                // steps still go on.
                                String token = obj.getString("access_token");
                                OkHttpUtil.getInstance().setHeaderToken(token);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            OkHttpUtil.getInstance().setInvalid(false);
                            // The MQTT client starts only after the token is set and the session
                            // is marked valid.
                            MyMqttClient.getInstance().init(SignUpActivity.this);
                            DBUtils.getInstance().saveUserEmail(email, false);
                            Intent intent = new Intent(SignUpActivity.this, HomeTabHostActivity.class);
                            // NEW_TASK together with CLEAR_TASK clears the existing task, so Back
                            // from home does not return to sign-up or to the screens before it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            IosDialog.defaultPositive(result.getCode(), SignUpActivity.this);
                            AppLog.log(result.toString());
                        }
                        // The loading dialog is closed after both a successful and a refused
                        // login.
                        LoadingDialog.dismissDialog();
                    }

                    @Override
                    public void failed(Call call, IOException e) {
                        LoadingDialog.dismissDialog();
                        AppLog.log(e.toString());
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
                    public void error(HttpErrorInfo error) {
                        super.error(error);
                        if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                        }
                    }
                });

            }
        });
        if (dialogInfo.getNegative() != null && !dialogInfo.getNegative().isEmpty()) {
            defaultDialog.setNegative(dialogInfo.getNegative(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        defaultDialog.show(getSupportFragmentManager());
    }

    /**
     * Finds apps that handle mailto: links, removes duplicates by package name, and starts a
     * chooser built from each app's launch intent; the first intent is the chooser's base and the
     * rest go into EXTRA_INITIAL_INTENTS. If no app matches, nothing starts.
     */
    private void openEmail() {
        PackageManager pm = getPackageManager();
        Uri uri = Uri.parse("mailto:");
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
        List<ResolveInfo> emailApps = pm.queryIntentActivities(emailIntent, 0);
        List<String> activityList = new ArrayList<>();
        List<Intent> targetedShareIntents = new ArrayList<>();

        for (ResolveInfo resolveInfo : emailApps) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (!activityList.contains(packageName)) {
                activityList.add(packageName);
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                targetedShareIntents.add(intent);
            }
        }

        if (!targetedShareIntents.isEmpty()) {
            Intent chooserIntent = targetedShareIntents.remove(0);
            chooserIntent = Intent.createChooser(chooserIntent, "email");
            if (chooserIntent != null) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            }
        }
    }

    /**
     * Returns one Locale for each ISO 3166 country code, each with an empty language.
     */
    public static List<Locale> getAllLocale() {
        List<Locale> localeList = new ArrayList<Locale>();
        String[] countries = Locale.getISOCountries();
        for (String country : countries) {
            Locale obj = new Locale("", country);
            localeList.add(obj);
        }
        return localeList;
    }

    /**
     * Sends a verification code after the same host lookup as sign-up, passing 1 as the fourth
     * argument of forgotPasswordEmail. A successful send stores the current time as the cooldown
     * start and restarts the timer, which turns the button into a countdown.
     */
    private void resendCode(String email, String lang, String region) {
        XMAccountController.getServerUrl(code, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String ss) {
                AppLog.log("result = " + result.toString());
                if (result.isResult()) {
                    try {
                        String json = new Gson().toJson(result.getPayload());
                        JSONObject obj = new JSONObject(json);
                        String url = obj.getString("host");
                        url += "/v1/app";
                        AppLog.log("host = " + url);
                        XMAccountController.setURL(url);
                        XMAccountController.forgotPasswordEmail(email, lang, region, 1, new CustomNetCall() {
                            @Override
                            public void success(Result result, Call call, String str) {
                                LoadingDialog.dismissDialog();
                                if (result.isResult()) {
                                    // The send time is stored before startTimer, so the first tick
                                    // already sees less than MAX_TIME elapsed and disables the
                                    // button.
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
                            public void error(HttpErrorInfo error) {
                                super.error(error);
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
            public void failed(Call call, IOException e) {
                // A ConnectException shows the network error bar; every failure closes the loading
                // dialog.
                if (e instanceof ConnectException) {
                    SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
                LoadingDialog.dismissDialog();
                AppLog.log(e.toString());
            }

            @Override
            public void error(HttpErrorInfo error) {
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(SignUpActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * When enabled, the button shows the plain send label; when disabled, the "@" in the countdown
     * string is replaced by the seconds left and clicks are blocked.
     */
    private void setTimeTv(boolean enabled, long seconds) {
        mVerCodeTv.setEnabled(enabled);
        if (enabled) {
            String str = getString(R.string.send_verification_code_str);
            mVerCodeTv.setText(str);
        } else {
            String str = getString(R.string.send_verification_code_and_time_str).replace("@", "" + seconds);
            mVerCodeTv.setText(str);
        }
    }

    /**
     * Ticks right away and then every 1000 ms. It is synchronized with stopTimer because ticks
     * stop the timer from the UI thread while lifecycle methods also start and stop it.
     */
    private synchronized void startTimer() {
        mTimer = new Timer();
        mTimerTask = new MyTimerTask();
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    /**
     * Cancels and clears the task and timer; once both are null, further calls do nothing, so
     * pause, destroy and the final tick can all call it.
     */
    private synchronized void stopTimer() {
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

    /**
     * Each tick reads the stored send time on the Timer thread, then updates the button on the UI
     * thread. If the code was sent 30 s ago, elapsed is 30000 ms and (180000 − 30000) / 1000 = 150
     * seconds are shown. When elapsed reaches 180000 ms, the button is enabled and the timer stops
     * itself.
     */
    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            long clickTime = DBUtils.getInstance().getVerificationCodeFirstTime("sign_up_ver_code_time");
            long totalTime = System.currentTimeMillis() - clickTime;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (totalTime < MAX_TIME) {
                        setTimeTv(false, (MAX_TIME - totalTime) / 1000);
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
        // The timer is stopped whenever the screen leaves the foreground; onResume creates a new
        // one.
        stopTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer again on destroy, in case a timer is still running at that point.
        stopTimer();
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_sign_up_layout;
    }
}
