/*
 * Plays back recorded device video over the P2P stream classes, with a week calendar to choose a
 * day and a time ruler to choose a moment. sendCmd, reached from p2pError116Connect, either
 * resumes at the stored file index or asks for the dates that have records. onSearchRecordDateList
 * marks those dates and requests the selected day's files, and onSearchRecordFileList fills two
 * lists, file JSON objects and ruler spans, sorted alike by file name. playNextFile requests the
 * file at the static index and advances it, and playEnd, the frame callback and the ruler all lead
 * back to it. onStop sets isStop, which makes pending reconnects and resumes return early.
 */
package com.xm.halo.activity.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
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

import com.blankj.utilcode.util.BusUtils;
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
import com.xm.halo.R;
import com.xm.halo.adapter.EventDecorator;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.DialogInfo;
import com.xm.halo.entity.resp.RespCameraCodec;
import com.xm.halo.utils.CameraUtils;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.DateUtlis;
import com.xm.halo.utils.FileUtils;
import com.xm.halo.utils.ImageUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.views.LoadingDialog;
import com.xm.halo.views.TimeRuleView;
import com.xm.halo.views.VerticalScrollView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

public class EventPlayFragment extends Fragment {
    /**
     * Handler message codes, kept apart from PLAY_NEXT_FILE (0) so that each one reaches its own
     * case in EventPlayHandler.
     */
    private final static int WHAT_CALL_PLAY_END = 0x01;
    private final static int WHAT_CALL_PLAY_NOT_END = 0x02;
    private final static int WHAT_CALL_PLAY_DATA = 0x03;
    /**
     * The last dialog that was built. showDialog and showDialogRetry dismiss circleDialog before
     * replacing it, so at most one of their dialogs stays tracked.
     */
    CircleDialog.Builder builder;
    BaseCircleDialog circleDialog;
    private CommonTitleBar titleBar;
    private MaterialCalendarView calendarView;
    private SurfaceView surfaceView;
    private View rootView;
    private TimeRuleView timeRuleView;
    private VerticalScrollView verticalScrollView;
    private TextView timeTV;
    private LinearLayout noVideoLL;
    private RelativeLayout videoLL;
    /**
     * Created in onCreateView on the main thread, so its messages and posts run on that thread's
     * looper. The frame callback and sendCmd send their UI work through it.
     */
    private EventPlayHandler handler;
    LinearLayout messageLL;
    private String deviceSn;
    /**
     * Codec settings read from the database for deviceSn. initView reads its sample rate and audio
     * codec name, so it must be non-null before initView runs.
     */
    RespCameraCodec respCameraCodec;
    /**
     * Static, so the value outlives this fragment instance. It is set from the token in a playback
     * result and reset to 0 by playEnd and onPlayRecViewCtrlProcResult; stopXM sends its control
     * command only while it is non-zero.
     */
    private static int m_CurrentPlayFileToken;
    /**
     * Static index of the next entry in playFileList for playNextFile, which advances it after
     * each request. The ruler, the record button and the file-list handler overwrite it, and
     * onCreateView resets it to 0 on first inflation.
     */
    private static int m_CurrentPlayFileIndex;
    /**
     * Timestamp from the latest video stream header. The frame callback treats a frame with
     * exactly this timestamp as the end marker, and the download progress is measured from it.
     */
    private long startTime;
    /**
     * Frame time at the last one-second step of the ruler. playNextFile seeds it with the file's
     * stime, or with 0 so that the next frame seeds it.
     */
    private long lastTimestamp;
    /**
     * Set by playEnd and cleared when a new file is requested. The end-marker check in the frame
     * callback schedules the next file only while it is true.
     */
    private boolean callEndVideo = true;
    private ImageView rePlayIcon;

    private ImageView recordIV, speakerIV;
    private RelativeLayout clipRL, recordRL, speakerRL;
    private LinearLayout functionLL;
    /**
     * While true, playNextFile skips its isNextFile gate and the stream header updates the
     * download dialog's percentage. hideDownLoadDialog clears it.
     */
    private boolean download;
    private Dialog downDialog;
    private TextView downDialogProgressTv;
    /**
     * Days with records, filled by onSearchRecordDateList and drawn by EventDecorator.
     * p2pErrorMessage checks whether it is empty.
     */
    HashSet<CalendarDay> hashSet = new HashSet<>();
    /**
     * Parallel to timePeriodList: entry i of each list describes the same file, because both are
     * filled in the same order and then stable-sorted by the same file name.
     */
    List<JSONObject> playFileList = new ArrayList<>();
    /**
     * Gate for playNextFile outside downloads. It is set when a user action or an end event asks
     * for the next file and cleared once a request succeeds, so repeated triggers during playback
     * are ignored.
     */
    boolean isNextFile;
    /**
     * Set in onStop and cleared in onResume. connectDevice, sendCmdNow and the timeout case return
     * early while it is set.
     */
    boolean isStop;
    /**
     * Counts connect attempts. connectDevice increments it, and p2pErrorConnect shows a dialog
     * instead of retrying when it reaches a multiple of 10; sendCmdNow resets it to 1.
     */
    int reConnectNum = 1;
    /**
     * Handle returned by connectDevice on a pool thread, which searchDateFile checks with
     * isConnect. It stays -1 until the first connect returns.
     */
    int session = -1;
    List<TimeRuleView.TimePart> timePeriodList = new ArrayList<>();
    /**
     * The user's speaker choice, kept so that playNextFile turns audio on for a new file only when
     * the speaker was left on.
     */
    boolean enableSpeaker = true;
    /**
     * Index and JSON of the file last requested by playNextFile. It is set before the request, so
     * it still names that file after the static index has moved on.
     */
    private CurrentPlayFileAndIndex currentPlayFileAndIndex;

    public EventPlayFragment() {
    }

    private boolean isDownload() {
        return download;
    }

    private void setDownload(boolean download) {
        this.download = download;
    }

