/*
 * Checks how PacketCodec lays out outgoing command packets and reads incoming stream and talk-back
 * headers, and how VideoFilter, AudioFilter and AudioFilter2 rebuild multi-packet frames when
 * packets go missing. The DDMPP mode set through the static PacketCodec.setDdmppMode changes the
 * header layout, so tearDown clears it after each test. The two filters hand finished frames to a
 * Frames listener that records them, while AudioFilter2 returns each finished message.
 */
package com.xm.sdk.struct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.xm.sdk.interfaces.av.AVStreamListener;
import com.xm.sdk.interfaces.av.AudioFilter;
import com.xm.sdk.interfaces.av.AudioFilter2;
import com.xm.sdk.interfaces.av.VideoFilter;
import com.xm.sdk.struct.stream.AVStreamHeader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketCodecTest {

    @After
    public void tearDown() {
        // Runs after every test, even a failing one, so a test that turned DDMPP mode on cannot
        // leave later tests building the 16-byte header; JUnit does not fix the order of tests.
        PacketCodec.setDdmppMode(null);
    }

    /**
     * Wraps without copying, so absolute gets read the packet in place and relative puts fill the
     * caller's own array.
     */
    static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void aCommandGoesOutAsHeaderThenBody() {
        byte[] body = "{\"channel\":0}".getBytes();
        byte[] packet = PacketCodec.buildCmdPacketWithBody((short) 308, body);
        assertEquals(24 + body.length, packet.length);
        assertEquals(0x55AA55AA, le(packet).getInt(0));
        assertEquals(0x10, packet[4]);
        // 0xE0 is 224 as an int but -32 as a Java byte, so the expected value must be cast to byte
        // to equal packet[5].
        assertEquals((byte) 0xE0, packet[5]);
        // The 13-byte body gives 13 here, in a 2-byte field, and a 37-byte packet in all.
        assertEquals(body.length, le(packet).getShort(12));
        assertEquals(308, le(packet).getShort(14));
        assertArrayEquals(body, Arrays.copyOfRange(packet, 24, packet.length));

        // a DDMPP device takes the 16-byte header: command at 4, a 4-byte length at 12
        PacketCodec.setDdmppMode("DDMPP-001234-ABCDE");
        packet = PacketCodec.buildCmdPacketWithBody((short) 308, body);
        assertEquals(16 + body.length, packet.length);
        assertEquals(308, le(packet).getShort(4));
        assertEquals(body.length, le(packet).getInt(12));
    }

    @Test
    public void aStreamHeaderIsReadFromItsFields() {
        byte[] header = new byte[24];
        // The relative puts fill offsets 0 to 23 exactly: shorts at 6, 8, 10 and 12, single bytes
        // at 4, 5, 14 and 15, and the 8-byte timestamp at 16; one more put would throw
        // BufferOverflowException.
        le(header).putInt(0x55AA55AA).put((byte) 0).put((byte) 1).putShort((short) 7).putShort((short) 3)
                .putShort((short) 2).putShort((short) 40000).put((byte) 0x12).put((byte) (0x80 | 15)).putLong(1700000000123L);
        AVStreamHeader parsed = PacketCodec.parseStreamHeader(header);
        assertEquals(1, parsed.m_VideoFrameModel);
        assertEquals(7, parsed.m_FrameNum);
        assertEquals(3, parsed.m_PacketCnt);
        assertEquals(2, parsed.m_CurPacketNum);
        // 40000 does not fit a signed short: it is stored as 0x9C40, which a plain getShort reads
        // as -25536, so this expects the parser to read the field unsigned.
        assertEquals(40000, parsed.m_PacketDataSize);
        assertEquals(1, parsed.m_FrameType);
        // The byte at 15 is 0x80 | 15 = 0x8F, so expecting 15 means the top bit is kept out of the
        // frame rate.
        assertEquals(15, parsed.m_AVFrameRate);
        assertEquals(1, parsed.m_VideoType);
        assertEquals(1700000000123L, parsed.m_TimeStamp);
    }

    @Test
    public void headersWithAnotherSignAreRejected() {
        byte[] header = new byte[24];
        le(header).putInt(0x55BB55BB);
        // A second sign is still accepted and kept in m_Sign.
        assertEquals(0x55BB55BB, PacketCodec.parseStreamHeader(header).m_Sign);
        le(header).putInt(0, 0x11AA22BB);
        assertNull(PacketCodec.parseStreamHeader(header));

        // the 12-byte talk-back header: sign 0x5AA5 and a length above 0
        byte[] audio = PacketCodec.buildSimplePacket(new byte[320]);
        assertEquals(320, PacketCodec.parseShortHeader(audio).m_PacketDataSize);
        // Spoiling the sign alone is enough for null, though the length field still says 320.
        audio[0] = 0;
        assertNull(PacketCodec.parseShortHeader(audio));
        assertNull(PacketCodec.parseShortHeader(PacketCodec.buildSimplePacket(new byte[0])));
    }

    /**
     * Each loss test ends with this one-packet frame and expects it back unchanged as the only
     * output, which shows no bytes of the broken frame were joined to it.
     */
    static final byte[] WHOLE = {9, 8, 7, 6};

    /**
     * Keeps every frame delivered, video and audio alike, in arrival order.
     */
    static class Frames extends AVStreamListener {
        final List<byte[]> out = new ArrayList<>();

        @Override
        public void onReconnectSuccessful() { }

        @Override
        public void onVideoDataAVStreamHeader(byte[] data, int length, AVStreamHeader header) {
            out.add(data);
        }

        @Override
        public void onAudioDataAVStreamHeader(byte[] data, int length, AVStreamHeader header) {
            out.add(data);
        }
    }

    /**
     * Only the packet count, the packet's number (from 1), the frame number and the data vary;
     * count comes before number in the arguments.
     */
    static void video(VideoFilter filter, long frame, int packet, int packets, byte[] data) {
        filter.processPacket(data, 0, 0, 0, 2, 15, 0, 0, packets, packet, frame, data.length, new AVStreamHeader());
    }

    @Test
    public void aVideoFrameThatLostAPacketIsDroppedAndTheNextFrameComesOutAlone() {
        Frames frames = new Frames();
        VideoFilter filter = new VideoFilter(frames);
        video(filter, 7, 1, 3, new byte[]{1, 1, 1, 1});
        // packet 2 of 3 is lost
        video(filter, 7, 3, 3, new byte[]{3, 3, 3, 3});
        video(filter, 8, 1, 1, WHOLE);
        // Frame 7 reached its last packet without packet 2, so nothing of it may be emitted.
        assertEquals(1, frames.out.size());
        assertArrayEquals(WHOLE, frames.out.get(0));
    }

    @Test
    public void aVideoFrameCutOffByTheNextFramesSecondPacketLeavesNothingBehind() {
        Frames frames = new Frames();
        VideoFilter filter = new VideoFilter(frames);
        video(filter, 7, 1, 3, new byte[]{1, 1, 1, 1});
        // the rest of frame 7 and the first packet of frame 8 are lost
        video(filter, 8, 2, 2, new byte[]{2, 2, 2, 2});
        video(filter, 9, 1, 1, WHOLE);
        assertEquals(1, frames.out.size());
        assertArrayEquals(WHOLE, frames.out.get(0));
    }

    @Test
    public void anAudioFrameThatLostAPacketIsDroppedAndTheNextFrameComesOutAlone() {
        Frames frames = new Frames();
        AudioFilter filter = new AudioFilter(frames);
        filter.processPacket(new byte[]{1, 1, 1, 1}, 0, 3, 1, 7, 4, new AVStreamHeader());
        // packet 2 of 3 is lost
        filter.processPacket(new byte[]{3, 3, 3, 3}, 0, 3, 3, 7, 4, new AVStreamHeader());
        filter.processPacket(WHOLE, 0, 1, 1, 8, 4, new AVStreamHeader());
        assertEquals(1, frames.out.size());
        assertArrayEquals(WHOLE, frames.out.get(0));
    }

    @Test
    public void aStreamMessageThatLostAPacketIsDroppedAndTheNextComesOutAlone() {
        // decodePacket returns null while a message is incomplete or dropped, and the joined bytes
        // once it is whole.
        AudioFilter2 decoder = new AudioFilter2();
        assertNull(decoder.decodePacket(new byte[]{1, 1, 1, 1}, 0, 3, 1, 7, 4));
        // packet 2 of 3 is lost
        assertNull(decoder.decodePacket(new byte[]{3, 3, 3, 3}, 0, 3, 3, 7, 4));
        assertArrayEquals(WHOLE, decoder.decodePacket(WHOLE, 0, 1, 1, 8, 4));
    }

    @Test
    public void aStreamMessageCutOffByTheNextOnesSecondPacketLeavesNothingBehind() {
        AudioFilter2 decoder = new AudioFilter2();
        assertNull(decoder.decodePacket(new byte[]{1, 1, 1, 1}, 0, 3, 1, 7, 4));
        // the rest of message 7 and the first packet of message 8 are lost
        assertNull(decoder.decodePacket(new byte[]{2, 2, 2, 2}, 0, 2, 2, 8, 4));
        assertArrayEquals(WHOLE, decoder.decodePacket(WHOLE, 0, 1, 1, 9, 4));
    }
}
