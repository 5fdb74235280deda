/*
 * Immutable region with id and title; equality and hashing use only the id, so same-id regions
 * with different titles are equal.
 */
package ru.solnonix.kiosk.data;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public class Region {
    @NonNull
    String id;
    @NonNull
    String title;

    private Region() {
        this("", "");
    }
}
