/*
 * Checks e-mail text against one regular expression and strips whitespace and special characters,
 * ASCII and full-width alike, from EditText input through an InputFilter.
 */
package com.xm.adorcam.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Input format rules: e-mail addresses, and names without spaces or special characters.
 */
public class Format {
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    private static final Pattern SPECIAL = Pattern.compile("[\\s`~!@#$%^&*()+=|{}':;,\\[\\].<>/?\\\\\"！￥…（）—【】‘；：”“’。，、？]");

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /**
     * Drops spaces and special characters as they are typed or pasted.
     */
    public static void setEditTextInhibitInputSpaChat(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String text = source.subSequence(start, end).toString();
                // Only the inserted text is filtered: pasting "a b!" inserts "ab". Returning null
                // keeps the source as typed, spans included.
                String kept = SPECIAL.matcher(text).replaceAll("");
                return kept.equals(text) ? null : kept;
            }
        };
        // setFilters replaces any filters the EditText already had, such as a length limit.
        editText.setFilters(new InputFilter[]{filter});
    }
}
