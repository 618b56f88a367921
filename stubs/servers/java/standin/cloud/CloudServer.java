package standin.cloud;

// Stand-in for the camera cloud's app API (accounts, devices, events, messages, binding, sharing): an HTTP server on
// loopback that answers the paths XMAccountController calls from in-memory state loaded from a JSON data file.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Usage: {@code CloudServer cloud = new CloudServer(); String host = cloud.start("cloud-data.json", 0);} and point the
 * app at it with {@code -Dcloud.host=host}; the host lookup answers {@code host}, so the app's base URL becomes
 * {@code host + "/v1/app"}; {@link #mqtt} names the broker for /mqtt/info. {@link #main} runs it on its own.
 */
public class CloudServer {
    public static final int OK = 0;
    public static final int BAD_REQUEST = 200001;
    public static final int NOT_FOUND = 200004;
    public static final int NO_MQTT = 200005;
    public static final int NO_ACCOUNT = 201001;
    public static final int WRONG_PASSWORD = 201002;
    public static final int EMAIL_REGISTERED = 201003;
    public static final int WRONG_CODE = 201004;
    public static final int BAD_INPUT = 201006;
    public static final int NEEDS_VERIFICATION = 201009;
    public static final int BIND_WAITING = 202001;
    public static final int BIND_STOP = 202002;
    public static final int NO_DEVICE = 202003;
    public static final int NO_PERMISSION = 202004;
    public static final int BIND_ERROR = 202005;
    public static final int NO_SHARE_USER = 203001;
    public static final int NO_SHARE = 203002;
    public static final int SHARED_ALREADY = 203003;
    public static final int NO_EVENT = 204001;
    public static final int NO_MESSAGE = 205001;
    public static final int NO_ANNOUNCE = 205002;

    static final int EVENT_PAGE = 20;
    static final int LOGIN_TRIES = 5;
    static final long BIND_TOKEN_LIFE = 10 * 60 * 1000L;

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Random random = new Random();
    private HttpServer server;
    private String host;
    private String mqttAddress;
    private int mqttPort;
    private long nextId = 1000;

    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<JsonObject> devices = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final List<JsonObject> announcements = new ArrayList<>();
    private final List<JsonObject> shares = new ArrayList<>();
    private final Map<String, JsonObject> binds = new HashMap<>();
    private final Deque<JsonObject> scanQueue = new ArrayDeque<>();
    private final Deque<JsonObject> chimeQueue = new ArrayDeque<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JsonObject> received = new ArrayList<>();

    // ------------------------------------------------------------------ start, stop, admin

    /** data: a JSON file's path or the JSON itself. Returns the host, e.g. http://127.0.0.1:PORT. */
    public synchronized String start(String data, int port) throws IOException {
        String json = data.trim().startsWith("{") ? data : new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8);
        load(JsonParser.parseString(json).getAsJsonObject());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        return host;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String host() {
        return host;
    }

    /** The broker that /mqtt/info names, e.g. ("tcp://127.0.0.1", port). */
    public synchronized void mqtt(String address, int port) {
        mqttAddress = address;
        mqttPort = port;
    }

    /** A camera (deviceType 2) or home base (1) that scanned the QR code or got the token registers with it. */
    public synchronized void bindDevice(String bindToken, String sn, int deviceType, String model) {
        JsonObject bind = binds.get(bindToken);
        if (bind == null) throw new IllegalArgumentException("unknown bind token " + bindToken);
        JsonObject device = new JsonObject();
        device.addProperty("device_sn", sn);
        device.addProperty("device_type", deviceType);
        device.addProperty("device_model", model);
        bind.add("device", device);
        bind.addProperty("checks_before_scan", 0);
    }

    /** A camera that was given the token (P2P 381) reports the next chime of the data's chime_queue, pressed while it
     *  listens; none while no chime waits. */
    public synchronized void bindChime(String bindToken, String cameraSn) {
        JsonObject bind = binds.get(bindToken);
        if (bind == null || chimeQueue.isEmpty()) return;
        JsonObject chime = chimeQueue.poll();
        chime.addProperty("device_type", 0);
        chime.addProperty("camera_sn", cameraSn);
        bind.add("device", chime);
        bind.addProperty("checks_before_scan", 0);
    }

    /** A camera, home base or chime that installed the firmware it was told of reports it: each part is now the latest,
     *  and it upgrades no more (camera_status 0). */
    public synchronized void firmwareInstalled(String sn) {
        JsonObject unit = unit(sn);
        if (unit == null) throw new IllegalArgumentException("unknown device " + sn);
        for (JsonElement e : array(unit, "ota_list")) e.getAsJsonObject().addProperty("latest", true);
        unit.addProperty("camera_status", 0);
    }

    /** A copy of what the cloud holds of a camera, chime or device by its sn, or of a device by its DID; null if none. */
    public synchronized JsonObject entry(String snOrDid) {
        JsonObject found = unit(snOrDid);
        for (JsonObject d : devices) if (found == null && str(d, "device_did").equals(snOrDid)) found = d;
        return found == null ? null : found.deepCopy();
    }

    /** A camera uploads an event; returns its event_id. */
    public synchronized long addEvent(String cameraSn, String eventType, long startTime, long endTime) {
        JsonObject camera = camera(cameraSn);
        if (camera == null) throw new IllegalArgumentException("unknown camera " + cameraSn);
        JsonObject event = new JsonObject();
        long id = ++nextId;
        event.addProperty("event_id", id);
        event.addProperty("event_type", eventType);
        event.addProperty("camera_sn", cameraSn);
        event.addProperty("file_date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(startTime)));
        event.addProperty("file_name", new SimpleDateFormat("HHmmss", Locale.US).format(new Date(startTime)) + ".mp4");
        event.addProperty("start_time", startTime);
        event.addProperty("end_time", endTime);
        event.addProperty("total_time", String.valueOf((endTime - startTime) / 1000));
        events.add(event);
        camera.addProperty("event_num", num(camera, "event_num", 0) + 1);
        return id;
    }

    /** The cloud finds the account's password weak: its status check answers update_password 1 until it is changed. */
    public synchronized void askPasswordChange(String email) {
        accounts.get(key(email)).addProperty("update_password", 1);
    }

    /** The account's sessions expire: its access tokens are answered with 401 from now on. */
    public synchronized void expireSessions(String email) {
        tokens.values().removeIf(account -> account.equals(key(email)));
    }

    /** A device, camera or chime reports a changed field: its own entry's (battery, online_status, a setting it took ...)
     *  unless only the device holds it (card_state 2 a damaged card, update_status 1 an update ready ...). */
    public synchronized void report(String sn, String field, Number value) {
        JsonObject device = device(sn);
        if (device == null) throw new IllegalArgumentException("unknown device " + sn);
        JsonObject unit = unit(sn);
        (unit.has(field) || !device.has(field) ? unit : device).addProperty(field, value);
    }

    /** The last verification code e-mailed to this address (sign-up or password reset). */
    public synchronized String lastCode(String email) {
        String code = codes.get("2:" + key(email));
        return code != null ? code : codes.get("1:" + key(email));
    }

    /** The whole state as JSON, for tests to look at. */
    public synchronized String state() {
        JsonObject state = new JsonObject();
        state.add("accounts", gson.toJsonTree(accounts.values()));
        state.add("devices", gson.toJsonTree(devices));
        state.add("events", gson.toJsonTree(events));
        state.add("messages", gson.toJsonTree(messages));
        state.add("announcements", gson.toJsonTree(announcements));
        state.add("shares", gson.toJsonTree(shares));
        state.add("received", gson.toJsonTree(received));
        return gson.toJson(state);
    }

    /** DATA.json [PORT]: the cloud and an MQTT broker that /mqtt/info names, until the process is stopped. */
    public static void main(String[] args) throws IOException {
        CloudServer cloud = new CloudServer();
        String host = cloud.start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        standin.mqtt.Broker broker = new standin.mqtt.Broker();
        cloud.mqtt(broker.start(0), broker.port());
        System.out.println("cloud stand-in: " + host + "  (run the app with -Dcloud.host=" + host + "), MQTT port " + broker.port());
    }

    private void load(JsonObject data) {
        for (JsonElement e : array(data, "accounts")) {
            JsonObject account = e.getAsJsonObject();
            accounts.put(key(str(account, "email")), account);
        }
        addAll(devices, array(data, "devices"));
        addAll(events, array(data, "events"));
        addAll(messages, array(data, "messages"));
        addAll(announcements, array(data, "announcements"));
        addAll(shares, array(data, "shares"));
        for (JsonElement e : array(data, "scan_queue")) scanQueue.add(e.getAsJsonObject());
        for (JsonElement e : array(data, "chime_queue")) chimeQueue.add(e.getAsJsonObject());
        if (data.has("mqtt")) mqtt(str(data.getAsJsonObject("mqtt"), "address"), (int) num(data.getAsJsonObject("mqtt"), "port", 1883));
        for (String id : new String[]{"uuid", "event_id", "system_id", "announce_id"}) {
            for (List<JsonObject> list : List.of(new ArrayList<>(accounts.values()), events, messages, announcements, shares)) {
                for (JsonObject o : list) nextId = Math.max(nextId, num(o, id, 0));
            }
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                        in, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (RuntimeException e) {
            reply = envelope(500, false, BAD_REQUEST, String.valueOf(e), null);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, byte[] in, String token) {
        if (path.startsWith("/files/")) return file(method, path, in);
        if (path.equals("/v1/api/app/host") && method.equals("POST")) {
            JsonObject body = body(in);
            if (!body.has("country_code")) return fail(BAD_REQUEST, "country_code missing");
            JsonObject payload = new JsonObject();
            payload.addProperty("host", host);
            return ok(payload);
        }
        if (!path.startsWith("/v1/app/")) return envelope(404, false, NOT_FOUND, "no such path", null);
        String p = path.substring("/v1/app".length());
        if (method.equals("GET") && (p.startsWith("/web/") || p.startsWith("/explore/") || p.startsWith("/user/terms/"))) {
            return page(p, query);
        }
        JsonObject body = body(in);
        String call = method + " " + p;
        switch (call) {
            case "POST /user/login": return login(body);
            case "POST /user/register/email": return register(body);
            case "POST /user/verify/email": return sendCode(body);
            case "POST /user/forget/password": return resetPassword(body);
            case "POST /user/register/verify": return checkCode(body);
            case "POST /user/guests/chat": return chatUrl(str(body, "email"), null);
            default: break;
        }
        String email = token == null ? null : tokens.get(token);
        if (email == null) return envelope(401, false, 401, "invalid token", null);
        JsonObject me = accounts.get(email);
        switch (call) {
            case "GET /user/info": return ok(userInfo(me));
            case "POST /user/info": return changeUserInfo(me, body);
            case "GET /user/avatar": return avatarUrl(me);
            case "GET /user/avatar/upload": return avatarUploadUrl(me);
            case "POST /user/logout":
                tokens.remove(token);
                return ok(null);
            case "GET /user/check/status": return ok(obj("update_password", num(me, "update_password", 0)));
            case "POST /user/password": return changePassword(me, body);
            case "GET /user/voice/code": return voiceCode(me, query.get("sn"));
            case "POST /user/voice/password": return voicePassword(me, body);
            case "POST /user/lan/password": return lanPassword(me, body);
            case "POST /user/push/register":
            case "POST /device/p2p/log":
            case "POST /user/feedback":
                return keep(me, p, body);
            case "GET /user/chat": return chatUrl(str(me, "email"), query.get("sn"));
            case "GET /device/list": return deviceList(me);
            case "POST /device/sort/layout": return sortLayout(me, body);
            case "POST /device/camera/signal": return cameraField(me, body, "wifi_signal");
            case "DELETE /device/delete": return deleteDevice(me, body);
            case "POST /device/name": return rename(me, body);
            case "POST /device/camera/snooze": return cameraField(me, body, "snoozed_state", "snoozed_start", "snoozed_end");
            case "POST /device/camera/scene/list": return sceneList(me, body);
            case "POST /device/camera/scene": return saveScene(me, body);
            case "GET /device/camera/work_mode": return workMode(me, query.get("camera_sn"));
            case "POST /device/camera/work_mode": return cameraField(me, body, "clip_length", "re_trigger");
            case "GET /device/sdcard": return sdCard(me, query.get("device_sn"));
            case "GET /device/version": return version(me, query.get("camera_sn"));
            case "GET /device/cloud/url": return cloudUrl(me, query.get("camera_sn"));
            case "GET /device/bind/token": return bindToken(me);
            case "GET /device/bind/check": return checkBind(me, query.get("bind_token"));
            case "POST /mqtt/wake": return level(me, str(body, "device_sn")) == 0 ? fail(NO_DEVICE, "no such device") : keep(me, p, body);
            case "GET /mqtt/info": return mqttInfo(me);
            case "POST /event/date/list": return eventDates(me, body);
            case "POST /event/history/list": return eventList(me, body);
            case "DELETE /event/history": return deleteEvents(me, body);
            case "GET /user/share/event": return shareEvent(me);
            case "POST /user/share/answer": return answerShare(me, body);
            case "GET /user/share/list": return shareList(me);
            case "POST /user/share/invite": return invite(me, body);
            case "POST /user/share/edit": return editShare(me, body);
            case "DELETE /user/share/delete": return deleteShare(me, body);
            case "GET /message/num": return messageNum(me);
            case "GET /message/system": return systemMessages(me, query);
            case "DELETE /message/system": return deleteMessages(me, body);
            case "GET /user/announce/list": return announceList(me);
            case "GET /user/announce/state": return announceState(me);
            case "GET /user/announce": return popup(me, query.get("region"), null);
            case "GET /user/announce/live": return popup(me, null, query.get("sn"));
            case "POST /user/announce/status": return answerAnnounce(me, body);
            case "GET /user/feedback/pic": return uploadSlots(me, "feedback", (int) num(query, "count"), null);
            case "POST /user/logging/file_url": return uploadSlots(me, "log", 0, array(body, "file_names"));
            default: return envelope(404, false, NOT_FOUND, "no such path", null);
        }
    }

    // ------------------------------------------------------------------ account

    private Reply login(JsonObject body) {
        JsonObject account = accounts.get(key(str(body, "email")));
        if (account == null) return fail(NO_ACCOUNT, "account not found");
        if (!str(account, "password").equals(str(body, "password"))) {
            long tries = num(account, "failed_logins", 0) + 1;
            account.addProperty("failed_logins", tries);
            if (tries >= LOGIN_TRIES) account.addProperty("needs_verification", true);
            return fail(WRONG_PASSWORD, "wrong password");
        }
        if (bool(account, "needs_verification")) return fail(NEEDS_VERIFICATION, "account needs verification");
        account.addProperty("failed_logins", 0);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, key(str(account, "email")));
        return ok(obj("access_token", token, "user_id", str(account, "email")));
    }

    private Reply register(JsonObject body) {
        String email = str(body, "email");
        if (accounts.containsKey(key(email))) return fail(EMAIL_REGISTERED, "e-mail already registered");
        String code = codes.get("1:" + key(email));
        if (code == null || !code.equals(str(body, "verify_code"))) return fail(WRONG_CODE, "wrong verification code");
        String password = str(body, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !validPassword(password) || str(body, "nick_name").isEmpty()) {
            return fail(BAD_INPUT, "e-mail, password (8-20) or nick name not valid");
        }
        JsonObject account = obj("email", email, "password", password, "nice_name", str(body, "nick_name"),
                "region", str(body, "region"), "uuid", ++nextId, "avatar_time", 0, "update_password", 0, "explore_enable", 0);
        accounts.put(key(email), account);
        return ok(obj("user_id", email));
    }

    /** type 1: a sign-up code (the address must be free), 2: a reset code (the account must exist). */
    private Reply sendCode(JsonObject body) {
        String email = str(body, "email");
        long type = num(body, "type", 0);
        if (type == 1 && accounts.containsKey(key(email))) return fail(EMAIL_REGISTERED, "e-mail already registered");
        if (type == 2 && !accounts.containsKey(key(email))) return fail(NO_ACCOUNT, "account not found");
        if (type != 1 && type != 2) return fail(BAD_REQUEST, "type must be 1 or 2");
        if (!language(body)) return fail(BAD_REQUEST, "language must be a language code");
        codes.put(type + ":" + key(email), String.format(Locale.US, "%06d", random.nextInt(1000000)));
        return ok(null);
    }

    private Reply checkCode(JsonObject body) {
        String code = codes.get("1:" + key(str(body, "email")));
        return code != null && code.equals(str(body, "verify_code")) ? ok(null) : fail(WRONG_CODE, "wrong verification code");
    }

    private Reply resetPassword(JsonObject body) {
        JsonObject account = accounts.get(key(str(body, "email")));
        if (account == null) return fail(NO_ACCOUNT, "account not found");
        String code = codes.get("2:" + key(str(body, "email")));
        if (code == null || !code.equals(str(body, "verify_code"))) return fail(WRONG_CODE, "wrong verification code");
        if (!validPassword(str(body, "password"))) return fail(BAD_INPUT, "password must have 8-20 characters");
        if (!language(body)) return fail(BAD_REQUEST, "language must be a language code");
        codes.remove("2:" + key(str(body, "email")));
        setPassword(account, str(body, "password"));
        return ok(null);
    }

    private Reply changePassword(JsonObject me, JsonObject body) {
        if (!str(me, "password").equals(str(body, "old_password"))) return fail(WRONG_PASSWORD, "wrong password");
        if (!validPassword(str(body, "new_password"))) return fail(BAD_INPUT, "password must have 8-20 characters");
        setPassword(me, str(body, "new_password"));
        return ok(null);
    }

    /** The camera speaks this code (the app sends it over P2P); only its owner can ask. */
    private Reply voiceCode(JsonObject me, String sn) {
        if (level(me, sn) != 1) return fail(NO_PERMISSION, "only the owner can do this");
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put("voice:" + key(str(me, "email")) + ":" + sn, code);
        return ok(obj("voice_code", code));
    }

    private Reply voicePassword(JsonObject me, JsonObject body) {
        String code = codes.get("voice:" + key(str(me, "email")) + ":" + str(body, "sn"));
        if (code == null || !code.equals(str(body, "voice_code"))) return fail(WRONG_CODE, "wrong voice code");
        if (!validPassword(str(body, "password"))) return fail(BAD_INPUT, "password must have 8-20 characters");
        setPassword(me, str(body, "password"));
        return ok(null);
    }

    /** body: a LAN search reply, which names a camera; the account must own it. */
    private Reply lanPassword(JsonObject me, JsonObject body) {
        String lan = str(body, "body");
        boolean found = false;
        for (JsonObject device : ownDevices(me)) {
            for (String sn : sns(device)) found |= !lan.isEmpty() && lan.contains(sn);
        }
        if (!found) return fail(NO_DEVICE, "no camera of this account answered on the LAN");
        if (!validPassword(str(body, "password"))) return fail(BAD_INPUT, "password must have 8-20 characters");
        setPassword(me, str(body, "password"));
        return ok(null);
    }

    private void setPassword(JsonObject account, String password) {
        account.addProperty("password", password);
        account.addProperty("needs_verification", false);
        account.addProperty("failed_logins", 0);
        account.addProperty("update_password", 0);
    }

    /** The language of the mail that the request sends (the app sends "en" or "CN"). */
    private static boolean language(JsonObject body) {
        return str(body, "language").matches("[A-Za-z]{2}");
    }

    private static boolean validPassword(String password) {
        return password.length() >= 8 && password.length() <= 20;
    }

    private JsonObject userInfo(JsonObject me) {
        return obj("user_id", str(me, "email"), "nice_name", str(me, "nice_name"), "avatar_time", num(me, "avatar_time", 0),
                "uuid", num(me, "uuid", 0), "region", str(me, "region"));
    }

    private Reply changeUserInfo(JsonObject me, JsonObject body) {
        if (str(body, "nice_name").trim().isEmpty()) return fail(BAD_INPUT, "nick name empty");
        me.addProperty("nice_name", str(body, "nice_name"));
        return ok(userInfo(me));
    }

    private Reply avatarUrl(JsonObject me) {
        String path = "/files/avatar/" + num(me, "uuid", 0) + "/" + num(me, "avatar_time", 0) + ".jpg";
        return ok(obj("avatar_url", files.get(path) != null && files.get(path).length > 0 ? host + path : ""));
    }

    /** A PUT of the picture to avatar_url makes avatar_time the account's. */
    private Reply avatarUploadUrl(JsonObject me) {
        long time = System.currentTimeMillis();
        String path = "/files/avatar/" + num(me, "uuid", 0) + "/" + time + ".jpg";
        files.put(path, new byte[0]);
        return ok(obj("avatar_url", host + path, "avatar_time", time));
    }

    private Reply chatUrl(String email, String sn) {
        return ok(obj("chat_url", host + "/v1/app/web/chat?user=" + email + (sn != null ? "&sn=" + sn : "")));
    }

    /** Requests kept only as a record: push registrations, P2P logs, wake-ups, feedback. */
    private Reply keep(JsonObject me, String path, JsonObject body) {
        if (path.equals("/user/feedback") && str(body, "message").isEmpty()) return fail(BAD_REQUEST, "message empty");
        if (path.equals("/device/p2p/log") && body.has("t")) scanned(body);
        body.addProperty("path", path);
        body.addProperty("user", str(me, "email"));
        body.addProperty("time", System.currentTimeMillis());
        received.add(body);
        return ok(null);
    }

    // ------------------------------------------------------------------ devices

    private List<JsonObject> ownDevices(JsonObject me) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject d : devices) if (key(str(d, "owner")).equals(key(str(me, "email")))) list.add(d);
        return list;
    }

    /** The devices this account sees: copies with share_level, and only the shared cameras of a shared device. */
    private List<JsonObject> visibleDevices(JsonObject me) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject d : ownDevices(me)) {
            JsonObject copy = d.deepCopy();
            copy.addProperty("share_level", 1);
            list.add(copy);
        }
        for (JsonObject share : shares) {
            if (num(share, "share_state", 1) != 2 || !key(str(share, "to_user")).equals(key(str(me, "email")))) continue;
            for (JsonElement e : array(share, "device_list")) {
                JsonObject entry = e.getAsJsonObject();
                JsonObject d = device(str(entry, "device_sn"));
                if (d == null || !key(str(d, "owner")).equals(key(str(share, "from")))) continue;
                JsonObject copy = d.deepCopy();
                copy.addProperty("share_level", num(share, "share_level", 3));
                copy.add("camera_list", sharedCameras(entry, copy));
                list.add(copy);
            }
        }
        for (JsonObject d : list) {
            d.remove("owner");
            d.addProperty("camera_total", array(d, "camera_list").size());
        }
        return list;
    }

    /** The cameras of device d that a share's entry names (a home base's camera may be its device_sn), all when it names none. */
    private JsonArray sharedCameras(JsonObject entry, JsonObject d) {
        Set<String> named = new HashSet<>();
        if (!str(entry, "device_sn").equals(str(d, "device_sn"))) named.add(str(entry, "device_sn"));
        for (JsonElement c : array(entry, "camera_list")) named.add(str(c.getAsJsonObject(), "camera_sn"));
        JsonArray kept = new JsonArray();
        for (JsonElement c : array(d, "camera_list")) {
            if (named.isEmpty() || named.contains(str(c.getAsJsonObject(), "camera_sn"))) kept.add(c);
        }
        return kept;
    }

    /** 1 owner, 2 admin, 3 guest, 0 none, for a device, camera or chime sn. */
    private int level(JsonObject me, String sn) {
        if (sn == null) return 0;
        for (JsonObject d : visibleDevices(me)) {
            if (sns(d).contains(sn)) return (int) num(d, "share_level", 0);
        }
        return 0;
    }

    private JsonObject device(String sn) {
        for (JsonObject d : devices) if (sns(d).contains(sn)) return d;
        return null;
    }

    private JsonObject camera(String sn) {
        for (JsonObject d : devices) {
            for (JsonElement c : array(d, "camera_list")) if (str(c.getAsJsonObject(), "camera_sn").equals(sn)) return c.getAsJsonObject();
        }
        return null;
    }

    /** The camera, chime or device (home base) with this sn. */
    private JsonObject unit(String sn) {
        JsonObject camera = camera(sn);
        if (camera != null) return camera;
        JsonObject device = device(sn);
        if (device == null || str(device, "device_sn").equals(sn)) return device;
        for (JsonElement t : array(device, "tinkle_list")) if (str(t.getAsJsonObject(), "tinkle_sn").equals(sn)) return t.getAsJsonObject();
        return null;
    }

    private List<String> sns(JsonObject device) {
        List<String> list = new ArrayList<>();
        list.add(str(device, "device_sn"));
        for (JsonElement c : array(device, "camera_list")) list.add(str(c.getAsJsonObject(), "camera_sn"));
        for (JsonElement t : array(device, "tinkle_list")) list.add(str(t.getAsJsonObject(), "tinkle_sn"));
        return list;
    }

    /** The rows of the device list: a home base by its sn, each camera (of a home base or standalone) by its camera sn. */
    private List<String> layoutSns(List<JsonObject> visible) {
        List<String> list = new ArrayList<>();
        for (JsonObject d : visible) {
            if (num(d, "device_type", 0) == 1) list.add(str(d, "device_sn"));
            for (JsonElement c : array(d, "camera_list")) list.add(str(c.getAsJsonObject(), "camera_sn"));
        }
        return list;
    }

    private Reply deviceList(JsonObject me) {
        List<JsonObject> visible = visibleDevices(me);
        List<String> rows = layoutSns(visible);
        List<String> order = new ArrayList<>();
        for (JsonElement e : array(me, "layout")) if (rows.contains(e.getAsString())) order.add(e.getAsString());
        for (String sn : rows) if (!order.contains(sn)) order.add(sn);
        me.add("layout", gson.toJsonTree(order));
        JsonArray layout = new JsonArray();
        for (int i = 0; i < order.size(); i++) layout.add(obj("sn", order.get(i), "index", i));
        JsonObject payload = obj("total", visible.size());
        payload.add("layout", layout);
        payload.add("device_list", gson.toJsonTree(visible));
        return ok(payload);
    }

    private Reply sortLayout(JsonObject me, JsonObject body) {
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement e : array(body, "layout")) entries.add(e.getAsJsonObject());
        if (entries.isEmpty()) return fail(BAD_REQUEST, "layout empty");
        entries.sort((a, b) -> Long.compare(num(a, "index", 0), num(b, "index", 0)));
        JsonArray order = new JsonArray();
        for (JsonObject e : entries) order.add(str(e, "sn"));
        me.add("layout", order);
        return ok(null);
    }

    /** Writes the body's fields to the camera named by camera_sn (signal, snooze, work mode); guests may not. */
    private Reply cameraField(JsonObject me, JsonObject body, String... fields) {
        String sn = str(body, "camera_sn");
        int level = level(me, sn);
        if (level == 0 || camera(sn) == null) return fail(NO_DEVICE, "no such camera");
        if (level == 3 && !fields[0].equals("wifi_signal")) return fail(NO_PERMISSION, "guests may not change this");
        for (String field : fields) {
            if (!body.has(field)) return fail(BAD_REQUEST, field + " missing");
            camera(sn).add(field, body.get(field));
        }
        return ok(null);
    }

    /** type 0 a chime, 1 a home base, 2 a camera. The owner removes it for everyone, one it is shared with only for himself. */
    private Reply deleteDevice(JsonObject me, JsonObject body) {
        String sn = str(body, "device_sn");
        long type = num(body, "device_type", -1);
        int level = level(me, sn);
        JsonObject device = device(sn);
        if (level == 0 || device == null) return fail(NO_DEVICE, "no such device");
        if (level != 1) {
            if (type == 0) return fail(NO_PERMISSION, "only the owner can remove a chime");
            for (JsonObject share : shares) {
                if (!key(str(share, "to_user")).equals(key(str(me, "email")))) continue;
                JsonArray kept = new JsonArray();
                for (JsonElement e : array(share, "device_list")) {
                    if (!str(e.getAsJsonObject(), "device_sn").equals(str(device, "device_sn"))) kept.add(e);
                }
                share.add("device_list", kept);
            }
            return ok(null);
        }
        if (type == 0) {
            removeWhere(array(device, "tinkle_list"), "tinkle_sn", sn);
        } else if (type == 2 && num(device, "device_type", 0) == 1) {
            removeWhere(array(device, "camera_list"), "camera_sn", sn);
        } else {
            devices.remove(device);
            events.removeIf(ev -> sns(device).contains(str(ev, "camera_sn")));
        }
        return ok(null);
    }

    private Reply rename(JsonObject me, JsonObject body) {
        String sn = str(body, "device_sn");
        String name = str(body, "name");
        int level = level(me, sn);
        if (level == 0) return fail(NO_DEVICE, "no such device");
        if (level == 3) return fail(NO_PERMISSION, "guests may not rename");
        if (name.trim().isEmpty()) return fail(BAD_INPUT, "name empty");
        JsonObject device = device(sn);
        long type = num(body, "device_type", 2);
        if (type == 0) {
            for (JsonElement t : array(device, "tinkle_list")) {
                if (str(t.getAsJsonObject(), "tinkle_sn").equals(sn)) t.getAsJsonObject().addProperty("tinkle_name", name);
            }
        } else if (camera(sn) != null) {
            camera(sn).addProperty("camera_name", name);
            if (num(body, "install_icon", -1) >= 0) camera(sn).addProperty("install_icon", num(body, "install_icon", -1));
            if (num(device, "device_type", 0) == 2) device.addProperty("device_name", name);
        } else {
            device.addProperty("device_name", name);
        }
        return ok(null);
    }

    /** Each camera's current mode and the states of modes 1 to 3 (0 is disarmed: all off). */
    private Reply sceneList(JsonObject me, JsonObject body) {
        JsonArray list = new JsonArray();
        for (JsonElement e : array(body, "camera_list")) {
            JsonObject camera = camera(e.getAsString());
            if (camera == null || level(me, e.getAsString()) == 0) continue;
            JsonObject scene = obj("camera_sn", e.getAsString(), "scene_mode", num(camera, "scene_mode", 1));
            scene.add("mode_list", modes(camera));
            list.add(scene);
        }
        JsonObject payload = new JsonObject();
        payload.add("scene_list", list);
        return ok(payload);
    }

    private JsonArray modes(JsonObject camera) {
        if (!camera.has("mode_list")) {
            JsonArray modes = new JsonArray();
            for (int mode = 1; mode <= 3; mode++) {
                int alarm = mode == 2 ? 1 : 0;
                modes.add(obj("scene_mode", mode, "record_state", 1, "push_state", 1, "camera_alarm_state", alarm, "base_alarm_state", alarm));
            }
            camera.add("mode_list", modes);
        }
        return camera.getAsJsonArray("mode_list");
    }

    /** Saves the states of the mode; the current mode is the one that the camera took (P2P 16), which it reports. */
    private Reply saveScene(JsonObject me, JsonObject body) {
        long mode = num(body, "scene_mode", -1);
        if (mode < 0 || mode > 3) return fail(BAD_REQUEST, "scene_mode must be 0 to 3");
        for (JsonElement e : array(body, "camera_list")) {
            int level = level(me, e.getAsString());
            JsonObject camera = camera(e.getAsString());
            if (camera == null || level == 0) return fail(NO_DEVICE, "no such camera " + e.getAsString());
            if (level == 3) return fail(NO_PERMISSION, "guests may not change modes");
            String[] states = {"record_state", "push_state", "camera_alarm_state", "base_alarm_state"};
            for (JsonElement m : modes(camera)) {
                if (num(m.getAsJsonObject(), "scene_mode", -1) != mode) continue;
                for (String state : states) m.getAsJsonObject().addProperty(state, num(body, state, 0));
            }
        }
        return ok(null);
    }

    private Reply workMode(JsonObject me, String sn) {
        JsonObject camera = camera(sn);
        if (camera == null || level(me, sn) == 0) return fail(NO_DEVICE, "no such camera");
        return ok(obj("clip_length", num(camera, "clip_length", 20), "re_trigger", num(camera, "re_trigger", 10)));
    }

    private Reply sdCard(JsonObject me, String sn) {
        JsonObject device = device(sn == null ? "" : sn);
        if (device == null || level(me, sn) == 0) return fail(NO_DEVICE, "no such device");
        return ok(obj("card_state", num(device, "card_state", 0), "free", num(device, "card_free", 0),
                "used", num(device, "card_used", 0), "total", num(device, "card_total", 0)));
    }

    /** The firmware of a camera, home base or chime. */
    private Reply version(JsonObject me, String sn) {
        JsonObject unit = unit(sn);
        if (unit == null || level(me, sn) == 0) return fail(NO_DEVICE, "no such device");
        JsonObject payload = obj("camera_sn", sn, "camera_status", num(unit, "camera_status", 0));
        payload.add("ota_list", array(unit, "ota_list"));
        return ok(payload);
    }

    private Reply cloudUrl(JsonObject me, String sn) {
        if (level(me, sn) == 0) return fail(NO_DEVICE, "no such camera");
        return ok(obj("url", host + "/v1/app/web/cloud?sn=" + sn));
    }

    // ------------------------------------------------------------------ binding

    /** A new token, for a device to take (bindDevice, bindChime, or a QR code shown to a queued camera). */
    private Reply bindToken(JsonObject me) {
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        JsonObject bind = obj("user", str(me, "email"), "created", System.currentTimeMillis());
        binds.put(token, bind);
        return ok(obj("bind_token", token, "url", host));
    }

    /** The app uploads the QR code it shows ({ssid, pd, t, c}): a camera waiting in the data's scan_queue scans it
     *  and takes its token after that many checks. */
    private void scanned(JsonObject qr) {
        JsonObject bind = binds.get(str(qr, "t"));
        if (bind == null || bind.has("device") || scanQueue.isEmpty()) return;
        JsonObject queued = scanQueue.poll();
        bind.addProperty("checks_before_scan", num(queued, "checks_before_scan", 1));
        queued.remove("checks_before_scan");
        bind.add("device", queued);
    }

    /** 202001 while no device has taken the token, 202002 for a token that is not (or no longer) this account's,
     *  202005 when the device belongs to another account; else the device joins the account. */
    private Reply checkBind(JsonObject me, String token) {
        JsonObject bind = token == null ? null : binds.get(token);
        if (bind == null || !key(str(bind, "user")).equals(key(str(me, "email")))
                || System.currentTimeMillis() - num(bind, "created", 0) > BIND_TOKEN_LIFE) {
            return fail(BIND_STOP, "bind token not valid, stop binding");
        }
        if (!bind.has("device") || num(bind, "checks_before_scan", 0) > 0) {
            bind.addProperty("checks_before_scan", num(bind, "checks_before_scan", 0) - 1);
            return fail(BIND_WAITING, "no device has used the token yet");
        }
        JsonObject device = bind.getAsJsonObject("device");
        String sn = str(device, "device_sn");
        long type = num(device, "device_type", 2);
        JsonObject existing = device(sn);
        if (existing != null && !key(str(existing, "owner")).equals(key(str(me, "email")))) {
            return fail(BIND_ERROR, "device is bound to another account");
        }
        if (existing == null) {
            if (type == 0) {
                JsonObject parent = device(str(device, "camera_sn"));
                if (parent == null || !key(str(parent, "owner")).equals(key(str(me, "email")))) return fail(BIND_ERROR, "chime's camera unknown");
                array(parent, "tinkle_list").add(obj("tinkle_sn", sn, "tinkle_name", "Chime", "tinkle_model", "T1",
                        "tinkle_mac", "", "tinkle_volume", 3, "tinkle_music", 1, "custom_music_id", 0));
            } else {
                devices.add(newDevice(me, device, sn, type));
            }
        }
        binds.remove(token);
        return ok(obj("device_type", type, "device_sn", sn));
    }

    private JsonObject newDevice(JsonObject me, JsonObject scanned, String sn, long type) {
        String model = scanned.has("device_model") ? str(scanned, "device_model") : type == 1 ? "J1" : "B1";
        JsonObject d = obj("owner", str(me, "email"), "device_sn", sn, "device_name", model + " " + sn, "device_type", type,
                "device_model", model, "device_did", "XMSA-" + sn, "service_string", "standin", "p2p_password",
                Long.toHexString(random.nextLong()).substring(0, 8), "network_type", 1, "card_state", 1, "card_total", 0,
                "card_used", 0, "card_free", 0, "update_status", 0, "cloud_status", 0, "time_format", 0, "zone", 0);
        d.add("tinkle_list", new JsonArray());
        JsonArray cameras = new JsonArray();
        if (type == 2) {
            JsonObject camera = obj("camera_sn", sn, "camera_name", str(d, "device_name"), "camera_model", model,
                    "camera_type", 1, "camera_channel", 0, "online_status", 1,
                    "scene_mode", 1, "push_state", 1, "record_state", 1, "work_mode", 1, "clip_length", 20, "re_trigger", 10,
                    "pir_state", 1, "pir_sen", 2, "event_num", 0, "snoozed_state", 0);
            // what the camera reports of itself (battery, wifi_signal, ota_list ...), as its scan_queue entry has it
            for (String k : scanned.keySet()) if (!k.startsWith("device_")) camera.add(k, scanned.get(k));
            camera.add("camera_codec", obj("audio_codec", "AAC-LC", "sample_rate", 8000, "channel_count", 1, "video_codec", "H.264"));
            cameras.add(camera);
        }
        d.add("camera_list", cameras);
        return d;
    }

    private Reply mqttInfo(JsonObject me) {
        if (mqttAddress == null) return fail(NO_MQTT, "no broker");
        return ok(obj("mqtt_address", mqttAddress, "mqtt_port", mqttPort, "user_name", str(me, "email"),
                "password", Long.toHexString(random.nextLong()), "client_id", "app_" + num(me, "uuid", 0) + "_" + (++nextId),
                "t", System.currentTimeMillis()));
    }

    // ------------------------------------------------------------------ events

    private List<JsonObject> visibleEvents(JsonObject me, JsonObject body) {
        Set<String> asked = new HashSet<>();
        for (JsonElement e : array(body, "camera_list")) asked.add(e.getAsString());
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject event : events) {
            String sn = str(event, "camera_sn");
            if (asked.contains(sn) && level(me, sn) > 0) list.add(event);
        }
        return list;
    }

    private Reply eventDates(JsonObject me, JsonObject body) {
        TreeSet<String> dates = new TreeSet<>();
        for (JsonObject event : visibleEvents(me, body)) dates.add(str(event, "file_date"));
        JsonArray payload = new JsonArray();
        for (String date : dates.descendingSet()) payload.add(obj("event_date", date));
        return ok(payload);
    }

    /** One day's events of the cameras asked for that started before search_time, newest first, a page at a time. */
    private Reply eventList(JsonObject me, JsonObject body) {
        String date = str(body, "event_date");
        long before = num(body, "search_time", Long.MAX_VALUE);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject event : visibleEvents(me, body)) {
            if (date.equals(str(event, "file_date")) && num(event, "start_time", 0) < before) list.add(event);
        }
        list.sort((a, b) -> Long.compare(num(b, "start_time", 0), num(a, "start_time", 0)));
        JsonArray page = new JsonArray();
        for (JsonObject event : list.subList(0, Math.min(EVENT_PAGE, list.size()))) {
            String sn = str(event, "camera_sn");
            JsonObject device = device(sn);
            JsonObject out = event.deepCopy();
            out.addProperty("device_did", str(device, "device_did"));
            out.addProperty("service_string", str(device, "service_string"));
            out.addProperty("camera_channel", num(camera(sn), "camera_channel", 0));
            out.addProperty("share_level", level(me, sn));
            if (!out.has("thumb_url")) out.addProperty("thumb_url", host + "/files/thumb/" + num(event, "event_id", 0) + ".jpg");
            page.add(out);
        }
        JsonObject payload = obj("total", list.size());
        payload.add("history_list", page);
        return ok(payload);
    }

    private Reply deleteEvents(JsonObject me, JsonObject body) {
        Set<Long> ids = new HashSet<>();
        for (JsonElement e : array(body, "event_list")) ids.add(e.getAsLong());
        List<JsonObject> gone = new ArrayList<>();
        for (JsonObject event : events) {
            if (!ids.contains(num(event, "event_id", 0))) continue;
            int level = level(me, str(event, "camera_sn"));
            if (level == 3) return fail(NO_PERMISSION, "guests may not delete events");
            if (level > 0) gone.add(event);
        }
        if (gone.isEmpty()) return fail(NO_EVENT, "no such event");
        events.removeAll(gone);
        return ok(null);
    }

    // ------------------------------------------------------------------ sharing

    private JsonObject share(long uuid) {
        for (JsonObject share : shares) if (num(share, "uuid", 0) == uuid) return share;
        return null;
    }

    private Reply shareEvent(JsonObject me) {
        for (JsonObject share : shares) {
            if (num(share, "share_state", 1) == 1 && key(str(share, "to_user")).equals(key(str(me, "email")))) {
                JsonObject from = accounts.get(key(str(share, "from")));
                return ok(obj("share_id", num(share, "uuid", 0), "nick_name", from != null ? str(from, "nice_name") : str(share, "from"),
                        "share_level", num(share, "share_level", 3)));
            }
        }
        return ok(obj("share_id", 0));
    }

    private Reply answerShare(JsonObject me, JsonObject body) {
        JsonObject share = share(num(body, "share_id", 0));
        if (share == null || num(share, "share_state", 1) != 1 || !key(str(share, "to_user")).equals(key(str(me, "email")))) {
            return fail(NO_SHARE, "no such invitation");
        }
        if (bool(body, "accept")) {
            share.addProperty("share_state", 2);
        } else {
            shares.remove(share);
        }
        return ok(null);
    }

    /** My shares, each with the devices and cameras shared in it. */
    private Reply shareList(JsonObject me) {
        JsonArray list = new JsonArray();
        for (JsonObject share : shares) {
            if (!key(str(share, "from")).equals(key(str(me, "email")))) continue;
            JsonArray deviceList = new JsonArray();
            for (JsonElement e : array(share, "device_list")) {
                JsonObject d = device(str(e.getAsJsonObject(), "device_sn"));
                if (d == null) continue;
                String sn = str(d, "device_sn");
                JsonObject out = obj("device_did", str(d, "device_did"), "device_name", str(d, "device_name"), "device_sn", sn,
                        "device_type", num(d, "device_type", 0), "added", true);
                JsonArray cameras = new JsonArray();
                for (JsonElement c : sharedCameras(e.getAsJsonObject(), d)) {
                    cameras.add(obj("camera_name", str(c.getAsJsonObject(), "camera_name"), "camera_sn", str(c.getAsJsonObject(), "camera_sn"),
                            "device_sn", sn, "device_did", str(d, "device_did"), "added", true));
                }
                out.add("camera_list", cameras);
                deviceList.add(out);
            }
            JsonObject out = obj("uuid", num(share, "uuid", 0), "share_state", num(share, "share_state", 1),
                    "to_user", str(share, "to_user"), "share_level", num(share, "share_level", 3));
            out.add("device_list", deviceList);
            list.add(out);
        }
        JsonObject payload = obj("total", list.size());
        payload.add("share_list", list);
        return ok(payload);
    }

    /** A device_list of my own devices, or the reply's error. */
    private Reply checkShared(JsonObject me, JsonObject body) {
        long level = num(body, "share_level", 0);
        if (level != 2 && level != 3) return fail(BAD_REQUEST, "share_level must be 2 or 3");
        if (array(body, "device_list").size() == 0) return fail(BAD_REQUEST, "device_list empty");
        for (JsonElement e : array(body, "device_list")) {
            if (level(me, str(e.getAsJsonObject(), "device_sn")) != 1) return fail(NO_DEVICE, "not your device");
        }
        return null;
    }

    private Reply invite(JsonObject me, JsonObject body) {
        String to = str(body, "to_user");
        if (!to.contains("@") || key(to).equals(key(str(me, "email")))) return fail(NO_SHARE_USER, "cannot share with this user");
        Reply wrong = checkShared(me, body);
        if (wrong != null) return wrong;
        for (JsonObject share : shares) {
            if (key(str(share, "from")).equals(key(str(me, "email"))) && key(str(share, "to_user")).equals(key(to))) {
                return fail(SHARED_ALREADY, "already shared with this user");
            }
        }
        JsonObject share = obj("uuid", ++nextId, "from", str(me, "email"), "to_user", to,
                "share_level", num(body, "share_level", 3), "share_state", 1);
        share.add("device_list", array(body, "device_list"));
        shares.add(share);
        return ok(obj("uuid", num(share, "uuid", 0)));
    }

    private Reply editShare(JsonObject me, JsonObject body) {
        for (JsonObject share : shares) {
            if (key(str(share, "from")).equals(key(str(me, "email"))) && key(str(share, "to_user")).equals(key(str(body, "to_user")))) {
                Reply wrong = checkShared(me, body);
                if (wrong != null) return wrong;
                share.addProperty("share_level", num(body, "share_level", 3));
                share.add("device_list", array(body, "device_list"));
                return ok(null);
            }
        }
        return fail(NO_SHARE, "no share with this user");
    }

    /** The sharer revokes a share, or the one it was given to leaves it. */
    private Reply deleteShare(JsonObject me, JsonObject body) {
        JsonObject share = share(num(body, "uuid", 0));
        if (share == null || !(key(str(share, "from")).equals(key(str(me, "email"))) || key(str(share, "to_user")).equals(key(str(me, "email"))))) {
            return fail(NO_SHARE, "no such share");
        }
        shares.remove(share);
        return ok(null);
    }

    // ------------------------------------------------------------------ messages and announcements

    private List<JsonObject> myMessages(JsonObject me) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : messages) if (key(str(m, "to")).equals(key(str(me, "email")))) list.add(m);
        return list;
    }

    private List<JsonObject> myAnnouncements(JsonObject me, String region) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : announcements) {
            String r = str(a, "region");
            if (r.isEmpty() || r.equalsIgnoreCase(region == null ? str(me, "region") : region)) list.add(a);
        }
        return list;
    }

    private boolean marked(JsonObject me, String list, long id) {
        for (JsonElement e : array(me, list)) if (e.getAsLong() == id) return true;
        return false;
    }

    private void mark(JsonObject me, String list, long id) {
        if (marked(me, list, id)) return;
        JsonArray ids = array(me, list);
        ids.add(id);
        me.add(list, ids);
    }

    private Reply messageNum(JsonObject me) {
        int top = 0;
        int system = 0;
        for (JsonObject a : myAnnouncements(me, null)) if (!marked(me, "read_announces", num(a, "announce_id", 0))) top++;
        for (JsonObject m : myMessages(me)) if (!bool(m, "read")) system++;
        return ok(obj("top_num", top, "system_num", system));
    }

    /** The newest count messages sent before time; they are read once listed. status is the message's kind
     *  (1 a share was stopped, 2 an invitation declined, 3 removed from a share, 100 and above an update). */
    private Reply systemMessages(JsonObject me, Map<String, String> query) {
        long before = query.containsKey("time") ? num(query, "time") : Long.MAX_VALUE;
        long count = query.containsKey("count") ? num(query, "count") : 100;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : myMessages(me)) if (num(m, "time", 0) < before) list.add(m);
        list.sort((a, b) -> Long.compare(num(b, "time", 0), num(a, "time", 0)));
        JsonArray out = new JsonArray();
        for (JsonObject m : list.subList(0, (int) Math.min(count, list.size()))) {
            out.add(obj("system_id", num(m, "system_id", 0), "name", str(m, "name"), "time", num(m, "time", 0), "status", num(m, "status", 0)));
            m.addProperty("read", true);
        }
        JsonObject payload = obj("size", out.size());
        payload.add("list", out);
        return ok(payload);
    }

    private Reply deleteMessages(JsonObject me, JsonObject body) {
        Set<Long> ids = new HashSet<>();
        for (JsonElement e : array(body, "delete_id")) ids.add(e.getAsLong());
        List<JsonObject> gone = new ArrayList<>();
        for (JsonObject m : myMessages(me)) if (ids.contains(num(m, "system_id", 0))) gone.add(m);
        if (gone.isEmpty()) return fail(NO_MESSAGE, "no such message");
        messages.removeAll(gone);
        return ok(null);
    }

    private JsonObject announce(JsonObject a) {
        return obj("announce_id", num(a, "announce_id", 0), "announce_type", num(a, "announce_type", 1), "title", str(a, "title"),
                "message", str(a, "message"), "announce_url", str(a, "announce_url"));
    }

    private Reply announceList(JsonObject me) {
        JsonArray list = new JsonArray();
        for (JsonObject a : myAnnouncements(me, null)) {
            list.add(announce(a));
            mark(me, "read_announces", num(a, "announce_id", 0));
        }
        JsonObject payload = obj("size", list.size());
        payload.add("list", list);
        return ok(payload);
    }

    private Reply announceState(JsonObject me) {
        int unread = 0;
        for (JsonObject a : myAnnouncements(me, null)) if (!marked(me, "read_announces", num(a, "announce_id", 0))) unread++;
        return ok(obj("enable", unread > 0 ? 1 : 0, "explore_enable", num(me, "explore_enable", 0)));
    }

    /** The first pop-up not yet answered: for the home page by region, for a live view by camera (announce_id 0: none). */
    private Reply popup(JsonObject me, String region, String sn) {
        for (JsonObject a : myAnnouncements(me, region)) {
            if (!bool(a, "popup") || marked(me, "answered_announces", num(a, "announce_id", 0))) continue;
            boolean live = a.has("sn");
            if (sn == null ? !live : live && str(a, "sn").equals(sn)) return ok(announce(a));
        }
        return ok(obj("announce_id", 0));
    }

    private Reply answerAnnounce(JsonObject me, JsonObject body) {
        long id = num(body, "announce_id", 0);
        for (JsonObject a : announcements) {
            if (num(a, "announce_id", 0) == id) {
                mark(me, "answered_announces", id);
                mark(me, "read_announces", id);
                return ok(null);
            }
        }
        return fail(NO_ANNOUNCE, "no such announcement");
    }

    // ------------------------------------------------------------------ files and pages

    /** Upload slots: count feedback pictures, or one log file per name. */
    private Reply uploadSlots(JsonObject me, String kind, int count, JsonArray names) {
        long id = ++nextId;
        JsonArray urls = new JsonArray();
        int n = names != null ? names.size() : count;
        if (n < 1 || n > 9) return fail(BAD_REQUEST, "1 to 9 files");
        for (int i = 0; i < n; i++) {
            String path = "/files/" + kind + "/" + num(me, "uuid", 0) + "/" + id + "/" + (names != null ? names.get(i).getAsString() : i + ".jpg");
            files.put(path, new byte[0]);
            urls.add(host + path);
        }
        JsonObject payload = obj("pic_id", id);
        payload.add(names != null ? "url_list" : "pic_list", urls);
        return ok(payload);
    }

    /** PUT only to a slot given out before; GET what was put, or an event's thumbnail. */
    private Reply file(String method, String path, byte[] in) {
        if (method.equals("PUT")) {
            if (!files.containsKey(path)) return envelope(403, false, NO_PERMISSION, "no upload slot", null);
            files.put(path, in);
            if (path.startsWith("/files/avatar/")) {
                String[] parts = path.split("/");
                for (JsonObject account : accounts.values()) {
                    if (String.valueOf(num(account, "uuid", 0)).equals(parts[3])) {
                        account.addProperty("avatar_time", Long.parseLong(parts[4].replace(".jpg", "")));
                    }
                }
            }
            return ok(null);
        }
        if (path.startsWith("/files/thumb/")) {
            long id = Long.parseLong(path.substring("/files/thumb/".length()).replace(".jpg", ""));
            for (JsonObject event : events) if (num(event, "event_id", 0) == id) return new Reply(200, "image/jpeg", thumbnail(id));
        }
        byte[] content = files.get(path);
        if (content == null || content.length == 0) return envelope(404, false, NOT_FOUND, "no such file", null);
        return new Reply(200, "image/jpeg", content);
    }

    private static byte[] thumbnail(long id) {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((id % 12) / 12f, 0.5f, 0.8f)));
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The web pages the app opens (explore, terms, chat, cloud storage): a title and the query. */
    private Reply page(String path, Map<String, String> query) {
        String html = "<html><body><h2>" + path + "</h2><p>" + query + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ helpers

    private Reply ok(JsonElement payload) {
        return envelope(200, true, OK, "success", payload);
    }

    private Reply fail(int code, String msg) {
        return envelope(200, false, code, msg, null);
    }

    private Reply envelope(int status, boolean result, int code, String msg, JsonElement payload) {
        JsonObject out = new JsonObject();
        out.addProperty("result", result);
        out.addProperty("code", code);
        out.addProperty("msg", msg);
        out.add("payload", payload == null ? new JsonObject() : payload);
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject body(byte[] in) {
        try {
            JsonElement e = JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) o.add((String) keyValues[i], gson.toJsonTree(keyValues[i + 1]));
        return o;
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static long num(JsonObject o, String k, long fallback) {
        try {
            return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long num(Map<String, String> query, String k) {
        try {
            return Long.parseLong(query.get(k));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    private static JsonArray array(JsonObject o, String k) {
        if (o != null && o.has(k) && o.get(k).isJsonArray()) return o.getAsJsonArray(k);
        JsonArray a = new JsonArray();
        if (o != null) o.add(k, a);
        return a;
    }

    private static void addAll(List<JsonObject> list, JsonArray array) {
        for (JsonElement e : array) list.add(e.getAsJsonObject());
    }

    private static void removeWhere(JsonArray array, String k, String value) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (str(array.get(i).getAsJsonObject(), k).equals(value)) array.remove(i);
        }
    }
}
