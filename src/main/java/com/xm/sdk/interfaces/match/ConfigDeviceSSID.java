/*
 * Drives Wi-Fi provisioning of a device through its access point: the public Start methods store
 * SSID, password, mode and optional token in fields and launch worker threads, which get this
 * instance and reach the static packet builders and parsers below. Replies are framed by a 16-byte
 * header of four ints (magic, command, length, reserved); command 260 means accepted, 261 carries
 * a scanned Wi-Fi list, and any other command is read as device identity. Status codes and
 * DevAPInfo reach the ConfigWIFIListener, and Wi-Fi lists reach the optional WifiListCallback.
 * StopConfigUsingAP only clears the started and listening flags; it does not interrupt or join any
 * thread.
 */
package com.xm.sdk.interfaces.match;

import android.text.TextUtils;

import com.xm.sdk.bean.DevAPInfo;
import com.xm.sdk.bean.PacketBuffer;
import com.xm.sdk.interfaces.ConfigWIFIListener;
import com.xm.sdk.interfaces.WifiListCallback;
import com.xm.sdk.log.XMLog;
import com.xm.sdk.codec.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigDeviceSSID {
    /**
     * Reply command meaning the request was accepted; parseResponse reports status 1 for it.
     */
    static final int CMD_REQUEST_ACK = 260;
    /**
     * Reply command whose payload is a count followed by 72-byte Wi-Fi entries.
     */
    static final int CMD_RECIVE_DATA_ACK = 261;
    /**
     * Cleared by receiveWifiList before the list request thread starts.
     */
    PacketBuffer wifiListBuffer = new PacketBuffer();
    /**
     * Cleared at each start through startConfig or startConfigFull so bytes from an earlier run
     * are not parsed.
     */
    PacketBuffer infoBuffer = new PacketBuffer();
    ConfigWIFIListener listener;
    private WifiListCallback wiFiListListener;
    /**
     * Upper bound on entries passed to the list callback, set by receiveWifiList.
     */
    private int wifiListSize;
    String ssid;
    String password;
    int mode;
    /**
     * True only after StartConfigUsingAP_YANTECH; every other start path and sendConfigURL reset
     * it.
     */
    boolean yantechMode;
    String configUrl;
    String token;
    String serialNumber;
    String wifiListFilter;
    private WifiScanThread wifiScanThread;
    private ListRequestThread listRequestThread;
    private ReceiveThread receiveThread;
    private ConfigThread configThread;
    private LoockThread loockThread;
    boolean started;
    boolean listening;
    /**
     * Copied into the Loock packet at offset 116, which has room for 64 bytes; null means 64 zero
     * bytes.
     */
    byte[] extraData;
    /**
     * Cleared when a 261 reply is handled on the config path, where fromReceive is false.
     */
    boolean pending;

    public ConfigDeviceSSID(ConfigWIFIListener listener) {

        this.listener = listener;
    }

    /**
     * Keeps the text before the first NUL, re-decodes its UTF-8 bytes with the platform charset,
     * and returns null when nothing is left; "Home\0\0" gives "Home", and a field starting with
     * NUL gives null.
     */
    private static String cleanString(String str) {
        try {
            Pattern pattern = Pattern
                    .compile("([^\\x00]*)");
            Matcher matcher = pattern.matcher(str);
            String resultString = str;
            if (matcher.find(0)) {
                resultString = new String(matcher.group(1).getBytes("utf-8"));
            }
            return TextUtils.isEmpty(resultString) ? null : resultString;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Neither token nor serialNumber is touched, so values from an earlier full start are still in
     * the fields.
     */
    private void startConfig(String ssid, String password, int mode) {
        this.ssid = ssid;
        this.password = password;
        this.mode = mode;
        started = true;
        infoBuffer.clear();
        configThread = new ConfigThread(this);
        configThread.start();
        receiveThread = new ReceiveThread(this);
        receiveThread.start();
    }

    /**
     * Like startConfig, but also stores token and serialNumber for the sender thread.
     */
    private void startConfigFull(String ssid, String password, int mode, String token, String serialNumber) {
        this.ssid = ssid;
        this.password = password;
        this.mode = mode;
        this.token = token;
        this.serialNumber = serialNumber;
        started = true;
        infoBuffer.clear();
        configThread = new ConfigThread(this);
        configThread.start();
        receiveThread = new ReceiveThread(this);
        receiveThread.start();
    }

    private void handleWifiList(List<WiFiInfo> list, int value) {
        if (wiFiListListener != null) {
            wiFiListListener.onWifiList(list, value);
        }
    }

    /**
     * Returns true when the reply was handled and false when the payload is not yet fully buffered
     * or a list reply came in on the config path. fromReceive picks where a -6 parse error goes:
     * the config listener when false, the list callback when true.
     */
    private boolean parseResponse(PacketBuffer buffer, boolean fromReceive, ResponseHeader header) {
        if (buffer == null) {
            return false;
        }

        if (header == null) {
            XMLog.log(5, "get info error-->Parsing error");
            if (!fromReceive) {
                listener.ConfigWIFIStatus(null, -6);
            } else {
                handleWifiList(null, -6);
            }

            return true;
        }

        // Status 1 goes to the config listener whichever path called.
        if (header.getType() == CMD_REQUEST_ACK) {
            listener.ConfigWIFIStatus(null, 1);
            return true;
        } else {
            if (header.getType() == CMD_RECIVE_DATA_ACK) {
                // If the payload is incomplete, waits 50 ms and returns false so the caller can
                // try again once more bytes arrive.
                if (buffer.size() >= header.getLength()) {
                    byte[] data = buffer.read(header.getLength());
                    // On the config path a list reply only clears pending; its bytes are consumed
                    // and dropped.
                    if (!fromReceive) {
                        pending = false;
                        return false;
                    }

                    if (data != null) {
                        int total = 0;
                        byte[] totalSize = new byte[4];
                        // The first 4 payload bytes give the entry count sent by the device; a
                        // shorter payload leaves total at 0.
                        if (header.getLength() >= 4) {
                            System.arraycopy(data, 0, totalSize, 0, totalSize.length);
                            total = ByteUtils.bytesToInt(totalSize);
                        }

                        // Caps the count at the size asked for in receiveWifiList: a device count
                        // of 20 with a request for 10 gives 10.
                        if (wifiListSize <= total) {
                            total = wifiListSize;
                        }

                        List newList = null;
                        // Payloads under 24 bytes give a null list, which is still passed with
                        // status 1.
                        if (header.getLength() >= 8 + 8 + 8) {
                            int entryOffset = 0;
                            newList = new ArrayList();

                            // each entry: channel(4) + signal(4) + ssid(32) + security(32)
                            int entriesInData = (data.length - 4) / 72;
                            // Also bounds the loop by the bytes present so every copy below stays
                            // inside data; a 148-byte payload holds (148 - 4) / 72 = 2 entries.
                            if (total > entriesInData) {
                                total = entriesInData;
                            }
                            for (int i = 0; i < total; i++) {
                                WiFiInfo info = new WiFiInfo();
								byte[] channel = new byte[4];
                                // Entries start after the 4-byte count: entry 0 at offset 4, entry
                                // 1 at 76.
                                entryOffset = 4 + i * 72;
                                System.arraycopy(data, entryOffset, channel, 0, channel.length);
                                info.setChannel(ByteUtils.bytesToInt(channel));
                                byte[] signal = new byte[4];
                                System.arraycopy(data, entryOffset + channel.length, signal, 0, signal.length);
                                info.setSiganl(ByteUtils.bytesToInt(signal));
                                byte[] bSSID = new byte[32];
                                System.arraycopy(data, entryOffset + channel.length + signal.length, bSSID, 0, bSSID.length);
                                String rawSsid = new String(bSSID);
                                // cleanString cuts at the first NUL, so a full 32-byte SSID with
                                // no terminator is kept whole.
                                String sSID = cleanString(rawSsid);
                                info.setSsid(sSID);
                                info.setRawSSID(bSSID);
                                byte[] bSecurity = new byte[32];
                                System.arraycopy(data, entryOffset + channel.length + signal.length + bSSID.length, bSecurity, 0, bSecurity.length);
                                String security = new String(bSecurity);
                                String sSecurity = cleanString(security);
                                info.setSecurity(sSecurity);
                                info.setRawSecurity(bSecurity);
                                newList.add(info);
                            }
                        }

                        handleWifiList(newList, 1);
                    }

                    return true;
                } else {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }

                    return false;
                }
            } else {
                // Any other command is taken as device information and consumes header.getLength()
                // bytes from the buffer.
                parseDeviceInfo(buffer.read(header.getLength()), header);
                return true;
            }
        }
    }

    /**
     * A 64-byte payload is read as UUID in bytes 0-31 and serial number in 32-63; other payloads
     * of at least 32 bytes fill only the UUID. trim strips NUL padding, since NUL sorts below the
     * space character, and status 0 hands the identity to the listener, with the serial set only
     * when non-empty.
     */
    private boolean parseDeviceInfo(byte[] data, ResponseHeader header) {
        byte[] uuid = new byte[32];
        byte[] sn = new byte[32];
        if (data != null && header.getLength() == 64 && data.length >= 64) {
            System.arraycopy(data, 32, sn, 0, sn.length);
            System.arraycopy(data, 0, uuid, 0, sn.length);
        } else if (data != null && header.getLength() >= 32) {
            System.arraycopy(data, 0, uuid, 0, Math.min(data.length, uuid.length));
        }
        try {
            String uuidString = new String(uuid, "utf-8").trim();
            String snString = new String(sn, "utf-8").trim();
            XMLog.log(2, "get UUID-->" + uuidString);
            XMLog.log(2, "get SN-->" + snString);
            DevAPInfo apInfo = new DevAPInfo();
            apInfo.setDid(uuidString);
            if (snString != null && !snString.isEmpty()) apInfo.setSn(snString);
            this.listener.ConfigWIFIStatus(apInfo, 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return true;
    }

    // header layout: magic(4) + command(4) + payload length(4) + reserved(4)
    static ResponseHeader parseHeader(ConfigDeviceSSID config, byte[] data) {
        ResponseHeader header = new ResponseHeader();
        byte[] magic = new byte[4];
        System.arraycopy(data, 0, magic, 0, magic.length);
        // A wrong magic returns null, which parseResponse reports as -6; data needs at least 16
        // bytes or the copies throw.
        if (ByteUtils.bytesToInt(magic) != 296362683) {
            return null;
        }
        byte[] type = new byte[4];
        System.arraycopy(data, 4, type, 0, type.length);
        header.setType(ByteUtils.bytesToInt(type));
        byte[] length = new byte[4];
        System.arraycopy(data, 8, length, 0, length.length);
        header.setLength(ByteUtils.bytesToInt(length));
        byte[] reserved = new byte[4];
        System.arraycopy(data, 12, reserved, 0, reserved.length);
        return header;
    }

    /**
     * Ignores the list and value arguments and reports a null list with status -5.
     */
    static void notifyWifiListFailed(ConfigDeviceSSID config, List list, int value) {
        config.handleWifiList(null, -5);
    }

    /**
     * Static entry point to the private parseResponse for code that only holds the instance.
     */
    static boolean handleResponse(ConfigDeviceSSID config, PacketBuffer buffer, boolean fromReceive, ResponseHeader header) {
        return config.parseResponse(buffer, fromReceive, header);
    }

    /**
     * Builds a 144-byte packet with command 258 and payload length 128, with the URL bytes from
     * offset 16 and the rest left zero; a URL over 128 bytes makes arraycopy throw
     * IndexOutOfBoundsException.
     */
    static byte[] buildConfigUrlPacket(ConfigDeviceSSID config, String url) {
        byte[] urlBytes = url.getBytes();
        byte[] packet = new byte[144];
        byte[] magic = ByteUtils.intToBytes(296362683);
        byte[] command = ByteUtils.intToBytes(258);
        byte[] length = ByteUtils.intToBytes(128);
        byte[] reserved = ByteUtils.intToBytes(0);
        System.arraycopy(magic, 0, packet, 0, magic.length);
        System.arraycopy(command, 0, packet, 4, command.length);
        System.arraycopy(length, 0, packet, 8, length.length);
        System.arraycopy(reserved, 0, packet, 12, reserved.length);
        System.arraycopy(urlBytes, 0, packet, 16, urlBytes.length);
        return packet;
    }

    /**
     * Uses its own magic and command 1: mode at 16, SSID at 20 (32 bytes), password at 52 (64
     * bytes), extra data at 116 (64 bytes), 180 bytes in all with payload length 164. Shorter
     * fields stay zero padded, and longer ones make arraycopy throw.
     */
    static byte[] buildLoockConfigPacket(ConfigDeviceSSID config, String ssid, String password, int mode) {
        byte[] ssidBytes = ssid.getBytes();
        byte[] passwordBytes = password.getBytes();
        byte[] packet = new byte[180];
        byte[] magic = ByteUtils.intToBytes(1437226410);
        byte[] command = ByteUtils.intToBytes(1);
        byte[] length = ByteUtils.intToBytes(164);
        byte[] reserved = ByteUtils.intToBytes(0);
        byte[] modeBytes = ByteUtils.intToBytes(mode);
        byte[] emptyExtra = new byte[64];
        System.arraycopy(magic, 0, packet, 0, magic.length);
        System.arraycopy(command, 0, packet, 4, command.length);
        System.arraycopy(length, 0, packet, 8, length.length);
        System.arraycopy(reserved, 0, packet, 12, reserved.length);
        System.arraycopy(modeBytes, 0, packet, 16, modeBytes.length);
        System.arraycopy(ssidBytes, 0, packet, 20, ssidBytes.length);
        System.arraycopy(passwordBytes, 0, packet, 52, passwordBytes.length);
        byte[] extraData = config.extraData;
        if (extraData == null) {
            System.arraycopy(emptyExtra, 0, packet, 116, emptyExtra.length);
        } else {
            System.arraycopy(extraData, 0, packet, 116, extraData.length);
        }
        return packet;
    }

    /**
     * Layout: SSID at 16 (32 bytes), password at 48 (32 bytes), mode at 80, a zero int at 84,
     * token at 88 with room for 16 bytes. The length field is the token's character count plus 72,
     * so an 8-character token gives 80; a null token is sent as empty.
     */
    static byte[] buildTokenConfigPacket(ConfigDeviceSSID config, String ssid, String password, int mode, String token) {
        if (token == null) {
            token = "";
        }
        byte[] ssidBytes = ssid.getBytes();
        byte[] passwordBytes = password.getBytes();
        byte[] modeBytes = ByteUtils.intToBytes(mode);
        byte[] zero = ByteUtils.intToBytes(0);
        byte[] tokenBytes = token.getBytes();
        byte[] packet = new byte[104];
        byte[] magic = ByteUtils.intToBytes(296362683);
        byte[] command = ByteUtils.intToBytes(256);
        byte[] length = ByteUtils.intToBytes(token.length() + 72);
        byte[] reserved = ByteUtils.intToBytes(0);
        System.arraycopy(magic, 0, packet, 0, magic.length);
        System.arraycopy(command, 0, packet, 4, command.length);
        System.arraycopy(length, 0, packet, 8, length.length);
        System.arraycopy(reserved, 0, packet, 12, reserved.length);
        System.arraycopy(ssidBytes, 0, packet, 16, ssidBytes.length);
        System.arraycopy(passwordBytes, 0, packet, 48, passwordBytes.length);
        System.arraycopy(modeBytes, 0, packet, 80, modeBytes.length);
        System.arraycopy(zero, 0, packet, 84, zero.length);
        System.arraycopy(tokenBytes, 0, packet, 88, tokenBytes.length);
        return packet;
    }

    /**
     * Accepts a header on its magic alone; the length is only written to the log.
     */
    static boolean checkResponseHeader(ConfigDeviceSSID config, byte[] data) {
        byte[] magic = new byte[4];
        System.arraycopy(data, 0, magic, 0, magic.length);
        int value = ByteUtils.bytesToInt(magic);
        if (value != 296362683) {
            XMLog.log(5, "get info error-->Parsing error" + value);
            return false;
        }
        byte[] type = new byte[4];
        System.arraycopy(data, 4, type, 0, type.length);
        byte[] length = new byte[4];
        System.arraycopy(data, 8, length, 0, length.length);
        XMLog.log(2, " length=" + ByteUtils.bytesToInt(length));
        byte[] reserved = new byte[4];
        System.arraycopy(data, 12, reserved, 0, reserved.length);
        return true;
    }

    /**
     * Builds a 148-byte packet with command 256 and payload length 132: SSID at 16 (64 bytes),
     * password at 80 (64 bytes), mode at 144. The token packet uses the same command with a
     * different layout.
     */
    static byte[] buildConfigPacket(ConfigDeviceSSID config, String ssid, String password, int mode) {
        byte[] ssidBytes = ssid.getBytes();
        byte[] passwordBytes = password.getBytes();
        byte[] modeBytes = ByteUtils.intToBytes(mode);
        byte[] packet = new byte[148];
        byte[] magic = ByteUtils.intToBytes(296362683);
        byte[] command = ByteUtils.intToBytes(256);
        byte[] length = ByteUtils.intToBytes(132);
        byte[] reserved = ByteUtils.intToBytes(0);
        System.arraycopy(magic, 0, packet, 0, magic.length);
        System.arraycopy(command, 0, packet, 4, command.length);
        System.arraycopy(length, 0, packet, 8, length.length);
        System.arraycopy(reserved, 0, packet, 12, reserved.length);
        System.arraycopy(ssidBytes, 0, packet, 16, ssidBytes.length);
        System.arraycopy(passwordBytes, 0, packet, 80, passwordBytes.length);
        System.arraycopy(modeBytes, 0, packet, 144, modeBytes.length);
        return packet;
    }

    /**
     * A wrong magic reports -6 and returns false. A command other than 260 whose result int at
     * offset 12 is nonzero reports -4; every other case reports status 1.
     */
    static boolean parseLoockResponse(ConfigDeviceSSID config, byte[] data) {
        byte[] magic = new byte[4];
        System.arraycopy(data, 0, magic, 0, magic.length);
        int value = ByteUtils.bytesToInt(magic);
        if (value != 1437226410) {
            XMLog.log(5, "get info error-->Parsing error" + value);
            config.listener.ConfigWIFIStatus(null, -6);
            return false;
        }
        byte[] type = new byte[4];
        System.arraycopy(data, 4, type, 0, type.length);
        if (ByteUtils.bytesToInt(type) != 260) {
            byte[] length = new byte[4];
            System.arraycopy(data, 8, length, 0, length.length);
            byte[] result = new byte[4];
            System.arraycopy(data, 12, result, 0, result.length);
            if (ByteUtils.bytesToInt(result) != 0) {
                config.listener.ConfigWIFIStatus(null, -4);
                return true;
            }
            new DevAPInfo();
        }
        config.listener.ConfigWIFIStatus(null, 1);
        return true;
    }

    public void StartConfigUsingAP(String ssid, String password, int mode) {
        this.yantechMode = false;
        this.startConfig(ssid, password, mode);
    }

    /**
     * serialNumber here is the field, so any value from an earlier call is passed on; the token is
     * used even if empty.
     */
    public void StartConfigUsingAP(String ssid, String password, int mode, String token) {
        this.yantechMode = false;
        this.startConfigFull(ssid, password, mode, token, serialNumber);
    }

    /**
     * A null or empty token takes the plain path, which leaves the earlier token and serialNumber
     * fields as they were.
     */
    public void StartConfigUsingAP(String ssid, String password, int mode, String token, String serialNumber) {
        this.yantechMode = false;
        if (token != null && !token.equals("")) {
            this.startConfigFull(ssid, password, mode, token, serialNumber);
        } else {
            this.startConfig(ssid, password, mode);
        }
    }

    public void StartConfigUsingAP_ForNovo(String ssid, String password, int mode) {
        this.yantechMode = false;
        this.startConfig(ssid, password, mode);
    }

    /**
     * Neither sets started nor clears infoBuffer; only the Loock thread starts, with no receive
     * thread beside it.
     */
    public void StartConfigUsingAP_Loock(String ssid, String password, int mode, String token, byte[] extraData) {
        this.yantechMode = false;
        this.ssid = ssid;
        this.password = password;
        this.mode = mode;
        this.token = token;
        this.extraData = extraData;
        XMLog.log("StartConfigUsingAP_Loock-->");
        this.loockThread = new LoockThread(this);
        this.loockThread.start();
    }

    /**
     * The token path passes a null serial number.
     */
    public void StartConfigUsingAP_YANTECH(String ssid, String password, int mode, String token) {
        this.yantechMode = true;
        if (token != null && !token.equals("")) {
            this.startConfigFull(ssid, password, mode, token, null);
        } else {
            this.startConfig(ssid, password, mode);
        }
    }

    public void StopConfigUsingAP() {
        this.started = false;
        this.listening = false;
    }

    /**
     * Stores the filter and entry cap, then starts a scan thread and a list request thread.
     */
    public void receiveWifiList(String filter, int listnum) {
        this.wifiListFilter = filter;
        this.wifiListSize = listnum;
        this.listening = true;
        this.wifiScanThread = new WifiScanThread(this);
        this.wifiScanThread.start();
        this.wifiListBuffer.clear();
        this.listRequestThread = new ListRequestThread(this);
        this.listRequestThread.start();
    }

    /**
     * Runs on its own thread; started is not set and no receive thread starts.
     */
    public void sendConfigURL(String url) {
        this.yantechMode = false;
        this.configUrl = url;
        (new ConfigUrlThread(this)).start();
    }

    public void setConnectTimeOut(int second) {
    }

    /**
     * With no callback set, Wi-Fi lists and list errors are dropped.
     */
    public void setWiFiListListener(WifiListCallback listener) {
        this.wiFiListListener = listener;
    }
}
