/*
 * Holds one announcement's title, message, type number and link as plain fields;
 * AnnounceInfoAdapter shows the title and message and uses the link only when announce_type is 2.
 */
package com.xm.adorcam.entity.resp;

/**
 * One announcement of the message centre. announce_type 2 opens announce_url.
 */
public class AnnounceInfo {
    private String title;
    private String message;
    /**
     * An int, so a missing type reads as 0, which opens nothing in AnnounceInfoAdapter.
     */
    private int announce_type;
    private String announce_url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getAnnounce_type() {
        return announce_type;
    }

    public void setAnnounce_type(int announce_type) {
        this.announce_type = announce_type;
    }

    public String getAnnounce_url() {
        return announce_url;
    }

    public void setAnnounce_url(String announce_url) {
        this.announce_url = announce_url;
    }
}
