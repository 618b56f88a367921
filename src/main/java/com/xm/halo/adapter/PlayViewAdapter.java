/*
 * Pages through ItemEventInfo entries, each page showing a thumbnail, the device name and playback
 * controls. One set of player fields (video view, seek bar, buttons, loading box) is bound by
 * initView to a single page at a time, and most control methods use those fields, so initView must
 * run on a page first. mCurrentPlayState (stop, playing, pause) decides what the buttons do. A
 * video plays from a cached "<eventId>.mp4" file. When that file is missing, the click goes to
 * OnPagerItemClickListener, so the host can fetch it and then call setLoadingViewVisible and
 * onVideoPlay. While playing, an RxJava ticker copies the player position to the seek bar every 40
 * ms. MediaPlayer callbacks set the duration, handle completion and handle errors.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.wang.avi.AVLoadingIndicatorView;
import com.xm.halo.R;
import com.xm.halo.activity.view.MyVideoView;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.ItemEventInfo;
import com.xm.halo.entity.bus.EventBusInfo;
import com.xm.halo.entity.bus.SignalResult;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.DateUtlis;
import com.xm.halo.utils.EventBusUtils;
import com.xm.halo.utils.FileUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.cache.GlideUrlUtils;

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
     * Progress text is this prefix with the percentage appended, e.g. "Loading...45%".
     */
    private static final String LOADING = "Loading...";

    private MyVideoView mVideoView;
    private TextView mTimeEndTv;
    private TextView mTimeStartTv;
    private TextView mFileNameTv;
    private TextView mFileTimeTv;
    private ImageView mPlayIv;
    private ImageView mBigPlayIv;
    private ImageView mScapeIv;
    private LinearLayout mTimeProLl;
    private SeekBar mProSeekBar;
    private OnPagerItemClickListener mListener;
    // 播放状态 0-停止  1-播放  2-暂停
    private static final int VIDEO_STOP = 0;
    private static final int VIDEO_PLAYING = 1;
    private static final int VIDEO_PAUSE = 2;
    // 加载框
    private ImageView mStaticIv;
    private LinearLayout mLoadingLl;
    private TextView mLoadingTv;
    private AVLoadingIndicatorView mLoadingGifView;
    /**
     * The constructor and refreshDataList copy the entries in, so later edits to the caller's list
     * do not show until refreshDataList is called again.
     */
    List<ItemEventInfo> list = new ArrayList<>();
    public PlayViewAdapter(List<ItemEventInfo> list){
        this.list.clear();
        this.list.addAll(list);
    }
    /**
     * Written by instantiateItem and by initView. A ViewPager also instantiates pages next to the
     * shown one, so only the value set by initView reliably names the bound page. onClick and the
     * seek handler use it to find the cached file.
     */
    private int mPosition;
    private int mStartTime;
    private int mChildCount = 0;
    private Context mContext;
    private Disposable mDisposable;
    private int mCurrentPlayState = VIDEO_STOP;
    private boolean isOnStop = false;
    private boolean isEnable = true;

    /**
     * 加载中加载进度
     * 0：默认值
     * 1~100：加载进度
     */
    public static final int LOADING_DEFAULT_VALUE = 0;

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        mPosition = position;
        View itemView = View.inflate(container.getContext(), R.layout.adapter_play_history_item, null);
        // The position is stored as the view's tag.
        itemView.setTag(position);
        ItemEventInfo historyPlayInfo = list.get(position);
        mContext = container.getContext();
        ImageView dImageView = itemView.findViewById(R.id.play_history_view_images);
        dImageView.setVisibility(View.VISIBLE);
        // The thumbnail is only requested when a URL exists; if loading fails, the fixed
        // device_home_thump drawable is shown.
        if (historyPlayInfo.getThumbUrl() != null)
            Glide.with(mContext).load(new GlideUrlUtils(historyPlayInfo.getThumbUrl())).error(R.drawable.device_home_thump).into(dImageView);
        LinearLayout linearLayout = itemView.findViewById(R.id.play_history_item_ll);
        ImageView dPlayIv = itemView.findViewById(R.id.play_history_item_play);
        TextView dNameTv = itemView.findViewById(R.id.play_history_item_name);
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(historyPlayInfo.getCameraSn());
        dNameTv.setText(deviceInfo != null ? deviceInfo.getName() : "");
        // An entry without a file name has nothing to play, so its time bar and play button are
        // hidden.
        if ((historyPlayInfo.getFileName() == null) || (historyPlayInfo.getFileName().isEmpty())) {
            linearLayout.setVisibility(View.GONE);
            dPlayIv.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            dPlayIv.setVisibility(View.VISIBLE);
        }
        // The inflated view itself is returned as the page key, which is what the identity check
        // in isViewFromObject expects.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Points the shared player fields at this page's views and resets the state to stopped. It
     * also attaches the video listeners and the seek bar handlers to this page's views.
     */
    public void initView(View convertView, int position) {
        mCurrentPlayState = VIDEO_STOP;
        mDisposable = null;
        ItemEventInfo historyPlayInfo = list.get(position);
        mPosition = position;
        mVideoView = convertView.findViewById(R.id.video_view);
        setVideoViewListener(mVideoView);
        mTimeEndTv = convertView.findViewById(R.id.play_history_item_total_time);
        mFileNameTv = convertView.findViewById(R.id.play_history_item_name);
        mFileTimeTv = convertView.findViewById(R.id.play_history_item_time);
        mTimeStartTv = convertView.findViewById(R.id.play_history_item_current_time);
        mTimeProLl = convertView.findViewById(R.id.play_history_item_ll);
        mPlayIv = convertView.findViewById(R.id.play_history_item_play);
        mPlayIv.setImageResource(R.drawable.play_history_play_icon);
        mStaticIv = convertView.findViewById(R.id.play_history_view_images);
        mProSeekBar = convertView.findViewById(R.id.play_history_item_seek);
        mLoadingLl = convertView.findViewById(R.id.play_history_item_connect_ll);
        mLoadingTv = convertView.findViewById(R.id.play_history_item_cache_pro);
        mLoadingGifView =  convertView.findViewById(R.id.loading_gif_view);
        mBigPlayIv = convertView.findViewById(R.id.play_history_item_re_play);
        mScapeIv = convertView.findViewById(R.id.play_history_item_scape);
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(historyPlayInfo.getCameraSn());
        mFileNameTv.setText(deviceInfo != null ? deviceInfo.getName() : "");
        if ((historyPlayInfo.getFileName() == null) || (historyPlayInfo.getFileName().isEmpty()))
            setViewVisible(false);
        else {
            setViewVisible(true);
            mTimeStartTv.setText("00:00");
            mTimeEndTv.setText("00:00");
        }
        if (deviceInfo != null) {
            // Format 1 gives a 12-hour clock with AM/PM, e.g. "2024-01-05 03:07:09 PM"; any other
            // value gives 24-hour time, e.g. "2024-01-05 15:07:09". Nothing is set when the device
            // is not in the database.
            if (deviceInfo.getTimeFormat() == 1) {
                mFileTimeTv.setText(DateUtlis.formatTimeString(historyPlayInfo.getStartTime(), "yyyy-MM-dd hh:mm:ss a"));
            } else {
                mFileTimeTv.setText(DateUtlis.formatTimeString(historyPlayInfo.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
            }
        }
        mProSeekBar.setProgress(0);
        mPlayIv.setOnClickListener(this);
        mBigPlayIv.setOnClickListener(this);
        // Returning true consumes the touch, so dragging is blocked while isSeekBarScroll is true,
        // which happens when setViewItemsEnable(false) has disabled the controls.
        mProSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!isSeekBarScroll) {
                    return false;
                }
                return true;
            }
        });
        mProSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListeners());
    }

    private boolean isSeekBarScroll;


    private class OnSeekBarChangeListeners implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // A drag by the user stops the ticker, so the ticker does not pull the thumb back
            // while it moves.
            if (fromUser) {
                closeDisposable(true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mVideoView != null) {
                // The ticker is restarted only if the drag stopped it.
                if (mDisposable == null) {
                    controlProgress();
                }
                ItemEventInfo historyPlayInfo = PlayViewAdapter.this.list.get(getPosition());
                File file = FileUtils.getCacheDirectory(mContext, "Video", historyPlayInfo.getEventId() + ".mp4");
                // When nothing is playing, the cached file is loaded and started first; the seek
                // then uses the dragged value in milliseconds, because the bar's maximum is the
                // duration.
                if (!mVideoView.isPlaying())
                    onVideoPlay(file.getPath());
                mVideoView.seekTo(seekBar.getProgress());
            }
        }
    }

    private void setDisplayView(boolean isPlay) {
        mStaticIv.setVisibility(isPlay ? View.GONE : View.VISIBLE);
    }

    public void refreshDataList(List<ItemEventInfo> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    private void setVideoViewListener(VideoView videoView) {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The duration is in milliseconds and becomes the seek bar's maximum, so progress
                // and player position share one unit.
                long totalTime = mediaPlayer.getDuration();
                LogPrint.print_s(mediaPlayer.getDuration()+ "");
                mTimeEndTv.setText(convertSecToTimeString(totalTime));
                mProSeekBar.setMax(mediaPlayer.getDuration());
                setViewItemsEnable(true);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completion counts as paused, so the next tap on play or replay calls
                // onVideoStart instead of reloading the file.
                mCurrentPlayState = VIDEO_PAUSE;
                closeDisposable(false);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener; the UI is reset to stopped.
                onVideoStop();
                return true;
            }
        });
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page after notifyDataSetChanged, so
        // refreshDataList redraws all pages.
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        mChildCount = getCount();
        super.notifyDataSetChanged();
    }

    private void initSensorPortrait(ImageView landscapeBackIv) {
        landscapeBackIv.setVisibility(View.GONE);
    }

    private void initSensorLandscape(ImageView landscapeBackIv) {
        landscapeBackIv.setVisibility(View.VISIBLE);
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Any running ticker is disposed first, so at most one ticker writes to the seek bar.
     */
    private void controlProgress() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            mDisposable = null;
        }
        // 立即开始,每隔40毫秒发射一个数字
        mDisposable = Observable.interval(0, 40, TimeUnit.MILLISECONDS)
                //在新的线程中订阅
                .subscribeOn(Schedulers.newThread())
                //在主线程中更新进度
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Updates stop once the position reaches the bar's maximum, so the bar
                        // stays at its last value at the end of the video.
                        if (mVideoView.getCurrentPosition() < mProSeekBar.getMax()) {
                            mStartTime = mVideoView.getCurrentPosition();
                            mProSeekBar.setProgress(mStartTime);
                            mTimeStartTv.setText(convertSecToTimeString(mStartTime));
                        }
                    }
                });
    }

    /**
     * 时间格式转换
     *
     * @param timeMs
     * @return
     */
    private String convertSecToTimeString(long timeMs) {
        // Hours are dropped: 125000 ms gives 125 s and "02:05", and 3725000 ms gives 3725 s, 62 %
        // 60 = 2 minutes and 5 seconds, also "02:05".
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Stops the ticker. false shows the play icon and the big replay button; true shows the
     * suspend icon and hides the big button. onVideoPause passes true but then sets the play icons
     * itself.
     */
    private void closeDisposable(boolean isPause) {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            mDisposable = null;
        }
        if (!isPause) {
            mPlayIv.setImageResource(R.drawable.play_history_play_icon);
            mBigPlayIv.setVisibility(View.VISIBLE);
        } else {
            mPlayIv.setImageResource(R.drawable.play_history_suspend_icon);
            mBigPlayIv.setVisibility(View.GONE);
        }
    }

    /**
     * 是否显示时间和进度部分View
     *
     * @param isVisible
     */
    private void setViewVisible(boolean isVisible) {
        if (isVisible) {
            mTimeProLl.setVisibility(View.VISIBLE);
            mTimeEndTv.setVisibility(View.VISIBLE);
            mTimeStartTv.setVisibility(View.VISIBLE);
            mPlayIv.setVisibility(View.VISIBLE);
            mBigPlayIv.setVisibility(View.VISIBLE);
            mProSeekBar.setVisibility(View.VISIBLE);
        } else {
            mTimeProLl.setVisibility(View.GONE);
            mTimeEndTv.setVisibility(View.GONE);
            mTimeStartTv.setVisibility(View.GONE);
            mPlayIv.setVisibility(View.GONE);
            mBigPlayIv.setVisibility(View.GONE);
            mProSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * 显示加载页面
     *
     * @param isVisible
     * @param downloadProgress 缓存进度
     */
    public void setLoadingViewVisible(boolean isVisible, int downloadProgress) {
        // Showing the loading box hides the big replay button; hiding the box does not bring the
        // button back.
        if (isVisible) {
            mBigPlayIv.setVisibility(View.GONE);
        }
        String text = LOADING;
        // A progress of 0 shows "Loading..."; 45 shows "Loading...45%".
        if (downloadProgress == LOADING_DEFAULT_VALUE) {
            text = LOADING;
        } else {
            text += downloadProgress + "%";
        }
        mLoadingTv.setText(text);
        mLoadingLl.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置点击监听
     *
     * @param listener
     */
    public void setOnPagerItemClickListener(OnPagerItemClickListener listener) {
        mListener = listener;
    }

    /**
     * 传入缓存地址播放
     *
     * @param path
     */
    public void onVideoPlay(String path) {
        LogPrint.print_s("onVideoPlay path = " + path);
        // Does nothing for an empty path or before initView has bound a video view. Otherwise it
        // hides the thumbnail, sets the path and starts playback; the prepared listener fills in
        // the duration later.
        if (!TextUtils.isEmpty(path) && mVideoView != null) {
            setDisplayView(true);
            mVideoView.setVideoPath(path);
            onVideoStart();
        }
    }

    /**
     * 播放视频
     */
    private void onVideoStart() {
        LogPrint.print_s("onVideoStart");
        if (mVideoView != null) {
            mCurrentPlayState = VIDEO_PLAYING;
            controlProgress();
            mPlayIv.setImageResource(R.drawable.play_history_suspend_icon);
            mBigPlayIv.setVisibility(View.GONE);
            mVideoView.start();
        }
    }

    /**
     * 暂停视频
     *
     * @param isInvisible 屏幕是否不可见
     */
    public void onVideoPause(boolean isInvisible) {
        // Pauses only when the screen is not visible and the state is not already pause; a stopped
        // player also ends in the pause state.
        if (isInvisible && mVideoView != null && mCurrentPlayState != VIDEO_PAUSE) {
            onVideoPause();
        }
    }

    private void onVideoPause() {
        LogPrint.print_s("onVideoPause");
        if (mVideoView != null) {
            mCurrentPlayState = VIDEO_PAUSE;
            closeDisposable(true);
            mPlayIv.setImageResource(R.drawable.play_history_play_icon);
            mBigPlayIv.setVisibility(View.VISIBLE);
            mVideoView.pause();
        }
    }

    /**
     * 停止播放
     */
    public void onVideoStop() {
        LogPrint.print_s("onVideoStop");
        if (mVideoView != null) {
            // Resets the state, thumbnail, icons, progress and start time before the player is
            // stopped.
            mCurrentPlayState = VIDEO_STOP;
            setDisplayView(false);
            closeDisposable(false);
            mProSeekBar.setProgress(0);
            mTimeStartTv.setText("00:00");
            // Releasing the player runs on the UI thread after the UI has already been reset to
            // stopped.
            mVideoView.stopPlayback();
            mVideoView.suspend();
        }
    }

    @Override
    public void onClick(View v) {
        // The cached file is "<eventId>.mp4" in the "Video" cache directory; an event id of 42
        // gives "42.mp4".
        ItemEventInfo historyPlayInfo = list.get(getPosition());
        File file = FileUtils.getCacheDirectory(mContext, "Video", historyPlayInfo.getEventId() + ".mp4");
        switch (v.getId()) {
            case R.id.play_history_item_play:
                LogPrint.print_s("onClick play_history_item_play = " + mCurrentPlayState);
                // The small button toggles: playing pauses, paused resumes, and stopped plays the
                // cached file or, when it is absent, asks the listener to fetch it.
                if (mCurrentPlayState == VIDEO_PLAYING) {
                    onVideoPause();
                } else if (mCurrentPlayState == VIDEO_PAUSE) {
                    onVideoStart();
                } else {
                    if ((list != null && list.size() != 0)) {
                        if (file.exists())
                            onVideoPlay(file.getPath());
                        else if (mListener != null) {
                            mListener.pagerItemClick(v);
                        }
                    }
                }
                break;
            case R.id.play_history_item_re_play:
                LogPrint.print_s("onClick play_history_item_re_play = " + mCurrentPlayState);
                // The big button resumes only from pause; in any other state it loads the cached
                // file again from the start, or asks the listener when the file is absent.
                if (mCurrentPlayState == VIDEO_PAUSE) {
                    onVideoStart();
                } else {
                    if (file.exists())
                        onVideoPlay(file.getPath());
                    else if (mListener != null) {
                        mListener.pagerItemClick(v);
                    }
                }
                break;
        }
    }

    /**
     * false disables the buttons and blocks seek bar touches through isSeekBarScroll; the prepared
     * listener calls this with true once the video is ready.
     */
    public void setViewItemsEnable(boolean isEnable) {
        LogPrint.print_s("isEnable = " + isEnable);
        this.isEnable = isEnable;
        mPlayIv.setEnabled(isEnable);
        mBigPlayIv.setEnabled(isEnable);
        isSeekBarScroll = !isEnable;
        mScapeIv.setEnabled(isEnable);
    }

    /**
     * Hides any loading box, then stops the player if it is playing or paused.
     */
    public void resetPlayState() {
        if (mLoadingLl.getVisibility() == View.VISIBLE) {
            setLoadingViewVisible(false, 0);
        }
        if (mVideoView != null && mCurrentPlayState != VIDEO_STOP) {
            LogPrint.print_s("resetPlayState");
            onVideoStop();
        }
    }

    public void onStart() {
        // Controls are re-enabled only after a previous onStop and only if they are currently
        // disabled.
        if (isOnStop) {
            if (!isEnable)
                setViewItemsEnable(true);
        }
    }

    public void onStop() {
        // Leaving the screen resets playback to stopped and marks that onStop has run, which
        // onStart checks.
        isOnStop = true;
        resetPlayState();
    }

    /**
     * Wraps the state as the command of a SignalResult inside a signal EventBusInfo and posts it
     * through EventBusUtils.
     */
    private void playInit(int state) {
        EventBusInfo eventBusInfo = new EventBusInfo();
        SignalResult<String> signalResult = new SignalResult<>();
        signalResult.setCmd(state);
        eventBusInfo.setSignal(true);
        eventBusInfo.setBody(signalResult);
        EventBusUtils.post(eventBusInfo);
    }

    /**
     * onClick calls the one-argument form, passing the tapped button, when the cached file does
     * not exist.
     */
    public interface OnPagerItemClickListener {
        void pagerItemClick(View view);
        void pagerItemClick(View view, ItemEventInfo eventInfo);
    }
}
