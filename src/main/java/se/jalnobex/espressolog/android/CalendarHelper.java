package se.jalnobex.espressolog.android;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static date helpers. The application date is the day the user views in History and Statistics;
 * it is kept in the preferences and is today until the user picks another day. Day and week ranges
 * come as "yyyy-MM-dd HH:mm:ss" strings, the form of the log_date column, so that they compare
 * with it as text. Weeks start on Monday and are numbered as ISO weeks.
 *
 * The "seconds" methods take a span in milliseconds, the unit that every caller passes (a
 * difference of two millisecond clocks or brew_extraction_time, which is held in milliseconds).
 */
public class CalendarHelper {
    private static final String TAG = "CalendarHelper";

    private static final String PREF_APPLICATION_DATE = "pref_application_date";
    private static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /** Index 0 is Monday and 6 is Sunday, the order of the week ranges. */
    public static final String[] WEEKDAY_NAMES = {
            "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };

    /**
     * The saved application date, or now when none is saved.
     */
    public static Date getApplicationDate(Context context) {
        long time = new PreferenceHelper(context).getLong(PREF_APPLICATION_DATE, 0L);
        return time > 0 ? new Date(time) : new Date();
    }

    public static DateTime getApplicationDateTime(Context context) {
        return new DateTime(getApplicationDate(context));
    }

    public static void setApplicationDate(Context context, Date date) {
        Log.v(TAG, "setApplicationDate() " + date);
        new PreferenceHelper(context).putLong(PREF_APPLICATION_DATE, date.getTime());
    }

    public static Date dateFromJavaTimestamp(long timestamp) {
        return new Date(timestamp);
    }

    /**
     * Parses in the default time zone; null when the text does not match the format, e.g. "-".
     */
    public static Date dateFromString(String dateString, String format) {
        try {
            return new SimpleDateFormat(format).parse(dateString);
        } catch (ParseException e) {
            Log.w(TAG, "dateFromString() cannot parse " + dateString + " as " + format);
            return null;
        }
    }

    public static DateTime dateTimeFromString(String dateString, String format) {
        Date date = dateFromString(dateString, format);
        return date != null ? new DateTime(date) : null;
    }

    public static String getDateWithFormat(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    public static String dateStringWithFormatFromJavaTimestamp(String format, long timestamp) {
        return getDateWithFormat(new Date(timestamp), format);
    }

    /** The date as "yyyy-MM-dd". */
    public static String getShortDate(Date date) {
        return getDateWithFormat(date, "yyyy-MM-dd");
    }

    /** Toolbar title for a day, e.g. "Monday, Mar 4". */
    public static String getDateStringForToolbar(Date date) {
        return getDateWithFormat(date, "EEEE, MMM d");
    }

    /** A range bound such as "2024-03-04 00:00:00" as "Mar 4". */
    public static String getFormattedDate(String dateString) {
        Date date = dateFromString(dateString, LOG_DATE_FORMAT);
        return date != null ? getDateWithFormat(date, "MMM d") : dateString;
    }

    /**
     * Millis of the "yyyy-MM-dd" day at the given time of day (default time zone).
     */
    public static long getTimestampFromDateString(String dateString, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateFromString(dateString, "yyyy-MM-dd"));
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Epoch millis of a date string read as UTC, the zone of Drive's "...'Z'" times.
     */
    public static long getTimestampFromDateString(String dateString, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return simpleDateFormat.parse(dateString).getTime();
        } catch (ParseException e) {
            Log.w(TAG, "getTimestampFromDateString() cannot parse " + dateString);
            return 0;
        }
    }

    /**
     * Millis of the day the given number of days after the date, at the given time of day.
     */
    public static long getTimestampStringFromDate(Date date, int days, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static int getYearOfDate(Date date) {
        return new LocalDate(date).getYear();
    }

    /** ISO week number (weeks start on Monday). */
    public static int getWeekOfYear(Date date) {
        return new LocalDate(date).getWeekOfWeekyear();
    }

    /** True when both dates fall on the same calendar day; false when either is null. */
    public static boolean isDateInReferenceDay(Date date, Date referenceDate) {
        if (date == null || referenceDate == null) {
            return false;
        }
        return new LocalDate(date).equals(new LocalDate(referenceDate));
    }

    /** First and last second of the day, as log_date strings. */
    public static Pair<String, String> getDayRangeString(Date date) {
        String day = getShortDate(date);
        return new Pair<>(day + " 00:00:00", day + " 23:59:59");
    }

    /**
     * First and last second of the week, as log_date strings. firstDayOfWeek is a Calendar day
     * (Calendar.MONDAY is 2); weeks are counted as ISO weeks, whose first week holds at least four
     * days of the year.
     */
    public static Pair<String, String> getWeekRange(int year, int week, int firstDayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setFirstDayOfWeek(firstDayOfWeek);
        calendar.setMinimalDaysInFirstWeek(4);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.WEEK_OF_YEAR, week);
        calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
        String first = getShortDate(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        String last = getShortDate(calendar.getTime());
        return new Pair<>(first + " 00:00:00", last + " 23:59:59");
    }

    /** First and last second of the month (1 to 12), as log_date strings. */
    public static Pair<String, String> getMonthRange(int year, int month) {
        LocalDate first = new LocalDate(year, month, 1);
        LocalDate last = first.dayOfMonth().withMaximumValue();
        return new Pair<>(first.toString("yyyy-MM-dd") + " 00:00:00", last.toString("yyyy-MM-dd") + " 23:59:59");
    }

    /** ISO week numbers of the days of the month (1 to 12), in order, e.g. ["52", "1", ..., "5"]. */
    public static ArrayList<String> getWeeksOfMonth(int year, int month) {
        ArrayList<String> weeks = new ArrayList<>();
        LocalDate day = new LocalDate(year, month, 1);
        while (day.getMonthOfYear() == month) {
            String week = String.valueOf(day.getWeekOfWeekyear());
            if (!weeks.contains(week)) {
                weeks.add(week);
            }
            day = day.plusDays(1);
        }
        return weeks;
    }

    /**
     * "Time ago" text of then as seen at now, e.g. "3 days ago"; null when then is not set (0 or
     * below).
     */
    public static String getTimeAgo(long now, long then) {
        if (then <= 0) {
            return null;
        }
        return secondsToHRF(now - then);
    }

    /** A past span in words, e.g. "5 minutes ago", "2 days ago", "3 months ago". */
    public static String secondsToHRF(long millis) {
        if (millis < MINUTE) {
            return "just now";
        } else if (millis < HOUR) {
            return plural(millis / MINUTE, "minute") + " ago";
        } else if (millis < DAY) {
            return plural(millis / HOUR, "hour") + " ago";
        } else if (millis < 30 * DAY) {
            return plural(millis / DAY, "day") + " ago";
        } else if (millis < 365 * DAY) {
            return plural(millis / (30 * DAY), "month") + " ago";
        }
        return plural(millis / (365 * DAY), "year") + " ago";
    }

    /** Brew duration as minutes and seconds, e.g. 205000 ms as "03:25". */
    public static String secondsToBrewDuration(long millis) {
        return StringHelper.secondsToShortTimeString((int) Math.round(millis / 1000.0));
    }

    /** Age of the beans in whole days, e.g. "12 days". */
    public static String secondsToCoffeeAge(long millis) {
        return plural(millis / DAY, "day");
    }

    /** Age of the beans in whole days, short: "12" + separator + "d", e.g. "12 d" or "12d". */
    public static String secondsToShortCoffeeAge(long millis, String separator) {
        return (millis / DAY) + separator + "d";
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }
}
