/*
 * Validates an email field with Format.isEmail and colors its text either normalColor or badColor;
 * both color strings must be in a format Color.parseColor accepts, or it throws
 * IllegalArgumentException.
 */
package com.xm.adorcam.views;

import android.graphics.Color;
import android.widget.EditText;

import com.xm.adorcam.utils.Format;

public class ViewsMessageUtils {

    /**
     * 检查邮件，改变邮箱输入框文本颜色
     *
     * @param email       输入框
     * @param normalColor 正常颜色
     * @param badColor    错误颜色
     * @return 邮箱格式是否正确
     */
    public static boolean checkErrEmail(EditText email, String normalColor, String badColor) {
        if (!Format.isEmail(email.getText().toString())) {
            email.setTextColor(Color.parseColor(badColor));
            return false;
        } else {
            email.setTextColor(Color.parseColor(normalColor));
            return true;
        }
    }

}
