/*
 * Shows the settings of one doorbell chime that is linked to a camera, lets the user edit it, and
 * removes it. The chime bean and the camera serial come in through the launching intent, and the
 * camera's stored record is loaded from the database. Each settings row opens a sub-screen.
 * Changes that sub-screen returns are copied into the bean, redrawn, and passed on to this
 * screen's caller. Removal runs as a chain: a confirm dialog, a P2P connection started on a pool
 * thread, then EventBus events that send the clean command and finally trigger the server delete
 * and finish.
 */
package com.xm.adorcam.activity.camera;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.params.ButtonParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.device.DeviceInfoActivity;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.TinkleBean;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.ToastUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 门铃设置界面
 */
public class DingDongSettingActivity extends BaseActivity implements View.OnClickListener {

    private CommonTitleBar mTitleBar;
    private ImageView mCameraSettingCameraIcon;
    private TextView mTvDeviceName;
    private TextView mCameraSettingInfoTv;
    private View mCameraSettingBadgeView;
    private TextView mTvEditName;
    private TextView mTvBellSet;
    private TextView mTvVolumeSet;
    /**
     * Serial of the camera the chime belongs to. It is used to look up mDeviceInfo and is
     * forwarded to the info and sound screens. It is not the chime's own serial.
     */
    private String camera_sn;
    /**
     * Chime state read from the "intent" extra. Sub-screen results update it in place, and its
     * serial and MAC address feed the clean command and the server delete.
     */
    private TinkleBean mTinkleBean;
    /**
     * Stored record of the camera. During removal it is the target of the P2P connection.
     */
    private DeviceInfo mDeviceInfo;

    @Override
    protected int initLayout() {
        return R.layout.activity_dingdong_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();

    }

    private void initView() {
        mTitleBar = findViewById(R.id.camera_motion_title_bar);
        mTitleBar.getLeftImageButton().setOnClickListener(v -> onBackPressed());
        mCameraSettingCameraIcon = findViewById(R.id.camera_setting_camera_icon);
        mTvDeviceName = findViewById(R.id.tv_device_name);
        mCameraSettingInfoTv = findViewById(R.id.camera_setting_info_tv);
        mCameraSettingBadgeView = findViewById(R.id.camera_setting_badge_view);
        mTvEditName = findViewById(R.id.tv_edit_name);
        mTvBellSet = findViewById(R.id.tv_bell_set);
        mTvVolumeSet = findViewById(R.id.tv_volume_set);
        mTinkleBean = (TinkleBean) getIntent().getSerializableExtra("intent");
        camera_sn = getIntent().getStringExtra("camera_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(camera_sn);
        // If either value is missing, the method returns here. No row listeners are wired and the
        // labels keep their layout text, so only the back button does anything.
        if (mTinkleBean == null || mDeviceInfo == null) {
            return;
        }
        findViewById(R.id.layout_info).setOnClickListener(this::onClick);
        findViewById(R.id.layout_guide).setOnClickListener(this::onClick);
        findViewById(R.id.layout_name).setOnClickListener(this::onClick);
        findViewById(R.id.layout_bell_set).setOnClickListener(this::onClick);
        findViewById(R.id.layout_volume_set).setOnClickListener(this::onClick);
        findViewById(R.id.bt_device_remove).setOnClickListener(this::onClick);
        // Runs last because it reads mTinkleBean, which is only known to be non-null past the
        // check above.
        initData();
    }

    /**
     * Called again after every accepted result, so the labels always reflect the current bean.
     */
    private void initData() {
        mTvEditName.setText(mTinkleBean.getTinkle_name());
        mTvDeviceName.setText(mTinkleBean.getTinkle_name());
        mTvBellSet.setText(getString(R.string.text_bell) + mTinkleBean.getTinkle_music());
        // The volume is shown as a percentage, so a volume of 60 shows "60%".
        mTvVolumeSet.setText(mTinkleBean.getTinkle_volume() + "%");
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.layout_info:
                intent = new Intent(this, DeviceInfoActivity.class);
                intent.putExtra("device_sn", camera_sn);
                intent.putExtra("intent", mTinkleBean);
                startActivity(intent);
                break;
            case R.id.layout_guide:
                startActivity(new Intent(this, DingDongTipsActivity.class));
                break;
            case R.id.layout_name:
                intent = new Intent(this, DingDongNameActivity.class);
                intent.putExtra("device_sn", mTinkleBean.getTinkle_sn());
                intent.putExtra("name", mTinkleBean.getTinkle_name());
                // Passes a string resource id as an int, not the text itself.
                intent.putExtra("mode", R.string.text_ding_dong_change_name_succed);
                // Request code 0 is not 2, so its result is handled in the else branch of
                // onActivityResult.
                startActivityForResult(intent, 0);
                break;
            case R.id.layout_bell_set:
                intent = new Intent(this, DingDongSoundActivity.class);
                intent.putExtra("camera_sn", camera_sn);
                intent.putExtra("intent", mTinkleBean);
                // The bell row adds "index" = 1 and the volume row omits it. Both use request code
                // 2, so their results are handled the same way.
                intent.putExtra("index", 1);
                startActivityForResult(intent, 2);
                break;
            case R.id.layout_volume_set:
                intent = new Intent(this, DingDongSoundActivity.class);
                intent.putExtra("camera_sn", camera_sn);
                intent.putExtra("intent", mTinkleBean);
                startActivityForResult(intent, 2);
                break;
            case R.id.bt_device_remove:
                showDeleteTips();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored and nothing is forwarded to the caller.
        if (resultCode == RESULT_OK) {
            // A request of 2 with no data falls through to the else branch and triggers a device
            // refresh instead.
            if (requestCode == 2 && data != null) {
                TinkleBean extra = (TinkleBean) data.getSerializableExtra("intent");
                if (extra != null) {
                    mTinkleBean.setTinkle_volume(extra.getTinkle_volume());
                    mTinkleBean.setTinkle_music(extra.getTinkle_music());
                    initData();
                    // Adds the chime serial and name so the caller receives the same keys a name
                    // change returns.
                    data.putExtra("device_sn", mTinkleBean.getTinkle_sn());
                    data.putExtra("name", mTinkleBean.getTinkle_name());
                }

            } else {
                // Every other OK result broadcasts a device refresh, whether or not it carries
                // data.
                EventBus.getDefault().post(ABusBase.newInstance("refresh_device"));
                if (data != null) {
                    updateInfo(data.getStringExtra("device_sn"), data.getStringExtra("name"));
                }
            }
            // Forwards the result to this screen's caller. A successful delete later replaces it
            // with its own result.
            setResult(resultCode, data);
        }
    }

    private void updateInfo(String device_sn, String name) {
        // Both values are required. If either is missing, the name stays unchanged.
        if (device_sn == null || name == null) {
            return;
        }
        mTinkleBean.setTinkle_name(name);
        initData();
    }

    private void showDeleteTips() {
        LayoutInflater inflater = LayoutInflater.from(this);

        View view = inflater.inflate(R.layout.dialog_delete_warning, null);

        TextView textMessage = view.findViewById(R.id.dialog_warning_message);
        TextView title = view.findViewById(R.id.dialog_title);
        view.findViewById(R.id.dialog_warning_icon).setVisibility(View.GONE);
        title.setText(R.string.delete_device);
        // Removes any "[]" placeholder from the message text rather than filling it in.
        textMessage.setText(getString(R.string.dialog_remove_this_device).replace("[]", ""));
        new CircleDialog.Builder()
                .setWidth(0.75f)
                .setBodyView(view, null)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(getString(R.string.dialog_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming does not call the server directly. It opens the P2P link
                        // first, and the server delete only follows the "386" event.
                        connectDevice();
                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = Color.parseColor("#FD4A2E");
                    }
                })
                .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .show(getSupportFragmentManager());
    }

