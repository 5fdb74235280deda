/*
 * Wraps a PlaceStatic for a named container; a null or empty name resolves to the one shared empty
 * PlaceStatic, and any other name gets a fresh instance.
 */
package net.norvetro.data.parametrized_places;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.norvetro.data.ParametrizedPlace;
import net.norvetro.data.places.PlaceStatic;

@Data
@EqualsAndHashCode(callSuper = true)
public final class ParametrizedPlaceStatic extends ParametrizedPlace {

    public ParametrizedPlaceStatic(final String containerName) {
        super(PlaceStatic.of(containerName));
    }
}
