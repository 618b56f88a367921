/*
 * Describes one selectable mode: an int mode value, a name, a description, a message, two int
 * drawables and a checked flag. Every setter only stores its argument. Nothing here ties isCheck
 * to either drawable or keeps only one item checked in a list.
 */
package com.xm.adorcam.entity;

public class SecurityModeItem {
    private String modeName;
    private String modeDes;
    private int modeDrawable;
    private boolean isCheck;
    private int mode;
    private String modeMessage;
    private int modeSelectDrawable;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getModeMessage() {
        return modeMessage;
    }

    public void setModeMessage(String modeMessage) {
        this.modeMessage = modeMessage;
    }

    public int getModeSelectDrawable() {
        return modeSelectDrawable;
    }

    public void setModeSelectDrawable(int modeSelectDrawable) {
        this.modeSelectDrawable = modeSelectDrawable;
    }

    public String getModeName() {
        return modeName;
    }

    public void setModeName(String modeName) {
        this.modeName = modeName;
    }

    public String getModeDes() {
        return modeDes;
    }

    public void setModeDes(String modeDes) {
        this.modeDes = modeDes;
    }

    public int getModeDrawable() {
        return modeDrawable;
    }

    public void setModeDrawable(int modeDrawable) {
        this.modeDrawable = modeDrawable;
    }

    public boolean isCheck() {
        return isCheck;
    }

    /**
     * The parameter is named check rather than isCheck, so the plain field name refers to the
     * field without this.
     */
    public void setCheck(boolean check) {
        isCheck = check;
    }
}
