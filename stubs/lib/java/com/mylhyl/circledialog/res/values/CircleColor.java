// Stand-in for Android-CircleDialog (com.mylhyl.circledialog, not served): the dialog's default colours.
package com.mylhyl.circledialog.res.values;

public class CircleColor {
    public static final int DIALOG_BACKGROUND = 0xFFFFFFFF;
    public static final int TITLE = 0xFF000000;
    public static final int CONTENT = 0xFF737373;
    public static final int DIVIDER = 0xFFD7D7DB;
    public static final int FOOTER_BUTTON_TEXT_POSITIVE = 0xFF007AFF;
    public static final int FOOTER_BUTTON_TEXT_NEGATIVE = 0xFF007AFF;
}
