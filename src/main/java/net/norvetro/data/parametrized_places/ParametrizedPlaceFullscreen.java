/*
 * Binds the single shared fullscreen Place to a ParametrizedPlace; the subclass adds no fields, so
 * equality rests entirely on the superclass.
 */
package net.norvetro.data.parametrized_places;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.norvetro.data.ParametrizedPlace;
import net.norvetro.data.places.PlaceFullscreen;

@Data
@EqualsAndHashCode(callSuper = true)
public final class ParametrizedPlaceFullscreen extends ParametrizedPlace {

    public ParametrizedPlaceFullscreen() {
        super(PlaceFullscreen.getInstance());
    }
}
