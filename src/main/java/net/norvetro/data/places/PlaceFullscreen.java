/*
 * Exposes a single PlaceFullscreen of type FULLSCREEN, built eagerly at class initialization;
 * because the constructor is private, every getInstance call returns that same object.
 */
package net.norvetro.data.places;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.norvetro.data.Place;
import net.norvetro.data.PlaceType;

@Data
@EqualsAndHashCode(callSuper = true)
public final class PlaceFullscreen extends Place {
    private final static PlaceFullscreen INSTANCE = new PlaceFullscreen();

    private PlaceFullscreen() {
        super(PlaceType.FULLSCREEN);
    }

    public static PlaceFullscreen getInstance() {
        return INSTANCE;
    }
}
