// Stand-in for a camera's side of one P2P session (test scope): reads the channel frames that the
// PPCS stand-in sends and answers P2PSession's commands (24-byte headers, PacketCodec's layout),
// telling the cloud what the camera took, as a camera reports to its cloud.
package standin.camera;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import standin.cloud.CloudServer;

/**
 * Channel 0 carries commands and replies (JSON bodies), channel 1 video, channel 2 audio both
 * ways. A reply repeats the command number; a set command stores its fields and answers "ok" with
 * what the camera now keeps for it; a get command answers with what its set command stored;
 * failures answer {"result":"fail","errno":n}.
 */
class CameraSession {
    static final int REPLY = 0x55AA55AA;
    static final int PUSH = 0x55BB55BB;
    static final int PACKET_DATA = 1000;
    /** get command, the set command whose values it reads */
    static final int[] GETS = {107, 311, 109, 307, 110, 308, 111, 309, 112, 310, 315, 313, 318, 317, 320, 319,
            324, 323, 326, 325, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340, 341, 342, 343,
            344, 345, 346, 347, 348, 349, 351, 350, 352, 353, 356, 355, 357, 358, 359, 360, 361, 362, 364, 363,
            365, 366, 368, 367};
    /** set command and key, the name that the cloud's device list gives the setting */
    static final String[] CLOUD_NAMES = {"17 camera_on", "camera_on", "360 tamper_alarm", "tamper_state", "127 wdr", "wide_dyna_range",
            "131 mode", "charge_mode", "308 ir_mode", "vision_state", "329 light_switch", "light_status", "307 mirror_mode", "mirror_mode",
            "309 pir_switch", "pir_state", "310 pir_sensitivity", "pir_sen", "126 radar_status", "radar_status", "126 radar_sen", "radar_sen",
            "4 mic", "mic_state", "6 speaker", "speaker_state", "21 volume", "speaker_alarm_vol", "367 volume", "speaker_vol",
            "377 volume", "mic_vol", "321 video_quality", "video_quality", "347 osd", "osd_logo", "27 spotlight_bri", "spotlight_bri",
            "25 work_mode", "work_mode", "25 clip_length", "clip_length", "25 re_trigger", "re_trigger"};
    /** how long a firmware takes to install */
    static final long INSTALL_MS = 1000;
    static final int ERRNO_AUTH = 1;
    static final int ERRNO_NO_FILE = 12;
    static final int ERRNO_NO_CARD = 18;
    static final int ERRNO_CAMERA_OFF = 115;

    private final CameraStandIn standIn;
    private final Socket socket;
    private DataOutputStream out;
    private CameraStandIn.Camera camera;
    /** the sn the session logged in with: the camera's (a home base's camera) or the device's */
    private String sn;
    private boolean loggedIn;
    private volatile boolean video;
    private volatile boolean audio;
    private volatile boolean talkback;
    private volatile int playToken;
    private int lastToken;
    private int frameNum;

    CameraSession(CameraStandIn standIn, Socket socket) {
        this.standIn = standIn;
        this.socket = socket;
    }

