/*
 * Date and time conversion helpers built on SimpleDateFormat and Calendar, plus lookups of
 * localized month labels from string resources. Each method creates a new SimpleDateFormat on
 * every call, using the default locale and time zone, so no formatter state is shared between
 * calls or threads. The path from milliseconds to a Date runs through format and then parse, which
 * keeps only the fields the pattern shows. Patterns come either from the constants at the top or
 * from the caller. Parse failures are thrown back to the caller.
 */
package com.xm.adorcam.utils;

import android.content.Context;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.xm.adorcam.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class DateUtlis {
    /*** 时间格式*/
    public static final String FORMAT_24_HOUR = "yyyy-MM-dd HH:mm:ss";
    /**
     * hh is the 01–12 hour, and a adds an AM/PM marker whose text depends on the default locale.
     */
    public static final String FORMAT_12_HOUR = "yyyy-MM-dd hh:mm:ss a";
    /**
     * Eight digits, the same layout getCurrentTimeYMD builds by hand.
     */
    public static final String FORMAT_YMD = "yyyyMMdd";
    /**
     * Holds minutes and seconds only, so a Date parsed with it loses the day and hour.
     */
    public static final String MM_SS_FORMAT = "mm:ss";
    public static final String FORMAT_LOGFILE_24_HOUR = "yyyy-MM-dd-HH-mm-ss";

    /**
     * 将时间转换为字符串
     */
    public static String dateToString(Date data, String formatType) {
        return new SimpleDateFormat(formatType).format(data);
    }

    /**
     * 将时间戳转换为时间
     */
    public static String longToString(long currentTime, String formatType)
            throws ParseException {
        // Formats, parses and formats again, so the text matches LongToString for the same
        // pattern. Unlike LongToString, this path declares ParseException.
        Date date = longToDate(currentTime, formatType); // long类型转成Date类型
        return dateToString(date, formatType); // date类型转成String
    }

    public static String LongToString(long currentTime, String formatType) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatType);
        Date data = new Date(currentTime);
        return simpleDateFormat.format(data);
    }


    /**
     * Uses the offset at the current instant, so daylight saving is included. Integer division
     * drops minutes and no plus sign is added: +5h30m (19800000 ms) gives "GMT5", -5h gives
     * "GMT-5" and zero gives "GMT0".
     */
    public static String getTimeZone() {
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        return "GMT" + offset / 3600000;
    }


    /**
     * 将字符串转为时间
     */
    public static Date stringToDate(String dataString, String formatType)
            throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(formatType);
        return sdf.parse(dataString);
    }

    /**
     * 将时间戳转为时间
     */
    public static Date longToDate(long currentTime, String formatType)
            throws ParseException {
        // The round trip truncates the instant to what the pattern shows. With FORMAT_YMD the
        // result is local midnight of that day; with FORMAT_24_HOUR the milliseconds are dropped.
        Date dateOld = new Date(currentTime); // 根据long类型的毫秒数生命一个date类型的时间
        String sDateTime = dateToString(dateOld, formatType); // 把date类型的时间转换为string
        return stringToDate(sDateTime, formatType); // 把String类型转换为Date类型
    }

    /**
     * 将时间转换为时间戳
     */
    public static long dateToLong(Date date) {
        return date.getTime();
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. Month and day are zero-padded, so a four-digit
     * year yields eight characters matching FORMAT_YMD.
     */
    public static String getCurrentTimeYMD() {
        Date date = new Date(System.currentTimeMillis());
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        StringBuilder buffer = new StringBuilder();
        int year = calendar.get(Calendar.YEAR);
        buffer.append(year);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (month + 1 > 9) {
            buffer.append(month + 1);
        } else {
            buffer.append(0).append(month + 1);
        }
        if (day > 9) {
            buffer.append(day);
        } else {
            buffer.append(0).append(day);
        }
        return buffer.toString();
    }

    public static Calendar stringToCalendar(String str, String formatType)
            throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat(formatType);
        Date date = sdf.parse(str);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /**
     * Same result as LongToString.
     */
    public static String formatTimeString(long time, String formatType) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatType);
        return sdf.format(new Date(time));
    }

    public static Date getCurrentDate() {
        return new Date(System.currentTimeMillis());
    }

    public static String getDateString() {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * Uses only digits, hyphens and one underscore, with no spaces or colons.
     */
    public static String getCurrentDateString() {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd_HH-mm-ss");
        return format.format(date);
    }

    /**
     * Expects at least six characters and splits them into pairs, so "123456" becomes "12:34:56".
     * Characters after the sixth are ignored, and a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    public static String StringDateToString(String strDate) {
        StringBuffer sb = new StringBuffer();
        sb.append(strDate.substring(0, 2));
        sb.append(":");
        sb.append(strDate.substring(2, 4));
        sb.append(":");
        sb.append(strDate.substring(4, 6));
        return sb.toString();
    }

    /**
     * A null day gives "-". Otherwise the month is appended as CalendarDay reports it, without
     * getCurrentTimeYMD's +1, and month and day are padded to two digits.
     */
    public static String searchDateToString(CalendarDay date) {
        if (date == null)
            return "-";
        StringBuilder buffer = new StringBuilder();
        int year = date.getYear();
        int month = date.getMonth();
        int day = date.getDay();
        buffer.append(year);

        if (month < 10) {
            buffer.append(0).append(month);
        } else {
            buffer.append(month);
        }
        if (day < 10) {
            buffer.append(0).append(day);
        } else {
            buffer.append(day);
        }
        return buffer.toString();
    }

    /**
     * Returns a Date whose local rendering shows the UTC wall-clock time. The value is truncated
     * by longToDate, formatted in UTC and parsed back in the default zone. In a UTC+8 zone, for
     * example, the returned instant is eight hours earlier than the input.
     */
    public static Date Local2UTC(long locCurrentTime, String formatType)
            throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(formatType);
        // Whether or not the lower-case id is recognised, the zone has zero offset, because
        // unknown ids fall back to GMT.
        sdf.setTimeZone(TimeZone.getTimeZone("utc"));
        long utcPoit = longToDate(locCurrentTime, formatType).getTime();
        String u = sdf.format(utcPoit);
        return stringToDate(u, formatType);
    }

    /**
     * Twelve labels in calendar order, so index 0 holds month_m_1.
     */
    public static List<String> getMonthItems(Context context) {
        List<String> items = new ArrayList<>();
        items.add(context.getString(R.string.month_m_1));
        items.add(context.getString(R.string.month_m_2));
        items.add(context.getString(R.string.month_m_3));
        items.add(context.getString(R.string.month_m_4));
        items.add(context.getString(R.string.month_m_5));
        items.add(context.getString(R.string.month_m_6));
        items.add(context.getString(R.string.month_m_7));
        items.add(context.getString(R.string.month_m_8));
        items.add(context.getString(R.string.month_m_9));
        items.add(context.getString(R.string.month_m_10));
        items.add(context.getString(R.string.month_m_11));
        items.add(context.getString(R.string.month_m_12));
        return items;
    }

    /**
     * monthOfYear is 1-based, and the label is joined to the day with no separator. For example,
     * (3, 7) gives the month_3 text followed by "7", and a month outside 1–12 gives an empty
     * string.
     */
    public static String getCurrentMonth(Context context, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        switch (monthOfYear) {
            case 1:
                return context.getString(R.string.month_1) + dayOfMonth;
            case 2:
                return context.getString(R.string.month_2) + dayOfMonth;
            case 3:
                return context.getString(R.string.month_3) + dayOfMonth;
            case 4:
                return context.getString(R.string.month_4) + dayOfMonth;
            case 5:
                return context.getString(R.string.month_5) + dayOfMonth;
            case 6:
                return context.getString(R.string.month_6) + dayOfMonth;
            case 7:
                return context.getString(R.string.month_7) + dayOfMonth;
            case 8:
                return context.getString(R.string.month_8) + dayOfMonth;
            case 9:
                return context.getString(R.string.month_9) + dayOfMonth;
            case 10:
                return context.getString(R.string.month_10) + dayOfMonth;
            case 11:
                return context.getString(R.string.month_11) + dayOfMonth;
            case 12:
                return context.getString(R.string.month_12) + dayOfMonth;
        }
        return "";
    }

    /**
     * Takes a 1-based month. Calendar.set only records fields, so setting day 1 before roll
     * recomputes the date keeps a current day such as the 31st from spilling into the next month.
     * For example, February of a leap year gives 29.
     */
    public static int getMonthLastDay(int year, int month) {
        Calendar cal = Calendar.getInstance();// 获取当前日期
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);// 设置为该月第一天
        cal.roll(Calendar.DATE, -1);// 在本月内回滚一天，即得到该月最后一天
        return cal.get(Calendar.DATE);
    }
}
