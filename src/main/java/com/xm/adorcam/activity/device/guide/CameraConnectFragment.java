/*
 * Drives the connecting step of the guide: while an on-screen counter climbs toward 100, it asks
 * the server, using the token from the arguments, whether the device has been bound. A Handler
 * ties this together: message 102 steps the counter, 101 sends one bind check, and 100 shows a
 * result-code dialog. fetchData starts 101 and 102, while cleanData and onStop halt them through
 * removed messages and the isStop flag. A successful check records the device in the host activity
 * and moves to a page chosen by the add type. A counter that reaches 100 without a bind can end in
 * an error dialog.
 */
package com.xm.adorcam.activity.device.guide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.mylhyl.circledialog.res.values.CircleColor;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.activity.user.HelpActivity;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.MediaPlayerUtils;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 正在连接网络
 */
public class CameraConnectFragment extends GuideBase {
    private View rootView;
    private CameraConnectFragmentHandler handler;
    private TextView progressTV;
    /**
     * Counter from 0 to 100 shown in progressTV. It also gates polling: checks are rescheduled
     * only below 95, a resume restarts them only between 11 and 89, and 100 lets setNextBT act.
     */
    private int progress;
    private ViewPager viewPager;
    private Button nextBT;
    private ImageView speakerIm;
    private Bundle mBundle;
    /**
     * Set by onStop and cleanData, cleared by onResume and fetchData. While it is true,
     * checkBindDevice sends nothing, so the polling chain ends.
     */
    private boolean isStop = false;
    /**
     * True while a bind check request is in flight, so a resume starts no second polling chain.
     */
    private volatile boolean isChecking = false;
    /**
     * Set once a check reports the device bound; after that no more checks are sent and setNextBT
     * does nothing.
     */
    private boolean isBind;
    private TextView title;
    /**
     * Last result code from the server, read when the counter finishes and when message 100 builds
     * its dialog.
     */
    private int errorCode;
    /**
     * Bind error dialog built in setNextBT, kept so a visible one is not shown twice.
     */
    BaseCircleDialog baseCircleDialog;
    /**
     * Result-code dialog from showDialog; an existing one is dismissed before a new one is built.
     */
    BaseCircleDialog circleDialog;
    /**
     * Delay in milliseconds between counter steps. At 450, counting from 0 to 100 takes 100 × 450
     * ms, about 45 seconds. A bind sets it to 10.
     */
    private long sendInterval = 450;


