// Stand-in for the vendor's native P2P library (PPCS), which cannot load here: each session is one
// TCP connection to the camera stand-in at system properties p2p.host (default 127.0.0.1) and
// p2p.port (default 32100), and carries the session's eight channels as frames
// [channel: 1 byte][length: 4 bytes, big-endian][data]. The connect sends the DID (writeUTF) and
// the mode byte; the camera answers with an int, 0 or a negative PPCS error code. The P2P servers
// named by the app are never called.
package com.p2p.pppp_api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PPCS_APIs {
    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_INVALID_ID = -4;
    public static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    public static final int ERROR_PPCS_USER_CONNECT_BREAK = -19;

    private static final int CHANNELS = 8;
    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private static final Set<Socket> connecting = ConcurrentHashMap.newKeySet();

    private static class Session {
        final Socket socket;
        final DataOutputStream out;
        final String did;
        final int mode;
        final long openedAt = System.currentTimeMillis();
        final byte[][] buffers = new byte[CHANNELS][];
        final int[] sizes = new int[CHANNELS];
        volatile boolean remoteClosed;

        Session(Socket socket, String did, int mode) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
            this.did = did;
            this.mode = mode;
            for (int i = 0; i < CHANNELS; i++) {
                buffers[i] = new byte[4096];
            }
        }

        synchronized void received(int channel, byte[] data) {
            if (sizes[channel] + data.length > buffers[channel].length) {
                byte[] grown = new byte[Math.max(buffers[channel].length * 2, sizes[channel] + data.length)];
                System.arraycopy(buffers[channel], 0, grown, 0, sizes[channel]);
                buffers[channel] = grown;
            }
            System.arraycopy(data, 0, buffers[channel], sizes[channel], data.length);
            sizes[channel] += data.length;
            notifyAll();
        }

        synchronized int take(int channel, byte[] buf, int wanted) {
            int n = Math.min(wanted, sizes[channel]);
            System.arraycopy(buffers[channel], 0, buf, 0, n);
            System.arraycopy(buffers[channel], n, buffers[channel], 0, sizes[channel] - n);
            sizes[channel] -= n;
            return n;
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int channel = in.readUnsignedByte();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (channel < CHANNELS) {
                        received(channel, data);
                    }
                }
            } catch (IOException e) {
                synchronized (this) {
                    remoteClosed = true;
                    notifyAll();
                }
            }
        }
    }

    /**
     * Unlike the native PPCS_Connect, which takes udpPort as the local UDP port to bind (0 lets
     * the library pick one), this stub ignores udpPort.
     */
    public static int PPCS_Connect(String did, byte mode, int udpPort) {
        if (did == null || did.isEmpty()) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        Socket socket = new Socket();
        connecting.add(socket);
        try {
            socket.connect(new InetSocketAddress(System.getProperty("p2p.host", "127.0.0.1"),
                    Integer.getInteger("p2p.port", 32100)), 5000);
            socket.setSoTimeout(15000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(did);
            out.writeByte(mode);
            out.flush();
            int code = new DataInputStream(socket.getInputStream()).readInt();
            if (code < 0) {
                socket.close();
                return code;
            }
            socket.setSoTimeout(0);
            // The session always records mode 0, whatever mode was asked for, so PPCS_Check
            // reports a direct connection even where the native library would report 1 for a
            // relayed one.
            final Session session = new Session(socket, did, 0);
            int handle = nextHandle.getAndIncrement();
            sessions.put(handle, session);
            Thread reader = new Thread(session::readLoop, "PPCS session " + handle);
            reader.setDaemon(true);
            reader.start();
            return handle;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return connecting.contains(socket) ? ERROR_PPCS_TIME_OUT : ERROR_PPCS_USER_CONNECT_BREAK;
        } finally {
            connecting.remove(socket);
        }
    }

    public static int PPCS_ConnectByServer(String did, byte mode, int udpPort, String serverString) {
        return PPCS_Connect(did, mode, udpPort);
    }

    /** Stops the connects under way; they return ERROR_PPCS_USER_CONNECT_BREAK. */
    public static int PPCS_Connect_Break() {
        for (Socket socket : connecting) {
            connecting.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_ForceClose(int handle) {
        Session session = sessions.remove(handle);
        if (session == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        try {
            session.socket.close();
        } catch (IOException ignored) {
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Check(int handle, st_PPCS_Session info) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (session.remoteClosed) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        Socket socket = session.socket;
        // skt holds the socket's local port here, not a socket descriptor as the native library
        // gives.
        info.skt = socket.getLocalPort();
        info.remoteIP = socket.getInetAddress().getHostAddress();
        info.remotePort = socket.getPort();
        info.myLocalIP = socket.getLocalAddress().getHostAddress();
        info.myLocalPort = socket.getLocalPort();
        // The WAN address and port repeat the local ones here, while the native library reports
        // the public address that its server saw.
        info.myWanIP = info.myLocalIP;
        info.myWanPort = info.myLocalPort;
        info.connectTime = (int) ((System.currentTimeMillis() - session.openedAt) / 1000);
        info.did = session.did;
        info.mode = session.mode;
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** writeSize: bytes not yet sent (writes go out at once, so 0); readSize: bytes waiting to be read. */
    public static int PPCS_Check_Buffer(int handle, byte channel, int[] writeSize, int[] readSize) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (session.remoteClosed) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        synchronized (session) {
            if (writeSize != null) {
                writeSize[0] = 0;
            }
            if (readSize != null) {
                readSize[0] = session.sizes[channel];
            }
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * Waits until size[0] bytes have come on the channel, at most timeoutMs (below 0: no limit).
     * Returns 0 with the bytes; on time-out it hands over what has come, sets size[0] to its length
     * and returns ERROR_PPCS_TIME_OUT; a closed session gives its error the same way.
     */
    public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Session session = sessions.get(handle);
        if (session == null) {
            size[0] = 0;
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (session) {
            while (session.sizes[channel] < size[0] && !session.remoteClosed && sessions.get(handle) == session) {
                long left = timeoutMs < 0 ? 1000 : end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    session.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            boolean whole = session.sizes[channel] >= size[0];
            size[0] = session.take(channel, buf, size[0]);
            if (whole) {
                return ERROR_PPCS_SUCCESSFUL;
            }
        }
        if (sessions.get(handle) != session) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        return session.remoteClosed ? ERROR_PPCS_SESSION_CLOSED_REMOTE : ERROR_PPCS_TIME_OUT;
    }

    /** Returns the bytes written, or the session's error. */
    public static int PPCS_Write(int handle, byte channel, byte[] buf, int size) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (session.remoteClosed) {
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
        try {
            synchronized (session.out) {
                session.out.writeByte(channel);
                session.out.writeInt(size);
                session.out.write(buf, 0, size);
                session.out.flush();
            }
            return size;
        } catch (IOException e) {
            session.remoteClosed = true;
            return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }
    }
}
