package us.mivavan.chat.util;

import org.json.JSONException;
import org.json.JSONObject;

/** Store listing of one product, parsed from the JSON of DETAILS_LIST. */
public class SkuDetails {

    private final String json;
    private final String sku;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.json = json;
        this.sku = o.optString("productId");
        this.price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    /** Formatted price with currency, e.g. "$0.99". */
    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
