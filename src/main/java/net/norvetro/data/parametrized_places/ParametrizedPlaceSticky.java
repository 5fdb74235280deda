/*
 * Wraps the cached PlaceSticky for BEGIN or END and adds no state of its own; a null stick type
 * throws before the superclass constructor runs.
 */
package net.norvetro.data.parametrized_places;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.norvetro.data.ParametrizedPlace;
import net.norvetro.data.places.PlaceSticky;

@Data
@EqualsAndHashCode(callSuper = true)
public final class ParametrizedPlaceSticky extends ParametrizedPlace {

    public ParametrizedPlaceSticky(final PlaceSticky.StickType stickType) {
        super(PlaceSticky.of(stickType));
    }
}
