/*
 * Base place type that requires a non-null PlaceType at construction.
 */
package net.norvetro.data;

import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Data
public abstract class Place {
    @NonNull final PlaceType placeType;
}
