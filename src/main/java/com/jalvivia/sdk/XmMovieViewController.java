/*
 * Facade over one MediaEngine per controller. Most instance methods forward to the engine created
 * when the controller is built, covering live video and audio input, MP4 recording, playback,
 * talkback and audio-processing switches. The static init stores the application context,
 * initializes MediaEngine with it and passes it on to CodecWrapper, whose init later hands it to
 * native getCodec. The deprecated snapshot methods return false and releaseVideo does nothing.
 */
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

public class XmMovieViewController {
    /**
     * Set only by init and shared by every controller.
     */
    private static Context appContext;
    /**
     * Each controller owns a separate engine created during construction.
     */
    MediaEngine engine = new MediaEngine();

    public XmMovieViewController() {
        LogCodec.log("XmMovieViewController-------------------->Create:" + this.engine.toString());
    }

    /**
     * Static synchronized, so concurrent calls from any controller run one at a time on the class
     * lock.
     */
    public static synchronized byte[] h264ToRGB(byte[] h264) {
        return MediaEngine.decodeToRgb(h264);
    }

    public static void init(Context context) {
        // With a null context, MediaEngine.init is skipped and CodecWrapper receives whatever an
        // earlier call stored, which is null on the first call.
        if (context != null) {
            // Keeping the application context rather than the caller's context avoids holding an
            // Activity in a static field.
            appContext = context.getApplicationContext();
            MediaEngine.init(appContext);
        }
        CodecWrapper.setContext(appContext);
    }

    /**
     * The InputMP4 methods feed the engine's record* methods, separate from the put* methods used
     * by the InputMedia methods.
     */
    public void InputMP4AAC(FrameAV frameA) {
        this.engine.recordAudioFrame(frameA);
    }

    public void InputMP4H264(H264Frame h264Frame) {
        this.engine.recordVideoFrame(h264Frame);
    }

    public void InputMediaAudio(FrameAV avFrame) {
        this.engine.putAudioFrame(avFrame);
    }

    public void InputMediaG711(byte[] g711Data) {
        this.engine.putG711Audio(g711Data);
    }

    public void InputMediaH264(H264Frame h264Frame) {
        this.engine.putVideoFrame(h264Frame);
    }

    @Deprecated
    public boolean SnapImageFile(String pFileName, int pType) {
        return false;
    }

    public void enableAudio(boolean play) {
        this.engine.setAudioPlaying(play);
    }

    public void enableMicDB(boolean pChecked) {
        this.engine.setDbEnabled(pChecked);
    }

    /**
     * Calls engine.prepare, not stopPlay.
     */
    public void forceClose() {
        this.engine.prepare();
    }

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
        // This deprecated overload calls initAudioRecord with no audio type or sample rate.
        this.engine.initAudioRecord();
    }

    public void initAudioRecordAndTrack(int pAudioType, int pSampleRate) {
        this.engine.initAudioRecordAndTrack(pAudioType, pSampleRate);
    }

    public void inputMP4Video(VideoFrame videoFrame) {
        this.engine.recordVideoFrame(videoFrame);
    }

    public void inputVideoFrame(VideoFrame videoFrame) {
        this.engine.putVideoFrame(videoFrame);
    }

    public boolean isAECAailable() {
        // Reports true whenever AEC is enabled, even if isAecAvailable would return false.
        if (this.engine.isAecEnabled()) {
            return true;
        }
        return this.engine.isAecAvailable();
    }

    public boolean isEnableAudio() {
        return this.engine.isAudioPlaying();
    }

    public boolean isNSAvailable() {
        // Also returns true when AEC is enabled, before the NS availability is consulted.
        if (this.engine.isAecEnabled()) {
            return true;
        }
        return this.engine.isNsAvailable();
    }

    public boolean isPlay() {
        return this.engine.isVideoPlaying();
    }

    public boolean isRecord() {
        return this.engine.isPackaging();
    }

    public boolean isTalkback() {
        return this.engine.isAudioRecording();
    }

    public void play() {
        this.engine.startPlay();
    }

    public void releaseAudio() {
        this.engine.releaseAudio();
    }

    @Deprecated
    public void releaseVideo() {
    }

    public void setAECM(boolean aecm) {
        // The aecm flag is forwarded as the engine's buffering switch.
        this.engine.setBufferingEnabled(aecm);
    }

    public void setAudioFrame(AudioFrame audioFrame) {
        this.engine.setAudioFormat(audioFrame);
    }

    public void setFilterListener(AVFilterListener listener) {
        MediaEngine engine = this.engine;
        if (engine != null) {
            engine.setFilterListener(listener);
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
        // Goes to inspectVideoFrame, a different engine path from the putVideoFrame used by
        // inputVideoFrame.
        this.engine.inspectVideoFrame(videoFrame);
    }

    public void setVideoPackagedListener(VideoPackagedListener packagedListener) {
        this.engine.setVideoPackagedListener(packagedListener);
    }

    public void snapImageRgb() {
        // Only raises the engine's last-frame flag and returns without producing an image itself.
        this.engine.setNeedLastFrame(true);
    }

    public void startRecordMP4File(String filePath, int frameRate) {
        // Sets recording parameters through setRecordParams; the startRecordToMP4 overloads
        // instead call startRecord with an explicit width and height.
        this.engine.setRecordParams(filePath, frameRate);
    }

    public void startRecordMP4File(String filePath, int frameRate, int rotate) {
        this.engine.setRecordParams(filePath, frameRate, rotate);
    }

    public void startRecordToMP4(String pFileName, int pVideoWidth, int pVideoHeight, int pFrameRate) {
        this.engine.startRecord(pFileName, pVideoWidth, pVideoHeight, pFrameRate);
    }

    public void startRecordToMP4(String pFileName, int pVideoWidth, int pVideoHeight, int pFrameRate, int pRotate) {
        this.engine.startRecord(pFileName, pVideoWidth, pVideoHeight, pFrameRate, pRotate);
    }

    public void stop() {
        this.engine.stopPlay();
    }

    /**
     * Always builds the file. The overload below builds it only when isCallBack is true.
     */
    public void stopRecordToMP4() {
        this.engine.stopRecord();
    }

    public void stopRecordToMP4(boolean isCallBack) {
        this.engine.stopRecord(isCallBack);
    }

    public void talkback(boolean check) {
        // Toggles the engine's recording state, which isTalkback reads back through
        // isAudioRecording.
        this.engine.setRecording(check);
    }
}
