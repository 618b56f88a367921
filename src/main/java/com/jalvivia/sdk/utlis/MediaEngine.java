/*
 * Coordinates live audio and video playback, microphone capture and MP4 recording for one stream.
 * Incoming video frames go to a static queue that VideoPlaybackThread drains, decodes through the
 * H265 codec wrapper and paces. Incoming AAC audio is decoded by AacDecoder into playbackQueue;
 * G.711 bytes collect in inputBuffer and AudioPcmThread decodes them into that same queue.
 * AudioPlaybackThread writes the queued PCM to an AudioTrack, optionally through the Apm render
 * stream, while AudioRecordThread captures microphone PCM, runs the Apm capture stream and hands
 * encoded frames to the filter listener. Recording starts Mp4Packager at the first key frame and
 * feeds it video plus audio, where the audio is either AAC frames or decoded G.711 PCM that
 * AudioRtcThread re-encodes. Each worker thread is stopped by clearing its boolean run flag rather
 * than by interruption.
 */
package com.jalvivia.sdk.utlis;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.jalvivia.media.sdk.Apm;
import com.jalvivia.media.sdk.CodecWrapper;
import com.jalvivia.media.sdk.G711Codec;
import com.jalvivia.media.sdk.H265CodecWrapper;
import com.jalvivia.sdk.AudioFrame;
import com.jalvivia.sdk.H264Frame;
import com.jalvivia.sdk.VideoBasic;
import com.jalvivia.sdk.frame.FrameAV;
import com.jalvivia.sdk.frame.VideoFrame;
import com.jalvivia.sdk.framecache.VideoFrameBuffer;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;
import com.jalvivia.sdk.log.LogCodec;
import com.jalvivia.sdk.packaging.Mp4Packager;
import com.valvilin.display.MyBitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One instance owns the codec, AudioTrack, AudioRecord and Apm, but the frame queues below are
 * static, so every instance shares them.
 */
public class MediaEngine {
    private static Context appContext;
    /**
     * Holds decoded 16-bit PCM chunks, filled by the AAC decoder callback and by AudioPcmThread
     * and drained in order by AudioPlaybackThread.
     */
    static SyncList<byte[]> playbackQueue = new SyncList<>();
    static SyncList<FrameAV> pcmQueue = new SyncList<>();
    /**
     * Filled by putVideoFrame only while videoRunning is set; VideoPlaybackThread clears it when
     * it starts, so frames queued before that are dropped.
     */
    static SyncList<H264Frame> videoQueue = new SyncList<>();
    static SyncList<H264Frame> rtcAudioQueue = new SyncList<>();
    static SyncList<FrameAV> rtcFrameQueue = new SyncList<>();
    public byte[] recordBuffer;
    AudioRecordThread recordThread;
    AudioPlaybackThread playbackThread;
    AudioPcmThread pcmThread;
    private AudioTrack audioTrack;
    boolean pcmRunning;
    boolean playing;
    boolean videoRunning;
    boolean rtcRunning;
    /**
     * Last decoded picture size; when the decoder reports a different size, the listener gets
     * notification 101 with the new values.
     */
    int videoWidth;
    int videoHeight;
    boolean dbEnabled;
    boolean packagerStarted;
    private int frameRate;
    AVFilterListener filterListener;
    /**
     * Counts audio chunks handed to the packager; AudioRtcThread resets it to zero each time it
     * starts.
     */
    int frameCount;
    AacEncoder aacEncoder;
    private TextureView textureView;
    private Surface surface;
    private SurfaceHolder surfaceHolder;
    private SurfaceHolder.Callback surfaceCallback;
    /**
     * One-shot request for a copy of the next decoded picture, served and cleared by
     * deliverLastFrame.
     */
    private boolean needLastFrame;
    private int surfaceWidth;
    private int surfaceHeight;
    private Apm apm;
    VideoPlaybackThread videoThread;
    AudioRtcThread rtcThread;
    private int recordFrameRate;
    private int recordRotation;
    private String recordPath;
    public AudioRecord audioRecord;
    private AcousticEchoCanceler echoCanceler;
    private int channels = 1;
    private int sampleRate = 8000;
    private int frameMs = 10;
    private int bufferDivisor = 100;
    private int subFrames = 10;
    /**
     * Number of slices each block is passed to Apm in, at offset i * size / processStreams; with 1
     * the whole block is processed once at offset 0.
     */
    private int processStreams = 1;
    /**
     * Samples per Apm block, recomputed as channels * sampleRate / bufferDivisor, which is 10 ms
     * of mono audio: 8000 Hz gives 80 samples (160 bytes) and 16000 Hz gives 160.
     */
    private int blockSize = 80;
    /**
     * Cleared when Apm setup throws; it gates every use of Apm in the capture, playback and PCM
     * threads.
     */
    private boolean aecEnabled = true;
    /**
     * Playback goes through playbackRing and the Apm render stream only when both this and
     * aecEnabled are set.
     */
    private boolean bufferingEnabled = false;
    boolean packaging;
    /**
     * Pacing state for VideoPlaybackThread; frameIntervalMs is the minimum gap between decoded
     * frames when the stream's frame rate is known.
     */
    private long lastTimestamp;
    private long lastSendTime;
    private long baseTimestamp;
    private long elapsedMs;
    private long frameDelta;
    private long sleepTime;
    private double frameIntervalMs;
    /**
     * Decoded G.711 PCM waiting to be re-encoded for the MP4 file while rtcRunning is set.
     */
    RingBuffer rtcAudioBuffer;
    /**
     * Raw G.711 bytes from putAudioFrame and putG711Audio, consumed by AudioPcmThread in 320-byte
     * reads.
     */
    RingBuffer inputBuffer;
    /**
     * Regroups captured microphone PCM into 640-byte chunks for the G.711 encode path.
     */
    RingBuffer recordRing;
    private int audioType;
    AacDecoder aacDecoder;
    /**
     * Regroups far-end PCM into Apm-sized blocks before it is played.
     */
    RingBuffer playbackRing;
    private H265CodecWrapper decoder;
    RecordAudioEncoder recordEncoder;

