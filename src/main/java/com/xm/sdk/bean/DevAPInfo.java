/*
 * Mutable holder for two strings, did and sn, each null until its setter runs.
 */
package com.xm.sdk.bean;

public class DevAPInfo {

	private String did;
	private String sn;

	public String getDid() {
		return did;
	}

	public String getSn() {
		return sn;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}
}
