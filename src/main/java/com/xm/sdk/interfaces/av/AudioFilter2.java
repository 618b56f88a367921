/*
 * Reassembles audio frames that arrive split into numbered packets. Per-channel progress is kept
 * in parallel arrays indexed by channel, while the packet bytes go into one shared queue. The
 * constructor sizes the arrays for channelCount channels and creates the queues; decodePacket is
 * then called once per packet and returns the joined frame only when the frame's last packet is
 * accepted in order. A channel whose sequenceNums entry is -1 is idle and waits for a packet with
 * index 1. A change of frame number or a gap in packet index throws away the partial frame, and
 * resetChannel returns one channel to the idle state.
 */
package com.xm.sdk.interfaces.av;

import com.xm.sdk.log.XMLog;

/*
 * 音频数据过滤
 */
public class AudioFilter2 {

  long[] sequenceNums; // 音频数据头中正在搜索的帧编号列表, 各通道独立统计
  /**
   * Index of the last packet accepted for the frame being built on each channel; the next packet
   * must carry this value plus one.
   */
  int[] frameIndices;
  /**
   * Packet count announced by the first packet of the current frame; the frame is complete when
   * the accepted index reaches it.
   */
  int[] frameTotals;
  /**
   * Bytes written for the current frame, summed from packDataLen rather than packBuffer.length,
   * and used as the read length when the frame completes.
   */
  int[] byteCounts;
  com.xm.sdk.bean.ByteQueue primaryBuffer;
  com.xm.sdk.bean.ByteQueue secondaryBuffer;
  /**
   * Fixed at one, so only chn 0 indexes the per-channel arrays.
   */
  int channelCount = 1;

  public AudioFilter2() {
    allocate();
  }

  /*
   * 内部方法
   */
  private int allocate() {
    byteCounts = new int[channelCount];
    frameIndices = new int[channelCount];
    frameTotals = new int[channelCount];
    sequenceNums = new long[channelCount];

    for (int i = 0; i < channelCount; i++) {
      byteCounts[i] = 0;
      frameIndices[i] = 0;
      frameTotals[i] = 0;
      // -1 marks the channel as waiting for the first packet of a new frame.
      sequenceNums[i] = -1L;
    }

    // Creates both queues at 10240 bytes, so decodePacket normally finds them already allocated.
    initBuffers(0);
    return 0;
  }

  /*
   * 重置指定通道
   */
  public int resetChannel(int chn) {
    byteCounts[chn] = 0;
    frameIndices[chn] = 0;
    frameTotals[chn] = 0;
    sequenceNums[chn] = -1L;

    // The queues are shared by every channel, so resetting one channel also drops bytes buffered
    // for any other.
    primaryBuffer.clear();
    secondaryBuffer.clear();
    return 0;
  }

