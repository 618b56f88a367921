/*
 * Records an MP4 through XmMovieViewController on Robolectric: H.264 Annex B and ADTS AAC
 * resources are cut into frames and fed between startRecordMP4File and stopRecordToMP4. The
 * outcome comes back through VideoPackagedListener.onStopPackaged into a one-slot queue that each
 * test polls; one test counts each track's samples with mp4parser, the other checks a stop with
 * false.
 */
package com.jalvivia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.jalvivia.sdk.frame.FrameAV;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The codec wrappers bind a native library that this host cannot load; instrumenting their
 * package turns its native methods into no-ops, which the record path does not use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.jalvivia.media.sdk")
public class XmMovieViewControllerRecordTest {

    /**
     * With capacity 1, a second report before the poll makes add throw; JUnit builds a new
     * instance for each test, so every test starts with an empty queue.
     */
    private final BlockingQueue<MP4Info> results = new ArrayBlockingQueue<>(1);

    private XmMovieViewController newController() {
        Application app = RuntimeEnvironment.getApplication();
        XmMovieViewController.init(app);
        XmMovieViewController controller = new XmMovieViewController();
        // The tests read this report only through the queue, waiting up to 20 s, since it may
        // arrive after stop returns.
        controller.setVideoPackagedListener(new VideoPackagedListener() {
            @Override
            public void onStartedPackaged() {
            }

            @Override
            public void onStopPackaged(MP4Info mp4Info) {
                results.add(mp4Info);
            }
        });
        return controller;
    }

    @Test
    public void streamFramesFromTheFirstKeyFrameOnBecomeAnMp4WithAVideoAndAnAudioTrack() throws Exception {
        List<byte[]> video = h264Frames(read("media/live.h264"));
        List<byte[]> audio = adtsFrames(read("media/live.aac"));
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        XmMovieViewController controller = newController();

        controller.startRecordMP4File(out.getPath(), 15);
        // Audio and a P-frame ahead of the first key frame are not recorded.
        controller.InputMP4AAC(audioFrame(audio.get(0)));
        controller.InputMP4H264(videoFrame(video.get(1), 0));
        for (int i = 0; i < video.size(); i++) {
            // Only the first frame is flagged as a key frame (model 1), so the resource must open
            // with an IDR access unit; each video frame is followed by the audio frame of the same
            // index while audio lasts.
            controller.InputMP4H264(videoFrame(video.get(i), i == 0 ? 1 : 0));
            if (i < audio.size()) {
                controller.InputMP4AAC(audioFrame(audio.get(i)));
            }
        }
        controller.stopRecordToMP4();

        // poll gives null after 20 s without a report, and the next line then fails with a
        // NullPointerException.
        MP4Info info = results.poll(20, TimeUnit.SECONDS);
        assertTrue(info.isResult());
        assertEquals(out.getPath(), info.getFilePath());
        IsoFile iso = new IsoFile(out.getPath());
        Map<String, Integer> samples = new HashMap<>();
        // Tracks are keyed by handler type, vide for video and soun for sound, so two entries mean
        // exactly these two tracks.
        for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
            samples.put(track.getMediaBox().getHandlerBox().getHandlerType(), new Mp4TrackImpl("clip", track).getSamples().size());
        }
        iso.close();
        assertEquals(2, samples.size());
        assertEquals(20, (int) samples.get("vide"));
        assertEquals(13, (int) samples.get("soun"));
    }

    @Test
    public void aRecordingStoppedWithoutCallbackBuildsNoFile() throws Exception {
        List<byte[]> video = h264Frames(read("media/live.h264"));
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dropped.mp4");
        XmMovieViewController controller = newController();

        controller.startRecordMP4File(out.getPath(), 15);
        controller.InputMP4H264(videoFrame(video.get(0), 1));
        // With false the listener is still called, but the test expects isResult false and no file
        // at the path.
        controller.stopRecordToMP4(false);

        MP4Info info = results.poll(20, TimeUnit.SECONDS);
        assertFalse(info.isResult());
        assertFalse(out.exists());
    }

    private static H264Frame videoFrame(byte[] data, int frameModel) {
        H264Frame frame = new H264Frame();
        frame.setH264(data);
        frame.setFrameModel(frameModel);
        frame.setFrameRate(15);
        return frame;
    }

    private static FrameAV audioFrame(byte[] data) {
        FrameAV frame = new FrameAV();
        frame.setFrameType(1);
        frame.setFrameData(data);
        return frame;
    }

    private static byte[] read(String name) throws Exception {
        try (InputStream in = XmMovieViewControllerRecordTest.class.getClassLoader().getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Annex B stream cut into access units: each ends with its one slice NAL (type 1 or 5). */
    private static List<byte[]> h264Frames(byte[] stream) {
        // start marks where the current access unit began; non-slice NALs such as SPS and PPS do
        // not move it, so they stay in front of the next slice. Example: SPS, PPS, IDR, P gives
        // two frames, SPS+PPS+IDR, then P.
        List<byte[]> frames = new ArrayList<>();
        int start = 0;
        for (int i = 0; i + 3 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                // The NAL type is the low five bits of the byte after the start code; 1 is a
                // non-IDR slice, 5 an IDR slice.
                int type = stream[i + 3] & 0x1F;
                int end = nextStartCode(stream, i + 3);
                if (type == 1 || type == 5) {
                    byte[] frame = new byte[end - start];
                    System.arraycopy(stream, start, frame, 0, frame.length);
                    frames.add(frame);
                    start = end;
                }
                // Jumping to end - 1 lets the loop's i++ land on the next start code, so the NAL's
                // payload is never scanned.
                i = end - 1;
            }
        }
        return frames;
    }

    /**
     * Finds the next 3-byte or 4-byte start code at or after from, else the stream length; a
     * 4-byte code's leading zero ends the frame. Callers pass the NAL header's index so the
     * current code is not found again.
     */
    private static int nextStartCode(byte[] stream, int from) {
        for (int i = from; i + 3 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && (stream[i + 2] == 1 || (stream[i + 2] == 0 && stream[i + 3] == 1))) {
                return i;
            }
        }
        return stream.length;
    }

    private static List<byte[]> adtsFrames(byte[] stream) {
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < stream.length; ) {
            // The ADTS frame length is 13 bits spread over bytes 3 to 5 and includes the header;
            // for bytes 0x00, 0x2E, 0x20 it is 46 << 3 plus 1, which is 369.
            int length = ((stream[i + 3] & 3) << 11) | ((stream[i + 4] & 0xFF) << 3) | ((stream[i + 5] & 0xFF) >> 5);
            byte[] frame = new byte[length];
            System.arraycopy(stream, i, frame, 0, length);
            frames.add(frame);
            i += length;
        }
        return frames;
    }
}
