/*
 * Converts Dates and formatted strings to Unix epoch seconds. currentUnixSeconds also stores the
 * default calendar's zone and daylight-saving offsets in static fields, so getZoneOffsetSeconds
 * and getDstOffset return 0 until it has run, then report the values from its latest call.
 */
package com.xm.sdk.codec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Both offsets are in milliseconds as returned by Calendar and are written only by
     * currentUnixSeconds.
     */
    static int zoneOffset;
    static int dstOffset;

    public static int getDstOffset() {
        return dstOffset;
    }

    // Seconds since 1970-01-01 00:00:00(UTC)
    public static long toUnixSeconds(Date date) {
        return date.getTime() / 1000;
    }

    public static Date parseDate(String date, String fmt) throws ParseException {
        // Uses the default time zone and locale; a new formatter per call means none is shared
        // between threads.
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        return sdf.parse(date);
    }

    public static long currentUnixSeconds() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss");
        StringBuffer buf = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        // Stored in milliseconds; getDstOffset returns it without conversion to seconds.
        dstOffset = cal.get(Calendar.DST_OFFSET);
        cal.add(Calendar.MILLISECOND, 0);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        buf.append(year).append("/").append(month).append("/").append(day);
        buf.append("/").append(hour).append("/").append(minute).append("/").append(second);

        try {
            String s = buf.toString();
            sdf.parse(s);
            // The calendar's own instant gives the current epoch seconds.
            return toUnixSeconds(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static long parseToUnixSeconds(String date, String fmt) throws ParseException {
        Date dt = parseDate(date, fmt);
        if (dt == null) {
            return 0;
        }

        return toUnixSeconds(dt);
    }

    public static int getZoneOffsetSeconds() {
        // Converts milliseconds to seconds: a UTC+8 zone stores 28800000 and returns 28800.
        return zoneOffset / 1000;
    }
}
