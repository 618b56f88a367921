/*
 * Holds the record of one P2P connect attempt, in the form that AVDataFilter.p2pConnectInfo
 * receives. It is filled through setters and read back through getters, and nothing is computed or
 * checked here.
 */
package com.xm.sdk.bean.p2p;

/**
 * One connect attempt: device, connect mode, times, the session handle it gave (negative on
 * failure) and the session's addresses.
 */
public class ConnectInfo {

	private String sn;
	private String did;
	private byte connectType;
	private long startTime;
	private long endTime;
	/**
	 * Only stored: nothing in this class derives it from startTime and endTime, so whoever fills
	 * the record must set it.
	 */
	private long timeConsume;
	private int session;
	/**
	 * Null until setP2PInfo runs; the setter keeps the reference it is given, so later changes to
	 * that P2PInfo show through this record.
	 */
	private P2PInfo p2pInfo;

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public byte getConnectType() {
		return connectType;
	}

	public void setConnectType(byte connectType) {
		this.connectType = connectType;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getTimeConsume() {
		return timeConsume;
	}

	public void setTimeConsume(long timeConsume) {
		this.timeConsume = timeConsume;
	}

	public int getSession() {
		return session;
	}

	public void setSession(int session) {
		this.session = session;
	}

	public P2PInfo getP2PInfo() {
		return p2pInfo;
	}

	public void setP2PInfo(P2PInfo p2pInfo) {
		this.p2pInfo = p2pInfo;
	}
}
