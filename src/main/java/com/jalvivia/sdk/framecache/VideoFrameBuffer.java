/*
 * Process-wide queue of video frames backed by a SyncList. Producers append with push; consumers
 * read the head with pop and then discard it with dropOldest, so reading and removing are two
 * separate calls.
 */
package com.jalvivia.sdk.framecache;

import com.jalvivia.sdk.frame.VideoFrame;
import com.jalvivia.sdk.utlis.SyncList;

public class VideoFrameBuffer {

    SyncList<VideoFrame> frameQueue = new SyncList<VideoFrame>();

    public static VideoFrameBuffer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void clear() {
        frameQueue.clear();
    }

    public void push(VideoFrame frame) {
        frameQueue.add(frame);
    }

    /**
     * Returns the oldest frame without removing it, or null when there is none.
     */
    public VideoFrame pop() {
        VideoFrame frame = null;
        try {
            // Any exception from reading index 0 is swallowed, which leaves the null return value.
            frame = frameQueue.get(0);
        } catch (Exception e) {

        }
        return frame;
    }

    public int size() {
        return frameQueue.size();
    }

    public void dropOldest() {
        try {
            // Any exception is swallowed, so the caller gets no signal whether a frame was
            // removed.
            frameQueue.remove(0);
        } catch (Exception e) {

        }
    }

    private static class InstanceHolder {
        /**
         * The holder idiom creates the instance the first time getInstance runs.
         */
        private static VideoFrameBuffer INSTANCE = new VideoFrameBuffer();
    }
}
