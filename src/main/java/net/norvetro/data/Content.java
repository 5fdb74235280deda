/*
 * Common base for banner content, holding its type, data URL and external and volatile flags; the
 * constructor rejects a null type or URL.
 */
package net.norvetro.data;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Immutable
 */
@Getter
@ToString
@EqualsAndHashCode
public abstract class Content {

    @NonNull
    final ContentType type;
    @NonNull
    final String dataUrl;
    /**
     * External content needs no prepared displayable counterpart when an advertisement is paired
     * with its displayable content.
     */
    final boolean external;
    final boolean volatil;

    public Content(@NonNull ContentType type,
                   @NonNull String dataUrl,
                   boolean external,
                   boolean volatil) {
        if (type == null) {
            throw new NullPointerException("type");
        }
        if (dataUrl == null) {
            throw new NullPointerException("dataUrl");
        }

        this.type = type;
        this.dataUrl = dataUrl;
        this.external = external;
        this.volatil = volatil;
    }

}
