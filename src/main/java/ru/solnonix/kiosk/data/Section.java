/*
 * Splits items between two sections by state code: KIOSK takes codes up to and including BUYING's,
 * LIBRARY takes those above it, so any state falls in exactly one.
 */
package ru.solnonix.kiosk.data;

import lombok.NonNull;

public enum Section {
    KIOSK, LIBRARY;

    public boolean acceptsItem(@NonNull ItemState s) {
        switch (this) {
            case KIOSK:
                return s.getCode() <= ItemState.BUYING.getCode();
            case LIBRARY:
                return s.getCode() > ItemState.BUYING.getCode();
        }
        return false;
    }
}
