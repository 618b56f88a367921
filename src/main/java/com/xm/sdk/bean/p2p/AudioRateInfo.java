/*
 * Mutable record of audio statistics collected between firstTime and lastTime: average, highest
 * and lowest frame rate, average rate and packet loss. Each getter returns the value its setter
 * last stored. No setter checks ranges or consistency, so nothing keeps lastTime at or after
 * firstTime, or the lowest rate below the highest. Fields never set read as zero.
 */
package com.xm.sdk.bean.p2p;

/**
 * 音频统计信息
 */

public class AudioRateInfo {
	
	private long 		firstTime;			//起始统计时间戳
	private long 		lastTime;			//最新统计时间戳
	private int 		avgFrameRate;		//平均帧率
	private int 		maxFrameRate;		//最高帧率
	private int 		mixFrameRate;		//最低帧率
	/**
	 * Stored as long, unlike the int frame rates, so it can hold values beyond the int range.
	 */
	private long 		avgAudioSpeed;		//平均码率
	private int 		audioPacketLoss;	//丢包率
	
	public int getAudioPacketLoss() {
		return audioPacketLoss;
	}

	public long getAvgAudioSpeed() {
		return avgAudioSpeed;
	}

	public int getAvgFrameRate() {
		return avgFrameRate;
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
	public void setAudioPacketLoss(int audioPacketLoss) {
		this.audioPacketLoss = audioPacketLoss;
	}

	public void setAvgAudioSpeed(long avgAudioSpeed) {
		this.avgAudioSpeed = avgAudioSpeed;
	}

	public void setAvgFrameRate(int avgFrameRate) {
		this.avgFrameRate = avgFrameRate;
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

	/**
	 * Prints every field in declaration order as name=value pairs inside AudioRateInfo{...}, so a
	 * new field must be added here too.
	 */
	@Override
	public String toString() {
        return "AudioRateInfo{" +
                "firstTime=" + firstTime +
                ", lastTime=" + lastTime +
                ", avgFrameRate=" + avgFrameRate +
                ", maxFrameRate=" + maxFrameRate +
                ", mixFrameRate=" + mixFrameRate +
                ", avgAudioSpeed=" + avgAudioSpeed +
                ", audioPacketLoss=" + audioPacketLoss +
                '}';
	}
}
