/*
 * Models a place bound to a named container. of returns the shared EMPTY instance for null or
 * empty names and a new object for any other name, so two places for one name are distinct objects
 * and must be compared with equals.
 */
package net.norvetro.data.places;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

import net.norvetro.data.Place;
import net.norvetro.data.PlaceType;

@Data
@EqualsAndHashCode(callSuper = true)
public final class PlaceStatic extends Place {
    private final static PlaceStatic EMPTY = new PlaceStatic("");

    @NonNull
    private final String containerName;

    private PlaceStatic(final String containerName) {
        super(PlaceType.STATIC);

        // A null name is stored as the empty string, so containerName never holds null.
        if (containerName == null) {
            this.containerName = "";
        } else {
            this.containerName = containerName;
        }
    }

    public static PlaceStatic of(final String containerName) {
        if (containerName == null || "".equals(containerName)) {
            return EMPTY;
        } else {
            return new PlaceStatic(containerName);
        }
    }
}
