// Stand-in for the battery cameras (test scope): a server on loopback that the PPCS stand-in
// (com.p2p.pppp_api) connects to for each P2P session, that answers the LAN search (UDP 5001,
// SearchLan) and the wake-up POST of a connect. The cameras are the devices that the cloud holds:
// each keeps its settings and reports them to the cloud, has the SD card and the clips that the
// cloud's data gives it, and streams a short H.264 clip and a G.711 tone.
package standin.camera;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import standin.cloud.CloudServer;

/**
 * CameraStandIn.start() opens the servers and points the app at them through the system
 * properties p2p.host, p2p.port and p2p.wakeup.url; serve(cloud) makes the cloud's devices its
 * cameras (else addCamera registers each); setting reads a camera's state; stop() closes
 * everything.
 */
public class CameraStandIn {
    /** SearchLan sends to this port (SearchLan.DEST_PORT). */
    public static final int LAN_PORT = 5001;

    final Map<String, Camera> cameras = new ConcurrentHashMap<>();
    /** The cloud whose devices these are: it knows each by its DID and hears what each takes. */
    volatile CloudServer cloud;
    /** Told of each command a logged-in session gives a camera (a test may list them). */
    public volatile BiConsumer<Camera, Integer> onCommand;
    final List<Socket> sessions = new ArrayList<>();
    /** the clip's access units, each ending with its picture */
    final List<byte[]> frames = new ArrayList<>();
    final byte[] tone;
    private final ServerSocket server;
    private final DatagramSocket lan;
    private final HttpServer wakeup;

    /**
     * One camera: its identity and password, whether it is reachable (a wake-up POST makes it so),
     * its settings (per command that set them, newest last), its SD card and recordings.
     */
    public static class Camera {
        public final String did;
        public final String password;
        public final String sn;
        /** the sns of the cameras behind this DID (a home base's cameras log in with their own sn) */
        public final java.util.Set<String> cameraSns = ConcurrentHashMap.newKeySet();
        public volatile boolean online = true;
        public boolean sdCard = true;
        public int sdTotal;
        public int sdUsed;
        public final JSONObject info = new JSONObject();
        /** each {"date", "file": time.mp4, "type", "time" (s), "stime" (ms), "detect_type"} */
        public final List<JSONObject> records = new ArrayList<>();
        public volatile int talkbackBytes;
        /** how many times the app rebooted it (314) */
        public volatile int reboots;
        /** factory resets (P2P 1000) received */
        public volatile int factoryResets;
        final LinkedHashMap<Integer, JSONObject> state = new LinkedHashMap<>();

        Camera(String did, String password, String sn) {
            this.did = did;
            this.password = password;
            this.sn = sn;
        }

