/*
 * Exercises XMStreamComCtrl against a CameraStandIn holding one camera. Each test connects with
 * the camera's DID, serial number and password, then issues commands and checks the replies that
 * reach the Replies listener, filed by command number. The tests cover night-vision set and get, a
 * reconnect after which the old session's reader thread has ended, and video delivered as whole
 * H.264 frames matching a clip resource. They also cover connect failure codes, a connect with a
 * service string while the camera is offline, a LAN search at the session's remote address, and
 * one audio packet sent from a local server socket.
 */
package com.xm.sdk.apis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.xm.sdk.bean.ParamConnectDev;
import com.xm.sdk.bean.ParamConnectP2P;
import com.xm.sdk.interfaces.SearchLanListener;
import com.xm.sdk.interfaces.av.StreamListener;
import com.xm.sdk.interfaces.match.SearchLan;
import com.xm.sdk.struct.PacketCodec;
import com.xm.sdk.struct.stream.AVStreamHeader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.CameraStandIn;

/**
 * The P2P controller against the camera stand-in, in the forms the app calls it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XMStreamComCtrlTest {
    /**
     * setUp registers the camera with these values, and connect() passes SN as both the serial
     * number and the user name.
     */
    static final String DID = "XMCAM-000123-KLMNP";
    static final String SN = "A1CAM0000123";
    static final String PASSWORD = "p2p-secret";

    CameraStandIn cameras;
    /**
     * A new controller and listener come with each test instance, and setUp attaches the listener
     * before any connect.
     */
    XMStreamComCtrl ctrl = new XMStreamComCtrl();
    Replies replies = new Replies();

    /**
     * Files each JSON reply under the number chosen here per callback: 1 for the connect's login
     * reply, 308 for set IR mode, 110 for get IR mode and 2 for starting video. The lists are
     * copy-on-write and failed is volatile because the test reads them while callbacks may run on
     * other threads.
     */
    static class Replies extends StreamListener {
        final Map<Integer, JSONObject> byCmd = new ConcurrentHashMap<>();
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        final List<AVStreamHeader> headers = new CopyOnWriteArrayList<>();
        final List<byte[]> audio = new CopyOnWriteArrayList<>();
        volatile int failed;

        @Override
        public void onReconnectSuccessful() { }

        @Override
        public void onStartConnect(JSONObject data) {
            byCmd.put(1, data);
        }

        @Override
        public void onConnectfailed(int code) {
            // Keeps only the latest failure code; it stays 0 while none has been reported.
            failed = code;
        }

        @Override
        public void onSetIRModeProcResult(JSONObject data) {
            byCmd.put(308, data);
        }

        @Override
        public void onGetIRModeProcResult(JSONObject data) {
            byCmd.put(110, data);
        }

        @Override
        public void onStartVideoStreamProcResult(JSONObject data) {
            byCmd.put(2, data);
        }

        @Override
        public void onVideoDataAVStreamHeader(byte[] data, int length, AVStreamHeader header) {
            // A frame and its header are appended together, so index i of frames and of headers
            // describe the same frame.
            frames.add(data);
            headers.add(header);
        }

        @Override
        public void onAudioData(byte[] data, int length, long timestamp) {
            audio.add(data);
        }
    }

    @Before
    public void setUp() throws Exception {
        cameras = CameraStandIn.start();
        cameras.addCamera(DID, PASSWORD, SN);
        XMStreamComCtrl.initAPI(RuntimeEnvironment.getApplication(), "init");
        ctrl.setStreamListener(replies);
    }

    @After
    public void tearDown() {
        ctrl.stopConnectDevice();
        cameras.stop();
    }

    int connect(String did) {
        return connect(did, null);
    }

    int connect(String did, String serviceString) {
        ParamConnectDev dev = new ParamConnectDev();
        dev.setDid(did);
        dev.setSn(SN);
        dev.setUserName(SN);
        dev.setPassword(PASSWORD);
        ParamConnectP2P p2p = new ParamConnectP2P();
        p2p.setConnectMode((byte) 0x7e);
        // A null service string connects without one; the wake-up test passes one.
        p2p.setServiceString(serviceString);
        // Returns the controller's result unchanged: positive on success, or a negative code such
        // as -4 for an unknown DID and -6 for an offline camera, as
        // aConnectFailsWithTheP2PErrorCode asserts.
        return ctrl.startConnectDevice(dev, p2p);
    }

    /** Replies reach the listener through the main looper when the connect ran on the main thread. */
    JSONObject await(int cmd) throws InterruptedException {
        // Polls at most 100 rounds of 50 ms, about 5 seconds, idling the main looper each round so
        // replies posted there are delivered. remove() then clears the reply, so a later await for
        // the same command waits for a fresh one, as the reconnect test needs.
        for (int i = 0; i < 100 && !replies.byCmd.containsKey(cmd); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no reply to " + cmd, replies.byCmd.get(cmd));
        return replies.byCmd.remove(cmd);
    }

    @Test
    public void nightVisionSetOnTheCameraReadsBack() throws Exception {
        assertTrue(connect(DID) > 0);
        // The reply filed under 1 is the connect's login result, delivered through onStartConnect.
        assertEquals("ok", await(1).getString("result"));

        ctrl.setIRMode(2, 0);
        JSONObject set = await(308);
        assertEquals("ok", set.getString("result"));
        assertEquals(2, set.getInt("ir_mode"));
        // The camera's own stored ir_mode is read too, which shows the value reached the camera
        // and was not only echoed back.
        assertEquals(2, cameras.setting(DID, "ir_mode"));

        ctrl.getIRMode(0);
        // A separate get returns the value set above.
        assertEquals(2, await(110).getInt("ir_mode"));
    }

    @Test
    public void aQuickReconnectLeavesOneReaderAndItsRepliesWhole() throws Exception {
        assertTrue(connect(DID) > 0);
        await(1);
        // Captured before stopConnectDevice so that it refers to the first session's reader, not
        // the one the reconnect starts.
        Thread closedSessionsReader = ctrl.commandThread;
        ctrl.stopConnectDevice();
        assertTrue(connect(DID) > 0);
        await(1);
        // join waits up to a second for that reader to end. The set IR mode reply afterwards must
        // then arrive whole through the new session alone.
        closedSessionsReader.join(1000);
        assertFalse(closedSessionsReader.isAlive());
        ctrl.setIRMode(2, 0);
        assertEquals("ok", await(308).getString("result"));
    }

    @Test
    public void startedVideoArrivesAsWholeH264Frames() throws Exception {
        assertTrue(connect(DID) > 0);
        await(1);
        ctrl.startVideoStream();
        assertEquals("ok", await(2).getString("result"));
        // Polls up to about 5 seconds for at least 16 frames; no looper idling is needed because
        // frames are only read from the list.
        for (int i = 0; i < 100 && replies.frames.size() < 16; i++) {
            Thread.sleep(50);
        }
        assertTrue(replies.frames.size() >= 16);
        // the first frame is the key frame (SPS first); frames of more than one packet come out whole
        assertEquals(1, replies.headers.get(0).m_FrameType);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, java.util.Arrays.copyOf(replies.frames.get(0), 5));
        // Together the first 15 frames hold exactly as many bytes as the clip, so frames spanning
        // several packets were joined with nothing lost or repeated. The 16th frame is again a key
        // frame.
        int byteCount = 0;
        for (int i = 0; i < 15; i++) {
            byteCount += replies.frames.get(i).length;
        }
        assertEquals(readClip().length, byteCount);
        assertEquals(1, replies.headers.get(15).m_FrameType);
    }

    @Test
    public void aConnectFailsWithTheP2PErrorCode() throws Exception {
        // An unknown DID fails both in the return value and through onConnectfailed, with the same
        // -4.
        assertEquals(-4, connect("XMCAM-999999-ZZZZZ"));
        assertEquals(-4, replies.failed);

        cameras.camera(DID).online = false;
        assertEquals(-6, connect(DID));

        // This ParamConnectDev has no serial number and a wrong password. The P2P connect still
        // succeeds with a positive value, but the login reply says fail with errno 1.
        ParamConnectDev dev = new ParamConnectDev();
        dev.setDid(DID);
        dev.setUserName(SN);
        dev.setPassword("wrong");
        // The earlier connect's session is stopped and the camera is put back online before the
        // retry.
        ctrl.stopConnectDevice();
        cameras.camera(DID).online = true;
        assertTrue(ctrl.startConnectDevice(dev, new ParamConnectP2P()) > 0);
        JSONObject login = await(1);
        assertEquals("fail", login.getString("result"));
        assertEquals(1, login.getInt("errno"));
    }

    @Test
    public void aSleepingCameraIsWokenByTheConnectsWakeUpRequest() throws Exception {
        cameras.camera(DID).online = false;
        // The camera is offline, yet the connect succeeds when this service string is given; the
        // string is passed to ParamConnectP2P as it stands.
        assertTrue(connect(DID, "EDHNFFBILOIFGOJIFCHDFNFP") > 0);
        assertEquals("ok", await(1).getString("result"));
    }

    @Test
    public void theLanSearchFindsTheCameraAtTheSessionsAddress() throws Exception {
        assertTrue(connect(DID) > 0);
        await(1);
        // The live session's remote IP is where the LAN search is aimed, and the search reply is
        // JSON carrying the camera's DID.
        String remoteIp = ctrl.getSeesionInfo().getRemoteIP();
        final String[] found = new String[1];
        new SearchLan(new SearchLanListener() {
            @Override
            public void onSearchLan(String reply) {
                found[0] = reply;
            }

            @Override
            public void onSearchTimeOut() { }
        }).startSearch(remoteIp, SN);
        // Polls about 3 seconds (60 rounds of 50 ms). If no reply came, found[0] stays null and
        // parsing it fails the test.
        for (int i = 0; i < 60 && found[0] == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(DID, new JSONObject(found[0]).getString("did"));
    }

    @Test
    public void aNewProtocolCamerasAudioPacketArrivesWhole() throws Exception {
        // a camera of the new protocol (DID DMS...) sends audio on channel 2 as a 12-byte header
        // and its payload, here 320 bytes, as the app sends its own talkback
        byte[] payload = new byte[320];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        // Listens on a free port at the p2p.host address and publishes that port as p2p.port
        // before connecting, so the connect below reaches this socket.
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getByName(System.getProperty("p2p.host")))) {
            System.setProperty("p2p.port", String.valueOf(camera.getLocalPort()));
            new Thread(() -> {
                try (Socket socket = camera.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // Takes what the controller sends first, a UTF string and one byte, then
                    // answers with an int 0. The connect returning a positive value shows that
                    // answer was accepted.
                    in.readUTF();
                    in.readByte();
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeInt(0);
                    byte[] packet = PacketCodec.buildSimplePacket(payload);
                    // The packet goes out as a channel byte of 2, then its length, then the bytes
                    // PacketCodec built around the 320-byte payload.
                    out.writeByte(2);
                    out.writeInt(packet.length);
                    out.write(packet);
                    out.flush();
                    // Reads until the client closes, so the socket stays open while the audio is
                    // consumed.
                    while (in.read() >= 0) { }
                } catch (Exception ignored) { }
            }).start();
            assertTrue(connect("DMS-000123-KLMNP") > 0);
            assertTrue(ctrl.startAudioStream() >= 0);
            for (int i = 0; i < 100 && replies.audio.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // Exactly one audio callback holding the original 320 bytes shows the 12-byte header
            // was stripped and the payload was not split.
            assertEquals(1, replies.audio.size());
            assertArrayEquals(payload, replies.audio.get(0));
        }
    }

    static byte[] readClip() throws Exception {
        // Loads the clip from the test classpath; if the resource were absent, in would be null
        // and the test would fail here.
        try (java.io.InputStream in = XMStreamComCtrlTest.class.getResourceAsStream("/standin/camera/clip.h264")) {
            return in.readAllBytes();
        }
    }
}
