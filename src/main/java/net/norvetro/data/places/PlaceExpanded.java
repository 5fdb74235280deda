/*
 * Exposes a single PlaceExpanded of type EXPANDED, built eagerly at class initialization; because
 * the constructor is private, getInstance hands every caller that same object.
 */
package net.norvetro.data.places;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.norvetro.data.Place;
import net.norvetro.data.PlaceType;

@Data
@EqualsAndHashCode(callSuper = true)
public final class PlaceExpanded extends Place {
    private final static PlaceExpanded INSTANCE = new PlaceExpanded();

    private PlaceExpanded() {
        super(PlaceType.EXPANDED);
    }

    public static PlaceExpanded getInstance() {
        return INSTANCE;
    }
}
