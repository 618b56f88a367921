package com.xm.sdk.bean;

/**
 * Bytes received from a device during Wi-Fi setup, parsed packet by packet.
 */
public class PacketBuffer extends ByteQueue {
}
