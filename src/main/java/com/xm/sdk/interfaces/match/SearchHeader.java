package com.xm.sdk.interfaces.match;

/**
 * The type Search header.
 */
public class SearchHeader {

  private int sessionId;
  private int dataLength;

  /**
   * Gets session id.
   *
   * @return the session id
   */
  public int getSessionId() {
    return sessionId;
  }

  /**
   * Sets session id.
   *
   * @param sessionId the session id
   */
  public void setSessionId(int sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * Gets data length.
   *
   * @return the data length
   */
  public int getDataLength() {
    return dataLength;
  }

  /**
   * Sets data length.
   *
   * @param dataLength the data length
   */
  public void setDataLength(int dataLength) {
    this.dataLength = dataLength;
  }

  /**
   * Sets reserved.
   *
   * @param reserved the reserved
   */
  public void setReserved(int reserved) {
  }
}