    /**
     * Empties both parallel lists together so that their indices stay matched.
     */
    private void clearList() {
        playFileList.clear();
        timePeriodList.clear();
    }

    /**
     * Stops decoding and mutes audio. enableSpeaker is left as it is, so playNextFile turns audio
     * back on later.
     */
    private void closeCodec() {
        P2PStreamCall.getCodecInstance().stop();
        P2PStreamCall.getCodecInstance().enableAudio(false);
    }

    /**
     * Removes the loading indicator and ends the P2P connection; the codec is stopped separately.
     */
    private void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    /**
     * The isStop check keeps a delayed retry, a reconnect after an error or a dialog button from
     * connecting again after onStop.
     */
    private void connectDevice() {
        if (isStop) {
            LogPrint.print_s("已经释放了--->");
            return;
        }
        // Counted before the connect so that p2pErrorConnect sees the attempt number. Starting
        // from 1, the ninth attempt brings it to 10.
        reConnectNum++;
        LoadingDialog.showDialog(getActivity(), true);
        // The video header supplies the timestamp used for end detection and download progress.
        // The audio header is ignored.
        P2PStreamCall.getInstance().setAVStreamHeaderListener(new P2PStreamCall.AVStreamHeaderListener() {
            @Override
            public void onVStreamHeader(AVStreamHeader aVStreamHeader) {
                startTime = aVStreamHeader.m_TimeStamp;
                if (isDownload()) {
                    CurrentPlayFileAndIndex currentPlayFileAndIndex = getCurrentPlayFileAndIndex();
                    if (currentPlayFileAndIndex != null) {
                        int index = currentPlayFileAndIndex.getIndex();
                        // Bounds check, because a new search may have cleared the lists while the
                        // snapshot still holds an old index.
                        if (index >= 0 && index < playFileList.size()) {
                            JSONObject jsonObject = playFileList.get(index);
                            try {
                                long stime = jsonObject.getLong("stime");
                                long totalTime = jsonObject.getInt("time") * 1000l;
                                // Share of the current file already received. Example: stime
                                // 1,000,000 and time 60 give a totalTime of 60,000 ms, and a
                                // header timestamp of 1,030,000 gives 30,000 / 60,000 * 100 = 50.
                                int progress = (int) ((startTime - stime) / (float) totalTime * 100f);
                                LogPrint.print_s("progress = " + progress);
                                if (getActivity() != null) {
                                    // Views must be changed on the UI thread, so the text update
                                    // is posted there.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Values above 99 are not shown, so the dialog never
                                            // reads 100% before playEnd closes it.
                                            if (progress <= 99) {
                                                String progressStr = getActivity().getString(R.string.dialog_down_loading_str) + " " + progress + "%";
                                                if (downDialogProgressTv != null) {
                                                    downDialogProgressTv.setText(progressStr);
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
            public void onAStreamHeader(AVStreamHeader aVStreamHeader) {

            }
        });
        LogPrint.print_s("connect num---->" + reConnectNum);

        // The database lookup and the connect run on a pool thread, off the UI thread. Only the
        // session is written back.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
                session = P2PStreamCall.getInstance().connectDevice(deviceInfo);
            }
        });
    }

    /**
     * Sizes the video surface and moves the function bar. An orientation of 1 or 2 matches
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, and any other value changes no
     * size.
     */
    private void initVideoWindowLayout(int orientation, int videoWidth, int videoHeight) {
        DisplayMetrics dm = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;

        int screenHeight = dm.heightPixels;

        int actualWidth = 0;

        int actualHeight = 0;

        double m_VideoWindowRatio = 9.0 / 16;

        FrameLayout.LayoutParams videoWidowLayout = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

        // Portrait uses the full screen width and a height that keeps the video's ratio, with a
        // 16:9 fallback when either dimension is 0. Example: a width of 1080 with 1920x1080 gives
        // 1080 * 1080 / 1920 = 607 after integer division.
        if (orientation == 1) {
            videoWidowLayout.width = screenWidth;

            if (videoWidth == 0 || videoHeight == 0) {
                videoWidowLayout.height = (screenWidth * 9) / 16;
            } else {
                if ((double) videoWidth * m_VideoWindowRatio == videoHeight) {
                    actualWidth = screenWidth;
                    actualHeight = (actualWidth * videoHeight) / videoWidth;
                    videoWidowLayout.height = actualHeight;
                } else {
                    actualWidth = screenWidth;
                    actualHeight = (actualWidth * videoHeight) / videoWidth;
                    videoWidowLayout.height = actualHeight;
                }
            }

            // In portrait the function bar sits below the video container. addRule and removeRule
            // switch it away from the bottom anchoring used in landscape.
            RelativeLayout.LayoutParams functionParams = (RelativeLayout.LayoutParams) functionLL.getLayoutParams();
            functionParams.addRule(RelativeLayout.BELOW, R.id.f_event_play_video_rl);
            functionParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            functionParams.width = screenWidth;
            functionParams.height = SizeUtils.dp2px(45.f);
            functionLL.setLayoutParams(functionParams);

        } else if (orientation == 2) {
            Rect rect = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

            // Landscape uses the full screen height and a width taken from the video ratio; with
            // both dimensions 0 the surface fills the screen. Example: a height of 1080 with
            // 1920x1080 gives 1080 * 1920 / 1080 = 1920.
            if (videoWidth == 0 && videoHeight == 0) {
                actualWidth = screenWidth;
                actualHeight = screenHeight;
            } else {
                actualHeight = screenHeight;

                actualWidth = (actualHeight * videoWidth) / videoHeight;
            }
            videoWidowLayout.height = actualHeight;
            videoWidowLayout.width = actualWidth;

            RelativeLayout.LayoutParams functionParams = (RelativeLayout.LayoutParams) functionLL.getLayoutParams();
            // In landscape the bar is pinned to the parent's bottom, and the below rule is removed
            // so that the two placements are not combined.
            functionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            functionParams.removeRule(RelativeLayout.BELOW);
            functionParams.width = screenWidth;
            functionParams.height = SizeUtils.dp2px(45.f);
            functionLL.setLayoutParams(functionParams);
        }
        // The new params are applied once at the end and cover both orientations.
        surfaceView.setLayoutParams(videoWidowLayout);
    }

    /**
     * Treats a visible title bar as the portrait layout, so it asks for sensor landscape, and
     * otherwise sensor portrait. The views themselves change when the resulting configuration
     * reaches onConfigurationChanged.
     */
    public void onOrientation() {
        if (titleBar.getVisibility() == View.VISIBLE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLayout(newConfig);
    }

    /**
     * Landscape hides the status bar through FLAG_FULLSCREEN. Any other orientation, including an
     * undefined one, is laid out as portrait.
     */
    private void changeLayout(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            onLandscape();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            onPortrait();
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            onPortrait();
        }
    }

    /**
     * Both layouts size the surface for a fixed 1920x1080, not for the decoded stream.
     */
    private void onPortrait() {
        titleBar.setVisibility(View.VISIBLE);
        calendarView.setVisibility(View.VISIBLE);
        timeTV.setVisibility(View.VISIBLE);
        timeRuleView.setVisibility(View.VISIBLE);
        messageLL.setVisibility(View.VISIBLE);
        initVideoWindowLayout(Configuration.ORIENTATION_PORTRAIT, 1920, 1080);
    }

    /**
     * Hides the title bar, calendar, time text, ruler and message block, leaving the video area
     * and the function bar.
     */
    private void onLandscape() {
        titleBar.setVisibility(View.GONE);
        calendarView.setVisibility(View.GONE);
        timeTV.setVisibility(View.GONE);
        timeRuleView.setVisibility(View.GONE);
        timeRuleView.setVisibility(View.GONE);
        messageLL.setVisibility(View.GONE);
        initVideoWindowLayout(Configuration.ORIENTATION_LANDSCAPE, 1920, 1080);
    }


    /**
     * Binds the views and listeners once per inflated root, configures the calendar and ruler, and
     * sets up the codec listeners and audio frame. deviceSn and respCameraCodec must already be
     * set.
     */
    private void initView(View rootView) {
        messageLL = rootView.findViewById(R.id.f_event_play_video_message);
        rootView.findViewById(R.id.live_view_change_windows_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOrientation();
            }
        });
        titleBar = rootView.findViewById(R.id.f_event_play_title_bar);
        videoLL = rootView.findViewById(R.id.f_event_play_video_data);
        clipRL = rootView.findViewById(R.id.f_event_play_clip_rl);
        // Asks the codec for the current frame. The pixels arrive later in onLastFrameRgbData,
        // which saves the screenshot.
        clipRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                P2PStreamCall.getCodecInstance().snapImageRgb();
            }
        });
        recordRL = rootView.findViewById(R.id.f_event_play_record_rl);
        recordIV = rootView.findViewById(R.id.live_view_record);
        recordRL.setOnClickListener(new View.OnClickListener() {
            // Time of the last accepted click for this listener, used for the 700 ms debounce: of
            // two clicks at 1000 and 1500 ms, only the first is accepted.
            private long clickStartTime;

            @Override
            public void onClick(View view) {
                long time = System.currentTimeMillis();
                if (time - clickStartTime < 700) {
                    return;
                }
                clickStartTime = time;


                // Set first so that playNextFile below bypasses the isNextFile gate and the header
                // listener reports progress.
                setDownload(true);
                CurrentPlayFileAndIndex currentPlayFileAndIndex = getCurrentPlayFileAndIndex();
                if (currentPlayFileAndIndex != null) {
                    int index = currentPlayFileAndIndex.getIndex();
                    if (index >= 0 && index < playFileList.size()) {
                        try {
                            JSONObject jsonObject = playFileList.get(index);
                            LogPrint.print_s("current jsonObject " + jsonObject);
                            String filenName = jsonObject.getString("file");
                            final long stime = jsonObject.getLong("stime");
                            // The path joins the record folder, the file name and the start time,
                            // so file A with stime 123 becomes A_123.mp4. If that file already
                            // exists, it is only added to the gallery again.
                            final String path = FileUtils.getRecordPath() + filenName + "_" + stime + ".mp4";
                            LogPrint.print_s("current play file path " + path);

                            File file = new File(path);
                            boolean exists = file.exists();
                            LogPrint.print_s("current play file is exists " + exists);
                            if (exists) {
                                ImageUtils.refreshPhone(getActivity(), path);
                                SnackBarUtils.topSuccessMessage(titleBar, getString(R.string.live_video_saved_phone_album));
                                // Nothing is downloaded in this branch, so the flag is reset at
                                // once.
                                setDownload(false);
                            } else {
                                showDownLoadDialog(view.getContext());
                                // Recording starts before the file is requested again, so the
                                // replayed stream is written into the MP4. playEnd stops the
                                // recording.
                                P2PStreamCall.getCodecInstance().startRecordToMP4(path, 0, 0, 0);
                                LogPrint.print_s("录制视频流路径 path = " + path);
                                // Points the static index back at the current file, which
                                // playNextFile requests again and then advances past.
                                m_CurrentPlayFileIndex = index;
                                playNextFile();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        speakerRL = rootView.findViewById(R.id.f_event_play_speaker_rl);
        speakerIV = rootView.findViewById(R.id.live_view_speaker);
        speakerRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null) {
                    return;
                }
                // Flips the codec's actual audio state rather than enableSpeaker, then stores the
                // new choice and swaps the icon.
                getActivity().runOnUiThread(new Runnable() {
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
        noVideoLL = rootView.findViewById(R.id.f_event_play_video_no);
        functionLL = rootView.findViewById(R.id.f_tab_play_video_include);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    getActivity().finish();
                }
            }
        });
        // The title keeps its default text when no device record is found.
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        if (deviceInfo != null) {
            titleBar.getCenterTextView().setText(deviceInfo.getName());
        }
        timeTV = rootView.findViewById(R.id.f_event_play_video_time);
        surfaceView = rootView.findViewById(R.id.f_event_play_video_gl_sv);
        rePlayIcon = rootView.findViewById(R.id.f_event_play_video_re_play);
        // Hides the replay icon and starts a new connection. The icon is also hidden when search
        // or playback results arrive.
        rePlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rePlayIcon.setVisibility(View.GONE);
                connectDevice();
            }
        });

        calendarView = (MaterialCalendarView) rootView.findViewById(R.id.f_events_play_weeks_calendarView);
        timeRuleView = (TimeRuleView) rootView.findViewById(R.id.f_event_play_video_rule);
        verticalScrollView = (VerticalScrollView) rootView.findViewById(R.id.f_event_play_video_vertical_scroll_view);
        // The scroll position and the ruler scale drive each other: the scroll is divided by 10 to
        // give the scale, and timeChangeScale multiplies the scale by 10 to give the scroll
        // progress.
        verticalScrollView.setOnScrollChangeListener(new VerticalScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollValue(float scrollY) {
                if (timeRuleView != null) {
                    timeRuleView.setScaleInvalidate(scrollY / 10f);
                }
            }
        });
        // Today is selected first, and the state edit below then limits the range to end today.
        LocalDate today = LocalDate.now();
        calendarView.setSelectedDate(today);
        calendarView.setTopbarVisible(false);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Week mode, Sunday first, with no weekday header. The range starts on day 1 of the
        // current month one year back and ends today; Calendar.MONTH counts from 0, so +1 gives
        // the month number passed to CalendarDay.from.
        calendarView.state()
                .edit()
                .setShowWeekDays(false)
                .setFirstDayOfWeek(DayOfWeek.SUNDAY)
                .setMinimumDate(CalendarDay.from(c.get(Calendar.YEAR) - 1, c.get(Calendar.MONTH) + 1, 1))
                .setMaximumDate(CalendarDay.today())
                .setCalendarDisplayMode(CalendarMode.WEEKS)
                .commit();
        calendarView.setTileHeightDp(30);
        // A new day stops the codec and any running playback, then searches that day's files with
        // type 2 from pack 0. searchDateFile reconnects instead when the session is down.
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                LogPrint.print_s("------>onDateSelected");
                closeCodec();
                stopXM();
                LoadingDialog.showDialog(getActivity());
                searchDateFile(2, DateUtlis.searchDateToString(widget.getSelectedDate()), 0);

            }
        });
        timeRuleView.setOnTimeChangedListener(new TimeRuleView.OnTimeChangedListener() {
            @Override
            public void timeChangeAction(String result) {
                timeTV.setText(result);
            }

            @Override
            public void timeChangeScale(float scale) {
                if (verticalScrollView != null) {
                    verticalScrollView.setScrollProgress((int) (scale * 10));
                }
            }

            // Stops playback at once and drops any pending next-file or timeout message.
            // isNextFile is set so that the request scheduled by timeChangeOver is let through.
            @Override
            public void timeChangeDown() {
                handler.removeMessages(WHAT_CALL_PLAY_DATA);
                XMLog.log(4, "-------->停止");
                isNextFile = true;
                handler.removeMessages(handler.PLAY_NEXT_FILE);
                closeCodec();
                stopXM();
            }

            // index is the ruler's record at the chosen time, or -1 when there is none. Any queued
            // next-file message is removed before a new one is sent after 1 s, so rapid changes
            // start only the last choice.
            @Override
            public void timeChangeOver(String result, int index) {
                handler.removeMessages(handler.PLAY_NEXT_FILE);
                isNextFile = true;
                XMLog.log(4, index + "=index");
                if (index != -1) {
                    m_CurrentPlayFileIndex = index;
                    handler.sendEmptyMessageDelayed(handler.PLAY_NEXT_FILE, 1000);
                }
            }
        });
        initVideoWindowLayout(Configuration.ORIENTATION_PORTRAIT, 1920, 1080);
        // Audio settings for the codec: the sample rate comes from the device codec record, and
        // the frame type is chosen below from the codec name.
        AudioFrame audioFrame = new AudioFrame();
        audioFrame.setSampRate(respCameraCodec.getSample_rate());
        P2PStreamCall.getCodecInstance().setFilterListener(new AVFilterListener() {
            @Override
            public void onCodecNotify(int i, Object o) {
                LogPrint.print_s("notify---->" + i);
            }

            // bytes holds RGB pixels of size i by i1, as passed to rgbToBitmap. Nothing is saved
            // when b is true or the fragment is detached.
            @Override
            public void onLastFrameRgbData(int[] bytes, int i, int i1, boolean b) {
                LogPrint.print_s("onLastFrameRgbData---->" + b);
                if (b) {
                    return;
                }
                if (bytes != null && getActivity() != null) {
                    Bitmap bitmap = ImageUtils.rgbToBitmap(bytes, i, i1);

                    String fileName = DateUtlis.getCurrentDateString();
                    String path = FileUtils.getScreenshotPath() + fileName + ".jpg";
                    boolean result = ImageUtils.viewCaptureClick(getActivity(), bitmap, path);
                    // The bitmap is recycled right after it is written, so its memory is freed at
                    // once.
                    bitmap.recycle();
                    if (result) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SnackBarUtils.topSuccessMessage(titleBar, getString(R.string.live_video_saved_phone_album));
                            }
                        });
                    }
                }
            }

            @Override
            public void onVideoFrameUsed(H264Frame frame) {
                // Steps the ruler by one second each time frame time moves more than 1000 ms past
                // the last step. Example: with lastTimestamp at 5000, a frame at 6001 adds one
                // second and moves lastTimestamp to 6001; a frame earlier than lastTimestamp only
                // re-seeds it.
                if (lastTimestamp == 0) {
                    lastTimestamp = frame.frameTimeStamp;
                } else if (frame.getFrameTimeStamp() - lastTimestamp > 1000) {
                    timeRuleView.setCurrentTime(timeRuleView.getCurrentTime() + 1);
                    // The time text is updated through the handler, on the thread where the
                    // handler was created.
                    handler.sendEmptyMessage(WHAT_CALL_PLAY_NOT_END);
                    lastTimestamp = frame.frameTimeStamp;
                } else if (frame.getFrameTimeStamp() - lastTimestamp < 0) {
                    lastTimestamp = frame.frameTimeStamp;
                }
                // A frame whose timestamp equals the stream header's timestamp marks the end.
                // While callEndVideo is set by playEnd, the next file is scheduled after 1 s,
                // replacing any queued one.
                if (startTime == frame.getFrameTimeStamp()) {
                    if (callEndVideo) {
                        LogPrint.print_s("播放完毕, 收到结束符 播放下一个--->");
                        isNextFile = true;
                        handler.removeMessages(handler.PLAY_NEXT_FILE);
                        handler.sendEmptyMessageDelayed(handler.PLAY_NEXT_FILE, 1000);
                    }
                }
            }

            @Override
            public void onAudioRecordData(AudioFrame audioFrame) {

            }

            @Override
            public void onAudioFrameUsed(AudioFrame frame) {

            }
        });
        // AAC audio uses frame type 3 and an audio track at the device sample rate; any other
        // codec name uses type 1.
        if (respCameraCodec.getAudio_codec().startsWith("AAC")) {
            audioFrame.setFrameType(3);
            P2PStreamCall.getCodecInstance().initAudioRecordAndTrack(1, audioFrame.getSampRate());
        } else {
            audioFrame.setFrameType(1);
        }
        // Switches to playback rather than live mode, with output drawn on this fragment's surface
        // and the audio frame set above.
        P2PStreamCall.getInstance().setLiveView(false);
        P2PStreamCall.getCodecInstance().setSurfaceView(surfaceView);
        P2PStreamCall.getCodecInstance().setAudioFrame(audioFrame);
        P2PStreamCall.getCodecInstance().setVideoPackagedListener(new VideoPackagedListener() {
            @Override
            public void onStartedPackaged() {
                if (getActivity() == null) {

                }
            }

            // Runs when an MP4 recording stops. Only a successful result is added to the gallery
            // and announced, on the UI thread.
            @Override
            public void onStopPackaged(MP4Info mp4Info) {
                if (getActivity() == null) {
                    return;
                }
                if (mp4Info != null) {
                    if (mp4Info.isResult() == false) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageUtils.refreshPhone(getActivity(), mp4Info.getFilePath());
                            SnackBarUtils.topSuccessMessage(titleBar, getString(R.string.live_video_saved_phone_album));
                        }
                    });
                }
            }
        });
    }


    /**
     * Single-button dialog. showDialog wires that button to playNextFile.
     */
    private void showNoRecordDialog() {
        DialogInfo dialogInfo = new DialogInfo();
        dialogInfo.setTitle(getString(R.string.dialog_hint));
        dialogInfo.setMessage(getString(R.string.dialog_event_play_view_not_record));
        dialogInfo.setPositive(getString(R.string.dialog_closed));
        showDialog(dialogInfo);
    }

    /**
     * Handles the next-file, time-text and timeout messages on the thread it was created on. The
     * literal case 0 equals PLAY_NEXT_FILE, which as a non-final field cannot be a case label.
     */
    public class EventPlayHandler extends Handler {
        public int PLAY_NEXT_FILE = 0;

        public int PLAY_END_FILE = 1;
        WeakReference<Activity> mActivityReference;

        EventPlayHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CALL_PLAY_NOT_END: {
                    String result = TimeRuleView.formatTimeHHmmss(timeRuleView.getCurrentTime());
                    timeTV.setText(result);
                    break;
                }
                case 0: {
                    playNextFile();
                    break;
                }
                case WHAT_CALL_PLAY_END: {
                    LogPrint.print_s("没有结束符?");
                    break;
                }
                // Timeout path: allows the next file and offers a retry dialog, unless the
                // fragment has stopped.
                case WHAT_CALL_PLAY_DATA: {
                    isNextFile = true;
                    LogPrint.print_s("请求回放超时");
                    DialogInfo dialogInfo = CameraUtils.getErrorOther(1, getActivity());
                    if (dialogInfo != null) {
                        if (isStop) {
                            return;
                        }
                        showDialogRetry(dialogInfo);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Requests the file at the static index, moves the ruler and time text to it, and advances the
     * index whether or not the request succeeded. Past the end of the list it does nothing, and
     * outside a download it runs only while isNextFile is true.
     */
    private void playNextFile() {
        if (!isDownload() && !isNextFile) {
            LogPrint.print_s("播放下一个文件: 停止, 还没解码完成");
            return;
        }
        LogPrint.print_s("playNextFile --->m_CurrentPlayFileIndex = " + m_CurrentPlayFileIndex + ", size = " + playFileList.size());

        // Example: with 5 files and index 4, the last file is requested and the index becomes 5,
        // so a further call does nothing.
        if (m_CurrentPlayFileIndex < playFileList.size()) {
            JSONObject jsonObject = playFileList.get(m_CurrentPlayFileIndex);
            // The snapshot is stored before the request, so the record button and the header
            // listener still see this file after the increment below.
            setCurrentPlayFileAndIndex(m_CurrentPlayFileIndex, jsonObject);
            LogPrint.print_s("当前回放json文件 ---->" + jsonObject);
            try {
                String filenName = jsonObject.getString("file");
                // A negative result triggers a reconnect instead, and the index still advances.
                int result = P2PStreamCall.getInstanceP2P().playDeviceRecordVideo(DateUtlis.searchDateToString(calendarView.getSelectedDate()), filenName, 1, 0);
                LogPrint.print_s("测试 ---->" + result + " : 回放 = " + filenName);
                if (result >= 0) {
                    if (!jsonObject.isNull("stime")) {
                        // Seeds the frame clock with the file's start time, so the one-second
                        // steps count from there.
                        lastTimestamp = jsonObject.getLong("stime");
                    } else {
                        lastTimestamp = 0;
                    }

                    if (!P2PStreamCall.getCodecInstance().isPlay()) {
                        P2PStreamCall.getCodecInstance().play();
                    }
                    if (!P2PStreamCall.getCodecInstance().isEnableAudio() && enableSpeaker) {
                        LogPrint.print_s("enable ---->" + "Audio");
                        P2PStreamCall.getCodecInstance().enableAudio(enableSpeaker);
                    }
                    // Clears both flags, so the end-marker check and further triggers wait for
                    // playEnd or a new user choice.
                    callEndVideo = false;
                    isNextFile = false;
                    LogPrint.print_s("发送回放录像文件-->ok");
                    // Relies on timePeriodList matching playFileList entry for entry.
                    timeRuleView.setCurrentTime(timePeriodList.get(m_CurrentPlayFileIndex).startTime);
                    timeTV.setText(TimeRuleView.formatTimeHHmmss(timeRuleView.getCurrentTime()));
                } else {
                    connectDevice();
                }
                LogPrint.print_s("时长:" + jsonObject.getInt("time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            m_CurrentPlayFileIndex++;
        }
    }


    /**
     * Both lists are cleared before the request. When the session is down, it reconnects and no
     * search is sent from here.
     */
    private void searchDateFile(int type, String time, int currentPack) {
        clearList();
        if (!P2PStreamCall.getInstance().isConnect(session)) {
            LogPrint.print_s("------->没连接");
            connectDevice();
            return;
        }
        P2PStreamCall.getInstanceP2P().searchRecordFileList(type, time, currentPack);
    }


    /**
     * Closes the loading indicator and any earlier dialog, then shows an info dialog whose button
     * plays the next file.
     */
    private void showDialog(DialogInfo dialogInfo) {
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
                                }
                );
        circleDialog = builder.show(getFragmentManager());

    }


    /**
     * Retry dialog: the positive button reconnects and the negative one finishes the activity. Any
     * earlier dialog is dismissed first.
     */
    private void showDialogRetry(DialogInfo dialogInfo) {
        if (circleDialog != null) {
            circleDialog.dialogDismiss();
        }
        builder = new CircleDialog.Builder()
                .setTitle(dialogInfo.getTitle())
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.styleText = Typeface.BOLD;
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
                                }
                )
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
                        }
                );
        circleDialog = builder.show(getFragmentManager());
    }


    /**
     * Sends control code 2 for the current playback token, and nothing when the token is 0.
     * onPlayRecViewCtrlProcResult clears the token when the reply arrives.
     */
    private void stopXM() {
        if (P2PStreamCall.getInstance() == null) {
            return;
        }
        if (m_CurrentPlayFileToken != 0) {
            P2PStreamCall.getInstanceP2P().playRecViewCtrl(m_CurrentPlayFileToken, 2, 0);
        }
    }


    /**
     * Inflates and initialises only once per instance; later calls return the cached root. The
     * arguments must carry "device_sn", and the codec record read for it must exist, since
     * initView uses it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.f_event_play_time, container, false);
            Bundle bundle = getArguments();
            if (inflater != null) {
                deviceSn = bundle.getString("device_sn");
                this.respCameraCodec = DBUtils.getInstance().getModelCodec(this.deviceSn);
                LogPrint.print_s(this.deviceSn);
            }
            m_CurrentPlayFileIndex = 0;
            // Created here on the main thread, before initView, so that the listeners set up there
            // find it ready.
            handler = new EventPlayHandler(getActivity());
            if (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            initView(rootView);
        }
        return rootView;

    }

    public void onLiveViewClip(View v) {
        LogPrint.print_s("---->onLiveViewClip");

    }


    /**
     * Result of a playback request: clears the timeout message, hides the replay icon and stores
     * the token that stopXM needs later.
     */
    public void onPlayDeviceRecordVideoProcResult(String s) {
        LogPrint.print_s(s);
        handler.removeMessages(WHAT_CALL_PLAY_DATA);
        rePlayIcon.setVisibility(View.GONE);
        try {
            JSONObject jsonObject = new JSONObject(s);
            m_CurrentPlayFileToken = jsonObject.getInt("token");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reply to the control command from stopXM. The token is no longer in use, so it is reset to
     * 0.
     */
    public void onPlayRecViewCtrlProcResult(String s) {
        LogPrint.print_s(s);
        m_CurrentPlayFileToken = 0;

    }

    /**
     * Each resume registers for results and reconnects, and onStop undoes both.
     */
    @Override
    public void onResume() {
        super.onResume();
        BusUtils.register(this);
        isStop = false;
        connectDevice();
    }

    /**
     * Reads "datenum" and a "datelist" of yyyyMMdd strings, marks those days on the calendar, then
     * searches files for the selected day. No dates leads to the no-record dialog.
     */
    public void onSearchRecordDateList(String s) {
        LogPrint.print_s(s);
        rePlayIcon.setVisibility(View.GONE);
        hashSet.clear();
        String compareDate = DateUtlis.searchDateToString(calendarView.getSelectedDate());
        try {

            JSONObject jsonObject = new JSONObject(s);
            int dateNum = jsonObject.getInt("datenum");
            if (dateNum == 0) {
                showNoRecordDialog();
                return;
            }
            JSONArray recordFileList = jsonObject.getJSONArray("datelist");
            for (int i = 0; i < recordFileList.length(); i++) {
                JSONObject recordFileObj = (JSONObject) recordFileList.get(i);
                String date = recordFileObj.getString("date");
                Calendar cal = DateUtlis.stringToCalendar(date, "yyyyMMdd");
                // Calendar.MONTH counts from 0, so a month written 01 in the string comes back as
                // 0 and is stored as 1.
                hashSet.add(CalendarDay.from(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)));
            }
            calendarView.addDecorator(new EventDecorator(Color.parseColor("#2CCAB1"), hashSet));
        } catch (Exception e) {
            LogPrint.print_s(e.toString());
        }
        if (hashSet.size() != 0) {
            searchDateFile(2, compareDate, 0);
        } else {
            showNoRecordDialog();
        }
    }

    /**
     * Builds the playlist from one pack of results. On the last pack, when "totolpack" equals
     * "currentpack", both lists are sorted by file name and shown on the ruler, and the last file
     * is played.
     */
    public void onSearchRecordFileList(String s) {
        LogPrint.print_s("onSearchRecordFileList----》" + s);
        LoadingDialog.dismissDialog();
        try {
            JSONObject jsonObject = new JSONObject(s);
            JSONArray recordFileList = jsonObject.getJSONArray("recordfilelist");
            // An empty list shows the no-video panel and returns before the lists are touched.
            if (recordFileList.length() <= 0) {
                noVideoLL.setVisibility(View.VISIBLE);
                videoLL.setVisibility(View.GONE);
                return;
            } else {
                noVideoLL.setVisibility(View.GONE);
                videoLL.setVisibility(View.VISIBLE);
            }
            // Cleared on every pack, so the lists hold only this response's entries.
            clearList();
            for (int i = 0; i < recordFileList.length(); i++) {
                JSONObject recordFileObj = (JSONObject) recordFileList.get(i);
                // The value is discarded, but the call still throws when "type" is missing, which
                // ends parsing of the whole response.
                recordFileObj.getInt("type");
                String file = recordFileObj.getString("file");
                int time = recordFileObj.getInt("time");
                TimeRuleView.TimePart timePart = new TimeRuleView.TimePart();
                recordFileObj.isNull("stime");
                // Seconds into the day of the start time. Example: stime 90,061,000 ms is 90,061
                // s, and 90,061 % 86,400 = 3,661, or 01:01:01; the span ends time seconds later.
                timePart.startTime = (int) ((recordFileObj.getLong("stime") / 1000) % (24 * 60 * 60));
                timePart.endTime = timePart.startTime + time;
                timePart.file = file;
                if (!recordFileObj.isNull("detect_type")) {
                    int detect_type = recordFileObj.getInt("detect_type");
                    // Bit tests with 4 ranked above 2: detect_type 6 gives type 4, 3 gives 2 and 1
                    // gives 1. Without detect_type the part keeps its default type.
                    if ((detect_type | 4) == detect_type) {
                        timePart.type = 4;
                    } else if ((detect_type | 2) == detect_type) {
                        timePart.type = 2;
                    } else {
                        timePart.type = 1;
                    }
                }
                timePeriodList.add(timePart);
                playFileList.add(recordFileObj);
            }
            if (jsonObject.getInt("totolpack") == jsonObject.getInt("currentpack")) {
                LoadingDialog.dismissDialog();
                LogPrint.print_s("搜索录像的回调====收集完毕");
                // Collections.sort is stable, and both lists were filled in the same order with
                // the same file names, so sorting each by name keeps them aligned.
                Collections.sort(playFileList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        int result = 0;
                        try {
                            String file1 = o1.getString("file");
                            String file2 = o2.getString("file");
                            result = file1.compareTo(file2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return result;
                    }
                });
                Collections.sort(timePeriodList, new Comparator<TimeRuleView.TimePart>() {
                    @Override
                    public int compare(TimeRuleView.TimePart t1, TimeRuleView.TimePart t2) {
                        int result = 0;
                        String file1 = t1.file;
                        String file2 = t2.file;
                        result = file1.compareTo(file2);
                        return result;
                    }
                });
                timeRuleView.setRecordList(timePeriodList);
                // Starts at the last entry after sorting, which has the highest file name.
                // playNextFile then advances the index to the size, so no further file follows on
                // its own.
                m_CurrentPlayFileIndex = playFileList.size() - 1;
                isNextFile = true;
                playNextFile();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the timeout and unregisters, then sets isStop so that queued reconnects and resumes
     * return early. After that it closes the download dialog, the connection and the codec.
     */
    @Override
    public void onStop() {
        super.onStop();
        handler.removeMessages(WHAT_CALL_PLAY_DATA);
        BusUtils.unregister(this);
        isStop = true;
        hideDownLoadDialog();
        closeP2P();
        P2PStreamCall.getInstance().stopCodec();
    }

    /**
     * Stops decoding and hands over to sendCmd, which continues after 500 ms.
     */
    public void p2pError116Connect(int paramInt) {
        LogPrint.print_s("p2pError116Connect cmdid = " + paramInt);
        closeCodec();
        sendCmd();
    }

    /**
     * paramString must hold an integer, because Integer.valueOf throws NumberFormatException
     * otherwise. Codes -12 and -13 retry quietly except at every tenth attempt count; other codes
     * show the retry dialog at once and close the connection.
     */
    public void p2pErrorConnect(String paramString) {
        new StringBuilder().append("p2pErrorConnect--->").append(paramString);
        LogPrint.print_s("p2pErrorConnect--->" + paramString);
        int i = Integer.valueOf(paramString);
        if (i == -12 || i == -13) {
            // connectDevice raised reConnectNum before this attempt, so the dialog appears at
            // counts 10, 20 and so on. Between those counts the device is reconnected while the
            // fragment is not stopped.
            if (reConnectNum % 10 == 0) {
                DialogInfo dialogInfo = CameraUtils.getErrorConnectInfo(i, getActivity());
                if (dialogInfo != null) {
                    if (!isStop) {
                        // The title is replaced only while running; after onStop the dialog keeps
                        // the title from CameraUtils.
                        dialogInfo.setTitle(getString(R.string.live_video_unable_to_play_historical));
                    }
                }
                showDialogRetry(dialogInfo);
                SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(i));
                hideDownLoadDialog();
                closeP2P();
            } else if (!isStop) {
                connectDevice();
            }
        } else {
            DialogInfo dialogInfo = CameraUtils.getErrorConnectInfo(i, getActivity());
            if (dialogInfo != null) {
                if (!isStop) {
                    dialogInfo.setTitle(getString(R.string.live_video_unable_to_play_historical));
                }
            }
            showDialogRetry(dialogInfo);
            SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(i));
            hideDownLoadDialog();
            closeP2P();
        }
    }

    /**
     * Branches on "errno" in the error JSON. 114 tears down and shows its message, 12 is ignored,
     * 18 shows a dialog whose confirm button finishes the activity, 9 shows the no-video panel,
     * and any other code shows its message as an error bar.
     */
    public void p2pErrorMessage(String paramString) {
        LogPrint.print_s("p2pErrorMessage ------> " + paramString);
        try {
            JSONObject jsonObject = new JSONObject(paramString);
            int errno = jsonObject.getInt("errno");
            if (errno == 114) {
                hideDownLoadDialog();
                closeP2P();
                SnackBarUtils.topErrorMessage(getActivity(), titleBar, ResultCode.getP2PCodeMessage(errno));
                return;
            }
            // Not a return: after the no-record dialog, errno 5 still reaches the error bar at the
            // end.
            if (errno == 5 && hashSet.size() == 0) {
                showNoRecordDialog();
            }
            if (errno == 12) {
                return;
            }
            if (errno == 18) {
                LoadingDialog.dismissDialog();
                if (getActivity() != null) {
                    CircleDialog.Builder dialog = IosDialog.showTitleAndMessage(getString(R.string.dialog_hint), getString(R.string.not_tf_card_data));
                    dialog.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().finish();
                        }
                    });
                    dialog.show(getFragmentManager());
                }
                return;
            }
            if (errno == 9) {
                LoadingDialog.dismissDialog();
                noVideoLL.setVisibility(View.VISIBLE);
                videoLL.setVisibility(View.GONE);
                return;
            }
            SnackBarUtils.topErrorMessage(getActivity(), titleBar,
                    ResultCode.getP2PCodeMessage(errno));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the current file: re-enables the end-marker check, drops the token, closes the download
     * dialog (which also clears the download flag) and stops MP4 recording before moving on.
     * Because the flag is cleared, playNextFile proceeds only if isNextFile was set meanwhile.
     */
    public void playEnd(int cmd) {
        LogPrint.print_s("play end cmd = " + cmd);
        callEndVideo = true;
        m_CurrentPlayFileToken = 0;
        hideDownLoadDialog();
        P2PStreamCall.getCodecInstance().stopRecordToMP4();
        playNextFile();
    }

    /**
     * This sleeps 500 ms on the calling thread. It resumes at the stored index when some file was
     * already requested and files remain (index 1 to below the size). Otherwise it starts over
     * from the date-list search.
     */
    public void sendCmd() {
        LogPrint.print_s("发送命令");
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

    /**
     * Runs on the handler's thread. Example: with 5 files, index 3 resumes by requesting file 3,
     * while index 0 or 5 starts over with the date-list search; resetting reConnectNum to 1
     * restarts the retry count in p2pErrorConnect.
     */
    private void sendCmdNow() {
        if (isStop) {
            return;
        }
        reConnectNum = 1;
        LogPrint.print_s("playFileList.size() ---->" + playFileList.size());
        LogPrint.print_s("m_CurrentPlayFileIndex ---->" + m_CurrentPlayFileIndex);
        if ((m_CurrentPlayFileIndex > 0) && (m_CurrentPlayFileIndex < playFileList.size())) {
            LoadingDialog.dismissDialog();
            LogPrint.print_s("原来位置 继续播放---->");
            isNextFile = true;
            playNextFile();
        } else {
            P2PStreamCall.getInstanceP2P().searchRecordDateList();
        }

    }

    CurrentPlayFileAndIndex getCurrentPlayFileAndIndex() {
        return currentPlayFileAndIndex;
    }

    /**
     * Makes a new holder each time, so a snapshot read earlier keeps its values.
     */
    public void setCurrentPlayFileAndIndex(int index, JSONObject jsonObject) {
        this.currentPlayFileAndIndex = new CurrentPlayFileAndIndex(index, jsonObject);
    }

    /**
     * Holds the pair written together by setCurrentPlayFileAndIndex. Nothing in this class changes
     * the fields after construction.
     */
    class CurrentPlayFileAndIndex {
        int index;
        JSONObject fileObj;

        public CurrentPlayFileAndIndex(int index, JSONObject fileObj) {
            this.index = index;
            this.fileObj = fileObj;
        }

        int getIndex() {
            return index;
        }

        JSONObject getFileObj() {
            return fileObj;
        }
    }

    /**
     * Keeps at most one download dialog: an existing one makes this return early, and the dismiss
     * listener clears the field so that the next download can create a new one. Touching outside
     * does not close it.
     */
    private void showDownLoadDialog(Context context) {
        if (downDialog != null) {
            return;
        }

        downDialog = new Dialog(context, R.style.dialog_download_styles);
        downDialog.setCanceledOnTouchOutside(false);
        downDialog.setContentView(R.layout.dialog_loadings);
        View view = downDialog.findViewById(R.id.loading_gif_view);
        view.setVisibility(View.VISIBLE);
        downDialogProgressTv = downDialog.findViewById(R.id.play_history_item_cache_pro);
        downDialogProgressTv.setText(getString(R.string.dialog_down_loading_str));
        downDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                downDialog = null;
                LogPrint.print_s("downLoad dialog onDismiss");
            }
        });
        downDialog.show();
    }

    /**
     * Clears the download flag even when no dialog is shown. cancel also fires the dismiss
     * listener, which sets downDialog to null.
     */
    private void hideDownLoadDialog() {
        setDownload(false);
        if (downDialog != null) {
            downDialog.cancel();
        }
    }
}
