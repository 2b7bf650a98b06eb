// Stand-in for Google Play's billing service, answering unpaid: it lists the app's products, owns nothing, and its buy screen never completes a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-process billing service (API v3) for host tests. Register it with Robolectric's
 * ShadowApplication for the BIND intent (package com.android.vending). A purchase exists only
 * after a test calls completePurchase itself.
 */
public class UnpaidBillingService extends IInAppBillingService.Stub {

    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    private static final int RESPONSE_DEVELOPER_ERROR = 5;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** sku -> {price, title, description} */
    private final Map<String, String[]> products = new LinkedHashMap<>();
    /** sku -> {purchase JSON, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    /** sku -> developer payload of the last getBuyIntent */
    private final Map<String, String> payloads = new LinkedHashMap<>();
    private int purchaseCount;

    /** context creates the buy PendingIntent and names the package of recorded purchases. */
    public UnpaidBillingService(Context context) {
        this.context = context;
        product("us.mivavan.chat.complete", "$4.99", "Complete filter package", "All search filters");
        product("us.mivavan.chat.age", "$0.99", "Age filter", "Search by age");
        product("us.mivavan.chat.activity", "$0.99", "Activity filter", "Search recently active users");
        product("us.mivavan.chat.country", "$0.99", "Country filter", "Search by country");
        product("us.mivavan.chat.gender", "$0.99", "Gender filter", "Search by gender");
        product("us.mivavan.chat.distance", "$0.99", "Distance filter", "Search by distance");
        product("us.mivavan.chat.ads", "$1.99", "Remove ads", "No more ads");
    }

    private void product(String sku, String price, String title, String description) {
        products.put(sku, new String[] {price, title, description});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Subscriptions ("subs") get BILLING_UNAVAILABLE here, whereas Google Play answers
        // RESULT_OK for them on devices that support subscriptions.
        return apiVersion >= 3 && "inapp".equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            return response(RESPONSE_DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (String sku : skus) {
                String[] p = products.get(sku);
                if (p == null) {
                    continue;
                }
                try {
                    // Each entry lacks the price_amount_micros and price_currency_code fields that
                    // Google Play's SKU details carry, so a caller gets only the formatted price
                    // string.
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("type", "inapp")
                            .put("price", p[0])
                            .put("title", p[1])
                            .put("description", p[2])
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = response(RESPONSE_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** The buy screen it points to is not part of the app; no result of it completes a purchase. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!"inapp".equals(type) || !products.containsKey(sku)) {
            return response(RESPONSE_ITEM_UNAVAILABLE);
        }
        if (owned.containsKey(sku)) {
            return response(RESPONSE_ITEM_ALREADY_OWNED);
        }
        payloads.put(sku, developerPayload == null ? "" : developerPayload);
        Intent buy = new Intent(ACTION_BUY)
                .setPackage("com.android.vending")
                .putExtra("productId", sku);
        Bundle result = response(RESPONSE_OK);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (Map.Entry<String, String[]> e : owned.entrySet()) {
                skus.add(e.getKey());
                data.add(e.getValue()[0]);
                signatures.add(e.getValue()[1]);
            }
        }
        Bundle result = response(RESPONSE_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_SIGNATURE_LIST", signatures);
        result.putString("INAPP_CONTINUATION_TOKEN", null);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Iterator<String[]> it = owned.values().iterator();
        while (it.hasNext()) {
            try {
                if (new JSONObject(it.next()[0]).getString("purchaseToken").equals(purchaseToken)) {
                    it.remove();
                    return RESPONSE_OK;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return RESPONSE_ITEM_NOT_OWNED;
    }

    /**
     * Test-only: records an owned purchase of sku and returns the RESULT_OK data Intent of the
     * buy screen, with INAPP_PURCHASE_DATA signed (SHA1withRSA) by the test's own key.
     */
    public synchronized Intent completePurchase(String sku, PrivateKey key) throws GeneralSecurityException {
        if (!products.containsKey(sku)) {
            throw new IllegalArgumentException("Unknown product " + sku);
        }
        purchaseCount++;
        String json;
        try {
            json = new JSONObject()
                    .put("orderId", "GPA.0000-" + purchaseCount)
                    .put("packageName", context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", payloads.containsKey(sku) ? payloads.get(sku) : "")
                    .put("purchaseToken", "token-" + purchaseCount + "-" + sku)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        owned.put(sku, new String[] {json, signature});
        return new Intent()
                .putExtra("RESPONSE_CODE", RESPONSE_OK)
                .putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
