/*
 * Immutable location of the displayed issue: newsstand alias, optional region id and a date
 * filter. Wither methods make changed copies, and Parcelable support lets it travel in an Android
 * Parcel.
 */
package ru.solnonix.kiosk.data;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Wither;

/*
    Координаты отображаемого выпуска
 */
@Value
@Wither
@AllArgsConstructor
public final class Coordinates implements Parcelable {

    @NonNull
    private final String newsstandAlias;

    /**
     * May be null; writeString and readString carry null through a parcel.
     */
    private final String regionId;

    @NonNull
    private final DateFilter dateFilter;

    //region Parcelable interface
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(newsstandAlias);
        dest.writeString(regionId);
        dest.writeParcelable(dateFilter, 0);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; reordering either side
     * mixes up the values.
     */
    private Coordinates(@NonNull Parcel in) {
        newsstandAlias = in.readString();
        regionId = in.readString();
        // The DateFilter class loader is needed to rebuild the nested Parcelable.
        dateFilter = in.readParcelable(DateFilter.class.getClassLoader());
    }

    public static final Parcelable.Creator<Coordinates> CREATOR = new Parcelable.Creator<Coordinates>() {
        @Override
        public Coordinates createFromParcel(@NonNull Parcel in) {
            return new Coordinates(in);
        }

        @Override
        public Coordinates[] newArray(int size) {
            return new Coordinates[size];
        }
    };
    //endregion
}
