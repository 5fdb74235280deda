/*
 * Immutable description of an issue, created through a Lombok builder. Equality and hash code use
 * only id, so two items with the same id are equal even when other fields differ.
 */
package ru.solnonix.kiosk.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

// Описание выпуска
@Builder
@ToString
@Value
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
public final class Item {
    @NonNull
    private final String id;
    private final long dbId;
    private final long updatedAt;
    @NonNull
    private final String newsstandAlias;
    private final String regionId;
    private final int publishDate;
    @NonNull
    private final String title;
    private final String fullInfo;
    private final String previewUrl;
    private final String productContentId;
    private final String productPrimaryId;
    private final String[] productSecondaryIds;

    /**
     * Fills the non-null fields with empty strings and sets dbId to -1.
     */
    private Item() {
        this("", -1, 0, "", "", 0, "", "", "", "", null, null);
    }

    public boolean isFree() {
        // Only the primary product id is checked; secondary ids are ignored.
        return productPrimaryId == null;
    }
}
