package com.pf.common.utility;

import android.text.format.DateFormat;

import com.pf.common.AppContext;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Stands in for the maker's date helpers: same-day checks, day counts and local formatting. */
public final class DateUtil {
    private DateUtil() {
    }

    private static Calendar day(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static boolean isSameDay(Date a, Date b) {
        return a != null && b != null && day(a).equals(day(b));
    }

    public static boolean isToday(Date d) {
        return isSameDay(d, new Date());
    }

    /** Whole calendar days from the first date to the second (negative when the second is earlier). */
    public static long daysBetween(Date from, Date to) {
        long diff = day(to).getTimeInMillis() - day(from).getTimeInMillis();
        return Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
    }

    /** The date in the user's short date format. */
    public static String formatDate(Date d) {
        return DateFormat.getDateFormat(AppContext.get()).format(d);
    }

    /** The time in the user's 12/24-hour format. */
    public static String formatTime(Date d) {
        return DateFormat.getTimeFormat(AppContext.get()).format(d);
    }
}