    //删除门铃
    private void toDeleteDingDong(final TinkleBean item) {
        try {
            // Asks the server to remove the chime by its serial. The UI work in these callbacks is
            // posted to the title bar so that it runs on the main thread.
            XMAccountController.deleteCameraSn(0, item.getTinkle_sn(), new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String response) {
                    // Only a result flagged true sets the activity result, shows the toast and
                    // closes the screen.
                    if (result.isResult()) {
                        Intent intent = new Intent();
                        intent.putExtra("bundle_device_sn_key", item.getTinkle_sn());
                        setResult(RESULT_OK, intent);
                        mTitleBar.post(() -> {
                            LoadingDialog.dismissDialog();
                            // Inserts the chime's name into the deleted message.
                            ToastUtils.showToast(String.format(getString(R.string.text_ding_dong_deleted), mTinkleBean.getTinkle_name()));
                        });
                        // The one-second delay leaves the toast visible before the screen closes.
                        mTitleBar.postDelayed(() -> DingDongSettingActivity.this.finish(), 1000);
                    }

                }

                @Override
                public void failed(Call call, IOException e) {
                    mTitleBar.post(() -> {
                        LoadingDialog.dismissDialog();
                        ToastUtils.showToast(getString(R.string.network_loading_error_string));
                    });
                }

                @Override
                public void error(HttpErrorInfo error) {
                    LoadingDialog.dismissDialog();
                }
            });
        } catch (IOException e) {
            // An IOException thrown while setting up the request is only printed, and the loading
            // dialog is not dismissed here.
            e.printStackTrace();
        }
    }

    //连接设备
    private void connectDevice() {
        LoadingDialog.showDialog(this);
        // Runs the connect off the main thread. Its outcome arrives later as the EventBus events
        // handled below.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    /**
     * Runs on the main thread. It drives the removal sequence: "bus_send_cmd" sends the clean
     * command, "386" leads to the server delete, and the error types tear the link down.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase msg) {
        // Any exception while handling an event, such as a missing tag, is caught and printed, so
        // an event can be dropped silently.
        try {
            final String type = msg.getType();
            switch (type) {
                case "bus_error_connect":
                    p2pErrorConnect(msg.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(msg.getTag().toString());
                    break;
                case "bus_send_cmd":    //指令通道成功后发命令
                    sendCmd();
                    break;
                // Event type "386" is the only path that reaches the server delete.
                case "386":
                    onDingDongDelete(msg.getTag().toString());
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void sendCmd() {
        AppLog.log("发送命令");
        // The clean command identifies the chime by both its serial and its MAC address.
        P2PStreamCall.getInstanceP2P().cleanTinkle(mTinkleBean.getTinkle_sn(), mTinkleBean.getTinkle_mac());
    }

    //删除门铃
    public void onDingDongDelete(String msg) {
        AppLog.log("==================" + msg);
        LoadingDialog.dismissDialog();
        // The P2P link is closed before the server call, so it is released even if the delete
        // fails.
        closeP2P();
        toDeleteDingDong(mTinkleBean);
    }

    public void p2pErrorConnect(String msg) {
        AppLog.log("p2pErrorConnect--->" + msg);
        LoadingDialog.dismissDialog();
        closeP2P();
    }

    public void p2pErrorMessage(String msg) {
        AppLog.log("p2pErrorMessage--->" + msg);
        LoadingDialog.dismissDialog();
        closeP2P();
    }

    //关闭p2p连接
    private void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed. Events posted while another screen is on top are not
        // received here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the P2P connection on destroy even if no removal was ever started.
        closeP2P();
    }
}
