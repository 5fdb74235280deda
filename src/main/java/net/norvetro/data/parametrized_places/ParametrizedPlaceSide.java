/*
 * Pairs the cached PlaceSide for one screen side with a nonOverlapping flag; equals and hashCode
 * cover the flag plus the superclass state.
 */
package net.norvetro.data.parametrized_places;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.norvetro.data.ParametrizedPlace;
import net.norvetro.data.places.PlaceSide;

@Data
@EqualsAndHashCode(callSuper = true)
public final class ParametrizedPlaceSide extends ParametrizedPlace {
    private final boolean nonOverlapping;


    public ParametrizedPlaceSide(final PlaceSide.Side side, final boolean nonOverlapping) {
        // A null side makes PlaceSide.of throw before the superclass constructor runs.
        super(PlaceSide.of(side));

        this.nonOverlapping = nonOverlapping;
    }
}
