/*
 * Lets the user pick a device from a popup list built from getCameraList, obtain that device's
 * voice code, and send a verification code plus a new password to the server. Picking a device
 * reuses a voice code cached in MMKV or fetches a new one, then opens a P2P connection on a worker
 * thread. The rest of the exchange is driven by BusUtils events, which reach this fragment only
 * between onStart and onStop. sendCmd pushes the voice code over P2P after a two-second pause,
 * setVoiceCode closes the popup and the connection, and the two error tags tear the connection
 * down and show a message.
 */
package com.xm.halo.activity.user.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BusUtils;
import com.codingending.popuplayout.PopupLayout;
import com.xm.halo.R;
import com.xm.halo.adapter.TextAdapter;
import com.xm.halo.common.DialogClickType;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.utils.AppLog;
import com.xm.halo.utils.CmdList;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.LoadingDialog;
import com.xm.sdk.log.XMLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class VoiceCodeFragment extends Fragment {

    private View rootView;
    private Button saveButton;
    private EditText passwordET;
    private EditText codeET;
    private TextView voiceDevTV;
    TextAdapter textAdapter;
    private ListView listView;
    PopupLayout popupLayout;
    /**
     * The device chosen in the popup; it stays null until a row is tapped, and changePassword
     * checks for that before sending.
     */
    DeviceInfo deviceInfo;
    boolean isPopupSubimt;
    /**
     * Loaded once in initView, and popup row positions index straight into it, so the adapter's
     * names must stay in the same order.
     */
    List<DeviceInfo> deviceInfoList;
    /**
     * Voice code for the selected device, taken from the cache or from the server; sendCmd reads
     * it on a pool thread.
     */
    private String voiceCode;

    /**
     * Cleared whenever the P2P connection is closed.
     */
    private CmdList<Integer> cmdList = new CmdList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_tab_voice_layout, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A registration failure is logged instead of crashing the fragment; the matching
            // unregister in onStop keeps bus events limited to a started fragment.
            BusUtils.register(this);
        } catch (Exception e) {
            XMLog.log(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        BusUtils.unregister(this);
    }


    /**
     * Expects a numeric code sent as a string. The connection is closed first, so a non-numeric
     * value only causes a logged parse exception.
     */
    @BusUtils.Bus(tag = "p2pErrorConnect")
    public void p2pErrorConnect(String error) {
        LogPrint.print_s("p2pErrorConnect--->" + error);
        closeP2P();
        try {
            int code = Integer.valueOf(error);
            SnackBarUtils.topWarnMessage(saveButton, ResultCode.getP2PCodeMessage(code));
        } catch (Exception e) {
            AppLog.log(e);
        }
    }

    @BusUtils.Bus(tag = "p2pErrorMessage")
    public void p2pErrorMessage(String error) {
        LogPrint.print_s("p2pErrorMessage ------> " + error);
        closeP2P();
        // errno decides the severity: 9999 is shown as a warning and any other value as an error.
        // A message without errno only closes the connection.
        JSONObject errorMessageJSONObject = JSONObject.parseObject(error);
        if (errorMessageJSONObject.containsKey("errno")) {
            int errno = errorMessageJSONObject.getIntValue("errno");
            if (errno == 9999) {
                LogPrint.print_s("不支持功能");
                SnackBarUtils.topWarnMessage(saveButton, ResultCode.getP2PCodeMessage(errno));
            } else {
                SnackBarUtils.topErrorMessage(getContext(), saveButton, ResultCode.getP2PCodeMessage(errno));
            }
        }
    }



    /**
     * Sleeps two seconds on a pool thread so the bus thread stays free. voiceCode is read after
     * the delay, so the last cached or fetched value is the one sent.
     */
    @BusUtils.Bus(tag = "sendCmd")
    public void sendCmd() {
        XMLog.log("发送命令");
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                P2PStreamCall.getInstanceP2P().setVoiceCode(voiceCode);
            }
        });
    }

    /**
     * Treated as the end of the exchange: the loading dialog, the popup and the P2P connection are
     * all closed, and the response is only logged.
     */
    @BusUtils.Bus(tag = "setVoiceCode")
    public void setVoiceCode(String response) {
        LoadingDialog.dismissDialog();
        popupLayout.dismiss();
        closeP2P();
        XMLog.log(response);
    }


    /**
     * Shared teardown for the completion and error events; it also dismisses the dialog shown when
     * a device row was tapped.
     */
    private void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
        cmdList.clear();
    }

    private void initView(View view) {
        voiceDevTV = view.findViewById(R.id.voice_code_tv);
        saveButton = view.findViewById(R.id.voice_change_password_bt);
        passwordET = view.findViewById(R.id.sign_up_password_et);
        codeET = view.findViewById(R.id.sign_up_ver_code_et);

        // This footer layout is the whole popup content: a title, a cancel button and the device
        // list, with the confirm button hidden.
        View footerView = View.inflate( getActivity(),R.layout.footer_feedback_fast, null);
        TextView cancleTv = footerView.findViewById(R.id.tab_events_cancel);
        TextView confirmTv = footerView.findViewById(R.id.tab_events_confirm);
        TextView titleTv = footerView.findViewById(R.id.title_message);
        cancleTv.setText(getString(R.string.dialog_cancel));
        confirmTv.setVisibility(View.GONE);
        titleTv.setText(getString(R.string.security_voice_code_play));
        cancleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPopupSubimt = true;
                popupLayout.dismiss();
            }
        });
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPopupSubimt = true;
                popupLayout.dismiss();

            }
        });
        listView = footerView.findViewById(R.id.feedback_fast_footer_list_view);

        ArrayList<String> list = new ArrayList<>();
        // getCameraList may return null, in which case the popup list stays empty.
        deviceInfoList = DBUtils.getInstance().getCameraList();
        if(deviceInfoList != null){
            for (int i = 0;i < deviceInfoList.size();i ++){
                list.add(deviceInfoList.get(i).getName());
            }
        }
        textAdapter = new TextAdapter(getActivity(), list);
        listView.setAdapter(textAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LoadingDialog.showDialog(getActivity());
                deviceInfo = deviceInfoList.get(position);
                // Each device uses two MMKV keys: "voice_code" plus the serial stores the fetch
                // time, and the serial plus "GET" stores the code itself. For example, serial ABC
                // uses voice_codeABC and ABCGET.
                long announceTime = MMKVUtils.getAnnounceInstant().getLong("voice_code" + deviceInfo.getDeviceSn(), 0L);
                voiceCode = MMKVUtils.getAnnounceInstant().getString(deviceInfo.getDeviceSn() + "GET", null);
                // Reuse a cached voice code for up to 10 minutes
                if(voiceCode != null && System.currentTimeMillis() - announceTime < 10 * 60 * 1000){
                    // A code cached 9 minutes ago (540000 ms) is reused, while one cached 11
                    // minutes ago triggers a fetch. A missing timestamp reads as 0, so that check
                    // fails and a fetch follows.
                    AppLog.log("-------->connectDevice ");
                    connectDevice();
                }else{
                    XMAccountController.getVoiceCode(deviceInfo.getDeviceSn(), new OkHttpUtil.NetCall() {
                        @Override
                        public void success(Result result, Call call, String responseId) {
                            if (result.isResult()) {
                                JSONObject data = JSONObject.parseObject(responseId);
                                JSONObject payLoad = data.getJSONObject("payload");
                                XMLog.log(payLoad.toJSONString());
                                voiceCode = payLoad.getString("voice_code");
                                // The code and its fetch time are saved before connecting, so
                                // another tap within ten minutes skips this request.
                                MMKVUtils.getAnnounceInstant().encode(deviceInfo.getDeviceSn()+"GET",voiceCode);
                                MMKVUtils.getAnnounceInstant().encode("voice_code" + deviceInfo.getDeviceSn(), System.currentTimeMillis());
                                connectDevice();
                            } else {
                                LoadingDialog.dismissDialog();
                                // When the server refuses, the dialog is closed, the result code
                                // is shown and no connection is attempted.
                                IosDialog.defaultPositive(result.getCode(), getActivity());
                            }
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
        });
        // The popup is built once here and is only shown later by onSeleteDevice.
        popupLayout = PopupLayout.init(getActivity(), footerView);

        voiceDevTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XMLog.log("--------->voiceDevTV");
                onSeleteDevice();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private void connectDevice() {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(deviceInfo);
            }
        });
    }



    /**
     * Each call installs an empty dismiss listener and rounded corners, then shows the device
     * popup.
     */
    public void onSeleteDevice() {
            popupLayout.setDismissListener(new PopupLayout.DismissListener() {
                @Override
                public void onDismiss() {

                }
            });
            popupLayout.setUseRadius(true);
        popupLayout.show();
    }

    /**
     * Checks run in order: the verification code must be non-empty, the trimmed password must be 8
     * to 20 characters, and a device must be selected. The first failure shows a toast and
     * returns; for example, a 7-character password is rejected before the device check.
     */
    private void changePassword() {
        if (TextUtils.isEmpty(codeET.getText().toString())) {
            Toast.makeText(getActivity(), getString(R.string.forgot_verification_code_error_string), Toast.LENGTH_SHORT).show();
            return;
        } else if (passwordET.getText().toString().trim().length() < 8 || passwordET.getText().toString().trim().length() > 20) {
            Toast.makeText(getActivity(), getString(R.string.account_change_error_password), Toast.LENGTH_SHORT).show();
            return;
        }
        if(deviceInfo == null){
            Toast.makeText(getActivity(), getString(R.string.security_voice_code_play), Toast.LENGTH_SHORT).show();
            return;
        }
        String psw = passwordET.getText().toString().trim();
        LoadingDialog.showDialog(getActivity());

        // Read before the request so the success callback can store the credentials under this id.
        String email = DBUtils.getInstance().getUserId();

        XMAccountController.postVoiceChangePassword(deviceInfo.getDeviceSn(), codeET.getText().toString().trim(), psw, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String responseId) {
                XMLog.log(responseId);
                if (result.isResult()) {
                    // The storage key is the user id with the country code appended, and the code
                    // defaults to 1; for example, id u with code 86 gives u86.
                    int counTryCode = MMKVUtils.getUserInstant().getInt("country_code",1);
                    DBUtils.getInstance().saveEmailAndPsw(email + counTryCode,psw);
                    // Records the current time as announce_time and resets update_password to 0 in
                    // the announce store.
                    MMKVUtils.getAnnounceInstant().encode("announce_time", System.currentTimeMillis());
                    MMKVUtils.getAnnounceInstant().encode("update_password", 0);
                    IosDialog.defaultPositive(getString(R.string.account_change_password_successfully),
                            getActivity(), new IosDialog.DialogClickListener() {
                                @Override
                                public void listener(DialogClickType clickType) {
                                    if (clickType == DialogClickType.CLICK_TYPE_OK) {
                                        // Tapping OK finishes the host activity.
                                        getActivity().finish();
                                    }
                                }
                            });
                } else {
                    IosDialog.defaultPositive(result.getCode(), getActivity());
                }
                // Runs after either branch of the result, closing the dialog shown before the
                // request while the result dialog stays on screen.
                LoadingDialog.dismissDialog();
            }

            @Override
            public void failed(Call call, IOException e) {
                // Failures and errors only close the loading dialog and show no message.
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo error) {
                LoadingDialog.dismissDialog();
            }
        });

    }
}