  /*
   * 音频数据包重组, 返回完整的音频帧, 未完成时返回 null
   */
  public byte[] decodePacket(byte[] packBuffer, int chn, int packNums, int packIndex,
      long frameNo, int packDataLen) {
    try {
      // 判断音频帧头字段seqid是否变化, 如果发生变化，则说明有数据丢包
      if (sequenceNums[chn] == -1L) {
        // 等待下一个seqid的首个包
        if (packIndex != 1) {
          XMLog.log("AVAudioFilter", "wait first pack, channel= " + chn + ",headCurpack="
              + packIndex + ",headTolpack=" + packNums);
          return null;
        }

        // 当获取到第一个数据包，做初始化工作
        sequenceNums[chn] = frameNo;
        frameTotals[chn] = packNums;
        frameIndices[chn] = packIndex;
        if (primaryBuffer == null) {
          primaryBuffer = new com.xm.sdk.bean.ByteQueue(8192);
          secondaryBuffer = new com.xm.sdk.bean.ByteQueue(8192);
        }
        primaryBuffer.write(packBuffer);
        byteCounts[chn] += packDataLen;
        // A single-packet frame completes here, e.g. packIndex 1 of packNums 1 returns the
        // packet's bytes at once.
        if (frameIndices[chn] == frameTotals[chn]) {
          // 帧已完整, 取出整帧数据
          byte[] frameBuffer = primaryBuffer.read(byteCounts[chn]);
          sequenceNums[chn] = -1L;
          frameTotals[chn] = 0;
          frameIndices[chn] = 0;
          byteCounts[chn] = 0;
          return frameBuffer;
        }
      } else {
        // 等待依次增长的seqid的包
        if (frameNo != sequenceNums[chn]) {
          // 更新序列编号，等待后续音频帧
          XMLog.log("AVAudioFilter",
              "Frame lost, " + "S[" + sequenceNums[chn] + "], " + "C[" + frameNo + "|" + packIndex
                  + "|" + packNums + "]");
          // A non-first packet of a new frame cannot start assembly, so the channel returns to
          // idle and this packet is discarded.
          if (packIndex != 1) {
            primaryBuffer.clear();
            sequenceNums[chn] = -1L;
            frameTotals[chn] = 0;
            frameIndices[chn] = 0;
            byteCounts[chn] = 0;
          } else {
            // The new frame's first packet restarts assembly in place of the unfinished frame.
            sequenceNums[chn] = frameNo;
            frameTotals[chn] = packNums;
            frameIndices[chn] = packIndex;
            byteCounts[chn] = 0;
            primaryBuffer.clear();
            primaryBuffer.write(packBuffer);
            byteCounts[chn] += packDataLen;
            if (frameIndices[chn] == frameTotals[chn]) {
              // 帧已完整, 取出整帧数据
              byte[] frameBuffer = primaryBuffer.read(byteCounts[chn]);
              sequenceNums[chn] = -1L;
              frameTotals[chn] = 0;
              frameIndices[chn] = 0;
              byteCounts[chn] = 0;
              return frameBuffer;
            }
          }
        } else {
          // 判断即将获取到的包是否为下一个连续的包
          if (packIndex != (frameIndices[chn] + 1)) {
            // 丢弃当前帧，等待后续音频帧
            XMLog.log("AVAudioFilter",
                "Package lost, " + "S[" + sequenceNums[chn] + "|" + frameIndices[chn] + "], "
                    + "C[" + frameNo + "|" + packIndex + "]frame_num=");
            primaryBuffer.clear();
            sequenceNums[chn] = -1L;
            frameTotals[chn] = 0;
            frameIndices[chn] = 0;
            byteCounts[chn] = 0;
          } else {
            primaryBuffer.write(packBuffer);
            byteCounts[chn] += packDataLen;
            frameIndices[chn] = packIndex;
            // E.g. after packet 3 of 3 is written, the queue holds byteCounts bytes of the whole
            // frame and they are read out together.
            if (packIndex == frameTotals[chn]) {
              // 帧已完整, 取出整帧数据
              byte[] frameBuffer = primaryBuffer.read(byteCounts[chn]);
              sequenceNums[chn] = -1L;
              frameTotals[chn] = 0;
              frameIndices[chn] = 0;
              byteCounts[chn] = 0;
              return frameBuffer;
            }
          }
        }
      }

    } catch (Exception e) {
      // Any exception, such as a chn outside the arrays, is logged and the call returns null, as
      // it does for an incomplete frame.
      XMLog.log(e);
    }
    return null;
  }

  /*
   * 初始化缓冲区
   */
  public int initBuffers(int minSize) {
    // minSize is not read; the queues are created once at 10240 bytes, and later calls only clear
    // them.
    if (primaryBuffer == null) {
      primaryBuffer = new com.xm.sdk.bean.ByteQueue(10240);
      secondaryBuffer = new com.xm.sdk.bean.ByteQueue(10240);
    } else {
      primaryBuffer.clear();
      secondaryBuffer.clear();
    }
    return 0;
  }
}
