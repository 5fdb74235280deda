/*
 * Base for values tied to a required Place, exposing that place's PlaceType directly.
 */
package net.norvetro.data;

import lombok.Data;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor @Data
public abstract class ParametrizedPlace {
    @NonNull @Getter final Place place;
    public PlaceType getPlaceType() {
        return place.getPlaceType();
    }
}
