// Stand-in for Android-CircleDialog (com.mylhyl.circledialog, not served): look of the message text
// (size in sp, padding in dp: left, top, right, bottom).
package com.mylhyl.circledialog.params;

import android.graphics.Typeface;
import android.view.Gravity;

import com.mylhyl.circledialog.res.values.CircleColor;

public class TextParams {
    public int textColor = CircleColor.CONTENT;
    public int textSize = 16;
    public int styleText = Typeface.NORMAL;
    public int backgroundColor = CircleColor.DIALOG_BACKGROUND;
    public int gravity = Gravity.CENTER;
    public int[] padding = {20, 20, 20, 20};
}
