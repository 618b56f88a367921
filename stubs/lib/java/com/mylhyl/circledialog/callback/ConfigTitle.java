// Stand-in for Android-CircleDialog (com.mylhyl.circledialog, not served): styles the title.
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.TitleParams;

public interface ConfigTitle {
    void onConfig(TitleParams params);
}
