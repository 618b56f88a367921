package com.xm.sdk.struct.stream;

/**
 * The header in front of each packet on a session's channels (PacketCodec parses it). A frame
 * larger than one packet goes out as m_PacketCnt packets numbered from 1 by m_CurPacketNum.
 * m_VideoFrameModel tells the kind of payload (1 video, 6 JPEG, 7 picture, 0x10 G.711 audio,
 * 0x12 AAC audio), m_FrameType the video frame (1 key frame, 4 end of the stream), m_VideoType
 * live (0) or recorded (1) video.
 */
public class AVStreamHeader {
    public int m_Sign;
    public int m_EnType;
    public int m_VideoFrameModel;
    public int m_FrameNum;
    public int m_PacketCnt;
    public int m_CurPacketNum;
    public int m_PacketDataSize;
    public int m_Cmd;
    public int m_FrameType;
    public int m_AVFrameRate;
    public int m_VideoType;
    public long m_TimeStamp;
    /** width, height */
    public int[] m_VideoResolution = new int[2];

    /**
     * Resolution code of the video header: 0 640x360, 1 1280x720, 2 1920x1080, 3 2560x1440; any
     * other code leaves the size unknown (0x0).
     */
    public void setResolution(int code) {
        int[][] sizes = {{640, 360}, {1280, 720}, {1920, 1080}, {2560, 1440}};
        if (code >= 0 && code < sizes.length) {
            m_VideoResolution[0] = sizes[code][0];
            m_VideoResolution[1] = sizes[code][1];
        } else {
            m_VideoResolution[0] = 0;
            m_VideoResolution[1] = 0;
        }
    }

    public boolean isLastPack() {
        return m_CurPacketNum == m_PacketCnt;
    }
}
