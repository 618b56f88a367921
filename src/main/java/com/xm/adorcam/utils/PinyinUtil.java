package com.xm.adorcam.utils;

import android.icu.text.Transliterator;
import android.os.Build;

import java.util.Locale;

/**
 * Pinyin sort keys for Chinese country names, through the platform's ICU transliterator (API 29
 * and up); below that the text itself is the key.
 */
public class PinyinUtil {

    private static Transliterator transliterator;

    /**
     * The pinyin of the text in lower case, tones and spaces removed, e.g. "中国" gives "zhongguo".
     * Characters that are not Han pass through as they are.
     */
    public static String getPingYin(String text) {
        if (text == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return text;
        }
        synchronized (PinyinUtil.class) {
            if (transliterator == null) {
                transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            }
            return transliterator.transliterate(text).replaceAll("\\s+", "").toLowerCase(Locale.US);
        }
    }
}
