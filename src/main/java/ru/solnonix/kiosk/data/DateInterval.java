/*
 * Half-open range of integer dates, start inclusive and end exclusive, printed and parsed as
 * "start-end".
 */
package ru.solnonix.kiosk.data;

import lombok.EqualsAndHashCode;
import lombok.Value;

@Value
@EqualsAndHashCode
public final class DateInterval {
    private final int dateStart;
    private final int dateEnd;

    @Override
    public String toString() {
        return dateStart + "-" + dateEnd;
    }

    public boolean contains(int date) {
        // Example: for 3006-3009, 3006 and 3008 match but 3009 does not.
        return dateStart <= date && dateEnd > date;
    }

    // Разбирает в формате "3006-3009"
    public static DateInterval parse(String s) {
        DateInterval interval;
        if (s == null) {
            interval = null;
        } else {
            // With no dash, arr has one element and arr[1] throws ArrayIndexOutOfBoundsException.
            String[] arr = s.split("[-]", 2);
            interval = new DateInterval(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]));
        }
        return interval;
    }
}
