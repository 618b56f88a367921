/*
 * Builds a string of len random decimal digits; len of zero or less gives an empty string.
 */
package com.xm.sdk.codec;

public class RandomDigits {

    public static String generate(int len) {
        String s = "";
        for (int i = 0; i < len; i++) {
            double dig = Math.random() * 10;
            s = s + String.valueOf((int) dig);
        }
        return s;
    }

}
