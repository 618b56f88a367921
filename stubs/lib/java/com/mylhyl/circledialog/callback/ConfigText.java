// Stand-in for Android-CircleDialog (com.mylhyl.circledialog, not served): styles the message text.
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.TextParams;

public interface ConfigText {
    void onConfig(TextParams params);
}