    /**
     * Starts at 8000 Hz with a 59.4 ms frame interval and a decoder that has no output surface, so
     * onRecordData and getVideoSize have a codec before any view is bound; because aecEnabled
     * starts true, Apm is set up for 8 kHz right away.
     */
    public MediaEngine() {
        new SyncList<>();
        packaging = false;
        lastTimestamp = 0L;
        lastSendTime = 0L;
        baseTimestamp = 0L;
        elapsedMs = 0L;
        frameDelta = 0L;
        sleepTime = 0L;
        frameIntervalMs = 59.4;
        rtcAudioBuffer = new RingBuffer();
        inputBuffer = new RingBuffer(16000);
        recordRing = new RingBuffer(16000);
        audioType = 0;
        aacDecoder = AacDecoder.getInstance();
        playbackRing = new RingBuffer();
        sampleRate = 8000;
        // Because a decoder exists from here on, createDecoder does nothing until
        // VideoPlaybackThread releases it and sets the field to null.
        decoder = new H265CodecWrapper(null);
        if (recordEncoder == null) {
            recordEncoder = new RecordAudioEncoder();
        }
        if (aecEnabled) {
            releaseApm();
            initApm(sampleRate);
        }
    }

    /**
     * Converts the codec's current picture to int colours and passes it to filterListener. With
     * last=true, as at video thread exit, it fires whether or not a frame was requested; otherwise
     * it fires only when needLastFrame is set. Either way the flag is cleared, so one request
     * gives one callback, and a missing picture or failed conversion is reported as null with size
     * 0x0. With no listener it returns early and the request stays pending.
     */
    private void deliverLastFrame(int width, int height, boolean last) {
        CodecWrapper codec = this.decoder;
        if (codec == null) {
            return;
        }
        if (last) {
            if (filterListener == null) {
                return;
            }
            needLastFrame = false;
            byte[] frame = codec.getFrame();
            if (frame == null) {
                filterListener.onLastFrameRgbData(null, 0, 0, true);
                return;
            }
            int[] colors = MyBitmapFactory.convertByteToColor(frame);
            if (colors == null) {
                filterListener.onLastFrameRgbData(null, 0, 0, true);
                return;
            }
            filterListener.onLastFrameRgbData(colors, width, height, true);
        } else if (needLastFrame) {
            if (filterListener == null) {
                return;
            }
            needLastFrame = false;
            byte[] frame = codec.getFrame();
            if (frame == null) {
                filterListener.onLastFrameRgbData(null, 0, 0, false);
                return;
            }
            int[] colors = MyBitmapFactory.convertByteToColor(frame);
            if (colors == null) {
                filterListener.onLastFrameRgbData(null, 0, 0, false);
                return;
            }
            filterListener.onLastFrameRgbData(colors, width, height, false);
        }
    }

    /**
     * Any exception, interruption included, is swallowed, so interrupting the calling thread does
     * not end its loop.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Static, so the context and the packager setting are shared by every instance.
     */
    public static void init(Context context) {
        MediaEngine.appContext = context;
        Mp4Packager.setContext(context);
    }

    /**
     * Wraps the texture in a new Surface and starts the VideoDecoder singleton on it with the last
     * known surface size; a null texture does nothing, and the availability listener retries
     * later.
     */
    private void createSurface(SurfaceTexture texture, String key) {
        if (texture != null) {
            surface = new Surface(texture);
            VideoDecoder.getInstance().startCodec(surface, surfaceWidth, surfaceHeight, key);
        }
    }

