/*
 * Reads the current local time from Calendar, saves the zone and daylight-saving offsets in static
 * fields, and turns the time into seconds since the epoch by formatting it as a string and parsing
 * it back. getZone and getDst return only what the latest getUTCTimeStr call saved, and 0 before
 * any call.
 */
package com.xm.sdk.conversion;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UTCDate {
    /**
     * Milliseconds taken from Calendar.DST_OFFSET; getDst returns it without scaling.
     */
    private static int dstOffset;
    /**
     * Milliseconds from Calendar.ZONE_OFFSET; getZone divides by 1000, so a +08:00 zone reads as
     * 28800.
     */
    private static int zoneOffset;

    public UTCDate() {
    }

    public static int getDst() {
        return dstOffset;
    }

    public static long getUTCTimeStr() {
        DateFormat format = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss");
        StringBuffer buffer = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        UTCDate.zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
        UTCDate.dstOffset = calendar.get(Calendar.DST_OFFSET);
        calendar.add(Calendar.MILLISECOND, 0);
        // MONTH is zero-based, hence the +1.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        buffer.append(year);
        buffer.append("/");
        buffer.append(month);
        buffer.append("/");
        buffer.append(day);
        buffer.append("/");
        buffer.append(hour);
        buffer.append("/");
        buffer.append(minute);
        buffer.append("/");
        buffer.append(second);
        try {
            // The parsed value is discarded; this parse only lets a malformed string raise
            // ParseException before stringToLong parses it again.
            format.parse(buffer.toString());

            // Parsing uses the default time zone, so the result is the current instant in whole
            // seconds; the milliseconds are lost, so 12:00:05.900 local gives the epoch seconds of
            // 12:00:05.
            return UTCDate.stringToLong(buffer.toString(), "yyyy/MM/dd/HH/mm/ss");
        }
        catch(ParseException e) {
            e.printStackTrace();
            return 0;
        }

    }

    public static int getZone() {
        return UTCDate.zoneOffset / 1000;
    }

    public static long dateToLong(Date date) {
        // Integer division truncates toward zero: 1500 ms becomes 1 second.
        return date.getTime() / 1000;
    }

    public static long stringToLong(String strTime, String formatType) throws ParseException {
        Date date = UTCDate.stringToDate(strTime, formatType); // String类型转成date类型
        if (date == null) {
            return 0;
        }
        else {
            return UTCDate.dateToLong(date);
        }
    }

    public static Date stringToDate(String strTime, String formatType) throws ParseException {  //strTime要转换的字符串时间，formatType转换的格式
        return new SimpleDateFormat(formatType).parse(strTime);
    }
}
