/*
 * Holds one LAN search reply. sn is a public field with a getter only, while IP, device type,
 * version and mOLine can be set but not read.
 */
package com.xm.sdk.bean;

/**
 * A device that answered a LAN search.
 */
public class DevSearchInfo {

	/**
	 * Public, so it can also be assigned directly, with no setter.
	 */
	public String sn;
	private String mDID;
	private String mIP;
	private String mDevType;
	private String mVersion;
	private int mOLine;
	private int type;

	public String getDID() {
		return mDID;
	}

	public void setmDID(String mDID) {
		this.mDID = mDID;
	}

	public String getSn() {
		return sn;
	}

	public void setmIP(String mIP) {
		this.mIP = mIP;
	}

	public void setmDevType(String mDevType) {
		this.mDevType = mDevType;
	}

	public void setmVersion(String mVersion) {
		this.mVersion = mVersion;
	}

	public void setmOLine(int mOLine) {
		this.mOLine = mOLine;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
