package com.jalvivia.sdk.interfaces;

import com.jalvivia.sdk.MP4Info;

/**
 * Mp4Packager calls onStartedPackaged once the cache files of a session are open, and
 * onStopPackaged with the built file (or an empty result) when the session ends.
 */
public interface VideoPackagedListener {

    void onStartedPackaged();

    void onStopPackaged(MP4Info mp4Info);
}
