/*
 * Reassembles video frames that arrive split into numbered packets, using the same per-channel
 * state and packet rules as AudioFilter but with 1 MiB buffers. Each complete frame passes through
 * filterFrame, then goes to onVideoData and onVideoDataAVStreamHeader, and then to updateStats.
 * When a data filter has been set, updateStats keeps per-second byte and frame counts, the minimum
 * and maximum frame rate and a count of frame-number gaps in a VideoRateInfo. Those statistics
 * fields are single values shared by every channel, not per-channel arrays.
 */
package com.xm.sdk.interfaces.av;

import com.xm.sdk.bean.FrameBuffer;
import com.xm.sdk.bean.PassThroughCodec;
import com.xm.sdk.bean.p2p.VideoRateInfo;
import com.xm.sdk.log.XMLog;
import com.xm.sdk.struct.StreamFlags;
import com.xm.sdk.struct.stream.AVStreamHeader;

public class VideoFilter {
    AVStreamListener listener;
    FrameBuffer dataBuffer;
    FrameBuffer spareBuffer;
    AVDataFilter dataFilter;

    /**
     * Whole second (timestamp / 1000) that frameCount and frameBytes belong to; 0 means nothing
     * has been counted yet.
     */
    long lastSecond = 0;
    /**
     * Frames and bytes seen in the current second; they are moved into statsRecorder when a frame
     * from a new second arrives.
     */
    int frameCount = 0;
    int frameBytes = 0;

    /**
     * Frame number expected next; 0 means no frame has been seen.
     */
    int lastFrameNum = 0;
    /**
     * Running count of frame-number mismatches; it is not reset per second, only by resetChannel.
     */
    int frameGaps = 0;

    /**
     * Set by the first key frame (m_FrameType 1) so that its arrival time is recorded once.
     */
    boolean keyFrameSeen = false;

    /**
     * Sizes the per-channel arrays; only channel 0 is a valid index.
     */
    int channelCount = 1;
    int[] byteCounts;
    int[] curPacks;
    int[] totalPacks;
    long[] lastFrameNums;

    private String tag = "Filter_AV";
    /**
     * Receives the statistics computed in updateStats.
     */
    private VideoRateInfo statsRecorder = new VideoRateInfo();

    public VideoFilter(AVStreamListener listener) {
        init(listener);
    }

    private int init(AVStreamListener listener) {
        int i;
        this.listener = listener;
        byteCounts = new int[this.channelCount];
        curPacks = new int[this.channelCount];
        totalPacks = new int[this.channelCount];
        lastFrameNums = new long[this.channelCount];
        for (i = 0; i < this.channelCount; i++) {
            byteCounts[i] = 0;
            curPacks[i] = 0;
            totalPacks[i] = 0;
            lastFrameNums[i] = -1;
        }
        initBuffers(0);
        return 0;
    }

    private AVStreamHeader clearHeader(AVStreamHeader buffer) {
        buffer.m_Cmd = 0;
        buffer.m_Sign = 0;
        return buffer;
    }

