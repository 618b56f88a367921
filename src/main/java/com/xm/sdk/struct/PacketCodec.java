/*
 * Builds and parses the byte packets exchanged with a device in several fixed layouts. Packets
 * starting with the signature 0x11AA22BB carry text or JSON; command and frame packets with a
 * 24-byte header start with 0x55AA55AA; the DDMPP layouts are shorter. A static ddmppMode flag,
 * set by setDdmppMode from the device type string, switches buildCmdPacket,
 * buildCmdPacketWithBody, buildFramePacket and parseStreamHeader to their DDMPP counterparts, so
 * it must be set before those are used, and it applies process-wide. Each field is written or read
 * at a fixed byte offset with ByteUtils conversions and System.arraycopy, and the parsers return
 * null when the signature does not match.
 */
package com.xm.sdk.struct;

import com.xm.sdk.codec.ByteUtils;
import com.xm.sdk.log.XMLog;
import com.xm.sdk.struct.stream.AVStreamHeader;
import com.xm.sdk.codec.Md5Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packet encoder/decoder helper
 */
public class PacketCodec {
    /**
     * Stays false until setDdmppMode sees a device type starting with "DDMPP"; the builders and
     * the stream header parser read it to pick a layout.
     */
    private static boolean ddmppMode = false;

    public static final String bytesToHex(byte[] b) {
        // Each byte becomes two uppercase hex digits, with a leading zero for values below 0x10,
        // e.g. {0x0A, (byte) 0xFF} gives "0AFF"; an empty array gives an empty string.
        if (b == null) {
            throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
        }
        String str = "";
        for (int i = 0; i < b.length; i++) {
            String s = Integer.toHexString((b[i] & 0xFF));
            if (s.length() == 1) {
                str += ("0" + s);
            } else {
                str += (s);
            }
        }
        return str.toUpperCase();
    }

    public static byte[] buildPacket(String data) {
        // Null data is sent as an empty payload, and getBytes uses the platform default charset.
        byte[] byteData = data != null ? data.getBytes() : "".getBytes();
        int dataLen = byteData.length;
        // The 16-byte header has four 4-byte fields (signature, command 0x0200, size, status 0)
        // and is followed by the payload. The size field always holds 16 here, not the payload
        // length, e.g. a 5-byte payload gives a 21-byte packet whose size field reads 16.
        byte[] packet = new byte[16 + dataLen];
        byte[] sign = ByteUtils.intToBytes(0x11AA22BB);
        byte[] command = ByteUtils.intToBytes(0x0200);
        byte[] packetSize = ByteUtils.intToBytes(16);
        byte[] status = ByteUtils.intToBytes(0);
        System.arraycopy(sign, 0, packet, 0, sign.length);
        System.arraycopy(command, 0, packet, 4, command.length);
        System.arraycopy(packetSize, 0, packet, 8, packetSize.length);
        System.arraycopy(status, 0, packet, 12, status.length);
        System.arraycopy(byteData, 0, packet, 16, byteData.length);
        return packet;
    }


    public static byte[] buildCommandPacket(String data, int commandId) {
        byte[] byteData = data != null ? data.getBytes() : "".getBytes();
        byte[] reqId = ByteUtils.intToBytes(commandId);
        // Fixed at 36 bytes with size field 20: the 16-byte header, data from byte 16 and
        // commandId in bytes 32 to 35. Data of 17 to 20 bytes fits, but commandId overwrites its
        // bytes past 16. Data over 20 bytes makes the copy throw IndexOutOfBoundsException.
        byte[] packet = new byte[20 + 16];
        byte[] sign = ByteUtils.intToBytes(0x11AA22BB);
        byte[] command = ByteUtils.intToBytes(0x0200);
        byte[] packetSize = ByteUtils.intToBytes(20);
        byte[] status = ByteUtils.intToBytes(0);
        System.arraycopy(sign, 0, packet, 0, sign.length);
        System.arraycopy(command, 0, packet, 4, command.length);
        System.arraycopy(packetSize, 0, packet, 8, packetSize.length);
        System.arraycopy(status, 0, packet, 12, status.length);
        System.arraycopy(byteData, 0, packet, 16, byteData.length);
        System.arraycopy(reqId, 0, packet, 32, reqId.length);
        return packet;
    }