    /**
     * The callback only updates the size and surface fields on each change; the holder's surface
     * reaches the decoder once, at bind time.
     */
    private void bindSurfaceView(SurfaceView view) {
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                LogCodec.log("H265 ---------> surfaceChanged");
                surfaceWidth = width;
                surfaceHeight = height;
                LogCodec.log("H265 ---------> holderWidth :" + surfaceWidth);
                LogCodec.log("H265 ---------> holderHeight :" + surfaceHeight);
                surface = surfaceHolder.getSurface();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        };
        surfaceHolder = view.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
        if (decoder != null) {
            surface = surfaceHolder.getSurface();
            decoder.setSurface(surface);
        }
    }

    /**
     * Tries to start at once from the current SurfaceTexture, whose size may still be 0x0 if no
     * callback has run yet, then recreates the Surface each time a texture becomes available.
     */
    private void bindTextureView(TextureView view, final String key) {
        createSurface(textureView.getSurfaceTexture(), key);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                LogCodec.log("TextureView H265 ---------> onSurfaceTextureAvailable");
                surfaceWidth = width;
                surfaceHeight = height;
                // The previous Surface is released before a new one replaces it, so repeated
                // availability callbacks do not keep old Surfaces alive.
                if (surface != null) {
                    surface.release();
                }
                createSurface(texture, key);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                LogCodec.log("TextureView H265 ---------> onSurfaceTextureDestroyed");
                if (surface != null) {
                    surface.release();
                }
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                LogCodec.log("TextureView H265 ---------> onSurfaceTextureSizeChanged");
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    private void log(String message) {
        LogCodec.log(message);
    }

    /**
     * Synchronized on the class, so concurrent calls run one at a time. Each call builds a new
     * codec, submits the same data twice, reads the frame and converts it using the size the codec
     * reports. It returns null when no frame comes out, and the codec is released on both paths.
     */
    public static synchronized byte[] decodeToRgb(byte[] data) {
        H265CodecWrapper codec = new H265CodecWrapper(null);
        codec.h264ToRGB(data, data.length);
        codec.h264ToRGB(data, data.length);
        byte[] frame = codec.getFrame();
        if (frame != null) {
            byte[] rgb = MyBitmapFactory.createRGB(frame, codec.getVideoSize()[0], codec.getVideoSize()[1]);
            codec.release();
            return rgb;
        }
        codec.release();
        return null;
    }

    public static String getVersion() {
        return "v1.2.1-20201202";
    }

    /**
     * While packaging, frames before the first key frame (model 1) are dropped; that frame starts
     * Mp4Packager with the stored path, rate and rotation and is its first sample. The frame-rate
     * sync runs even when not packaging, and since recordFrameRate is not updated here, a stream
     * at 25 with a record rate of 15 calls setFrameRate on every frame.
     */
    private void packageVideo(H264Frame frame) {
        if (packaging) {
            // packaging starts at the first key frame
            if (frame.getFrameModel() == 1 && !packagerStarted) {
                packagerStarted = true;
                Mp4Packager.getInstance().startPackaging(recordPath, recordFrameRate, recordRotation);
                Mp4Packager.getInstance().writeVideo(frame.getH264());
            } else if (packagerStarted) {
                Mp4Packager.getInstance().writeVideo(frame.getH264());
            }
        }
        if (frame.getFrameRate() != recordFrameRate) {
            Mp4Packager.getInstance().setFrameRate(frame.getFrameRate());
        }
    }

    /**
     * Only type-1 (AAC) frames are written, and only after the packager has started, so no audio
     * precedes the first video key frame.
     */
    private void packageAudio(FrameAV av) {
        if (packagerStarted && av.getFrameType() == 1) {
            writeRecordAudio(av.getFrameData());
        }
    }

    /**
     * Shared by the AAC path and AudioRtcThread; a null result, meaning the encoder produced
     * nothing, is skipped and not counted.
     */
    private void writeRecordAudio(byte[] data) {
        if (data != null) {
            frameCount++;
            Mp4Packager.getInstance().writeAudio(data);
        }
    }

    /**
     * Same key-frame and frame-rate rules as the H264Frame overload, applied to VideoFrame
     * buffers.
     */
    private void packageVideo(VideoFrame frame) {
        if (packaging) {
            if (frame.getFrameModel() == 1 && !packagerStarted) {
                packagerStarted = true;
                Mp4Packager.getInstance().startPackaging(recordPath, recordFrameRate, recordRotation);
                Mp4Packager.getInstance().writeVideo(frame.getBuff());
            } else if (packagerStarted) {
                Mp4Packager.getInstance().writeVideo(frame.getBuff());
            }
        }
        if (frame.getFrameRate() != recordFrameRate) {
            Mp4Packager.getInstance().setFrameRate(frame.getFrameRate());
        }
    }

    /**
     * Builds a mono 16-bit streaming track at the current sampleRate with the minimum buffer. When
     * an AudioRecord exists, the track joins its audio session id. It also keeps the AAC decoder's
     * sample rate in step with the track.
     */
    private void createAudioTrack() {
        int rate = this.sampleRate;
        int minBufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (audioRecord == null) {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        } else {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM, audioRecord.getAudioSessionId());
        }
        aacDecoder.setSampleRate(this.sampleRate);
    }

    /**
     * Does nothing while a decoder exists; otherwise it binds the new codec to the SurfaceView
     * holder's surface when one is bound, or decodes with no output surface.
     */
    private void createDecoder() {
        if (decoder == null) {
            H265CodecWrapper codec;
            if (surfaceHolder != null) {
                LogCodec.log("play-->mHolder!=null");
                codec = new H265CodecWrapper(surfaceHolder.getSurface());
            } else {
                LogCodec.log("play-->mHolder==null");
                codec = new H265CodecWrapper(null);
            }
            decoder = codec;
        }
    }

    /**
     * Clears stale PCM, sets playing and starts a fresh AudioPlaybackThread. Reassigning
     * playbackThread makes any older playback thread fail its identity check and exit. An existing
     * track that is not initialized is recreated first.
     */
    private void startAudioTrack() {
        playbackQueue.clear();
        playing = true;
        AudioTrack track = audioTrack;
        AudioPlaybackThread thread;
        if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.play();
            playbackThread = null;
            thread = new AudioPlaybackThread();
            playbackThread = thread;
            thread.start();
        } else {
            AudioTrack current = audioTrack;
            if (current == null || current.getState() != 3) {
                createAudioTrack();
                AudioTrack created = audioTrack;
                if (created != null && created.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.play();
                }
                playbackThread = null;
                thread = new AudioPlaybackThread();
                playbackThread = thread;
                thread.start();
            }
        }
        LogCodec.log("startAudioTrack----->" + playing);
        // The callback is registered again on each start and drops decoded chunks once playing is
        // cleared.
        aacDecoder.setCallback(new AacDecoder.DecodeCallback() {
            @Override
            public void onDecoded(byte[] data, int offset, int length) {
                if (data != null && playing) {
                    playbackQueue.add(data);
                }
            }
        });
    }

    /**
     * Clearing playing ends the playback loop and makes the AAC callback drop output; the track is
     * stopped but not released, so startAudioTrack can play it again.
     */
    private void stopAudioTrack() {
        playing = false;
        AudioTrack track = audioTrack;
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
        }
    }

    public void prepare() {
    }

    /**
     * blockSize is computed from the sampleRate field, while the wideband choice uses the
     * argument; every caller here passes that same field. It returns early when an initialised Apm
     * exists. Otherwise it builds a chain of high-pass filter, AECM in speakerphone mode, high
     * noise suppression, and fixed-digital AGC with a 5 dBFS target, 30 dB gain and limiter. Any
     * exception clears aecEnabled, so every thread then bypasses Apm.
     */
    public void initApm(int sampleRate) {
        boolean wideband = sampleRate == 16000;
        blockSize = channels * this.sampleRate / bufferDivisor;
        try {
            Apm current = this.apm;
            if (current != null && current.getInit()) {
                return;
            }
            this.apm = new Apm(false, false, false, false, false, false, false, wideband);
            this.apm.HighPassFilter(true);
            this.apm.AECMSetSuppressionLevel(Apm.AecmMode.Speakerphone);
            this.apm.AECM(true);
            this.apm.NS(true);
            this.apm.NSSetLevel(Apm.NsLevel.High);
            this.apm.AGCSetAnalogLevelLimits(30, 255);
            this.apm.AGCStreamAnalogLevel();
            this.apm.AGCSetMode(Apm.AgcMode.FixedDigital);
            this.apm.AGCSetTargetLevelDbfs(5);
            this.apm.AGCSetcompressionGainDb(30);
            this.apm.AGCEnableLimiter(true);
            this.apm.AGC(true);
        } catch (Exception e) {
            aecEnabled = false;
        }
    }

    /**
     * Stores the codec type and rate and resizes blockSize (16000 Hz gives 160 samples). The
     * AudioRecord uses the voice-communication source with four times the minimum buffer, and
     * recordBuffer holds one minimum-size read for the path without Apm. The platform echo
     * canceller is attached when available; a failure there is only printed.
     */
    public void initAudioRecordAndTrack(int audioType, int sampleRate) {
        this.audioType = audioType;
        this.sampleRate = sampleRate;
        blockSize = channels * sampleRate / bufferDivisor;
        LogCodec.log("initAudioRecordAndTrack---->" + sampleRate);
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        LogCodec.log("init size=" + minBufferSize);
        recordBuffer = new byte[minBufferSize];
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 4);
        try {
            if (isAecAvailable()) {
                AcousticEchoCanceler canceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (canceler != null) {
                    echoCanceler = canceler;
                    canceler.setEnabled(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frame type 3 maps to audioType 1 (AAC) and any other type to 0 (G.711); when aecEnabled is
     * set, Apm is rebuilt for the new rate.
     */
    public void setAudioFormat(AudioFrame frame) {
        sampleRate = frame.getSampRate();
        audioType = frame.getFrameType() == 3 ? 1 : 0;
        if (aecEnabled) {
            releaseApm();
            initApm(sampleRate);
        }
    }

    /**
     * The interval is recomputed only when the rate changes, with integer division first: 15 fps
     * gives 1000/15 = 66, times 0.7 = 46.2 ms, and 25 fps gives 28.0 ms. A rate of 0 keeps the old
     * interval and switches the video thread to timestamp pacing. Frames are queued only while
     * videoRunning is set but are always offered to the packager.
     */
    public void putVideoFrame(H264Frame frame) {
        if (frame.getFrameRate() != frameRate) {
            frameRate = frame.getFrameRate();
            if (frame.getFrameRate() != 0) {
                frameIntervalMs = 1000 / frameRate * 0.7;
            }
        }
        if (videoRunning) {
            videoQueue.add(frame);
        }
        packageVideo(frame);
    }

    /**
     * While pcmRunning is set, type-1 frames are AAC-decoded, but only during playback; every
     * other type is appended to inputBuffer. audioType follows the frame type, and AudioPcmThread
     * decodes buffered bytes only while it is 0. Recording sees every frame.
     */
    public void putAudioFrame(FrameAV av) {
        if (pcmRunning) {
            audioType = av.getFrameType();
            if (av.getFrameType() == 1) {
                if (playing) {
                    aacDecoder.decode(av.getFrameData(), 0, av.getFrameData().length);
                }
            } else {
                inputBuffer.write(av.getFrameData());
            }
        }
        packageAudio(av);
    }

    /**
     * These frames go to the VideoFrameBuffer singleton, not videoQueue, so VideoPlaybackThread
     * never decodes them; packaging follows the same rules.
     */
    public void putVideoFrame(VideoFrame frame) {
        VideoFrameBuffer.getInstance().push(frame);
        packageVideo(frame);
    }

    /**
     * One listener is shared with Mp4Packager and the VideoDecoder singleton.
     */
    public void setFilterListener(AVFilterListener filterListener) {
        this.filterListener = filterListener;
        Mp4Packager.getInstance().setFilterListener(filterListener);
        VideoDecoder.getInstance().setFilterListener(filterListener);
    }

    public void setVideoPackagedListener(VideoPackagedListener listener) {
        Mp4Packager.getInstance().setPackagedListener(listener);
    }

    /**
     * These values are read when the packager starts at the next key frame; this overload keeps
     * the previously set rotation.
     */
    public void setRecordParams(String recordPath, int recordFrameRate) {
        this.recordPath = recordPath;
        this.recordFrameRate = recordFrameRate;
    }

    public void setRecordParams(String recordPath, int recordFrameRate, int recordRotation) {
        this.recordPath = recordPath;
        this.recordFrameRate = recordFrameRate;
        this.recordRotation = recordRotation;
    }

    /**
     * Ensures AudioPcmThread runs, because it is what fills rtcAudioBuffer. A new AudioRtcThread
     * starts only when neither packaging nor rtcRunning is set; otherwise the arguments are
     * ignored and the current recording continues. Setting packaging makes the put methods start
     * the packager at the next key frame.
     */
    public void startRecord(String recordPath, int width, int height, int recordFrameRate) {
        if (pcmThread == null && !pcmRunning) {
            pcmRunning = true;
            pcmQueue.clear();
            pcmThread = new AudioPcmThread();
            pcmThread.start();
        } else {
            pcmRunning = true;
        }
        if (!packaging && !rtcRunning) {
            rtcFrameQueue.clear();
            this.recordPath = recordPath;
            this.recordFrameRate = recordFrameRate;
            packaging = true;
            rtcRunning = true;
            rtcAudioQueue.clear();
            rtcThread = new AudioRtcThread();
            rtcThread.start();
        }
    }

    public void startRecord(String recordPath, int width, int height, int recordFrameRate, int recordRotation) {
        // Rotation is stored even when a recording is already running and the rest of the
        // arguments are ignored.
        this.recordRotation = recordRotation;
        if (pcmThread == null && !pcmRunning) {
            pcmRunning = true;
            pcmQueue.clear();
            pcmThread = new AudioPcmThread();
            pcmThread.start();
        } else {
            pcmRunning = true;
        }
        if (!packaging && !rtcRunning) {
            rtcFrameQueue.clear();
            this.recordPath = recordPath;
            this.recordFrameRate = recordFrameRate;
            packaging = true;
            rtcRunning = true;
            rtcAudioQueue.clear();
            rtcThread = new AudioRtcThread();
            rtcThread.start();
        }
    }

    public void setAudioPlaying(boolean enable) {
        if (enable) {
            startAudioTrack();
        } else {
            stopAudioTrack();
        }
    }

    /**
     * Forces audioType to 0 so AudioPcmThread decodes these bytes as G.711.
     */
    public void putG711Audio(byte[] data) {
        if (pcmRunning) {
            audioType = 0;
            inputBuffer.write(data);
        }
    }

    /**
     * Wraps one captured PCM chunk, with loudness added when dbEnabled is set. audioType 1 encodes
     * with the AacEncoder created in startAudioRecord and marks frameType 3; otherwise the codec's
     * encodePCM is used and frameType is 1, the same mapping setAudioFormat reads. With no decoder
     * it returns before encoding, even on the AAC path, and a null encode result produces no
     * callback.
     */
    public void onRecordData(byte[] data, int offset) {
        AudioFrame frame = new AudioFrame();
        if (dbEnabled) {
            frame.AudioDB = calculateDb(data, data.length);
        }
        H265CodecWrapper codec = this.decoder;
        if (codec == null) {
            return;
        }
        byte[] encoded;
        if (audioType == 1) {
            encoded = aacEncoder.encode(data);
            frame.frameType = 3;
        } else {
            encoded = codec.encodePCM(data, data.length);
            frame.frameType = 1;
        }
        if (encoded != null) {
            frame.AudioBuff = encoded;
            AVFilterListener listener = this.filterListener;
            if (listener != null) {
                listener.onAudioRecordData(frame);
            }
        }
    }

    /** Loudness of 16-bit little-endian PCM in dB. */
    public int calculateDb(byte[] data, int length) {
        // Sums squared samples over length/2 shorts, divides by the byte length, adds one and
        // takes 10 * log10. Example: samples 100 and -100 with length 4 give 20000 / 4 = 5000, and
        // log10(5001) * 10 ≈ 36.99, returned as 36. Silence returns 0 and an odd trailing byte is
        // ignored.
        int count = length / 2;
        short[] samples = new short[count];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        long sum = 0;
        for (int i = 0; i < count; i++) {
            short sample = samples[i];
            // Each square is at most 32768 * 32768 = 1073741824, which fits in an int before it is
            // added to the long sum.
            sum += sample * sample;
        }
        if (sum == 0) {
            return 0;
        }
        return (int) (Math.log10(sum / length + 1) * 10.0);
    }

    /**
     * Forwarded to the current decoder only; with no decoder at that moment the call has no
     * effect.
     */
    public void setRotate(int rotate) {
        CodecWrapper codec = this.decoder;
        if (codec != null) {
            codec.setRotate(rotate);
        }
    }

    /**
     * After binding, the holder's surface is also set as the codec surface; a null view is only
     * logged.
     */
    public void setSurfaceView(SurfaceView view) {
        if (view != null) {
            bindSurfaceView(view);
            H265CodecWrapper codec = this.decoder;
            if (codec != null) {
                SurfaceHolder holder = this.surfaceHolder;
                if (holder != null) {
                    codec.setCodecSurface(holder.getSurface());
                }
            }
        } else {
            LogCodec.log("mSurfaceView----->null");
        }
    }

    /**
     * A null view keeps the previously stored TextureView and rebinds it with the new key.
     */
    public void setTextureView(TextureView textureView, String key) {
        if (textureView != null) {
            this.textureView = textureView;
        }
        bindTextureView(this.textureView, key);
    }

    /**
     * Direct recording path that turns packaging on by itself, with the same rule of starting at
     * the first key frame.
     */
    public void recordVideoFrame(H264Frame frame) {
        if (!packaging) {
            packaging = true;
        }
        if (frame.getFrameModel() == 1 && !packagerStarted) {
            packagerStarted = true;
            Mp4Packager.getInstance().startPackaging(recordPath, recordFrameRate, recordRotation);
            Mp4Packager.getInstance().writeVideo(frame.getH264());
        } else if (packagerStarted) {
            Mp4Packager.getInstance().writeVideo(frame.getH264());
        }
        if (frame.getFrameRate() != recordFrameRate) {
            Mp4Packager.getInstance().setFrameRate(frame.getFrameRate());
        }
    }

    /**
     * Unlike packageAudio, this does not wait for the packager to start before writing AAC frames.
     */
    public void recordAudioFrame(FrameAV av) {
        if (av.getFrameType() == 1) {
            writeRecordAudio(av.getFrameData());
        }
    }

    public void inspectVideoFrame(VideoFrame frame) {
        frame.getFrameType();
    }

    public void setDbEnabled(boolean dbEnabled) {
        this.dbEnabled = dbEnabled;
    }

    public boolean isAecEnabled() {
        return aecEnabled;
    }

    public void recordVideoFrame(VideoFrame frame) {
        if (!packaging) {
            packaging = true;
        }
        if (frame.getFrameModel() == 1 && !packagerStarted) {
            packagerStarted = true;
            Mp4Packager.getInstance().startPackaging(recordPath, recordFrameRate, recordRotation);
            Mp4Packager.getInstance().writeVideo(frame.getBuff());
        } else if (packagerStarted) {
            Mp4Packager.getInstance().writeVideo(frame.getBuff());
        }
        if (frame.getFrameRate() != recordFrameRate) {
            Mp4Packager.getInstance().setFrameRate(frame.getFrameRate());
        }
    }

    public void setBufferingEnabled(boolean bufferingEnabled) {
        this.bufferingEnabled = bufferingEnabled;
    }

    public void setNeedLastFrame(boolean needLastFrame) {
        this.needLastFrame = needLastFrame;
    }

    /**
     * Returns {0, 0} when no decoder exists.
     */
    public int[] getVideoSize() {
        H265CodecWrapper codec = this.decoder;
        if (codec != null) {
            return codec.getVideoSize();
        }
        return new int[2];
    }

    /**
     * Runs at the start of every AudioRecordThread. It releases the old canceller and record
     * first, so each capture session gets a new AudioRecord and a canceller bound to that record's
     * session id.
     */
    public void initAudioRecord() {
        int rate = this.sampleRate;
        blockSize = channels * rate / bufferDivisor;
        int minBufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recordBuffer = new byte[minBufferSize];
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 4);
        try {
            if (isAecAvailable()) {
                AcousticEchoCanceler canceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (canceler != null) {
                    echoCanceler = canceler;
                    canceler.setEnabled(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing packagerStarted makes the next recording wait for a new key frame. pcmRunning stays
     * set while video plays because AudioPcmThread also feeds playback. Clearing rtcRunning ends
     * AudioRtcThread, and the packager is stopped with the save flag.
     */
    public void stopRecord(boolean save) {
        packagerStarted = false;
        if (!videoRunning) {
            pcmRunning = false;
        }
        rtcRunning = false;
        Mp4Packager.getInstance().stopPackaging(save);
        packaging = false;
    }

    public void setRecording(boolean enable) {
        if (enable) {
            startAudioRecord();
        } else {
            stopAudioRecord();
        }
    }

    public boolean isAecAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    public boolean isAudioPlaying() {
        return playing;
    }

    public boolean isNsAvailable() {
        return NoiseSuppressor.isAvailable();
    }

    public boolean isVideoPlaying() {
        return videoRunning;
    }

    public boolean isPackaging() {
        return packaging;
    }

    public boolean isAudioRecording() {
        AudioRecord record = this.audioRecord;
        return record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /**
     * If a video thread still exists, for example one still winding down after stopPlay, only the
     * flag is set; that thread sees the flag at exit and restarts itself with a new decoder. The
     * PCM thread follows the same pattern and sets pcmThread to null when it exits.
     */
    public void startPlay() {
        if (videoThread == null && !videoRunning) {
            createDecoder();
            videoRunning = true;
            videoThread = new VideoPlaybackThread();
            videoThread.start();
        } else {
            videoRunning = true;
        }
        if (pcmThread == null && !pcmRunning) {
            pcmQueue.clear();
            pcmRunning = true;
            pcmThread = new AudioPcmThread();
            pcmThread.start();
        } else {
            pcmRunning = true;
        }
    }

    /**
     * Closes Apm only while aecEnabled is set, so after a failed setup the object is left
     * untouched.
     */
    public void releaseApm() {
        if (aecEnabled) {
            Apm current = this.apm;
            if (current != null) {
                current.close();
            }
        }
    }

    /**
     * Clearing pcmRunning ends the PCM loop and also the playback loop, which requires it;
     * capture, playback, both AAC codecs and Apm are then released.
     */
    public void releaseAudio() {
        pcmRunning = false;
        AudioRecord record = this.audioRecord;
        if (record != null) {
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                this.audioRecord.stop();
            }
            this.audioRecord.release();
        }
        AudioTrack track = audioTrack;
        if (track != null) {
            if (track.getState() == 3) {
                audioTrack.stop();
            }
            audioTrack.release();
        }
        AacEncoder encoder = this.aacEncoder;
        if (encoder != null) {
            encoder.release();
        }
        LogCodec.log("releaseAudio -->");
        AacDecoder audioDecoder = this.aacDecoder;
        if (audioDecoder != null) {
            audioDecoder.release();
        }
        releaseApm();
    }

    /**
     * Returns if capture is already running. Each session gets a new AacEncoder at the current
     * sampleRate, and the thread creates the AudioRecord itself.
     */
    public void startAudioRecord() {
        AudioRecord record = this.audioRecord;
        if (record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            LogCodec.log("\u5df2\u7ecf\u5728\u5f55\u97f3----->");
            return;
        }
        AacEncoder oldEncoder = this.aacEncoder;
        if (oldEncoder != null) {
            oldEncoder.release();
        }
        aacEncoder = new AacEncoder(sampleRate);
        recordThread = new AudioRecordThread();
        recordThread.start();
    }

    /**
     * Clearing the three flags ends the video, PCM and playback loops; the video thread releases
     * the decoder on its way out.
     */
    public void stopPlay() {
        videoRunning = false;
        pcmRunning = false;
        playing = false;
        VideoDecoder.getInstance().stopCodec();
        LogCodec.log("2_ stop\u5f00\u59cb\u9500\u6bc1Thread---------->");
    }

    /**
     * Stopping the AudioRecord is what ends AudioRecordThread's loop; if no record thread was ever
     * started, nothing happens.
     */
    public void stopAudioRecord() {
        if (recordThread != null) {
            AudioRecord record = this.audioRecord;
            if (record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                this.audioRecord.stop();
            }
        }
    }

    /**
     * Same shutdown as stopRecord(boolean), but it ends the file through finishPackaging.
     */
    public void stopRecord() {
        packagerStarted = false;
        if (!videoRunning) {
            pcmRunning = false;
        }
        rtcRunning = false;
        Mp4Packager.getInstance().finishPackaging();
        packaging = false;
    }

    public class AudioPlaybackThread extends Thread {
        @Override
        public void run() {
            super.run();
            LogCodec.log("mAudioTrack----->go");
            playbackQueue.clear();
            playbackRing.clear();
            try {
                audioTrack.play();
            } catch (Exception e) {
                LogCodec.log("mAudioTrack----->error");
            }
            int size = blockSize;
            short[] samples = new short[size];
            // The identity check lets startAudioTrack replace this thread: once playbackThread
            // points at a newer thread, this loop ends.
            while (playing && pcmRunning && playbackThread == this) {
                if (playbackQueue.size() > 0) {
                    try {
                        byte[] data = playbackQueue.get(0);
                        playbackQueue.remove(0);
                        if (data != null) {
                            if (aecEnabled && bufferingEnabled) {
                                // feed the far-end signal to the echo canceller in blocks
                                playbackRing.write(data);
                                // The loop runs while strictly more than one block of bytes is
                                // buffered. At 8 kHz each pass takes 80 samples (160 bytes),
                                // passes them to the render stream as the far-end reference and
                                // plays them; a remainder of up to 160 bytes waits for the next
                                // chunk.
                                while (playbackRing.available() > blockSize * 2) {
                                    ByteBuffer.wrap(playbackRing.read(blockSize * 2)).order(ByteOrder.LITTLE_ENDIAN)
                                            .asShortBuffer().get(samples);
                                    if (apm != null && apm.getInit()) {
                                        for (int i = 0; i < processStreams; i++) {
                                            int offset = i * size / processStreams;
                                            apm.ProcessRenderStream(samples, offset);
                                        }
                                    }
                                    try {
                                        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                                            audioTrack.write(samples, 0, size);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            } else if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                                audioTrack.write(data, 0, data.length);
                            }
                        }
                    } catch (Exception e) {
                    }
                    continue;
                }
                sleepQuietly(40L);
            }
            // Only the current thread resets playing and the queue, so a superseded thread exiting
            // does not stop its replacement.
            if (playbackThread == this) {
                playing = false;
                playbackQueue.clear();
            }
            log("AudioTrackThread------>Release");
        }
    }

    private class AudioPcmThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (pcmRunning) {
                // Waits for at least 320 G.711 bytes; with less, it sleeps 40 ms and checks again.
                if (inputBuffer.available() >= 320) {
                    try {
                        if (audioType == 0) {
                            byte[] data = inputBuffer.read(320);
                            byte[] pcm = G711Codec.getInstance().decodeG711a(data, data.length);
                            // With aecEnabled, decoded PCM is used only once Apm has initialised;
                            // it is copied to rtcAudioBuffer while recording and to playbackQueue
                            // while playing.
                            if (aecEnabled) {
                                if (apm != null && apm.getInit() && pcm != null) {
                                    if (rtcRunning) {
                                        rtcAudioBuffer.write(pcm);
                                    }
                                    if (playing) {
                                        playbackQueue.add(pcm);
                                    }
                                }
                            } else if (pcm != null) {
                                if (playing) {
                                    playbackQueue.add(pcm);
                                }
                                if (rtcRunning) {
                                    rtcAudioBuffer.write(pcm);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    continue;
                }
                try {
                    Thread.sleep(40L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Setting pcmThread to null lets startPlay or startRecord start a new PCM thread
            // later.
            pcmThread = null;
            pcmQueue.clear();
            inputBuffer.clear();
            log("AudioPCMThread------>Release");
        }
    }

    public class AudioRtcThread extends Thread {
        @Override
        public void run() {
            super.run();
            LogCodec.log("AudioRTCThread--->" + rtcRunning);
            // Each recording starts with a zero chunk count and a reset encoder.
            frameCount = 0;
            RecordAudioEncoder encoder = recordEncoder;
            if (encoder != null) {
                encoder.reset();
            }
            while (rtcRunning) {
                // Encodes in 640-byte chunks, which are 320 16-bit samples or 40 ms at 8 kHz; with
                // less buffered, it sleeps 70 ms.
                if (rtcAudioBuffer.available() >= 640) {
                    try {
                        byte[] encoded = recordEncoder.encode(rtcAudioBuffer.read(640));
                        writeRecordAudio(encoded);
                    } catch (Exception e) {
                    }
                    continue;
                }
                try {
                    Thread.sleep(70L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Leftover PCM is cleared so the next recording does not start with stale audio.
            rtcAudioBuffer.clear();
            rtcFrameQueue.clear();
            LogCodec.log("AudioRTCThread------>Release");
        }
    }

    public class VideoPlaybackThread extends Thread {
        @Override
        public void run() {
            super.run();
            LogCodec.log("VideoThread play--> 1_\u521b\u5efa---------->" + getName());
            videoQueue.clear();
            while (videoRunning) {
                if (videoQueue.size() > 0) {
                    H264Frame frame = null;
                    try {
                        frame = videoQueue.get(0);
                        videoQueue.remove(0);
                    } catch (Exception e) {
                        LogCodec.log(e);
                    }
                    if (frame != null) {
                        // Frames of model 10 are neither decoded nor paced, but they are still
                        // reported through onVideoFrameUsed below.
                        if (frame.getFrameModel() != 10) {
                            // The timestamp gap since the previous decoded frame, which the pacing
                            // below compares directly with elapsed milliseconds.
                            frameDelta = frame.getFrameTimeStamp() - baseTimestamp;
                            if (frame.getFrameModel() == 1) {
                                decoder.decodeStream(frame.getH264(), frame.getH264().length, frame.getFrameModel());
                            } else {
                                decoder.decodeStream(frame.getH264(), frame.getH264().length, frame.getFrameModel());
                            }
                            if (videoWidth != decoder.getVideoSize()[0] || videoHeight != decoder.getVideoSize()[1]) {
                                videoWidth = decoder.getVideoSize()[0];
                                videoHeight = decoder.getVideoSize()[1];
                                if (filterListener != null) {
                                    VideoBasic basic = new VideoBasic();
                                    basic.setWidth(videoWidth);
                                    basic.setHeight(videoHeight);
                                    filterListener.onCodecNotify(101, basic);
                                }
                            }
                            deliverLastFrame(videoWidth, videoHeight, false);
                            // pace rendering by timestamps when the frame rate is unknown, else by frame interval
                            if (frameRate == 0) {
                                // Example: a 66 ms timestamp gap with 30 ms elapsed since the last
                                // decode gives 66 - 30 - 20 = 16 ms of sleep. Gaps of 500 or more
                                // skip the sleep, and negative elapsed time resets the baseline.
                                elapsedMs = System.currentTimeMillis() - lastTimestamp;
                                lastTimestamp = System.currentTimeMillis();
                                sleepTime = frameDelta - elapsedMs;
                                if (elapsedMs < 0L) {
                                    elapsedMs = System.currentTimeMillis();
                                    baseTimestamp = frame.getFrameTimeStamp();
                                } else if (frameDelta < 500L && frameDelta > elapsedMs) {
                                    sleepTime = sleepTime - 20L;
                                    try {
                                        if (sleepTime < 0L) {
                                            sleepTime = 0L;
                                        }
                                        Thread.sleep(sleepTime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // Example: at 15 fps the interval is 46.2 ms, so 10 ms after the
                                // previous frame the thread sleeps 36 ms; a frame already later
                                // than the interval does not sleep.
                                elapsedMs = System.currentTimeMillis() - lastSendTime;
                                if (elapsedMs >= 0L) {
                                    try {
                                        if (elapsedMs < frameIntervalMs) {
                                            sleepTime = (long) (frameIntervalMs - elapsedMs);
                                            if (sleepTime < 0L) {
                                                sleepTime = 0L;
                                            }
                                            Thread.sleep(sleepTime);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                lastSendTime = System.currentTimeMillis();
                            }
                            // Becomes the reference timestamp for the next frame's gap.
                            baseTimestamp = frame.getFrameTimeStamp();
                            H264Frame info = new H264Frame();
                            info.setFrameTimeStamp(frame.getFrameTimeStamp());
                            info.setFrameRate(frame.getFrameRate());
                            info.setFrameModel(frame.getFrameModel());
                            info.setSize(frame.getH264().length);
                        }
                        AVFilterListener listener = filterListener;
                        if (listener != null) {
                            // Every dequeued frame is reported to the listener, whether or not it
                            // was decoded.
                            listener.onVideoFrameUsed(frame);
                        }
                    }
                    continue;
                }
                // With an empty queue it polls every 10 ms.
                if (videoQueue != null) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                LogCodec.log("VideoThread 3_\u9500\u6bc1---------->Null" + getName());
                break;
            }
            LogCodec.log("VideoThread 3_\u9500\u6bc1---------->" + getName());
            // At exit the final picture is delivered, and the decoder is released and set to null
            // so that createDecoder builds a new one.
            deliverLastFrame(videoWidth, videoHeight, true);
            decoder.release();
            decoder = null;
            videoThread = null;
            // videoRunning is set again here only if startPlay ran while this thread was still
            // alive, so the thread restarts itself with a new decoder.
            if (videoRunning) {
                LogCodec.log("VideoThread rePlay---->");
                createDecoder();
                videoRunning = true;
                videoThread = new VideoPlaybackThread();
                videoThread.start();
            }
        }
    }

    public class AudioRecordThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Recreates the AudioRecord at the current rate, so rate changes take effect on each
            // start.
            initAudioRecord();
            AudioRecord record = audioRecord;
            if (record == null) {
                return;
            }
            try {
                record.startRecording();
            } catch (Exception e) {
                LogCodec.log(e);
            }
            int size = blockSize;
            short[] samples = new short[size];
            byte[] pcm = new byte[blockSize * 2];
            LogCodec.log("initAudioRecordAndTrack-->" + blockSize);
            // Loops until stopAudioRecord or releaseAudio stops the record.
            while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                if (aecEnabled) {
                    // Only full 10 ms blocks are processed; a short read is skipped.
                    if (audioRecord.read(samples, 0, size) == size) {
                        for (int i = 0; i < processStreams; i++) {
                            int offset = i * size / processStreams;
                            if (apm != null && apm.getInit()) {
                                // A fixed 60 ms render-to-capture delay is given to Apm before
                                // each block.
                                apm.SetStreamDelay(60);
                                apm.ProcessCaptureStream(samples, offset);
                            }
                        }
                        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
                        // AAC mode hands every processed block straight to onRecordData.
                        if (audioType == 1) {
                            onRecordData(pcm, 0);
                            continue;
                        }
                        // G.711 mode regroups into 640-byte chunks and emits at most one per
                        // block; with 160-byte blocks at 8 kHz, that is one chunk every fourth
                        // block.
                        recordRing.write(pcm);
                        if (recordRing.available() >= 640) {
                            byte[] chunk = recordRing.read(640);
                            onRecordData(chunk, 0);
                        }
                    }
                    continue;
                }
                // Without Apm, a minimum-size buffer is read and passed on unprocessed.
                AudioRecord current = audioRecord;
                byte[] buffer = recordBuffer;
                current.read(buffer, 0, buffer.length);
                onRecordData(recordBuffer, 0);
            }
            // Leftover captured PCM is cleared so the next session starts empty.
            recordRing.clear();
        }
    }
}
