// Stand-in for the Play billing helper (IabHelper) and the market's billing service behind it.
// Setup succeeds; the inventory holds only what was bought in this process and not consumed;
// no sku is described. Every purchase flow answers unpaid (a failure result), unless a test's own
// call to acceptPurchase() made the stand-in accept that sku: then the purchase is made with
// purchase JSON (packageName, productId, purchaseTime, developerPayload) and a signature.
package ru.solnonix.kiosk.iab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** sku -> item type of the skus a test made the market accept */
    private static final Map<String, String> sAcceptedSkus = new HashMap<>();
    /** the purchases owned in this process, by sku */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();

    /** Test control: the market accepts (and charges) purchases of this sku from now on. */
    public static synchronized void acceptPurchase(String sku, String itemType) {
        sAcceptedSkus.put(sku, itemType);
    }

    /** Test control: the market accepts nothing and nothing is owned. */
    public static synchronized void reset() {
        sAcceptedSkus.clear();
        sOwned.clear();
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
    }

    public void dispose() {
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        synchronized (IabHelper.class) {
            for (Purchase p : sOwned.values()) inv.addPurchase(p);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public Map<String, SkuDetails> querySkuDetails(List<String> skus, List<String> moreSubsSkus) {
        return new HashMap<>();
    }

    public List<IabResult> consumeSync(List<Purchase> purchases) {
        List<IabResult> results = new ArrayList<>();
        synchronized (IabHelper.class) {
            for (Purchase p : purchases) {
                boolean owned = sOwned.remove(p.getSku()) != null;
                results.add(owned ? new IabResult(IabResult.OK, "Successful consume of sku " + p.getSku())
                        : new IabResult(8, "Item not owned: " + p.getSku()));
            }
        }
        return results;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase purchase = null;
        IabResult result;
        synchronized (IabHelper.class) {
            String itemType = sAcceptedSkus.get(sku);
            if (itemType == null) {
                result = new IabResult(IabResult.USER_CANCELED, "Purchase not paid: " + sku);
            } else if (sOwned.containsKey(sku)) {
                result = new IabResult(7, "Item already owned: " + sku);
            } else {
                JsonObject json = new JsonObject();
                json.addProperty("orderId", "order." + System.nanoTime());
                json.addProperty("packageName", mContext.getPackageName());
                json.addProperty("productId", sku);
                json.addProperty("purchaseTime", System.currentTimeMillis());
                json.addProperty("purchaseState", 0);
                json.addProperty("developerPayload", extraData);
                String info = json.toString();
                purchase = new Purchase(itemType, info, sign(info));
                sOwned.put(sku, purchase);
                result = new IabResult(IabResult.OK, "Success");
            }
        }
        final IabResult finalResult = result;
        final Purchase finalPurchase = purchase;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(finalResult, finalPurchase);
            }
        });
    }

    private static String sign(String info) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
