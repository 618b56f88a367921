package com.xm.adorcam.entity;

import android.view.View;

/**
 * One step of the first-run guide: the view it points at and the string it shows.
 */
public class GuideViewInfo {
    private int stringId;
    private View view;

    public int getStringId() {
        return stringId;
    }

    public void setStringId(int stringId) {
        this.stringId = stringId;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
