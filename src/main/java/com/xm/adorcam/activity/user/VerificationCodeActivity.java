/*
 * Completes a password reset with an emailed verification code. The user enters a six-digit code
 * and a new password, and both are sent to the reset request; after the user confirms the success
 * dialog, the screen logs in with the new credentials and opens the home screen in a fresh task. A
 * resend countdown is driven by a send timestamp stored through DBUtils under
 * "forget_ver_code_time". A Timer runs while the screen is resumed and recomputes the remaining
 * time from that timestamp every second. A successful resend stores a new timestamp and restarts
 * the Timer. Region, language and country code come from the launching intent.
 */
package com.xm.adorcam.activity.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.xm.adorcam.common.DialogClickType;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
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
import com.xm.adorcam.views.VerificationCodeView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the code view's listener so each finished entry is stored in mVerificationCodeStr,
 * which changePassword then validates.
 */
public class VerificationCodeActivity extends BaseActivity implements VerificationCodeView.OnTextChangeListener {
    private ImageView eyeIV;
    private EditText mPswEt;
    private LoadingButton mLoadingButton;
    private TextView mEmailTv;
    private TextView mTimerTv;
    private TextView mCallUsTv;
    /**
     * Kept in a field because the Runnable in defaultPositive shows it later on the UI thread.
     */
    private CircleDialog.Builder builder;

    private VerificationCodeView mVerificationCodeView;

