package com.xm.adorcam.entity;

/**
 * One chime ring of the sound list: its position (the ring number sent to the chime), its name,
 * the asset file that plays it, and the list's selected and playing flags.
 */
public class BellTypeBean {
    private int position;
    private String name;
    private String res;
    private boolean select;
    private boolean playing;

    public BellTypeBean(int position, String name, String res) {
        this.position = position;
        this.name = name;
        this.res = res;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public String getRes() {
        return res;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
