package us.mivavan.chat.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One in-app purchase as the store reported it: the signed JSON and its signature. */
public class Purchase {

    private final String originalJson;
    private final String sku;
    private final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.sku = o.optString("productId");
        this.token = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    /** The token that consumePurchase needs. */
    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson;
    }
}
