/*
 * Callbacks for shake events, with direction codes for onShaking: 1–4 for short moves, 5–8 for
 * long ones.
 */
package com.xm.adorcam.listener;

public interface OnShakingListener {

    int left = 1;
    int right = 3;
    int top = 2;
    int bottom = 4;
    int left_long = 5;
    int top_long = 6;
    int right_long = 7;
    int bottom_long = 8;

    public void onClose();

    public void onShaking(int type);

    public void onShakingStop();
}
