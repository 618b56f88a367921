/*
 * Receives either text with its request id, or a raw byte array.
 */
package com.xm.sdk.interfaces;

public interface DataCallback {
	void sendPair(String text, String requestId);

	void sendBytes(byte[] bytes);
}
