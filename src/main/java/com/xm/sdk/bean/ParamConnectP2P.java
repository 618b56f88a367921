package com.xm.sdk.bean;

/**
 * How to reach the device: P2P connect mode, local UDP port, the P2P servers' service string and
 * the region.
 */
public class ParamConnectP2P {

	private byte connectMode;
	private int udpPort;
	private String serviceString;
	private String region;

	public byte getConnectMode() {
		return connectMode;
	}

	public void setConnectMode(byte connectMode) {
		this.connectMode = connectMode;
	}

	public int getUdpPort() {
		return udpPort;
	}

	public void setUdpPort(int udpPort) {
		this.udpPort = udpPort;
	}

	public String getServiceString() {
		return serviceString;
	}

	public void setServiceString(String serviceString) {
		this.serviceString = serviceString;
	}

	public void setRegion(String region) {
		this.region = region;
	}
}