        /** Keeps a value as set command cmd does (e.g. 17 camera_on 0: the camera is switched off). */
        public void set(int cmd, String key, Object value) {
            try {
                synchronized (state) {
                    JSONObject values = state.remove(cmd);
                    if (values == null) {
                        values = new JSONObject();
                    }
                    values.put(key, value);
                    state.put(cmd, values);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Adds a recording of day date (yyyyMMdd) starting at time (HHmmss), seconds long,
         * detect_type 1 motion, 2 person, 4 ring.
         */
        public JSONObject addRecord(String date, String time, int seconds, int detectType) {
            try {
                JSONObject record = new JSONObject();
                record.put("date", date);
                record.put("file", time + ".mp4");
                record.put("type", 1);
                record.put("time", seconds);
                record.put("stime", new SimpleDateFormat("yyyyMMddHHmmss").parse(date + time).getTime());
                record.put("detect_type", detectType);
                synchronized (records) {
                    records.add(record);
                }
                return record;
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    private CameraStandIn() throws IOException {
        byte[] clip = readResource("clip.h264");
        // NAL units start at 00 00 01 (or 00 00 00 01); an access unit closes with its picture (type 1 or 5)
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 < clip.length; i++) {
            if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1) {
                starts.add(i > 0 && clip[i - 1] == 0 ? i - 1 : i);
            }
        }
        starts.add(clip.length);
        int unitStart = 0;
        for (int n = 0; n + 1 < starts.size(); n++) {
            int start = starts.get(n);
            int type = clip[start + (clip[start + 2] == 1 ? 3 : 4)] & 0x1F;
            if (type == 1 || type == 5) {
                frames.add(Arrays.copyOfRange(clip, unitStart, starts.get(n + 1)));
                unitStart = starts.get(n + 1);
            }
        }
        tone = readResource("tone.alaw");
        // a loopback address of this process's own, so that test runs side by side do not share the LAN port
        long pid = ProcessHandle.current().pid();
        InetAddress loopback = InetAddress.getByName("127.0." + (pid / 250 % 250) + "." + (pid % 250 + 2));
        server = new ServerSocket(0, 50, loopback);
        lan = new DatagramSocket(new InetSocketAddress(loopback, LAN_PORT));
        wakeup = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        wakeup.createContext("/wakeup", exchange -> {
            int code = wake(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = (code == 200 ? "{\"result\":\"ok\"}" : "{\"result\":\"fail\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    public static CameraStandIn start() throws IOException {
        CameraStandIn standIn = new CameraStandIn();
        standIn.wakeup.start();
        daemon("camera stand-in", standIn::acceptLoop);
        daemon("camera stand-in LAN", standIn::lanLoop);
        String host = standIn.server.getInetAddress().getHostAddress();
        System.setProperty("p2p.host", host);
        System.setProperty("p2p.port", String.valueOf(standIn.port()));
        System.setProperty("p2p.wakeup.url", "http://" + host + ":" + standIn.wakeupPort() + "/wakeup");
        return standIn;
    }

    public int port() {
        return server.getLocalPort();
    }

    public int wakeupPort() {
        return wakeup.getAddress().getPort();
    }

    /**
     * A camera with an empty card. The DID prefixes ZTZF, DDMPP and DMS switch P2PSession to its
     * other (16-byte header) protocol, which this stand-in does not speak.
     */
    public Camera addCamera(String did, String password, String sn) {
        if (did.startsWith("ZTZF") || did.startsWith("DDMPP") || did.startsWith("DMS")) {
            throw new IllegalArgumentException("not served: " + did);
        }
        Camera camera = new Camera(did, password, sn);
        try {
            camera.info.put("sn", sn);
            camera.info.put("did", did);
            camera.info.put("devtype", 1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        cameras.put(did, camera);
        return camera;
    }

    /** Serves the cloud's devices: each that it holds now, and each that it holds later from its first connect. */
    public void serve(CloudServer cloud) {
        this.cloud = cloud;
        try {
            JSONArray devices = new JSONObject(cloud.state()).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                camera(devices.getJSONObject(i).getString("device_did"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The camera with this DID: one added, else the cloud's device, as its data has it (its cameras,
     * its card, and each clip event of its cameras as a recording HHmmss.mp4 of its day); null if none.
     */
    public synchronized Camera camera(String did) {
        Camera camera = cameras.get(did);
        JsonObject entry = camera == null && cloud != null ? cloud.entry(did) : null;
        if (entry == null) {
            return camera;
        }
        try {
            JSONObject device = new JSONObject(entry.toString());
            camera = addCamera(did, device.getString("p2p_password"), device.getString("device_sn"));
            camera.sdCard = device.optInt("card_state") != 0;
            camera.sdTotal = device.optInt("card_total");
            camera.sdUsed = device.optInt("card_used");
            JSONArray list = device.getJSONArray("camera_list");
            for (int i = 0; i < list.length(); i++) {
                camera.cameraSns.add(list.getJSONObject(i).getString("camera_sn"));
            }
            JSONArray events = new JSONObject(cloud.state()).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                String file = event.optString("file_name");
                if (!file.isEmpty() && camera.cameraSns.contains(event.getString("camera_sn"))) {
                    camera.addRecord(event.getString("file_date"), file.substring(0, 6), event.getInt("total_time"),
                            "person".equals(event.optString("event_type")) ? 2 : 1);
                }
            }
            return camera;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value that the camera's last set command gave key, or its info's; null if none. */
    public Object setting(String did, String key) {
        Camera camera = camera(did);
        synchronized (camera.state) {
            List<JSONObject> values = new ArrayList<>(camera.state.values());
            for (int i = values.size() - 1; i >= 0; i--) {
                if (values.get(i).has(key)) {
                    return values.get(i).opt(key);
                }
            }
        }
        return camera.info.opt(key);
    }

    public void stop() {
        wakeup.stop(0);
        lan.close();
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (sessions) {
            for (Socket socket : sessions) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (sessions) {
                    sessions.add(socket);
                }
                daemon("camera session", () -> new CameraSession(this, socket).run());
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * SearchLan asks with {"sign": md5(sn + "xMLanReq%")} (command 0x116); the camera with that SN,
     * or its home base, answers with session id 0x117 and {"sn","did"}, which the app hands to the
     * cloud for the LAN password change.
     */
    private void lanLoop() {
        byte[] buf = new byte[1500];
        while (!lan.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                lan.receive(packet);
                ByteBuffer request = ByteBuffer.wrap(buf, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                if (packet.getLength() < 16 || request.getInt(0) != 0x11AA22BB || request.getInt(4) != 0x116) {
                    continue;
                }
                int length = Math.min(request.getInt(8), packet.getLength() - 16);
                String sign = new JSONObject(new String(buf, 16, length, StandardCharsets.UTF_8)).optString("sign");
                for (Camera camera : cameras.values()) {
                    // a home base answers for its cameras too
                    String sn = camera.cameraSns.stream().filter(c -> sign.equals(md5(c + "xMLanReq%"))).findFirst().orElse(camera.sn);
                    if (camera.online && sign.equals(md5(sn + "xMLanReq%"))) {
                        JSONObject body = new JSONObject();
                        body.put("sn", sn);
                        body.put("did", camera.did);
                        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                        byte[] reply = le(16 + data.length).putInt(0x11AA22BB).putInt(0x117).putInt(data.length).putInt(0)
                                .put(data).array();
                        lan.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            } catch (Exception e) {
                if (lan.isClosed()) {
                    return;
                }
            }
        }
    }

    /**
     * {"service","user","timestamp","sign": md5(user:timestamp:service)}: wakes the camera whose SN
     * is user. 200 when woken, 403 on a bad signature, 404 for an unknown SN.
     */
    int wake(String body) {
        try {
            JSONObject request = new JSONObject(body);
            String user = request.getString("user");
            String sign = md5(user + ":" + request.getLong("timestamp") + ":" + request.getString("service"));
            if (!sign.equals(request.getString("sign"))) {
                return 403;
            }
            for (Camera camera : cameras.values()) {
                if (camera.sn.equals(user) || camera.cameraSns.contains(user)) {
                    camera.online = true;
                    return 200;
                }
            }
            return 404;
        } catch (Exception e) {
            return 400;
        }
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] readResource(String name) throws IOException {
        try (InputStream in = CameraStandIn.class.getResourceAsStream("/standin/camera/" + name)) {
            return in.readAllBytes();
        }
    }
}
