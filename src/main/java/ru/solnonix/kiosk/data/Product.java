/*
 * Product identified by productId alone for equality and hashing, paired with a market SKU, with
 * static and instance helpers that classify an SKU as free and take an id's prefix.
 */
package ru.solnonix.kiosk.data;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor
@EqualsAndHashCode(of = "productId")
public class Product {

    /**
     * Arrays.asList accepts the null entry, and indexOf matches null, so a missing SKU also counts
     * as free.
     */
    private static final List<String> SKU_FREE = Arrays.asList(null, "", "free", "FREE");

    @NonNull
    String productId;
    @NonNull
    String marketSku;

    private Product() {
        this("", "");
    }

    public static boolean isFreeSku(String sku) {
        return SKU_FREE.indexOf(sku) >= 0;
    }

    public boolean isFreeSku() {
        return isFreeSku(marketSku);
    }

    public String getPrefix() {
        return getPrefix(productId);
    }

    public static String getPrefix(@NonNull String productId) {
        // Returns the text before the first dot: "mag.issue5" gives "mag"; an id without a dot
        // comes back whole.
        return productId.split("\\.", 2)[0];
    }
}
