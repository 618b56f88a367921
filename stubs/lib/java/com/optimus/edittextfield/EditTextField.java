// Stand-in for EditTextField (com.optimus.edittextfield, not served): the app uses it as a plain text field.
package com.optimus.edittextfield;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextField extends AppCompatEditText {
    public EditTextField(Context context) {
        super(context);
    }

    public EditTextField(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
    }
}
