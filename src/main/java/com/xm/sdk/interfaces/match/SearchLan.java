/*
 * Sends a signed search packet, built from a key, to one address on UDP port 5001; the default
 * address is SearchDID's broadcast address. It then waits for a reply with session id 279, whose
 * body is handed to the listener as a string. startSearch sets the window and the target, and
 * startThreads opens the static socket and starts two threads: a sender that repeats every 500 ms,
 * and a receiver that polls every 200 ms with a 1-second receive timeout. The first matching reply
 * stops the search through the shared isSearch flag. However the receiver loop ends (by a reply,
 * by stopSearch or by the timeout), the receiver closes its socket and calls onSearchTimeOut.
 */
package com.xm.sdk.interfaces.match;

import com.xm.sdk.bean.ByteQueue;
import com.xm.sdk.bean.DevSearchInfo;
import com.xm.sdk.codec.ByteUtils;
import com.xm.sdk.interfaces.SearchLanListener;
import com.xm.sdk.log.XMLog;
import com.xm.sdk.struct.PacketCodec;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

public class SearchLan {

  public static final int DEST_PORT = 5001;
  /**
   * Static, and read by both threads; the receiver clears it when an answer arrives or the window
   * ends.
   */
  public static boolean isSearch = false;
  static byte[] recvBuffer = new byte[500];
  /**
   * The sender reads this static field at each send, while the receiver keeps the socket it saw
   * when it was constructed.
   */
  private static DatagramSocket socket;
  @SuppressWarnings("unused")
  private static DatagramPacket sendPacket = new DatagramPacket(recvBuffer, recvBuffer.length);

  @SuppressWarnings("unused")
  static DatagramPacket recvPacket = null;    //UDP接收数据报文
  long timeoutMs;
  /**
   * Target address that the sender resolves; startSearch() sets SearchDID's broadcast address.
   */
  private String destIp;
  SendThread sendThread;
  ReceiveThread receiveThread;
  ByteQueue resultBuffer = new ByteQueue();
  /**
   * Input to PacketCodec.buildSignPacket.
   */
  String searchKey = "";
  private SearchLanListener listener;

  public SearchLan(SearchLanListener l) {
    new ArrayList<DevSearchInfo>();
    listener = l;
  }

  /**
   * Same 16-byte layout as in SearchDID: id 0x11AA22BB, session id, body length and a reserved
   * word. Returns null when the input is short or the id differs.
   */
  private SearchHeader parseHeader(byte[] message) {
    if (message == null || message.length < 16) {
      return null;
    }
    SearchHeader header = new SearchHeader();
    int REPLY_HEADER_ID = 0x11AA22BB;
    int actHeaderId = 0;
    byte[] four = new byte[4];
    System.arraycopy(message, 0, four, 0, 4);
    actHeaderId = ByteUtils.bytesToInt(four);

    if (actHeaderId != REPLY_HEADER_ID) {
      return null;
    }

    byte[] idByte = new byte[4];
    System.arraycopy(message, 4, idByte, 0, 4);
    int sessionId = ByteUtils.bytesToInt(idByte);
    header.setSessionId(sessionId);

    byte[] lengthByte = new byte[4];
    System.arraycopy(message, 8, lengthByte, 0, 4);
    int dataLength = ByteUtils.bytesToInt(lengthByte);
    header.setDataLength(dataLength);

    byte[] reservedByte = new byte[4];
    System.arraycopy(message, 12, reservedByte, 0, 4);
    int reserved = ByteUtils.bytesToInt(reservedByte);
    header.setReserved(reserved);
    return header;
  }

  /**
   * The socket is assigned before the threads are built, because the receiver copies it into its
   * own field at construction.
   */
  private void startThreads() {
    try {
      socket = new DatagramSocket();
      sendThread = new SendThread();
      sendThread.start();
      receiveThread = new ReceiveThread();
      receiveThread.start();
    } catch (SocketException e) {
      e.printStackTrace();
      XMLog.log(5, "Search online device-->error:" + e.getMessage());
      isSearch = false;
    }
  }

