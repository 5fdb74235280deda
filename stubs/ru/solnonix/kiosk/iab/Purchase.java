// Stand-in for the Play billing helper's Purchase: a purchase as the market reports it,
// read from its purchase JSON (packageName, productId, purchaseTime, developerPayload).
package ru.solnonix.kiosk.iab;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mDeveloperPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Unlike the billing helper's Purchase, this stub skips orderId, packageName,
        // purchaseState and token, and bad JSON throws an unchecked Gson exception instead of
        // JSONException.
        JsonObject o = JsonParser.parseString(jsonPurchaseInfo).getAsJsonObject();
        mSku = o.get("productId").getAsString();
        mPurchaseTime = o.get("purchaseTime").getAsLong();
        mDeveloperPayload = o.has("developerPayload") ? o.get("developerPayload").getAsString() : "";
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