    /**
     * Called with the completed frame's byte count. Example with lengths 2048, 2048 and 3072 at
     * timestamps 1000, 1400 and 2100 ms: the first sets lastSecond to 1 and counts 2048 bytes and
     * 1 frame; the second makes 4096 bytes and 2 frames; the third falls in second 2, so speed
     * 4096 / 1024 = 4 and frame rate 2 are stored and the counts restart at 3072 bytes and 1
     * frame.
     */
    private void updateStats(AVStreamHeader header, int length) {
        // Without a data filter no statistics are kept at all, gap counts included.
        if (dataFilter == null) {
            return;
        }
        if (!keyFrameSeen && header.m_FrameType == 1) {
            keyFrameSeen = true;
            statsRecorder.setFirstTime(System.currentTimeMillis());
        }
        if (lastSecond == 0) {
            lastSecond = header.m_TimeStamp / 1000;
            frameBytes = frameBytes + length;
            frameCount++;
        } else {
            long sec = header.m_TimeStamp / 1000;
            if (lastSecond != sec) {
                lastSecond = sec;
                // Integer division, so fewer than 1024 bytes in a second reads as 0.
                statsRecorder.setAvgVideoSpeed(frameBytes / 1024);
                statsRecorder.setAvgFrameRate(frameCount);
                statsRecorder.setVideoPacketLoss(frameGaps);
                // A stored minimum of 0 is taken as unset, so the first finished second seeds both
                // the minimum and the maximum.
                if (statsRecorder.getMixFrameRate() == 0) {
                    statsRecorder.setMixFrameRate(statsRecorder.getAvgFrameRate());
                    statsRecorder.setMaxFrameRate(statsRecorder.getAvgFrameRate());
                } else {
                    if (statsRecorder.getAvgFrameRate() < statsRecorder.getMixFrameRate()) {
                        statsRecorder.setMixFrameRate(statsRecorder.getAvgFrameRate());
                    }
                    if (statsRecorder.getAvgFrameRate() > statsRecorder.getMaxFrameRate()) {
                        statsRecorder.setMaxFrameRate(statsRecorder.getAvgFrameRate());
                    }
                }
                // The frame that opened the new second starts the new counts.
                frameBytes = length;
                frameCount = 1;
            } else {
                frameBytes = frameBytes + length;
                frameCount++;
            }
        }
        // Each frame number should be one more than the last. Example: after frame 10 the expected
        // value is 11; frame 13 arriving counts one gap however many were skipped, and the
        // expected value becomes 14.
        if (lastFrameNum == 0) {
            lastFrameNum = header.m_FrameNum + 1;
        } else if (lastFrameNum != header.m_FrameNum) {
            lastFrameNum = header.m_FrameNum + 1;
            frameGaps++;
        } else {
            lastFrameNum++;
        }
    }

    /**
     * When StreamFlags.streamFlag is 8 the last 64 bytes are cut off before PassThroughCodec
     * handles the frame, and a frame under 64 bytes then throws, which processPacket turns into
     * -999. Otherwise the frame goes to PassThroughCodec unchanged, along with its frame type.
     */
    private byte[] filterFrame(byte[] src, int videoType, int frameType) {
        byte[] dst;
        if (StreamFlags.streamFlag == 8) {
            dst = new byte[(src.length - 64)];
            System.arraycopy(src, 0, dst, 0, dst.length);
            return PassThroughCodec.getInstance().process(dst, frameType);
        } else if (frameType != 1) {
            return PassThroughCodec.getInstance().process(src, frameType);
        } else {
            for (int i = 0; i < src.length - 6; i++) {
                if (src[i] == (byte) 0 && src[i + 1] == (byte) 0 && src[i + 2] == (byte) 0 && src[i + 3] == (byte) 1 && src[i + 4] == (byte) 109) {
                    return PassThroughCodec.getInstance().process(src, frameType);
                }
            }
            return PassThroughCodec.getInstance().process(src, frameType);
        }
    }

    /**
     * Also clears the gap count and the key-frame flag, so the next key frame stamps a new first
     * time; the per-second counters and lastFrameNum are kept.
     */
    public int resetChannel(int channel) {
        byteCounts[channel] = 0;
        curPacks[channel] = 0;
        totalPacks[channel] = 0;
        lastFrameNums[channel] = -1;
        dataBuffer.reset();
        spareBuffer.reset();
        frameGaps = 0;
        keyFrameSeen = false;
        return 0;
    }

