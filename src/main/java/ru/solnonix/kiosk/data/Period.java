/*
 * Immutable pair of integer dates that travels between Android components as a Parcelable and
 * round-trips through text in the "start-end" form that toString writes and parse reads.
 * writeToParcel writes start then end, and the private Parcel constructor reads them back in that
 * same order, so the two must change together.
 */
package ru.solnonix.kiosk.data;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor
public class Period implements Parcelable {

    public static final Parcelable.Creator<Period> CREATOR = new Creator<Period>() {
        @SuppressWarnings("NullableProblems")
        public Period createFromParcel(@NonNull Parcel in) {
            return new Period(in);
        }

        public Period[] newArray(int size) {
            return new Period[size];
        }
    };
    int dateStart;
    int dateEnd;
    private Period() {
        this(0, 0);
    }

    @Override
    public String toString() {
        return dateStart + "-" + dateEnd;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(@NonNull Parcel dest, int i) {
        dest.writeInt(dateStart);
        dest.writeInt(dateEnd);
    }
    /**
     * A start of 0 marks the old-items period, which is also what the private no-argument
     * constructor produces.
     */
    public boolean isOldItemsPeriod() {
        return dateStart == 0;
    }

    private Period(@NonNull Parcel in) {
        dateStart = in.readInt();
        dateEnd = in.readInt();
    }

    public static Period parse(String arg) {
        if (arg == null) {
            return null;
        }
        // The limit of 2 keeps a negative end's sign: "5--3" gives start 5 and end -3. Text with
        // no dash yields one part, so reading split[1] throws.
        final String[] split = arg.split("-", 2);
        final int start = Integer.parseInt(split[0]);
        final int end = Integer.parseInt(split[1]);
        return new Period(start, end);
    }
}
