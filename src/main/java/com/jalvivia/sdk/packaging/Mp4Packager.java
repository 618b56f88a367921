/*
 * Records raw H.264 and AAC bytes into two cache files per session, then muxes them into an MP4
 * with mp4parser on a background task. startPackaging opens files named from a
 * millisecond-timestamp session id, and writeVideo and writeAudio append to them under the
 * instance lock. stopPackaging or finishPackaging closes the files, snapshots the session settings
 * and hands buildMp4 to TaskExecutor. For a rotation of 90, 180 or 270, the MP4 is first written
 * to a cache file and then remuxed with a rotation matrix into the output. Results go to the
 * packaged listener and, as code 100, to the filter listener.
 */
package com.jalvivia.sdk.packaging;

import android.content.Context;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.googlecode.mp4parser.util.Matrix;
import com.jalvivia.sdk.MP4Info;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;
import com.jalvivia.sdk.utlis.CacheCleaner;
import com.jalvivia.sdk.utlis.CacheDirUtil;
import com.jalvivia.sdk.utlis.TaskExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class Mp4Packager {

    // ----------------------------------------------------------------------
    // DEFINES
    // ----------------------------------------------------------------------
    private static Context appContext;
    /**
     * Both streams are null outside a session, and the write methods drop data while they are
     * null.
     */
    private FileOutputStream audioStream;
    private FileOutputStream videoStream;
    /**
     * Non-null only from a successful start until the next stop or finish; those two methods use
     * it to decide whether anything is to be built.
     */
    private String outputPath;
    private VideoPackagedListener packagedListener;
    AVFilterListener filterListener;
    private int rotation;
    private int frameRate;

    private Mp4Packager() {
    }

    public static Mp4Packager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Prefixes the cache file names, so an id of 42 gives 42cache.xmv and 42cache.xma.
     */
    String sessionId = null;

    /**
     * A temporary cache path
     */
    private String cachePath(String name) {
        // appContext is read on every call, so setContext must run before any session starts.
        return CacheDirUtil.getCachePath(appContext) + "/" + name;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    private void closeStream(FileOutputStream stream) {
        if (null != stream) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies every track of the MP4 at originPath into dstPath, with rotation set as the
     * matrix in each track header. result becomes true only after the whole container is written.
     */
    private void remuxRotated(String originPath, String dstPath, MP4Info result, int rotation) {
        try {
            IsoFile isoFile = new IsoFile(originPath);
            Movie movie = new Movie();
            List<TrackBox> trackBoxes = isoFile.getMovieBox().getBoxes(TrackBox.class);

            // Any rotation other than 90, 180 or 270 keeps the identity matrix.
            Matrix matrix = Matrix.ROTATE_0;
            if (rotation == 90) {
                matrix = Matrix.ROTATE_90;
            } else if (rotation == 180) {
                matrix = Matrix.ROTATE_180;
            } else if (rotation == 270) {
                matrix = Matrix.ROTATE_270;
            }

            for (TrackBox trackBox : trackBoxes) {
                // The header matrix is set before each track is wrapped, so the wrapped track is
                // built from the rotated header.
                trackBox.getTrackHeaderBox().setMatrix(matrix);
                movie.addTrack(new Mp4TrackImpl(originPath, trackBox));
            }

            File dstFile = new File(dstPath);
            if (!dstFile.exists()) {
                dstFile.createNewFile();
            }
            DefaultMp4Builder builder = new DefaultMp4Builder();
            Container container = builder.build(movie);
            FileOutputStream fos = new FileOutputStream(dstFile);
            FileChannel fc = fos.getChannel();
            try {
                container.writeContainer(fc);
            } finally {
                fc.close();
            }
            isoFile.close();
            // Reached only when building and writing finish without an IOException. Other
            // exceptions propagate to buildMp4, which sets false.
            result.setResult(true);
        } catch (IOException e) {
            e.printStackTrace();
            result.setResult(false);
        }
    }


    public MP4Info buildMp4(String path, String sessionId) {
        // Uses the rotation and frame rate from the last startPackaging or setFrameRate.
        return buildMp4(path, sessionId, this.rotation, this.frameRate);
    }

    private MP4Info buildMp4(String path, String sessionId, int rotation, int frameRate) {
        MP4Info result = new MP4Info();
        result.setFilePath(path);

        File outputFile = new File(path);
        // These names match the files opened by startPackaging for the same session id.
        File inputVideoFile = new File(cachePath(sessionId + "cache.xmv"));
        File inputAudioFile = new File(cachePath(sessionId + "cache.xma"));

        File tempFile = null;
        // Only the three right-angle values take the temp-file path; any other value writes
        // straight to path.
        if (rotation == 90 || rotation == 180 || rotation == 270) {
            tempFile = new File(cachePath(sessionId + "cache.mp4"));
        }

        try {
            // Fail when the video cache file exists but is empty
            if (inputVideoFile.exists() && inputVideoFile.isFile() && inputVideoFile.length() <= 0) {
                result.setResult(false);
                return result;
            }

            Movie m = new Movie();
            // AVC
            if (inputVideoFile.exists() && inputVideoFile.isFile() && inputVideoFile.length() > 0) {
                // Opening a data source here sends a file that cannot be opened into the catch
                // blocks before any track is built.
                new FileDataSourceImpl(inputVideoFile).close();
                File xmvFile = new File(cachePath(sessionId + "cache.xmv"));
                if (xmvFile.exists() && xmvFile.isFile()) {
                    // frameRate is the track timescale and 1 is each frame's duration in it, so 30
                    // gives 1/30 s per frame.
                    H264TrackImpl h264Track = new H264TrackImpl(new FileDataSourceImpl(xmvFile), "eng", frameRate, 1);
                    m.addTrack(h264Track);
                }
            }
            // AAC
            if (inputAudioFile.exists() && inputAudioFile.isFile() && inputAudioFile.length() > 0) {
                AACTrackImpl aacTrack = new AACTrackImpl(new FileDataSourceImpl(inputAudioFile));
                m.addTrack(aacTrack);
            }

            // Without a usable video file, only the AAC track, if present, goes into the movie.
            Container out = new DefaultMp4Builder().build(m);

            if (null != tempFile) {
                FileOutputStream fos = new FileOutputStream(tempFile);
                FileChannel fc = fos.getChannel();
                try {
                    out.writeContainer(fc);
                } finally {
                    fc.close();
                }

                // Rotate the angle processing
                remuxRotated(cachePath(sessionId + "cache.mp4"), path, result, rotation);
            } else {

                FileOutputStream fos = new FileOutputStream(outputFile);
                FileChannel fc = fos.getChannel();
                try {
                    out.writeContainer(fc);
                } finally {
                    fc.close();
                }

                result.setResult(true);
            }

            for (Track track : m.getTracks()) {
                track.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result.setResult(false);
        } catch (IOException e) {
            e.printStackTrace();
            result.setResult(false);
        } catch (Exception e) {
            e.printStackTrace();
            result.setResult(false);
        } catch (Throwable e) {
            // Errors are ignored; the result is returned as it stands
        } finally {
            // Runs on every exit, including the empty-video early return, and is given the whole
            // cache directory rather than only this session's files.
            CacheCleaner.clean(CacheDirUtil.getCachePath(appContext));
        }

        return result;
    }


    public void setFrameRate(int rate) {
        this.frameRate = rate;
    }

    public void setFilterListener(AVFilterListener l) {
        this.filterListener = l;
    }

    public void setPackagedListener(VideoPackagedListener l) {
        this.packagedListener = l;
    }

    /**
     * Each start takes a fresh session id and closes streams left over from an unfinished session
     * before opening new ones.
     */
    public synchronized void startPackaging(String path, int framerate, int rotationDegree) {
        this.frameRate = framerate;
        this.rotation = rotationDegree;
        sessionId = System.currentTimeMillis() + "";

        // If either file fails to open, outputPath and the start callback are skipped, so a later
        // stop builds nothing.
        try {
            closeStream(audioStream);
            audioStream = null;
            closeStream(videoStream);
            videoStream = null;
            String audioFile = cachePath(sessionId + "cache.xma");
            audioStream = new FileOutputStream(audioFile);
            String videoFile = cachePath(sessionId + "cache.xmv");
            videoStream = new FileOutputStream(videoFile);
            this.outputPath = path;
            if (null != packagedListener) {
                packagedListener.onStartedPackaged();
            }
        } catch (Exception e) {
            // Cache files could not be opened; packaging does not start
        }
    }

    /**
     * With success false, no MP4 is built and both listeners receive an empty MP4Info from the
     * background task.
     */
    public synchronized void stopPackaging(final boolean success) {
        if (null != videoStream) {
            closeStream(videoStream);
            videoStream = null;
        }

        if (null != audioStream) {
            closeStream(audioStream);
            audioStream = null;
        }

        final MP4Info result = new MP4Info();

        // With no pending session, only the packaged listener is told, synchronously and with an
        // empty MP4Info.
        if (outputPath == null) {
            if (null != packagedListener) {
                packagedListener.onStopPackaged(result);
            }
            return;
        }

        // The path, id, rotation and frame rate are copied and outputPath is cleared under the lock.
        // A second stop or a new start therefore cannot change what this task builds.
        final String finalPath = new String(this.outputPath);
        final String finalSessionId = new String(sessionId);
        final int finalRotation = this.rotation;
        final int finalFrameRate = this.frameRate;
        this.outputPath = null;

        // The build runs in a TaskExecutor task rather than on the caller's thread, and the
        // listener callbacks run there too.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {

                if (!success) {
                    if (null != packagedListener) {
                        packagedListener.onStopPackaged(result);
                    }

                    if (null != filterListener) {
                        filterListener.onCodecNotify(100, result);
                    }
                    return;
                }

                // buildMp4 is not synchronized, so a new session can record while this one builds;
                // the two use different cache names.
                MP4Info packageResult = buildMp4(finalPath, finalSessionId, finalRotation, finalFrameRate);

                if (null != packagedListener) {
                    packagedListener.onStopPackaged(packageResult);
                }

                if (null != filterListener) {
                    filterListener.onCodecNotify(100, packageResult);
                }
            }
        });
    }

    /**
     * Chunks are appended raw and flushed one by one. AACTrackImpl later parses them as an ADTS
     * stream.
     */
    public synchronized void writeAudio(byte[] audioData) {
        if (null != audioStream) {
            try {
                audioStream.write(audioData);
                audioStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Behaves as stopPackaging(true): it always builds when a session is pending.
     */
    public synchronized void finishPackaging() {
        if (null != videoStream) {
            closeStream(videoStream);
            videoStream = null;
        }

        if (null != audioStream) {
            closeStream(audioStream);
            audioStream = null;
        }

        final MP4Info result = new MP4Info();

        if (outputPath == null) {
            if (null != packagedListener) {
                packagedListener.onStopPackaged(result);
            }
            return;
        }

        final String finalPath = new String(this.outputPath);
        final String finalSessionId = new String(sessionId);
        final int finalRotation = this.rotation;
        final int finalFrameRate = this.frameRate;
        this.outputPath = null;

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {

                MP4Info packageResult = buildMp4(finalPath, finalSessionId, finalRotation, finalFrameRate);

                if (null != packagedListener) {
                    packagedListener.onStopPackaged(packageResult);
                }

                if (null != filterListener) {
                    filterListener.onCodecNotify(100, packageResult);
                }
            }
        });
    }

    /**
     * Bytes are appended raw for H264TrackImpl to parse later as an Annex B stream.
     */
    public synchronized void writeVideo(byte[] videoData) {

        if (null != videoStream) {
            try {
                videoStream.write(videoData);
                videoStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class Holder {
        /**
         * The holder idiom creates the instance the first time getInstance runs.
         */
        private static Mp4Packager INSTANCE = new Mp4Packager();
    }
}