    /**
     * Uses the same packet rules and return codes as AudioFilter.processPacket. frameRate, width,
     * height and channel are passed to onVideoData unchanged.
     */
    public int processPacket(byte[] data, int channel, int plyndx, int chnndx, int frameType, int frameRate, int width, int height, int len, int curpack, long frame_no, int offset, AVStreamHeader header) {
        int r;
        try {
            // Unlike AudioFilter, this path does not reset dataBuffer before writing packet 1; the
            // two loss branches below reset it instead.
            if (lastFrameNums[channel] == -1) {
                if (curpack != 1) {
                    XMLog.log(tag, "wait first pack, channel= " + channel + ",headCurpack=" + curpack + ",headTolpack=" + len + "frame_num=" + header.m_FrameNum);
                    // Returns -1 at once while waiting, as AudioFilter does.
                    return -1;
                }
                lastFrameNums[channel] = frame_no;
                totalPacks[channel] = len;
                curPacks[channel] = curpack;
                if (dataBuffer == null) {
                    dataBuffer = new FrameBuffer(1048576);
                    spareBuffer = new FrameBuffer(1048576);
                }
                dataBuffer.write(data);
                byteCounts[channel] += offset;
                if (curPacks[channel] == totalPacks[channel]) {
                    data = dataBuffer.read(byteCounts[channel]);
                    lastFrameNums[channel] = -1;
                    // Order per completed frame: filterFrame, onVideoData, the header callback
                    // with m_Cmd and m_Sign zeroed, then updateStats.
                    data = filterFrame(data, header.m_VideoType, frameType);
                    listener.onVideoData(data, byteCounts[channel], frameType, frameRate, width, height, channel,frame_no);
                    listener.onVideoDataAVStreamHeader(data, byteCounts[channel], clearHeader(header));
                    // Runs after clearHeader, which leaves m_TimeStamp, m_FrameNum and m_FrameType
                    // intact, so the statistics still see them.
                    updateStats(header, byteCounts[channel]);
                    totalPacks[channel] = 0;
                    curPacks[channel] = 0;
                    byteCounts[channel] = 0;
                }
                r = 0;
            } else if (frame_no != lastFrameNums[channel]) {
                XMLog.log(tag, "Frame lost, S[" + lastFrameNums[channel] + "], C[" + frame_no + "|" + curpack + "|" + len + "]" + "frame_num=" + header.m_FrameNum);
                // Drops the partial frame and clears the buffer now, then waits for a first
                // packet.
                if (curpack != 1) {
                    lastFrameNums[channel] = -1;
                    totalPacks[channel] = 0;
                    curPacks[channel] = 0;
                    byteCounts[channel] = 0;
                    dataBuffer.reset();
                } else {
                    // Packet 1 of the new frame starts it at once, so only the old frame is lost.
                    lastFrameNums[channel] = frame_no;
                    totalPacks[channel] = len;
                    curPacks[channel] = curpack;
                    byteCounts[channel] = 0;
                    dataBuffer.reset();
                    dataBuffer.write(data);
                    byteCounts[channel] += offset;
                    if (curPacks[channel] == totalPacks[channel]) {
                        data = dataBuffer.read(byteCounts[channel]);
                        lastFrameNums[channel] = -1;
                        data = filterFrame(data, header.m_VideoType, frameType);
                        listener.onVideoData(data, byteCounts[channel], frameType, frameRate, width, height, channel,frame_no);
                        listener.onVideoDataAVStreamHeader(data, byteCounts[channel], clearHeader(header));
                        updateStats(header, byteCounts[channel]);
                        totalPacks[channel] = 0;
                        curPacks[channel] = 0;
                        byteCounts[channel] = 0;
                    }
                }
                r = 0;
            } else if (curpack != curPacks[channel] + 1) {
                // A gap or repeated index within the same frame drops that frame and clears the
                // buffer.
                XMLog.log(tag, "Package lost, S[" + lastFrameNums[channel] + "|" + curPacks[channel] + "], C[" + frame_no + "|" + curpack + "]" + "frame_num=" + header.m_FrameNum);
                lastFrameNums[channel] = -1;
                totalPacks[channel] = 0;
                curPacks[channel] = 0;
                byteCounts[channel] = 0;
                dataBuffer.reset();
                r = 0;
            } else {
                dataBuffer.write(data);
                byteCounts[channel] += offset;
                curPacks[channel] = curpack;
                if (curpack == totalPacks[channel]) {
                    data = dataBuffer.read(byteCounts[channel]);
                    lastFrameNums[channel] = -1;
                    data = filterFrame(data, header.m_VideoType, frameType);
                    listener.onVideoData(data, byteCounts[channel], frameType, frameRate, width, height, channel,frame_no);
                    listener.onVideoDataAVStreamHeader(data, byteCounts[channel], clearHeader(header));
                    updateStats(header, byteCounts[channel]);
                    totalPacks[channel] = 0;
                    curPacks[channel] = 0;
                    byteCounts[channel] = 0;
                }
                r = 0;
            }
            return r;
        } catch (Exception e) {
            // Any exception, such as an out-of-range channel or a too-short frame in filterFrame,
            // is logged and reported as -999.
            XMLog.log(e);
            return -999;
        }
    }

    public void setDataFilter(AVDataFilter filter) {
        dataFilter = filter;
    }

    /**
     * The channel argument is ignored; both buffers are 1048576 bytes, created on first use and
     * otherwise reset.
     */
    public int initBuffers(int channel) {
        if (dataBuffer == null) {
            dataBuffer = new FrameBuffer(1048576);
            spareBuffer = new FrameBuffer(1048576);
        } else {
            dataBuffer.reset();
            spareBuffer.reset();
        }
        return 0;
    }
}
