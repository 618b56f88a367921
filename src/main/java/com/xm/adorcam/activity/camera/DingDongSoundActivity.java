/*
 * Lets the user change one chime setting of a device, either its volume or which of three bells it
 * plays, picked by the "index" extra, and preview the bells locally. A change sets a pending
 * value, shows the loading dialog and starts a P2P connect on a pool thread. The value is sent
 * only when a "bus_send_cmd" event arrives, and the reply event then commits it or restores the
 * confirmed one. Success returns the updated TinkleBean as the "intent" extra with RESULT_OK.
 * Previews stream a PCM asset into an AudioTrack on a pool thread, stopped through the shared
 * isStop flag.
 */
package com.xm.adorcam.activity.camera;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.BellTypeBean;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.TinkleBean;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 叮咚和语音提示音设置
 */
public class DingDongSoundActivity extends BaseActivity {

    private CommonTitleBar mTitleBar;
    private LinearLayout mLayoutVolume;
    private LinearLayout mLayoutBellType;
    private RecyclerView mRecyclerView;

    private String camera_sn;
    /**
     * Looked up by camera_sn and passed unchanged to each connect request; it stays null when the
     * serial number extra is empty.
     */
    private DeviceInfo mDeviceInfo;
    /**
     * Read from the "intent" extra; it seeds the confirmed volume and bell, is updated on each
     * successful reply and is sent back as the activity result.
     */
    private TinkleBean mTinkleBean;
    /**
     * position is the bell the device has confirmed and pendingPosition is the one still pending. On a
     * failed reply the pending value is set back to the confirmed one.
     */
    private int position = 1;
    private int pendingPosition = 1;

    /**
     * Read from the "index" extra in initView; initData, sendCmd and rollBack treat any value
     * other than 0 as bell type.
     */
    private int flag = 0;         // 0 volume  1 bell type

    /**
     * Holds the three fixed bells built in initBellType; this same list object is handed to
     * replaceData on every refresh.
     */
    private List<BellTypeBean> mListBellType = new ArrayList<>();

    //设置提示声音的item
    private BaseQuickAdapter<BellTypeBean, BaseViewHolder> mQuickAdapter = new BaseQuickAdapter<BellTypeBean, BaseViewHolder>(R.layout.item_dingdong_sound) {
        @Override
        protected void convert(BaseViewHolder helper, BellTypeBean item) {

            helper.setText(R.id.tv_name, item.getName());
            // Selection is worked out again from pendingPosition on every bind, so replaceData is
            // enough to move the check mark.
            item.setSelect(item.getPosition() == pendingPosition);

            ImageView mIvPlay = helper.getView(R.id.iv_play);
            ImageView mIvChoice = helper.getView(R.id.iv_select);
            mIvChoice.setImageResource(item.isSelect() ? R.drawable.adapter_security_check_box_green : R.drawable.adapter_security_check_box_up);
            // Starting a preview leaves the selection alone; the refresh only rebinds every row.
            mIvPlay.setOnClickListener(v -> {
                toPlayPcm(item);
                mQuickAdapter.replaceData(mListBellType);
            });

            mIvChoice.setOnClickListener(v -> {
                // The check mark moves at once, before the device answers; a failed or error reply
                // sets pendingPosition back and refreshes the list again.
                pendingPosition = item.getPosition();
                mQuickAdapter.replaceData(mListBellType);

                connectDevice();
            });
        }
    };

    @Override
    protected int initLayout() {
        return R.layout.activity_ding_dong_volume_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        initData();
    }

    private void initView() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        mTitleBar = findViewById(R.id.title_bar);
        mTitleBar.getLeftImageButton().setOnClickListener(view -> onBackPressed());

        mLayoutVolume = findViewById(R.id.layout_volume);
        mLayoutBellType = findViewById(R.id.layout_bell_type);

