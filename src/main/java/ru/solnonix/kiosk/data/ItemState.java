/*
 * States of an issue, each tied to a fixed integer code, with UNKNOWN as -1.
 */
package ru.solnonix.kiosk.data;

import lombok.Getter;

public enum ItemState {
    UNKNOWN(-1),
    NOT_BOUGHT(0),
    BUYING(1),
    BOUGHT(2),
    SAVING(3),
    SAVED(4);

    @Getter
    private final int code;

    ItemState(int code) {
        this.code = code;
    }
}
