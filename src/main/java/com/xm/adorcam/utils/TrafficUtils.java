/*
 * A singleton tied to the app's uid. startCalculateNetSpeed records a baseline byte count and
 * time, then starts a Timer. Every second the Timer thread runs showNetSpeed, which turns the
 * difference since the last tick into a rate and sends it to the handler.
 */
package com.xm.adorcam.utils;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Measures the app's download speed once a second and sends it to the handler as message 0,
 * with the speed in KB/s (a Double) as obj.
 */
public class TrafficUtils {
    private static TrafficUtils instance;
    private final int uid;
    private Handler mHandler;
    private Timer timer;
    private long lastTotalRxBytes;
    private long lastTimeStamp;

    private TrafficUtils(Context context) {
        uid = context.getApplicationInfo().uid;
    }

    /**
     * Only the first caller's context is used; later calls get the same instance and the uid taken
     * then.
     */
    public static synchronized TrafficUtils getInstance(Context context) {
        if (instance == null) {
            instance = new TrafficUtils(context);
        }
        return instance;
    }

    public TrafficUtils setHandler(Handler handler) {
        mHandler = handler;
        return this;
    }

    public synchronized void startCalculateNetSpeed() {
        // Cancelling first means a repeated start never leaves two timers running, and each start
        // resets the baseline.
        stopCalculateNetSpeed();
        lastTotalRxBytes = getRxBytes();
        lastTimeStamp = System.currentTimeMillis();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                showNetSpeed();
            }
        }, 1000, 1000);
    }

    public synchronized void stopCalculateNetSpeed() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private long getRxBytes() {
        long bytes = TrafficStats.getUidRxBytes(uid);
        // UNSUPPORTED becomes 0, so where per-uid counts are unavailable every reading is 0 KB/s.
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }

    private void showNetSpeed() {
        long nowTotalRxBytes = getRxBytes();
        long nowTimeStamp = System.currentTimeMillis();
        // At least 1 ms, so the rate below never divides by zero.
        long elapsed = Math.max(nowTimeStamp - lastTimeStamp, 1);
        // Bytes received since the last tick, per second, in KB to one decimal place.
        double speed = Math.round((nowTotalRxBytes - lastTotalRxBytes) * 1000.0 / elapsed / 1024 * 10) / 10.0;
        // Example: 512000 bytes over 1000 ms gives 500.0, and 1536 bytes gives 1.5; the new
        // readings become the baseline for the next tick.
        lastTimeStamp = nowTimeStamp;
        lastTotalRxBytes = nowTotalRxBytes;
        // The handler is read once into a local, so a setHandler call between the check and the
        // send cannot switch or null the target.
        Handler handler = mHandler;
        if (handler != null) {
            Message msg = handler.obtainMessage(0, speed);
            handler.sendMessage(msg);
        }
    }
}
