/*
 * Holds one camera's switches for a security mode. A list of these goes with a scene mode to
 * setDeviceSceneMode.
 */
package com.xm.sdk.bean;

/**
 * What one camera does in a security mode: record, push, sound its own alarm, sound the base's.
 */
public class CameraSceneInfo {

	/**
	 * Names the camera whose switches the four flags below hold; the flags start false until they
	 * are set.
	 */
	private String cameraSn;
	private boolean recordState;
	private boolean pushState;
	private boolean cameraAlarmState;
	private boolean baseAlarmState;

	public String getCameraSn() {
		return cameraSn;
	}

	public void setCameraSn(String cameraSn) {
		this.cameraSn = cameraSn;
	}

	public boolean isRecordState() {
		return recordState;
	}

	public void setRecordState(boolean recordState) {
		this.recordState = recordState;
	}

	public boolean isPushState() {
		return pushState;
	}

	public void setPushState(boolean pushState) {
		this.pushState = pushState;
	}

	public boolean isCameraAlarmState() {
		return cameraAlarmState;
	}

	public void setCameraAlarmState(boolean cameraAlarmState) {
		this.cameraAlarmState = cameraAlarmState;
	}

	public boolean isBaseAlarmState() {
		return baseAlarmState;
	}

	public void setBaseAlarmState(boolean baseAlarmState) {
		this.baseAlarmState = baseAlarmState;
	}
}