    void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            String did = in.readUTF();
            in.readByte();
            camera = standIn.camera(did);
            int code = camera == null ? -4 : awake() ? 0 : -6;
            out.writeInt(code);
            out.flush();
            if (code != 0) {
                return;
            }
            while (true) {
                int channel = in.readUnsignedByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (data.length < 24 || header(data).getInt(0) != REPLY) {
                    continue;
                }
                int length = header(data).getShort(12) & 0xFFFF;
                if (channel == 0) {
                    byte[] body = new byte[Math.min(length, data.length - 24)];
                    System.arraycopy(data, 24, body, 0, body.length);
                    command(header(data).getShort(14) & 0xFFFF, body);
                } else if (channel == 2 && talkback) {
                    camera.talkbackBytes += length;
                }
            }
        } catch (Exception e) {
            // the session ends
        } finally {
            video = audio = talkback = false;
            playToken = 0;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (standIn.sessions) {
                standIn.sessions.remove(socket);
            }
        }
    }

    // An offline camera gets 2 s to be woken.
    private boolean awake() throws InterruptedException {
        for (int i = 0; i < 20 && !camera.online; i++) {
            Thread.sleep(100);
        }
        return camera.online;
    }

    private static ByteBuffer header(byte[] data) {
        return ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    }

    private void command(int cmd, byte[] body) throws Exception {
        JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (cmd == 2001 || cmd == 9999) {
            return;
        }
        if (cmd == 1) {
            login(request);
            return;
        }
        if (!loggedIn) {
            fail(cmd, ERRNO_AUTH);
            return;
        }
        if (standIn.onCommand != null) {
            standIn.onCommand.accept(camera, cmd);
        }
        switch (cmd) {
            case 2:
                if (stored(17).optInt("camera_on", 1) == 0) {
                    fail(cmd, ERRNO_CAMERA_OFF);
                    return;
                }
                startVideo();
                break;
            case 3:
                video = false;
                break;
            case 4:
            case 5:
                store(4, "mic", cmd == 4 ? 1 : 0);
                break;
            case 6:
            case 7:
                store(6, "speaker", cmd == 6 ? 1 : 0);
                break;
            case 8:
                startAudio();
                break;
            case 9:
                audio = false;
                break;
            case 10:
            case 11:
                talkback = cmd == 10;
                break;
            case 100:
                reply(cmd, deviceInformation());
                return;
            case 102:
                reply(cmd, sdCard());
                return;
            case 116:
                if (camera.sdCard) {
                    reply(cmd, dateList());
                } else {
                    fail(cmd, ERRNO_NO_CARD);
                }
                return;
            case 117:
                fileList(request.optString("date"));
                return;
            case 120:
                if (remove(request.optString("date"), request.optString("file")) == null) {
                    fail(cmd, ERRNO_NO_FILE);
                    return;
                }
                break;
            case 200:
                play(request);
                return;
            case 201:
                if (request.optInt("ctrl") == 2 && request.optInt("token") == playToken) {
                    playToken = 0;
                }
                break;
            case 1004:
                install(List.of(sn));
                break;
            case 385:
                install(chimes());
                break;
            case 302:
                if (!camera.sdCard) {
                    fail(cmd, ERRNO_NO_CARD);
                    return;
                }
                synchronized (camera.records) {
                    camera.records.clear();
                }
                camera.sdUsed = 0;
                break;
            case 314:
                camera.reboots++;
                break;
            case 1000:
                synchronized (camera.state) {
                    camera.state.clear();
                }
                camera.factoryResets++;
                break;
            default:
                JSONObject fields = fields(request);
                if (fields.length() > 0) {
                    for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        store(cmd, key, fields.get(key));
                    }
                    if (cmd == 16) {
                        reportScenes(fields);
                    }
                    if (cmd == 381 && standIn.cloud != null) {
                        // listens for a chime press, and binds the chime that is pressed through the cloud
                        standIn.cloud.bindChime(fields.optString("token"), request.optString("camera_sn", sn));
                    }
                    reply(cmd, ok(request, stored(cmd)));
                } else {
                    reply(cmd, ok(request, stored(setOf(cmd))));
                }
                return;
        }
        reply(cmd, ok(request, null));
    }

    private void login(JSONObject request) throws Exception {
        String user = request.optString("username");
        String random = request.optString("random");
        boolean known = user.equals(camera.sn) || camera.cameraSns.contains(user) || user.equals("admin");
        if (!known || !request.optString("auth").equals(CameraStandIn.md5(user + ":" + random + ":" + camera.password))) {
            fail(1, ERRNO_AUTH);
            return;
        }
        loggedIn = true;
        sn = user.equals("admin") ? camera.sn : user;
        JSONObject reply = ok(new JSONObject(), null);
        reply.put("devtype", camera.info.optInt("devtype"));
        reply(1, reply);
        if (request.optInt("video") == 1) {
            startVideo();
        }
        if (request.optInt("mic") == 1) {
            startAudio();
        }
    }

    // ---- state ----

    private static JSONObject fields(JSONObject request) throws Exception {
        JSONObject fields = new JSONObject(request.toString());
        fields.remove("channel");
        fields.remove("camera_sn");
        return fields;
    }

    private static int setOf(int get) {
        for (int i = 0; i < GETS.length; i += 2) {
            if (GETS[i] == get) {
                return GETS[i + 1];
            }
        }
        return -1;
    }

    private JSONObject stored(int cmd) {
        synchronized (camera.state) {
            JSONObject values = camera.state.get(cmd);
            return values == null ? new JSONObject() : values;
        }
    }

    /** Keeps the value, and tells the cloud of a setting that its device list shows. */
    private void store(int cmd, String key, Object value) {
        camera.set(cmd, key, value);
        for (int i = 0; i < CLOUD_NAMES.length; i += 2) {
            if (standIn.cloud != null && CLOUD_NAMES[i].equals(cmd + " " + key)) {
                standIn.cloud.report(sn, CLOUD_NAMES[i + 1], (Number) value);
            }
        }
    }

    /** The mode that a scene command (16) set, and its states, as each of its cameras tells the cloud. */
    private void reportScenes(JSONObject fields) throws Exception {
        JSONArray scenes = fields.optJSONArray("camera_scene");
        for (int i = 0; standIn.cloud != null && scenes != null && i < scenes.length(); i++) {
            JSONObject scene = scenes.getJSONObject(i);
            standIn.cloud.report(scene.getString("camera_sn"), "scene_mode", fields.getInt("scene_mode"));
            for (String state : new String[]{"record_state", "push_state", "camera_alarm_state", "base_alarm_state"}) {
                standIn.cloud.report(scene.getString("camera_sn"), state, scene.optBoolean(state) ? 1 : 0);
            }
        }
    }

    /** What the cloud holds of a camera, chime or device by its sn, or of a device by its DID; empty if nothing. */
    private JSONObject cloudEntry(String snOrDid) throws Exception {
        Object entry = standIn.cloud == null ? null : standIn.cloud.entry(snOrDid);
        return entry == null ? new JSONObject() : new JSONObject(entry.toString());
    }

    /** The chimes of this camera's device, as the cloud knows them. */
    private List<String> chimes() throws Exception {
        List<String> chimes = new ArrayList<>();
        JSONArray list = cloudEntry(camera.did).optJSONArray("tinkle_list");
        for (int i = 0; list != null && i < list.length(); i++) {
            chimes.add(list.getJSONObject(i).getString("tinkle_sn"));
        }
        return chimes;
    }

    /**
     * Installs the latest firmware that the cloud lists for each unit's parts: each upgrades
     * (camera_status 1) for INSTALL_MS, then tells the cloud that it has it.
     */
    private void install(List<String> units) {
        CloudServer cloud = standIn.cloud;
        if (cloud == null) {
            return;
        }
        for (String unit : units) {
            cloud.report(unit, "camera_status", 1);
        }
        CameraStandIn.daemon("camera firmware", () -> {
            try {
                Thread.sleep(INSTALL_MS);
            } catch (InterruptedException e) {
                return;
            }
            for (String unit : units) {
                cloud.firmwareInstalled(unit);
            }
        });
    }

    private static JSONObject ok(JSONObject request, JSONObject values) throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("result", "ok");
        reply.putOpt("channel", request.opt("channel"));
        reply.putOpt("camera_sn", request.opt("camera_sn"));
        if (values != null) {
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                reply.put(key, values.get(key));
            }
        }
        return reply;
    }

    /**
     * What the cloud's data has of the session's camera (battery, wifi_signal as signal, the version
     * of its first part), then the camera's info and its settings.
     */
    private JSONObject deviceInformation() throws Exception {
        JSONObject unit = cloudEntry(sn);
        JSONObject reply = ok(new JSONObject(), null);
        reply.putOpt("battery", unit.opt("battery"));
        reply.putOpt("signal", unit.opt("wifi_signal"));
        JSONArray parts = unit.optJSONArray("ota_list");
        reply.putOpt("version", parts == null || parts.length() == 0 ? null : parts.getJSONObject(0).opt("version"));
        List<JSONObject> layers = new ArrayList<>();
        layers.add(camera.info);
        synchronized (camera.state) {
            layers.addAll(camera.state.values());
        }
        for (JSONObject layer : layers) {
            for (Iterator<String> keys = layer.keys(); keys.hasNext(); ) {
                String key = keys.next();
                reply.put(key, layer.get(key));
            }
        }
        return reply;
    }

    // ---- SD card ----

    private JSONObject sdCard() throws Exception {
        JSONObject reply = ok(new JSONObject(), null);
        reply.put("card_state", camera.sdCard ? 1 : 0);
        reply.put("total", camera.sdCard ? camera.sdTotal : 0);
        reply.put("used", camera.sdCard ? camera.sdUsed : 0);
        reply.put("free", camera.sdCard ? camera.sdTotal - camera.sdUsed : 0);
        return reply;
    }

    private JSONObject dateList() throws Exception {
        TreeSet<String> dates = new TreeSet<>();
        synchronized (camera.records) {
            for (JSONObject record : camera.records) {
                dates.add(record.getString("date"));
            }
        }
        JSONArray list = new JSONArray();
        for (String date : dates.descendingSet()) {
            list.put(new JSONObject().put("date", date));
        }
        JSONObject reply = ok(new JSONObject(), null);
        reply.put("datenum", list.length());
        reply.put("datelist", list);
        return reply;
    }

    /** The day's files, in packs of 10, each a reply of its own; one empty pack for a day without files. */
    private void fileList(String date) throws Exception {
        if (!camera.sdCard) {
            fail(117, ERRNO_NO_CARD);
            return;
        }
        List<JSONObject> files = new ArrayList<>();
        synchronized (camera.records) {
            for (JSONObject record : camera.records) {
                if (record.getString("date").equals(date)) {
                    files.add(record);
                }
            }
        }
        int packs = Math.max(1, (files.size() + 9) / 10);
        for (int pack = 1; pack <= packs; pack++) {
            JSONObject reply = ok(new JSONObject(), null);
            reply.put("totolpack", packs);
            reply.put("currentpack", pack);
            reply.put("recordfilelist", new JSONArray(files.subList((pack - 1) * 10, Math.min(files.size(), pack * 10))));
            reply(117, reply);
        }
    }

    private JSONObject record(String date, String file) {
        synchronized (camera.records) {
            for (JSONObject record : camera.records) {
                if (record.optString("file").equals(file) && record.optString("date").equals(date)) {
                    return record;
                }
            }
        }
        return null;
    }

    private JSONObject remove(String date, String file) {
        JSONObject record = record(date, file);
        synchronized (camera.records) {
            camera.records.remove(record);
        }
        return record;
    }

    // ---- streams ----

    private void startVideo() {
        if (!video) {
            video = true;
            CameraStandIn.daemon("camera video", () -> {
                try {
                    long start = System.currentTimeMillis();
                    for (int i = 0; video; i++) {
                        byte[] frame = standIn.frames.get(i % standIn.frames.size());
                        sendVideo(frame, System.currentTimeMillis() - start, false);
                        Thread.sleep(1000 / 15);
                    }
                } catch (Exception e) {
                    video = false;
                }
            });
        }
    }

    private void startAudio() {
        if (!audio) {
            audio = true;
            CameraStandIn.daemon("camera audio", () -> {
                try {
                    byte[] tone = standIn.tone;
                    for (int offset = 0; audio; offset = (offset + 320) % (tone.length - tone.length % 320)) {
                        ByteBuffer packet = CameraStandIn.le(24 + 320);
                        packet.putInt(REPLY).put((byte) 0).put((byte) 0x10).putShort((short) (offset / 320))
                                .putShort((short) 1).putShort((short) 1).putShort((short) 320).putShort((short) 0)
                                .putLong(System.currentTimeMillis()).put(tone, offset, 320);
                        send(2, packet.array());
                        Thread.sleep(40);
                    }
                } catch (Exception e) {
                    audio = false;
                }
            });
        }
    }

    /**
     * Plays a recording: the clip, as playback video, for the recording's seconds, then pushes 101
     * (the end) unless 201 stopped it first.
     */
    private void play(JSONObject request) throws Exception {
        if (!camera.sdCard) {
            fail(200, ERRNO_NO_CARD);
            return;
        }
        JSONObject record = record(request.optString("date"), request.optString("file"));
        if (record == null) {
            fail(200, ERRNO_NO_FILE);
            return;
        }
        int token = ++lastToken;
        playToken = token;
        JSONObject reply = ok(request, null);
        reply.put("token", token);
        reply(200, reply);
        long stime = record.getLong("stime");
        int frames = record.getInt("time") * 15;
        CameraStandIn.daemon("camera playback", () -> {
            try {
                for (int i = 0; i < frames && playToken == token; i++) {
                    sendVideo(standIn.frames.get(i % standIn.frames.size()), stime + i * 1000L / 15, true);
                    Thread.sleep(1000 / 15);
                }
                if (playToken == token) {
                    playToken = 0;
                    send(0, packet(PUSH, 101, new byte[0]));
                }
            } catch (Exception ignored) {
            }
        });
    }

    /** One access unit as packets of up to 1000 bytes; frame type 1 key frame, 2 other. */
    private void sendVideo(byte[] frame, long timestamp, boolean playback) throws IOException {
        boolean key = false;
        for (int i = 0; i + 3 < frame.length; i++) {
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1 && (frame[i + 3] & 0x1F) == 5) {
                key = true;
            }
        }
        int packets = (frame.length + PACKET_DATA - 1) / PACKET_DATA;
        frameNum++;
        for (int p = 1; p <= packets; p++) {
            int from = (p - 1) * PACKET_DATA;
            int size = Math.min(PACKET_DATA, frame.length - from);
            ByteBuffer packet = CameraStandIn.le(24 + size);
            packet.putInt(REPLY).put((byte) 0).put((byte) 1).putShort((short) frameNum).putShort((short) packets)
                    .putShort((short) p).putShort((short) size).put((byte) ((key ? 1 : 2) << 4))
                    .put((byte) (15 | (playback ? 0x80 : 0))).putLong(timestamp).put(frame, from, size);
            send(1, packet.array());
        }
    }

    // ---- replies ----

    private void fail(int cmd, int errno) throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("result", "fail");
        reply.put("errno", errno);
        reply(cmd, reply);
    }

    private void reply(int cmd, JSONObject json) throws IOException {
        send(0, packet(REPLY, cmd, json.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] packet(int sign, int cmd, byte[] body) {
        return CameraStandIn.le(24 + body.length).putInt(sign).put((byte) 0x10).put((byte) 0xE0).putShort((short) 0)
                .putShort((short) 1).putShort((short) 1).putShort((short) body.length).putShort((short) cmd)
                .putLong(0).put(body).array();
    }

    private void send(int channel, byte[] data) throws IOException {
        synchronized (out) {
            out.writeByte(channel);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
    }
}