        // Must be set before initData runs, because initData uses flag to choose which layout to
        // show.
        flag = getIntent().getIntExtra("index", 0);

    }

    private void initData() {
        camera_sn = getIntent().getStringExtra("camera_sn");
        // The device and the TinkleBean are only read when a serial number is given; otherwise
        // both stay null.
        if (!TextUtils.isEmpty(camera_sn)) {
            mDeviceInfo = DBUtils.getInstance().getDeviceInfo(camera_sn);
            mTinkleBean = (TinkleBean) getIntent().getSerializableExtra("intent");
        }

        //区分音量和叮咚铃
        if (flag == 0) {
            mLayoutBellType.setVisibility(View.GONE);
            mLayoutVolume.setVisibility(View.VISIBLE);

            initVolume();

        } else {
            mTitleBar.getCenterTextView().setText(R.string.text_ding_dong_bell_set);
            mLayoutBellType.setVisibility(View.VISIBLE);
            mLayoutVolume.setVisibility(View.GONE);

            initBellType();

        }
    }

    private TextView mCameraAudioSettingSpeakerValue;
    private SeekBar mSeekBar;
    /**
     * volume is the confirmed level and pendingVolume is the level being set. They follow the same
     * pending/confirmed rule as position and pendingPosition.
     */
    private int volume;
    private int pendingVolume;

    private void initVolume() {
        // Without a TinkleBean both volumes stay 0, so the bar and label start at 0.
        if (mTinkleBean != null) {
            pendingVolume = mTinkleBean.getTinkle_volume();
            volume = pendingVolume;
        }

        mCameraAudioSettingSpeakerValue = findViewById(R.id.camera_audio_setting_speaker_value);
        mSeekBar = findViewById(R.id.seek_bar);
        // The listener is attached after this call, so this first setProgress never reaches
        // onProgressChanged.
        mSeekBar.setProgress(volume);
        setVolume(pendingVolume);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for each step of a drag and also for the setProgress calls in rollBack and
                // on a failed reply; those pass the value pendingVolume already holds, so nothing
                // changes.
                pendingVolume = progress;
                setVolume(pendingVolume);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The device is contacted once per release of the bar, not on each step, with
                // whatever pendingVolume holds at that moment.
                connectDevice();
            }
        });

    }

    private void initBellType() {
        // Both start at the stored bell number; if it is not 1, 2 or 3, no row shows a check mark.
        if (mTinkleBean != null) {
            pendingPosition = position = mTinkleBean.getTinkle_music();
        }

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mQuickAdapter);

        String title_bell = getString(R.string.text_bell);
        // The first argument is matched against pendingPosition. The file name is an asset that is
        // read as raw PCM in mRunnable.
        mListBellType.add(new BellTypeBean(1, title_bell + 1, "dingdong1.pcm"));
        mListBellType.add(new BellTypeBean(2, title_bell + 2, "dingdong2.pcm"));
        mListBellType.add(new BellTypeBean(3, title_bell + 3, "dingdong3.pcm"));
        mQuickAdapter.replaceData(mListBellType);
    }

    private void setVolume(int volume) {
        if (mCameraAudioSettingSpeakerValue != null) {
            mCameraAudioSettingSpeakerValue.setText(volume + "");
        }
    }

    /**
     * Only opens the connection; the command itself goes out in sendCmd when the "bus_send_cmd"
     * event is handled, and the loading dialog stays up until a reply or error closes the
     * connection.
     */
    private void connectDevice() {
        LoadingDialog.showDialog(this);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase event) {
        try {
            switch (event.getType()) {
                case "bus_send_cmd":
                    sendCmd();
                    break;

                //收到错误代码-- P2P 不在线
                case "bus_error_connect": {
                    p2pErrorConnect(event.getTag().toString());
                    break;
                }
                //收到错误代码
                case "bus_error_message": {
                    p2pErrorMessage(event.getTag().toString());
                    break;
                }
                case "383":   //设置叮咚铃音量
                    onDingDongVolume(event.getTag().toString());
                    break;

                case "382":   //设置叮咚铃的铃声
                    onDingDongBellType(event.getTag().toString());
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends whichever pending value matches flag: the volume, or the bell number together with the
     * bean's custom music id.
     */
    public void sendCmd() {
        AppLog.log("----- sendCmd " + pendingVolume);
        if (flag == 0) {
            P2PStreamCall.getInstanceP2P().setTinkleVolume(pendingVolume);
        } else {
            P2PStreamCall.getInstanceP2P().configTinkleMusic(pendingPosition, mTinkleBean.getCustom_music_id());
        }

    }

    /**
     * Expects a JSON tag with an integer "errno" field and shows its message; if parsing fails
     * only the stack trace is printed. Either way the connection is closed and the pending value
     * restored.
     */
    public void p2pErrorMessage(String message) {
        AppLog.log("p2pErrorMessage ------> " + message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            int errno = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(this, mTitleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
        rollBack();
    }

    public void onDingDongVolume(String tag) {
        AppLog.log("==================" + tag);

        // Any tag containing "fail" counts as a failure and puts the bar and label back to the
        // confirmed level; every other tag commits the pending level. For example, with volume 40
        // and a drag to 70, a failed reply shows 40 again, while success makes 70 the confirmed
        // level.
        if (tag != null && (tag.contains("failed") || tag.contains("fail"))) {
            pendingVolume = volume;
            setVolume(pendingVolume);
            mSeekBar.setProgress(pendingVolume);
        } else {
            volume = pendingVolume;
            mTinkleBean.setTinkle_volume(volume);
            setVolume(volume);

            // Each success replaces the activity result, so the caller receives the bean as it
            // stood after the last confirmed change.
            Intent intent = new Intent();
            intent.putExtra("intent", mTinkleBean);
            setResult(RESULT_OK, intent);
        }

        LoadingDialog.dismissDialog();
        closeP2P();
    }

    public void onDingDongBellType(String tag) {
        AppLog.log("==================" + tag);

        // Same rule as for volume: with position 1 and a tap on bell 3, a failed reply moves the
        // check mark back to bell 1, while success makes 3 the confirmed bell.
        if (tag != null && (tag.contains("failed") || tag.contains("fail"))) {
            pendingPosition = position;
            mQuickAdapter.replaceData(mListBellType);
        } else {
            position = pendingPosition;

            mTinkleBean.setTinkle_music(position);

            Intent intent = new Intent();
            intent.putExtra("intent", mTinkleBean);
            setResult(RESULT_OK, intent);
        }

        LoadingDialog.dismissDialog();
        closeP2P();
    }

    /**
     * Unlike p2pErrorMessage it shows no message and only logs the code, then closes the
     * connection and restores the pending value.
     */
    public void p2pErrorConnect(String errorCode) {
        AppLog.log("p2pErrorConnect--->" + errorCode);

        LoadingDialog.dismissDialog();
        closeP2P();
        rollBack();
    }

    private void rollBack() {
        // The pending values are rolled back to the confirmed ones.
        pendingVolume = volume;
        pendingPosition = position;
        // Only the control for the current mode is refreshed.
        if (flag == 0) {
            setVolume(pendingVolume);
            mSeekBar.setProgress(pendingVolume);
        } else {
            mQuickAdapter.replaceData(mListBellType);
        }
    }

    /**
     * Called after every reply and error and from onDestroy, and hides the loading dialog in each
     * case.
     */
    private void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        closeP2P();

        //当前页面开启了声音播放的线程  需停止掉该线程
        isStop = true;
        // Setting isStop makes a running playback loop exit at its next check; the track and
        // stream are released 100 ms later on the main thread.
        mTitleBar.postDelayed(() -> releaseAudioTrack(), 100);

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    //---------------------------------------- 播放pcm音频的代码体 ------------------------------------------------------------

    AudioTrack audioTrack;
    InputStream fis;
    /**
     * Raised to make the playback loop stop before its next write; the runnable clears it after
     * its opening pause, and releaseAudioTrack clears it too.
     */
    boolean isStop;
    boolean isPlaying;
    /**
     * Asset name of the bell to play; it is set in toPlayPcm before the runnable is queued and
     * read when the runnable opens the asset.
     */
    String path;

    /**
     * The bell whose preview was started last; its playing flag is cleared when the next preview
     * starts.
     */
    BellTypeBean mBellTypeBeanTemp;

    private void toPlayPcm(BellTypeBean bellTypeBean) {
        // isStop is raised first so that a preview still playing leaves its loop.
        isStop = true;
        if (mBellTypeBeanTemp != null) {
            mBellTypeBeanTemp.setPlaying(false);
        }
        bellTypeBean.setPlaying(!bellTypeBean.isPlaying());
        mBellTypeBeanTemp = bellTypeBean;

        if (bellTypeBean != null) {
            path = bellTypeBean.getRes();

            // A run of the same runnable still waiting in the pool is removed before it is queued
            // again, so one tap queues one playback.
            ThreadPoolUtils.removeRunnable(mRunnable);
            ThreadPoolUtils.execute(mRunnable);
        }
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                // The 100 ms pause comes before isStop is cleared, leaving a window in which a
                // loop from an earlier preview still sees the flag set and exits.
                Thread.sleep(100);
                isStop = false;
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            //获取音频的缓冲区大小
            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            // The format is fixed at 16000 Hz, mono, 16-bit PCM, so each asset is played as raw
            // samples in that format; the read buffer has the track's minimum buffer size.
            int bufferSize = AudioTrack.getMinBufferSize(16000, channelConfig, audioFormat);

            //实例化AudioTrack,播放语音所需要的Track对象
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
            //设置音频播放进度的回调接口
            audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {
                    AppLog.log("onMarkerReached");
                }

                @Override
                public void onPeriodicNotification(AudioTrack track) {
                    AppLog.log("onPeriodicNotification");
                }
            });

            try {
                audioTrack.play();//开始播放
                fis = getAssets().open(path);
                byte[] data = new byte[bufferSize];
                int len;
                isPlaying = true;

                // Copies the asset in buffer-sized chunks until end of file or until isStop is
                // set; the finally block releases the track and stream in both cases and after any
                // exception.
                while (true) {
                    len = fis.read(data);

                    if (len == -1 || isStop) {
                        break;
                    }

                    audioTrack.write(data, 0, len);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                releaseAudioTrack();
            }
        }
    };

    /**
     * 释放资源
     */
    private void releaseAudioTrack() {
        // Also runs from onDestroy, possibly after the runnable has already released everything,
        // so each resource is checked for null first.
        isPlaying = false;
        isStop = false;

        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }

        if (fis != null) {
            try {
                fis.close();
                fis = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
