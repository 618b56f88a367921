/*
 * Adds to AVStreamListener empty result handlers, each taking a JSONObject, so a subclass
 * overrides only those it needs; onReconnectSuccessful is overridden here to do nothing.
 */
package com.xm.sdk.interfaces.av;

import org.json.JSONObject;

public abstract class BaseStreamListener extends AVStreamListener {

    public void onSetVideoResolutionProcResult(JSONObject data) { }

    public void onStartVideoStreamProcResult(JSONObject data) { }

    public void onStopVideoStreamProcResult(JSONObject data) { }

    public void onStartAudioStreamProcResult(JSONObject data) { }

    public void onStopAudioStreamProcResult(JSONObject data) { }

    public void onStartTalkbackProcResult(JSONObject data) { }

    public void onStopTalkbackProcResult(JSONObject data) { }

    @Override
    public void onReconnectSuccessful() { }

    public void onxMP2P_CMD_SET_OPT_CHANNEL(JSONObject data) { }
}
