/*
 * Serves a ViewPager of recorded event clips, one page per ItemEventInfo. instantiateItem inflates
 * each page with its thumbnail, device name and control visibility, while initView binds one
 * shared set of view fields to a single page, so play, pause, seek and orientation calls act only
 * on the page bound last. Playback runs onVideoPlay, then onVideoStart, which starts a 40 ms
 * RxJava ticker (controlProgress) that copies the VideoView position into the portrait and
 * landscape seek bars and time labels; closeDisposable ends it on pause, completion, drag and
 * stop. mCurrentPlayState (stop, playing, pause) decides what each play-button tap does, and most
 * control methods dereference fields that only initView sets.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.wang.avi.AVLoadingIndicatorView;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.view.MyVideoView;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.ItemEventInfo;
import com.xm.adorcam.entity.bus.EventBusInfo;
import com.xm.adorcam.entity.bus.SignalResult;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.DateUtlis;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.UiUtils;
import com.xm.adorcam.utils.cache.GlideUrlUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlayViewAdapter extends PagerAdapter implements View.OnClickListener {
    /**
     * Text of the loading label; a nonzero progress is appended as a percentage.
     */
    private static final String LOADING = "Loading...";
    /**
     * Passing this progress to setLoadingViewVisible shows the bare loading text with no
     * percentage.
     */
    public static final int LOADING_DEFAULT_VALUE = 0;
    /**
     * Values held in mCurrentPlayState; onClick branches on them to choose between pause, resume
     * and a fresh play of the cached file.
     */
    private static final int VIDEO_STOP = 0;
    private static final int VIDEO_PLAYING = 1;
    private static final int VIDEO_PAUSE = 2;
    /**
     * Returned by both seek bars' touch listeners; true consumes every touch so the bars cannot be
     * dragged. setViewItemsEnable sets it to the inverse of the enable flag.
     */
    private boolean isSeekBarScroll;
    private SeekBar mProSeekBar;
    private TextView mTimeEndTv;
    private TextView mFileNameTv;
    private TextView mFileTimeTv;
    private TextView mLoadingTv;
    private RelativeLayout videoViewRL;
    private TextView mTimeStartTv;
    private ImageView mPlayIv;
    private ImageView mBigPlayIv;
    /**
     * Like the other view fields here, this points into whichever page initView bound last and is
     * replaced on each call.
     */
    private MyVideoView mVideoView;
    /**
     * Written by both instantiateItem and initView, so it holds whichever ran last; onClick and
     * the seek listener use it to pick the list entry whose cached clip they play.
     */
    private int mPosition;
    private int mStartTime;
    private int mChildCount;
    private LinearLayout mTimeProLl;
    private LinearLayout mLoadingLl;
    private ImageView mStaticIv;
    /**
     * Ticker subscription from controlProgress, or null when none runs; onStopTrackingTouch
     * restarts the ticker only when this is null.
     */
    private Disposable mDisposable;
    private Context mContext;
    private OnPagerItemClickListener mListener;

    private int mCurrentPlayState;
    /**
     * Set by onStop; onStart re-enables the controls only after this has become true.
     */
    private boolean isOnStop;

    /**
     * Mirrors the last value passed to setViewItemsEnable and starts enabled.
     */
    private boolean isEnable = true;
    private AVLoadingIndicatorView mLoadingGifView;
    private LinearLayout mScapeIv;

    // landscape
    private LinearLayout mLanSeekBarLL;
    private LinearLayout mSeeBarLL;
    private TextView mLanTimeStartTv;
    private TextView mLanTimeEndTv;
    private ImageView mLanPlayIv;
    private ImageButton lanBackIB;
    private SeekBar mLanProSeeBar;

    /**
     * Copies the caller's entries into the adapter's own list, so later changes to the caller's
     * list reach the pager only through refreshDataList.
     */
    public PlayViewAdapter(List<ItemEventInfo> list) {
        this.list = new ArrayList<>();
        this.list.clear();
        this.list.addAll(list);
    }

    /**
     * 初始化界面
     *
     * @param view     缓存的view
     * @param position 位置
     */
    public void initView(View view, final int position) {
        // Each binding starts as stopped with no ticker reference, so the first play tap goes
        // through the cached-file check in onClick; list.get below throws if position is out of
        // range.
        mCurrentPlayState = VIDEO_STOP;
        mDisposable = null;
        ItemEventInfo entityInfo = list.get(position);
        mPosition = position;
        mVideoView = view.findViewById(R.id.video_view);
        videoViewRL = view.findViewById(R.id.video_view_rl);
        lanBackIB = view.findViewById(R.id.live_view_image_land_back);
        // The landscape back button forwards its click to the listener's one-argument callback.
        lanBackIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.pagerItemClick(v);
                }
            }
        });
        // Safe to register before the label and seek bar fields below are found, because the
        // prepared and completion callbacks only fire after a path is set and playback begins.
        setVideoViewListener(mVideoView);
        //视频总时长
        mTimeEndTv = view.findViewById(R.id.play_history_item_total_time);
        mLanTimeEndTv = view.findViewById(R.id.lan_play_history_item_total_time);
        //视频名字
        mFileNameTv = view.findViewById(R.id.play_history_item_name);
        //视频录制的时间
        mFileTimeTv = view.findViewById(R.id.play_history_item_time);
        //当前播放时间
        mTimeStartTv = view.findViewById(R.id.play_history_item_current_time);
        mLanTimeStartTv = view.findViewById(R.id.lan_play_history_item_current_time);
        //视频进度条
        mTimeProLl = view.findViewById(R.id.play_history_item_ll);
        //播放
        mPlayIv = view.findViewById(R.id.play_history_item_play);
        //横屏播放
        mLanPlayIv = view.findViewById(R.id.lan_play_history_item_play);
        mPlayIv.setImageResource(R.drawable.play_history_play_icon);
        mLanPlayIv.setImageResource(R.drawable.play_history_play_icon);
        //静态图片
        mStaticIv = view.findViewById(R.id.play_history_view_images);
        //进度条
        mProSeekBar = view.findViewById(R.id.play_history_item_seek);
        mLanProSeeBar = view.findViewById(R.id.lan_play_history_item_seek);
        //加载
        mLoadingLl = view.findViewById(R.id.play_history_item_connect_ll);
        mLanSeekBarLL = view.findViewById(R.id.lan_seek_bar_ll);
        mSeeBarLL = view.findViewById(R.id.seek_bar_ll);
        mLoadingTv = view.findViewById(R.id.play_history_item_cache_pro);
        mLoadingGifView = view.findViewById(R.id.loading_gif_view);
        //再次播放
        mBigPlayIv = view.findViewById(R.id.play_history_item_re_play);
        mScapeIv = view.findViewById(R.id.play_history_item_scape);

        // The device is looked up by camera serial; with no match the name is empty and the
        // recording-time label is left as it was.
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(entityInfo.getCameraSn());
        mFileNameTv.setText(deviceInfo != null ? deviceInfo.getName() : "");
        // An event with no file name has no clip to play, so every playback control is hidden;
        // otherwise the controls show with both time labels reset.
        if (entityInfo.getFileName() == null || entityInfo.getFileName().isEmpty()) {
            setViewVisible(false);
        } else {
            setViewVisible(true);
            mTimeStartTv.setText("00:00");
            mLanTimeStartTv.setText("00:00");
            mTimeEndTv.setText("00:00");
            mLanTimeEndTv.setText("00:00");
        }
        if (deviceInfo != null) {
            int timeFormat = deviceInfo.getTimeFormat();
            // timeFormat 1 selects a 12-hour clock with AM/PM; any other value gives 24-hour time.
            if (timeFormat == 1) {
                mFileTimeTv.setText(DateUtlis.formatTimeString(entityInfo.getStartTime(), "yyyy-MM-dd hh:mm:ss a"));
            } else {
                mFileTimeTv.setText(DateUtlis.formatTimeString(entityInfo.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
            }
        }
        mProSeekBar.setProgress(0);
        mLanProSeeBar.setProgress(0);
        mPlayIv.setOnClickListener(this);
        mLanPlayIv.setOnClickListener(this);
        mBigPlayIv.setOnClickListener(this);
        // Returning true consumes the touch, so while controls are disabled the seek bar ignores
        // drags.
        mProSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return isSeekBarScroll;
            }
        });
        mLanProSeeBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return isSeekBarScroll;
            }
        });
        //绑定拖动progressbar时mediaplayer也跟着变化
        mProSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListeners());

        // The landscape bar gets its own listener instance with the same behaviour; both bars seek
        // the same VideoView.
        mLanProSeeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListeners());

        // The orientation toggle button forwards its click to the listener.
        mScapeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.pagerItemClick(v);
                }
            }
        });
    }

    /**
     * Switches between the VideoView and the static thumbnail; exactly one of the two is visible.
     */
    private void setDisplayView(boolean display) {
        mVideoView.setVisibility(display ? View.VISIBLE : View.GONE);
        mStaticIv.setVisibility(!display ? View.VISIBLE : View.GONE);
    }

    /**
     * Backing data for the pager; replaced in place by refreshDataList.
     */
    List<ItemEventInfo> list = new ArrayList<>();

    /**
     * Because getItemPosition returns POSITION_NONE, the notify call makes the pager rebuild every
     * page from the new contents.
     */
    public void refreshDataList(List<ItemEventInfo> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * 初始化VideoViewListener
     *
     * @param videoView PlayVideoView
     */
    private void setVideoViewListener(VideoView videoView) {
        // The duration in milliseconds becomes the seek bar maximum, so progress values, the
        // ticker and seekTo all share millisecond units; a 95000 ms clip shows "01:35". Controls
        // are re-enabled once the clip is ready.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                long time = mp.getDuration();
                AppLog.log(mp.getDuration() + "");
                mTimeEndTv.setText(convertSecToTimeString(time));
                mLanTimeEndTv.setText(convertSecToTimeString(time));
                // 设置进度条最大值为视频总时长的毫秒数
                mProSeekBar.setMax(mp.getDuration());
                mLanProSeeBar.setMax(mp.getDuration());
                setViewItemsEnable(true);
            }
        });

        // Completion is recorded as paused rather than stopped, so the next tap resumes through
        // onVideoStart without reloading the path; closeDisposable(false) shows the play icon and
        // the big replay button.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mCurrentPlayState = VIDEO_PAUSE;
                closeDisposable(false);
            }
        });

        // On error, playback stops fully and the thumbnail returns. Returning true marks the error
        // handled, so neither the VideoView's own error dialog nor the completion callback runs.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onVideoStop();
                return true;
            }
        });
    }

    public int getPosition() {
        return mPosition;
    }

    @Override
    public int getCount() {
        // A null list counts as an empty pager.
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its root view, as returned by instantiateItem.
        return view == object;
    }

    /**
     * Builds only the static part of a page (thumbnail, device name, control visibility) and does
     * not bind the shared playback fields; initView does that for the page to be played. The
     * position tag lets callers find a page's view, and mContext set here is later used for the
     * cache path and dp conversion.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        mPosition = position;
        View view = View.inflate(container.getContext(), R.layout.adapter_play_history_item, null);
        view.setTag(position);
        ItemEventInfo entityInfo = list.get(position);
        mContext = container.getContext();
        ImageView thumb = view.findViewById(R.id.play_history_view_images);
        thumb.setVisibility(View.VISIBLE);
        // A null thumbnail URL leaves the image empty; a failed load shows the default device
        // image.
        if (entityInfo.getThumbUrl() != null) {
            Glide.with(mContext)
                    .load(new GlideUrlUtils(entityInfo.getThumbUrl()))
                    .error(R.drawable.device_home_thump)
                    .into(thumb);
        }
        LinearLayout lin = view.findViewById(R.id.play_history_item_ll);
        ImageView imgView = view.findViewById(R.id.play_history_item_play);
        TextView devName = view.findViewById(R.id.play_history_item_name);
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(entityInfo.getCameraSn());
        devName.setText(deviceInfo != null ? deviceInfo.getName() : "");
        // Same rule as initView: with no file name the progress row and play button are hidden.
        if (entityInfo.getFileName() == null || entityInfo.getFileName().isEmpty()) {
            lin.setVisibility(View.GONE);
            imgView.setVisibility(View.GONE);
        } else {
            lin.setVisibility(View.VISIBLE);
            imgView.setVisibility(View.VISIBLE);
        }
        container.addView(view);
        return view;
    }


    /**
     * 控制播放进度
     */
    private void controlProgress() {
        // Any earlier ticker is disposed first, so only one subscription updates the views.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            mDisposable = null;
        }
        // Emits at once and then every 1000 / 25 = 40 ms, about 25 updates a second; ticks are
        // produced on a new thread but observed on the main thread because they touch views.
        mDisposable = Observable.interval(0, 1000 / 25, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Updates stop once the position reaches the maximum set in onPrepared, so
                        // the bar never passes the duration.
                        if (mVideoView.getCurrentPosition() < mProSeekBar.getMax()) {
                            mStartTime = mVideoView.getCurrentPosition();
                            mProSeekBar.setProgress(mStartTime);
                            mLanProSeeBar.setProgress(mStartTime);
                            mTimeStartTv.setText(convertSecToTimeString(mStartTime));
                            mLanTimeStartTv.setText(convertSecToTimeString(mStartTime));
                        }
                    }
                });
    }

    /**
     * 把毫秒转换成分秒形式
     *
     * @param timeMils 毫秒
     * @return mm:ss
     */
    private String convertSecToTimeString(long timeMils) {
        // For example 3725000 ms gives 3725 s, minutes (3725 / 60) % 60 = 2 and seconds 5, so
        // "02:05"; whole hours are dropped by the modulo.
        long totalSeconds = timeMils / 1000;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * 销毁定时器
     *
     * @param isPause true 显示暂停图标，false 显示播放图标
     */
    private void closeDisposable(boolean isPause) {
        // After stopping the ticker, the flag only chooses the icons: true shows the suspend icon
        // and hides the big button, false shows the play icon and the big button.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            mDisposable = null;
        }
        if (isPause) {
            mPlayIv.setImageResource(R.drawable.play_history_suspend_icon);
            mLanPlayIv.setImageResource(R.drawable.play_history_suspend_icon);
            mBigPlayIv.setVisibility(View.GONE);
        } else {
            mPlayIv.setImageResource(R.drawable.play_history_play_icon);
            mLanPlayIv.setImageResource(R.drawable.play_history_play_icon);
            mBigPlayIv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the time labels, play buttons and seek bars of both orientations together.
     */
    private void setViewVisible(boolean isVisible) {
        if (isVisible) {
            mTimeProLl.setVisibility(View.VISIBLE);
            mTimeEndTv.setVisibility(View.VISIBLE);
            mLanTimeEndTv.setVisibility(View.VISIBLE);
            mTimeStartTv.setVisibility(View.VISIBLE);
            mLanTimeStartTv.setVisibility(View.VISIBLE);
            mPlayIv.setVisibility(View.VISIBLE);
            mLanPlayIv.setVisibility(View.VISIBLE);
            mBigPlayIv.setVisibility(View.VISIBLE);
            mProSeekBar.setVisibility(View.VISIBLE);
            mLanProSeeBar.setVisibility(View.VISIBLE);
        } else {
            mTimeProLl.setVisibility(View.GONE);
            mTimeEndTv.setVisibility(View.GONE);
            mLanTimeEndTv.setVisibility(View.GONE);
            mTimeStartTv.setVisibility(View.GONE);
            mLanTimeStartTv.setVisibility(View.GONE);
            mPlayIv.setVisibility(View.GONE);
            mLanPlayIv.setVisibility(View.GONE);
            mBigPlayIv.setVisibility(View.GONE);
            mProSeekBar.setVisibility(View.GONE);
            mLanProSeeBar.setVisibility(View.GONE);
        }
    }

    /**
     * Showing the overlay hides the big play button, but hiding it does not bring the button back;
     * a progress of 42 reads "Loading...42%".
     */
    public void setLoadingViewVisible(boolean isVisible, int progress) {
        if (isVisible) {
            mBigPlayIv.setVisibility(View.GONE);
        }
        if (progress == LOADING_DEFAULT_VALUE) {
            mLoadingTv.setText(LOADING);
        } else {
            mLoadingTv.setText(LOADING + progress + "%");
        }
        mLoadingLl.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setOnPagerItemClickListener(OnPagerItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Click callbacks for the host; within this class only the one-argument form is invoked.
     */
    public interface OnPagerItemClickListener {
        void pagerItemClick(View view, ItemEventInfo eventInfo);

        void pagerItemClick(View view);
    }

    /**
     * 设置视频路径并开始播放
     *
     * @param path 视频路径
     */
    public void onVideoPlay(String path) {
        AppLog.log("onVideoPlay path = " + path);
        // Returns early on an empty path or before any page is bound; the duration arrives later
        // through onPrepared.
        if (TextUtils.isEmpty(path) || mVideoView == null) {
            return;
        }
        setDisplayView(true);
        mVideoView.setVideoPath(path);
        onVideoStart();
    }

    /**
     * 开始播放视频、 手动播放
     */
    private void onVideoStart() {
        AppLog.log("onVideoStart");
        if (mVideoView != null) {
            // The state is set before the ticker starts, and the ticker reads the VideoView
            // position from its first tick.
            mCurrentPlayState = VIDEO_PLAYING;
            controlProgress();
            mPlayIv.setImageResource(R.drawable.play_history_suspend_icon);
            mLanPlayIv.setImageResource(R.drawable.play_history_suspend_icon);
            mBigPlayIv.setVisibility(View.GONE);
            mVideoView.start();
        }
    }

    /**
     * 暂停视频播放、 手动暂停
     *
     * @param isPlay true 时才执行暂停，false 直接返回不执行任何操作
     */
    public void onVideoPause(boolean isPlay) {
        // Only pauses when asked to and not already paused.
        if (isPlay && mVideoView != null && mCurrentPlayState != VIDEO_PAUSE) {
            onVideoPause();
        }
    }

    /**
     * 暂停视频播放、 手动暂停
     */
    private void onVideoPause() {
        AppLog.log("onVideoPause");
        if (mVideoView != null) {
            mCurrentPlayState = VIDEO_PAUSE;
            // closeDisposable(true) stops the ticker and briefly sets suspend icons; the next
            // three lines replace them, so the final state is the play icon with the big button
            // visible.
            closeDisposable(true);
            mPlayIv.setImageResource(R.drawable.play_history_play_icon);
            mLanPlayIv.setImageResource(R.drawable.play_history_play_icon);
            mBigPlayIv.setVisibility(View.VISIBLE);
            mVideoView.pause();
        }
    }


    /**
     * 停止视频播放
     */
    public void onVideoStop() {
        AppLog.log("onVideoStop");
        if (mVideoView != null) {
            // Returns the page to the thumbnail with zero progress and "00:00", and marks it
            // stopped so the next tap reloads the cached file.
            mCurrentPlayState = VIDEO_STOP;
            setDisplayView(false);
            closeDisposable(false);
            mProSeekBar.setProgress(0);
            mLanProSeeBar.setProgress(0);
            mTimeStartTv.setText("00:00");
            mLanTimeStartTv.setText("00:00");
            // The UI is reset first, then stopPlayback and suspend run on the same thread.
            mVideoView.stopPlayback();
            mVideoView.suspend();
        }
    }

    @Override
    public void onClick(View v) {
        // The entry at mPosition determines the cached clip path, a file named after the event id
        // with ".mp4" in the "Video" cache directory.
        ItemEventInfo info = list.get(getPosition());
        File file = FileUtils.getCacheDirectory(mContext, "Video", info.getEventId() + ".mp4");
        switch (v.getId()) {
            case R.id.play_history_item_play:
                //手动播放 手动暂停
                AppLog.log("onClick play_history_item_play = " + mCurrentPlayState);
                // Playing pauses and paused resumes; when stopped, the cached file is played if it
                // exists, and otherwise the click goes to the listener.
                if (mCurrentPlayState == VIDEO_PLAYING) {
                    onVideoPause();
                } else if (mCurrentPlayState == VIDEO_PAUSE) {
                    onVideoStart();
                } else {
                    if (list != null && list.size() != 0) {
                        if (file.exists()) {
                            onVideoPlay(file.getPath());
                        } else {
                            if (mListener != null) {
                                mListener.pagerItemClick(v);
                            }
                        }
                    }
                }
                break;
            case R.id.play_history_item_re_play:
                //再次播放
                AppLog.log("onClick play_history_item_re_play = " + mCurrentPlayState);
                // Paused resumes; any other state replays the cached file from the start, or hands
                // the click to the listener if the file is absent.
                if (mCurrentPlayState == VIDEO_PAUSE) {
                    onVideoStart();
                } else {
                    if (file.exists()) {
                        onVideoPlay(file.getPath());
                    } else {
                        if (mListener != null) {
                            mListener.pagerItemClick(v);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Disabling blocks the three play buttons and the orientation button, and makes the seek bars'
     * touch listeners swallow gestures; onPrepared re-enables everything.
     */
    public void setViewItemsEnable(boolean isEnable) {
        AppLog.log("isEnable = " + isEnable);
        this.isEnable = isEnable;
        mPlayIv.setEnabled(isEnable);
        mLanPlayIv.setEnabled(isEnable);
        mBigPlayIv.setEnabled(isEnable);
        isSeekBarScroll = !isEnable;
        mScapeIv.setEnabled(isEnable);
    }

    public void resetPlayState() {
        // Hides a visible loading overlay, then stops playback only if it is not already stopped,
        // which avoids repeating stopPlayback.
        if (mLoadingLl.getVisibility() == View.VISIBLE) {
            setLoadingViewVisible(false, LOADING_DEFAULT_VALUE);
        }
        if (mVideoView != null && mCurrentPlayState != VIDEO_STOP) {
            AppLog.log("resetPlayState");
            onVideoStop();
        }
    }

    public void onStart() {
        // Re-enables controls only after an onStop has happened and only if they are currently
        // disabled.
        if (isOnStop) {
            if (!isEnable) {
                setViewItemsEnable(true);
            }
        }
    }

    public void onStop() {
        // Marks that the host has stopped, then tears down any loading overlay and playback.
        isOnStop = true;
        resetPlayState();
    }

    private void playInit(int signal) {
        EventBusInfo busInfo = new EventBusInfo();
        SignalResult result = new SignalResult();
        result.setCmd(signal);
        busInfo.setSignal(true);
        busInfo.setBody(result);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Shared by both seek bars; pauses the ticker while the user drags and seeks when the thumb is
     * released.
     */
    private class OnSeekBarChangeListeners implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags stop the ticker, so it does not move the thumb back during a drag;
            // the ticker's own setProgress calls arrive with fromUser false and are ignored.
            if (fromUser) {
                closeDisposable(true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the ticker restarts if it was stopped. If nothing is playing, the cached
            // clip is loaded and started again, and seekTo then jumps to the thumb position in
            // milliseconds.
            if (mVideoView != null) {
                if (mDisposable == null) {
                    controlProgress();
                }
                ItemEventInfo info = list.get(getPosition());
                File file = FileUtils.getCacheDirectory(mContext, "Video", info.getEventId() + ".mp4");
                if (!mVideoView.isPlaying()) {
                    onVideoPlay(file.getPath());
                }
                // 跳转到进度条所在位置
                mVideoView.seekTo(seekBar.getProgress());
            }
        }
    }

    /**
     * Portrait uses the full screen width and a 220 dp height. One LayoutParams object is shared
     * by the thumbnail, the VideoView and its container, so all three get the same size; the
     * landscape controls and back button are hidden.
     */
    public void initSensorPortrait(DisplayMetrics dm, int statusBarHeight) {
        mFileNameTv.setVisibility(View.VISIBLE);
        int vw = dm.widthPixels;
        int vh = dm.heightPixels;
        // 重绘Layout
        RelativeLayout.LayoutParams layoutParamsV = (RelativeLayout.LayoutParams) mStaticIv.getLayoutParams();
        layoutParamsV.width = vw;
        layoutParamsV.height = UiUtils.dp2px(mContext, 220.0f);
        mStaticIv.setLayoutParams(layoutParamsV);
        mStaticIv.setScaleType(ImageView.ScaleType.CENTER_CROP);

        mVideoView.setLayoutParams(layoutParamsV);
        videoViewRL.setLayoutParams(layoutParamsV);
        mLanSeekBarLL.setVisibility(View.GONE);
        mSeeBarLL.setVisibility(View.VISIBLE);
        lanBackIB.setVisibility(View.GONE);
    }

    /**
     * Landscape height is the screen height plus the status bar, and width keeps a 1920:1080
     * ratio; for example 1000 + 80 = 1080 px high gives 1080 * 1920 / 1080 = 1920 px wide.
     */
    public void initSensorLandscape(DisplayMetrics dm, int statusBarHeight) {
        mFileNameTv.setVisibility(View.GONE);
        int vw = dm.widthPixels;
        int vh = dm.heightPixels + statusBarHeight;

        // 重绘Layout
        RelativeLayout.LayoutParams layoutParamsV = (RelativeLayout.LayoutParams) mStaticIv.getLayoutParams();
        layoutParamsV.width = vh * 1920 / 1080;
        layoutParamsV.height = vh;
        mStaticIv.setLayoutParams(layoutParamsV);
        mStaticIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mVideoView.setLayoutParams(layoutParamsV);
        videoViewRL.setLayoutParams(layoutParamsV);
        mLanSeekBarLL.setVisibility(View.VISIBLE);
        mSeeBarLL.setVisibility(View.GONE);
        lanBackIB.setVisibility(View.VISIBLE);
    }

    @Override
    public void notifyDataSetChanged() {
        // Records the item count before the default notification runs.
        mChildCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every existing page is reported as gone, so on each notifyDataSetChanged the pager
        // destroys all pages and rebuilds them from the current list.
        return POSITION_NONE;
    }

}
