/*
 * Gives empty default bodies for AVStreamListener's reconnect notice and for a set of command
 * result callbacks that each carry a JSONObject, so a subclass overrides only the results it
 * needs.
 */
package com.xm.sdk.interfaces.av;

import org.json.JSONObject;

public abstract class AVStreamCallBack extends AVStreamListener {
  @Override
  public void onReconnectSuccessful() { }

  public void onStartTalkbackProcResult(JSONObject jsonResult) { }

  public void onStopTalkbackProcResult(JSONObject jsonResult) { }

  public void onStartVideoStreamProcResult(JSONObject jsonResult) { }

  public void onStopVideoStreamProcResult(JSONObject jsonResult) { }

  public void onStartAudioStreamProcResult(JSONObject jsonResult) { }

  public void onStopAudioStreamProcResult(JSONObject jsonResult) { }

  public void onSetVideoResolutionProcResult(JSONObject jsonResult) { }

  public void onxMP2P_CMD_SET_OPT_CHANNEL(JSONObject jsonResult) { }

}