  /**
   * Only session id 279 with a body counts as an answer. Its trimmed UTF-8 text goes to
   * onSearchLan and the search is stopped, so at most one answer is reported per search. Always
   * returns true.
   */
  private boolean handlePacket(int sessionId, byte[] data) {
    if (sessionId == 279 && data != null) {
      try {
        String sn = new String(data, "utf-8").trim();
        listener.onSearchLan(sn);
        stopSearch();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

    return true;
  }

  /**
   * byte[] 转化为hex
   *
   * @param bytes 待转换数据
   * @return String
   */
  public static final String byte2hex(byte[] bytes) {
    // Two uppercase hex digits per byte, padded with a leading 0, e.g. {0x05} gives "05".
    if (bytes == null) {
      throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
    }

    String hs = "";
    String stmp = "";

    for (int n = 0; n < bytes.length; n++) {
      stmp = Integer.toHexString(bytes[n] & 0xFF);
      hs = (stmp.length() == 1) ? hs + "0" + stmp : hs + stmp;
    }

    return hs.toUpperCase();
  }

  /**
   * 解析数据包获取设备信息字段
   *
   * @param receiveData byte[]
   * @return 设备信息
   */
  public static DevSearchInfo getInfo(byte[] receiveData) {
    // Field order: the code, a 2-byte positive size, version and type bytes, and a 32-byte DID at
    // offset 8. Packets over 110 bytes add a 32-byte serial number at offset 40. The last 52 bytes
    // hold the IP, device type and version strings, then a 4-byte integer.
    if (receiveData == null || receiveData.length < 8 + 32) {
      XMLog.log(5, "get info error-->" + "Parsing error, packet too short");
      return null;
    }
    DevSearchInfo searchDIDInfo = new DevSearchInfo();
    byte[] headCode = new byte[4];
    int frameHeadCodeNum = 0x55AA55AA;
    System.arraycopy(receiveData, 0, headCode, 0, 4);
    int code = ByteUtils.bytesToInt(headCode);
    if (code != frameHeadCodeNum) {
      XMLog.log(5, "get info error-->" + "Parsing error," + byte2hex(receiveData));
      return null;
    }

    byte[] infoByte = new byte[2];
    byte[] version = new byte[1];
    byte[] type = new byte[1];
    byte[] did = new byte[32];
    String infoDID = "";
    System.arraycopy(receiveData, 4, infoByte, 0, 2);
    int info = ByteUtils.bytesToShort(infoByte);
    if (info <= 0) {
      XMLog.log(5, "get info size--> " + "<=0");
      return null;
    }
    System.arraycopy(receiveData, 6, version, 0, 1);
    System.arraycopy(receiveData, 7, type, 0, 1);

    System.arraycopy(receiveData, 8, did, 0, 32);
    try {
      infoDID = new String(did, "utf-8").trim();
      searchDIDInfo.setmDID(infoDID);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      XMLog.log(e);
    }

    int offSet = 8 + 32;

    if (receiveData.length > 110) {
      XMLog.log("data.length ---->" + receiveData.length);
      byte[] sn = new byte[32];
      System.arraycopy(receiveData, 40, sn, 0, 32);
      String gSn = "";
      try {
        gSn = new String(sn, "utf-8").trim();
        searchDIDInfo.sn = gSn;
        XMLog.log("bean.sn ---->" + searchDIDInfo.sn);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        XMLog.log(e);
      }
      offSet = 40 + 32;
    }

    // E.g. a 100-byte packet keeps offset 40 and needs 92 bytes, so it parses.
    if (receiveData.length < offSet + 52) {
      XMLog.log(5, "get info error-->" + "Parsing error, packet too short");
      return null;
    }

    byte[] ip = new byte[16];
    String infoIP = "";
    int fieldOffset = offSet;
    System.arraycopy(receiveData, fieldOffset, ip, 0, 16);
    infoIP = new String(ip).trim();
    searchDIDInfo.setmIP(infoIP);

    byte[] devType = new byte[16];
    String infoDevType = "";
    fieldOffset = offSet + 16;
    System.arraycopy(receiveData, fieldOffset, devType, 0, 16);
    infoDevType = new String(devType).trim();
    searchDIDInfo.setmDevType(infoDevType);

    byte[] version2 = new byte[16];
    String infoVersion = "";
    fieldOffset = offSet + 32;
    System.arraycopy(receiveData, fieldOffset, version2, 0, 16);
    infoVersion = new String(version2).trim();
    searchDIDInfo.setmVersion(infoVersion);

    byte[] dwOLine = new byte[4];
    int dwOLineInt = 0;
    fieldOffset = offSet + 48;
    System.arraycopy(receiveData, fieldOffset, dwOLine, 0, 4);
    dwOLineInt = ByteUtils.bytesToInt(dwOLine);
    searchDIDInfo.setmOLine(dwOLineInt);

    return searchDIDInfo;

  }

  /**
   * start to search online device
   */
  public void startSearch() {
    // Leaves searchKey unchanged, so the signed packet uses the key from any earlier call.
    timeoutMs = 6000;
    destIp = SearchDID.DEST_IP;
    isSearch = true;
    resultBuffer.clear();
    startThreads();
  }

  /**
   * start to search online device
   *
   * @param destIp destIp
   * @param search search
   */
  public void startSearch(String destIp, String search) {
    timeoutMs = 6000;
    isSearch = true;
    new ArrayList<DevSearchInfo>();
    this.destIp = destIp;
    searchKey = search;
    resultBuffer.clear();
    startThreads();
  }

  /**
   * 停止搜索
   */
  public void stopSearch() {
    // Only clears the flag; the receiver notices within about 1.2 s, then closes its socket and
    // still calls onSearchTimeOut.
    isSearch = false;
  }

  class SendThread extends Thread {


    /**
     * 执行 UDP 发送线程
     */
    public void run() {
      try {
        byte[] searchPacket;
        searchPacket = PacketCodec.buildSignPacket(searchKey);
        sendPacket.setData(searchPacket);
        sendPacket.setLength(searchPacket.length);
        sendPacket.setPort(DEST_PORT);
        InetAddress address = InetAddress.getByName(destIp);
        sendPacket.setAddress(address);

        // One send every 500 ms, e.g. 6000 ms gives 12 sends, or fewer if isSearch is cleared
        // first.
        int timeoutSends = (int) (timeoutMs / 500);
        if (timeoutSends <= 0) {
          timeoutSends = 20;
        }
        while (isSearch) {
          // Uses whatever the static socket holds at each send rather than a captured copy.
          socket.send(sendPacket);
          Thread.sleep(500);
          timeoutSends--;
          if (timeoutSends <= 0) {
            break;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  class ReceiveThread extends Thread {
    /**
     * Captured at construction; the receive timeout and the final close both act on this socket.
     */
    private final DatagramSocket threadSocket = socket;


    /**
     * 执行 UDP 接收线程
     */
    public void run() {
      byte[] receiveData = new byte[500];
      byte[] resData = null;

      DatagramPacket recvPacket = new DatagramPacket(receiveData, receiveData.length);

      long startTimeStamp = System.currentTimeMillis();
      while (isSearch) {
        try {
          // 线程睡眠200ms
          Thread.sleep(200);
          // 设置接收的超时等待时间
          try {
            threadSocket.setSoTimeout(1000);
          } catch (SocketException ignored) {
          }
          // 获取接收到的信息
          try {
            // The length is restored before each receive, so a shorter earlier reply does not
            // truncate the next one.
            recvPacket.setLength(receiveData.length);
            threadSocket.receive(recvPacket);
          } catch (IOException e1) {
            // A timeout or error sets the length to 0, so the header test below fails for this
            // poll.
            recvPacket.setLength(0);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        int dataLen = recvPacket.getLength();

        resData = new byte[dataLen];
        System.arraycopy(receiveData, 0, resData, 0, dataLen);

        byte[] headCode = new byte[4];
        final int HEADER_ID = 0x11AA22BB;
        System.arraycopy(receiveData, 0, headCode, 0, 4);
        int code = ByteUtils.bytesToInt(headCode);
        if (code == HEADER_ID && dataLen >= 16) {
          // Cleared before writing, so leftover bytes from an earlier datagram never come before
          // this one.
          resultBuffer.clear();
          resultBuffer.write(resData);
          SearchHeader header = parseHeader(resultBuffer.read(16));
          if (header != null) {
            // The body is read only when its declared length fits in the datagram, e.g. 40 bytes
            // received allow a body of up to 24.
            if (header.getDataLength() > 0 && header.getDataLength() <= dataLen - 16) {
              byte[] resultData = resultBuffer.read(header.getDataLength());
              handlePacket(header.getSessionId(), resultData);
            }
          }
        }

        // 判断更新timestamp,用来判断时超时
        if (System.currentTimeMillis() - startTimeStamp > timeoutMs) {
          isSearch = false;
          XMLog.log(2, "udpPacket Thread-->over");
        }
      }
      // Runs after the loop ends for any reason, so onSearchTimeOut fires even after an answer was
      // reported.
      if (threadSocket != null) {
        threadSocket.close();
      }
      if (listener != null) {
        listener.onSearchTimeOut();
      }

    }
  }
}
