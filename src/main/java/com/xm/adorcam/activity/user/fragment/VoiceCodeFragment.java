/*
 * Lets the user change the account password using a voice code that a chosen camera plays. Picking
 * a camera from the popup list either reuses a cached code under ten minutes old or fetches one
 * from the server, then starts a P2P connection on a background thread. EventBus events received
 * between onStart and onStop drive the rest: "bus_send_cmd" sends the code after a delay, "129"
 * closes the popup and connection, and error events close the connection and show a snackbar. The
 * save button validates the form, then posts the code and new password; on success it stores the
 * credentials and finishes the activity.
 */
package com.xm.adorcam.activity.user.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.codingending.popuplayout.PopupLayout;
import com.xm.adorcam.R;
import com.xm.adorcam.adapter.TextAdapter;
import com.xm.adorcam.common.DialogClickType;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CmdList;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;
import com.xm.sdk.log.XMLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoiceCodeFragment extends Fragment {

  /**
   * Set by the list click from the cache or the server reply, and read later on the pool thread in
   * sendCmd, so it holds the code for the last camera picked.
   */
  private String voiceCode;
  /**
   * Stays null until a camera is picked; changePassword refuses to submit while it is null.
   */
  DeviceInfo deviceInfo;
  /**
   * Positions match the popup list, since names are added in the same order, so a clicked position
   * indexes straight into this list.
   */
  List<DeviceInfo> deviceInfoList;
  private View rootView;
  private EditText passwordET, codeET;
  private TextView voiceDevTV;
  private Button saveButton;
  /**
   * In this class it is only cleared, in closeP2P.
   */
  private CmdList<Integer> cmdList = new CmdList<>();
  private ImageView mPswVisibleIv;

  // 弹窗
  private ListView listView;
  TextAdapter textAdapter;
  PopupLayout popupLayout;
  boolean isPopupSubimt;

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.f_tab_voice_layout, container, false);

    initView(rootView);
    return rootView;
  }

  /**
   * The isRegistered check lets onStart run again after onStop without registering twice; a
   * registration failure is only logged.
   */
  @Override public void onStart() {
    super.onStart();
    try {
      if (!EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().register(this);
      }
    } catch (Exception e) {
      XMLog.log(e);
    }
  }

  /**
   * While stopped, events are not delivered here, so P2P results posted in that window are not
   * handled by this fragment.
   */
  @Override public void onStop() {
    super.onStop();
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
  }

  /**
   * Runs on the main thread, so the handlers can touch views directly. Unknown types are ignored,
   * and any exception from a handler, such as a null tag or unparsable JSON, is caught and printed
   * here.
   */
  @Subscribe(threadMode = ThreadMode.MAIN) public void onEventBusMsg(ABusBase base) {
    try {
      switch (base.getType()) {
        case "bus_error_connect":
          p2pErrorConnect(base.getTag().toString());
          break;
        case "bus_error_message":
          p2pErrorMessage(base.getTag().toString());
          break;
        case "bus_send_cmd":
          sendCmd();
          break;
        case "129":
          setVoiceCode(base.getTag().toString());
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The tag must be an integer string that ResultCode maps to a message; a non-numeric tag is
   * logged after the connection has already been closed.
   */
  public void p2pErrorConnect(String tag) {
    AppLog.log("p2pErrorConnect--->" + tag);
    closeP2P();
    try {
      int errorCode = Integer.valueOf(tag);
      SnackBarUtils.topWarnMessage(saveButton, ResultCode.getP2PCodeMessage(errorCode));
    } catch (Exception e) {
      AppLog.log(e);
    }
  }

  /**
   * The tag is JSON; without an "errno" key the connection is closed with no message. Code 9999
   * gets a warning-style snackbar, every other code an error-style one.
   */
  public void p2pErrorMessage(String tag) {
    AppLog.log("p2pErrorMessage ------> " + tag);
    closeP2P();
    JSONObject jsonObject = JSONObject.parseObject(tag);
    if (jsonObject.containsKey("errno")) {
      int errorCode = jsonObject.getIntValue("errno");
      if (errorCode == 9999) {
        AppLog.log("不支持功能");
        SnackBarUtils.topWarnMessage(saveButton, ResultCode.getP2PCodeMessage(errorCode));
        return;
      }
      SnackBarUtils.topErrorMessage(getContext(), saveButton,
          ResultCode.getP2PCodeMessage(errorCode));
    }
  }

  public void sendCmd() {
    XMLog.log("发送命令");
    ThreadPoolUtils.execute(new Runnable() {
      @Override public void run() {
        try {
          // The two-second wait runs on a pool thread so the main thread is not blocked; an
          // interrupted sleep still goes on to send.
          Thread.sleep(2000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // Reads the field when the task runs, so it sends whatever code was set most recently.
        P2PStreamCall.getInstanceP2P().setVoiceCode(voiceCode);
      }
    });
  }

  /**
   * The tag is only logged; any event of this type is taken as the end of the exchange.
   */
  public void setVoiceCode(String tag) {
    LoadingDialog.dismissDialog();
    popupLayout.dismiss();
    closeP2P();
    XMLog.log(tag);
  }

  /**
   * Shared by the error and completion paths: hides the loading dialog, stops the P2P connection
   * and empties the command list.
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
    mPswVisibleIv = view.findViewById(R.id.guide_wifi_password_eye);//密码可见
    // A freshly inflated view is not selected, so the password starts masked.
    if (!mPswVisibleIv.isSelected()) {
      mPswVisibleIv.setImageResource(R.drawable.edit_not_display);
      passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
    } else {
      mPswVisibleIv.setImageResource(R.drawable.edit_display);
      passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }
    mPswVisibleIv.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The selected state is flipped first, then the icon and the masking follow the new state.
        mPswVisibleIv.setSelected(!mPswVisibleIv.isSelected());
        if (mPswVisibleIv.isSelected()) {
          mPswVisibleIv.setImageResource(R.drawable.edit_display);
          passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
          mPswVisibleIv.setImageResource(R.drawable.edit_not_display);
          passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
      }
    });
    //弹窗  footer_feedback_fast .xml 自定义
    View mView = View.inflate(getActivity(), R.layout.footer_feedback_fast, null);
    TextView mCancelBtn = mView.findViewById(R.id.tab_events_cancel);
    TextView mConfirmBtn = mView.findViewById(R.id.tab_events_confirm);
    TextView title_message = mView.findViewById(R.id.title_message);
    mCancelBtn.setText(getString(R.string.dialog_cancel));
    // With the confirm button hidden, cancel is the only button that closes the popup.
    mConfirmBtn.setVisibility(View.GONE);
    title_message.setText(getString(R.string.security_voice_code_play));
    mCancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        isPopupSubimt = true;
        popupLayout.dismiss();
      }
    });
    mConfirmBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        isPopupSubimt = true;
        popupLayout.dismiss();
      }
    });
    listView = mView.findViewById(R.id.feedback_fast_footer_list_view);
    ArrayList<String> list = new ArrayList<String>();
    // A null camera list leaves the adapter empty, so the popup shows no rows.
    deviceInfoList = DBUtils.getInstance().getCameraList();
    if (deviceInfoList != null) {
      for (int i = 0; i < deviceInfoList.size(); i++) {
        list.add(deviceInfoList.get(i).getName());
      }
    }
    textAdapter = new TextAdapter(getActivity(), list);
    listView.setAdapter(textAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissed later by closeP2P, by setVoiceCode, or by the request's failure paths.
        LoadingDialog.showDialog(getActivity());
        deviceInfo = deviceInfoList.get(position);
        // The fetch time is kept under "voice_code" + serial and the code itself under serial +
        // "GET"; a missing time defaults to 0.
        long voiceCodeTime = MMKVUtils.getAnnounceInstant()
            .getLong("voice_code" + deviceInfo.getDeviceSn(), 0L);
        voiceCode = MMKVUtils.getAnnounceInstant().getString(deviceInfo.getDeviceSn() + "GET",
            null);
        // 600000 ms is ten minutes: a code fetched 9 minutes ago is reused, one fetched 11 minutes
        // ago is fetched again. A default time of 0 always gives a large difference, so the server
        // is asked.
        if (voiceCode != null && System.currentTimeMillis() - voiceCodeTime < 600000) {
          AppLog.log("-------->connectDevice ");
          connectDevice();
        } else {
          XMAccountController.getVoiceCode(deviceInfo.getDeviceSn(), new OkHttpUtil.NetCall() {
            @Override public void success(Result result, Call call, String response) {
              if (result.isResult()) {
                JSONObject http_result = JSONObject.parseObject(response);
                JSONObject payload = http_result.getJSONObject("payload");
                XMLog.log(payload.toJSONString());
                voiceCode = payload.getString("voice_code");
                // Both keys are written before connecting, so picking the same camera again within
                // ten minutes skips the server.
                MMKVUtils.getAnnounceInstant()
                    .encode(deviceInfo.getDeviceSn() + "GET", voiceCode);
                MMKVUtils.getAnnounceInstant()
                    .encode("voice_code" + deviceInfo.getDeviceSn(), System.currentTimeMillis());
                connectDevice();
              } else {
                LoadingDialog.dismissDialog();
                IosDialog.defaultPositive(result.getCode(), getActivity());
              }
            }

            // Network failures only hide the loading dialog, without a message.
            @Override public void failed(Call call, IOException e) {
              LoadingDialog.dismissDialog();
            }

            @Override public void error(HttpErrorInfo errorInfo) {
              LoadingDialog.dismissDialog();
            }
          });
        }
      }
    });
    // The popup is built once for each view creation; onSeleteDevice only configures and shows it.
    popupLayout = PopupLayout.init(getActivity(), mView);
    voiceDevTV.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        XMLog.log("--------->voiceDevTV");
        onSeleteDevice();
      }
    });
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        changePassword();
      }
    });
  }

  /**
   * Connecting runs off the main thread, and its outcome arrives back through the EventBus events
   * handled above.
   */
  private void connectDevice() {
    ThreadPoolUtils.execute(new Runnable() {
      @Override public void run() {
        P2PStreamCall.getInstance().connectDevice(deviceInfo);
      }
    });
  }

  //弹窗
  public void onSeleteDevice() {
    // The dismiss listener is replaced on every open and does nothing.
    popupLayout.setDismissListener(new PopupLayout.DismissListener() {
      @Override public void onDismiss() {

      }
    });
    //设置开启弹出窗圆角
    popupLayout.setUseRadius(true);
    //开启弹窗
    popupLayout.show();
  }

  /**
   * Checks run in order and stop at the first failure: code not empty, trimmed password 8 to 20
   * characters inclusive, camera chosen. For example, "  abcd1234  " trims to 8 characters and
   * passes.
   */
  private void changePassword() {
    if (TextUtils.isEmpty(codeET.getText().toString())) {
      Toast.makeText(getActivity(), getString(R.string.forgot_verification_code_error_string),
          Toast.LENGTH_SHORT).show();
      return;
    }
    if (passwordET.getText().toString().trim().length() < 8
        || passwordET.getText().toString().trim().length() > 20) {
      Toast.makeText(getActivity(), getString(R.string.account_change_error_password),
          Toast.LENGTH_SHORT).show();
      return;
    }

    // Reuses the popup title text as the prompt to pick a camera.
    if (deviceInfo == null) {
      Toast.makeText(getActivity(), getString(R.string.security_voice_code_play),
          Toast.LENGTH_SHORT).show();
      return;
    }

    String password = passwordET.getText().toString().trim();
    LoadingDialog.showDialog(getActivity());
    // Read before the request so the success callback can save credentials under this user id.
    String email = DBUtils.getInstance().getUserId();
    XMAccountController.postVoiceChangePassword(deviceInfo.getDeviceSn(),
        codeET.getText().toString().trim(), password, new OkHttpUtil.NetCall() {
          @Override public void success(Result result, Call call, String response) {
            XMLog.log(response);
            if (result.isResult()) {
              // The saved key is the user id with the country code appended, defaulting to 1; for
              // example, id "abc" with code 1 gives "abc1".
              int country_code = MMKVUtils.getUserInstant().getInt("country_code", 1);
              DBUtils.getInstance().saveEmailAndPsw(email + country_code, password);
              MMKVUtils.getAnnounceInstant()
                  .encode("announce_time", System.currentTimeMillis());
              MMKVUtils.getAnnounceInstant().encode("update_password", 0);
              IosDialog.defaultPositive(getString(R.string.account_change_password_successfully),
                  getActivity(), new IosDialog.DialogClickListener() {
                    @Override public void listener(DialogClickType type) {
                      if (type == DialogClickType.CLICK_TYPE_OK) {
                        // The activity closes only when the dialog's OK is clicked.
                        getActivity().finish();
                      }
                    }
                  });
            } else {
              IosDialog.defaultPositive(result.getCode(), getActivity());
            }
            // Runs after either branch's dialog has been shown.
            LoadingDialog.dismissDialog();
          }

          @Override public void failed(Call call, IOException e) {
            LoadingDialog.dismissDialog();
          }

          @Override public void error(HttpErrorInfo errorInfo) {
            LoadingDialog.dismissDialog();
          }
        });
  }
}