    private String mRegion;
    private String mLanguage;
    /**
     * Country code from the intent, or -1 when the extra is absent; it is persisted on login and
     * appended to the account to form the credential key.
     */
    private int mCode;

    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * 180000 ms, which is three minutes; resend stays disabled until this much time has passed
     * since the stored send timestamp.
     */
    private final long MAX_TIME = 180 * 1000L; //允许请求的时间限制
    /**
     * Null until the code view first reports a finished entry; it then holds the last reported
     * value.
     */
    private String mVerificationCodeStr;
    private CommonTitleBar mTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the code, password and
        // button can stay on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Must run before initData, which attaches listeners to the views found here.
        initView();
        initData();
    }

    private void initView() {
        mTitleBar = findViewById(R.id.verification_code_title_bar);
        mEmailTv = findViewById(R.id.verification_code_email_tv);
        mTimerTv = findViewById(R.id.verification_code_time_tv);
        mCallUsTv = findViewById(R.id.verification_code_help_call_us_tv);
        mPswEt = findViewById(R.id.verification_code_psw_et);
        // The password starts out visible, because HideReturnsTransformationMethod shows the typed
        // characters.
        mPswEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        eyeIV = findViewById(R.id.guide_wifi_password_eye);
        eyeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The identity comparison works because both branches install the shared
                // getInstance() singletons.
                if (mPswEt.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
                    eyeIV.setImageResource(R.drawable.edit_not_display);
                    mPswEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    eyeIV.setImageResource(R.drawable.edit_display);
                    mPswEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });
        mVerificationCodeView = findViewById(R.id.verification_code_et);
        mVerificationCodeView.setOnTextChangeListener(this);
        mLoadingButton = findViewById(R.id.verification_code_bt);
    }

    private void initData() {
        mRegion = getIntent().getStringExtra("region");
        mLanguage = getIntent().getStringExtra("language");
        mCode = getIntent().getIntExtra("code", -1);
        // The email is shown in mEmailTv and later read back from that view as the account for
        // resend, live chat, reset and login.
        String email = getIntent().getStringExtra("email_key");
        mEmailTv.setText(email);

        mTitleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // Only the title bar's left button closes the screen. Every other action is ignored.
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });
        //重发按钮
        mTimerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingDialog.showDialog(VerificationCodeActivity.this);
                String account = mEmailTv.getText().toString();
                // Type 2 means email, per resendCode's doc; the loading dialog shown above is
                // dismissed in resendCode's callbacks.
                resendCode(account, mLanguage, mRegion, 2);
            }
        });
        //重置密码
        mLoadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword(mLoadingButton);
            }
        });
        //线上聊天
        mCallUsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLiveChat();
            }
        });
    }

    /**
     * Requests a live-chat URL for this account and region, then opens it in WebViewActivity and
     * closes this screen. If the payload cannot be parsed, the loading dialog is dismissed and the
     * user stays here.
     */
    private void openLiveChat() {
        LoadingDialog.showDialog(this);
        String account = mEmailTv.getText().toString().trim();
        XMAccountController.postLiveChat(account, mRegion, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                if (result.isResult()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Gson gson = new Gson();
                            // The payload is serialized back to JSON with Gson so that org.json
                            // can read its "chat_url" field by name.
                            String url = gson.toJson(result.getPayload());
                            try {
                                JSONObject jsonObject = new JSONObject(url);
                                url = jsonObject.getString("chat_url");
                                AppLog.log("url = " + url);
                                Intent intent = new Intent(VerificationCodeActivity.this, WebViewActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("title", getResources().getString(R.string.help_live_chat));
                                finish();
                                startActivity(intent);
                                LoadingDialog.dismissDialog();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LoadingDialog.dismissDialog();
                            }
                        }
                    });
                } else {
                    LoadingDialog.dismissDialog();
                    IosDialog.defaultPositive(result.getCode(), VerificationCodeActivity.this);
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo error) {
                LoadingDialog.dismissDialog();
                // A snackbar appears only when the device has no network; other errors just
                // dismiss the loading dialog.
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(VerificationCodeActivity.this, mTitleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * 忘记密码
     * 重置密码
     */
    private void changePassword(LoadingButton loadingButton) {
        // The code must be exactly six characters; a null code (nothing entered yet) or "12345"
        // shows the error toast and no request is sent.
        if (TextUtils.isEmpty(mVerificationCodeStr) || mVerificationCodeStr.length() != 6) {
            Toast.makeText(this, getString(R.string.forgot_verification_code_error_string), Toast.LENGTH_SHORT).show();
            return;
        }
        // The trimmed password must be 8 to 20 characters inclusive: 7 characters is rejected and
        // 20 is accepted. The value sent is trimmed as well, so leading and trailing spaces never
        // reach the server.
        if (mPswEt.getText().toString().trim().length() < 8 || mPswEt.getText().toString().trim().length() > 20) {
            Toast.makeText(this, getString(R.string.account_change_error_password), Toast.LENGTH_SHORT).show();
            return;
        }
        // The stroke width is 14% of the text size, truncated to an int: a 40 px text size gives
        // 5.6, which becomes 5.
        loadingButton.setEnableShrink(false).setLoadingEndDrawableSize(60).setLoadingStrokeWidth((int) (loadingButton.getTextSize() * 0.14f));
        loadingButton.start();

        String email = mEmailTv.getText().toString();
        String psw = mPswEt.getText().toString().trim();
        XMAccountController.resetPasswordEmail(email, psw, mRegion, mLanguage, mVerificationCodeStr, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                if (result.isResult()) {
                    // Login starts only after the user taps OK; it reuses the same trimmed
                    // password that was just sent for the reset.
                    IosDialog.defaultPositive(getString(R.string.forgot_verification_code_reset_password_complete), VerificationCodeActivity.this, new IosDialog.DialogClickListener() {
                        @Override
                        public void listener(DialogClickType type) {
                            if (type == DialogClickType.CLICK_TYPE_OK) {
                                LoadingDialog.showDialog(VerificationCodeActivity.this);
                                login(email, psw, mRegion);
                            }
                        }
                    });
                } else {
                    IosDialog.defaultPositive(result.getCode(), VerificationCodeActivity.this);
                }
                // The button animation is cancelled after both a success and a failure result.
                cancelLoadingBtnAnim();
            }

            @Override
            public void failed(Call call, IOException e) {
                cancelLoadingBtnAnim();
            }

            @Override
            public void error(HttpErrorInfo error) {
                cancelLoadingBtnAnim();
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(VerificationCodeActivity.this, mTitleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * On success this saves the country code, region and credentials, installs the access token as
     * the request header and clears the invalid flag. It then opens the home screen in a new task.
     */
    private void login(String account, String password, String region) {
        XMAccountController.LoginUser(account, password, region, new CustomNetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                LoadingDialog.dismissDialog();
                if (result.isResult()) {
                    Gson gson = new Gson();
                    String data = gson.toJson(result.getPayload());
                    MMKVUtils.getUserInstant().encode("country_code", mCode);
                    MMKVUtils.getUserInstant().encode("region", region);
                    DBUtils.getInstance().saveEmailAndPsw(account + mCode, password);
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        String tempToken = jsonObject.getString("access_token");
                        // If "access_token" is missing, the exception is caught and no header
                        // token is set, but navigation to home still happens.
                        OkHttpUtil.getInstance().setHeaderToken(tempToken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    OkHttpUtil.getInstance().setInvalid(false);
                    DBUtils.getInstance().saveUserEmail(account, false);
                    Intent intent = new Intent(VerificationCodeActivity.this, HomeTabHostActivity.class);
                    // NEW_TASK plus CLEAR_TASK empties the back stack, so Back from home cannot
                    // return to the reset flow.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    IosDialog.defaultPositive(result.getCode(), VerificationCodeActivity.this);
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
                    SnackBarUtils.topErrorMessage(VerificationCodeActivity.this, mTitleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * Runs on the Timer's background thread once per second. It reads the stored send time,
     * computes the elapsed milliseconds and posts the label update to the UI thread.
     */
    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            long startTime = DBUtils.getInstance().getVerificationCodeFirstTime("forget_ver_code_time");
            long currentTime = System.currentTimeMillis();
            long millis = currentTime - startTime;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (millis < MAX_TIME) {
                        // Integer division truncates: with 100500 ms elapsed, 79500 ms remain and
                        // the label shows 79 seconds.
                        setTimeTv(false, (MAX_TIME - millis) / 1000);
                    } else {
                        // Once 180000 ms or more have elapsed, resend is enabled and ticking stops
                        // until startTimer runs again.
                        setTimeTv(true, 0);
                        stopTimer();
                    }
                }
            });
        }
    }

    /**
     * 改变button状态
     *
     * @param can  能否点击
     * @param time 时间
     */
    private void setTimeTv(boolean can, long time) {
        mTimerTv.setEnabled(can);
        if (can) {
            String message = getString(R.string.forgot_verification_code_hint_resend_string);
            mTimerTv.setText(message);
        } else {
            String message = getString(R.string.forgot_verification_code_hint_info_two_string);
            message = message.replace("@", time + "");
            mTimerTv.setText(message);
        }
    }

    /**
     * 重新发送验证码，成功后记录发送时间并开始计时
     *
     * @param region  服务器类型
     * @param type    发送类型，2表示邮箱
     */
    private void resendCode(String account, String language, String region, int type) {
        // On success the current time becomes the new send timestamp and the Timer restarts, so
        // the countdown begins again at 180 seconds. A failure result shows the error-code dialog
        // and leaves the countdown unchanged.
        XMAccountController.forgotPasswordEmail(account, language, region, type, new CustomNetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                LoadingDialog.dismissDialog();
                if (result.isResult()) {
                    DBUtils.getInstance().saveVerificationCodeFirstTime("forget_ver_code_time", System.currentTimeMillis());
                    startTimer();
                } else {
                    IosDialog.defaultPositive(result.getCode(), VerificationCodeActivity.this);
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
                    SnackBarUtils.topErrorMessage(VerificationCodeActivity.this, mTitleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * The cancel is posted to the UI thread so this method can be called from network callbacks.
     */
    private void cancelLoadingBtnAnim() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingButton.cancel();
            }
        });
    }

    /**
     * Builds a non-cancellable dialog with the message that ResultCode maps to errorCode and one
     * confirm button that has no listener, then shows it on the activity's UI thread.
     */
    public void defaultPositive(int errorCode, AppCompatActivity activity) {
        builder = new CircleDialog.Builder()
                .setWidth(0.75f)
                .setText(ResultCode.getCodeMessage(errorCode))
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = Color.parseColor(IosDialog.COLOR_BLACK);
                        params.padding = new int[]{20, 25, 20, 25};
                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = Color.parseColor(IosDialog.POSITIVE_COLOR);
                    }
                })
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(activity.getString(R.string.dialog_confirm), null);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show(activity.getSupportFragmentManager());
                }
            });
        }
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_verification_code_layout;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting on resume recomputes the remaining time from the stored timestamp, so time
        // spent paused still counts toward the 180 seconds.
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer stops while the screen is not visible; onResume starts it again.
        stopTimer();
    }

    @Override
    public void onTextChangeFinish(String verificationCodeStr) {
        mVerificationCodeStr = verificationCodeStr;
    }

    /**
     * Does the same as cancelLoadingBtnAnim but skips the cancel when the button has not been
     * found yet.
     */
    public void dissLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingButton != null) {
                    mLoadingButton.cancel();
                }
            }
        });
    }

    private synchronized void startTimer() {
        // Stopping first ensures that repeated starts, from onResume and from a resend, never
        // leave two timers ticking; synchronized shares one lock with stopTimer.
        stopTimer();
        mTimer = new Timer();
        mTimerTask = new MyTimerTask();
        // A zero delay updates the label at once, and it then refreshes every 1000 ms.
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    private synchronized void stopTimer() {
        // The task and the Timer are both cancelled and set to null, so stopTimer can be called
        // any number of times and startTimer always begins from a clean state.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here as well releases the Timer thread if the screen is destroyed without the
        // timer already being stopped.
        stopTimer();
    }
}
