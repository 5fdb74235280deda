/*
 * Models a place attached to one screen side and keeps exactly one cached instance per Side value.
 * The private constructor runs only for the four static fields, and of maps each enum constant to
 * its field, so callers get instances only through of. Reference identity and equals agree for
 * each side.
 */
package net.norvetro.data.places;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

import net.norvetro.data.Place;
import net.norvetro.data.PlaceType;

@Data
@EqualsAndHashCode(callSuper = true)
public final class PlaceSide extends Place {
    public enum Side {LEFT, RIGHT, TOP, BOTTOM}

    private final static PlaceSide LEFT_INSTANCE = new PlaceSide(Side.LEFT);
    private final static PlaceSide RIGHT_INSTANCE = new PlaceSide(Side.RIGHT);
    private final static PlaceSide TOP_INSTANCE = new PlaceSide(Side.TOP);
    private final static PlaceSide BOTTOM_INSTANCE = new PlaceSide(Side.BOTTOM);

    @NonNull
    private final Side side;


    private PlaceSide(final Side side) {
        super(PlaceType.SIDE);

        this.side = side;
    }

    public static PlaceSide of(@NonNull final Side side) {
        final PlaceSide result;

        switch (side) {
            case LEFT: result = LEFT_INSTANCE; break;
            case RIGHT: result = RIGHT_INSTANCE; break;
            case TOP: result = TOP_INSTANCE; break;
            case BOTTOM: result = BOTTOM_INSTANCE; break;
            default: throw new IllegalArgumentException();
        }

        return result;
    }
}
