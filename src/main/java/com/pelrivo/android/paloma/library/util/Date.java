/*
 * Static date and time helpers with no shared state: timestamp formatters, playlist labels,
 * comparisons of a Calendar with today or now, and small clock helpers. Each formatter builds its
 * own Calendar and SimpleDateFormat per call, so no formatter instance is shared between threads.
 * getFormatedTimeFromTimeStamp and isToday rely on compareDateWithToday, and the one-argument
 * getFormatedTimeForPlayList delegates to the two-argument form.
 */
package com.pelrivo.android.paloma.library.util;

import android.text.format.DateUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import k.a.a.b.b;
import k.c.a.n;

/**
 * Formats Unix timestamps given in seconds as German strings. Each formatter adds the default zone
 * offset to the millis and formats them in UTC, which gives the local time, and returns "" on any
 * exception.
 */
public class Date {
    private static final String LOG_TAG = "Date";

    /**
     * returns "Heute", "Morgen" or "Übermorgen" for the next days, otherwise the time like "14:30"
     *
     * @param timeStamp as String
     * @return string representation of the time stamp
     */
    public static String getFormatedTimeFromTimeStamp(String timeStamp) {
        // Long.valueOf parses seconds; a null or non-numeric string throws NumberFormatException,
        // so the method returns "".
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(Long.valueOf(timeStamp) * 1000L);
            // The offset is taken at the instant itself, so daylight saving applies; e.g. with an
            // offset of +1 h, 3,600,000 ms are added and a 13:30 UTC instant prints as 14:30.
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm",Locale.GERMAN);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date currentTime = calendar.getTime();
            // The calendar is UTC with shifted millis, so its date fields are the local date. Diff
            // 0, 1 and 2 give the labels; past days and days three or more ahead fall to "HH:mm".
            final int daysDiff = compareDateWithToday(calendar);
            switch (daysDiff) {
                case 0: // heute
                    return "Heute";
                case 1: // morgen
                    return "Morgen";
                case 2: // übermorgen
                    return "Übermorgen";
                default:
                    return formatter.format(currentTime);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "an error :", e);
        }
        return "";
    }

    /**
     * returns a string representation of a time stamp like "03. Februar 2012"
     *
     * @param timeStamp as Long
     * @return string representation of the time stamp
     */
    public static String getFormatedDateFromTimeStamp_dd_MMMM_yyyy(Long timeStamp) {
        try {
            // The calendar's own zone does not matter here, since only getTime() is formatted, in
            // UTC.
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            // A null timeStamp fails on unboxing with a NullPointerException, caught below to
            // return "".
            calendar.setTimeInMillis(timeStamp * 1000L);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat formatter = new SimpleDateFormat("dd. MMMM yyyy", Locale.GERMAN);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date currentTime = calendar.getTime();
            return formatter.format(currentTime);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getFormatedDateForTrafficFromTimeStamp :", e);
        }
        return "";
    }

    /**
     * returns a string representation of a time stamp like "03.02.2012 14:30 Uhr"
     *
     * @param timeStamp as Long
     * @return string representation of the time stamp
     */
    public static String getFormatedDateForTrafficFromTimeStamp(Long timeStamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(timeStamp * 1000L);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.GERMAN);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                java.util.Date currentTime = calendar.getTime();
                return formatter.format(currentTime)+" Uhr";

        } catch (Exception e) {
            Log.e(LOG_TAG, "getFormatedDateForTrafficFromTimeStamp :", e);
        }
        return "";
    }

    /**
     * returns a string representation of a time stamp like "03. Februar 2012 14:30"
     *
     * @param timeStamp as Long
     * @return string representation of the time stamp
     */
    public static String getFormatedDateForBreakingNewsFromTimeStamp(Long timeStamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(timeStamp * 1000L);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat formatter = new SimpleDateFormat("dd. MMMM yyyy HH:mm", Locale.GERMAN);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date currentTime = calendar.getTime();
            return formatter.format(currentTime);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getFormatedDateForTrafficFromTimeStamp :", e);
        }
        return "";
    }

    public static String getFormattedDateFromTimeStamp(Long timeStamp, String format) {

        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(timeStamp * 1000L);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            // The caller's pattern is used with German names; an invalid pattern throws
            // IllegalArgumentException, caught below.
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.GERMAN);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date currentTime = calendar.getTime();
            return formatter.format(currentTime);
        } catch (Exception e) {
            Log.e(LOG_TAG, "an error :", e);
        }

        return "";
    }

    public static String getFormatedTimeForPlayList(String timeStamp) {
        // Integer.MAX_VALUE always reaches the default case, so this overload returns timeStamp
        // unchanged.
        return getFormatedTimeForPlayList(timeStamp, Integer.MAX_VALUE);
    }

    public static String getFormatedTimeForPlayList(String timeStamp, int position) {

        // Position 0 gives "Gleich", 1 gives "Jetzt"; every other position returns timeStamp as
        // passed.
        switch (position) {
            case 0:
                return "Gleich";
            case 1:
                try {
                    return "Jetzt";
                } catch (Exception e) {
                    Log.e(LOG_TAG, "an error :", e);
                    return "";
                }
            default:
                return timeStamp;
        }
    }

    public static String getFormattedTimeForPlaylistDaySwitcher(n date) {
        // Both branches use the same pattern; only the locale passed to q differs, chosen by b.a
        // over the default and German language codes.
        if (b.a(Locale.getDefault().getLanguage(), Locale.GERMAN.getLanguage())) {
            return date.q("dd. MMMM yyyy", Locale.GERMAN);
        } else {
            return date.q("dd. MMMM yyyy", Locale.ENGLISH);
        }
    }

    public static String getFormattedDayForPlaylistDaySwitcher(n date) {
        if (date.equals(n.m())) {
            return "Heute";
        } else if (date.equals(n.m().l(1))) {
            return "Gestern";
        } else {
            return date.q("EEEE", Locale.GERMAN);
        }
    }

    /**
     * returns the difference in days between the calendar date and today
     *
     * @return positive if the argument lies after today,
     * 0 if it is the same day,
     * negative if it lies before today
     */
    public static int compareDateWithToday(Calendar calendar) {
        // Compares calendar dates across years, e.g. 1 January against today 31 December gives 1.
        Calendar today = Calendar.getInstance();
        // day keeps today's time of day and zone, with only the date replaced, so the difference
        // is whole days except across a daylight saving change; rounding absorbs that, e.g. 23 h
        // gives 0.958 and rounds to 1.
        Calendar day = (Calendar) today.clone();
        day.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return (int) Math.round((day.getTimeInMillis() - today.getTimeInMillis()) / (double) DateUtils.DAY_IN_MILLIS);
    }

    private static int compareTimeWithNow(Calendar calendar) {
        Calendar now = Calendar.getInstance();
        // HOUR is the 12-hour field. The result mixes units: the hour difference when it is at
        // least 1, otherwise the minute difference, e.g. 3:50 against 3:20 gives 30.
        int hoursDifference = calendar.get(Calendar.HOUR) - now.get(Calendar.HOUR);
        if (hoursDifference < 1) {
            return calendar.get(Calendar.MINUTE) - now.get(Calendar.MINUTE);
        } else return hoursDifference;
    }

    public static String getNowWithFormat(String format) {

        Calendar now = Calendar.getInstance();
        // Unlike the formatters, this uses the default locale and zone, and an invalid pattern
        // throws to the caller.
        SimpleDateFormat formater = new SimpleDateFormat(format, Locale.getDefault());
        return formater.format(now.getTime());
    }

    public static boolean isNight() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // True from 23:00 through 04:59, false from 05:00 through 22:59.
        return (hour < 5 || hour > 22);
    }

    public static String getTime(int seconds) {
        int hours = 0;
        int minutes = 0;

        // Runs seconds / 60 times, rolling minutes into hours after 59; e.g. 3720 s runs 62 times
        // and gives 01:02. Leftover seconds are dropped (119 s gives 00:01), and negative input
        // gives 00:00.
        for (int i = 0; i < seconds / 60; i++) {
            if (minutes < 59)
                minutes++;
            else {
                hours++;
                minutes = 0;
            }
        }

        try {
            String hourString = "";
            String minuteString = "";
            String timeString = "";
            // Pads to two digits; 100 hours or more prints three or more digits.
            if (hours < 10)
                hourString = "0" + hours;
            else
                hourString = "" + hours;
            timeString = hourString + ":";
            if (minutes < 10)
                minuteString = "0" + minutes;
            else
                minuteString = "" + minutes;
            timeString += minuteString;
            return timeString;
        } catch (Exception e) {
            Log.e(LOG_TAG, "getTime :", e);
        }

        return "";
    }

    public static boolean isToday(Calendar calendar) {
        return compareDateWithToday(calendar) == 0 ? true : false;
    }

    public static boolean isSameDay(Calendar day1, Calendar day2) {
        if (day1 == null || day2 == null) {
            return false;
        }
        // A null on either side gives false; each calendar's fields are read in its own zone.
        return (day1.get(Calendar.ERA) == day2.get(Calendar.ERA) &&
                day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) &&
                day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR));
    }

}
