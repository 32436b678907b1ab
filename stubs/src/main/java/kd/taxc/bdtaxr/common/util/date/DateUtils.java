// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM", "yyyy/MM/dd", "yyyyMMdd", "yyyy"};

    private DateUtils() {
    }

    private static Calendar cal(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = cal(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The last day of the month, at midnight (dates here are days). */
    public static Date getLastDateOfMonth(Date date) {
        Calendar c = cal(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    public static Date getFirstDateOfYear(Date date) {
        Calendar c = cal(date);
        c.set(Calendar.DAY_OF_YEAR, 1);
        return c.getTime();
    }

    public static String getFirstDateOfMonthStr(Date date, String pattern) {
        return format(getFirstDateOfMonth(date), pattern);
    }

    public static String getLastDateOfMonthStr(Date date, String pattern) {
        return format(getLastDateOfMonth(date), pattern);
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static int getYearOfDate(Date date) {
        return cal(date).get(Calendar.YEAR);
    }

    public static int getMonthOfDate(Date date) {
        return cal(date).get(Calendar.MONTH) + 1;
    }

    /** Whole days from the first date to the second. */
    public static int getDayDiff(Date from, Date to) {
        return (int) ChronoUnit.DAYS.between(day(from), day(to));
    }

    private static java.time.LocalDate day(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text) {
        return stringToDateInAnyFormat(text);
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            return f.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date in " + pattern + ": " + text, e);
        }
    }

    public static Date stringToDateInAnyFormat(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String p : PATTERNS) {
            try {
                return stringToDate(text, p);
            } catch (IllegalArgumentException ignored) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + text);
    }
}
