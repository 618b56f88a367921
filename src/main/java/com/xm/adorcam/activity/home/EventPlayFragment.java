/*
 * Plays back recordings stored on a camera device over a P2P link, with a week calendar, a
 * timeline and controls for speaker, snapshot, recording and rotation. Control runs through
 * EventBus results. onResume connects, and a "bus_send_cmd" event leads to sendCmdNow, which
 * either resumes the file list or asks for the recording dates. The "116" result marks dates and
 * requests the selected day's files, and "117" pages fill playFileList and timePeriodList, which
 * are sorted and handed to playNextFile once the last page arrives. playNextFile asks the device
 * for one file and advances the static m_CurrentPlayFileIndex; the end of a file leads back to it
 * through the handler. The flags isStop, isNextFile, callEndVideo and download gate these steps
 * across callbacks and threads.
 */
package com.xm.adorcam.activity.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.SizeUtils;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.adapter.EventDecorator;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.DialogInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.entity.resp.RespCameraCodec;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CameraUtils;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.DateUtlis;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.ImageUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.views.LoadingDialog;
import com.xm.adorcam.views.TimeRuleView;
import com.xm.adorcam.views.VerticalScrollView;
import com.xm.sdk.log.XMLog;
import com.xm.sdk.struct.stream.AVStreamHeader;
import com.jalvivia.sdk.AudioFrame;
import com.jalvivia.sdk.H264Frame;
import com.jalvivia.sdk.MP4Info;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

public class EventPlayFragment extends Fragment {
    /**
     * Serial read from the "device_sn" argument in onCreateView; it keys the DBUtils lookups for
     * the device record, its name and its codec settings.
     */
    private String deviceSn;

    /**
     * Inflated once and reused, so a second onCreateView returns the same tree without running
     * initView again.
     */
    private View rootView;
    LinearLayout messageLL;

    private CommonTitleBar titleBar;
    private SurfaceView surfaceView;
    private LinearLayout functionLL;
    private RelativeLayout videoLL;
    private ImageView rePlayIcon;
    private TextView timeTV;
    private MaterialCalendarView calendarView;
    private TimeRuleView timeRuleView;
    private VerticalScrollView verticalScrollView;
    private RelativeLayout speakerRL;
    private ImageView speakerIV;
    private RelativeLayout recordRL;
    private ImageView recordIV;
    private RelativeLayout clipRL;
    private LinearLayout noVideoLL;

    /**
     * Set false when a file request succeeds and set true by playEnd. onVideoFrameUsed schedules
     * the next file only while it is true, so a frame that matches startTime before playEnd
     * arrives is ignored.
     */
    private boolean callEndVideo = true;

    /**
     * Days that have recordings, rebuilt on each date-list result and passed to the calendar
     * decorator; an empty set also decides whether errno 5 shows the no-record dialog.
     */
    HashSet<CalendarDay> hashSet = new HashSet<>();
    /**
     * Holds the raw JSON entries of the selected day. It must stay index-aligned with
     * timePeriodList, because playNextFile reads both lists with the same index.
     */
    List<JSONObject> playFileList = new ArrayList<>();// 回放文件列表
    /**
     * Frame-timestamp baseline for advancing the timeline by whole seconds. It is seeded from the
     * file's stime, or set to 0 so that the first frame seeds it.
     */
    private long lastTimestamp;
    /**
     * Timestamp of the latest video stream header. Download progress is measured from it, and a
     * frame with exactly this timestamp is taken as the end marker in onVideoFrameUsed.
     */
    private long startTime;
    /**
     * Counts connectDevice calls since the last command step. It starts at 1 and is reset to 1 in
     * sendCmdNow; every tenth value makes p2pErrorConnect show the retry dialog instead of
     * reconnecting silently.
     */
    int reConnectNum = 1;
    RespCameraCodec    respCameraCodec;
    /**
     * Handle that connectDevice assigns from a pool thread; searchDateFile checks it with
     * isConnect, and it stays -1 until the first connect call returns.
     */
    int              session = -1;
    /**
     * Timeline segments built from the same JSON entries as playFileList, kept in the same order
     * after sorting.
     */
    List<TimeRuleView.TimePart>   timePeriodList    = new ArrayList<>();
    /**
     * Static, so both values outlive one fragment instance; onCreateView resets the index to 0.
     * The token comes from the "200" result and is cleared by the "201" result and by playEnd;
     * stopXM sends its stop control only while the token is nonzero. The index names the next file
     * that playNextFile will request.
     */
    private static   int m_CurrentPlayFileToken = 0, m_CurrentPlayFileIndex = 0;
    /**
     * Gate for playNextFile outside a download. It is raised by timeline touches, end markers,
     * reconnect resumes and the timeout message, and cleared once a file request succeeds.
     */
    boolean isNextFile;// 是否是播放下一个文件
    /**
     * True between onStop and the next onResume. connectDevice and sendCmdNow check it so that
     * neither runs on a stopped fragment; p2pErrorConnect and the timeout case also consult it.
     */
    boolean isStop;// 是否已经释放;
    /**
     * The user's speaker choice. playNextFile re-enables codec audio for a new file only when this
     * is true, and closeCodec mutes audio without changing it.
     */
    boolean enableSpeaker = true;
    /**
     * Created in onCreateView on the main thread, so its messages and the posts from sendCmd run
     * there.
     */
    private EventPlayHandler handler;
    private Dialog downDialog;
    private TextView downDialogProgressTv;
    /**
     * True while the current file is being replayed into an MP4. It lets playNextFile run without
     * isNextFile and makes stream headers update the progress text.
     */
    private boolean download;
    /**
     * Index and entry of the file last requested, kept apart from m_CurrentPlayFileIndex, which
     * has already moved past that file by then.
     */
    private CurrentPlayFileAndIndex currentPlayFileAndIndex;

    private boolean isDownload() {
        return download;
    }

    private void setDownload(boolean download) {
        this.download = download;
    }

    /**
     * Empties both lists together so they stay index-aligned; searchDateFile calls it before every
     * search.
     */
    private void clearList(){
        playFileList.clear();
        timePeriodList.clear();
    }

    /**
     * Stops decoding and mutes codec audio. enableSpeaker is left alone, so the next file restores
     * sound if the user had it on.
     */
    private void closeCodec(){
        P2PStreamCall.getCodecInstance().stop();
        P2PStreamCall.getCodecInstance().enableAudio(false);
    }

