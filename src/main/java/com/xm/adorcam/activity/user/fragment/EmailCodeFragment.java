/*
 * Resets the account password by a code sent to the user's email. A send-code button is locked for
 * 60 seconds after each successful send. The send time is stored in DBUtils under
 * "sign_up_ver_code_time", so the countdown carries on when the screen is left and reopened.
 * onResume starts a one-second Timer, and onPause and onDestroy stop it. changePassword checks the
 * code and the password length before calling the reset. On success it stores the new credentials
 * and shows a dialog that closes the activity.
 */
package com.xm.adorcam.activity.user.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.xm.adorcam.R;
import com.xm.adorcam.common.DialogClickType;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;
import com.xm.sdk.log.XMLog;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

public class EmailCodeFragment extends Fragment {
    /**
     * Lock period in milliseconds (60 seconds) between code requests.
     */
    private final long MAX_TIME = 60 * 1000;
    private View rootView;
    private TextView mVerCodeTv;
    private EditText passwordET;
    private ImageView mPswVisibleIv;
    private Button savePassword;
    private TextView emailTv;
    private EditText codeET;
    private String region;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused when the fragment's view is recreated, so initView runs once
        // and typed text survives.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.f_tab_email_layout, container, false);
            initView(rootView);
        }
        return rootView;
    }

    private void initView(View view) {
        mVerCodeTv = view.findViewById(R.id.sign_up_ver_code_tv);
        passwordET = view.findViewById(R.id.sign_up_password_et);
        savePassword = view.findViewById(R.id.email_change_passwor_bt);
        emailTv = view.findViewById(R.id.email_send_tv);
        codeET = view.findViewById(R.id.sign_up_ver_code_et);
        mPswVisibleIv = view.findViewById(R.id.guide_wifi_password_eye);
        // A selected eye icon means the password is shown in clear text, and an unselected one
        // means it is masked. The click handler flips between these two states.
        if (!mPswVisibleIv.isSelected()) {
            mPswVisibleIv.setImageResource(R.drawable.edit_not_display);
            passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            mPswVisibleIv.setImageResource(R.drawable.edit_display);
            passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        mPswVisibleIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPswVisibleIv.setSelected(!mPswVisibleIv.isSelected());
                if (mPswVisibleIv.isSelected()) {
                    mPswVisibleIv.setImageResource(R.drawable.edit_display);
                    passwordET.setTransformationMethod(
                            HideReturnsTransformationMethod.getInstance());
                } else {
                    mPswVisibleIv.setImageResource(R.drawable.edit_not_display);
                    passwordET.setTransformationMethod(
                            PasswordTransformationMethod.getInstance());
                }
            }
        });
        // The code is sent to the stored user id, which serves as the email address shown here.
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
        startTimer();
    }


    /**
     * Each array entry is read as "code,country", and the first entry whose country matches wins.
     * If none matches, zipCode stays empty and 0 is returned.
     */
    public int getCountryZipCode(String country) {
        String zipCode = "";
        String[] ccArray = getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < ccArray.length; i++) {
            String[] temp = ccArray[i].split(",");
            // Both sides are trimmed before comparing. For example, an entry "86,CN" with country
            // "CN" yields 86.
            if (temp[1].trim().equals(country.trim())) {
                zipCode = temp[0];
                break;
            }
        }

        return TextUtils.isEmpty(zipCode) ? 0 : Integer.valueOf(zipCode);
    }
    private String getLanguage(int countryCode) {
        // Only country code 86 gets "CN"; every other code, including 0 for no match, gets "en".
        return countryCode == 86 ? "CN" : "en";
    }
    private void obtainVerificationCode() {
        String region = DBUtils.getInstance().getUserInfo().getRegion();
        XMAccountController.forgotPasswordEmail(DBUtils.getInstance().getUserId(), getLanguage(getCountryZipCode(Locale.getDefault().getCountry())), region, 2, new CustomNetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                XMLog.log(response);
                // Only a successful send stores a new timestamp and restarts the countdown. A
                // failed or erroring request leaves the button enabled.
                if (result.isResult()) {
                    DBUtils.getInstance().saveVerificationCodeFirstTime("sign_up_ver_code_time", System.currentTimeMillis());
                    startTimer();
                }
            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo error) {
                super.error(error);

            }
        });
    }
    private void setTimeTv(boolean enabled, long time) {
        mVerCodeTv.setEnabled(enabled);
        if (enabled) {
            String hint_info_one = getString(R.string.security_email_get_code);
            mVerCodeTv.setText(hint_info_one);
        } else {
            // The "@" in the hint is replaced by the remaining seconds.
            String hint_info_two = getString(R.string.forgot_verification_code_hint_info_two_string)
                    .replace("@", "" + time);
            mVerCodeTv.setText(hint_info_two);
        }
    }
    private Timer mTimer;
    private MyTimerTask mTimerTask;
    /**
     * Synchronized because it is called from the UI thread, while stopTimer is also reached from
     * the timer thread. Stopping the old timer first keeps a single ticking task. The first tick
     * runs at once and then every 1000 ms.
     */
    private synchronized void startTimer() {
        stopTimer();
        mTimer = new Timer();
        mTimerTask = new MyTimerTask();
        mTimer.schedule(mTimerTask, 0, 1000);
    }
    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            long current = System.currentTimeMillis();
            // The stored send time is read on every tick, so a send made after the timer started
            // is picked up.
            final long time = DBUtils.getInstance().getVerificationCodeFirstTime("sign_up_ver_code_time");
            FragmentActivity activity = getActivity();
            // A null activity means the fragment is detached; the timer stops because there is no
            // UI to update.
            if (activity == null) {
                stopTimer();
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: sent 15,500 ms ago gives (60000 - 15500) / 1000 = 44 seconds shown
                    // with the button disabled. At 60,000 ms or more the button is enabled and the
                    // timer stops.
                    if (current - time < MAX_TIME) {
                        setTimeTv(false, (MAX_TIME - (current - time)) / 1000);
                    } else {
                        setTimeTv(true, 0);
                        stopTimer();
                    }
                }
            });
        }
    }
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
    }
    private void changePassword() {
        if (TextUtils.isEmpty(codeET.getText().toString())) {
            String reg = getString(R.string.forgot_verification_code_error_string);
            Toast.makeText(getActivity(), reg, Toast.LENGTH_SHORT).show();
            return;
        }
        // The trimmed password must be 8 to 20 characters, and the same trimmed value is sent.
        if (passwordET.getText().toString().trim().length() >= 8 && passwordET.getText().toString().trim().length() <= 20) {
        } else {
            String error = getString(R.string.account_change_error_password);
            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            return;
        }
        String region = DBUtils.getInstance().getUserInfo().getRegion();
        String email = DBUtils.getInstance().getUserId();
        String newPsw = passwordET.getText().toString().trim();
        LoadingDialog.showDialog(getActivity());
        XMAccountController.resetPasswordEmail(email, newPsw, region, getLanguage(getCountryZipCode(Locale.getDefault().getCountry())), codeET.getText().toString().trim(), new OkHttpUtil.NetCall() {
            @Override
            public void failed(Call call, IOException e) {
                LoadingDialog.dismissDialog();
            }

            @Override
            public void success(Result result, Call call, String response) {
                XMLog.log(response);
                if (result.isResult()) {
                    int countryCode = MMKVUtils.getUserInstant().getInt("country_code", 1);
                    DBUtils.getInstance().saveEmailAndPsw(email+countryCode, newPsw);
                    MMKVUtils.getAnnounceInstant().encode("announce_time", System.currentTimeMillis());
                    MMKVUtils.getAnnounceInstant().encode("update_password", 0);
                    IosDialog.defaultPositive(getString(R.string.account_change_password_successfully), getActivity(), new IosDialog.DialogClickListener() {
                        @Override
                        public void listener(DialogClickType type) {
                            if(type == DialogClickType.CLICK_TYPE_OK){
                                // The activity is finished only when the dialog's OK is tapped.
                                getActivity().finish();
                            }

                        }
                    });
                } else {
                    // On a rejected reset, the dialog shows the result code returned by the
                    // server.
                    IosDialog.defaultPositive(result.getCode(), getActivity());
                }
                // The loading dialog is dismissed on every callback path: success, failure and
                // error.
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo error) {
                LoadingDialog.dismissDialog();
            }
        });
    }
}
