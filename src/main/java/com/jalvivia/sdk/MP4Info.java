/*
 * Pairs a file path with a boolean result; toString renders both, e.g. MP4Info{filePath='a.mp4',
 * result=true}.
 */
package com.jalvivia.sdk;

public class MP4Info {

    private String filePath;
    private boolean result;

    public String getFilePath() {
        return filePath;
    }

    public boolean isResult() {
        return result;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "MP4Info{filePath='" + this.filePath + '\'' + ", result=" + this.result + '}';
    }
}