    public void nextPager() {

        // Nothing happens before setViewPager has been called.
        if (viewPager == null)
            return;

        AddGuideActivity activity = (AddGuideActivity) getActivity();

        ArrayList<GuideBase> list = activity.fragmentAdapter.getList();
        // Pages after the current one are removed first so the chosen page is inserted directly
        // after this one, as in the charging step.
        if (viewPager.getCurrentItem() != list.size() - 1) {
            while (viewPager.getCurrentItem() != list.size() - 1) {
                list.remove(list.size() - 1);
            }
        }

        GuideBase nextPage = null;
        // The add type from the arguments picks the next page: camera and doorbell go to the door
        // selector, home base goes to renaming. Any other type returns below, leaving the pager
        // where it is with later pages already trimmed.
        int type = mBundle.getInt(BUNDLE_ADD_TYPE_KEY);
        if (type == BUNDLE_VALUE_ADD_CAMERA) {
            nextPage = new CameraDoorSelectorFragment();
        } else if (type == BUNDLE_VALUE_ADD_HOME_BASE) {
            nextPage = new HomeBaseChangeNameFragment();
        } else if (type == BUNDLE_VALUE_ADD_DOORBELL) {
            nextPage = new CameraDoorSelectorFragment();
        }

        if (nextPage == null) return;


        list.add(nextPage);

        nextPage.setViewPager(viewPager);
        nextPage.setTitleTextView(title);

        activity.fragmentAdapter.setList(list);

        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read before the cached view is returned, so mBundle is set whenever the
        // view exists; the type and token used later come from it.
        mBundle = getArguments();
        AppLog.log("" + mBundle);
        if (rootView != null)
            return rootView;
        rootView = inflater.inflate(R.layout.guide_camera_connect_network, container, false);
        progressTV = rootView.findViewById(R.id.guide_connect_network_progress_tv);
        // The handler exists only after the first onCreateView, and fetchData, cleanData and
        // onResume all use it.
        handler = new CameraConnectFragmentHandler(getActivity());
        nextBT = rootView.findViewById(R.id.guide_connect_network_next_bt);
        nextBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPager();
            }
        });

        int type = mBundle.getInt(BUNDLE_ADD_TYPE_KEY);
        // For a doorbell the two pictures are replaced with the doorbell and home base images;
        // other types keep the layout's images.
        if (type == BUNDLE_VALUE_ADD_DOORBELL) {
            ImageView leftImage = rootView.findViewById(R.id.guide_camera_connect_left_iv);
            ImageView rightImage = rootView.findViewById(R.id.guide_camera_connect_right_iv);
            leftImage.setImageResource(R.drawable.add_type_item_home_b1);
            rightImage.setImageResource(R.drawable.add_type_item_home_base);
        }


        speakerIm = rootView.findViewById(R.id.guide_speaker_im);
        speakerIm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The guide_voice flag, on by default, is stored so the choice persists. Turning
                // it off stops any playing prompt; turning it on starts the guide prompt again for
                // the stored country code, which defaults to 1.
                if (MMKVUtils.getAnnounceInstant().getBoolean("guide_voice", true)) {
                    speakerIm.setImageResource(R.drawable.live_view_menu_speaker_dis);
                    MMKVUtils.getAnnounceInstant().encode("guide_voice", false);
                    MediaPlayerUtils.getInstance().stopPlayer();
                } else {
                    MMKVUtils.getAnnounceInstant().encode("guide_voice", true);
                    speakerIm.setImageResource(R.drawable.live_view_menu_speaker);
                    int countryCode = MMKVUtils.getUserInstant().getInt("country_code", 1);
                    MediaPlayerUtils.getInstance().startPlayGuide(getContext(), countryCode, 5);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        isStop = false;
        // A resume with the counter between 11 and 89 restarts polling at once; outside that range
        // no check is started here.
        if (progress > 10 && progress < 90) {
            AddGuideActivity activity = (AddGuideActivity) getActivity();
            if (activity == null) return;
            // Dropping the queued 101 prevents a second check; isChecking covers one already in
            // flight.
            handler.removeMessages(101);
            checkBindDevice(mBundle.getString(BUNDLE_TOKEN_KEY));
        }
    }

    @Override
    public void setTitleTextView(TextView title) {
        this.title = title;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStop = true;
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void fetchData() {
        AppLog.log("CameraConnectFragment----->fetchData");
        isStop = false;
        if (MMKVUtils.getAnnounceInstant().getBoolean("guide_voice", true)) {
            int countryCode = MMKVUtils.getUserInstant().getInt("country_code", 1);
            MediaPlayerUtils.getInstance().startPlayGuide(getContext(), countryCode, 5);
        }

        // 102 starts the counter from its current value, and 101 sends the first bind check right
        // away.
        handler.sendEmptyMessage(102);
        handler.sendEmptyMessage(101);
        if (title != null)
            title.setText(getString(R.string.add_device_guide_connect_network));
    }

    @Override
    public void cleanData() {
        AppLog.log("cleanData----->");
        // Removing 101 and 102 stops both chains. isStop also covers a reply still pending: the
        // 101 it reschedules reaches checkBindDevice and sends nothing.
        isStop = true;
        handler.removeMessages(102);
        handler.removeMessages(101);
    }

    /**
     * Created in onCreateView, so it runs on the main thread. It holds the activity weakly and
     * ignores messages once the activity is gone.
     */
    class CameraConnectFragmentHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        CameraConnectFragmentHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }


        // 100: show error dialog, 101: poll bind state, 102: advance progress
        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 100:
                        showDialog(errorCode);
                        break;
                    case 101:
                        // Also skipped when the fragment is detached, since getActivity then
                        // returns null.
                        final AddGuideActivity fragmentActivity = (AddGuideActivity) getActivity();
                        if (fragmentActivity == null) return;
                        checkBindDevice(mBundle.getString(BUNDLE_TOKEN_KEY));
                        break;
                    case 102:
                        // Each step re-posts itself after sendInterval. The step that moves 99 to
                        // 100 still posts once more, and that next step finds 100, posts nothing,
                        // and hands the stored code to setNextBT.
                        if (progress >= 100) {
                            setNextBT(errorCode);
                        } else {
                            progress++;
                            progressTV.setText(progress + "");
                            handler.sendEmptyMessageDelayed(102, sendInterval);
                        }
                        break;
                }
            }
        }
    }

    private void checkBindDevice(String token) {
        // No token, already bound, or stopped: no request is sent and nothing is rescheduled, so
        // the polling chain ends. While a check is in flight its reply keeps the chain going.
        if (token == null || isBind) return;
        if (isStop || isChecking)
            return;
        // Set before the request and cleared first in each of the three callbacks, so a reply
        // allows the next check.
        isChecking = true;
        XMAccountController.checkBindDev(token, new CustomNetCall() {
            @Override
            public void failed(Call call, IOException e) {
                isChecking = false;
                if (progress < 95) {
                    handler.sendEmptyMessageDelayed(101, 5000L);
                }
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                isChecking = false;
                super.error(errorInfo);

                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), title, getString(R.string.network_loading_error_string));
                }
            }

            @Override
            public void success(Result result, Call call, String response) {
                isChecking = false;
                if (result.isResult()) {
                    if (result != null) {
                        // The payload is serialized back to JSON text so device_type and device_sn
                        // can be read from it.
                        String data = new Gson().toJson(result.getPayload());
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            int deviceType = jsonObject.getInt("device_type");
                            String bindDeviceSn = jsonObject.getString("device_sn");
                            AddGuideActivity fragmentActivity = (AddGuideActivity) getActivity();
                            if (fragmentActivity != null)
                                fragmentActivity.createDeviceInfo(bindDeviceSn, deviceType);
                            AppLog.log("deviceType = " + deviceType + ", bindDeviceSn = " + bindDeviceSn);
                            // Marking the bind and removing 101 and 102 freezes the counter and
                            // ends polling; the new sendInterval matters only if 102 is posted
                            // again.
                            isBind = true;
                            handler.removeMessages(101);
                            handler.removeMessages(102);
                            sendInterval = 10;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (getActivity() == null) return;
                        // nextPager touches views and the adapter, so it is posted to the UI
                        // thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nextPager();
                            }
                        });
                    }

                } else {
                    // Code 202002 stops polling: the counter jumps to 100 and message 100 shows
                    // that code's message with an exit button. Returning here skips setNextBT.
                    if (result.getCode() == 202002) {
                        progress = 100;
                        errorCode = result.getCode();
                        handler.sendEmptyMessage(100);
                        return;
                    } else if (progress < 95) {
                        handler.sendEmptyMessageDelayed(101, 5000L);
                    }
                }
                // Reached after a bind, where setNextBT returns at once, and after other codes,
                // where it acts only at 100. For example, a code seen at progress 97 is stored, no
                // retry is queued, and the counter step that finds 100 passes it to setNextBT.
                errorCode = result.getCode();
                setNextBT(errorCode);
            }
        });
    }

    private void setNextBT(final int code) {

        try {

            // Does nothing after a bind or before the counter reaches 100. Below, only code 202005
            // produces a dialog; any other code leaves the page as it is.
            if (isBind) return;
            AppLog.log("progress--->" + progress);
            AppLog.log("setNextBT--->" + code);
            if (progress < 100)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (errorCode == 202005) {
                            // A visible bind error dialog is left alone, so calls from a reply and
                            // from the counter show only one.
                            if (baseCircleDialog != null && baseCircleDialog.isVisible()) {
                                AppLog.log("已经显示了");
                                return;
                            }
                            if (baseCircleDialog != null) {
                                baseCircleDialog.dialogDismiss();
                            }

                            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_device_bind_error, null);
                            TextView errorTv = contentView.findViewById(R.id.dialog_bind_error_tv);
                            TextView errorDes = contentView.findViewById(R.id.dialog_bind_error_des);
                            errorTv.setText(getString(R.string.add_device_guide_camera_init_fail) + "");
                            errorDes.setText(getString(R.string.add_device_guide_camera_connect_err_bind) + "");

                            baseCircleDialog = new CircleDialog.Builder()
                                    .configTitle(new ConfigTitle() {
                                        @Override
                                        public void onConfig(TitleParams params) {
                                            params.styleText = Typeface.BOLD;
                                        }
                                    })
                                    .setWidth(0.85f)
                                    .setTitle(getString(R.string.add_device_guide_configuration_failed))
                                    .setBodyView(contentView, null)
                                    .setNegative(getString(R.string.help_string), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Help opens the help screen and closes the guide
                                            // activity; OK only closes the guide.
                                            Intent intent = new Intent(getActivity(), HelpActivity.class);
                                            startActivity(intent);
                                            Objects.requireNonNull(getActivity()).finish();
                                        }
                                    })
                                    .configNegative(new ConfigButton() {
                                        @Override
                                        public void onConfig(ButtonParams params) {
                                            params.textColor = CircleColor.FOOTER_BUTTON_TEXT_POSITIVE;
                                        }
                                    })
                                    .setPositive(getString(R.string.dialog_ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {


                                            if (getActivity() == null) return;
                                            getActivity().finish();

                                        }
                                    })
                                    .configPositive(new ConfigButton() {
                                        @Override
                                        public void onConfig(ButtonParams params) {
                                            params.textColor = CircleColor.FOOTER_BUTTON_TEXT_NEGATIVE;
                                        }
                                    })
                                    .show(getFragmentManager());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            // The outer catch logs any exception raised before posting, such as a null activity
            // once the fragment is detached.
            AppLog.log(e.toString());
        }

    }

    private void showDialog(int code) {

        // Any earlier result-code dialog is dismissed so at most one is tracked; its exit button
        // finishes the guide activity.
        if (circleDialog != null) {
            circleDialog.dialogDismiss();
        }
        circleDialog = new CircleDialog.Builder()
                .setTitle(getString(R.string.dialog_hint))
                .setWidth(0.8f)
                .setText(ResultCode.getCodeMessage(code))
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = getResources().getColor(R.color.color_title_text_black);
                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                    }
                })
                .setPositive(getString(R.string.dialog_exit), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.log("----->finish");
                        getActivity().finish();
                    }
                })
                .show(getFragmentManager());
    }
}
