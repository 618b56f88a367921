package com.xm.adorcam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The search screen's pulse view; the screen only holds a field for it.
 */
public class WhewView extends View {

    public WhewView(Context context) {
        super(context);
    }

    public WhewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
