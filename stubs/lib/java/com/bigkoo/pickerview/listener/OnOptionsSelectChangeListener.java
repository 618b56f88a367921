// Stand-in for Android-PickerView (com.bigkoo.pickerview, not served): called whenever a column's option changes.
package com.bigkoo.pickerview.listener;

public interface OnOptionsSelectChangeListener {
    void onOptionsSelectChanged(int options1, int options2, int options3);
}