    public static byte[] buildExtendedPacket(String data, int commandId, String extend) {
        byte[] byteData = data != null ? data.getBytes() : "".getBytes();
        byte[] reqId = ByteUtils.intToBytes(commandId);
        byte[] byteExtend = extend.getBytes();
        int length = 84;
        // Fixed at 100 bytes with size field 84: the header, data from byte 16, commandId at 32 to
        // 35 and extend from byte 36. Later copies overwrite any data past its 16-byte slot, and
        // extend longer than 64 bytes makes the copy throw IndexOutOfBoundsException.
        byte[] packet = new byte[100];
        byte[] sign = ByteUtils.intToBytes(0x11AA22BB);
        byte[] command = ByteUtils.intToBytes(0x0200);
        byte[] packetSize = ByteUtils.intToBytes(length);
        byte[] status = ByteUtils.intToBytes(0);
        System.arraycopy(sign, 0, packet, 0, sign.length);
        System.arraycopy(command, 0, packet, 4, command.length);
        System.arraycopy(packetSize, 0, packet, 8, packetSize.length);
        System.arraycopy(status, 0, packet, 12, status.length);
        System.arraycopy(byteData, 0, packet, 16, byteData.length);
        System.arraycopy(reqId, 0, packet, 32, reqId.length);
        System.arraycopy(byteExtend, 0, packet, 36, byteExtend.length);
        return packet;
    }

    public static byte[] buildCmdPacket(short nCmd) {
        //是否是DDMPP模式
        if (ddmppMode) {
            // In DDMPP mode, the 16-byte layout of buildEmptyCmdPacket is used instead.
            return buildEmptyCmdPacket(nCmd);
        }

        // The 24-byte header holds the signature at 0, version 0x10 at 4, 0xE0 at 5, zeros at 6-7,
        // session 1 at 8, channel 1 at 10, payload length 0 at 12 and the command at 14; bytes
        // 16-23 stay zero.
        byte[] sign = ByteUtils.intToBytes(0x55AA55AA);
        byte[] nVer = new byte[]{0x10};
        byte[] nEncrypt = new byte[]{(byte) 0xE0};
        byte[] nSession = ByteUtils.shortToBytes((short) 1);
        byte[] nChannel = ByteUtils.shortToBytes((short) 1);
        byte[] nPayLoadLen = ByteUtils.shortToBytes((short) 0);
        byte[] nCommand = ByteUtils.shortToBytes(nCmd);

        byte[] packet = new byte[24];

        System.arraycopy(sign, 0, packet, 0, sign.length);
        System.arraycopy(nVer, 0, packet, 4, 1);
        System.arraycopy(nEncrypt, 0, packet, 5, 1);
        System.arraycopy(nSession, 0, packet, 8, nSession.length);
        System.arraycopy(nChannel, 0, packet, 10, nChannel.length);
        System.arraycopy(nPayLoadLen, 0, packet, 12, nPayLoadLen.length);
        System.arraycopy(nCommand, 0, packet, 14, nCommand.length);

        return packet;
    }

