/*
 * Immutable snapshot of total and done counts; a total of zero or less means indeterminate, never
 * done.
 */
package ru.solnonix.kiosk.data;

import lombok.Value;

@Value
public class Progress {

    private long total;
    private long done;

    public float getProgress() {
        return calcProgress(total, done);
    }

    public boolean isIndeterminate() {
        return total <= 0;
    }

    public boolean isDone() {
        return !isIndeterminate() && done >= total;
    }

    public static float calcProgress(long total, long done) {
        // A non-positive total gives 0 rather than dividing by zero; done 3 of total 4 gives 0.75.
        return total <= 0 ? 0f : (float)done / total;
    }
}
