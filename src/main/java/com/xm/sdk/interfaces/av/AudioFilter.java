/*
 * Reassembles audio frames that arrive split into numbered packets and passes each complete frame
 * to an AVStreamListener. Per-channel arrays hold the frame number being assembled, the expected
 * and last received packet index, and the byte count, while one FrameBuffer collects the packet
 * data for all channels. processPacket waits for packet 1 of a frame, appends each next packet in
 * order, and on the last one reads the frame out and calls onAudioData and then
 * onAudioDataAVStreamHeader. A changed frame number or a skipped packet drops the partial frame.
 */
package com.xm.sdk.interfaces.av;

import com.xm.sdk.bean.FrameBuffer;
import com.xm.sdk.log.XMLog;
import com.xm.sdk.struct.stream.AVStreamHeader;

public class AudioFilter {
    AVStreamListener listener;
    FrameBuffer dataBuffer;
    FrameBuffer spareBuffer;
    AVDataFilter dataFilter;

    /**
     * Size of every per-channel array; with 1, only channel 0 is a valid index.
     */
    int channelCount = 1;
    /**
     * Bytes gathered so far for the frame in progress, summed from the offset argument of each
     * accepted packet; this is the length read back from dataBuffer.
     */
    int[] byteCounts;
    int[] curPacks;
    /**
     * Packet count of the current frame, taken from len of its first packet.
     */
    int[] totalPacks;
    /**
     * -1 means no frame is in progress and the channel waits for a packet with index 1.
     */
    long[] lastFrameNums;

    public AudioFilter(AVStreamListener listener) {
        init(listener);
    }

    /**
     * Puts every channel in the waiting state and creates the 8192-byte buffers through
     * initBuffers; returns 0.
     */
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

    /**
     * Zeroes m_Cmd and m_Sign on the given header in place and returns that same object, so the
     * caller's header is changed too.
     */
    private AVStreamHeader clearHeader(AVStreamHeader buffer) {
        buffer.m_Cmd = 0;
        buffer.m_Sign = 0;
        return buffer;
    }

    /**
     * Clears one channel's counters but resets both buffers, which all channels share; a channel
     * index other than 0 throws here, since this method catches nothing.
     */
    public int resetChannel(int channel) {
        byteCounts[channel] = 0;
        curPacks[channel] = 0;
        totalPacks[channel] = 0;
        lastFrameNums[channel] = -1;
        dataBuffer.reset();
        spareBuffer.reset();
        return 0;
    }

