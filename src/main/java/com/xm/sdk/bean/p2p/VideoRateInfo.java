/*
 * Mutable record of video statistics between firstTime and lastTime. It matches AudioRateInfo
 * field for field, apart from the video-named rate and loss fields. Setters store values as given,
 * with no range or ordering checks, so lastTime may precede firstTime and mixFrameRate may exceed
 * maxFrameRate. Fields never set read as zero.
 */
package com.xm.sdk.bean.p2p;

public class VideoRateInfo	{
	
	private long 	firstTime; 		//起始统计时间戳
	private long 	lastTime;		//最新统计时间戳
	private int 	avgFrameRate;	//平均帧率
	private int 	maxFrameRate;	//最高帧率
	private int 	mixFrameRate;	//最低帧率	
	/**
	 * A long like the audio rate field, and wider than the int frame rate fields.
	 */
	private long 	avgVideoSpeed;	//平均码率
	private int 	videoPacketLoss;//丢包率

	public int getAvgFrameRate() {
		return avgFrameRate;
	}

	public long getAvgVideoSpeed() {
		return avgVideoSpeed;
	}

	public long getFirstTime() {
		return firstTime;
	}

	public long getLastTime() {
		return lastTime;
	}

	public int getMaxFrameRate() {
		return maxFrameRate;
	}

	public int getMixFrameRate() {
		return mixFrameRate;
	}

	public int getVideoPacketLoss() {
		return videoPacketLoss;
	}

	public void setAvgFrameRate(int avgFrameRate) {
		this.avgFrameRate = avgFrameRate;
	}

	public void setAvgVideoSpeed(long avgVideoSpeed) {
		this.avgVideoSpeed = avgVideoSpeed;
	}

	public void setFirstTime(long firstTime) {
		this.firstTime = firstTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public void setMaxFrameRate(int maxFrameRate) {
		this.maxFrameRate = maxFrameRate;
	}

	public void setMixFrameRate(int mixFrameRate) {
		this.mixFrameRate = mixFrameRate;
	}

	public void setVideoPacketLoss(int videoPacketLoss) {
		this.videoPacketLoss = videoPacketLoss;
	}

	/**
	 * Lists every field in declaration order as name=value pairs inside VideoRateInfo{...},
	 * mirroring AudioRateInfo.toString apart from the names.
	 */
	@Override
	public String toString() {
        return "VideoRateInfo{" +
                "firstTime=" + firstTime +
                ", lastTime=" + lastTime +
                ", avgFrameRate=" + avgFrameRate +
                ", maxFrameRate=" + maxFrameRate +
                ", mixFrameRate=" + mixFrameRate +
                ", avgVideoSpeed=" + avgVideoSpeed +
                ", videoPacketLoss=" + videoPacketLoss +
                '}';
	}

}