    public static byte[] buildCmdPacketWithBody(short nCmd, byte[] body) {
        //是否是DDMPP模式
        if (ddmppMode) {
            // In DDMPP mode, the body goes into buildRawCmdPacket's 16-byte header layout instead.
            return buildRawCmdPacket(nCmd, body);
        }

        byte[] sign = ByteUtils.intToBytes(0x55AA55AA);
        byte[] nVer = new byte[]{0x10};
        byte[] nEncrypt = new byte[]{(byte) 0xE0};
        byte[] nSession = ByteUtils.shortToBytes((short) 1);
        byte[] nChannel = ByteUtils.shortToBytes((short) 1);
        // Uses the same 24-byte header as buildCmdPacket, with the body length at 12 and the body
        // from byte 24. The length field holds only the low 16 bits of body.length, e.g. 70,000 is
        // recorded as 4,464, while all 70,000 bytes are still copied.
        byte[] nPayLoadLen = ByteUtils.shortToBytes((short) body.length);
        byte[] nCommand = ByteUtils.shortToBytes(nCmd);

        byte[] packet = new byte[24 + body.length];

        System.arraycopy(sign, 0, packet, 0, sign.length);
        System.arraycopy(nVer, 0, packet, 4, 1);
        System.arraycopy(nEncrypt, 0, packet, 5, 1);
        System.arraycopy(nSession, 0, packet, 8, nSession.length);
        System.arraycopy(nChannel, 0, packet, 10, nChannel.length);
        System.arraycopy(nPayLoadLen, 0, packet, 12, nPayLoadLen.length);
        System.arraycopy(nCommand, 0, packet, 14, nCommand.length);

        System.arraycopy(body, 0, packet, 24, body.length);

        return packet;
    }

    /**
     *
     * @param frame 帧数据
     * @param frameType 帧类型
     * @param streamId 码流id
     */
    public static byte[] buildFramePacket(byte[] frame, int frameType, int streamId) {
        //是否是DDMPP模式
        if (ddmppMode) {
            // In DDMPP mode, frameType and streamId are not used, and buildSimplePacket wraps the
            // frame.
            return buildSimplePacket(frame);
        }
        byte[] sign = ByteUtils.intToBytes(0x55AA55AA);
        byte[] nVer = new byte[]{0x10};
        // Byte 5, which holds 0xE0 in command packets, holds frameType here, and bytes 6-7 hold
        // streamId while the command field at 14-15 stays zero; the casts keep only the low 8 and
        // 16 bits of these values.
        byte[] nEncrypt = new byte[]{(byte)frameType};
        byte[] nCmd = ByteUtils.shortToBytes((short)streamId);
        byte[] nSession = ByteUtils.shortToBytes((short) 1);
        byte[] nChannel = ByteUtils.shortToBytes((short) 1);
        byte[] nPayLoadLen = ByteUtils.shortToBytes((short) frame.length);

        byte[] packet = new byte[24 + frame.length];

        System.arraycopy(sign, 0, packet, 0, sign.length);
        System.arraycopy(nVer, 0, packet, 4, 1);
        System.arraycopy(nEncrypt, 0, packet, 5, 1);
        System.arraycopy(nCmd, 0, packet, 6, nCmd.length);
        System.arraycopy(nSession, 0, packet, 8, nSession.length);
        System.arraycopy(nChannel, 0, packet, 10, nChannel.length);
        System.arraycopy(nPayLoadLen, 0, packet, 12, nPayLoadLen.length);

        System.arraycopy(frame, 0, packet, 24, frame.length);

        return packet;
    }

