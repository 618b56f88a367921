/*
 * Decodes compressed video frames with an Android MediaCodec that draws straight to a Surface. A
 * background PlayThread pulls frames from the shared VideoFrameBuffer and paces playback.
 * startCodec must run first: it stops any earlier codec, starts or reuses the play thread, then
 * configures and starts the new codec. Callers and the thread share the volatile running flag and
 * the codec field, and each decoded frame reports size changes and usage to the optional
 * AVFilterListener.
 */
package com.jalvivia.sdk.utlis;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.jalvivia.sdk.H264Frame;
import com.jalvivia.sdk.VideoBasic;
import com.jalvivia.sdk.framecache.VideoFrameBuffer;
import com.jalvivia.sdk.frame.VideoFrame;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.log.LogCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder {
    /**
     * The JVM builds INSTANCE once, on the first getInstance call, with no explicit locking; the
     * public constructor still allows separate instances.
     */
    private static class InstanceHolder{//静态持有类
        private static VideoDecoder INSTANCE = new VideoDecoder();
    }
    /**
     * The last decoded size sent to the listener starts at 0 and is not reset by startCodec, so
     * restarting at the same size sends no new notice.
     */
    private int width,height;
    private MediaCodec codec;//解码器
    MediaCodec.BufferInfo bufferInfo;
    private PlayThread playThread;
    private int timingMode;
    private long lastCallbackClock = 0;//上一次渲染时的时钟
    private long lastSleepClock = 0;//上一次sleep时的时钟
    private long lastFrameTimestamp = 0;//上一帧的时间戳，单位ms
    private long elapsedMillis = 0;//渲染完毕到这次sleep一共多长时间了
    private long frameInterval = 0;//两帧间隔
    private long sleepDelay = 0;//延时时长

    private long minDelay = 100;//缓冲帧很少时使用的固定延时
    /**
     * Milliseconds between frames when timingMode is not 0; the long cast truncates it, so 39.4
     * becomes 39.
     */
    private double targetInterval = 59.4;//目标播放间隔

    public static VideoDecoder getInstance(){
        return InstanceHolder.INSTANCE;
    }


    public VideoDecoder() {
    }
    AVFilterListener filterListener;

    public void startCodec(Surface surface, int videoWidth, int videoHeight, String decoderName){

        LogCodec.log("H265 ---------> init ");
        if(codec != null){
            stopCodec();
        }
        try {
            LogCodec.log("H265 ---------> createDecoderByType ");
            // decoderName is used as a MIME type, both here and in createVideoFormat below.
            codec = MediaCodec.createDecoderByType(decoderName);//创建解码器
            // An old PlayThread that is still leaving its loop is waited for, so a new one starts
            // in its place.
            PlayThread oldThread = playThread;
            // The join waits until run() ends and sets playThread to null, which lets the next
            // check create a fresh thread.
            if(oldThread != null && !running) {
                try {
                    oldThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if(playThread == null && !running) {
                running = true;
                playThread = new PlayThread();
                playThread.start();//开启渲染线程
            }else{
                running = true;
            }
            MediaFormat format = MediaFormat.createVideoFormat(decoderName, videoWidth, videoHeight);
            if(codec != null) {
                LogCodec.log("H265 ---------> configure ");
                // Configuring with the Surface makes releaseOutputBuffer(index, true) in
                // decodeFrame draw there; bufferInfo must exist before decodeFrame dequeues
                // output.
                codec.configure(format, surface, null, 0);//解码器配置
                bufferInfo = new MediaCodec.BufferInfo();
                codec.start();//启动解码器
            }

        } catch (IOException e) {
            e.printStackTrace();
            LogCodec.log(e);
        }
    }

    /**
     * Feeds one frame and renders whatever output is ready. Any exception is logged and swallowed,
     * so the play loop keeps running.
     */
    public void decodeFrame(VideoFrame videoFrame, int offset, int length){

        try{
            int mediaW, mediaH;

            // MediaCodec timeouts are in microseconds, so this waits at most 10 µs; if no input
            // slot is free, this frame is not queued.
            int inputIndex = codec.dequeueInputBuffer(10);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                inputBuffer.clear();
                inputBuffer.put(videoFrame.getBuff(), offset, length);
                codec.queueInputBuffer(inputIndex, 0, length, 0, 0);//将该ByteBuffer放入解码器inputBuffer队列中
            }
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10);//查询是否有解码完成的数据，index>=0时，表示数据有效，并且index为缓冲区索引
            // Drains every ready output buffer and renders each one; only the first poll waits,
            // later polls use timeout 0.
            while (outputIndex >= 0) {
                codec.releaseOutputBuffer(outputIndex, true);//进行渲染并释放缓冲区,true为需要渲染
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);//继续查询有没有渲染完成的
            }

            // The size is checked after every frame, and a change sends one notice. For example,
            // the first 1920x1080 frame after construction compares 0 with 1920, so code 101 is
            // sent.
            MediaFormat mediaFormat = codec.getOutputFormat();
            int newFormatWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            int newFormatHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);


            if(width != newFormatWidth || height != newFormatHeight) {
                mediaW = newFormatWidth;
                mediaH = newFormatHeight;
                LogCodec.log("H265 ---------> mediaW "+  mediaW);
                LogCodec.log("H265 ---------> mediaH "+  mediaH);
                width = mediaW;
                height = mediaH;
                if (filterListener != null) {
                    VideoBasic videoBasic = new VideoBasic();
                    videoBasic.setWidth(width);
                    videoBasic.setHeight(height);
                    filterListener.onCodecNotify(101, videoBasic);//通知解码后的视频宽高变化
                }
            }

            H264Frame usedFrame = new H264Frame();
            usedFrame.setFrameTimeStamp(videoFrame.getFrameTimeStamp());
            usedFrame.setFrameRate(videoFrame.getFrameRate());
            usedFrame.setFrameModel(videoFrame.getFrameModel());
            usedFrame.setSize(videoFrame.getBuff().length);
            if(filterListener != null)filterListener.onVideoFrameUsed(usedFrame);

        }catch (Exception e){
            LogCodec.log(e);
        }
    }

    public void setFilterListener(AVFilterListener filterListener) {
        this.filterListener = filterListener;
    }

    /**
     * 停止解码器并释放资源
     */
    public void stopCodec(){
        LogCodec.log("H265 ---------> stopCodec");
        // PlayThread reads this flag at the top of its loop, so it exits once the current decode
        // or sleep finishes.
        running = false;
        try {
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            codec = null;
        } catch (Exception e) {
            e.printStackTrace();
            codec = null;
        }

    }
    volatile boolean running = false;
    /**
     * 渲染线程，从缓冲队列取帧解码并控制播放节奏
     */
    public class PlayThread extends Thread{
        @Override
        public void run() {
            super.run();
            VideoFrame frame;
            LogCodec.log("VideoThread play--> 1_创建---------->" + getName());
            // Frames queued before the thread starts are discarded, so playback begins with new
            // data.
            VideoFrameBuffer.getInstance().clear();
            while (running) {
                int bufferSize = VideoFrameBuffer.getInstance().size();
                if (bufferSize > 0) {
                    frame = null;
                    try {
                        // If pop throws, frame stays null and nothing is decoded this round; if
                        // dropOldest throws, the popped frame is still decoded.
                        frame = VideoFrameBuffer.getInstance().pop();
                        VideoFrameBuffer.getInstance().dropOldest();
                    }catch (Exception e){
                        LogCodec.log(e);
                    }
                    // 帧类型为10的帧不解码
                    if (frame != null && frame.getFrameModel() != 10) {
                        // Timestamps are in milliseconds, so 1040 after 1000 gives 40. Model-10
                        // frames skip this step, so the next interval spans them.
                        frameInterval = frame.getFrameTimeStamp() - lastFrameTimestamp;//本次sleep时间为视频的播放间隔
                        decodeFrame(frame,0, frame.getBuff().length);

                        //研究延时可以缓解卡顿，降低延时
                        if (timingMode == 0) {
                            // This covers the previous frame's decode and sleep. On the first
                            // frame lastCallbackClock is 0, so elapsed equals the whole epoch
                            // time, the frameInterval > elapsed check fails, and no sleep happens.
                            elapsedMillis = System.currentTimeMillis() - lastCallbackClock;//渲染完毕到这次sleep一共多长时间了
                            lastCallbackClock = System.currentTimeMillis();//相对时间戳 ms

                            sleepDelay = frameInterval - elapsedMillis;
                            if (elapsedMillis < 0) {//时钟异常时重置时间基准
                                elapsedMillis = System.currentTimeMillis();
                                lastFrameTimestamp = frame.getFrameTimeStamp();
                            } else if (frameInterval < 500 && frameInterval > elapsedMillis) {//如果播放间隔比渲染耗时长，才进行延时，否则只渲染
                                // For example, with interval 40 and elapsed 15 the delay is 25.
                                // With 35 frames buffered it drops to 5; with 55 both cuts apply,
                                // giving -15 and no sleep; with 5 it becomes a fixed 100 ms.
                                if(bufferSize > 30){
                                    sleepDelay = sleepDelay - 20;
                                }
                                if (bufferSize > 50) {//缓冲帧过多时缩短延时
                                    sleepDelay -= 20;
                                } else if(bufferSize < 10){//缓冲区帧很少，但渲染速度太快的时候，降帧
                                    sleepDelay = minDelay;
                                }
                                try {
                                    if(sleepDelay > 0) {
                                        sleep(sleepDelay);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Measured from the end of the previous sleep, so it covers decode and
                            // loop work since then. The first time it is the whole epoch time,
                            // which makes the delay negative unless fewer than 10 frames are
                            // buffered.
                            elapsedMillis = System.currentTimeMillis() - lastSleepClock;//这次渲染时间距离上一次sleep到现在过了多长时间
                            if (elapsedMillis >= 0) {
                                try {
                                    if (bufferSize > 50) {
                                        // For example, with elapsed 20 this gives 59.4-20-20 =
                                        // 19.4, which truncates to 19 ms; with 10 to 50 frames
                                        // buffered it gives 39 ms.
                                        sleepDelay = (long) (targetInterval - elapsedMillis - 20);
                                    }else if(bufferSize < 10){//缓冲区帧很少，但渲染速度太快的时候，降帧
                                        sleepDelay = minDelay;
                                    } else {
                                        sleepDelay = (long) (targetInterval - elapsedMillis);
                                    }
                                    if(sleepDelay > 0) {
                                        sleep(sleepDelay);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Updated even when elapsed was negative, so a backward clock jump
                            // leaves only one frame unpaced.
                            lastSleepClock = System.currentTimeMillis();
                        }
                        lastFrameTimestamp = frame.getFrameTimeStamp();
                        H264Frame usedFrame = new H264Frame();
                        usedFrame.setFrameTimeStamp(frame.getFrameTimeStamp());
                        usedFrame.setFrameRate(frame.getFrameRate());
                        usedFrame.setFrameModel(frame.getFrameModel());
                        usedFrame.setSize(frame.getBuff().length);
                    }

                } else {//缓冲区内没数据，停一会
                    try {
                        // An empty buffer is polled every 50 ms. Interrupts here and in the pacing
                        // sleeps are only printed, so only running = false ends the loop.
                        sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Clearing the field lets startCodec's null check start a new thread after this one
            // exits.
            playThread = null;
            LogCodec.log("VideoThread 3_销毁---------->" + getName());
        }
    }
}