    /**
     * Drops the loading spinner before stopping the connection, so no spinner stays up once
     * nothing can answer it.
     */
    private void closeP2P(){
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    /**
     * 重新连接设备
     */
    private void connectDevice() {
        // After onStop no reconnect is started; onResume clears the flag and connects again.
        if (isStop){
            AppLog.log("已经释放了--->");
            return;
        }
        // Each attempt bumps the counter that p2pErrorConnect tests with reConnectNum % 10. For
        // example, the onResume call makes it 2, and silent retries continue until it reaches 10.
        reConnectNum++;
        LoadingDialog.showDialog(getActivity(), true);
        // The header listener is replaced on every attempt. It acts only while a download is
        // active, turning the header timestamp into a percentage of the current file.
        P2PStreamCall.getInstance().setAVStreamHeaderListener(new P2PStreamCall.AVStreamHeaderListener(){
            @Override
            public void onVStreamHeader(AVStreamHeader header) {
                startTime = header.m_TimeStamp;
                if (isDownload()){
                    CurrentPlayFileAndIndex currentPlayFileAndIndex = getCurrentPlayFileAndIndex();
                    if (currentPlayFileAndIndex != null){
                        int currentPlayIndex = currentPlayFileAndIndex.getIndex();
                        if (currentPlayIndex >= 0 && currentPlayIndex < playFileList.size()){
                            JSONObject jsonObject = playFileList.get(currentPlayIndex);

                            try {
                                long st = jsonObject.getLong("stime");
                                long time = jsonObject.getInt("time") * 1000L;
                                // Worked example: stime 1000000 and time 60 s give 60000 ms, and a
                                // header at 1030000 gives 30000 / 60000 * 100 = 50. The float
                                // division keeps the ratio from truncating to 0 before scaling.
                                final int progress = (int) (((float)(startTime - st) / time) * 100);
                                AppLog.log("progress = " + progress);
                                FragmentActivity activity = getActivity();
                                if (activity != null){
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FragmentActivity activity = getActivity();
                                            // Values above 99 are not shown, so the text stops at
                                            // 99% until playEnd closes the dialog. The activity is
                                            // fetched again because the fragment may have detached
                                            // before the runnable ran.
                                            if (activity != null && progress <= 99){
                                                String tip = activity.getString(R.string.dialog_down_loading_str) + " " + progress + "%";
                                                if (downDialogProgressTv != null){
                                                    downDialogProgressTv.setText(tip);
                                                }
                                            }
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public void onAStreamHeader(AVStreamHeader header) {

            }
        });
        AppLog.log("connect num---->" + reConnectNum);
        // The database lookup and the connect call run on a pool thread, so session is assigned
        // after this method has returned.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
                session = P2PStreamCall.getInstance().connectDevice(deviceInfo);
            }
        });
    }

    /**
     * 方向切换
     * @param orientation 1 竖屏, 2 横屏
     */
    private void initVideoWindowLayout(int orientation, int width, int height){

        // orientation 1 sizes the video for portrait and 2 for landscape; any other value only reapplies
        // the current surface params.
        DisplayMetrics dm = new DisplayMetrics();
        // Requires an attached activity; the display metrics give the full screen size in the
        // current orientation.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int sw = dm.widthPixels;
        int sh = dm.heightPixels;
        FrameLayout.LayoutParams videoParams= (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
         // Portrait example on a 1080-wide screen with a 1920x1080 stream: 1920 * 0.5625 is
         // 1080.0, so the first branch runs and the height is 1080 * 1080 / 1920 = 607 after
         // integer division. Both branches use the same formula, so any nonzero size keeps the
         // stream's aspect ratio.
         if (orientation == 1) {
            // 竖屏像素默认满屏
            videoParams.width = sw;
            if(width != 0 && height != 0){
                if( (width * 0.5625) == height) {
                    // 可有多余空间(默认1920*1080)
                    videoParams.height = sw * height / width;
                }else{
                    videoParams.height = sw * height / width;
                }
            }else{
                // With no stream size the height falls back to a 16:9 frame, for example 1080 * 9
                // / 16 = 607.
                videoParams.height = sw * 9 /16;
            }
             // In portrait the controls bar sits below the video container, at full width and 45
             // dp high.
             RelativeLayout.LayoutParams llParams = (RelativeLayout.LayoutParams)functionLL.getLayoutParams();
             llParams.addRule(RelativeLayout.BELOW, R.id.f_event_play_video_rl);
             llParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
             llParams.width = sw;
             llParams.height = SizeUtils.dp2px(45);
             functionLL.setLayoutParams(llParams);
        } else if(orientation == 2){
             Rect   outRect   = new Rect();
             getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            // 横屏
            videoParams.height = sh;
            // Landscape fills the screen height and derives the width from the aspect ratio. For
            // example, sh 1080 with 1920x1080 gives 1080 * 1920 / 1080 = 1920; with both sizes 0
            // it uses the screen width.
            if(width == 0 && height == 0){
                videoParams.width = sw;
            }else{
                videoParams.width = sh * width / height;
            }
             // The BELOW rule is removed so it no longer holds the bar under the video, and the
             // bar is pinned to the parent's bottom instead.
             RelativeLayout.LayoutParams llParams = (RelativeLayout.LayoutParams)functionLL.getLayoutParams();
             llParams.removeRule(RelativeLayout.BELOW);
             llParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
             llParams.width = sw;
             llParams.height = SizeUtils.dp2px(45);
             functionLL.setLayoutParams(llParams);
        }
        surfaceView.setLayoutParams(videoParams);
    }

    /**
     * Uses the title bar's visibility as the current layout: visible means the portrait layout is
     * showing, so landscape is requested. The SENSOR variants let the device choose either
     * landscape side or either portrait side, and changeLayout applies the layout once
     * onConfigurationChanged reports the new orientation.
     */
    public void onOrientation(){
        if (titleBar.getVisibility() == View.VISIBLE){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else{
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLayout(newConfig);
    }

    /**
     * Landscape hides the status bar with FLAG_FULLSCREEN. Any other reported orientation,
     * including an undefined one, falls back to the portrait layout.
     */
    private void changeLayout(Configuration config) {
        // 检查屏幕显示的方向
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏时
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            onLandscape();
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏时
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            onPortrait();
        } else {// 防止没检测出来时界面混乱
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            onPortrait();
        }
    }

    /**
     * Shows the title bar, calendar, time text, timeline and message area, and sizes the video for
     * an assumed 1920x1080 stream rather than the codec's reported size.
     */
    private void onPortrait() {
        titleBar.setVisibility(View.VISIBLE);
        calendarView.setVisibility(View.VISIBLE);// 倒数日历栏
        timeTV.setVisibility(View.VISIBLE);// 现播放时间显示栏
        timeRuleView.setVisibility(View.VISIBLE);// 选择时间段
        messageLL.setVisibility(View.VISIBLE);
        initVideoWindowLayout(1, 1920, 1080);
    }

    /**
     * Hides the title bar, calendar, time text, timeline and message area. The title bar being
     * GONE is what onOrientation later reads as landscape.
     */
    private void onLandscape() {
        titleBar.setVisibility(View.GONE);
        calendarView.setVisibility(View.GONE);
        timeTV.setVisibility(View.GONE);
        timeRuleView.setVisibility(View.GONE);
        timeRuleView.setVisibility(View.GONE);
        messageLL.setVisibility(View.GONE);
        initVideoWindowLayout(2, 1920, 1080);
    }

    /**
     * 初始化控件
     * @param view 根布局
     */
    private void initView(View view) {
        messageLL = view.findViewById(R.id.f_event_play_video_message);

        //修改方向
        View changeWindow = view.findViewById(R.id.live_view_change_windows_rl);
        // The rotate button only requests an orientation; the layout change follows from the
        // configuration change.
        changeWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOrientation();
            }
        });

        //标题
        titleBar = view.findViewById(R.id.f_event_play_title_bar);

        //录像
        videoLL = view.findViewById(R.id.f_event_play_video_data);

        noVideoLL = view.findViewById(R.id.f_event_play_video_no);

        functionLL = view.findViewById(R.id.f_tab_play_video_include);

        clipRL = view.findViewById(R.id.f_event_play_clip_rl);
        clipRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                P2PStreamCall.getCodecInstance().snapImageRgb();
            }
        });

        recordRL = view.findViewById(R.id.f_event_play_record_rl);
        recordIV = view.findViewById(R.id.live_view_record);
        recordRL.setOnClickListener(new View.OnClickListener() {
            // Time of the last accepted tap, held per listener; taps within 700 ms of it are
            // ignored, so a second tap 400 ms later does nothing.
            private long clickStartTime;

            @Override
            public void onClick(View v) {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - clickStartTime < 700){
                    return;
                }
                clickStartTime = currentTimeMillis;
                // The download flag is raised first so that the header listener reports progress
                // and playNextFile skips its isNextFile gate when the file is replayed below.
                setDownload(true);
                // The current file comes from the record taken in playNextFile, because
                // m_CurrentPlayFileIndex already points past it.
                CurrentPlayFileAndIndex currentPlayFileAndIndex = getCurrentPlayFileAndIndex();
                if (currentPlayFileAndIndex != null){
                    int currentPlayIndex = currentPlayFileAndIndex.getIndex();
                    if (currentPlayIndex >= 0 && currentPlayIndex < playFileList.size()){
                        try {
                            JSONObject jsonObject = playFileList.get(currentPlayIndex);
                            AppLog.log("current jsonObject " + jsonObject);
                            String file = jsonObject.getString("file");
                            long stime = jsonObject.getLong("stime");
                            // The name joins file and stime, so file "a" with stime 5000 becomes
                            // "a_5000.mp4" in the record folder. A file saved earlier is therefore
                            // found and only re-registered with the media store.
                            String path = FileUtils.getRecordPath(getContext()) + file + "_" + stime + ".mp4";
                            AppLog.log("current play file path " + path);
                            boolean exists = new File(path).exists();
                            AppLog.log("current play file is exists " + exists);
                            if (exists){
                                FileUtils.updateMedia(getActivity(), path, "video/mp4");
                                SnackBarUtils.topSuccessMessage(titleBar, getString(R.string.live_video_saved_phone_album));
                                setDownload(false);
                            }else{
                                showDownLoadDialog(v.getContext());
                                // Recording starts before the replay. The index is then rewound to
                                // the current file so that playNextFile requests it again while
                                // the codec writes the MP4, and playEnd later stops the recording.
                                P2PStreamCall.getCodecInstance().startRecordToMP4(path, 0, 0, 0);
                                AppLog.log("录制视频流路径 path = " + path);
                                m_CurrentPlayFileIndex = currentPlayIndex;
                                playNextFile();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        speakerRL = view.findViewById(R.id.f_event_play_speaker_rl);
        speakerIV = view.findViewById(R.id.live_view_speaker);
        // The toggle reads the codec's actual audio state rather than enableSpeaker, and stores
        // the new choice so later files follow it.
        speakerRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if (activity == null){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (P2PStreamCall.getCodecInstance().isEnableAudio()) {
                            enableSpeaker = false;
                            P2PStreamCall.getCodecInstance().enableAudio(enableSpeaker);
                            speakerIV.setImageResource(R.drawable.live_view_menu_speaker_dis);
                        } else {
                            enableSpeaker = true;
                            P2PStreamCall.getCodecInstance().enableAudio(enableSpeaker);
                            speakerIV.setImageResource(R.drawable.live_view_menu_speaker);
                        }
                    }
                });
            }
        });

        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    getActivity().finish();
                }
            }
        });
        // The title shows the stored device name; when no record exists for the serial, the bar
        // keeps its layout text.
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        if (deviceInfo != null) {
            titleBar.getCenterTextView().setText(deviceInfo.getName());
        }

        timeTV = view.findViewById(R.id.f_event_play_video_time);
        surfaceView = view.findViewById(R.id.f_event_play_video_gl_sv);
        rePlayIcon = view.findViewById(R.id.f_event_play_video_re_play);
        rePlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rePlayIcon.setVisibility(View.GONE);
                connectDevice();
            }
        });
        calendarView = view.findViewById(R.id.f_events_play_weeks_calendarView);
        timeRuleView = view.findViewById(R.id.f_event_play_video_rule);
        verticalScrollView = view.findViewById(R.id.f_event_play_video_vertical_scroll_view);
        // The scroll bar and the timeline drive each other with a factor of 10: scroll 25 sets
        // scale 2.5, and scale 2.5 sets progress 25.
        verticalScrollView.setOnScrollChangeListener(new VerticalScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollValue(float value) {
                if (timeRuleView != null){
                    timeRuleView.setScaleInvalidate(value / 10);
                }
            }
        });

        // The calendar shows single weeks starting on Sunday. It spans from the first day of the
        // current month one year back up to today.
        LocalDate date = LocalDate.now();
        calendarView.setSelectedDate(date);
        calendarView.setTopbarVisible(false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendarView.state()
                .edit()
                .setShowWeekDays(false)
                .setFirstDayOfWeek(DayOfWeek.SUNDAY)
                .setMinimumDate(CalendarDay.from(calendar.get(Calendar.YEAR) - 1 , calendar.get(Calendar.MONTH) + 1, 1))
                .setMaximumDate(CalendarDay.today())
                .setCalendarDisplayMode(CalendarMode.WEEKS)
                .commit();
        calendarView.setTileHeightDp(30);
        // Picking a day stops decoding and the device playback, then asks for that day's files.
        // searchDateFile clears the lists first, or reconnects if the session is down.
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                AppLog.log("------>onDateSelected");
                closeCodec();
                stopXM();
                LoadingDialog.showDialog(getActivity());
                searchDateFile(2, DateUtlis.searchDateToString(widget.getSelectedDate()), 0);
            }
        });

        timeRuleView.setOnTimeChangedListener(new TimeRuleView.OnTimeChangedListener() {
            @Override
            public void timeChangeAction(String time) {
                timeTV.setText(time);
            }

            @Override
            public void timeChangeScale(float value) {
                if (verticalScrollView != null){
                    verticalScrollView.setScrollProgress((int) (value * 10));
                }
            }

            @Override
            public void timeChangeDown() {
                // Touching the timeline cancels any pending next-file step and stops playback. It
                // also raises isNextFile so that the later timeChangeOver may start a file.
                handler.removeMessages(MSG_PLAYBACK_TIMEOUT);
                XMLog.log(4, "-------->停止");
                isNextFile = true;
                handler.removeMessages(handler.PLAY_NEXT_FILE);
                closeCodec();
                stopXM();
            }

            @Override
            public void timeChangeOver(String time, int index) {
                handler.removeMessages(handler.PLAY_NEXT_FILE);
                isNextFile = true;
                XMLog.log(4, index + "=index");
                // Index -1 leaves playback stopped. Otherwise the chosen file is requested after 1
                // s; a newer drag removes the pending message first, so only the last choice
                // plays.
                if (index != -1){
                    m_CurrentPlayFileIndex = index;

                    handler.sendEmptyMessageDelayed(handler.PLAY_NEXT_FILE, 1000);
                }

            }
        });

        // Starts in the portrait layout before any configuration change arrives.
        initVideoWindowLayout(1, 1920, 1080);

        // The audio frame takes its sample rate from the stored codec record, so respCameraCodec
        // must be non-null before initView runs.
        AudioFrame audioFrame = new AudioFrame();
        audioFrame.setSampRate( respCameraCodec.getSample_rate() );

        P2PStreamCall.getCodecInstance().setFilterListener(new AVFilterListener() {
            long lastTime;
            @Override
            public void onCodecNotify(int command, Object obj) {
                AppLog.log("notify---->" + command);
            }

            // Data flagged as last is ignored; any other frame becomes a JPEG in the screenshot
            // folder, named by the current date string. The bitmap is recycled right after saving,
            // and only the snackbar goes to the UI thread.
            @Override
            public void onLastFrameRgbData(int[] data, int w, int h, boolean last) {
                AppLog.log("onLastFrameRgbData---->" + last);
                if (last){
                    return;
                }
                FragmentActivity activity = getActivity();
                if (data != null && activity != null){
                    Bitmap bitmap = ImageUtils.rgbToBitmap(data, w, h);
                    String date = DateUtlis.getCurrentDateString();
                    String path = FileUtils.getScreenshotPath(getContext()) + date + ".jpg";
                    boolean saved = ImageUtils.viewCaptureClick(getActivity(), bitmap, path);
                    bitmap.recycle();
                    if (saved){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SnackBarUtils.topSuccessMessage(titleBar, getString(R.string.live_video_saved_phone_album));
                            }
                        });
                    }
                }
            }

            /**
             * 得到 video H264帧码流
             */
            @Override
            public void onVideoFrameUsed(final H264Frame frame) {
                // Frames are paced at least 54 ms apart, about 18.5 per second: a frame that
                // arrives 20 ms after the last one sleeps 34 ms on the callback thread.
                long now = System.currentTimeMillis();
                if (lastTime > 0){
                    long sinceLastFrame = now - lastTime;
                    if (sinceLastFrame < 54){
                        try {
                            Thread.sleep(54 - sinceLastFrame);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                lastTime = System.currentTimeMillis();
                // The timeline moves one second each time a frame timestamp passes the baseline by
                // more than 1000. For example, baseline 5000 and frame 6100 add one second and
                // move the baseline to 6100; a backward jump only resets the baseline.
                if (lastTimestamp == 0){
                    lastTimestamp = frame.getFrameTimeStamp();
                }else if(frame.getFrameTimeStamp() - lastTimestamp > 1000){
                    timeRuleView.setCurrentTime(timeRuleView.getCurrentTime() + 1);
                    handler.sendEmptyMessage(MSG_REFRESH_TIME);
                    lastTimestamp = frame.getFrameTimeStamp();
                }else if(frame.getFrameTimeStamp() - lastTimestamp < 0){
                    lastTimestamp = frame.getFrameTimeStamp();
                }

                // 播放判断
                if(startTime == frame.getFrameTimeStamp()){
                    // A frame carrying the header timestamp counts as the end marker only after
                    // playEnd has set callEndVideo. The next file then starts after 1 s, and any
                    // pending request is removed first so only one stays queued.
                    if (callEndVideo){
                        AppLog.log("播放完毕, 收到结束符 播放下一个--->");
                        isNextFile = true;
                        handler.removeMessages(handler.PLAY_NEXT_FILE);
                        handler.sendEmptyMessageDelayed(handler.PLAY_NEXT_FILE, 1000);
                    }
                }
            }

            /**
             * 得到 Audio PCM帧码流
             */
            @Override
            public void onAudioFrameUsed(AudioFrame frame) {

            }
            /**
             * 得到录音数据
             */
            @Override
            public void onAudioRecordData(AudioFrame pAudioData) {

            }
        });

        // AAC streams get frame type 3 plus an audio record/track set up at the stored sample
        // rate; any other codec name gets frame type 1 without that setup.
        if( respCameraCodec.getAudio_codec().startsWith("AAC")) {
            // 设置音频编码
            audioFrame.setFrameType(3);
            P2PStreamCall.getCodecInstance().initAudioRecordAndTrack(1, audioFrame.getSampRate());
        }else{
            // 设置音频编码
            audioFrame.setFrameType(1);
        }

        // Marks the session as playback rather than live view, then binds the surface and the
        // audio frame to the codec before any file is requested.
        P2PStreamCall.getInstance().setLiveView(false);
        P2PStreamCall.getCodecInstance().setSurfaceView(surfaceView);
        P2PStreamCall.getCodecInstance().setAudioFrame(audioFrame);
        P2PStreamCall.getCodecInstance().setVideoPackagedListener(new VideoPackagedListener() {

            @Override
            public void onStartedPackaged() {
                FragmentActivity activity = getActivity();
                if (activity == null){
                    return;
                }
            }

            // Only a non-null, successful result is registered with the media store. That work
            // runs on the UI thread because the snackbar touches views.
            @Override
            public void onStopPackaged(final MP4Info mp4Info) {
                FragmentActivity activity = getActivity();
                if (activity == null){
                    return;
                }
                if (mp4Info != null){
                    if (!mp4Info.isResult()){
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.updateMedia(getActivity(), mp4Info.getFilePath(), "video/mp4");
                            SnackBarUtils.topSuccessMessage(titleBar, getString(R.string.live_video_saved_phone_album));
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the no-record hint. Its close button goes through showDialog, whose positive action
     * calls playNextFile.
     */
    private void showNoRecordDialog(){
        DialogInfo dialogInfo = new DialogInfo();
        dialogInfo.setTitle(getString(R.string.dialog_hint));
        dialogInfo.setMessage(getString(R.string.dialog_event_play_view_not_record));
        dialogInfo.setPositive(getString(R.string.dialog_closed));
        showDialog(dialogInfo);
    }

    /**
     * 播放下一个文件
     */
    private void playNextFile(){
        // Outside a download, a request is made only after isNextFile has been raised. Triggers
        // that arrive while it is false, such as a playEnd with no download running, do nothing
        // here.
        if (!isDownload() && !isNextFile){
            AppLog.log("播放下一个文件: 停止, 还没解码完成");
            return;
        }
        AppLog.log("playNextFile --->m_CurrentPlayFileIndex = " + m_CurrentPlayFileIndex + ", size = " + playFileList.size());
        // An index at or past the list size does nothing, which is how playback stops after the
        // last file.
        if( m_CurrentPlayFileIndex < playFileList.size() ){
            JSONObject jsonObj = playFileList.get(m_CurrentPlayFileIndex);
            // The current entry is recorded before the index moves on, for use by the record
            // button and the progress listener.
            setCurrentPlayFileAndIndex(m_CurrentPlayFileIndex, jsonObj);
            AppLog.log("当前回放json文件 ---->" + jsonObj);
            try {
                String file = jsonObj.getString("file");
                // The request uses the calendar's selected day and the entry's file name; a
                // negative return triggers a reconnect instead of playback.
                int ret = P2PStreamCall.getInstanceP2P().playDeviceRecordVideo(DateUtlis.searchDateToString(calendarView.getSelectedDate()), file, 1, 0);
                AppLog.log("测试 ---->" + ret + " : 回放 = " + file);
                if (ret >= 0){
                    // A missing stime sets the baseline to 0, so the first frame seeds it instead.
                    if(jsonObj.isNull("stime")){
                        lastTimestamp = 0;
                    }else{
                        lastTimestamp = jsonObj.getLong("stime");
                    }

                    if( !P2PStreamCall.getCodecInstance().isPlay() ) {
                        P2PStreamCall.getCodecInstance().play();
                    }
                    if( !P2PStreamCall.getCodecInstance().isEnableAudio() && enableSpeaker) {
                        AppLog.log("enable ---->Audio");
                        P2PStreamCall.getCodecInstance().enableAudio(enableSpeaker);
                    }
                    // 设置不回收
                    callEndVideo = false;
                    // 结束播放下一个文件标识
                    isNextFile = false;
                    AppLog.log("发送回放录像文件-->ok");
                    // timePeriodList is read with the same index, which relies on both lists being
                    // sorted alike. The timeline and the time text jump to the segment's start, in
                    // seconds of the day.
                    timeRuleView.setCurrentTime(timePeriodList.get(m_CurrentPlayFileIndex).startTime);
                    timeTV.setText(TimeRuleView.formatTimeHHmmss( timeRuleView.getCurrentTime() ));
                }else{
                    connectDevice();
                }
                AppLog.log("时长:" + jsonObj.getInt("time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The index advances even after a failed request or a JSON error, so a later resume
            // continues with the following entry.
            m_CurrentPlayFileIndex ++;
        }
    }

    /**
     * 搜索回放文件列表
     * @param cmd 搜索类型
     * @param date 日期
     * @param page_index 页码
     */
    private void searchDateFile(int cmd, String date, int page_index) {
        // The lists are emptied even when no session exists. After reconnecting, sendCmdNow
        // therefore sees an empty list and restarts from the date list.
        clearList();
        if( !P2PStreamCall.getInstance().isConnect(session) ) {
            AppLog.log("------->没连接");
            connectDevice();
            return;
        }else
        P2PStreamCall.getInstanceP2P().searchRecordFileList(cmd, date, page_index);
    }

    /**
     * 显示提示框
     */
    private void showDialog(DialogInfo dialogInfo) {
        // Dismisses the spinner and any open dialog first, so at most one CircleDialog is held in
        // circleDialog.
        LoadingDialog.dismissDialog();
        if (circleDialog != null) {
            circleDialog.dialogDismiss();
        }
        builder = new CircleDialog.Builder()
                .setWidth(0.8f)
                .setTitleIcon(R.drawable.icon_error)
                .setTitle(dialogInfo.getTitle())
                .setTitleColor(Color.parseColor("#000000"))
                .setText(dialogInfo.getMessage())
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = Color.parseColor("#000000");
                    }
                })
                .setPositive(dialogInfo.getPositive(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playNextFile();
                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = getResources().getColor(R.color.color_title_text_black);
                    }
                });
         circleDialog = builder.show(getFragmentManager());
    }

    /**
     * Shared by showDialog and showDialogRetry, so each one replaces the other's dialog.
     */
    BaseCircleDialog circleDialog;
    CircleDialog.Builder builder;

    /**
     * 显示重试连接框
     */
    private void showDialogRetry(DialogInfo dialogInfo) {
        // The retry dialog's positive button reconnects, and its negative button finishes the
        // activity.
        if (circleDialog != null) {
            circleDialog.dialogDismiss();
        }
        builder = new CircleDialog.Builder()
                .setTitle(dialogInfo.getTitle())
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.styleText = 1;
                        params.textSize = 18;
                    }
                })
                .setWidth(0.8f)
                .setTitleColor(Color.parseColor("#000000"))
                .setText(dialogInfo.getMessage())
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = Color.parseColor("#000000");
                        params.gravity = Gravity.LEFT;
                    }

                })
                .setPositive(dialogInfo.getPositive(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectDevice();
                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = getResources().getColor(R.color.color_title_text_black);
                    }
                })
                .setNegative(dialogInfo.getNegative(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                })
                .configNegative(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = Color.parseColor("#999999");
                    }
                });
        circleDialog = builder.show(getFragmentManager());
    }

    /**
     * 停止回放
     */
    private void stopXM() {
        if( P2PStreamCall.getInstance() == null ) {
            return;
        }
        // Without a token the stop control is skipped; the token is set only when the device
        // answers a play request with a "200" result.
        if( m_CurrentPlayFileToken != 0 ) {
            P2PStreamCall.getInstanceP2P().playRecViewCtrl(m_CurrentPlayFileToken, 2, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built once; later calls reuse it and skip initialization.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.f_event_play_time, container, false);
            Bundle arguments = getArguments();
            if (inflater != null) {
                // The arguments must include "device_sn". The codec record read here is
                // dereferenced later in initView.
                deviceSn = arguments.getString("device_sn");
                respCameraCodec = DBUtils.getInstance().getModelCodec(deviceSn);
                AppLog.log(deviceSn);
            }
            // The static index is reset because a previous instance may have left it set.
            m_CurrentPlayFileIndex = 0;
            handler = new EventPlayHandler(getActivity());
            if(getActivity()!=null){
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            initView(rootView);
        }
        return rootView;
    }
    public void onLiveViewClip(View view) {
        AppLog.log("---->onLiveViewClip");
    }

    /**
     * Runs on the main thread, and each type string routes to its handler. Any exception from a
     * handler, such as a tag of the wrong type or a non-numeric error code, is caught and logged
     * here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase aBusBase) {
        try{
            switch (aBusBase.getType()) {
                case "bus_error_connect":
                    p2pErrorConnect(aBusBase.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(aBusBase.getTag().toString());
                    break;
                case "bus_send_cmd":
                    sendCmd();
                    break;
                case "200":
                    onPlayDeviceRecordVideoProcResult(aBusBase.getTag().toString());
                    break;
                case "201":
                    onPlayRecViewCtrlProcResult(aBusBase.getTag().toString());
                    break;
                case "116":
                    onSearchRecordDateList(aBusBase.getTag().toString());
                    break;
                case "117":
                    onSearchRecordFileList(aBusBase.getTag().toString());
                    break;
                case "bus_error_event_116_connect":
                    p2pError116Connect((int)aBusBase.getTag());
                    break;
                case "bus_play_view_end":
                    playEnd((int)aBusBase.getTag());
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void onPlayDeviceRecordVideoProcResult(String tag){
        AppLog.log(tag);
        // A reply to a play request removes any pending timeout message and hides the replay icon;
        // a reply that cannot be parsed leaves the old token in place.
        handler.removeMessages(MSG_PLAYBACK_TIMEOUT);
        rePlayIcon.setVisibility(View.GONE);
        try {
            JSONObject jsonObject = new JSONObject(tag);
            m_CurrentPlayFileToken = jsonObject.getInt("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onPlayRecViewCtrlProcResult(String tag){
        AppLog.log(tag);
        // Clearing the token means stopXM will not send another stop for this file.
        m_CurrentPlayFileToken = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is guarded because onResume can follow onPause without an onStop in
        // between, which leaves the subscriber registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        isStop = false;
        // The frame rate is set to 14 while the fragment is visible and to 0 in onPause. isStop is
        // cleared before connecting so that connectDevice does not return early.
        P2PStreamCall.getInstance().setNewFrameRate(14);
        connectDevice();
    }

    @Override
    public void onPause() {
        super.onPause();
        P2PStreamCall.getInstance().setNewFrameRate(0);
    }

    public void onSearchRecordDateList(String tag){
        AppLog.log(tag);
        // Every date-list result rebuilds the marked days. The selected day is read before
        // parsing, so the file search below targets it.
        rePlayIcon.setVisibility(View.GONE);
        hashSet.clear();
        String date = DateUtlis.searchDateToString(calendarView.getSelectedDate());
        try {
            JSONObject jsonObject = new JSONObject(tag);
            int dateNum = jsonObject.getInt("datenum");
            if (dateNum == 0){
                showNoRecordDialog();
                return;
            }
            JSONArray dateList = jsonObject.getJSONArray("datelist");
            for (int i = 0; i < dateList.length(); i++) {
                JSONObject dateItem = (JSONObject) dateList.get(i);
                String dateString = dateItem.getString("date");
                Calendar calendar = DateUtlis.stringToCalendar(dateString, "yyyyMMdd");
                // Calendar.MONTH is zero-based, so 1 is added for CalendarDay.from: a "yyyyMMdd"
                // date in March gives MONTH 2 and month 3.
                hashSet.add(CalendarDay.from(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
            }
            calendarView.addDecorator(new EventDecorator(Color.parseColor("#2CCAB1"), hashSet));
        } catch (Exception e) {
            AppLog.log(e.toString());
        }
        if(hashSet.size() != 0){
            searchDateFile(2, date, 0);
        }else{
            showNoRecordDialog();
        }
    }

    public void onSearchRecordFileList(String tag){
        AppLog.log("onSearchRecordFileList----》"+tag);
        // Each result is one page. Its entries are appended, and the sort and first playback wait
        // for the page whose currentpack equals totolpack.
        LoadingDialog.dismissDialog();
       try {
            JSONObject jsonObject = new JSONObject(tag);
            JSONArray recordFileList = jsonObject.getJSONArray("recordfilelist");
            if(recordFileList.length() > 0){
                noVideoLL.setVisibility(View.GONE);
                videoLL.setVisibility(View.VISIBLE);
                for (int i = 0; i < recordFileList.length(); i++) {
                    JSONObject jsonObj = (JSONObject) recordFileList.get(i);
                    jsonObj.getInt("type");
                    String file = jsonObj.getString("file");
                    int time = jsonObj.getInt("time");
                    //时间轴
                    TimeRuleView.TimePart instance = new TimeRuleView.TimePart();
                    jsonObj.isNull("stime");
                    // 转换成获取0点时的时间戳
                    instance.startTime = (int) (jsonObj.getLong("stime") / 1000 % 86400);
                    // startTime is seconds within a day: stime 90061000 gives 90061 s, and 90061 %
                    // 86400 = 3661. endTime adds the duration in seconds. A missing stime makes
                    // getLong throw, and the catch below drops the rest of the page.
                    instance.endTime = instance.startTime + time;
                    instance.file = file;
                    if(!jsonObj.isNull("detect_type")){
                        int detect_type = jsonObj.getInt("detect_type");
                        // (d | 4) == d tests bit 4, so the higher of bits 4 and 2 wins: 6 gives
                        // type 4, 2 gives 2, and 1 or 0 give 1. Without detect_type, type keeps
                        // its default.
                        if( (detect_type | 4) == detect_type ) {
                            instance.type = 4;
                        }else if( (detect_type | 2) == detect_type ) {
                            instance.type = 2;
                        }else {
                            instance.type = 1;
                        }
                    }
                    // 添加到列表
                    timePeriodList.add(instance);
                    // 回放文件添加到列表
                    playFileList.add(jsonObj);
                }
                AppLog.log("====>timePeriodList:" + timePeriodList.size());
                AppLog.log("====>playFileList:" + playFileList.size());
                // 获取总包数和当前包，如果匹配上，就可以去获取回放录像
                int totolpack = jsonObject.getInt("totolpack");
                int currentpack = jsonObject.getInt("currentpack");
                if (totolpack == currentpack) {
                    LoadingDialog.dismissDialog();
                    // Both lists are sorted by file name so that equal indexes keep pointing at
                    // the same entry; a JSON error in the comparator compares as equal.
                    AppLog.log("搜索录像的回调====收集完毕");
                    // 对时间片段进行排序
                    Collections.sort(playFileList, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject o1, JSONObject o2) {
                            int file = 0;
                            try {
                                file = o1.getString("file").compareTo(o2.getString("file"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return file;
                        }
                    });
                    Collections.sort(timePeriodList, new Comparator<TimeRuleView.TimePart>() {
                        @Override
                        public int compare(TimeRuleView.TimePart o1, TimeRuleView.TimePart o2) {
                            return o1.file.compareTo(o2.file);
                        }
                    });
                    // 传递给时间轴
                    timeRuleView.setRecordList(timePeriodList);
                    // 启动回放下一个文件
                    m_CurrentPlayFileIndex = playFileList.size() - 1;
                    // Playback starts at the last entry after sorting, the largest file name; the
                    // increment in playNextFile then leaves the index at the list size.
                    isNextFile = true;
                    playNextFile();
                }
            }else{
               // An empty page swaps in the no-video view and skips the pack check.
               noVideoLL.setVisibility(View.VISIBLE);
               videoLL.setVisibility(View.GONE);
           }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop order: remove the timeout message, stop receiving events, mark the fragment stopped
        // so pending callbacks back off, then close the download dialog, the connection and the
        // codec.
        handler.removeMessages(MSG_PLAYBACK_TIMEOUT);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        isStop = true;
        hideDownLoadDialog();
        closeP2P();
        P2PStreamCall.getInstance().stopCodec();
    }


    /**
     * 116命令连接错误
     * @param cmdId 命令id
     */
    public void p2pError116Connect(int cmdId) {
        AppLog.log("p2pError116Connect cmdid = " + cmdId);
        // Stops decoding and reruns the delayed command step, which either resumes the list or
        // asks for dates again.
        closeCodec();
        sendCmd();
    }

    public void p2pErrorConnect(String tag) {
        AppLog.log("p2pErrorConnect--->" + tag);
        int code = Integer.valueOf(tag);
        // Codes -12 and -13 reconnect silently unless reConnectNum is a multiple of 10: at 2
        // through 9 each failure calls connectDevice, and at 10 the retry dialog shows. When
        // stopped, the return still skips the dialog.
        if (code == -12 || code == -13) {
            if (reConnectNum % 10 != 0){
                if (!isStop){
                    connectDevice();
                }
                return;
            }

        }
        // 连接
        DialogInfo dialogInfo = CameraUtils.getErrorConnectInfo(code, getActivity());
        // Other codes, and every tenth attempt, map to a dialog. Its title is replaced only while
        // the fragment is running, and afterwards the download and the session are closed.
        if (dialogInfo != null && !isStop) {
            dialogInfo.setTitle(getString(R.string.live_video_unable_to_play_historical));
        }
        showDialogRetry(dialogInfo);
        // 顶部提示
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(code));
        hideDownLoadDialog();
        closeP2P();
    }

    public void p2pErrorMessage(String tag) {
        AppLog.log("p2pErrorMessage ------> " + tag);
        try {
            JSONObject jsonObject = new JSONObject(tag);
            int errno = jsonObject.getInt("errno");
            // Errno 114 closes the download and the session and shows its message, with no further
            // handling.
            if (errno == 114){
                hideDownLoadDialog();
                closeP2P();
                SnackBarUtils.topErrorMessage(getActivity(), titleBar, ResultCode.getP2PCodeMessage(errno));
                return;
            }

            // With errno 5 and no marked days the no-record dialog opens; since 5 also reaches the
            // last else, its snackbar shows as well.
            if(errno == 5  && hashSet.size() == 0){
                showNoRecordDialog();
            }
            // Errno 12 is ignored. Errno 18 shows a hint whose confirm button finishes the
            // activity, 9 swaps in the no-video view, and other codes show a snackbar.
            if( errno == 12 ) {
                return;
            }else if( errno == 18 ) {
                LoadingDialog.dismissDialog();
                if (getActivity() != null){
                    final CircleDialog.Builder builder1 = IosDialog.showTitleAndMessage(getString(R.string.dialog_hint), getString(R.string.not_tf_card_data));
                    builder1.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finish();
                        }
                    });
                    builder1.show(getFragmentManager());
                }
            } else if( errno == 9 ) {
                LoadingDialog.dismissDialog();
                noVideoLL.setVisibility(View.VISIBLE);
                videoLL.setVisibility(View.GONE);
            } else {
                SnackBarUtils.topErrorMessage(getActivity(), titleBar, ResultCode.getP2PCodeMessage(errno));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the end of a file: it arms the frame end marker through callEndVideo, clears the token
     * and stops any MP4 recording. hideDownLoadDialog clears download before playNextFile runs, so
     * unless isNextFile is set that call returns, and the next file waits for the frame end
     * marker.
     */
    public void playEnd(int cmd){
        AppLog.log("play end cmd = " + cmd);
        callEndVideo = true;
        m_CurrentPlayFileToken = 0;
        hideDownLoadDialog();
        P2PStreamCall.getCodecInstance().stopRecordToMP4();
        playNextFile();
    }

    public void sendCmd() {
        AppLog.log("发送命令");
        // Waits 500 ms on a pool thread, not on the main thread that EventBus delivers this on; the
        // rest then runs on the main thread, unless the fragment has stopped meanwhile.
        ThreadPoolUtils.execute(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.post(this::sendCmdNow);
        });
    }

    private void sendCmdNow() {
        if (isStop) {
            return;
        }
        // 连接成功后将重连次数置1
        reConnectNum = 1;
        // After a reconnect, an index from 1 to below the list size resumes at the file it names.
        // Otherwise a fresh date search starts instead.
        AppLog.log("playFileList.size() ---->" + playFileList.size());
        AppLog.log("m_CurrentPlayFileIndex ---->" + m_CurrentPlayFileIndex);
        //这个是断开重连，为了保持之前的进度，而不是从头播放
        if (m_CurrentPlayFileIndex > 0 && m_CurrentPlayFileIndex < playFileList.size()){
            LoadingDialog.dismissDialog();
            AppLog.log("原来位置 继续播放---->");
            isNextFile = true;
            playNextFile();
        }else{
            P2PStreamCall.getInstanceP2P().searchRecordDateList();
        }
    }

    // 刷新播放时间显示
    private final static int MSG_REFRESH_TIME = 2;
    // 请求回放超时
    private final static int MSG_PLAYBACK_TIMEOUT = 3;

    /**
     * Inner handler, so it reads and changes the fragment's fields directly. The what values 0 and
     * 1 match PLAY_NEXT_FILE and PLAY_END_FILE, and 2 and 3 match the private constants, so the
     * four cases never collide.
     */
    public class EventPlayHandler extends Handler {

        WeakReference<Activity> mActivityReference;
        public int PLAY_END_FILE =1;
        public int PLAY_NEXT_FILE = 0;

        EventPlayHandler(Activity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // A timeout raises isNextFile so that a later playNextFile can proceed, and shows
                // the retry dialog only while the fragment is running.
                case MSG_PLAYBACK_TIMEOUT:
                    isNextFile = true;
                    AppLog.log("请求回放超时");
                    DialogInfo dialogInfo = CameraUtils.getErrorOther(1, getActivity());
                    if (dialogInfo != null && !isStop){
                        showDialogRetry(dialogInfo);
                    }
                    break;
                case MSG_REFRESH_TIME:
                    // Runs on the main thread, so the time text is updated here rather than in the
                    // frame callback.
                    timeTV.setText(TimeRuleView.formatTimeHHmmss(timeRuleView.getCurrentTime()));
                    break;
                case 0:

                    playNextFile();
                    break;
                case 1:

                    AppLog.log("没有结束符?");
                    break;
            }
        }
    }

    /**
     * 设置当前播放文件
     */
    public void setCurrentPlayFileAndIndex(int index, JSONObject obj) {
        // Creates a new object on each call, so earlier holders keep the old pair.
        this.currentPlayFileAndIndex = new CurrentPlayFileAndIndex(index, obj);
    }

    CurrentPlayFileAndIndex getCurrentPlayFileAndIndex(){
        return currentPlayFileAndIndex;
    }

    /**
     * Pairs a list index with its JSON entry for the file last requested from the device.
     */
    class CurrentPlayFileAndIndex{
        int index;
        JSONObject fileObj;

        public CurrentPlayFileAndIndex(int index, JSONObject fileObj) {
            this.index = index;
            this.fileObj = fileObj;
        }
        int getIndex(){
            return index;
        }
        JSONObject getFileObj(){
            return fileObj;
        }
    }

    /**
     * 显示下载器
     */
    private void showDownLoadDialog(Context context) {
        // At most one download dialog exists; the dismiss listener nulls the field, which allows
        // the next one to be created.
        if (downDialog != null) {
            return;
        }
        downDialog = new Dialog( context, R.style.dialog_download_styles);
        downDialog.setCanceledOnTouchOutside(false);
        downDialog.setContentView(R.layout.dialog_loadings);
        downDialog.findViewById(R.id.loading_gif_view).setVisibility(View.VISIBLE);
        // The progress text view is kept so that the header listener can write percentages into
        // it.
        downDialogProgressTv = downDialog.findViewById(R.id.play_history_item_cache_pro);
        downDialogProgressTv.setText(getString(R.string.dialog_down_loading_str));
        downDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                downDialog = null;
                AppLog.log("downLoad dialog onDismiss");
            }
        });
        downDialog.show();
    }

    /**
     * 隐藏下载器
     */
    private void hideDownLoadDialog() {
        // Clears the download flag even when no dialog is open. cancel also dismisses the dialog,
        // which runs the listener that nulls downDialog.
        setDownload(false);
        if (downDialog != null){
            downDialog.cancel();
        }
    }
}