    public static byte[] buildSignPacket(String enc) {
        String data = enc != null ? enc : "";

        JSONObject jsonObject = new JSONObject();
        // The sign is the MD5 of the data with a fixed suffix appended; a null enc is treated as
        // an empty string, so the result is then the MD5 of the suffix alone.
        String md5v = Md5Utils.md5(data + "xMLanReq%");
        try {
            jsonObject.put("sign", md5v);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        byte[] byteData = jsonObject.toString().getBytes();
        int dataLen = byteData.length;
        // Uses the same 16-byte header form as buildPacket, but with command 0x0116 and the size
        // field set to the JSON byte length rather than 16.
        byte[] packet = new byte[16 + dataLen];
        byte[] sign = ByteUtils.intToBytes(0x11AA22BB);
        byte[] command = ByteUtils.intToBytes(0x0116);
        byte[] packetSize = ByteUtils.intToBytes(byteData.length);
        byte[] status = ByteUtils.intToBytes(0);
        System.arraycopy(sign, 0, packet, 0, sign.length);
        System.arraycopy(command, 0, packet, 4, command.length);
        System.arraycopy(packetSize, 0, packet, 8, packetSize.length);
        System.arraycopy(status, 0, packet, 12, status.length);
        System.arraycopy(byteData, 0, packet, 16, byteData.length);
        return packet;
    }

    public static AVStreamHeader parseStreamHeader(byte[] data) {
        // In DDMPP mode, the whole packet is parsed with parseDdmppHeader's layout instead.
        if (ddmppMode)
            return parseDdmppHeader(data);
        // data must hold at least 24 bytes or an arraycopy throws IndexOutOfBoundsException. Two
        // signatures are accepted; for any other, the whole array is logged as hex and null is
        // returned.
        AVStreamHeader HeaderInfo = new AVStreamHeader();
        byte[] nSign = new byte[4];
        System.arraycopy(data, 0, nSign, 0, 4);
        HeaderInfo.m_Sign = ByteUtils.bytesToInt(nSign);
        if (HeaderInfo.m_Sign != 0x55AA55AA && HeaderInfo.m_Sign != 0x55BB55BB) {
            XMLog.log(bytesToHex(data));
            XMLog.log(5, "get info error-->Parsing error");
            return null;
        }
        byte[] nEnType = new byte[1];// Encrypted type (4 bits)
        System.arraycopy(data, 4, nEnType, 0, 1);
        HeaderInfo.m_EnType = ByteUtils.getHighNibble(nEnType[0]);
        byte[] videoFrameModel = new byte[1];// Video frame model
        System.arraycopy(data, 5, videoFrameModel, 0, 1);
        HeaderInfo.m_VideoFrameModel = videoFrameModel[0] & 0xFF;

        byte[] nFrameNum = new byte[2];// serial number
        System.arraycopy(data, 6, nFrameNum, 0, 2);
        // Masking with 0xffff yields 0 to 65535, e.g. bytes that decode to -1 give 65535; the
        // frame model byte is masked with 0xFF in the same way.
        HeaderInfo.m_FrameNum = ByteUtils.bytesToShort(nFrameNum) & 0xffff;

        byte[] nAVFrameRate = new byte[1];// frame rate
        System.arraycopy(data, 15, nAVFrameRate, 0, 1);
        HeaderInfo.m_AVFrameRate = ByteUtils.getLow5Bits(nAVFrameRate[0]);
        byte[] data_byte = new byte[8];
        System.arraycopy(data, 16, data_byte, 0, 8);//Stamp
        HeaderInfo.m_TimeStamp = ByteUtils.bytesToLong(data_byte);

        // Only when the frame model is 1 is byte 14 split into the frame type (high nibble) and
        // the resolution code (low nibble); otherwise neither field is set here.
        if (HeaderInfo.m_VideoFrameModel == 1) {
            byte[] m_Resolution = new byte[1]; // frame type and video resolution
            System.arraycopy(data, 14, m_Resolution, 0, 1);
            HeaderInfo.m_FrameType = ByteUtils.getHighNibble(m_Resolution[0]);
            HeaderInfo.setResolution(ByteUtils.getLowNibble(m_Resolution[0]));
        }

        // Byte 15 serves two fields: its low five bits give the frame rate and bit 7 gives the
        // video type. Bytes 14-15 are then read again as the command, which overlaps the frame
        // type and resolution byte.
        HeaderInfo.m_VideoType = ByteUtils.getBit(nAVFrameRate[0], 7);

        byte[] nCommand = new byte[2];
        System.arraycopy(data, 14, nCommand, 0, 2);
        HeaderInfo.m_Cmd = ByteUtils.bytesToShort(nCommand);

        byte[] nPackets = new byte[2];
        System.arraycopy(data, 8, nPackets, 0, 2);
        HeaderInfo.m_PacketCnt = ByteUtils.bytesToShort(nPackets);

        byte[] nCurPacket = new byte[2];
        System.arraycopy(data, 10, nCurPacket, 0, 2);
        HeaderInfo.m_CurPacketNum = ByteUtils.bytesToShort(nCurPacket);

        byte[] nPd = new byte[2];
        System.arraycopy(data, 12, nPd, 0, 2);
        // Only the payload size is masked to 0 to 65535; the packet count and current packet
        // number are stored exactly as ByteUtils.bytesToShort returns them.
        HeaderInfo.m_PacketDataSize = ByteUtils.bytesToShort(nPd) & 0xffff;
        return HeaderInfo;
    }

    public static byte[] buildEmptyCmdPacket(short nCmd) {
        // The DDMPP 16-byte command layout holds the signature at 0, the command at 4-5, zeros at
        // 6-11 and a 4-byte payload length of 0 at 12.
        byte[] sign = ByteUtils.intToBytes(0x55AA55AA);
        byte[] nCommand = ByteUtils.shortToBytes(nCmd);
        byte[] zeros = new byte[6];
        byte[] nPayLoadLen = ByteUtils.intToBytes(0);

        byte[] packet = new byte[16];

        System.arraycopy(sign, 0, packet, 0, sign.length);
        System.arraycopy(nCommand, 0, packet, 4, nCommand.length);
        System.arraycopy(zeros, 0, packet, 6, 6);
        System.arraycopy(nPayLoadLen, 0, packet, 12, nPayLoadLen.length);

        return packet;
    }

    public static byte[] buildRawCmdPacket(short nCmd, byte[] body) {
        byte[] sign = ByteUtils.intToBytes(0x55AA55AA);
        byte[] nCommand = ByteUtils.shortToBytes(nCmd);
        byte[] zeros = new byte[6];
        // Unlike the 24-byte layout, the payload length here is a full 4-byte int, so body.length
        // is stored without truncation.
        byte[] nPayLoadLen = ByteUtils.intToBytes(body.length);

        byte[] packet = new byte[16 + body.length];

        System.arraycopy(sign, 0, packet, 0, sign.length);
        System.arraycopy(nCommand, 0, packet, 4, nCommand.length);
        System.arraycopy(zeros, 0, packet, 6, 6);
        System.arraycopy(nPayLoadLen, 0, packet, 12, nPayLoadLen.length);
        System.arraycopy(body, 0, packet, 16, body.length);

        return packet;
    }

    public static AVStreamHeader parseShortHeader(byte[] packet) {
        AVStreamHeader Header = new AVStreamHeader();

        // Reads the header written by buildSimplePacket: a 2-byte signature 0x5AA5, a 2-byte
        // payload length and a 4-byte tick at bytes 4-7. It needs at least 8 bytes and returns
        // null on a wrong signature or a length of zero or less.
        byte[] sign = new byte[2];
        System.arraycopy(packet, 0, sign, 0, 2);
        int i_sign = ByteUtils.bytesToShort(sign);
        if (i_sign != 0x5AA5)
            return null;

        byte[] len = new byte[2];
        System.arraycopy(packet, 2, len, 0, 2);
        int i_len = ByteUtils.bytesToShort(len);
        if (i_len <= 0)
            return null;

        Header.m_PacketDataSize = i_len;

        byte[] tick = new byte[4];
        System.arraycopy(packet, 4, tick, 0, 4);

        Header.m_TimeStamp = ByteUtils.bytesToInt(tick);

        return Header;
    }

    public static void setDdmppMode(String deviceType) {
        // A null type, or any type not starting with the exact, case-sensitive prefix "DDMPP",
        // turns the mode off; each call overwrites the earlier setting for all callers.
        ddmppMode = (deviceType != null) && deviceType.startsWith("DDMPP");
    }

    public static AVStreamHeader parseDdmppHeader(byte[] packet) {
        AVStreamHeader header = new AVStreamHeader();

        // Needs at least 22 bytes and accepts only 0x55AA55AA. Byte 4 is skipped, and bytes 5 to 7
        // are stored as signed Java bytes, so a value of 0x80 or more becomes negative, unlike the
        // masked reads in parseStreamHeader.
        byte[] sign = new byte[4];
        System.arraycopy(packet, 0, sign, 0, 4);
        int i_sign = ByteUtils.bytesToInt(sign);
        if (i_sign != 0x55AA55AA)
            return null;


        byte[] videoFrameModel = new byte[1];
        System.arraycopy(packet, 5, videoFrameModel, 0, 1);
        header.m_VideoFrameModel = videoFrameModel[0];

        byte[] m_FrameType = new byte[1];
        System.arraycopy(packet, 6, m_FrameType, 0, 1);
        header.m_FrameType = m_FrameType[0];

        byte[] m_AVFrameRate = new byte[1];
        System.arraycopy(packet, 7, m_AVFrameRate, 0, 1);
        header.m_AVFrameRate = m_AVFrameRate[0];

        // Width and height go into m_VideoResolution at indexes 0 and 1, which must already be an
        // array of at least two elements.
        byte[] m_videoWidth = new byte[2];
        System.arraycopy(packet, 8, m_videoWidth, 0, 2);
        header.m_VideoResolution[0] = ByteUtils.bytesToShort(m_videoWidth);

        byte[] m_videoHeight = new byte[2];
        System.arraycopy(packet, 10, m_videoHeight, 0, 2);
        header.m_VideoResolution[1] = ByteUtils.bytesToShort(m_videoHeight);

        byte[] nPackets = new byte[2];
        System.arraycopy(packet, 12, nPackets, 0, 2);
        header.m_PacketCnt = ByteUtils.bytesToShort(nPackets);

        byte[] nCurPacket = new byte[2];
        System.arraycopy(packet, 14, nCurPacket, 0, 2);
        header.m_CurPacketNum = ByteUtils.bytesToShort(nCurPacket);

        // The timestamp here is 4 bytes at 16-19 and the payload size is 2 bytes at 20-21, unlike
        // the 8-byte timestamp at 16-23 in the 24-byte layout.
        byte[] tick = new byte[4];
        System.arraycopy(packet, 16, tick, 0, 4);
        header.m_TimeStamp = ByteUtils.bytesToInt(tick);

        byte[] nPd = new byte[2];
        System.arraycopy(packet, 20, nPd, 0, 2);
        header.m_PacketDataSize = ByteUtils.bytesToShort(nPd);
        return header;
    }

    public static byte[] buildSimplePacket(byte[] frame) {
        // A 12-byte header precedes the frame: signature 0x5AA5, the low 16 bits of frame.length,
        // a zero timestamp, frame type 1 and three zero reserved bytes; parseShortHeader reads the
        // first eight of these bytes.
        byte[] packet = new byte[12 + frame.length];

        byte[] sign = ByteUtils.shortToBytes((short) 0x5AA5);
        byte[] nLenth = ByteUtils.shortToBytes((short) frame.length);
        byte[] nTimeStamp = new byte[4];
        byte[] nFrameType = new byte[] {1};
        byte[] reserved = new byte[3];

        System.arraycopy(sign, 0, packet, 0, sign.length);
        System.arraycopy(nLenth, 0, packet, 2, nLenth.length);
        System.arraycopy(nTimeStamp, 0, packet, 4, 4);
        System.arraycopy(nFrameType, 0, packet, 8, 1);
        System.arraycopy(reserved, 0, packet, 9, 3);
        System.arraycopy(frame, 0, packet, 12, frame.length);

        return packet;
    }
}
