// Stand-in for Android-CircleDialog (com.mylhyl.circledialog, not served): styles a footer button.
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.ButtonParams;

public interface ConfigButton {
    void onConfig(ButtonParams params);
}
