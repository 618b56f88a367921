/*
 * Serializable holder for tinkle settings: three integers (custom_music_id, tinkle_volume,
 * tinkle_music) and four strings (tinkle_sn, tinkle_model, tinkle_mac, tinkle_name). It has only
 * plain getters and setters, so no value is checked or derived, and each field holds whatever the
 * caller or deserializer last stored.
 */
package com.xm.adorcam.entity;

import java.io.Serializable;

public class TinkleBean implements Serializable {
    /**
     * No constructor assigns anything, so the integers start at 0 and the strings at null until
     * their setters run.
     */
    private int custom_music_id;
    private int tinkle_volume;
    private int tinkle_music;
    private String tinkle_sn;
    private String tinkle_model;
    private String tinkle_mac;
    private String tinkle_name;

    public int getCustom_music_id() {
        return custom_music_id;
    }

    public void setCustom_music_id(int custom_music_id) {
        this.custom_music_id = custom_music_id;
    }

    public String getTinkle_sn() {
        return tinkle_sn;
    }

    public void setTinkle_sn(String tinkle_sn) {
        this.tinkle_sn = tinkle_sn;
    }

    public String getTinkle_model() {
        return tinkle_model;
    }

    public void setTinkle_model(String tinkle_model) {
        this.tinkle_model = tinkle_model;
    }

    public String getTinkle_mac() {
        return tinkle_mac;
    }

    public void setTinkle_mac(String tinkle_mac) {
        this.tinkle_mac = tinkle_mac;
    }

    public String getTinkle_name() {
        return tinkle_name;
    }

    public void setTinkle_name(String tinkle_name) {
        this.tinkle_name = tinkle_name;
    }

    public int getTinkle_volume() {
        return tinkle_volume;
    }

    public void setTinkle_volume(int tinkle_volume) {
        this.tinkle_volume = tinkle_volume;
    }

    public int getTinkle_music() {
        return tinkle_music;
    }

    public void setTinkle_music(int tinkle_music) {
        this.tinkle_music = tinkle_music;
    }
}
