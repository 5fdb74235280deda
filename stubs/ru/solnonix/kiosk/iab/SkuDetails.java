// Stand-in for the Play billing helper's SkuDetails: the market's description of a sku.
// The billing stand-in describes no sku, so nothing is read from it.
package ru.solnonix.kiosk.iab;

/**
 * Empty here, unlike the billing helper's class, which holds sku, price, title and description.
 */
public class SkuDetails {
}
