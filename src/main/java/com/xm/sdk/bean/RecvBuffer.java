package com.xm.sdk.bean;

/**
 * Stream bytes read from channel 1 after a header was lost, searched for the next frame header.
 */
public class RecvBuffer extends ByteQueue {
}
