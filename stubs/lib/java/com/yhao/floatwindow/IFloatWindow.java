// Stand-in for FloatWindow (com.yhao.floatwindow, not served): a built floating window.
package com.yhao.floatwindow;

import android.view.View;

public interface IFloatWindow {
    View getView();
}
