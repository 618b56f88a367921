// Stand-in for Android-CircleDialog (com.mylhyl.circledialog, not served): called with the dialog's body view.
package com.mylhyl.circledialog.view.listener;

import android.view.View;

public interface OnCreateBodyViewListener {
    void onCreateBodyView(View view);
}
