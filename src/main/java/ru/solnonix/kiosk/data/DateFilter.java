/*
 * Describes which issues to show by date: RECENT or ALL with no period, or PERIOD with a Period.
 * The public constructors enforce that pairing, and the two constants cover the period-less modes.
 * As a Parcelable it writes the mode by its name and the period as a nested parcelable.
 */
package ru.solnonix.kiosk.data;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

@ToString
@Value
@EqualsAndHashCode
public final class DateFilter implements Parcelable {
    public static final DateFilter ALL = new DateFilter(DateFilterMode.ALL);
    public static final DateFilter RECENT = new DateFilter(DateFilterMode.RECENT);

    @NonNull
    private final DateFilterMode dateFilterMode;
    /**
     * Non-null only in PERIOD mode, null for RECENT and ALL.
     */
    private final Period period;

    /**
     * Performs no checks; callers must pass a matching mode and period.
     */
    private DateFilter(@NonNull DateFilterMode dateFilterMode, Period period) {
        this.dateFilterMode = dateFilterMode;
        this.period = period;
    }

    public DateFilter(@NonNull Period period) {
        this(DateFilterMode.PERIOD, period);

        // Checked after delegation because this(...) must be the first statement of a constructor.
        if (period == null)
            throw new NullPointerException("period");
    }

    public DateFilter(@NonNull DateFilterMode mode) {
        if (mode == null)
            throw new NullPointerException("mode");
        // Rejecting PERIOD here means a PERIOD filter always carries a period.
        if (mode == DateFilterMode.PERIOD)
            throw new IllegalArgumentException("mode");

        this.dateFilterMode = mode;
        this.period = null;
    }

    public enum DateFilterMode {
        PERIOD,
        RECENT,
        ALL
    }

    //region Parcelable interface
    private DateFilter(@NonNull Parcel in) {
        // An unknown name makes valueOf throw IllegalArgumentException.
        dateFilterMode = DateFilterMode.valueOf(in.readString());
        period = in.readParcelable(Period.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(dateFilterMode.name());
        // Writes null for RECENT and ALL; readParcelable then returns null.
        dest.writeParcelable(period, 0);
    }

    public static final Parcelable.Creator<DateFilter> CREATOR = new Parcelable.Creator<DateFilter>() {
        @Override
        public DateFilter createFromParcel(@NonNull Parcel in) {
            return new DateFilter(in);
        }

        @Override
        public DateFilter[] newArray(int size) {
            return new DateFilter[size];
        }
    };
    //endregion
}
