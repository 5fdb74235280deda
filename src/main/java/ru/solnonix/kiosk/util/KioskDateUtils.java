/*
 * Helpers for dates packed as yyyyMMdd ints: parts are taken out by division and remainder and
 * packed back with date(), and the day is carried over unchanged, whatever the month.
 */
package ru.solnonix.kiosk.util;

import java.util.Calendar;

/**
 * Даты в виде целых чисел yyyyMMdd.
 */
public class KioskDateUtils {
    public static int year(int date) {
        return date / 10000;
    }

    /**
     * @return месяц 1..12
     */
    public static int month(int date) {
        return date / 100 % 100;
    }

    public static int day(int date) {
        return date % 100;
    }

    private static int date(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    public static int roundToYear(int date) {
        return date(year(date), 1, 1);
    }

    public static int roundToMonth(int date) {
        return date(year(date), month(date), 1);
    }

    public static int setMonth(int date, int month) {
        return date(year(date), month, day(date));
    }

    public static int addYears(int date, int years) {
        return date(year(date) + years, month(date), day(date));
    }

    public static int addMonths(int date, int months) {
        // Months are counted from year zero so carries work: 20231115 plus 3 gives m =
        // 2023*12+10+3 = 24289, which is year 2024, month 2, day 15.
        int m = year(date) * 12 + month(date) - 1 + months;
        return date(m / 12, m % 12 + 1, day(date));
    }

    public static int fromCalendar(Calendar cal) {
        // Calendar months are 0-based, hence the +1.
        return date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    public static int fromMillis(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return fromCalendar(cal);
    }
}
