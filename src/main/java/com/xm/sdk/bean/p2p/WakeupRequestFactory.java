package com.xm.sdk.bean.p2p;

/**
 * Builds the wake-up request of a connect; null when there is no service string or no user.
 */
public class WakeupRequestFactory {

	public static WakeupRequest create(String serviceString, String user) {
		if (serviceString == null || serviceString.isEmpty() || user == null || user.isEmpty()) {
			return null;
		}
		return new WakeupRequest(serviceString, user, System.currentTimeMillis() / 1000);
	}
}
