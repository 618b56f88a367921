package com.xm.sdk.bean;

/**
 * What the login asks the device to start at once: video, microphone, and the resolution.
 */
public class ParamInitDev {

	private int enableVideo;
	private int enableMic;
	private int res = 1;

	public int getEnableVideo() {
		return enableVideo;
	}

	public void setEnableVideo(int enableVideo) {
		this.enableVideo = enableVideo;
	}

	public int getEnableMic() {
		return enableMic;
	}

	public void setEnableMic(int enableMic) {
		this.enableMic = enableMic;
	}

	public int getRes() {
		return res;
	}
}
