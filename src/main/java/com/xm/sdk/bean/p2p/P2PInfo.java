/*
 * Plain holder for a P2P session's three address and port pairs (local, remote, WAN) and its mode.
 * Each setter stores its value as given, so addresses stay null and ports 0 until they are set.
 */
package com.xm.sdk.bean.p2p;

/**
 * The addresses of an open P2P session and its mode (0 direct, else relayed).
 */
public class P2PInfo {

	private String localAddress;
	/**
	 * An int with no range check, so a negative value or one above 65535 is kept exactly as set.
	 */
	private int localAddressPort;
	private String remoteAddress;
	private int remoteAddressPort;
	/**
	 * Kept apart from localAddress, so a session can report a different outside address than its
	 * local one.
	 */
	private String wanAddress;
	private int wanAddressPort;
	private int mode;

	public String getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public int getLocalAddressPort() {
		return localAddressPort;
	}

	public void setLocalAddressPort(int localAddressPort) {
		this.localAddressPort = localAddressPort;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public int getRemoteAddressPort() {
		return remoteAddressPort;
	}

	public void setRemoteAddressPort(int remoteAddressPort) {
		this.remoteAddressPort = remoteAddressPort;
	}

	public String getWanAddress() {
		return wanAddress;
	}

	public void setWanAddress(String wanAddress) {
		this.wanAddress = wanAddress;
	}

	public int getWanAddressPort() {
		return wanAddressPort;
	}

	public void setWanAddressPort(int wanAddressPort) {
		this.wanAddressPort = wanAddressPort;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
