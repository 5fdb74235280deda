/*
 * Subscription product, equal by productId only, whose slash-separated dateAdjust string sets
 * Calendar fields by position.
 */
package ru.solnonix.kiosk.data;

import java.util.Calendar;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

@Value
@EqualsAndHashCode(of = "productId")
public class Subscription {
    /**
     * Part i of the adjust string sets field i here; more than six parts run past this array.
     */
    private static final int[] sAdjustFieldsOrder = {
            Calendar.DAY_OF_WEEK, Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR, Calendar.HOUR, Calendar.MINUTE
    };
    @NonNull
    String productId;
    @NonNull
    String title;
    @NonNull
    String dateAdjust;
    int duration;

    public void adjustDate(@NonNull Calendar cal) {
        adjustDate(cal, dateAdjust);
    }

    public static void adjustDate(@NonNull Calendar cal, @NonNull String adjust) {
        String[] arr = adjust.split("[/]");
        for (int i = 0; i < arr.length; i++) {
            String v = arr[i];
            // "-" leaves that field alone: "-/1/0" sets day of month to 1 and month to 0, which
            // Calendar counts as January.
            if (!v.equals("-")) {
                cal.set(sAdjustFieldsOrder[i], Integer.parseInt(v));
            }
        }
    }
}
