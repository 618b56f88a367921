/*
 * Runs one peer-to-peer session with a camera through the PPCS library: connect, log in, then send
 * commands as packets on channel 0. Reader threads drain each channel: replies and device messages
 * on 0 go to SignaCallback, video, JPEG and photo packets on 1 go to the video pipeline, audio on
 * 2 goes to the audio pipeline or listener, and chunked file transfers use 3. Boolean mode flags
 * keep each thread looping; start methods set them and spawn threads only when idle, and stop
 * methods clear them. useNewProtocol, chosen from the DID prefix, switches header sizes, packet
 * builders and some command codes.
 */
package com.xm.sdk.apis;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;
import com.xm.sdk.bean.ByteBlockBuffer;
import com.xm.sdk.bean.CameraSceneInfo;
import com.xm.sdk.bean.ObjectList;
import com.xm.sdk.bean.ParamConnectDev;
import com.xm.sdk.bean.ParamConnectP2P;
import com.xm.sdk.bean.ParamInitDev;
import com.xm.sdk.bean.RecvBuffer;
import com.xm.sdk.bean.SystemUtil;
import com.xm.sdk.bean.p2p.ConnectInfo;
import com.xm.sdk.bean.p2p.P2PInfo;
import com.xm.sdk.bean.p2p.ResponseInfo;
import com.xm.sdk.bean.p2p.WakeupRequest;
import com.xm.sdk.bean.p2p.WakeupRequestFactory;
import com.xm.sdk.callback.OnCustomReadCallback;
import com.xm.sdk.callback.OnCustomSendCallback;
import com.xm.sdk.callback.OnJpegStreamCallback;
import com.xm.sdk.callback.SignaCallback;
import com.xm.sdk.codec.ByteUtils;
import com.xm.sdk.codec.Md5Utils;
import com.xm.sdk.codec.RandomDigits;
import com.xm.sdk.codec.TimeUtils;
import com.xm.sdk.interfaces.DataCallback;
import com.xm.sdk.interfaces.av.AVDataFilter;
import com.xm.sdk.interfaces.av.AudioFilter;
import com.xm.sdk.interfaces.av.AudioFilter2;
import com.xm.sdk.interfaces.av.FrameReassembler;
import com.xm.sdk.interfaces.av.StreamListener;
import com.xm.sdk.interfaces.av.VideoFilter;
import com.xm.sdk.log.XMLog;
import com.xm.sdk.net.HttpsPoster;
import com.xm.sdk.struct.PacketCodec;
import com.xm.sdk.struct.StreamFlags;
import com.xm.sdk.struct.payload.ChannelJsonBuilder;
import com.xm.sdk.struct.payload.PayloadBuilder;
import com.xm.sdk.struct.stream.AVStreamHeader;
import com.jalvivia.sdk.utlis.TaskExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * P2P 会话——网络通信的核心类。
 * 管理 P2P 连接生命周期、读写线程、消息队列和协议处理。
 */
public class P2PSession {

    // ---- 同步与回调 ----
    boolean connected;
    int frameBufferSize;
    /**
     * Set by readAVHeader once readVideoFrame returns a negative code. From then on
     * AVReceiveThread reads channel 1 in raw 1024-byte chunks into recvBuffer so
     * StreamProcessThread can find the next header. Only a newly started AVReceiveThread clears it
     * again.
     */
    boolean readFailed;
    private SyncToken syncToken;
    /**
     * Created once by initHandler, and only when connecting from a thread whose name contains
     * "main". While onMainThread is true, dispatchMessage posts every reply to it instead of
     * calling SignaCallback on the reader thread.
     */
    private Handler messageHandler;
    /**
     * Non-null while a channel 3 reader is running. startCustomChannelReadThread does nothing
     * while it is set, so at most one reader exists.
     */
    CustomChannelReader customChannelReader;
    OnCustomReadCallback customReadCallback;
    /**
     * Holds at most one upload at a time. sendCustomData returns -1 while it is set, and the
     * sender clears it itself when its loop ends or the file cannot be opened.
     */
    private CustomFileSender customFileSender;
    /**
     * Set during connect when the DID starts with one of the prefixes in isSupportedDevice. It
     * selects 16-byte instead of 24-byte command headers, the packet builders, several command
     * codes, the audio packet format, and whether the heartbeat runs.
     */
    boolean useNewProtocol;
    /**
     * Receives each fully reassembled JPEG from jpegAssembler. A frame with any lost or
     * out-of-order packet never reaches it.
     */
    private OnJpegStreamCallback jpegCallback;
    /**
     * Gets the per-packet JPEG assembly log and the one-time dump from JpegAssembler.appendAudio.
     */
    private DataCallback logStreamCallback;

    // ---- 网络参数 ----
    private int channel;
    /**
     * Serial number copied into camera_sn by getJSON, buildChannelJson and several builders. Only
     * connectP2P sets it.
     */
    private String cameraSn;
    private String connectDid;

    // ---- 工作线程 ----
    FrameReassembler avDecoder;
    /**
     * Channel 1 reader. The start methods spawn a new one only when this is null and no video,
     * playback or thumbnail flag is set. The thread nulls it on exit, and stop methods null it
     * right away.
     */
    AVReceiveThread videoThread;
    /**
     * Resync worker paired with videoThread. It drains recvBuffer while AVReceiveThread is in
     * chunk mode.
     */
    StreamProcessThread audioThread;
    /**
     * Channel 2 audio reader. It nulls this on exit so startAudioThreads and the playback starters
     * can spawn a fresh one.
     */
    AudioReceiveThread audioAvThread;
    BufferDrainThread bufferThread;
    /**
     * Channel 0 reader. The thread compares itself to this field, so replacing it makes an older
     * reader return.
     */
    CommandReceiveThread commandThread;
    /**
     * Sends the keep-alive every 3 s. It nulls this on exit, and startHeartbeat checks it to avoid
     * a second thread.
     */
    HeartbeatThread heartbeatThread;

    /**
     * Timing and identity of the latest connectP2P attempt. It is reported only when avDataFilter
     * is set.
     */
    ConnectInfo connectInfo;
    /**
     * Optional sink for connect timing, request/response timing, and the pipelines' data filter.
     * It must be set before setStreamListener for the pipelines to get it.
     */
    AVDataFilter avDataFilter;
    /**
     * -1 means no session. Connect stores either the PPCS handle or the negative error code here,
     * and every PPCS read, write and check uses this value.
     */
    private int sessionHandle = -1;
    /**
     * Send-time records keyed by command type, not by request. A second request of the same type
     * sent before the reply overwrites the first record, and the reply completes whichever record
     * is there.
     */
    private HashMap<Integer, ResponseInfo> pendingRequests = new HashMap<Integer, ResponseInfo>();

    // ---- 状态标志 ----
    boolean videoLive = false;
    boolean audioActive = false;
    boolean playbackActive = false;
    boolean talkbackActive = false;
    boolean thumbFetchActive = false;
    /**
     * CommandReceiveThread loops while this is true. startCommandThreads uses it so only one
     * reader is started.
     */
    boolean commandActive = false;
    /**
     * HeartbeatThread loops while this is true. Clearing it stops the keep-alive within one 3 s
     * sleep.
     */
    boolean heartbeatActive = false;
    /**
     * Decided at connect by the calling thread's name. It chooses between posting replies through
     * messageHandler and calling SignaCallback directly from the reader thread.
     */
    private boolean onMainThread = true;
    /**
     * Raw channel 1 bytes gathered in chunk mode. readStreamChunk writes to it and
     * processRecvBuffer consumes it. AVReceiveThread clears it at start.
     */
    RecvBuffer recvBuffer = new RecvBuffer();
    Queue<Object> messageQueue = new ArrayDeque<Object>();
    ObjectList<Object> audioQueue = new ObjectList<Object>();
    boolean running = false;
    int syncRetry = 1;
    /**
     * Payload bytes still needed for pendingHeader in chunk mode. readVideoFrame returns this
     * count when recvBuffer is short, and 0 once the frame has been handed on.
     */
    int pendingLength = 0;
    /**
     * The 24-byte header whose payload is still awaited in recvBuffer.
     */
    byte[] pendingHeader = null;
    /**
     * The start code 1437226410 as four bytes from ByteUtils.intToBytes. processRecvBuffer scans
     * recvBuffer for it to find the next header.
     */
    byte[] syncWord = ByteUtils.intToBytes(1437226410);
    int heartbeatCount = 0;
    /**
     * Sequence counter for outgoing talk frames. Each connect resets it to 0, and sendStreamData
     * increments it once per frame.
     */
    int packetSeq = 0;
    /**
     * Set by connectP2P before the blocking connect and cleared by stopConnectDevice. It lets a
     * stop that arrives with no handle yet interrupt the attempt with PPCS_Connect_Break.
     */
    boolean connecting = false;
    private JpegAssembler jpegAssembler = new JpegAssembler();
    StreamListener streamListener;
    SignaCallback signaCallback;
    /**
     * Video, audio and command-body pipelines. They are built together by the constructor or
     * setStreamListener and bound to that listener and to avDataFilter as it was at that moment.
     */
    VideoFilter videoPipeline;
    AudioFilter audioPipeline;
    AudioFilter2 streamDecoder;

    /**
     * Leaves listener and pipelines null. Call setStreamListener before starting video or audio,
     * because readVideoFrame and readAudioFrame call the pipelines without null checks.
     */
    public P2PSession() {}

    /**
     * Does the same wiring as setStreamListener. With a null listener, only the listener field is
     * touched and the pipelines stay null.
     */
    public P2PSession(StreamListener onResultListener) {
        if (null != onResultListener) {
            this.streamListener = onResultListener;
            if (signaCallback == null) {
                this.signaCallback = new SignaCallback(onResultListener);
            } else {
                this.signaCallback = null;
                this.signaCallback = new SignaCallback(onResultListener);
            }
            if (videoPipeline != null) {
                audioPipeline.resetChannel(0);
                videoPipeline.resetChannel(0);
                streamDecoder.resetChannel(0);
            }
            videoPipeline = new VideoFilter(onResultListener);
            audioPipeline = new AudioFilter(onResultListener);
            streamDecoder = new AudioFilter2();
            audioPipeline.setDataFilter(this.avDataFilter);
            videoPipeline.setDataFilter(this.avDataFilter);
        } else {
            this.streamListener = null;
        }
    }

    /**
     * Streams a file over channel 3 in chunks of 4072 bytes, each wrapped by sendPacketChunk.
     * After every tenth chunk it stops sending until updateCustomSendState grants more or restarts
     * from a chunk. If about 50 sleeps of 100 ms pass without a grant, it reports onSendResult(-1,
     * 0, 0) and ends. Example: a 10000-byte file is 2 full chunks plus 1856 bytes, so totalPkg is
     * 3.
     */
    private class CustomFileSender implements Runnable {
        File file;
        OnCustomSendCallback callback;
        InputStream fileStream;
        byte[] chunkBuf;
        /**
         * 4072 bytes of data plus the 24-byte header gives 4096 bytes per channel write.
         */
        int chunkSize = 4072;
        /**
         * 1-based count of chunks read since the stream was opened or reopened. It is also the
         * packet number on the wire.
         */
        int chunkIndex;
        int bytesSent = 0;
        /**
         * Taken from available() on the new stream. The loop ends once bytesSent reaches it.
         */
        int totalBytes = 0;
        private boolean firstChunk = true;
        /**
         * After a resume, chunks numbered below this are read again but not sent.
         */
        private int skipChunks = 0;
        /**
         * Counts 100 ms sleeps spent waiting for permission. Each chunk read resets it.
         */
        private int waitCount = 0;
        /**
         * Cleared by cancelSendCustomData to stop the loop from outside.
         */
        public boolean running;
        /**
         * Gate checked before each read. The loop clears it after every tenth chunk, and
         * updateCustomSendState or resumeFromChunk sets it again.
         */
        public boolean canSend;

        public CustomFileSender(File file, OnCustomSendCallback callback) {
            this.file = file;
            this.callback = callback;
        }

