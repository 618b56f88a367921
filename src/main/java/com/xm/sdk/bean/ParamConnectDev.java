/*
 * Holds the target device and login account that startConnectDevice takes along with a
 * ParamConnectP2P.
 */
package com.xm.sdk.bean;

/**
 * The device to connect to, and the account that logs in to it.
 */
public class ParamConnectDev {

	private String did;
	private String sn;
	private int channel;
	private String userName;
	private String password;
	/**
	 * Has a getter but no setter.
	 */
	private String userId;

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserId() {
		return userId;
	}
}
