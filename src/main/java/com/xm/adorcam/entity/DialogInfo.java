package com.xm.adorcam.entity;

/**
 * Text of a dialog: title, message and the two button labels. errorCode marks the P2P error the
 * dialog was built for (0 when none).
 */
public class DialogInfo {
    private String title;
    private String message;
    private String positive;
    private String negative;
    private int errorCode;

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

    public String getPositive() {
        return positive;
    }

    public void setPositive(String positive) {
        this.positive = positive;
    }

    public String getNegative() {
        return negative;
    }

    public void setNegative(String negative) {
        this.negative = negative;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