        // 重新打开文件，从指定包之后继续发送
        public void resumeFromChunk(final int chunkStart) {
            // Closing the gate first makes the send loop idle in its wait branch during the 200 ms
            // pause, instead of reading the stream that is about to be replaced.
            this.canSend = false;
            (new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (CustomFileSender.this.fileStream != null) {
                        try {
                            CustomFileSender.this.fileStream.close();
                            // A new FileInputStream starts at byte 0, so the loop rereads earlier
                            // chunks and drops them by skipChunks rather than seeking.
                            CustomFileSender.this.fileStream = new FileInputStream(CustomFileSender.this.file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    CustomFileSender.this.waitCount = 0;
                    // Example: chunkStart 5 sets bytesSent to 5 × 4072 = 20360 and skipChunks to
                    // 6. Chunks 1–5 are reread and dropped, and chunk 6 is the first one sent
                    // again. It is counted as chunk 6 because chunkIndex restarts at 0.
                    CustomFileSender.this.bytesSent = chunkStart * CustomFileSender.this.chunkSize;
                    CustomFileSender.this.chunkIndex = 0;
                    CustomFileSender.this.skipChunks = chunkStart + 1;
                    // Reopened only after all counters are set, so the loop never reads with stale
                    // offsets.
                    CustomFileSender.this.canSend = true;
                }
            }).start();
        }

        @Override
        public void run() {
            try {
                // If opening fails, fileStream stays null, the sender clears itself and reports
                // onSendResult(0, 0, 0) in the else branch.
                this.fileStream = new FileInputStream(this.file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (this.fileStream != null) {
                this.chunkBuf = new byte[this.chunkSize];
                this.chunkIndex = 0;
                this.running = true;
                this.canSend = true;

                try {
                    this.totalBytes = this.fileStream.available();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int totalPkg = this.totalBytes / this.chunkSize;
                int lastPkg = this.totalBytes % this.chunkSize;
                try {
                    if (lastPkg > 0) {
                        ++totalPkg;
                    }
                    while (running) {
                        if (canSend) {
                            int len = fileStream.read(chunkBuf);
                            if (len <= 0) continue;
                            waitCount = 0;
                            ++chunkIndex;
                            // Drops the chunks that were already sent before a resume. Their bytes
                            // are not added to bytesSent because resumeFromChunk preset it.
                            if (chunkIndex < skipChunks) continue;
                            bytesSent += len;
                            if (chunkIndex == 12 && this.firstChunk) {
                                this.firstChunk = false;
                                continue;
                            }
                            sendPacketChunk(totalPkg, chunkIndex, len, chunkBuf);
                            // Chunks 10, 20, 30 and so on each end a batch. The next read waits
                            // for updateCustomSendState(2, …) or a resume.
                            if (chunkIndex > 0 && chunkIndex % 10 == 0) {
                                canSend = false;
                            }
                            // Once the last chunk is sent, bytesSent ≥ totalBytes and control
                            // falls through to the break below.
                            if (bytesSent < totalBytes) continue;
                        } else {
                            try {
                                waitCount++;
                                Thread.sleep(100);
                                // Waits 49 short sleeps silently. On the 50th, about 5 s after the
                                // pause began, the failure is reported and the loop ends.
                                if (waitCount < 50) {
                                    continue;
                                }
                                if (callback != null) {
                                    callback.onSendResult(-1, 0, 0);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        // Reached after the last chunk or after the permission timeout.
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        this.fileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Clears the session's reference in every exit path, so a new sendCustomData
                    // call can start.
                    P2PSession.this.customFileSender = null;
                }
            } else {
                P2PSession.this.customFileSender = null;
                if (this.callback != null) {
                    this.callback.onSendResult(0, 0, 0);
                }
            }
        }
    }

    // 自定义数据分包：24 字节头 + 数据，写入通道 3
    protected int sendPacketChunk(int totalPackets, int curPacket, int packetLen, byte[] data) {
        // Returns 0 without writing when data is null. Otherwise it returns the PPCS_Write result
        // for the whole header-plus-data buffer.
        if (data == null) {
            return 0;
        }
        XMLog.log("\u603b\u5305\u6570\uff1a" + totalPackets + "\u5f53\u524d\u5305\uff1a" + curPacket + "\u5305\u957f\u5ea6\uff1a" + packetLen);
        // Header layout, as getAVStreamHeader reads it: bytes 0–3 start code, 4 zero, 5 the byte
        // 0xE0 (224 unsigned), 6–7 left zero, 8–9 total packets, 10–11 current packet, 12–13 data
        // length, 14–15 the value 3, 16–23 zero.
        byte[] magic = ByteUtils.intToBytes(1437226410);
        byte[] zero = new byte[]{0};// 固定
        byte[] temp = new byte[]{-32};// 固定
        // Counts and lengths are cast to short, so only their low 16 bits are sent. For example,
        // 40000 packets would go out as -25536.
        byte[] allPacket = ByteUtils.shortToBytes((short) totalPackets);// 总包数
        byte[] curPacketNum = ByteUtils.shortToBytes((short) curPacket);// 当前包
        byte[] packetDataSize = ByteUtils.shortToBytes((short) packetLen);// 包长度
        byte[] cmdTag = ByteUtils.shortToBytes((short) 3);// 固定
        // A full 4072-byte chunk gives a 4096-byte write.
        int len = packetLen + 24;
        byte[] buf = new byte[len];
        System.arraycopy(magic, 0, buf, 0, magic.length);
        System.arraycopy(zero, 0, buf, 4, 1);
        System.arraycopy(temp, 0, buf, 5, 1);
        System.arraycopy(allPacket, 0, buf, 8, allPacket.length);
        System.arraycopy(curPacketNum, 0, buf, 10, curPacketNum.length);
        System.arraycopy(packetDataSize, 0, buf, 12, packetDataSize.length);
        System.arraycopy(cmdTag, 0, buf, 14, cmdTag.length);
        // Copies packetLen bytes, so data must hold at least that many.
        System.arraycopy(data, 0, buf, 24, packetLen);
        byte[] header = new byte[24];
        System.arraycopy(buf, 0, header, 0, 24);
        // The header and data go out in one write on channel 3.
        return PPCS_APIs.PPCS_Write(sessionHandle, (byte) 3, buf, len);
    }

    /**
     * Returns -9999 without writing while 10240 or more bytes are still queued for sending, so
     * frames are dropped rather than queued while the link is backed up. Example: 8000 queued
     * bytes lets the write through, 12000 does not. The queue size always comes from channel 2,
     * whatever channelIndex is.
     */
    protected int sendRawData(int channelIndex, byte[] data) {
        int bufferSize = getBufferSize();
        if (bufferSize < 10240) {
            return PPCS_APIs.PPCS_Write(sessionHandle, (byte) channelIndex, data, data.length);
        } else {
            return -9999;
        }
    }

    /**
     * Returns the pending send size reported by PPCS_Check_Buffer for channel 2. The receive size
     * is ignored, and if the check fails the array stays 0.
     */
    private int getBufferSize() {
        int[] txSize = new int[1];
        int[] rxSize = new int[1];
        PPCS_APIs.PPCS_Check_Buffer(sessionHandle, (byte) 2, txSize, rxSize);
        return txSize[0];
    }

    /**
     * Ends all stream, command and heartbeat activity by clearing the mode flags. Each thread
     * exits on its next loop check. The session handle stays open, unlike in stopConnectDevice.
     */
    protected void stopStreamComCtrlBuffer() {
        if (videoPipeline != null) {
            videoPipeline.resetChannel(0);
            audioPipeline.resetChannel(0);
            streamDecoder.resetChannel(0);
        }

        // AV 状态关闭
        videoLive = false;
        running = false;
        audioActive = false;
        playbackActive = false;
        talkbackActive = false;
        thumbFetchActive = false;

        // 命令通道状态关闭
        commandActive = false;
        // Dropping the thread references at once lets a later start spawn new readers even while
        // the old ones finish their last read.
        videoThread = null;
        audioThread = null;

        // 心跳关闭
        heartbeatActive = false;
    }

    /**
     * Sends the raw parameters under any command id on channel 0, with the same request tracking
     * as every sendCommand call.
     */
    public int sendCustomCommandID(int commandId, byte[] parameters) {
        return sendCommand((byte) 0, commandId, parameters);
    }

    /**
     * Rebuilds JPEG frames from channel 1 packets, which must arrive numbered 1, 2, 3… with one
     * frame number. Any gap discards the frame. The end marker FF D9 is appended after the last
     * packet, and the whole buffer then goes to jpegCallback.
     */
    private class JpegAssembler {
        private int expectedPack;
        private boolean assembling;
        private int frameNum;
        private ByteBlockBuffer jpegBuf;
        /**
         * The JPEG end-of-image marker, added after the last packet of a frame.
         */
        byte[] jpegMarker = {(byte) 0xff, (byte) 0xd9};
        private StringBuffer log = new StringBuffer();
        /**
         * One-shot capture buffer with a capacity of 102400 bytes, filled by appendAudio.
         */
        private ByteBlockBuffer audioBuf = new ByteBlockBuffer(102400);

        /**
         * Because assembling becomes false and expectedPack becomes 1, only a packet numbered 1
         * can start storing again after a reset. The 1 MiB buffer is allocated once and then
         * reused.
         */
        public void reset() {
            assembling = false;
            expectedPack = 1;
            frameNum = 0;
            if (jpegBuf == null) {
                jpegBuf = new ByteBlockBuffer(1048576);
            } else {
                jpegBuf.reset();
            }
        }

        /**
         * Example: packets 1 and 2 of frame 7 are stored and expectedPack becomes 3. If packet 4
         * comes next, the check fails, the buffer resets, and when the last packet arrives
         * assembling is false, so nothing is delivered for frame 7.
         */
        public synchronized void assembleJpeg(AVStreamHeader header, byte[] payload) {
            if (payload != null && header != null) {
                log.delete(0, log.length());
                // Packet 1 always starts a new frame, even over a partly built one. Its first four
                // payload bytes go into the log.
                if (header.m_CurPacketNum == 1) {
                    reset();
                    this.frameNum = header.m_FrameNum;
                    this.assembling = true;
                    log.append("------------------------:\n");
                    log.append(Integer.toHexString(payload[0] & 0xff)).append(" ");
                    log.append(Integer.toHexString(payload[1] & 0xff)).append(" ");
                    log.append(Integer.toHexString(payload[2] & 0xff)).append(" ");
                    log.append(Integer.toHexString(payload[3] & 0xff)).append(" ");
                    log.append("\n");
                }
                log.append(" f:" + frameNum + " i:" + expectedPack + " pack:" + header.m_CurPacketNum + " pack_cnt:" + header.m_PacketCnt + " ds:" + payload.length + " as:" + header.m_PacketDataSize);
                log.append("\n");
                // A packet is stored only when it is exactly the next expected number of the frame
                // begun by packet 1.
                if (this.assembling && this.expectedPack == header.m_CurPacketNum && this.jpegBuf != null
                        && this.frameNum == header.m_FrameNum) {
                    this.expectedPack++;
                    this.jpegBuf.append(payload);
                    log.append("store\n");
                } else {
                    // After this reset, later packets of the same frame also fail the check,
                    // because expectedPack is back to 1.
                    this.reset();
                    log.append("lose\n");
                }
                // The frame number is cleared on the last packet whether or not it was delivered.
                if (header.isLastPack()) {
                    if (this.assembling) {
                        jpegBuf.append(jpegMarker);
                        if (jpegCallback != null) {
                            byte[] bytes = jpegBuf.read(jpegBuf.size());
                            jpegCallback.onJpegResult(header.m_FrameNum, bytes);
                        }
                    }
                    this.frameNum = 0;
                }
                if (logStreamCallback != null) {
                    logStreamCallback.sendPair("frame:" + header.m_FrameNum, log.toString());
                }
            }
        }

        /**
         * Appends the payloads passed in until the buffer holds more than 99328 bytes. The next
         * call then sends the whole buffer once to logStreamCallback and drops the buffer, so all
         * later calls return at once.
         */
        public void appendAudio(byte[] header, byte[] audio) {
            if (audioBuf == null) return;
            if (audioBuf.size() > 99328) {
                byte[] write = audioBuf.read(audioBuf.size());
                if (logStreamCallback != null) {
                    logStreamCallback.sendBytes(write);
                }
                audioBuf = null;
            } else {
                if (header != null) audioBuf.append(header);
                audioBuf.append(audio);
            }
        }
    }

    class SyncToken {
    }

    /**
     * Action 1 restarts the upload after chunk resumeFrom, and only when 0 ≤ resumeFrom <
     * totalPackets. For example, with 20 packets, resumeFrom 20 is ignored. Action 2 lets the next
     * batch of ten chunks go. Other actions, or no running upload, do nothing.
     */
    public void updateCustomSendState(int action, int totalPackets, int resumeFrom) {
        if (this.customFileSender == null) return;
        switch (action) {
            case 1:
                if (resumeFrom >= 0 && resumeFrom < totalPackets) {
                    this.customFileSender.resumeFromChunk(resumeFrom);
                }
                break;
            case 2:
                this.customFileSender.canSend = true;
                break;
        }
    }

    class BufferDrainThread extends Thread {
        @Override
        public void run() {
            running = false;
            while (running) {
                if (sessionHandle != -1 && audioQueue.size() <= 0) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            audioQueue.clear();
        }
    }

    /**
     * Reads a chunked transfer from channel 3 in two phases: first a 24-byte header once that many
     * bytes are buffered, then its payload once header.m_PacketDataSize bytes are buffered.
     * Packets must come in order. Progress and gaps are reported back to the device as command
     * 9999, and each in-order payload goes to customReadCallback.
     */
    class CustomChannelReader implements Runnable {
        byte[] buf;
        int[] lens;
        AVStreamHeader header;
        public boolean running = false;
        byte[] headerBuf = new byte[24];
        int[] headerLen = new int[]{24};
        /**
         * Next packet number wanted. It starts at 1 and returns to 1 after the last packet of a
         * transfer.
         */
        private int expectedPacket = 1;

        /**
         * The JSON carries CommId and, for ids 1 and 2, the packet counts. Here 0 is sent for an
         * unreadable header, 1 for a gap, 2 after every tenth packet, and 3 when the last packet
         * arrives.
         */
        private void sendCustomProgress(int commandId, int totalPackets, int currentPacket) {
            JSONObject json = new JSONObject();
            try {
                json.put("CommId", commandId);
                if (commandId == 1 || commandId == 2) {
                    json.put("TotalPacket", totalPackets);
                    json.put("CurPacket", currentPacket);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            P2PSession.this.sendCustomCommandID(9999, json.toString().getBytes());
        }

        @Override
        public void run() {
            while (running) {
                if (sessionHandle >= 0) {
                    int[] txSize = new int[1];
                    int[] rxSize = new int[1];
                    // Reads happen only when enough bytes are already buffered, so each PPCS_Read
                    // with its 1000 ms limit gets complete data.
                    if (PPCS_APIs.PPCS_Check_Buffer(sessionHandle, (byte) 3, txSize, rxSize) >= 0) {
                        // Phase 1: with no header pending, read one.
                        if (header == null && rxSize[0] >= 24) {
                            PPCS_APIs.PPCS_Read(sessionHandle, (byte) 3, headerBuf, headerLen, 1000);
                            header = PacketCodec.parseStreamHeader(headerBuf);
                            if (header == null) {
                                sendCustomProgress(0, 0, 0);
                            }
                            // A good header moves the loop to phase 2 on its next pass. A bad one
                            // has been reported, and phase 1 repeats.
                            continue;
                        }
                        // Phase 2: read exactly the announced payload.
                        if (header != null && rxSize[0] >= header.m_PacketDataSize) {
                            XMLog.log("cur >>> " + header.m_CurPacketNum);
                            lens = new int[1];
                            buf = new byte[header.m_PacketDataSize];
                            lens[0] = buf.length;
                            PPCS_APIs.PPCS_Read(sessionHandle, (byte) 3, buf, lens, 1000);
                            // Example: with expectedPacket 4, packet 4 is accepted; packet 6 is
                            // read, reported with CommId 1 (total, 6) and dropped while 4 is still
                            // awaited; packet 3 is read and dropped with no report.
                            if (header.m_CurPacketNum >= expectedPacket) {
                                if (expectedPacket != header.m_CurPacketNum) {
                                    sendCustomProgress(1, header.m_PacketCnt, header.m_CurPacketNum);
                                    header = null;
                                    continue;
                                }
                                // The last packet ends the transfer, so the next one starts from
                                // packet 1.
                                if (header.m_PacketCnt == header.m_CurPacketNum) {
                                    expectedPacket = 1;
                                    sendCustomProgress(3, 0, 0);
                                } else {
                                    expectedPacket++;
                                    // Reports every tenth packet, which lines up with the sender
                                    // pausing after each tenth chunk.
                                    if (header.m_CurPacketNum % 10 == 0) {
                                        sendCustomProgress(2, header.m_PacketCnt, header.m_CurPacketNum);
                                    }
                                }
                                if (customReadCallback == null) {
                                    continue;
                                }
                                customReadCallback.onReadData(buf, header.m_PacketCnt, header.m_CurPacketNum);
                            }
                            header = null;
                            continue;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignored while a reader already exists. The callback is stored before the reader starts so
     * the first packet can reach it.
     */
    public void startCustomChannelReadThread(OnCustomReadCallback callback) {
        if (this.customChannelReader == null) {
            this.customReadCallback = callback;
            this.customChannelReader = new CustomChannelReader();
            this.customChannelReader.running = true;
            TaskExecutor.cancel(this.customChannelReader);
            TaskExecutor.execute(customChannelReader);
        }
    }

    // ============ 公共 API ============

    public void isResetDev(int designatedParameter) {
    }

    public String getVersion() {
        return "1.3.3-20210313";
    }

    protected static void setUploadLog(boolean flag) {
    }

    public static void setContext(Context context) {
        if (context != null) {
            context.getApplicationContext();
        }
    }

    /**
     * The DID of the last connect attempt, set before the connect result is known.
     */
    public String getConnectDID() {
        return this.connectDid;
    }

    /**
     * Connects directly by DID, starts the channel 0 reader (plus the heartbeat on the old
     * protocol) and sends a login with an empty user id. It returns the session handle. On failure
     * that handle is negative and the listener has already had onConnectfailed with it.
     */
    @Deprecated
    protected int startConnectDevice(String did, int channel, byte connectMode, String user, String pass) {
        int handle = this.connectByDid(did, channel, connectMode, user, pass);
        if (handle >= 0) {
            this.startCommandThreads();
            this.sendLoginCommand(user, pass, "");
        } else {
            this.notifyConnectFailed(this.sessionHandle);
        }
        return this.sessionHandle;
    }

    /**
     * Connects with the P2P parameters, then logs in with the device's user name, password and
     * user id. Returns the handle, which is negative on failure.
     */
    protected int startConnectDevice(ParamConnectDev paramConnectDev, ParamConnectP2P paramConnectP2P) {
        int handle = this.connectP2P(paramConnectDev, paramConnectP2P);
        if (handle >= 0) {
            this.startCommandThreads();
            this.sendLoginCommand(paramConnectDev.getUserName(), paramConnectDev.getPassword(), paramConnectDev.getUserId());
        } else {
            this.notifyConnectFailed(this.sessionHandle);
        }
        return this.sessionHandle;
    }

    /**
     * With no init parameters, this behaves like the two-parameter variant. Otherwise it logs in
     * with the video, mic and res flags and starts the channel 1 and channel 2 readers for the
     * flags equal to 1, whatever the login write returned.
     */
    protected int startConnectDevice(ParamConnectDev paramConnectDev, ParamConnectP2P paramConnectP2P, ParamInitDev paramInitDev) {
        int handle = this.connectP2P(paramConnectDev, paramConnectP2P);
        if (handle >= 0) {
            this.startCommandThreads();
            if (paramInitDev == null) {
                this.sendLoginCommand(paramConnectDev.getUserName(), paramConnectDev.getPassword(), paramConnectDev.getUserId());
                return this.sessionHandle;
            }

            this.sendLoginWithFlags(paramConnectDev.getUserName(), paramConnectDev.getPassword(),
                    paramInitDev.getEnableVideo(), paramInitDev.getEnableMic(), paramInitDev.getRes());

            if (paramInitDev.getEnableVideo() == 1) {
                this.startVideoThreads();
            }

            if (paramInitDev.getEnableMic() == 1) {
                this.startAudioThreads();
            }
        } else {
            this.notifyConnectFailed(this.sessionHandle);
        }
        return this.sessionHandle;
    }

    /**
     * Plain DID connect using connect mode 0x0E and an empty user id.
     */
    @Deprecated
    protected int startConnectDevice(String did, int channel, String user, String pass) {
        int handle = this.connectByDid(did, channel, (byte) 0x0E, user, pass);
        if (handle >= 0) {
            this.startCommandThreads();
            this.sendLoginCommand(user, pass, "");
        } else {
            this.notifyConnectFailed(this.sessionHandle);
        }
        return this.sessionHandle;
    }

    /**
     * 根据DID和channel进行连接，同时开启视频、录音
     *
     * @param enableVideo 视频开关
     * @param enableMic   录音开关
     */
    @Deprecated
    protected int startConnectDevice(String did, int channel, byte connectMode, String user, String pass, int enableVideo, int enableMic, int res) {
        // Like the plain DID connect, but the login carries the video, mic and res flags, and the
        // readers start for each flag equal to 1.
        int handle = this.connectByDid(did, channel, connectMode, user, pass);
        if (handle >= 0) {
            this.startCommandThreads();
            this.sendLoginWithFlags(user, pass, enableVideo, enableMic, res);

            if (enableVideo == 1) {
                this.startVideoThreads();
            }

            if (enableMic == 1) {
                this.startAudioThreads();
            }
        } else {
            this.notifyConnectFailed(this.sessionHandle);
        }

        return this.sessionHandle;
    }

    /**
     * Returns the raw PPCS session struct, or null whenever PPCS_Check does not return 0.
     */
    @Deprecated
    public st_PPCS_Session getSeesionInfo() {
        Log.e("m_handleSession", "m_handleSession---->" + sessionHandle);
        st_PPCS_Session sessionInfo = new st_PPCS_Session();
        if (PPCS_APIs.PPCS_Check(sessionHandle, sessionInfo) == 0) {
            return sessionInfo;
        }
        return null;
    }

    /**
     * Copies local, WAN and remote addresses and the connection mode from PPCS_Check into a
     * P2PInfo. Returns null when the check does not return 0, for example when there is no
     * session.
     */
    public P2PInfo getSessionInfo() {
        Log.e("m_handleSession", "m_handleSession---->" + sessionHandle);
        st_PPCS_Session sessionInfo = new st_PPCS_Session();
        if (PPCS_APIs.PPCS_Check(sessionHandle, sessionInfo) == 0) {
            P2PInfo p2p = new P2PInfo();
            p2p.setLocalAddress(sessionInfo.getMyLocalIP());
            p2p.setLocalAddressPort(sessionInfo.getMyLocalPort());
            p2p.setMode(sessionInfo.getMode());
            p2p.setRemoteAddress(sessionInfo.getRemoteIP());
            p2p.setRemoteAddressPort(sessionInfo.getRemotePort());
            p2p.setWanAddress(sessionInfo.getMyWanIP());
            p2p.setWanAddressPort(sessionInfo.getMyWanPort());
            return p2p;
        }
        return null;
    }

    /**
     * 根据session判断是否已连接
     */
    public boolean isConnected(int session) {
        // Adopts an existing session handle. If PPCS_Check accepts it, the handle becomes this
        // session's, the reply handler is prepared on a main-named thread, and the command reader
        // starts. If the check fails, it returns false and the stored handle stays as it was.
        st_PPCS_Session sessionInfo = new st_PPCS_Session();
        XMLog.loginStartTime = System.currentTimeMillis();
        if (PPCS_APIs.PPCS_Check(session, sessionInfo) == 0) {
            this.sessionHandle = session;

            // The main thread is detected only by the thread's name.
            if (Thread.currentThread().getName().contains("main")) {
                onMainThread = true;
                this.initHandler();
            } else {
                onMainThread = false;
            }

            connected = true;
            startCommandThreads();
            return true;
        }
        return false;
    }

    /**
     * Devices with these DID prefixes use the new protocol. The DID must not be null.
     */
    private boolean isSupportedDevice(String did) {
        return did.startsWith("ZTZF") || did.startsWith("DDMPP") || did.startsWith("DMS");
    }

    /**
     * Returns the first index in [start, end) where content occurs in byteArray, or -1 for null or
     * empty input or no match. An end past the array is clamped. Example: searching {1, 2} in {5,
     * 1, 2, 3} from 0 to 4 returns 1.
     */
    public static int getByteIndexOf(byte[] byteArray, byte[] content, int start, int end) {
        if (byteArray != null && content != null && byteArray.length != 0 && content.length != 0) {
            int i = start;
            int ii;
            if (end > byteArray.length) {
                end = byteArray.length;
            }
            while (i < end) {
                if (byteArray[i] == content[0] && content.length + i < end) {
                    ii = 1;
                    while (ii < content.length && byteArray[i + ii] == content[ii]) {
                        ++ii;
                    }
                    if (ii == content.length) {
                        return i;
                    }
                }
                ++i;
            }
        }
        return -1;
    }

    /**
     * Keeps only the first 320 bytes of longer audio packets; shorter ones are returned unchanged.
     */
    private byte[] limitPacket(byte[] audioData) {
        if (audioData.length > 320) {
            byte[] result = new byte[320];
            System.arraycopy(audioData, 0, result, 0, 320);
            return result;
        }
        return audioData;
    }

    /**
     * Command 2 asks for live video. The channel 1 readers start only if the write returned 0 or
     * more.
     */
    protected int startVideoStream() {
        int result = sendCommand((byte) 0, 2, this.buildChannelJson(this.channel).toString().getBytes());
        if (result >= 0) {
            this.startVideoThreads();
        }
        return result;
    }

    /**
     * audioActive is cleared before sending, so the audio reader can stop even if the command
     * fails. It exits only when talkbackActive is also false.
     */
    private int sendStopAudio() {
        this.audioActive = false;
        if (useNewProtocol) {
            return sendCommand((byte) 0, 5, ChannelJsonBuilder.buildChannelOnlyJson(channel));
        }
        return sendCommand((byte) 0, 9, this.buildChannelJson(channel).toString().getBytes());
    }

    /**
     * Sends a header-only packet straight to PPCS_Write. Unlike sendCommand, it creates no
     * pendingRequests record. The heartbeat uses it.
     */
    private int sendShortCmd(int channel, int commandType) {
        if (useNewProtocol) {
            byte[] sendParameters = PacketCodec.buildEmptyCmdPacket((short) commandType);
            return PPCS_APIs.PPCS_Write(this.sessionHandle, (byte) channel, sendParameters, sendParameters.length);
        }
        byte[] sendParameters = PacketCodec.buildCmdPacket((short) commandType);
        return PPCS_APIs.PPCS_Write(this.sessionHandle, (byte) channel, sendParameters, sendParameters.length);
    }

    /**
     * Holds camera_sn from the session and the default channel. getJSON(String) takes the serial
     * from its argument instead.
     */
    public JSONObject getJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("camera_sn", cameraSn);
            object.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public JSONObject getJSON(String sn) {
        JSONObject object = new JSONObject();
        try {
            object.put("camera_sn", sn);
            object.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The new protocol sends the header-only command 10, and the old one sends 100 with a channel
     * payload.
     */
    protected int getDeviceInformation() {
        if (useNewProtocol) {
            return sendShortCmd(0, 10);
        }
        return sendCommand((byte) 0, 100, PayloadBuilder.buildChannelPayload(channel));
    }

    /**
     * Sends the phone's current Unix seconds, zone offset and DST offset as command 313. The
     * constant 500 is passed to the builder unchanged.
     */
    protected int syncDevicetime() {
        return sendCommand((byte) 0, 313, PayloadBuilder.buildTimeSync(TimeUtils.currentUnixSeconds(), 500,
                TimeUtils.getZoneOffsetSeconds(), TimeUtils.getDstOffset()));
    }

    protected int sendTimeSync(long time, int zoneOffset, int dstOffset) {
        return sendCommand((byte) 0, 313, PayloadBuilder.buildTimeSync(time, 500, zoneOffset, dstOffset));
    }

    protected int syncDeviceTime(long time, int zone, String region, int timeFormat) {
        return sendCommand((byte) 0, 313, PayloadBuilder.buildTimeSyncWithZone(time, zone, region, timeFormat));
    }

    protected int getDeviceTime() {
        return sendCommand((byte) 0, 315, PayloadBuilder.buildDeviceTimeGet());
    }

    protected int syncQuickVoice() {
        return sendCommand((byte) 0, 373, PayloadBuilder.buildQuickVoiceSync());
    }

    protected int getUpdateStatus() {
        return sendCommand((byte) 0, 115, PayloadBuilder.buildChannelPayload(channel));
    }

    protected int getDeviceConnectedSessionNum() {
        return sendCommand((byte) 0, 121, PayloadBuilder.buildSessionNum());
    }

    /**
     * Proves the old password without sending it: six random digits r are generated, and MD5 of
     * "user:r:password" goes with r and the new password as command 301.
     */
    protected int changeDevicePassword(String userName, String password, String newPassword) {
        String random = RandomDigits.generate(6);
        return sendCommand((byte) 0, 301, PayloadBuilder.buildChangePassword(userName, random,
                Md5Utils.md5(userName + ":" + random + ":" + password), newPassword));
    }

    protected int clearCameraMatchInfo(int cameraIndex, int type) {
        return sendCommand((byte) 0, 1001, PayloadBuilder.buildClearMatchInfo(cameraIndex, type));
    }

    protected int sendChannelQuery(int cameraIndex) {
        return sendCommand((byte) 0, 322, PayloadBuilder.buildChannelQuery(cameraIndex));
    }

    protected int gatewayRegister(int cameraIndex) {
        return sendCommand((byte) 0, 1005, PayloadBuilder.buildGatewayRegister(cameraIndex));
    }

    protected int manualRecordVideo(int cameraIndex, int status) {
        return sendCommand((byte) 0, 901, PayloadBuilder.buildManualRecord(status, cameraIndex));
    }

    protected int manualSnapshot(int cameraIndex, int type, int count, long time, int width, int height) {
        return sendCommand((byte) 0, 900, PayloadBuilder.buildManualSnapshot(cameraIndex, type, count, time, width, height));
    }

    /**
     * JSON with camera_sn, channel and camera_on, sent as command 17.
     */
    protected int setCameraSwitch(int channelIndex, int cameraOn) {
        JSONObject jsonObject = this.getJSON();
        try {
            jsonObject.put("camera_on", cameraOn);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return sendCommand((byte) 0, 17, jsonObject.toString().getBytes());
    }

    protected int setCameraScreenBrightness(int screenBrightness) {
        return sendCommand((byte) 0, 43, PayloadBuilder.buildScreenBrightness(screenBrightness));
    }

    /**
     * Each CameraSceneInfo becomes one object in camera_scene. A null list sends an empty array.
     */
    protected int setDeviceSceneMode(int sceneMode, List<CameraSceneInfo> cameraScene) {
        JSONObject jsonObject = this.getJSON();
        try {
            jsonObject.put("scene_mode", sceneMode);

            JSONArray jsonArray = new JSONArray();
            if (cameraScene != null) {
                for (CameraSceneInfo sceneInfo : cameraScene) {
                    JSONObject jSONObjectInfo = new JSONObject();
                    jSONObjectInfo.put("camera_sn", sceneInfo.getCameraSn());
                    jSONObjectInfo.put("record_state", sceneInfo.isRecordState());
                    jSONObjectInfo.put("push_state", sceneInfo.isPushState());
                    jSONObjectInfo.put("camera_alarm_state", sceneInfo.isCameraAlarmState());
                    jSONObjectInfo.put("base_alarm_state", sceneInfo.isBaseAlarmState());
                    jsonArray.put(jSONObjectInfo);
                }
            }
            jsonObject.put("camera_scene", jsonArray);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return sendCommand((byte) 0, 16, jsonObject.toString().getBytes());
    }

    protected int setIRMode(int cameraIndex, int irMode) {
        return sendCommand((byte) 0, 308, PayloadBuilder.buildIrMode(irMode, cameraIndex));
    }

    protected int setIRMode(int cameraIndex, int irMode, int startTime, int stopTime) {
        return sendCommand((byte) 0, 308, PayloadBuilder.buildIrModeFull(irMode, cameraIndex, startTime, stopTime));
    }

    protected int setMirrorMode(int cameraIndex, int mirrorMode) {
        return sendCommand((byte) 0, 307, PayloadBuilder.buildMirrorMode(mirrorMode, cameraIndex));
    }

    protected int setPIRSwitch(int cameraIndex, int pIRMode) {
        return sendCommand((byte) 0, 309, PayloadBuilder.buildPirSwitch(pIRMode, cameraIndex));
    }

    protected int setPIRSensitivity(int cameraIndex, int pirSensitivity) {
        return sendCommand((byte) 0, 310, PayloadBuilder.buildPirSensitivity(pirSensitivity, cameraIndex));
    }

    protected int setArmingInfo(int arming, JSONArray planList, int cameraIndex) {
        return sendCommand((byte) 0, 311, PayloadBuilder.buildArmingInfoSet(cameraIndex, arming, planList));
    }

    protected int getPIRSensitivity(int cameraIndex) {
        return sendCommand((byte) 0, 112, PayloadBuilder.buildPirSensitivityGet(cameraIndex));
    }

    protected int getPIRSwitch(int cameraIndex) {
        return sendCommand((byte) 0, 111, PayloadBuilder.buildPirSwitchGet(cameraIndex));
    }

    protected int getIRMode(int cameraIndex) {
        return sendCommand((byte) 0, 110, PayloadBuilder.buildIrModeGet(cameraIndex));
    }

    protected int getMirrorMode(int cameraIndex) {
        return sendCommand((byte) 0, 109, PayloadBuilder.buildMirrorGet(cameraIndex));
    }

    protected int getArmingInfo(int cameraIndex) {
        return sendCommand((byte) 0, 107, PayloadBuilder.buildArmingInfo(cameraIndex));
    }

    protected int getArmStatus(int cameraIndex) {
        return sendCommand((byte) 0, 108, PayloadBuilder.buildArmStatus(cameraIndex));
    }

    protected int getMotionDetectParam(int cameraIndex) {
        return sendCommand((byte) 0, 105, PayloadBuilder.buildMotionParamGet(cameraIndex));
    }

    protected int getCameraLockStatus(int cameraIndex) {
        return sendCommand((byte) 0, 113, PayloadBuilder.buildLockStatus(cameraIndex));
    }

    /**
     * Passes both the session's default channel and the given camera index to the builder.
     */
    protected int setRadarSensitivity(int cameraIndex, int radarSensitivity) {
        return sendCommand((byte) 0, 126, PayloadBuilder.buildRadarSensitivity(channel, cameraIndex, radarSensitivity));
    }

    protected int getVideoFrameRate(int cameraIndex) {
        return sendCommand((byte) 0, 356, PayloadBuilder.buildFrameRate(cameraIndex));
    }

    protected int getSDCardInformation() {
        return sendCommand((byte) 0, 102, PayloadBuilder.buildChannelPayload(channel));
    }

    protected int getCameraInfo(int cameraIndex) {
        return sendCommand((byte) 0, 103, PayloadBuilder.buildCameraInfo(cameraIndex));
    }

    protected int getRecordFileCfgLen() {
        return sendCommand((byte) 0, 104, PayloadBuilder.buildChannelPayload(channel));
    }

    protected int getCameraSignal(int cameraIndex) {
        return sendCommand((byte) 0, 123, PayloadBuilder.buildBattery(cameraIndex));
    }

    protected int getCameraUSBStatus(int cameraIndex) {
        return sendCommand((byte) 0, 124, PayloadBuilder.buildUsbStatus(cameraIndex));
    }

    protected int getCameraBattery(int cameraIndex) {
        return sendCommand((byte) 0, 101, PayloadBuilder.buildBattery(cameraIndex));
    }

    protected int getMotionDetectStatus(int cameraIndex) {
        return sendCommand((byte) 0, 106, PayloadBuilder.buildArmingInfo(cameraIndex));
    }

    protected int getAllTimeRecordParam(int cameraIndex) {
        return sendCommand((byte) 0, 122, PayloadBuilder.buildAllTimeRecord(cameraIndex));
    }

    protected int setCameraAlarmVolume(int cameraIndex, int volume) {
        return sendCommand((byte) 0, 21, PayloadBuilder.buildAlarmVolume(cameraIndex, volume));
    }

    protected int setToneLanguage(int cameraIndex) {
        return sendCommand((byte) 0, 300, PayloadBuilder.buildToneLanguage(cameraIndex));
    }

    protected int getLightSwitch(int cameraIndex) {
        return sendCommand((byte) 0, 328, PayloadBuilder.buildLightSwitchGet(cameraIndex));
    }

    protected int getRecMode(int cameraIndex) {
        return sendCommand((byte) 0, 342, PayloadBuilder.buildRecModeGet(cameraIndex));
    }

    protected int getCameraTone(int cameraIndex) {
        return sendCommand((byte) 0, 365, PayloadBuilder.buildCameraTone(cameraIndex));
    }

    protected int getAlarmSoundStatus(int cameraIndex) {
        return sendCommand((byte) 0, 352, PayloadBuilder.buildAlarmSoundStatus(cameraIndex));
    }

    protected int getCameraVolume(int cameraIndex) {
        return sendCommand((byte) 0, 368, PayloadBuilder.buildCameraVolume(cameraIndex));
    }

    protected int setLightSwitch(int cameraIndex, int lightSwitch) {
        return sendCommand((byte) 0, 329, PayloadBuilder.buildLightSwitchSet(cameraIndex, lightSwitch));
    }

    protected int setCameraTone(int tone, int cameraIndex) {
        return sendCommand((byte) 0, 366, PayloadBuilder.buildCameraToneSet(tone, cameraIndex));
    }

    protected int setAlarmSoundStatus(int cameraIndex, int type, int status) {
        return sendCommand((byte) 0, 353, PayloadBuilder.buildAlarmSound(cameraIndex, type, status));
    }

    protected int setRecMode(int cameraIndex, int recMode, int startTime, int stopTime) {
        return sendCommand((byte) 0, 343, PayloadBuilder.buildRecModeFull(cameraIndex, recMode, startTime, stopTime));
    }

    protected int setCameraVolume(int cameraIndex, int volume) {
        return sendCommand((byte) 0, 367, PayloadBuilder.buildAudioVolumeSet(cameraIndex, volume));
    }

    protected int setRecFileLengthByTime(int cameraIndex, int recFileLength, int videoQuality) {
        return sendCommand((byte) 0, 303, PayloadBuilder.buildRecLength(cameraIndex, recFileLength, videoQuality));
    }

    /**
     * The new protocol sends the header-only command 42. The old protocol sends 302 with the
     * channel payload.
     */
    protected int formatSDCard() {
        if (useNewProtocol) {
            return sendShortCmd(0, 42);
        }
        return sendCommand((byte) 0, 302, PayloadBuilder.buildChannelPayload(channel));
    }

    /**
     * Command 305 in both protocols; only the body builder differs.
     */
    protected int setResolution(int cameraIndex, int videoQuality) {
        if (useNewProtocol) {
            return sendCommand((byte) 0, 305, ChannelJsonBuilder.buildChannelResJson(videoQuality, cameraIndex));
        }
        return sendCommand((byte) 0, 305, PayloadBuilder.buildResolution(videoQuality, cameraIndex));
    }

    protected int setBitRate(int cameraIndex, int bitRate) {
        if (useNewProtocol) {
            return sendCommand((byte) 0, 306, ChannelJsonBuilder.buildChannelBitrateJson(bitRate, cameraIndex));
        }
        return sendCommand((byte) 0, 306, PayloadBuilder.buildBitRate(bitRate, cameraIndex));
    }

    protected int getWiFiListInfo(int cameraIndex, boolean userScanFlag) {
        return sendCommand((byte) 0, 14, PayloadBuilder.buildWifiList(cameraIndex, userScanFlag));
    }

    protected int setVideoQuality(int cameraIndex, int videoQuality) {
        return sendCommand((byte) 0, 321, PayloadBuilder.buildVideoQuality(videoQuality, cameraIndex));
    }

    /**
     * The microphone (4/5) and speaker (6/7) commands always send the channel JSON, whichever
     * protocol is active.
     */
    protected int closeCameraMic() {
        return sendCommand((byte) 0, 5, this.buildChannelJson(channel).toString().getBytes());
    }

    protected int openCameraMic() {
        return sendCommand((byte) 0, 4, this.buildChannelJson(channel).toString().getBytes());
    }

    protected int closeCameraSpeaker() {
        return sendCommand((byte) 0, 7, this.buildChannelJson(channel).toString().getBytes());
    }

    protected int openCameraSpeaker() {
        return sendCommand((byte) 0, 6, this.buildChannelJson(channel).toString().getBytes());
    }

    protected int rebootDevice() {
        return sendCommand((byte) 0, 314, PayloadBuilder.buildChannelPayload(channel));
    }

    protected int searchRecordDateList() {
        return sendCommand((byte) 0, 116, PayloadBuilder.buildChannelPayload(channel));
    }

    /**
     * JSON with camera_sn, channel and option, sent as command 23.
     */
    protected int optionSDCard(int option) {
        JSONObject jsonObject = this.getJSON();
        try {
            jsonObject.put("option", option);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendCommand((byte) 0, 23, jsonObject.toString().getBytes());
    }

    protected int getSDCardRecycleFlag(int cameraIndex) {
        return sendCommand((byte) 0, 334, PayloadBuilder.buildRecycleFlagGet(cameraIndex));
    }

    protected int setSDCardRecycleFlag(int cameraIndex, int flag) {
        return sendCommand((byte) 0, 335, PayloadBuilder.buildRecycleFlagSet(cameraIndex, flag));
    }

    protected int getVideoSCATTR(int cameraIndex) {
        return sendCommand((byte) 0, 340, PayloadBuilder.buildVideoScatterGet(cameraIndex));
    }

    protected int setVideoSCATTR(int cameraIndex, int totalScatter, int scatterState, int x, int y) {
        return sendCommand((byte) 0, 341, PayloadBuilder.buildVideoScatterSet(cameraIndex, totalScatter, scatterState, x, y));
    }

    protected int xMP2P_CMD_GET_PLANRECORDINFO(int cameraIndex) {
        return sendCommand((byte) 0, 318, PayloadBuilder.buildPlanRecordGet(cameraIndex));
    }

    protected int xMP2P_CMD_SET_PLANRECORDINFO(int planRecord) {
        return sendCommand((byte) 0, 317, PayloadBuilder.buildPlanRecordSet(planRecord));
    }

    /**
     * Only sends the command. The audio readers for talkback are started by the playback methods
     * and startAudioThreads, not here.
     */
    protected int startTalkback() {
        if (useNewProtocol) {
            return sendCommand((byte) 0, 6, ChannelJsonBuilder.buildChannelCloseJson(channel));
        }
        return this.sendCommand((byte) 0, 10, this.buildChannelJson(channel).toString().getBytes());
    }

    protected int stopTalkback() {
        if (useNewProtocol) {
            return sendCommand((byte) 0, 7, ChannelJsonBuilder.buildChannelStatusJson(channel));
        }
        return this.sendCommand((byte) 0, 11, this.buildChannelJson(channel).toString().getBytes());
    }

    protected int notifyTinkleSyncRing() {
        JSONObject jsonObject = this.buildChannelJson(channel);
        try {
            jsonObject.put("camera_sn", cameraSn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 384, jsonObject.toString().getBytes());
    }

    protected int notifyTinkleCheckVersion() {
        JSONObject jsonObject = this.buildChannelJson(channel);
        try {
            jsonObject.put("camera_sn", cameraSn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 385, jsonObject.toString().getBytes());
    }

    /**
     * The camerasn argument goes under tinkle_sn, while camera_sn keeps the session's own serial.
     */
    protected int cleanTinkle(String camerasn, String macAddress) {
        JSONObject jsonObject = this.buildChannelJson(channel);
        try {
            jsonObject.put("camera_sn", cameraSn);
            jsonObject.put("tinkle_sn", camerasn);
            jsonObject.put("mac", macAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 386, jsonObject.toString().getBytes());
    }

    protected int setTinkleVolume(int value) {
        JSONObject jsonObject = this.buildChannelJson(channel);
        try {
            jsonObject.put("camera_sn", cameraSn);
            jsonObject.put("volume", value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 383, jsonObject.toString().getBytes());
    }

    /**
     * Here the sn argument replaces the session serial under camera_sn.
     */
    protected int playQuickReply(String sn, long musicid) {
        JSONObject jsonObject = this.buildChannelJson(channel);
        try {
            jsonObject.put("camera_sn", sn);
            jsonObject.put("quick_id", musicid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 380, jsonObject.toString().getBytes());
    }

    protected int configTinkleMode(String token) {
        JSONObject jsonObject = this.buildChannelJson(channel);
        try {
            jsonObject.put("camera_sn", cameraSn);
            jsonObject.put("token", token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 381, jsonObject.toString().getBytes());
    }

    protected int configTinkleMusic(int position, int customId) {
        JSONObject jsonObject = this.buildChannelJson(channel);
        try {
            jsonObject.put("custom_id", customId);
            jsonObject.put("position", position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 382, jsonObject.toString().getBytes());
    }

    /**
     * Flags and thread references are cleared before the stop command is sent, so the channel 1
     * readers end even if the write fails.
     */
    protected int stopVideoStream() {
        this.videoLive = false;
        this.running = false;
        XMLog.log(2, "m_TreadSeparateVideoData---> over  1");
        this.videoThread = null;
        this.audioThread = null;
        return this.sendCommand((byte) 0, 3, this.buildChannelJson(channel).toString().getBytes());
    }

    protected int resetCameraParamWithChannel(int channel) {
        return sendCommand((byte) 0, 1003, PayloadBuilder.buildResetCamera(channel));
    }

    protected int factoryDevice() {
        return sendCommand((byte) 0, 1000, PayloadBuilder.buildChannelPayload(channel));
    }

    /**
     * Command 41 in both protocols, with a body built for the active one.
     */
    protected int syncDeviceInfo() {
        if (useNewProtocol) {
            return sendCommand((byte) 0, 41, ChannelJsonBuilder.buildChannelPingJson(channel));
        }
        return sendCommand((byte) 0, 41, PayloadBuilder.buildDeviceSync(channel));
    }

    protected int setBaseStationTone(int channelIndexId) {
        return sendCommand((byte) 0, 362, PayloadBuilder.buildBaseTone(channel, channelIndexId));
    }

    protected int getBaseStationTone() {
        return sendCommand((byte) 0, 361, PayloadBuilder.buildBaseToneGet(channel));
    }

    protected int setCameraTamperAlarm(int channelIndexId, int status) {
        return sendCommand((byte) 0, 360, PayloadBuilder.buildTamperSet(channelIndexId, status));
    }

    protected int getCameraTamperAlarm(int channelIndexId) {
        return sendCommand((byte) 0, 359, PayloadBuilder.buildTamperAlarm(channelIndexId));
    }

    protected int setPresButtonLed(int channelIndexId, int led_ctrl, int select_music) {
        return sendCommand((byte) 0, 358, PayloadBuilder.buildPresButtonSet(channelIndexId, led_ctrl, select_music));
    }

    protected int getPresButtonLed(int channelIndexId, int led_ctrl) {
        return sendCommand((byte) 0, 357, PayloadBuilder.buildPresButtonLed(channelIndexId, led_ctrl));
    }

    protected int setMagnetSensor(int ctrl) {
        return sendCommand((byte) 0, 360, PayloadBuilder.buildSensorCtrl(ctrl));
    }

    protected int setMagnetSensor(String channelId, int status) {
        return sendCommand((byte) 0, 360, PayloadBuilder.buildSensorCtrlNamed(channelId, status));
    }

    protected int setGravitySensor(int ctrl) {
        return sendCommand((byte) 0, 371, PayloadBuilder.buildSensorCtrl(ctrl));
    }

    protected int setGravitySensor(String channelId, int ctrl) {
        return sendCommand((byte) 0, 371, PayloadBuilder.buildSensorCtrlNamed(channelId, ctrl));
    }

    /**
     * The new protocol uses command 40 with channel JSON; the old one uses 1004 with a binary
     * payload.
     */
    protected int notifyGateWayNewVersion() {
        if (useNewProtocol) {
            return sendCommand((byte) 0, 40, ChannelJsonBuilder.buildChannelOpenJson(channel));
        }
        return sendCommand((byte) 0, 1004, PayloadBuilder.buildGatewayVersion(channel));
    }

    protected int notifyGateWayNewVersion(int cameraItemId) {
        if (useNewProtocol) {
            return sendCommand((byte) 0, 40, ChannelJsonBuilder.buildChannelOpenJson(cameraItemId));
        }
        return sendCommand((byte) 0, 1004, PayloadBuilder.buildGatewayVersion(cameraItemId));
    }

    /**
     * Command 1002 with version, type and camera index, whichever protocol is active.
     */
    protected int notifyGateWayNewVersion(String version, int type, int cameraIndex) {
        return sendCommand((byte) 0, 1002, PayloadBuilder.buildGatewayVersionNotify(version, type, cameraIndex));
    }

    protected int setAlarmSoundStatus(int cameraIndex, int ctrl, int volume, int duration) {
        return sendCommand((byte) 0, 353, PayloadBuilder.buildAlarmSoundSet(cameraIndex, ctrl, volume, duration));
    }

    protected int setCorridorLightsSwitch(int cameraIndex, int status) {
        return sendCommand((byte) 0, 350, PayloadBuilder.buildCorridorSwitch(cameraIndex, status));
    }

    protected int getCorridorLightsSwitch(int cameraIndex) {
        return sendCommand((byte) 0, 351, PayloadBuilder.buildCorridorSwitchGet(cameraIndex));
    }

    protected int setCorridorLightsMode(int cameraIndex, int mode, int auto) {
        return sendCommand((byte) 0, 349, PayloadBuilder.buildCorridorMode(cameraIndex, mode, auto));
    }

    protected int getCorridorLightsMode(int cameraIndex) {
        return sendCommand((byte) 0, 348, PayloadBuilder.buildCorridorModeGet(cameraIndex));
    }

    /**
     * JSON with camera_sn, channel and re_trigger, sent as command 331.
     */
    public int setAlarmReTriggerTime(int reTrigger) {
        JSONObject jsonObject = this.getJSON();
        try {
            jsonObject.put("re_trigger", reTrigger);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendCommand((byte) 0, 331, jsonObject.toString().getBytes());
    }

    protected int setCameraAutoAnswer(int auto) {
        return sendCommand((byte) 0, 363, PayloadBuilder.buildAutoAnswerSet(auto));
    }

    protected int setDeviceAudioVol(int channelIndexId, int auto) {
        return sendCommand((byte) 0, 325, PayloadBuilder.buildAlarmVolume(channelIndexId, auto));
    }

    protected int setDeviceMicVol(int value) {
        JSONObject jsonObject = this.buildChannelJson(channel);
        try {
            jsonObject.put("volume", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 377, jsonObject.toString().getBytes());
    }

    protected int getDeviceAudioVol(int value) {
        return sendCommand((byte) 0, 326, PayloadBuilder.buildAudioVolume(value));
    }

    /**
     * Same as startAudio: it sends the audio start command and, if that succeeds, starts the
     * channel 2 reader.
     */
    protected int startAudioStream() {
        return this.startAudio();
    }

    protected int stopAudioStream() {
        return this.sendStopAudio();
    }

    protected int setAlarmTime(int newVersion, int status) {
        return sendCommand((byte) 0, 331, PayloadBuilder.buildAlarmTime(newVersion, status));
    }

    protected int getAlarmTime(int cameraIndex) {
        return sendCommand((byte) 0, 330, PayloadBuilder.buildAlarmTimeGet(cameraIndex));
    }

    /**
     * spotlight_bri is added only when bri > 0. isDouble == 1 selects command 28, and any other
     * value selects 27.
     */
    protected int setSpotlight(int ctrl, int bri, int isDouble) {
        JSONObject jsonObject = this.buildChannelJson(channel);
        try {
            jsonObject.put("ctrl", ctrl);
            if (bri > 0) {
                jsonObject.put("spotlight_bri", bri);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isDouble != 1) {
            return this.sendCommand((byte) 0, 27, jsonObject.toString().getBytes());
        }
        return this.sendCommand((byte) 0, 28, jsonObject.toString().getBytes());
    }

    protected int mqttCtrl(int ctrl) {
        JSONObject jsonObject = this.buildChannelJson(channel);
        try {
            jsonObject.put("ctrl", ctrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 29, jsonObject.toString().getBytes());
    }

    protected int getPlanAlarmSwitch(int cameraItemId) {
        return sendCommand((byte) 0, 344, PayloadBuilder.buildPlanAlarmGet(cameraItemId));
    }

    protected int setPlanAlarmSwitch(int newVersion, int status, int planId, int enable) {
        return sendCommand((byte) 0, 345, PayloadBuilder.buildPlanAlarm(newVersion, status, planId, enable));
    }

    /**
     * Binary form of command 304. The JSON overload below sends the same command with an area
     * array and the session serial.
     */
    protected int setMotionDetectParam(int pos, int type_1, int type_2, int type_3, int alarmsound,
                                       int recduration, int alarmtime, int area_count, int cameraIndex) {
        return sendCommand((byte) 0, 304, PayloadBuilder.buildMotionParamSet(cameraIndex, pos, type_1, type_2, type_3,
                alarmsound, recduration, alarmtime, area_count));
    }

    protected int setMotionDetectParam(int cameraIndex, int alarm_type, int alarm_interval, JSONArray area) {
        return sendCommand((byte) 0, 304, PayloadBuilder.buildMotionParamJson(cameraIndex, this.cameraSn, alarm_interval, alarm_type, area));
    }

    protected int ctrlMotorPTZ(int cameraIndex, int ctrlType, int direct, short steps, short stepSpeed) {
        JSONObject jsonObject = this.buildChannelJson(channel);
        try {
            jsonObject.put("ctrl", cameraIndex);
            jsonObject.put("motor", ctrlType);
            jsonObject.put("direction", direct);
            jsonObject.put("steps", steps);
            jsonObject.put("speed", stepSpeed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 378, jsonObject.toString().getBytes());
    }

    protected int ctrlMotorPTZ(String sn) {
        JSONObject jsonObject = this.buildChannelJson(channel);
        try {
            jsonObject.put("camera_sn", sn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 379, jsonObject.toString().getBytes());
    }

    protected int getMotionDetectionLevel(int cameraIndex) {
        return sendCommand((byte) 0, 336, PayloadBuilder.buildMotionLevelGet(cameraIndex));
    }

    protected int setMotionDetectionLevel(int cameraIndex, int level) {
        return sendCommand((byte) 0, 337, PayloadBuilder.buildMotionLevelSet(cameraIndex, level));
    }

    protected int getAudioRecCalFlag(int cameraIndex) {
        return sendCommand((byte) 0, 332, PayloadBuilder.buildAudioRecCalGet(cameraIndex));
    }

    protected int setAudioRecCalFlag(int cameraIndex, int calFlag) {
        return sendCommand((byte) 0, 333, PayloadBuilder.buildAudioRecCal(cameraIndex, calFlag));
    }

    protected int getOSDDisplay(int cameraIndex) {
        return sendCommand((byte) 0, 346, PayloadBuilder.buildOsdGet(cameraIndex));
    }

    protected int setOSDDisplay(int cameraIndex, int osdShift) {
        return sendCommand((byte) 0, 347, PayloadBuilder.buildOsdSet(cameraIndex, osdShift));
    }

    protected int getRecFileTime(int cameraIndex) {
        return sendCommand((byte) 0, 338, PayloadBuilder.buildRecFileTimeGet(cameraIndex));
    }

    protected int setRecFileTime(int cameraIndex, int seconds) {
        return sendCommand((byte) 0, 339, PayloadBuilder.buildRecFileTimeSet(cameraIndex, seconds));
    }

    /**
     * Command 120 with either a list of paths or a single path.
     */
    protected int deleteRecFileOfStorage(String fileName, List<String> list) {
        return sendCommand((byte) 0, 120, PayloadBuilder.buildDeleteFileList(fileName, list));
    }

    protected int deleteRecFileOfStorage(String fileName, String filePath) {
        return sendCommand((byte) 0, 120, PayloadBuilder.buildDeleteFile(fileName, filePath));
    }

    protected int setRecMode(int cameraIndex, int mode) {
        return sendCommand((byte) 0, 343, PayloadBuilder.buildRecModeSet(cameraIndex, mode));
    }

    protected int setCameraVideoMode(int cameraIndex, int mode) {
        return sendCommand((byte) 0, 319, PayloadBuilder.buildVideoModeSet(mode, cameraIndex));
    }

    protected int getCameraVideoMode(int cameraIndex) {
        return sendCommand((byte) 0, 320, PayloadBuilder.buildVideoModeGet(cameraIndex));
    }

    protected int setPowerFreq(int freq) {
        JSONObject jsonObject = this.getJSON();
        try {
            jsonObject.put("freq", freq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 128, jsonObject.toString().getBytes());
    }

    protected int getDSPStatus() {
        return this.sendCommand((byte) 0, 130, this.getJSON().toString().getBytes());
    }

    protected int setChargeMode(int mode) {
        JSONObject jsonObject = this.getJSON();
        try {
            jsonObject.put("mode", mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 131, jsonObject.toString().getBytes());
    }

    protected int setVoiceCode(String voice) {
        JSONObject jsonObject = this.buildChannelJson(channel);
        try {
            jsonObject.put("voice_code", voice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 129, jsonObject.toString().getBytes());
    }

    /**
     * JSON with camera_sn, channel, work_mode, clip_length and re_trigger, sent as command 25.
     */
    public int setCameraWorkMode(int workMode, int clipLength, int reTrigger) {
        JSONObject jsonObject = this.getJSON();
        try {
            jsonObject.put("work_mode", workMode);
            jsonObject.put("clip_length", clipLength);
            jsonObject.put("re_trigger", reTrigger);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 25, jsonObject.toString().getBytes());
    }

    /**
     * Uses the given serial, not the session's. setWiFiConnectStatus passes the session serial
     * here.
     */
    protected int setAutoConnect(String camerasn, int autoconnect) {
        JSONObject jsonObject = this.getJSON(camerasn);
        try {
            jsonObject.put("auto_connect", autoconnect);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 375, jsonObject.toString().getBytes());
    }

    /**
     * snlist must not be null. The serials keep their order in sn_list, and an empty list sends an
     * empty array.
     */
    protected int getCameraStatusList(List<String> snlist) {
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        int i = 0;
        while (i < snlist.size()) {
            array.put(snlist.get(i));
            i++;
        }
        try {
            jsonObject.put("sn_list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 376, jsonObject.toString().getBytes());
    }

    protected int setWideDynaRange(int status) {
        return this.sendCommand((byte) 0, 127, PayloadBuilder.buildWideDyna(status));
    }

    protected int ctrlRecord(int cameraid, int alarm_level) {
        return this.sendCommand((byte) 0, 316, PayloadBuilder.buildRecordCtrl(cameraid, alarm_level));
    }

    protected int lockCamera(int enable, int camera_id) {
        return this.sendCommand((byte) 0, 400, PayloadBuilder.buildLockCamera(camera_id, enable));
    }

    protected int uploadDeviceLog(int device) {
        return this.sendCommand((byte) 0, 2000, PayloadBuilder.buildChannelPayload(device));
    }

    protected int debugMode(int state, int mode) {
        JSONObject jsonObject = this.getJSON();
        try {
            jsonObject.put("debug", mode);
            jsonObject.put("type", "DSP");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.sendCommand((byte) 0, 2002, jsonObject.toString().getBytes());
    }

    /**
     * Sends command 401 only under the new protocol. Otherwise it returns -999999 without writing.
     */
    protected int setCameraBackgroundMode(int device, int autoControl, int defaultBackground) {
        if (useNewProtocol) {
            return sendCommand((byte) 0, 401, ChannelJsonBuilder.buildChannelModeJson(device, autoControl, defaultBackground));
        }
        return -999999;
    }

    protected int getCameraAutoAnswer(int camera_id) {
        return this.sendCommand((byte) 0, 364, PayloadBuilder.buildAutoAnswer(camera_id));
    }

    protected int xMP2P_CMD_GET_VIDEOAREAPTZ(int camera_id, int device) {
        return this.sendCommand((byte) 0, 324, PayloadBuilder.buildVideoAreaGet(camera_id, device));
    }

    protected int xMP2P_CMD_SET_VIDEOAREAPTZ(int camera_id, int device, int startX, int startY, int width, int height) {
        return this.sendCommand((byte) 0, 323, PayloadBuilder.buildVideoAreaSet(camera_id, device, startX, startY, width, height));
    }

    /**
     * Asks for a recorded thumbnail with command 118. On success, readers start only when channel
     * 1 is idle, and thumbFetchActive is set. If readers already run, only videoLive is set, which
     * keeps the existing AVReceiveThread looping.
     */
    protected int startFetchRecThumb(String date, String file, int id) {
        int ret = this.sendCommand((byte) 0, 118, PayloadBuilder.buildThumbFetch(id, date, file));
        if (ret >= 0) {
            if (videoThread == null && !videoLive && !thumbFetchActive && !playbackActive) {
                thumbFetchActive = true;
                videoThread = new AVReceiveThread();
                videoThread.start();
                audioThread = new StreamProcessThread();
                audioThread.start();
            } else {
                videoLive = true;
            }
            running = true;
        }
        return ret;
    }

    /**
     * Command 202 with the default channel, the state and the offset value.
     */
    protected int playRecOffsetCtrl(int state, int value) {
        return this.sendCommand((byte) 0, 202, PayloadBuilder.buildRecordOffset(channel, state, value));
    }

    protected int stopFetchRecThumb() {
        return this.sendCommand((byte) 0, 119, PayloadBuilder.buildChannelPayload(channel));
    }

    protected int xMP2P_CMD_SET_DOMAN(String id) {
        return this.sendCommand((byte) 0, 5002, PayloadBuilder.buildSetDomain(id));
    }

    protected int xMP2P_CMD_GET_DOMAN() {
        return this.sendCommand((byte) 0, 5001, PayloadBuilder.buildChannelPayload(channel));
    }

    /**
     * ctrl 3 is handled locally: it clears the playback and talkback flags so the readers wind
     * down, sends nothing and returns 0. Other values send command 201.
     */
    protected int playRecViewCtrl(int token, int ctrl, int recordPack) {
        if (ctrl == 3) {
            this.resetFlags();
            return 0;
        }
        int ret = this.sendCommand((byte) 0, 201, PayloadBuilder.buildPlayViewCtrl(token, ctrl, recordPack));

        // ctrl 0 with a successful write starts or reuses the channel 1 readers and the channel 2
        // reader. Talkback marks audio playback here.
        if (ctrl == 0 && ret >= 0) {
            if (videoThread == null && !videoLive && !thumbFetchActive && !playbackActive) {
                playbackActive = true;
                videoThread = new AVReceiveThread();
                videoThread.start();
                audioThread = new StreamProcessThread();
                audioThread.start();
            } else {
                videoLive = true;
            }
            running = true;

            // Playback audio uses talkbackActive, which keeps AudioReceiveThread looping just as
            // audioActive does.
            if (audioAvThread == null && !talkbackActive && !audioActive) {
                talkbackActive = true;
                audioAvThread = new AudioReceiveThread();
                audioAvThread.start();
                bufferThread = new BufferDrainThread();
                bufferThread.start();
            } else {
                talkbackActive = true;
            }
        }
        return ret;
    }

    /**
     * Starts playback of a recorded file with command 200. On success it starts or reuses both the
     * channel 1 readers and the channel 2 reader, the same way playRecViewCtrl does for ctrl 0.
     */
    protected int playDeviceRecordVideo(String date, String file, int offset, int length) {
        int ret = this.sendCommand((byte) 0, 200, PayloadBuilder.buildPlayRecord(length, date, file, offset));
        if (ret >= 0) {
            if (videoThread == null && !videoLive && !thumbFetchActive && !playbackActive) {
                playbackActive = true;
                videoThread = new AVReceiveThread();
                videoThread.start();
                audioThread = new StreamProcessThread();
                audioThread.start();
            } else {
                // With readers already running, setting playbackActive keeps the current
                // AVReceiveThread looping for playback.
                playbackActive = true;
            }
            running = true;
            if (audioAvThread == null && !talkbackActive && !audioActive) {
                talkbackActive = true;
                audioAvThread = new AudioReceiveThread();
                audioAvThread.start();
                bufferThread = new BufferDrainThread();
                bufferThread.start();
            } else {
                talkbackActive = true;
            }
        }
        return ret;
    }

    /**
     * Command 117 with page, date and search type.
     */
    protected int searchRecordFileList(int searchType, String date, int pageIndex) {
        return sendCommand((byte) 0, 117, PayloadBuilder.buildRecordFileList(pageIndex, date, searchType));
    }

    protected int setWiFiConnectStatus(int enable) {
        return this.setAutoConnect(this.cameraSn, enable);
    }

    /**
     * Uses mode 3 and the default channel. The three-argument overload lets the caller pick the
     * mode.
     */
    protected int configWIFI(String ssid, String pwd) {
        return this.sendCommand((byte) 0, 312, PayloadBuilder.buildWifiConfig(ssid, pwd, 3, this.channel));
    }

    protected int configWIFI(String ssid, String pwd, int mode) {
        return this.sendCommand((byte) 0, 312, PayloadBuilder.buildWifiConfig(ssid, pwd, mode, this.channel));
    }

    protected int xMP2P_CMD_GET_SESSION_NUM(int cameraIndex) {
        return sendCommand((byte) 0, 122, PayloadBuilder.buildCameraInfo(cameraIndex));
    }

    /**
     * Calling it more than once is harmless: the channel 0 reader starts only when commandActive
     * is false. streamDecoder is created first because parseStream uses it on that thread.
     */
    protected void startCommandThreads() {
        if (!this.commandActive) {
            if (this.streamDecoder == null) {
                this.streamDecoder = new AudioFilter2();
            }

            this.commandActive = true;
            this.commandThread = new CommandReceiveThread();
            this.commandThread.start();
        }

        // Old-protocol sessions get the keep-alive. startHeartbeat itself prevents a second
        // thread.
        if (!useNewProtocol) {
            this.startHeartbeat();
        }
    }

    /**
     * Spawns the channel 2 reader only when none exists and no audio flag is set. Otherwise
     * setting audioActive keeps the running reader looping.
     */
    private void startAudioThreads() {
        if (audioAvThread == null && !audioActive && !talkbackActive) {
            audioActive = true;
            audioAvThread = new AudioReceiveThread();
            audioAvThread.start();
            bufferThread = new BufferDrainThread();
            bufferThread.start();
        } else {
            audioActive = true;
        }
    }

    /**
     * Spawns the channel 1 reader and the resync worker only when channel 1 is idle. Otherwise
     * setting videoLive keeps the current pair looping.
     */
    private void startVideoThreads() {
        if (videoThread == null && !videoLive && !thumbFetchActive && !playbackActive) {
            videoLive = true;
            videoThread = new AVReceiveThread();
            videoThread.start();
            audioThread = new StreamProcessThread();
            audioThread.start();
        } else {
            videoLive = true;
        }

        running = true;
        XMLog.log("m_video_live_Running 2=" + videoLive);
    }

    /**
     * If an earlier heartbeat thread is still in its 3 s sleep, the field is non-null and no new
     * thread starts. The old thread keeps going because the flag is set again.
     */
    protected void startHeartbeat() {
        if (!this.heartbeatActive) {
            this.heartbeatActive = true;
            if (this.heartbeatThread == null) {
                this.heartbeatThread = new HeartbeatThread();
                this.heartbeatThread.start();
            }
        }
    }

    public int setVideoResolution(int videoQuality, int frameRate) {
        return sendCommand((byte) 0, 13, PayloadBuilder.buildVideoResolution(frameRate, videoQuality));
    }

    /**
     * Resets the pipelines, clears every mode flag and connected so all reader threads exit, then
     * closes the session. It returns the PPCS_ForceClose result for an open handle, otherwise the
     * current handle value, which is -1 or the failed connect's error code.
     */
    protected int stopConnectDevice() {
        if (videoPipeline != null) {
            videoPipeline.resetChannel(0);
            audioPipeline.resetChannel(0);
            if (streamDecoder != null) streamDecoder.resetChannel(0);
        }
        this.commandActive = false;

        this.videoLive = false;
        this.running = false;
        this.audioActive = false;
        this.playbackActive = false;
        this.talkbackActive = false;
        this.thumbFetchActive = false;

        this.videoThread = null;
        this.audioThread = null;
        this.heartbeatActive = false;
        this.connected = false;
        int res;

        XMLog.log("ForceClose--------->m_handleSession=" + this.sessionHandle);
        XMLog.log("ForceClose--------->connectting=" + connecting);

        // After closing, the handle goes back to -1, so later reads and writes do not reuse the
        // closed handle.
        if (this.sessionHandle >= 0) {
            res = PPCS_APIs.PPCS_ForceClose(this.sessionHandle);
            this.connecting = false;
            XMLog.log("ForceClose--------->m_handleSession=" + this.sessionHandle + ", close=" + res);
            this.sessionHandle = -1;
            return res;
        }
        // No handle yet but a connect in progress means connectP2P is still blocked in PPCS, and
        // PPCS_Connect_Break interrupts it.
        if (this.connecting) {
            PPCS_APIs.PPCS_Connect_Break();
            this.connecting = false;
        }
        return this.sessionHandle;
    }

    /**
     * Returns 0 for a null file, -1 while an upload is running, -2 with no open session, and 1
     * once the sender is queued. The callback is given to signaCallback before these checks, so a
     * rejected call still replaces it.
     */
    protected int sendCustomData(File file, OnCustomSendCallback customSendCallback) {
        int res = 0;
        if (file != null) {
            if (this.signaCallback != null) {
                this.signaCallback.setOnCustomSendCallback(customSendCallback);
            }
            if (this.customFileSender != null) {
                res = -1;
            } else if (this.sessionHandle >= 0) {
                this.customFileSender = new CustomFileSender(file, customSendCallback);
                TaskExecutor.cancel(this.customFileSender);
                TaskExecutor.execute(customFileSender);
                res = 1;
            } else {
                res = -2;
            }
        }
        return res;
    }

    /**
     * Clearing both flags ends the send loop at its next check. The field is cleared here so a new
     * upload can start at once.
     */
    public void cancelSendCustomData() {
        if (this.customFileSender != null) {
            this.customFileSender.canSend = false;
            this.customFileSender.running = false;
            TaskExecutor.cancel(this.customFileSender);
            this.customFileSender = null;
        }
    }

    /**
     * Stops the channel 3 reader at its next loop check and detaches both callbacks.
     */
    public void stopCustomChannelReadThread() {
        if (this.customChannelReader != null) {
            this.customChannelReader.running = false;
            TaskExecutor.cancel(this.customChannelReader);
            this.customChannelReader = null;
            this.customReadCallback = null;
        }
        if (this.signaCallback != null) {
            this.signaCallback.setOnCustomSendCallback(null);
        }
    }

    /**
     * The argument is the failed session value, which is negative when called after a failed
     * connect.
     */
    private void notifyConnectFailed(int handleSession) {
        if (this.streamListener != null) {
            this.streamListener.onConnectfailed(handleSession);
        }
    }

    /**
     * Two uppercase hex digits per byte, so {0x0A, 0xFF} becomes "0AFF". A null array throws
     * IllegalArgumentException.
     */
    public static final String byte2hex(byte[] b) {
        if (b == null) {
            throw new IllegalArgumentException(
                    "Argument b ( byte array ) is null! ");
        }
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xff);
            hs = hs + ((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return hs.toUpperCase();
    }

    /**
     * Records connect timing, picks the protocol from the DID prefix, then connects through the
     * server when a service string is given and directly otherwise. It returns the PPCS handle or
     * its negative error, and connected is set only on success.
     */
    private int connectP2P(final ParamConnectDev paramConnectDev, final ParamConnectP2P paramConnectP2P) {
        XMLog.log("ForceClose start connect --->");
        this.connecting = true;
        this.connectInfo = new ConnectInfo();
        this.connectInfo.setStartTime(System.currentTimeMillis());
        this.connectInfo.setSn(paramConnectDev.getSn());
        this.connectInfo.setDid(paramConnectDev.getDid());
        this.connectInfo.setConnectType(paramConnectP2P.getConnectMode());
        // PacketCodec gets the DID before any packet is built for this session.
        PacketCodec.setDdmppMode(paramConnectDev.getDid());
        this.packetSeq = 0;
        paramConnectDev.getUserName();
        paramConnectDev.getPassword();
        // The reply delivery mode is fixed here for the whole session.
        if (Thread.currentThread().getName().contains("main")) {
            this.onMainThread = true;
            this.initHandler();
        } else {
            this.onMainThread = false;
        }

        // Keeping -1 during the blocking connect makes a concurrent stopConnectDevice take its
        // connect-break path.
        this.sessionHandle = -1;
        this.connectDid = paramConnectDev.getDid();

        this.cameraSn = paramConnectDev.getSn();
        PayloadBuilder.setCameraSn(cameraSn);

        // The flag is only ever set to true here, never cleared.
        if (this.connectDid != null && this.isSupportedDevice(paramConnectDev.getDid())) {
            this.useNewProtocol = true;
        }

        this.channel = paramConnectDev.getChannel();

        int handle;
        if (paramConnectP2P.getServiceString() != null && !paramConnectP2P.getServiceString().isEmpty()) {
            // The signed wake-up POST runs on the executor in parallel with the blocking connect.
            // Its failures are only printed and do not affect the result.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WakeupRequest postJson = WakeupRequestFactory.create(paramConnectP2P.getServiceString(), paramConnectDev.getUserName());
                    if (postJson != null) {
                        try {
                            HttpsPoster.postSignedJson(postJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            handle = PPCS_APIs.PPCS_ConnectByServer(paramConnectDev.getDid(), paramConnectP2P.getConnectMode(), paramConnectP2P.getUdpPort(), paramConnectP2P.getServiceString());
        } else {
            handle = PPCS_APIs.PPCS_Connect(paramConnectDev.getDid(), paramConnectP2P.getConnectMode(), paramConnectP2P.getUdpPort());
        }
        this.sessionHandle = handle;

        this.connectInfo.setEndTime(System.currentTimeMillis());

        // Timing is reported only when a filter is set. P2P address details are added only for a
        // good handle.
        if (this.avDataFilter != null) {
            System.currentTimeMillis();
            this.connectInfo.setTimeConsume(this.connectInfo.getEndTime() - this.connectInfo.getStartTime());
            this.connectInfo.setSession(this.sessionHandle);
            if (this.sessionHandle >= 0) {
                this.connectInfo.setP2PInfo(getSessionInfo());
            }
            avDataFilter.p2pConnectInfo(this.connectInfo);
        }
        if (this.sessionHandle < 0) {
            return this.sessionHandle;
        }
        this.connected = true;
        return this.sessionHandle;
    }

    /**
     * Direct DID connect on UDP port 0. code and token are not used here; the login sends the
     * credentials afterwards.
     */
    private int connectByDid(String sDID, int channel, byte connectMode, String code, String token) {
        XMLog.log("ForceClose start connect --->");
        PayloadBuilder.setConnectDid(sDID);
        PacketCodec.setDdmppMode(sDID);
        this.packetSeq = 0;
        if (Thread.currentThread().getName().contains("main")) {
            this.onMainThread = true;
            this.initHandler();
        } else {
            this.onMainThread = false;
        }

        this.sessionHandle = -1;
        this.connectDid = sDID;

        if (sDID != null && this.isSupportedDevice(sDID)) {
            this.useNewProtocol = true;
        }

        this.channel = channel;

        if (this.sessionHandle < 0) {
            int handle = PPCS_APIs.PPCS_Connect(sDID, connectMode, 0);
            this.sessionHandle = handle;
            if (handle < 0) {
                return handle;
            }
            this.connected = true;
        }
        return this.sessionHandle;
    }

    public int setxMP2P_CMD_SET_OPT_CHANNEL(int channel) {
        return this.sendCommand((byte) 0, 12, this.buildChannelJson(channel).toString().getBytes());
    }

    protected int addCamera() {
        return sendCommand((byte) 0, 26, PayloadBuilder.buildChannelPayload(channel));
    }

    /**
     * The new protocol uses command 4 with its sync JSON, and the old one uses 8. The channel 2
     * reader starts only on a successful write.
     */
    private int startAudio() {
        int result;
        if (useNewProtocol) {
            result = sendCommand((byte) 0, 4, ChannelJsonBuilder.buildChannelSyncJson(channel));
        } else {
            result = sendCommand((byte) 0, 8, buildChannelJson(channel).toString().getBytes());
        }

        if (result >= 0) {
            this.startAudioThreads();
        }

        return result;
    }

    /**
     * Login as command 1. Six random digits r make the request unique, and auth is MD5 of
     * "user:r:password". For example, r = 042917 gives MD5("user:042917:password").
     */
    private int sendLoginWithFlags(String sAuth, String sPWD, int video, int mic, int res) {
        String random = "";

        for (int i = 0; i < 6; ++i) {
            random = random + String.valueOf((int) (Math.random() * 10.0D));
        }

        String auth = Md5Utils.md5(sAuth + ":" + random + ":" + sPWD);
        byte[] data = ChannelJsonBuilder.buildLoginJson(sAuth, random, auth, video, mic, res);
        return this.sendCommand((byte) 0, 1, data);
    }

    /**
     * Old-style login JSON carrying username, timestamp in milliseconds, the random digits,
     * user_id and the MD5 auth of "user:random:password".
     */
    private int sendLoginCommand(String sAuth, String sPWD, String userid) {
        JSONObject jsonObject = new JSONObject();
        String random = "";

        for (int i = 0; i < 6; ++i) {
            random = random + String.valueOf((int) (Math.random() * 10.0D));
        }

        try {
            jsonObject.put("username", sAuth);
            jsonObject.put("timestamp", System.currentTimeMillis());
            jsonObject.put("random", random);
            jsonObject.put("user_id", userid);
            jsonObject.put("auth", Md5Utils.md5(sAuth + ":" + random + ":" + sPWD));
            // This login always asks for video 0, mic 0 and res 1; sendLoginWithFlags is the
            // variant that passes them.
            jsonObject.put("video", 0);
            jsonObject.put("mic", 0);
            jsonObject.put("res", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this.sendCommand((byte) 0, 1, jsonObject.toString().getBytes());
    }

    // 图片数据：前 40 字节为图片头，之后为图片数据
    private int readPhotoData(AVStreamHeader header) {
        // Reads one photo packet from channel 1 and checks its 40-byte photo header. It joins
        // packets with avDecoder and reports the photo to streamListener once it is complete or
        // cannot be used. The header holds the start code, command, picture size, pack number,
        // type, a 9-byte DID text and an 11-byte send time.
        int[] lens = new int[1];
        byte[] buf = new byte[header.m_PacketDataSize];
        lens[0] = header.m_PacketDataSize;
        // The read result is kept so a type 1 photo whose last read failed is reported with null
        // data.
        int readRet = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 1, buf, lens, -1);
        // Packets shorter than the 40-byte photo header are dropped with -1.
        if (buf.length < 40) {
            return -1;
        }

        byte[] photoHeader = new byte[40];
        System.arraycopy(buf, 0, photoHeader, 0, 40);
        byte[] temp = new byte[4];
        System.arraycopy(photoHeader, 0, temp, 0, 4);
        // Returns -1 unless the photo header starts with the start code 1437226410.
        if (ByteUtils.bytesToInt(temp) != 1437226410) {
            return -1;
        }
        temp = new byte[4];
        System.arraycopy(photoHeader, 4, temp, 0, 4);
        int m_PhotoCmd = ByteUtils.bytesToInt(temp);
        temp = new byte[4];
        System.arraycopy(photoHeader, 8, temp, 0, 4);
        int m_PacketPictureSize = ByteUtils.bytesToInt(temp);
        // The picture must fit after the header. For example, a 1000-byte packet accepts sizes
        // 0–960 and rejects 961 with -1.
        if (m_PacketPictureSize < 0 || m_PacketPictureSize > buf.length - 40) {
            return -1;
        }
        temp = new byte[4];
        System.arraycopy(photoHeader, 12, temp, 0, 4);
        int m_PackNumber = ByteUtils.bytesToInt(temp);
        temp = new byte[4];
        System.arraycopy(photoHeader, 16, temp, 0, 4);
        int m_PhotosType = ByteUtils.bytesToInt(temp);

        // Bytes 20–28 hold the DID text and bytes 29–39 the send time, each decoded as UTF-8 and
        // trimmed.
        temp = new byte[9];
        System.arraycopy(photoHeader, 20, temp, 0, 9);
        String m_Did;
        try {
            m_Did = new String(temp, "utf-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            m_Did = null;
        }
        temp = new byte[11];
        System.arraycopy(photoHeader, 29, temp, 0, 11);
        String m_SendTime;
        try {
            m_SendTime = new String(temp, "utf-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            m_SendTime = null;
        }
        byte[] m_pPhotoData = new byte[m_PacketPictureSize];
        System.arraycopy(buf, 40, m_pPhotoData, 0, m_PacketPictureSize);
        if (avDecoder == null) {
            avDecoder = new FrameReassembler();
        }
        // Returns null while more packets of the same photo are still expected.
        byte[] photoData = avDecoder.assemble(m_pPhotoData, header.m_Sign, header.m_Cmd, header.m_PacketCnt, header.m_CurPacketNum);
        // An incomplete photo of any type except 0 returns 0 and leaves thumbFetchActive set,
        // waiting for the rest.
        if (photoData == null && m_PhotosType != 0) {
            return 0;
        }
        // Only type 1 with complete data and a good read delivers bytes, send time and DID. The
        // other cases report with null data and empty strings.
        if (m_PhotosType == 1) {
            if (photoData == null) {
                this.streamListener.onPhotoDataRet(m_PackNumber, m_PhotoCmd, m_PacketPictureSize, null, m_PhotosType, "", "");
                this.thumbFetchActive = false;
                return -999;
            }
            if (readRet >= 0) {
                this.streamListener.onPhotoDataRet(m_PackNumber, m_PhotoCmd, m_PacketPictureSize, photoData, m_PhotosType, m_SendTime, m_Did);
            } else {
                this.streamListener.onPhotoDataRet(m_PackNumber, m_PhotoCmd, m_PacketPictureSize, null, m_PhotosType, "", "");
            }
        } else {
            this.streamListener.onPhotoDataRet(m_PackNumber, m_PhotoCmd, m_PacketPictureSize, null, m_PhotosType, "", "");
        }
        // Every report ends the thumbnail fetch and returns -999.
        this.thumbFetchActive = false;
        return -999;
    }

    /**
     * Reads one command header from channel 0 once the receive buffer holds a full header: 16
     * bytes on the new protocol, 24 on the old. It passes the header to parseMessage or
     * parseStream. When not enough has arrived, or the buffer check failed, it sleeps 50 ms so
     * CommandReceiveThread does not spin.
     */
    private void readHeader(int totalLength, int ret) {
        int[] headerLen = new int[]{24};
        byte[] headerBuf = new byte[useNewProtocol ? 16 : 24];
        headerLen[0] = headerBuf.length;
        if (totalLength >= headerLen[0] && ret >= 0) {
            if (PPCS_APIs.PPCS_Read(this.sessionHandle, (byte) 0, headerBuf, headerLen, -1) >= 0) {
                if (useNewProtocol) {
                    parseMessage(headerBuf);
                } else {
                    parseStream(headerBuf);
                }
            }
        } else {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 从接收缓冲中按同步字查找帧头并解析视频帧；数据不足时结束本轮
    private void processRecvBuffer() {
        // Runs the resync step for chunk mode. It finds the start code in recvBuffer, drops any
        // bytes before it, reads a 24-byte header, and hands it to readVideoFrame, which takes its
        // payload from recvBuffer. When the payload has not fully arrived, the header is kept with
        // pendingLength until it has.
        if (this.sessionHandle == -1) return;

        try {
            // Each pass needs at least one header's worth of bytes and an open session.
            while (recvBuffer.size() >= 24 && sessionHandle >= 0) {
                // streamListener must be non-null, because it is the monitor shared with
                // readStreamChunk's writes.
                synchronized (streamListener) {
                    // A frame whose payload was short last time is retried once its pendingLength
                    // bytes are buffered. Until then the pass ends after a 30 ms wait.
                    if (pendingLength > 0) {
                        if (recvBuffer.size() < pendingLength) {
                            try {
                                Thread.sleep(30L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        pendingLength = readVideoFrame(pendingHeader, (byte) 1, false);
                    }
                    // The whole buffer is scanned, so the start code is found wherever it lies.
                    int peekHeaderSize = recvBuffer.size();
                    byte[] peekHeader = recvBuffer.peek(peekHeaderSize, true);
                    int ret = getByteIndexOf(peekHeader, syncWord, 0, peekHeaderSize);
                    // Example: the start code at index 6 drops the 6 bytes before it, leaving the
                    // header at the front.
                    if (ret > 0) {
                        recvBuffer.read(ret);
                    } else if (ret == -1) {
                        syncRetry++;
                        try {
                            Thread.sleep(30L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                syncRetry = 1;
                // Example: 30 buffered bytes with the start code at 6 leave 24, which are read as
                // a header. If its 1000-byte payload is not there yet, readVideoFrame returns 1000
                // and the header is kept as pending.
                if (recvBuffer.size() >= 24) {
                    pendingHeader = recvBuffer.read(24);
                    pendingLength = readVideoFrame(pendingHeader, (byte) 1, false);
                }
            }

            // A short pause between passes, because StreamProcessThread calls this in a tight
            // loop.
            Thread.sleep(20L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one channel 1 header. checkSize true reads the payload from the channel, while false
     * takes it from recvBuffer and returns the payload size when too few bytes are buffered. It
     * returns 0 once video or stop is handled, -2 for an unreadable header, and -999 otherwise,
     * which readAVHeader treats as failure.
     */
    protected int readVideoFrame(byte[] buf, byte channel, boolean checkSize) {
        AVStreamHeader header = PacketCodec.parseStreamHeader(buf);
        if (header == null) {
            XMLog.log("\u83b7\u53d6\u89c6\u9891\u6d41-->\u7a7a\u6570\u636e 2");
            return -2;
        }

        int[] lens = new int[1];
        byte[] readBuf = new byte[header.m_PacketDataSize];
        lens[0] = header.m_PacketDataSize;
        // Frame type 4 ends the stream: the playback flags are cleared, device message 101 is
        // raised, and the listener gets an empty frame retagged as type 10.
        if (header.m_FrameType == 4) {
            //停止直播流
            this.resetStream();
            if (this.streamListener != null) {
                header.m_FrameType = 10;
                this.streamListener.onVideoDataAVStreamHeader(new byte[0], 0, header);
            }
            return 0;
        }
        // Frame model 6 is a JPEG packet. It is always read straight from the channel with a 10 s
        // limit and passed to jpegAssembler.
        if (header.m_VideoFrameModel == 6) {
            //JPEG 图片
            PPCS_APIs.PPCS_Read(sessionHandle, channel, readBuf, lens, 10000);
            jpegAssembler.assembleJpeg(header, readBuf);
            jpegAssembler.appendAudio(null, readBuf);
            return lens[0];
        }
        // Frame model 1 is regular video, passed with its rate, resolution, packet numbers and
        // timestamp to videoPipeline.
        if (header.m_VideoFrameModel == 1) {
            //正常视频流
            if (checkSize) {
                PPCS_APIs.PPCS_Read(sessionHandle, channel, readBuf, lens, 10000);
            } else {
                // Example: a 1400-byte payload with 900 bytes buffered returns 1400 and reads
                // nothing, so processRecvBuffer keeps the header as pending.
                int leftBytes = recvBuffer.size();
                if (leftBytes < header.m_PacketDataSize) {
                    return header.m_PacketDataSize;
                }
                readBuf = recvBuffer.read(header.m_PacketDataSize);
            }

            // lens[0] starts as the payload size, so a zero-length frame skips the pipeline and
            // returns -999.
            if (lens[0] > 0) {
                this.videoPipeline.processPacket(readBuf, 0, 0, 0, header.m_FrameType,
                        header.m_AVFrameRate, header.m_VideoResolution[0],
                        header.m_VideoResolution[1], header.m_PacketCnt,
                        header.m_CurPacketNum, header.m_TimeStamp,
                        header.m_PacketDataSize, header);
                return 0;
            }
        } else if (header.m_VideoFrameModel == 224 && header.m_Cmd == 10) {
            this.resetStream();
        }

        // For any other header in direct mode the payload stays unread on channel 1. The negative
        // result makes readAVHeader switch to chunk mode, so the stream is found again by its
        // start code.
        return -999;
    }

    /**
     * Sends one outgoing talk frame on channel 2 through sendRawData, which may return -9999 when
     * the send queue is backed up. The old protocol numbers each frame with packetSeq + 1 and then
     * increments packetSeq.
     */
    protected int sendStreamData(byte[] writeBuf, int frameRate, int frameType, int timestamp) {
        if (useNewProtocol) {
            return sendRawData(2, PacketCodec.buildSimplePacket(writeBuf));
        }
        // With streamFlag 8, the four bytes right after the 24-byte header and the payload are
        // overwritten with the sequence number before increment. For example, packetSeq 7 puts 8
        // in the header and 7 in those bytes, and leaves packetSeq at 8.
        if (StreamFlags.streamFlag == 8) {
            byte[] pkg = PacketCodec.buildFramePacket(writeBuf, frameRate, packetSeq + 1);
            byte[] seqBytes = ByteUtils.intToBytes(packetSeq);
            System.arraycopy(seqBytes, 0, pkg, writeBuf.length + 24, seqBytes.length);
            packetSeq++;
            return this.sendRawData(2, pkg);
        }
        byte[] pkg = PacketCodec.buildFramePacket(writeBuf, frameRate, packetSeq + 1);
        packetSeq++;
        return this.sendRawData(2, pkg);
    }

    /**
     * Runs the resync step for as long as channel 1 is in any video, playback or thumbnail mode.
     */
    class StreamProcessThread extends Thread {
        @Override
        public void run() {
            while (videoLive || playbackActive || thumbFetchActive) {
                processRecvBuffer();
            }
        }
    }

    /**
     * Old-protocol audio: parses the 24-byte header, reads the payload from the same channel with
     * a 5 s limit, and sends it to audioPipeline only if the read succeeded and a listener is set.
     * Unreadable headers and empty payloads are skipped.
     */
    protected void readAudioFrame(byte[] buf, byte channels) {
        AVStreamHeader header = PacketCodec.parseStreamHeader(buf);
        if (header == null) {
            return;
        }
        int frameType = header.m_FrameType;
        int packetSize = header.m_PacketDataSize;
        if (packetSize <= 0) {
            return;
        }
        byte[] readBuf = new byte[packetSize];
        int[] lens = new int[]{packetSize};
        int result = PPCS_APIs.PPCS_Read(this.sessionHandle, channels, readBuf, lens, 5000);
        // streamFlag 8 trims each packet to 320 bytes before it reaches the pipeline.
        byte[] audioData = StreamFlags.streamFlag == 8 ? limitPacket(readBuf) : readBuf;
        if (result >= 0 && this.streamListener != null) {
            this.audioPipeline.processPacket(audioData, 0, header.m_PacketCnt,
                    header.m_CurPacketNum, header.m_TimeStamp,
                    header.m_PacketDataSize, header);
        }
    }

    /**
     * New-protocol audio: the header is parsed from the first 12 of the 24 bytes already read, and
     * the 12 bytes after it are the start of the payload. Example: a 640-byte payload takes 12
     * bytes from buf and reads the other 628 from channel 2.
     */
    protected void onAudioPacket(byte[] buf) {
        if (buf == null) {
            return;
        }
        AVStreamHeader header = PacketCodec.parseShortHeader(buf);
        if (header == null) {
            return;
        }
        int packetSize = header.m_PacketDataSize;
        if (packetSize <= 0) {
            return;
        }
        byte[] readBuf = new byte[packetSize];
        int inBuf = Math.min(packetSize, buf.length - 12);
        System.arraycopy(buf, 12, readBuf, 0, inBuf);
        if (inBuf < packetSize) {
            byte[] rest = new byte[packetSize - inBuf];
            int[] lens = new int[]{rest.length};
            // If reading the rest fails, the whole packet is dropped.
            if (PPCS_APIs.PPCS_Read(this.sessionHandle, (byte) 2, rest, lens, 5000) < 0) {
                return;
            }
            System.arraycopy(rest, 0, readBuf, inBuf, rest.length);
        }
        byte[] audioData = StreamFlags.streamFlag == 8 ? limitPacket(readBuf) : readBuf;
        // This path skips audioPipeline and calls the listener directly, so streamListener must be
        // set.
        streamListener.onAudioData(audioData, header.m_PacketDataSize, header.m_TimeStamp);
    }

    /**
     * Reads audio headers from channel 2 while audioActive or talkbackActive is set. It uses a 3 s
     * read limit and a 100 ms back-off after a failed read, and it nulls audioAvThread on exit so
     * the next start can spawn a new reader.
     */
    class AudioReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            int[] headerLen = new int[]{0};
            while (true) {
                if (!audioActive && !talkbackActive) {
                    break;
                }
                if (sessionHandle == -1) {
                    continue;
                }
                byte[] headerBuf = new byte[24];
                headerLen[0] = 24;
                // The header is routed by protocol: onAudioPacket uses the short header, and
                // readAudioFrame uses the full 24 bytes.
                if (PPCS_APIs.PPCS_Read(sessionHandle, (byte) 2, headerBuf, headerLen, 3000) >= 0) {
                    if (useNewProtocol) {
                        onAudioPacket(headerBuf);
                    } else {
                        readAudioFrame(headerBuf, (byte) 2);
                    }
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            XMLog.log("ThreadAudioAVData stop -->" + audioAvThread);
            audioAvThread = null;
        }
    }

    /**
     * Reads channel 1 while video, playback or thumbnail mode is active. Before its loop it resets
     * every piece of receive state it shares with StreamProcessThread, so a new stream never
     * resumes a stale partial frame or chunk mode.
     */
    class AVReceiveThread extends Thread {
        @Override
        public void run() {
            // NORM_PRIORITY + 4 is priority 9.
            this.setPriority(NORM_PRIORITY + 4);
            jpegAssembler.reset();
            syncToken = new SyncToken();
            // Each new reader starts in direct header mode with an empty recvBuffer and no pending
            // frame.
            readFailed = false;
            recvBuffer.clear();
            messageQueue.clear();
            syncRetry = 1;
            frameBufferSize = 2048;
            pendingLength = 0;
            pendingHeader = null;
            while (videoLive || playbackActive || thumbFetchActive) {
                if (sessionHandle != -1) {
                    readAVHeader();
                }
            }
            // Both references are cleared so the start methods can spawn a fresh pair.
            videoThread = null;
            audioThread = null;
            XMLog.log(2, "ThreadRecvAVData---> over");
        }
    }

    /**
     * Polls channel 0 and reads one command header whenever a full one is buffered. A failed
     * buffer check closes the session and reports the error code to the listener. When the session
     * is closed or commands are stopped, the loop ends and all pending request records are
     * dropped.
     */
    class CommandReceiveThread extends Thread {
        @Override
        public void run() {
            while (true) {
                // a reader of a closed session ends once a new session has started its own, and
                // leaves the pending requests to that session
                if (commandThread != this) {
                    return;
                }
                if (!commandActive) {
                    break;
                }
                // A session marked disconnected is closed here before the reader ends.
                if (!connected) {
                    stopConnectDevice();
                    break;
                }
                int[] txSize = new int[1];
                int[] rxSize = new int[1];
                // A negative result means the session is no longer usable. ret is also passed on
                // so readHeader reads only after a good check.
                int ret = PPCS_APIs.PPCS_Check_Buffer(sessionHandle, (byte) 0, txSize, rxSize);
                if (ret < 0) {
                    stopConnectDevice();
                    notifyConnectFailed(ret);
                    return;
                }
                readHeader(rxSize[0], ret);
            }

            // Reached only through the breaks above. The returns skip this, leaving the records to
            // whoever owns the session next.
            synchronized (pendingRequests) {
                pendingRequests.clear();
            }
        }
    }

    /**
     * Sends the header-only command 2001 on channel 0 every 3 s while heartbeatActive is set.
     * Clearing the flag stops it after at most one more send.
     */
    class HeartbeatThread extends Thread {
        @Override
        public void run() {
            super.run();
            heartbeatCount = 0;
            while (heartbeatActive) {
                heartbeatCount++;
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendShortCmd(0, 2001);
            }
            heartbeatThread = null;
        }
    }

    /**
     * Builds the JSON with the given channel and the session serial that most channel commands
     * start from.
     */
    protected JSONObject buildChannelJson(int channel) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel", channel);
            jsonObject.put("camera_sn", cameraSn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Clears only the playback and talkback flags, which ends playback readers but not live video
     * or audio.
     */
    private void resetFlags() {
        this.playbackActive = false;
        this.talkbackActive = false;
    }

    /**
     * One step of AVReceiveThread. In chunk mode it gathers raw bytes for resync. Otherwise it
     * reads a 24-byte header from channel 1 with a 3 s limit and handles it directly, and on a
     * failed read it waits 30 ms before the next try.
     */
    private void readAVHeader() {
        if (readFailed) {
            readStreamChunk();
            return;
        }
        byte[] buf = new byte[24];
        int[] lens = new int[]{24};
        if (PPCS_APIs.PPCS_Read(sessionHandle, (byte) 1, buf, lens, 3000) >= 0) {
            // Any negative result switches this reader to chunk mode for the rest of its run.
            if (readVideoFrame(buf, (byte) 1, true) < 0) {
                this.readFailed = true;
            }
        } else {
            try {
                Thread.sleep(30);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 帧头解析失败后改为按块读取通道 1，交由接收缓冲重新同步
    private void readStreamChunk() {
        // The 500 ms read updates lens[0] with the count actually read, and only that many bytes
        // are appended to recvBuffer.
        int[] lens = new int[]{1024};
        byte[] buf = new byte[lens[0]];
        PPCS_APIs.PPCS_Read(sessionHandle, (byte) 1, buf, lens, 500);
        if (lens[0] > 0) {
            // Same monitor as processRecvBuffer, so a write cannot interleave with its
            // scan-and-trim step.
            synchronized (streamListener) {
                recvBuffer.write(buf, lens[0]);
            }
        } else {
            try {
                Thread.sleep(30L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Old-protocol command body: parses the 24-byte header, reads the body from channel 0, and
     * passes it through streamDecoder. The message is dispatched only when a body comes back; an
     * empty body is dispatched with null data. It returns -9302 for a null header and -2 for an
     * unreadable one.
     */
    private int parseStream(byte[] header) {
        if (header == null) return -9302;

        AVStreamHeader avStreamHeader = PacketCodec.parseStreamHeader(header);
        if (avStreamHeader == null) {
            return -2;
        }

        int dataLen = avStreamHeader.m_PacketDataSize;
        if (dataLen > 0) {
            byte[] buf = new byte[dataLen];
            int[] lens = new int[]{dataLen};
            if (PPCS_APIs.PPCS_Read(sessionHandle, (byte) 0, buf, lens, -1) >= 0) {
                // The decoder gets the packet count, packet number and timestamp, and returns the
                // message bytes or null.
                byte[] body = streamDecoder.decodePacket(buf, 0,
                        avStreamHeader.m_PacketCnt,
                        avStreamHeader.m_CurPacketNum,
                        avStreamHeader.m_TimeStamp,
                        avStreamHeader.m_PacketDataSize);
                if (body != null) {
                    dispatchMessage(avStreamHeader.m_Sign, (short) avStreamHeader.m_Cmd, body);
                }
            }
        } else {
            dispatchMessage(avStreamHeader.m_Sign, (short) avStreamHeader.m_Cmd, null);
        }

        return 0;
    }

    /**
     * Delivers one channel 0 message to SignaCallback. Start code 1437226410 marks a reply to an
     * app request (callbackAPPToDev), and 1438340539 marks a message from the device
     * (callbackDevToAPP). With no listener or callback the message is dropped. Decoding errors are
     * printed and swallowed.
     */
    private void dispatchMessage(int startCode, int commandId, byte[] body) {
        if (null == this.streamListener) return;
        SignaCallback callback = this.signaCallback;
        if (null == callback) return;
        // A main-thread session posts the message to the Handler, which decodes it on the
        // Handler's thread. The timing bookkeeping below runs only on this direct path.
        if (this.onMainThread) {
            Message msg = this.messageHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("valueType", startCode);
            bundle.putInt("cmdCode", commandId);
            bundle.putByteArray("DataBuff", body);
            msg.setData(bundle);
            msg.sendToTarget();
        } else {
            try {
                if (startCode == 1437226410) {
                    if (body == null) {
                        callback.callbackAPPToDev(this.connectDid, commandId, new JSONObject());
                        return;
                    }

                    String jsonString = new String(body, "utf-8");
                    // An empty reply body produces no callback.
                    if (jsonString.equals("")) return;

                    JSONObject jsonObject = new JSONObject(jsonString);
                    signaCallback.callbackAPPToDev(this.connectDid, commandId, jsonObject);

                    // A reply completes the send-time record for its command type, reports the
                    // round trip to avDataFilter, and removes the record. For example, a request
                    // at t = 1000 ms answered at t = 1250 ms reports 250 ms.
                    try {
                        if (avDataFilter != null) {
                            ResponseInfo info;
                            synchronized (pendingRequests) {
                                info = pendingRequests.get(commandId);
                            }
                            if (info != null) {
                                info.setResponseTime(System.currentTimeMillis());
                                info.setResponseBody(jsonString);
                                info.setCmd(commandId);
                                info.setSession(this.sessionHandle);
                                info.setTimeConsume(info.getResponseTime() - info.getRequestTime());
                                avDataFilter.p2pRequestData(info);
                                synchronized (pendingRequests) {
                                    pendingRequests.remove(commandId);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                } else if (startCode == 1438340539 && isCommandAllowed(commandId)) {
                    if (body == null) {
                        signaCallback.callbackDevToAPP(this.connectDid, commandId, new JSONObject());
                        return;
                    }
                    String jsonString = new String(body, "utf-8");
                    if (!jsonString.equals("")) {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        signaCallback.callbackDevToAPP(this.connectDid, commandId, jsonObject);
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        signaCallback.callbackDevToAPP(this.connectDid, commandId, jsonObject);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every command id passes.
     */
    private boolean isCommandAllowed(int commandId) {
        return true;
    }

    /**
     * Sends one command on the given channel and returns the PPCS_Write result. A null payload
     * returns -100 without writing. A send-time record is stored by command type whatever the
     * write returned, so the matching reply can report the round trip.
     */
    private int sendCommand(byte cmdTag, int commandType, byte[] sendParameters) {
        if (sendParameters == null) return -100;

        ResponseInfo info = new ResponseInfo();
        String requestBody = new String(sendParameters);
        info.setRequestBody(requestBody);
        info.setRequestTime(System.currentTimeMillis());
        XMLog.log(commandType + "----->" + sendParameters.length);
        if (useNewProtocol) {
            byte[] packet = PacketCodec.buildRawCmdPacket((short) commandType, sendParameters);
            int ret = PPCS_APIs.PPCS_Write(this.sessionHandle, cmdTag, packet, packet.length);
            // On the new protocol, heartbeat 2001 and command 100 are never recorded, so their
            // replies report no timing.
            if (commandType != 2001 && commandType != 100) {
                synchronized (pendingRequests) {
                    pendingRequests.put(commandType, info);
                }
            }
            return ret;
        }
        byte[] packet = PacketCodec.buildCmdPacketWithBody((short) commandType, sendParameters);
        int ret = PPCS_APIs.PPCS_Write(this.sessionHandle, cmdTag, packet, packet.length);
        synchronized (pendingRequests) {
            pendingRequests.put(commandType, info);
        }
        return ret;
    }

    /**
     * Only stores the filter. Pipelines pick it up when setStreamListener builds them, so call
     * this first for stream filtering.
     */
    protected void setAVDataFilter(AVDataFilter avDataFilter) {
        this.avDataFilter = avDataFilter;
    }

    protected void setComDefaultChannel(int channel) {
        this.channel = channel;
    }

    protected void setJpegStreamCallback(OnJpegStreamCallback callback) {
        this.jpegCallback = callback;
    }

    public void setLogOutSteamListener(DataCallback callback) {
        this.logStreamCallback = callback;
    }

    /**
     * Swaps in a new listener: builds a new SignaCallback, resets the old pipelines, and builds
     * new ones bound to this listener and the current avDataFilter. A null listener only clears
     * the field and leaves the old pipelines and callback in place.
     */
    public void setStreamListener(StreamListener streamListener) {
        if (null != streamListener) {
            this.streamListener = streamListener;
            if (signaCallback == null) {
                this.signaCallback = new SignaCallback(streamListener);
            } else {
                signaCallback = null;
                this.signaCallback = new SignaCallback(streamListener);
            }
            // Old pipelines are reset before being replaced, so their buffered partial data is
            // released.
            if (videoPipeline != null) {
                videoPipeline.resetChannel(0);
                audioPipeline.resetChannel(0);
                streamDecoder.resetChannel(0);
            }
            videoPipeline = new VideoFilter(streamListener);
            audioPipeline = new AudioFilter(streamListener);
            streamDecoder = new AudioFilter2();

            audioPipeline.setDataFilter(this.avDataFilter);
            videoPipeline.setDataFilter(this.avDataFilter);
        } else {
            this.streamListener = null;
        }
    }

    /**
     * The Handler is created only once. The no-argument Handler binds to the calling thread's
     * Looper, which is why it is made only on the thread recognised as main, and it decodes
     * messages the same way the direct path in dispatchMessage does.
     */
    private void initHandler() {
        if (this.messageHandler != null) return;

        this.messageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                int valueType = bundle.getInt("valueType");
                int cmdCode = bundle.getInt("cmdCode");
                byte[] DataBuff = bundle.getByteArray("DataBuff");
                try {
                    if (valueType == 1437226410) {
                        if (DataBuff == null) {
                            signaCallback.callbackAPPToDev(connectDid, cmdCode, new JSONObject());
                            return;
                        }

                        String szOut = new String(DataBuff, "utf-8");
                        if (!szOut.equals("")) {
                            JSONObject retJson = new JSONObject(szOut);
                            signaCallback.callbackAPPToDev(connectDid, cmdCode, retJson);
                        }
                    } else if (valueType == 1438340539 && isCommandAllowed(cmdCode)) {
                        String szOut;
                        JSONObject retJson;
                        // A device message without a body is delivered as an empty JSON object.
                        if (DataBuff == null) {
                            szOut = (new JSONObject()).toString();
                        } else {
                            szOut = new String(DataBuff, "utf-8");
                        }
                        if (szOut == null || szOut.equals("")) {
                            retJson = new JSONObject();
                        } else {
                            retJson = new JSONObject(szOut);
                        }
                        signaCallback.callbackDevToAPP(connectDid, cmdCode, retJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Parses a 24-byte stream header. Bytes 0–3 are the start code and must be 1437226410 or
     * 1438340539, otherwise null is returned. Byte 5 is the frame model, 6–7 the frame number, 8–9
     * the packet count, 10–11 the current packet, 12–13 the data size, 15 the rate, and 16–23 the
     * timestamp. The array must hold at least 24 bytes.
     */
    public static AVStreamHeader getAVStreamHeader(byte[] header) {
        AVStreamHeader streamHeader = new AVStreamHeader();
        byte[] temp = new byte[4];
        System.arraycopy(header, 0, temp, 0, 4);
        int m_START_CODE = ByteUtils.bytesToInt(temp);
        streamHeader.m_Sign = m_START_CODE;
        if (m_START_CODE != 1437226410 && m_START_CODE != 1438340539) {
            return null;
        }
        temp = new byte[1];
        System.arraycopy(header, 4, temp, 0, 1);
        // m_EnType takes the high nibble of byte 4.
        streamHeader.m_EnType = ByteUtils.getHighNibble(temp[0]);
        temp = new byte[1];
        System.arraycopy(header, 5, temp, 0, 1);
        streamHeader.m_VideoFrameModel = temp[0] & 0xFF;
        temp = new byte[2];
        System.arraycopy(header, 6, temp, 0, 2);
        // The mask keeps the frame number unsigned, so FFFF reads as 65535, not -1.
        streamHeader.m_FrameNum = ByteUtils.bytesToShort(temp) & 0xFFFF;

        byte[] rateByte = new byte[1];
        System.arraycopy(header, 15, rateByte, 0, 1);
        // The frame rate is the low five bits of byte 15, so values run from 0 to 31.
        streamHeader.m_AVFrameRate = ByteUtils.getLow5Bits(rateByte[0]);

        temp = new byte[8];
        System.arraycopy(header, 16, temp, 0, 8);
        streamHeader.m_TimeStamp = ByteUtils.bytesToLong(temp);
        // Only video frames (model 1) take frame type and resolution from the two nibbles of byte
        // 14.
        if (streamHeader.m_VideoFrameModel == 1) {
            temp = new byte[1];
            System.arraycopy(header, 14, temp, 0, 1);
            streamHeader.m_FrameType = ByteUtils.getHighNibble(temp[0]);
            streamHeader.setResolution(ByteUtils.getLowNibble(temp[0]));
        }

        // m_VideoType is bit 7 of the same rate byte.
        streamHeader.m_VideoType = ByteUtils.getBit(rateByte[0], 7);

        temp = new byte[2];
        System.arraycopy(header, 14, temp, 0, 2);
        // Bytes 14–15 are also read as a command, overlapping the frame-type and rate bytes.
        streamHeader.m_Cmd = ByteUtils.bytesToShort(temp);

        temp = new byte[2];
        System.arraycopy(header, 8, temp, 0, 2);
        // Packet count and current packet are left signed, unlike the frame number and data size.
        streamHeader.m_PacketCnt = ByteUtils.bytesToShort(temp);

        temp = new byte[2];
        System.arraycopy(header, 10, temp, 0, 2);
        streamHeader.m_CurPacketNum = ByteUtils.bytesToShort(temp);

        temp = new byte[2];
        System.arraycopy(header, 12, temp, 0, 2);
        // Masked so payload sizes up to 65535 stay positive.
        streamHeader.m_PacketDataSize = ByteUtils.bytesToShort(temp) & 0xFFFF;

        return streamHeader;
    }

    /**
     * Returns "name/package/version" from SystemUtil, an empty string for a null context, or
     * whatever was appended before an exception.
     */
    public static String getLocalVersionName(Context context) {
        StringBuilder sb = new StringBuilder();
        if (context == null) {
            return sb.toString();
        }
        try {
            sb.append(SystemUtil.getAppName(context));
            sb.append("/");
            sb.append(SystemUtil.getPackageName(context));
            sb.append("/");
            sb.append(SystemUtil.getVersionName(context));
        } catch (Exception ignored) {
        }

        return sb.toString();
    }

    /**
     * New-protocol command header of 16 bytes: start code in 0–3, command in 4–5, length in 12–15.
     * The body is read from channel 0 and dispatched, and a zero-length message is dispatched with
     * null data. It returns -9303 for an unknown start code and -9302 for a null header.
     */
    private int parseMessage(byte[] header) {
        if (header == null) return -9302;

        byte[] start_code = new byte[4];
        System.arraycopy(header, 0, start_code, 0, 4);
        int m_START_CODE = ByteUtils.bytesToInt(start_code);

        if (m_START_CODE != 1438340539 && m_START_CODE != 1437226410) {
            return -9303;
        }

        byte[] cmdBytes = new byte[2];
        System.arraycopy(header, 4, cmdBytes, 0, 2);
        short m_Cmd = ByteUtils.bytesToShort(cmdBytes);

        byte[] lengthBytes = new byte[4];
        System.arraycopy(header, 12, lengthBytes, 0, 4);
        // The length is kept as a short, so only sizes from 1 to 32767 trigger a body read. Zero
        // or a negative value is dispatched with no body.
        short mPacketDataSize = ByteUtils.bytesToShort(lengthBytes);
        if (mPacketDataSize > 0) {
            byte[] bytes = new byte[mPacketDataSize];
            int[] lens = new int[]{mPacketDataSize};
            if (PPCS_APIs.PPCS_Read(sessionHandle, (byte) 0, bytes, lens, -1) >= 0) {
                dispatchMessage(m_START_CODE, m_Cmd, bytes);
            }
        } else {
            dispatchMessage(m_START_CODE, m_Cmd, null);
        }
        return 0;
    }

    /**
     * Clears the playback flags and raises device message 101 with no body, so the app learns the
     * stream ended through its normal device callback.
     */
    private void resetStream() {
        this.resetFlags();
        this.dispatchMessage(1438340539, 101, null);
    }

    /**
     * Handles a header whose payload the caller already holds. Frame type 4 ends the stream, model
     * 1 goes to videoPipeline, model 7 is read as a photo from channel 1, and model 224 with
     * command 10 ends the stream. It returns 0 for stream end and video, and -999 for everything
     * else, including photos.
     */
    public int filterVideo(AVStreamHeader header, byte[] buf) {
        if (header.m_FrameType == 4) {
            this.resetStream();
            if (this.streamListener != null) {
                header.m_FrameType = 10;
                this.streamListener.onVideoDataAVStreamHeader(new byte[0], 0, header);
            }
            return 0;
        }
        // Photos ignore buf and read their own packet from channel 1, so the caller must not have
        // read that payload already.
        if (header.m_VideoFrameModel == 7) {
            readPhotoData(header);
        } else if (header.m_VideoFrameModel == 1) {
            this.videoPipeline.processPacket(buf, 0, 0, 0, header.m_FrameType,
                    header.m_AVFrameRate, header.m_VideoResolution[0],
                    header.m_VideoResolution[1], header.m_PacketCnt, header.m_CurPacketNum,
                    header.m_TimeStamp, header.m_PacketDataSize, header);
            return 0;
        } else if (header.m_VideoFrameModel == 224 && header.m_Cmd == 10) {
            this.resetStream();
        }
        return -999;
    }
}
