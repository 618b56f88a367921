// Stand-in for Android-CircleDialog (com.mylhyl.circledialog, not served): look of a footer button
// (sizes in sp/dp; 0 height or width means the default).
package com.mylhyl.circledialog.params;

import android.graphics.Typeface;
import android.view.Gravity;

import com.mylhyl.circledialog.res.values.CircleColor;

public class ButtonParams {
    public int textColor;
    public int textSize = 18;
    public int styleText = Typeface.NORMAL;
    public int backgroundColor = CircleColor.DIALOG_BACKGROUND;
    public int gravity = Gravity.CENTER;
    public int height = 45;
    public int width;
    public int[] padding;

    public ButtonParams(int textColor) {
        this.textColor = textColor;
    }
}
