/*
 * Holds one command exchange in the form that AVDataFilter.p2pRequestData receives: the command
 * number, the session handle, the request and reply bodies as strings, and their times. Each value
 * is only stored.
 */
package com.xm.sdk.bean.p2p;

/**
 * One command and the device's reply to it, with their times.
 */
public class ResponseInfo {

	private int cmd;
	private int code;
	/**
	 * The same kind of int handle that ConnectInfo.getSession returns, so a reply can be matched
	 * to its connect attempt.
	 */
	private int session;
	private String requestBody;
	private long requestTime;
	private String responseBody;
	private long responseTime;
	/**
	 * Set by the caller; nothing here computes it from requestTime and responseTime.
	 */
	private long timeConsume;

	public int getCmd() {
		return cmd;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public int getCode() {
		return code;
	}

	public int getSession() {
		return session;
	}

	public void setSession(int session) {
		this.session = session;
	}

	public String getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	public long getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	public long getTimeConsume() {
		return timeConsume;
	}

	public void setTimeConsume(long timeConsume) {
		this.timeConsume = timeConsume;
	}
}
