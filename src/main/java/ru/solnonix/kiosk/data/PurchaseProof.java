/*
 * Immutable pair of purchase info and its signature; Lombok rejects null for either.
 */
package ru.solnonix.kiosk.data;

import lombok.NonNull;
import lombok.Value;

@Value
public class PurchaseProof {
    @NonNull
    String purchaseInfo;
    @NonNull
    String signature;
}
