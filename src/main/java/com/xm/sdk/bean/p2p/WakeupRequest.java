package com.xm.sdk.bean.p2p;

import com.xm.sdk.codec.Md5Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the P2P service to wake a sleeping device before the connect: the service string that
 * names the device's servers, the user that connects (the device SN), a time and a signature over
 * the three.
 */
public class WakeupRequest {

	private final String serviceString;
	private final String user;
	private final long timestamp;

	public WakeupRequest(String serviceString, String user, long timestamp) {
		this.serviceString = serviceString;
		this.user = user;
		this.timestamp = timestamp;
	}

	public String getSign() {
		return Md5Utils.md5(user + ":" + timestamp + ":" + serviceString);
	}

	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("service", serviceString);
		json.put("user", user);
		json.put("timestamp", timestamp);
		json.put("sign", getSign());
		return json.toString();
	}
}
