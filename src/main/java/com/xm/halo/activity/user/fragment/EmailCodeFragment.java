/*
 * Lets the signed-in user reset the account password with a code sent to the email stored as the
 * user id. Tapping the code label requests a code; on success the send time is saved in DBUtils
 * and a one-second Timer counts down 60 seconds on the label, which stays disabled until the time
 * runs out. The countdown is worked out from the saved time, not held in memory, so it can be
 * stopped in onPause and onDestroy and restarted in onResume and still show the right remaining
 * seconds. Saving checks the code and password length, sends the reset, and on success updates the
 * locally stored credentials before closing the activity.
 */
package com.xm.halo.activity.user.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.xm.halo.R;
import com.xm.halo.common.DialogClickType;
import com.xm.halo.entity.CustomNetCall;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.LoadingDialog;
import com.xm.sdk.log.XMLog;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

/**
 * 通过邮箱验证码重置密码
 */

public class EmailCodeFragment extends Fragment {

    /**
     * Length of the resend lockout in milliseconds, that is 60 seconds.
     */
    private final long MAX_TIME = 60 * 1000L;
    private View rootView;
    private String region;
    private TextView mVerCodeTv;
    private TextView emailTv;
    private EditText passwordET;
    private EditText codeET;
    private Button savePassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated and wired only the first time; later calls return the same rootView
        // with its listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.f_tab_email_layout, container, false);
            initView(rootView);
        }
        return rootView;
    }

    private void initView(View view) {
        mVerCodeTv = (TextView) view.findViewById(R.id.sign_up_ver_code_tv);
        passwordET = (EditText) view.findViewById(R.id.sign_up_password_et);
        savePassword = (Button) view.findViewById(R.id.email_change_passwor_bt);
        emailTv = (TextView) view.findViewById(R.id.email_send_tv);
        codeET = (EditText) view.findViewById(R.id.sign_up_ver_code_et);
        // The user id is shown as the address the code goes to, and it is also the email sent in
        // both requests.
        emailTv.setText(getString(R.string.security_email_send_code) + ":" + DBUtils.getInstance().getUserId());
        mVerCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtainVerificationCode();
            }
        });
        savePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting here resumes a countdown cut short by onPause; if 60 seconds have passed, the
        // first tick re-enables the label and stops the timer.
        startTimer();
    }

    /**
     * Each CountryCodes entry is split on commas, its first part taken as the dial code and its
     * second compared with countryString after trimming both; an entry "86,CN" with "CN" gives 86.
     * Integer.valueOf throws if the matched first part is not a number.
     */
    public int getCountryZipCode(String countryString) {
        String code = "";
        String[] mCountryCodes = getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < mCountryCodes.length; i++) {
            String[] country = mCountryCodes[i].split(",");
            if (country[1].trim().equals(countryString.trim())) {
                code = country[0];
                break;
            }
        }
        // 未找到对应国家时返回 0
        if (TextUtils.isEmpty(code)) {
            return 0;
        }
        return Integer.valueOf(code);
    }

    private void obtainVerificationCode() {
        String region = DBUtils.getInstance().getUserInfo().getRegion();
        // The device locale's country is turned into a dial code and then into a language, so only
        // 86 yields "CN" and every other value "en".
        XMAccountController.forgotPasswordEmail(DBUtils.getInstance().getUserId(), getLanguage(getCountryZipCode(Locale.getDefault().getCountry())),
                region, 2, new CustomNetCall() {
                    @Override
                    public void success(Result result, Call call, String content) {
                        XMLog.log(content);
                        if (result.isResult()) {
                            // Only a successful request stores the send time the countdown
                            // measures from; a failed one leaves the label enabled.
                            DBUtils.getInstance().saveVerificationCodeFirstTime("sign_up_ver_code_time", System.currentTimeMillis());
                            startTimer();
                        }
                    }

                    @Override
                    public void error(HttpErrorInfo error) {
                        super.error(error);
                    }

                    @Override
                    public void failed(Call call, IOException e) {
                    }
                });
    }

    private void setTimeTv(boolean flag, long time) {
        // When flag is true the label is enabled with its normal text; when false it is disabled
        // and the remaining seconds replace the "@" in the hint string.
        mVerCodeTv.setEnabled(flag);
        if (flag) {
            String str = getString(R.string.security_email_get_code);
            mVerCodeTv.setText(str);
        } else {
            String str = getString(R.string.forgot_verification_code_hint_info_two_string).replace("@", time + "");
            mVerCodeTv.setText(str);
        }
    }

    private Timer mTimer;
    private MyTimerTask mTimerTask;

    private synchronized void startTimer() {
        // Each call replaces any running Timer with a new one. The first tick runs at once and then every second.
        stopTimer();
        mTimer = new Timer();
        mTimerTask = new EmailCodeFragment.MyTimerTask();
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    /**
     * Cancels both task and Timer and drops the references, doing nothing when neither exists;
     * synchronized because MyTimerTask also calls it from the timer thread.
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

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // Elapsed time since the stored send time, computed on the timer thread; 15000 ms
            // elapsed shows (60000 - 15000) / 1000 = 45 seconds.
            final long current = System.currentTimeMillis() - DBUtils.getInstance().getVerificationCodeFirstTime("sign_up_ver_code_time");
            FragmentActivity activity = getActivity();
            // A fragment detached from its activity has no UI to update, so the timer is stopped
            // from here.
            if (activity == null) {
                stopTimer();
                return;
            }
            // The label is changed on the UI thread because a TimerTask runs on the Timer's own
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (current < MAX_TIME) {
                        setTimeTv(false, (MAX_TIME - current) / 1000);
                    } else {
                        setTimeTv(true, 0);
                        stopTimer();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    private void changePassword() {
        // The code must be non-empty and the trimmed password 8 to 20 characters inclusive; a
        // 7-character password only shows the error toast.
        if (TextUtils.isEmpty(codeET.getText().toString())) {
            Toast.makeText(getActivity(), getString(R.string.forgot_verification_code_error_string), Toast.LENGTH_SHORT).show();
            return;
        }
        if (passwordET.getText().toString().trim().length() < 8 || passwordET.getText().toString().trim().length() > 20) {
            Toast.makeText(getActivity(), getString(R.string.account_change_error_password), Toast.LENGTH_SHORT).show();
        } else {
            // The user's region goes in both region arguments, and the trimmed code is sent with
            // the email and new password.
            String userRegion = DBUtils.getInstance().getUserInfo().getRegion();
            final String email = DBUtils.getInstance().getUserId();
            final String psw = passwordET.getText().toString().trim();
            // Each of the three callbacks dismisses the loading dialog, so it closes whether the
            // request succeeds, fails or errors.
            LoadingDialog.showDialog(getActivity());
            XMAccountController.resetPasswordEmail(email, psw, userRegion, userRegion, codeET.getText().toString().trim(), new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String content) {
                    XMLog.log(content);
                    if (result.isResult()) {
                        // Stored credentials are keyed by the email with the saved country code
                        // appended, using 1 when none was saved.
                        int code = MMKVUtils.getUserInstant().getInt("country_code", 1);
                        //更新本地的密码
                        DBUtils.getInstance().saveEmailAndPsw(email + code, psw);

                        //更新公告时间
                        MMKVUtils.getAnnounceInstant().encode("announce_time", System.currentTimeMillis());
                        MMKVUtils.getAnnounceInstant().encode("update_password", 0);
                        IosDialog.defaultPositive(getString(R.string.account_change_password_successfully), getActivity(), new IosDialog.DialogClickListener() {
                            @Override
                            public void listener(DialogClickType dialogClickType) {
                                if (dialogClickType == DialogClickType.CLICK_TYPE_OK) {
                                    // The host activity is closed only when OK is pressed on the
                                    // success dialog.
                                    getActivity().finish();
                                }
                            }
                        });
                    } else {
                        // On a false result the server's code is shown in the dialog.
                        IosDialog.defaultPositive(result.getCode(), getActivity());
                    }
                    LoadingDialog.dismissDialog();
                }

                @Override
                public void failed(Call call, IOException e) {
                    LoadingDialog.dismissDialog();
                }

                @Override
                public void error(HttpErrorInfo error) {
                    LoadingDialog.dismissDialog();
                }
            });
        }

    }

    /**
     * Only dial code 86 maps to "CN"; every other value, including the 0 returned for an unmatched
     * country, gives "en".
     */
    private String getLanguage(int countryZipCode) {
        String language = "en";
        switch (countryZipCode) {
            case 86:
                language = "CN";
                break;
            default:
                language = "en";
                break;
        }
        return language;
    }


}
