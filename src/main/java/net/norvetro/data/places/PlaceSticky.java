/*
 * Models a place stuck to the begin or end, with one cached instance per StickType handed out by
 * of. The private constructor runs only for the two static fields, so reference identity and
 * equals agree for each stick type.
 */
package net.norvetro.data.places;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

import net.norvetro.data.Place;
import net.norvetro.data.PlaceType;

@Data
@EqualsAndHashCode(callSuper = true)
public final class PlaceSticky extends Place {
    public enum StickType {BEGIN, END}

    private final static PlaceSticky BEGIN_INSTANCE = new PlaceSticky(StickType.BEGIN);
    private final static PlaceSticky END_INSTANCE = new PlaceSticky(StickType.END);

    @NonNull
    private final StickType stickType;


    private PlaceSticky(final StickType stickType) {
        super(PlaceType.STICKY);

        this.stickType = stickType;
    }

    public static PlaceSticky of(@NonNull final StickType stickType) {
        final PlaceSticky result;

        switch (stickType) {
            case BEGIN: result = BEGIN_INSTANCE; break;
            case END: result = END_INSTANCE; break;
            default: throw new IllegalArgumentException();
        }

        return result;
    }
}
