package com.jalvivia.sdk;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;

import com.jalvivia.media.sdk.CodecWrapper;
import com.jalvivia.sdk.frame.FrameAV;
import com.jalvivia.sdk.frame.VideoFrame;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;
import com.jalvivia.sdk.log.LogCodec;
import com.jalvivia.sdk.utlis.MediaEngine;

/**
 * Thin facade over a MediaEngine. Each controller owns its own engine, created together with the
 * object.
 */
public class XmMovieViewController {
    private static Context appContext;
    MediaEngine engine = new MediaEngine();

    public XmMovieViewController() {
        LogCodec.log("XmMovieViewController-------------------->Create:" + this.engine.toString());
    }

    /**
     * Static and synchronized on the class, so conversions through this method run one at a time
     * across all controllers.
     */
    public static synchronized byte[] h264ToRGB(byte[] h264) {
        return MediaEngine.decodeH264ToRgb(h264);
    }

    /**
     * Call this before creating codec wrappers. With a null context, MediaEngine.init is skipped,
     * and the previously stored context, possibly null, is still handed to CodecWrapper.
     */
    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
            MediaEngine.init(appContext);
        }
        CodecWrapper.setContext(appContext);
    }

    public void InputMP4AAC(FrameAV frameA) {
        this.engine.pushAudioFrame(frameA);
    }

    public void InputMP4H264(H264Frame h264Frame) {
        this.engine.pushH264Frame(h264Frame);
    }

    public void InputMediaAudio(FrameAV avFrame) {
        this.engine.onFrameAv(avFrame);
    }

    public void InputMediaG711(byte[] g711Data) {
        this.engine.pushPlayback(g711Data);
    }

    public void InputMediaH264(H264Frame h264Frame) {
        this.engine.onH264Frame(h264Frame);
    }

    /**
     * Kept only for compatibility. It always returns false and writes nothing.
     */
    @Deprecated
    public boolean SnapImageFile(String pFileName, int pType) {
        return false;
    }

    public void enableAudio(boolean play) {
        this.engine.setRecording(play);
    }

    public void enableMicDB(boolean pChecked) {
        this.engine.setVolumeEnabled(pChecked);
    }

    public void forceClose() {
        this.engine.reset();
    }

    /**
     * Kept only for compatibility. It always returns false and produces nothing.
     */
    @Deprecated
    public boolean getBitmap(String pFileName, int pType) {
        return false;
    }

    public String getVersion() {
        return MediaEngine.getVersion();
    }

    public int[] getVideoResolution() {
        return this.engine.getVideoSize();
    }

    public MediaEngine getJalvivia() {
        return this.engine;
    }

    @Deprecated
    public void initAudioRecordAndTrack() {
        this.engine.initRecorder();
    }

    public void initAudioRecordAndTrack(int pRecordSampleRate, int pPlaybackSampleRate) {
        this.engine.initAudioRecordAndTrack(pRecordSampleRate, pPlaybackSampleRate);
    }

    public void inputMP4Video(VideoFrame videoFrame) {
        this.engine.sendVideo(videoFrame);
    }

    public void inputVideoFrame(VideoFrame videoFrame) {
        this.engine.onVideoFrame(videoFrame);
    }

    /**
     * Returns true whenever AEC is already enabled, without asking whether an echo canceller is
     * available.
     */
    public boolean isAECAailable() {
        if (this.engine.isAecEnabled()) {
            return true;
        }
        return this.engine.isEchoCancelerAvailable();
    }

    public boolean isEnableAudio() {
        return this.engine.isPlaying();
    }

    /**
     * Uses the same shortcut as isAECAailable: an enabled AEC makes this true whatever the noise
     * suppressor availability.
     */
    public boolean isNSAvailable() {
        if (this.engine.isAecEnabled()) {
            return true;
        }
        return this.engine.isNoiseSuppressorAvailable();
    }

    public boolean isPlay() {
        return this.engine.isVideoRunning();
    }

    public boolean isRecord() {
        return this.engine.isSending();
    }

    /**
     * Talkback maps to the engine's recording flag. isRecord instead reports the sending state
     * used for MP4 output.
     */
    public boolean isTalkback() {
        return this.engine.isRecording();
    }

    public void play() {
        this.engine.startVideo();
    }

    public void releaseAudio() {
        this.engine.releaseAudio();
    }

    /**
     * Deprecated and does nothing.
     */
    @Deprecated
    public void releaseVideo() {
    }

    public void setAECM(boolean aecm) {
        this.engine.setDelayEnabled(aecm);
    }

    public void setAudioFrame(AudioFrame audioFrame) {
        this.engine.onAudioFrame(audioFrame);
    }

    public void setFilterListener(AVFilterListener listener) {
        MediaEngine engine = this.engine;
        if (engine != null) {
            engine.setAvListener(listener);
        }
    }

    public void setRotate(int rotate) {
        this.engine.setRotate(rotate);
    }

    public void setSurfaceView(SurfaceView pSurfaceView) {
        this.engine.setSurfaceView(pSurfaceView);
    }

    public void setTextureView(TextureView textureView, String type) {
        this.engine.setTextureView(textureView, type);
    }

    public void setVideoFrame(VideoFrame videoFrame) {
        this.engine.onVideoType(videoFrame);
    }

    public void setVideoPackagedListener(VideoPackagedListener packagedListener) {
        this.engine.setPackagedListener(packagedListener);
    }

    /**
     * Only sets the engine's need-last-frame flag. Nothing is returned from this call.
     */
    public void snapImageRgb() {
        this.engine.setNeedLastFrame(true);
    }

    public void startRecordMP4File(String filePath, int width) {
        this.engine.setStreamInfo(filePath, width);
    }

    public void startRecordMP4File(String filePath, int width, int rotate) {
        this.engine.setStreamInfoEx(filePath, width, rotate);
    }

    public void startRecordToMP4(String pFileName, int pVideoWidth, int pVideoHeight, int pFrameRate) {
        this.engine.startStream(pFileName, pVideoWidth, pVideoHeight, pFrameRate);
    }

    public void startRecordToMP4(String pFileName, int pVideoWidth, int pVideoHeight, int pFrameRate, int pBitRate) {
        this.engine.startStreamEx(pFileName, pVideoWidth, pVideoHeight, pFrameRate, pBitRate);
    }

    public void stop() {
        this.engine.stopVideo();
    }

    /**
     * Calls resetSending. The overload below goes through stopSending and passes isCallBack.
     */
    public void stopRecordToMP4() {
        this.engine.resetSending();
    }

    public void stopRecordToMP4(boolean isCallBack) {
        this.engine.stopSending(isCallBack);
    }

    public void talkback(boolean check) {
        this.engine.setRecordingState(check);
    }
}
