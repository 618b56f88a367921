/*
 * Runs the network-connection step of the device guide. It counts from 0 to 100 on screen while
 * polling the server for whether the device identified by the passed token has bound. fetchData
 * starts two loops on one handler: message 102 steps the counter every sendInterval ms, and
 * message 101 calls checkBindDevice, which re-queues 101 after five seconds on a failure or a
 * non-final code. A successful bind records the device in AddGuideActivity, stops both loops and
 * appends the next page chosen by the add type. Code 202002 jumps straight to an exit dialog;
 * reaching 100 with code 202005 shows a bind-failure dialog.
 */
package com.xm.halo.activity.device.guide;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.xm.halo.R;
import com.xm.halo.activity.device.AddGuideActivity;
import com.xm.halo.activity.user.HelpActivity;
import com.xm.halo.entity.CustomNetCall;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.MediaPlayerUtils;
import com.xm.halo.utils.NetWorkUtils;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraConnectFragment extends GuideBase {
    private View rootView;
    private TextView title;
    /**
     * Created in onCreateView, so fetchData and cleanData need the view to exist first.
     */
    private CameraConnectFragmentHandler handler;
    private TextView progressTV;
    /**
     * Counter shown in progressTV, from 0 to 100. It also decides whether onResume checks again at
     * once and whether a failed poll is retried (below 95 only).
     */
    private int progress;

    private Bundle mBundle;
    private ViewPager viewPager;
    private Button nextBT;
    /**
     * Code from the latest unsuccessful response, read when the counter reaches 100 to pick the
     * failure dialog.
     */
    private int errorCode;
    /**
     * Set once a bind succeeds; after that, checkBindDevice and setNextBT return immediately.
     */
    private boolean isBind;
    private ImageView speakerIm;
    BaseCircleDialog baseCircleDialog;

    private boolean isStop = false; //判断fragment页面是否在前台
    private volatile boolean isChecking = false; //a bind check request is in flight
    /**
     * Set to 10 ms once a bind succeeds. At the default 450 ms per step, counting from 0 to 100
     * takes 100 × 450 ms = 45 s.
     */
    private long sendInterval = 450L; //进度消息的发送间隔

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments are read on every call, even when the cached view is reused; both the add type
        // and the token come from this bundle.
        mBundle = getArguments();
        LogPrint.print_s("" + mBundle);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.guide_camera_connect_network, container, false);
            progressTV = rootView.findViewById(R.id.guide_connect_network_progress_tv);
            handler = new CameraConnectFragmentHandler(getActivity());
            nextBT = rootView.findViewById(R.id.guide_connect_network_next_bt);
            nextBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPager();
                }
            });
            //添加类型为3时显示对应的设备图片
            if (mBundle.getInt("bundle_add_type_key") == 3) {
                ImageView im_left = rootView.findViewById(R.id.guide_camera_connect_left_iv);
                ImageView im_right = rootView.findViewById(R.id.guide_camera_connect_right_iv);
                im_left.setImageResource(R.drawable.add_type_item_home_b1);
                im_right.setImageResource(R.drawable.add_type_item_home_base);
            }
            speakerIm = rootView.findViewById(R.id.guide_speaker_im);
            speakerIm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The guide_voice preference defaults to true. Tapping flips it: turning it
                    // off stops playback, and turning it on plays guide prompt 5 for the stored
                    // country code (default 1).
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

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        isStop = false;
        // When resuming mid-run (counter strictly between 10 and 90), any queued poll is cancelled
        // and a check runs at once, so the user does not wait up to five seconds. Outside that
        // range no immediate check is made.
        if (progress > 10 && progress < 90 && (AddGuideActivity) getActivity() != null) {
            String token = mBundle.getString("bundle_token_key");
            handler.removeMessages(101);
            checkBindDevice(token);

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While isStop is true, checkBindDevice sends no request; the counter loop (102) keeps
        // running regardless.
        isStop = true;
    }

    @Override
    public void setTitleTextView(TextView view) {
        this.title = view;
    }

    @Override
    public void fetchData() {
        LogPrint.print_s("CameraConnectFragment----->fetchData");
        isStop = false;
        //播放提示语音
        if (MMKVUtils.getAnnounceInstant().getBoolean("guide_voice", true)) {
            int countryCode = MMKVUtils.getUserInstant().getInt("country_code", 1);
            MediaPlayerUtils.getInstance().startPlayGuide(getContext(), countryCode, 5);
        }
        // Message 102 starts the counter and 101 the first bind check right away; title must
        // already be set by setTitleTextView.
        handler.sendEmptyMessage(102);
        handler.sendEmptyMessage(101);
        title.setText(getString(R.string.add_device_guide_connect_network));
    }

    @Override
    public void cleanData() {
        LogPrint.print_s("cleanData----->");
        isStop = true;
        // Removing both queued message types stops both loops.
        handler.removeMessages(102);
        handler.removeMessages(101);
    }

    public void nextPager() {
        AddGuideActivity activity = (AddGuideActivity) getActivity();
        ArrayList<GuideBase> list = activity.fragmentAdapter.getList();
        // Same trimming as on the other guide pages: every page after the current one is dropped,
        // so the new page lands directly after this one.
        if (viewPager.getCurrentItem() != list.size() - 1) {//如果当前不是最后面一个fragment
            while (viewPager.getCurrentItem() != list.size() - 1) {
                //把不用的fragment给删除
                list.remove(list.size() - 1);
            }
        }
        // Add types 1 and 3 lead to the door selector page and type 2 to the base renaming page.
        // Any other value returns after the trimming without appending a page or moving.
        int add_type = mBundle.getInt("bundle_add_type_key");
        GuideBase guideBase = null;
        if (add_type == 1) {
            guideBase = new CameraDoorSelectorFragment();
        } else if (add_type == 2) {
            guideBase = new HomeBaseChangeNameFragment();
        } else if (add_type == 3) {
            guideBase = new CameraDoorSelectorFragment();
        }
        if (guideBase == null) return;
        list.add(guideBase);
        guideBase.setViewPager(viewPager);
        guideBase.setTitleTextView(title);
        activity.fragmentAdapter.setList(list);
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * 检查设备是否绑定
     */
    private void checkBindDevice(String token) {
        if (token == null || isBind) { //如果设备已经绑定成功，就不再继续绑定
            return;
        }

        if (isStop || isChecking) { //如果当前页面不再前台，不再网络连接绑定设备
            return;
        }
        // isChecking stops the handler loop and onResume from starting a second request while one
        // is pending; each callback clears it first.
        isChecking = true;
        XMAccountController.checkBindDev(token, new CustomNetCall() {
            @Override
            public void failed(Call call, IOException e) {
                isChecking = false;
                // Retries after 5000 ms only while the counter is below 95, so polling stops near
                // the end of the count.
                if (progress < 95)
                    handler.sendEmptyMessageDelayed(101, 5000);
            }

            @Override
            public void error(HttpErrorInfo httpErrorInfo) {
                isChecking = false;
                super.error(httpErrorInfo);
                // This path queues no retry; it only shows a snackbar when no network is
                // available.
                if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(getActivity(), title, getString(R.string.network_loading_error_string));

                }
            }

            @Override
            public void success(Result object, Call call, String response) {
                isChecking = false;
                if (object.isResult()) {
                    if (object != null) {
                        // The payload is re-serialised with Gson and parsed with org.json to read
                        // device_type and device_sn. If either key is missing, the catch only
                        // prints the stack trace, the bind is not recorded, and the page still
                        // advances below.
                        String ss = new Gson().toJson(object.getPayload());
                        JSONObject jsonObject = null;
                        int deviceType = 0;
                        String bindDeviceSn = "";
                        try {
                            jsonObject = new JSONObject(ss);
                            deviceType = jsonObject.getInt("device_type");
                            bindDeviceSn = jsonObject.getString("device_sn");
                            if (getActivity() != null)
                                ((AddGuideActivity) getActivity()).createDeviceInfo(bindDeviceSn, deviceType);  //绑定成功，添加设备到设备列表
                            LogPrint.print_s("deviceType = " + deviceType + ", bindDeviceSn = " + bindDeviceSn);
                            isBind = true;
                            handler.removeMessages(101);
                            handler.removeMessages(102);
                            sendInterval = 10; //如果绑定成功，就不再走进度条消息，直接绑定成功
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (getActivity() == null) return;
                        // nextPager changes the pager and its adapter, so it is posted to the UI
                        // thread.
                        getActivity().runOnUiThread(new Runnable() { //直接进入下一个页面
                            @Override
                            public void run() {
                                nextPager();
                            }
                        });
                    }

                } else {  //这里有返回错误码，但是并不都要显示错误页面
                    // Code 202002 ends the run at once: progress jumps to 100, message 100 shows
                    // the exit dialog, and the return skips setNextBT.
                    if (object.getCode() == 202002) {
                        progress = 100;
                        errorCode = object.getCode();
                        handler.sendEmptyMessage(100);
                        return;
                    } else {
                        // Any other code keeps polling while the counter is below 95.
                        if (progress < 95)
                            handler.sendEmptyMessageDelayed(101, 5000);
                    }
                }
                // setNextBT does nothing until the counter reaches 100. At that point the counter
                // loop calls it again with the stored code.
                errorCode = object.getCode();
                setNextBT(errorCode);
            }
        });
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * created it, here the one calling onCreateView. Messages are ignored once the weakly held
     * activity has been collected.
     */
    class CameraConnectFragmentHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        CameraConnectFragmentHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity mainActivity = mActivityReference.get();
            if (mainActivity != null) {
                switch (msg.what) {
                    case 101:   //发送网络请求，检测是否绑定成功，如果没有成功，会再次发送
                        if ((AddGuideActivity) getActivity() != null) {
                            checkBindDevice(mBundle.getString("bundle_token_key"));
                        }
                        break;
                    case 102:
                        // At 100 the counter stops re-queuing itself, and setNextBT decides
                        // whether a failure dialog appears.
                        if (progress >= 100) {
                            setNextBT(errorCode);

                        } else {

                            progress++;
                            progressTV.setText("" + progress);
                            CameraConnectFragment.this.handler.sendEmptyMessageDelayed(102, sendInterval);
                        }
                        break;
                    case 100: //绑定失败
                        showDialog(errorCode);
                        break;
                }

            }

        }
    }

    /**
     * 进度达到100且设备未绑定时，根据错误码显示绑定失败对话框
     */
    private void setNextBT(final int errorCode) {
        // Any exception, such as getActivity returning null after detach, is logged instead of
        // propagating into the handler.
        try {
            if (isBind) {
                return;
            }
            LogPrint.print_s("progress--->" + progress);
            LogPrint.print_s("setNextBT--->" + errorCode);
            // Only a finished count can show a dialog, and only code 202005 has one here. Any
            // other code leaves the page at 100 with no dialog.
            if (progress >= 100) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CameraConnectFragment.this.errorCode == 202005) {
                            // A later call does not stack a second dialog while one is visible; a
                            // hidden old instance is dismissed before the new one is built.
                            if (baseCircleDialog!=null&&baseCircleDialog.isVisible()){
                                LogPrint.print_s("已经显示了");
                                return;
                            }
                            if(baseCircleDialog!=null)
                                baseCircleDialog.dialogDismiss();
                            View errorView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_device_bind_error, null);
                            TextView errorTV = errorView.findViewById(R.id.dialog_bind_error_tv);
                            TextView errorDesTV = errorView.findViewById(R.id.dialog_bind_error_des);
                            errorTV.setText(""+getString(R.string.add_device_guide_camera_init_fail));
                            errorDesTV.setText(""+getString(R.string.add_device_guide_camera_connect_err_bind));
                            // The help button opens HelpActivity and finishes the guide activity;
                            // the OK button only finishes it.
                            baseCircleDialog= new CircleDialog.Builder().configTitle(new ConfigTitle() {
                                @Override
                                public void onConfig(TitleParams params) {
                                    params.styleText = Typeface.BOLD;
                                }
                            }).setWidth(0.85f).setTitle(getString(R.string.add_device_guide_configuration_failed)).setBodyView(errorView, null).setNegative(getString(R.string.help_string), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                                    startActivity(intent);
                                    Objects.requireNonNull(getActivity()).finish();
                                }
                            }).configNegative(new ConfigButton() {
                                @Override
                                public void onConfig(ButtonParams params) {
                                    params.textColor = CircleColor.FOOTER_BUTTON_TEXT_POSITIVE;
                                }
                            }).setPositive(getString(R.string.dialog_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getActivity().finish();
                                }
                            }).configPositive(new ConfigButton() {
                                @Override
                                public void onConfig(ButtonParams params) {
                                    params.textColor = CircleColor.FOOTER_BUTTON_TEXT_NEGATIVE;
                                }
                            }).show(getFragmentManager());
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogPrint.print_s(e.toString());
        }
    }

    /**
     * Holds the error-code dialog from showDialog, separate from the bind-failure dialog above.
     */
    BaseCircleDialog circleDialog;

    /**
     * Dismisses any earlier instance first, so repeated 100 messages leave one dialog. The text
     * comes from ResultCode for the given code, and the only button finishes the activity.
     */
    private void showDialog(int code) {
        if(circleDialog!=null)
            circleDialog.dialogDismiss();
        circleDialog = new CircleDialog.Builder().setTitle(getString(R.string.dialog_hint)).setWidth(0.8f).setText(ResultCode.getCodeMessage(code)).configText(new ConfigText() {
            @Override
            public void onConfig(TextParams params) {
                params.textColor = getResources().getColor(R.color.color_title_text_black);
            }

        }).configPositive(new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
            }
        }).setPositive(getString(R.string.dialog_exit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogPrint.print_s("----->finish");
                getActivity().finish();
            }
        }).show(getFragmentManager());
    }
}
