/*
 * Pairs a DingDong unit for one camera in three stages: it fetches a bind token from the server,
 * sends that token to the camera over P2P, then polls the server until the binding appears or a
 * one-minute countdown runs out. When the token request succeeds, command 381 is queued and a P2P
 * connection opens. The bus_send_cmd event makes sendCmd send the token, and the 381 reply closes
 * P2P and starts the one-second tick chain in mHandler. Every third tick checks the token, and a
 * hit opens DingDongNameActivity, whose result is passed back to this activity's caller. Errors
 * show the error layout, and its retry starts over from the token request.
 */
package com.xm.adorcam.activity.camera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.ToastUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;
import com.xm.adorcam.views.WaveView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DingDongBindingActivity extends BaseActivity {

    private CommonTitleBar mTitleBar;
    private LinearLayout mLayoutError;
    private TextView mTvErrorMsg;
    private TextView mTvRetry;
    private LinearLayout mLayoutBinding;
    private TextView mTvTime;
    private String device_sn;
    private String bindToken;
    private DeviceInfo mDeviceInfo;
    /**
     * True from the moment queued commands are sent until closeP2P runs; while it is set,
     * connectDevice only logs.
     */
    private boolean isConnect;
    /**
     * Pending command codes, filled before connecting and drained by sendCmd.
     */
    private List<Integer> cmdList = new ArrayList<>();
    private WaveView wave;

    @Override
    protected int initLayout() {
        return R.layout.fragment_dingdong_bindding;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        mTitleBar = findViewById(R.id.camera_motion_title_bar);
        mTitleBar.getLeftImageButton().setOnClickListener(v -> {
            onBackPressed();
        });
        mLayoutError = findViewById(R.id.layout_error);
        mTvErrorMsg = findViewById(R.id.tv_error_msg);
        mTvRetry = findViewById(R.id.tv_retry);
        mLayoutBinding = findViewById(R.id.layout_binding);
        mTvTime = findViewById(R.id.tv_time);

        device_sn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(device_sn);
        wave = findViewById(R.id.wave);
        wave.setMaxRadius(820+100);
        mTitleBar.getCenterTextView().setText("配对叮咚");
        // Registered here and released only in onDestroy, so bus events are still handled while
        // the screen is paused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        toDingDongBind();

        mTvRetry.setOnClickListener(v -> {
            toDingDongBind();
        });
    }

    private void toDingDongBind() {
        LoadingDialog.showDialog(this);
        XMAccountController.getBindDevToken(new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String json) {
                runOnUiThread(() -> {
                            // On success the payload is turned back into JSON with Gson to read
                            // bind_token, and the token is set before 381 is queued because
                            // sendCmd sends whatever bindToken holds.
                            if (result.isResult()) {
                                String payloadStr = new Gson().toJson(result.getPayload());
                                try {
                                    JSONObject object = new JSONObject(payloadStr);
                                    bindToken = object.getString("bind_token");
                                    // 连接设备 -- 使用bindToken 激活叮咚
                                    cmdList.add(381);
                                    connectDevice();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ToastUtils.showToast(result.getMsg());
                                LoadingDialog.dismissDialog();
                            }
                        }
                );
            }

            @Override
            public void error(HttpErrorInfo error) {
                // mHandler was created with the activity on the main thread, so posting 10002 from
                // this network callback switches to the error layout on the main thread.
                mHandler.sendEmptyMessage(10002);
                runOnUiThread(() -> {
                    ToastUtils.showToast("error:" + error.getCode());
                    LoadingDialog.dismissDialog();
                });
            }

            @Override
            public void failed(Call call, IOException e) {
                mHandler.sendEmptyMessage(10002);
                runOnUiThread(() -> LoadingDialog.dismissDialog());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a tick with count 0 starts the wave, so after a pause it stays stopped for the rest
        // of that countdown.
        if (wave != null) {
            wave.stop();
        }
    }

    private final int max_time = 60; // 轮询一分钟
    private int count;
    /**
     * Message 10000 is one tick of a one-second chain. The tick with count 0 shows the binding
     * layout and starts the wave, and each tick shows max_time - count seconds left and then
     * increments count. With max_time 60, the tick that shows 0 seconds raises count to 61, and 60
     * - 61 is -1, so the error layout appears and no further tick is posted: 61 ticks in all.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000:
                    if (count == 0) {
                        mLayoutBinding.setVisibility(View.VISIBLE);
                        mLayoutError.setVisibility(View.GONE);
                        wave.start();
                    }
                    mTvTime.setText(String.format("剩余%d秒", max_time - count));
                    count++;
                    // The check comes after the increment, so the server is asked at counts 3, 6,
                    // ... 60, which is 20 times in the minute.
                    if (count % 3 == 0) {
                        toCheckToken();
                    }
                    if ((max_time - count) == -1) {
                        mLayoutBinding.setVisibility(View.GONE);
                        mLayoutError.setVisibility(View.VISIBLE);
                    } else {
                        mHandler.sendEmptyMessageDelayed(10000, 1000);
                    }
                    break;
                // Posted by failures of the token request and by P2P connect errors.
                case 10002: // 激活失败
                    wave.stop();
                    mLayoutError.setVisibility(View.VISIBLE);
                    mLayoutBinding.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * 查询服务器激活状态
     */
    private void toCheckToken() {
        // Polls with the token from toDingDongBind. Only a true result acts, so a false result, an
        // HTTP error or a failure just waits for the next check.
        XMAccountController.checkBindDev(bindToken, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String json) {
                AppLog.log("========" + json);
                runOnUiThread(() -> {
                           if (result.isResult()) {
                                // Stopping the tick chain first keeps later checks and the timeout
                                // from running once the binding is found.
                                mHandler.removeMessages(10000);
                               try {
                                   JSONObject object = new JSONObject(json);
                                   // The new unit's serial is read from payload.device_sn in the
                                   // raw JSON, not from the parsed Result.
                                   JSONObject payload = object.getJSONObject("payload");
                                   Intent intent = new Intent(DingDongBindingActivity.this, DingDongNameActivity.class);
                                   intent.putExtra("device_sn", payload.getString("device_sn"));
                                   startActivityForResult(intent, 0);
                               }catch (Exception e) {
                                   e.printStackTrace();
                               }
                           }
                        }
                );
            }

            @Override
            public void error(HttpErrorInfo error) {
            }

            @Override
            public void failed(Call call, IOException e) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The child's result code is passed to this activity's caller for any request; only
        // RESULT_OK also closes this screen, and otherwise the screen stays with the countdown
        // already stopped.
        setResult(resultCode);
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * 调用激活接口
     */
    private void connectDevice() {
        if (isConnect) {
            AppLog.log("正在连接....");
        } else {
            // The connect runs on the thread pool; nothing is returned here, and the flow
            // continues only when bus events arrive.
            LoadingDialog.showDialog(this, getString(R.string.add_device_guide_camera_connect));
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
                }
            });
        }
    }

    /**
     * Delivered on the main thread; an exception from any handler, such as from a null tag, is
     * caught here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase aBusBase) {
        try {
            switch (aBusBase.getType()) {
                case "bus_error_connect": // 错误
                    p2pErrorConnect(aBusBase.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(aBusBase.getTag().toString());
                    break;
                case "bus_send_cmd": // 发送命令
                    sendCmd();
                    break;
                case "381": // 启动叮咚
                    onDingDong(aBusBase.getTag().toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses errno from the JSON tag for the snackbar; unlike p2pErrorConnect it posts no 10002,
     * so the error layout is not shown.
     */
    public void p2pErrorMessage(String message) {
        AppLog.log("p2pErrorMessage ------> " + message);
        try {
            JSONObject object = new JSONObject(message);
            int errno = object.getInt("errno");
            SnackBarUtils.topErrorMessage(this, mTitleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * 执行命令
     */
    public void sendCmd() {
        AppLog.log("发送命令");
        // Sends each queued code once, head first; 381 carries the current bindToken, and any
        // other code is dropped.
        while (cmdList.size() > 0) {
            int cmd = cmdList.get(0);
            switch (cmd) {
                case 381:
                    P2PStreamCall.getInstanceP2P().configTinkleMode(bindToken);
                    break;
            }
            cmdList.remove(0);
        }
        isConnect = true;
    }

    /**
     * 激活的结果
     *
     * @param reply
     */
    public void onDingDong(String reply) {
        AppLog.log("==================" + reply);
        LoadingDialog.dismissDialog();
        closeP2P();
        // 关闭p2p连接,
        // 连接成功, 开始轮询服务器
        count = 0;
        mHandler.removeMessages(10000);
        mHandler.sendEmptyMessage(10000);
    }

    public void p2pErrorConnect(String errorCode) {
        AppLog.log("p2pErrorConnect--->" + errorCode);
        LoadingDialog.dismissDialog();
        // Connect errors go straight to the error layout, whose retry asks for a new token.
        mHandler.sendEmptyMessage(10002);
        closeP2P();
    }

    private void closeP2P() {
        // Clearing the flag lets the next connectDevice open a new connection.
        isConnect = false;
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Tearing down P2P and the tick chain keeps later ticks from touching the views of a
        // destroyed activity.
        closeP2P();
        mHandler.removeMessages(10000);
    }


}
