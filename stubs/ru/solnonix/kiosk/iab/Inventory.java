// Stand-in for the Play billing helper's Inventory: the purchases owned, by sku.
package ru.solnonix.kiosk.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    public List<Purchase> getPurchases() { return new ArrayList<>(mPurchaseMap.values()); }

    public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }

    public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