    /**
     * Packets are 1-based: curpack is this packet's index, len the frame's packet count, frame_no
     * the frame it belongs to and offset the bytes it adds to the count. Returns -1 while waiting
     * for a first packet, -999 on any exception and 0 otherwise, including when packets are
     * dropped. Example: frame 7 in three packets with indexes 1, 2, 3 is started, extended and
     * delivered; indexes 1 then 3 drop it at 3.
     */
    public int processPacket(byte[] data, int channel, int len, int curpack, long frame_no, int offset, AVStreamHeader header) {
        int r;
        try {
            if (lastFrameNums[channel] == -1) {
                if (curpack != 1) {
                    r = -1;
                    XMLog.log("AVAudioFilter", "wait first pack, channel= " + channel + ",headCurpack=" + curpack + ",headTolpack=" + len + "frame_num=" + header.m_FrameNum);
                } else {
                    lastFrameNums[channel] = frame_no;
                    totalPacks[channel] = len;
                    curPacks[channel] = curpack;
                    if (dataBuffer == null) {
                        dataBuffer = new FrameBuffer(8192);
                        spareBuffer = new FrameBuffer(8192);
                    }
                    // Discards leftovers of an abandoned frame before the first packet is written.
                    dataBuffer.reset();
                    // The whole data array is written; only offset counts toward the bytes read
                    // back when the frame completes.
                    dataBuffer.write(data);
                    byteCounts[channel] = byteCounts[channel] + offset;
                    // A frame of one packet (len 1) is complete as soon as it starts.
                    if (curPacks[channel] == totalPacks[channel]) {
                        data = dataBuffer.read(byteCounts[channel]);
                        // Returning to the waiting state before the listener calls means the next
                        // packet must start a new frame.
                        lastFrameNums[channel] = -1;
                        listener.onAudioData(data, byteCounts[channel], header.m_TimeStamp);
                        // onAudioData receives the timestamp first; the header is then cleared and
                        // passed on.
                        listener.onAudioDataAVStreamHeader(data, byteCounts[channel], clearHeader(header));
                        totalPacks[channel] = 0;
                        curPacks[channel] = 0;
                        byteCounts[channel] = 0;
                    }
                    r = 0;
                }
            } else if (frame_no != lastFrameNums[channel]) {
                XMLog.log("AVAudioFilter", "Frame lost, S[" + lastFrameNums[channel] + "], C[" + frame_no + "|" + curpack + "|" + len + "]" + "frame_num=" + header.m_FrameNum);
                // Not a first packet, so no frame can start; the buffer is cleared later, when the
                // next packet 1 arrives.
                if (curpack != 1) {
                    lastFrameNums[channel] = -1;
                    totalPacks[channel] = 0;
                    curPacks[channel] = 0;
                    byteCounts[channel] = 0;
                } else {
                    // This packet opens the new frame with the same steps as the waiting branch.
                    lastFrameNums[channel] = frame_no;
                    totalPacks[channel] = len;
                    curPacks[channel] = curpack;
                    byteCounts[channel] = 0;
                    dataBuffer.reset();
                    dataBuffer.write(data);
                    byteCounts[channel] = byteCounts[channel] + offset;
                    if (curPacks[channel] == totalPacks[channel]) {
                        data = dataBuffer.read(byteCounts[channel]);
                        lastFrameNums[channel] = -1;
                        listener.onAudioData(data, byteCounts[channel], header.m_TimeStamp);
                        listener.onAudioDataAVStreamHeader(data, byteCounts[channel], clearHeader(header));
                        totalPacks[channel] = 0;
                        curPacks[channel] = 0;
                        byteCounts[channel] = 0;
                    }
                }
                r = 0;
            } else if (curpack != curPacks[channel] + 1) {
                XMLog.log("AVAudioFilter", "Package lost, S[" + lastFrameNums[channel] + "|" + curPacks[channel] + "], C[" + frame_no + "|" + curpack + "]" + "frame_num=" + header.m_FrameNum);
                lastFrameNums[channel] = -1;
                totalPacks[channel] = 0;
                curPacks[channel] = 0;
                byteCounts[channel] = 0;
                r = 0;
            } else {
                // In-order packet: append its data and record its index.
                dataBuffer.write(data);
                byteCounts[channel] = byteCounts[channel] + offset;
                curPacks[channel] = curpack;
                if (curpack == totalPacks[channel]) {
                    data = dataBuffer.read(byteCounts[channel]);
                    lastFrameNums[channel] = -1;
                    listener.onAudioData(data, byteCounts[channel], header.m_TimeStamp);
                    listener.onAudioDataAVStreamHeader(data, byteCounts[channel], clearHeader(header));
                    totalPacks[channel] = 0;
                    curPacks[channel] = 0;
                    byteCounts[channel] = 0;
                }
                r = 0;
            }
            return r;
        } catch (Exception e) {
            XMLog.log(e);
            return -999;
        }
    }

    public void setDataFilter(AVDataFilter filter) {
        dataFilter = filter;
    }

    /**
     * The channel argument is ignored; creates both 8192-byte buffers on first use and otherwise
     * only resets them.
     */
    public int initBuffers(int channel) {
        if (dataBuffer == null) {
            dataBuffer = new FrameBuffer(8192);
            spareBuffer = new FrameBuffer(8192);
        } else {
            dataBuffer.reset();
            spareBuffer.reset();
        }
        return 0;
    }
}
