/*
 * Converts between epoch milliseconds, Date, Calendar and formatted strings using SimpleDateFormat
 * patterns, some of which are kept as constants. It also builds month labels and lists for the
 * calendar UI from string resources. Each conversion makes a new formatter in the default time
 * zone and locale; Local2UTC is the exception and formats in UTC before parsing back. Helpers
 * chain: longToString goes through longToDate, which formats and then parses with stringToDate,
 * and Local2UTC uses both. The rest read the current clock or zero-pad year, month and day into
 * compact strings.
 */
package com.xm.halo.utils;

import android.content.Context;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.xm.halo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class DateUtlis {

    public final static String FORMAT_24_HOUR = "yyyy-MM-dd HH:mm:ss";
    /**
     * hh is the 1-12 hour and a is the AM/PM marker, whose text depends on the default locale.
     */
    public final static String FORMAT_12_HOUR = "yyyy-MM-dd hh:mm:ss a";
    public final static String MM_SS_FORMAT = "mm:ss";
    public final static String FORMAT_LOGFILE_24_HOUR = "yyyy-MM-dd-HH-mm-ss";
    public final static String FORMAT_YMD = "yyyyMMdd";

    /**
     * Date转String
     *
     * @param date
     * @return
     */
    public static String dateToString(Date date, String param) {
        // A fresh formatter per call means no SimpleDateFormat instance is shared between threads;
        // a null date throws.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(param);
        return simpleDateFormat.format(date);
    }

    /**
     * Long转String
     *
     * @param currentTime
     * @return
     * @throws ParseException
     */
    public static String longToString(long currentTime, String param) throws ParseException {
        // longToDate first cuts the time down to the fields in param, then the same pattern
        // formats the cut-down Date; ParseException comes from that inner parse.
        return dateToString(longToDate(currentTime, param), param);
    }

    /**
     * Long转String
     *
     * @param currentTime
     * @return
     */
    public static String LongToString(long currentTime, String param) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(param);
        Date date = new Date(currentTime);
        String format = simpleDateFormat.format(date);
        return format;
    }

    /**
     * 获取时区
     *
     * @return
     */
    public static String getTimeZone() {
        // getOffset includes daylight saving at the current instant. Integer division drops
        // minutes, so +5:30 gives GMT5, UTC-5 gives GMT-5 and UTC gives GMT0.
        return "GMT" + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 3600;
    }

    /**
     * String转Date
     *
     * @param stringDate
     * @param s
     * @return
     * @throws ParseException
     */
    public static Date stringToDate(String stringDate, String s) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(s);
        // parse reads from the start of the text and may ignore trailing characters; it throws
        // ParseException when no date can be read from the start.
        return simpleDateFormat.parse(stringDate);
    }

    /**
     * Long转Date
     *
     * @param currentTime
     * @param s
     * @return
     * @throws ParseException
     */
    public static Date longToDate(long currentTime, String s) throws ParseException {
        // Formatting and then parsing with the same pattern drops every field the pattern lacks:
        // with yyyy-MM-dd, a time of 15:42 comes back as midnight of that day in the default zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(s);
        String dateString = simpleDateFormat.format(new Date(currentTime));
        Date date = stringToDate(dateString, s);
        return date;
    }

    /**
     * Date转Long
     *
     * @param date
     * @return
     */
    public static long dateToLong(Date date) {
        return date.getTime();
    }

    /**
     * Builds the date by hand from a calendar in the default zone: four-digit year, then month and
     * day, each padded to two digits.
     */
    public static String getCurrentTimeYMD() {
        String year;
        String month;
        String day;
        long currentTimeMillis1 = System.currentTimeMillis();
        Date date = new Date(currentTimeMillis1);
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTime(date);
        StringBuilder currentTime = new StringBuilder();
        year = String.valueOf(gregorianCalendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, hence the +1.
        int m = gregorianCalendar.get(Calendar.MONTH) + 1;
        int d = gregorianCalendar.get(Calendar.DAY_OF_MONTH);

        currentTime.append(year);

        if (m > 9) {
            month = String.valueOf(m);
            currentTime.append(month);
        } else {
            month = String.valueOf(m);
            // 0 + month is int-plus-String concatenation, so month 3 appends the text "03", not a
            // number.
            currentTime.append(0 + month);
        }
        if (d > 9) {
            day = String.valueOf(d);
            currentTime.append(day);
        } else {
            day = String.valueOf(d);
            currentTime.append(0 + day);
        }
        return currentTime.toString();
    }

    /**
     * String转Calendar
     *
     * @param dateStr
     * @param s
     * @return
     * @throws Exception
     */
    public static Calendar stringToCalendar(String dateStr, String s) throws Exception {
        // Both the parse and the returned Calendar use the default time zone and locale;
        // unparseable text throws ParseException.
        SimpleDateFormat df = new SimpleDateFormat(s);
        Date timeData = df.parse(dateStr);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timeData);
        return calendar;
    }

    public static String formatTimeString(long currentTime, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        Date date = new Date(currentTime);
        String time = simpleDateFormat.format(date);
        return time;
    }

    public static Date getCurrentDate() {
        return new Date(System.currentTimeMillis());
    }

    /**
     * 获取当前日期
     */
    public static String getDateString() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String time = simpleDateFormat.format(date);
        return time;
    }

    /**
     * 获取当前日期
     */
    public static String getCurrentDateString() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String time = simpleDateFormat.format(date);
        return time;
    }

    /**
     * Expects at least six characters in HHmmss form: "093015" becomes "09:30:15". Shorter input
     * throws StringIndexOutOfBoundsException, and any extra characters are ignored.
     */
    public static String StringDateToString(String dateStart) {
        String strTime = dateStart.substring(0, 2) + ":" + dateStart.substring(2, 4) + ":" + dateStart.substring(4, 6);
        return strTime;
    }

    /**
     * Appends the year, then month and day padded to two digits exactly as CalendarDay returns
     * them, with no +1 added. Month 4 and day 9 give the year followed by "0409".
     */
    public static String searchDateToString(CalendarDay calendarDay) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(calendarDay.getYear());
        int month = calendarDay.getMonth();
        int day = calendarDay.getDay();
        if (month < 10) {
            stringBuilder.append(0);
            stringBuilder.append(month);
        } else {
            stringBuilder.append(month);
        }
        if (day < 10) {
            stringBuilder.append(0);
            stringBuilder.append(day);
        } else {
            stringBuilder.append(day);
        }
        return stringBuilder.toString();
    }

    /**
     * longToDate cuts the time to format, the UTC formatter prints that instant's UTC fields, and
     * stringToDate reads them back as local time. On a UTC+8 device with yyyy-MM-dd HH:mm:ss,
     * 10:00 local becomes a Date that reads 02:00 locally.
     */
    public static Date Local2UTC(long currentLongTime, String format) throws ParseException {
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat(format);
        simpleDateFormat1.setTimeZone(TimeZone.getTimeZone("utc"));
        String time = simpleDateFormat1.format(longToDate(currentLongTime, format));
        return stringToDate(time, format);
    }

    /**
     * Twelve entries, with index 0 holding month_m_1, so a zero-based month number indexes the
     * list directly.
     */
    public static List<String> getMonthItems(Context context) {
        ArrayList<String> list = new ArrayList<>();
        list.add(context.getString(R.string.month_m_1));
        list.add(context.getString(R.string.month_m_2));
        list.add(context.getString(R.string.month_m_3));
        list.add(context.getString(R.string.month_m_4));
        list.add(context.getString(R.string.month_m_5));
        list.add(context.getString(R.string.month_m_6));
        list.add(context.getString(R.string.month_m_7));
        list.add(context.getString(R.string.month_m_8));
        list.add(context.getString(R.string.month_m_9));
        list.add(context.getString(R.string.month_m_10));
        list.add(context.getString(R.string.month_m_11));
        list.add(context.getString(R.string.month_m_12));
        return list;
    }

    /**
     * month is 1-based: 1 to 12 give the matching month string followed directly by year with no
     * separator. 0 or any other value gives an empty string.
     */
    public static String getCurrentMonth(Context context, int month, int year) {
        String lastYear;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        switch (month) {
            case 0:
                lastYear = "";
                break;
            case 1:
                lastYear = context.getString(R.string.month_1) + year;
                break;
            case 2:
                lastYear = context.getString(R.string.month_2) + year;
                break;
            case 3:
                lastYear = context.getString(R.string.month_3) + year;
                break;
            case 4:
                lastYear = context.getString(R.string.month_4) + year;
                break;
            case 5:
                lastYear = context.getString(R.string.month_5) + year;
                break;
            case 6:
                lastYear = context.getString(R.string.month_6) + year;
                break;
            case 7:
                lastYear = context.getString(R.string.month_7) + year;
                break;
            case 8:
                lastYear = context.getString(R.string.month_8) + year;
                break;
            case 9:
                lastYear = context.getString(R.string.month_9) + year;
                break;
            case 10:
                lastYear = context.getString(R.string.month_10) + year;
                break;
            case 11:
                lastYear = context.getString(R.string.month_11) + year;
                break;
            case 12:
                lastYear = context.getString(R.string.month_12) + year;
                break;
            default:
                lastYear = "";
                break;
        }
        return lastYear;
    }

    /**
     * month is 1-based. Setting the day to 1 and then rolling DATE by -1 wraps within the month
     * instead of moving back a month, so the result is that month's last day: 29 for February of a
     * leap year, 30 for April.
     */
    public static int getMonthLastDay(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, 1);
        calendar.roll(Calendar.DATE, -1);
        int maxDate = calendar.get(Calendar.DATE);
        return maxDate;
    }
}
