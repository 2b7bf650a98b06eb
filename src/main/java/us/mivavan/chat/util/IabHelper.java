/*
 * Wraps the store's AIDL billing service for in-app products. startSetup binds to the service, and
 * the connection callback runs checkBillingSupported, which sets setupDone. After that, query,
 * purchase and consume pass checkReady. queryInventoryAsync and consumeAsync make blocking service
 * calls on their own threads and return through deliver, which posts to the main looper.
 * launchPurchaseFlow instead keeps its async slot until handleActivityResult receives the store's
 * answer. The asyncOperation field is that single slot: startAsync takes it, endAsync frees it and
 * also carries out a dispose that disposeWhenFinished postponed.
 */
package us.mivavan.chat.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the store's in-app billing service (API v3). Call startSetup first. Only one async
 * operation (inventory query, purchase flow, consume) runs at a time; their listeners are called
 * on the main thread. Every purchase must carry a signature that verifies with the public key
 * given to the constructor, otherwise it is reported as a failure.
 */
public class IabHelper {

    /** Thrown when an async operation starts while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** inventory is null when the result is a failure. */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /** purchase is null when the result is a failure. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Version 3 is sent with every service call and checked once in checkBillingSupported.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // store response codes
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    // the helper's own codes
    private static final int HELPER_REMOTE_EXCEPTION = -1001;
    private static final int HELPER_BAD_RESPONSE = -1002;
    private static final int HELPER_VERIFICATION_FAILED = -1003;
    private static final int HELPER_SEND_INTENT_FAILED = -1004;
    private static final int HELPER_USER_CANCELLED = -1005;
    private static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int HELPER_INVALID_CONSUMPTION = -1010;

    // bundle and intent keys of the billing API
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_SIGNATURE_LIST = "INAPP_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Kept as the base64 string; verify decodes it into an RSA key on each call.
     */
    private final String publicKey;
    /**
     * Handler on the main looper: deliver posts through it, so the listeners of the background
     * operations run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The binding uses the application context, which is not tied to the lifetime of the Activity
     * that created the helper.
     */
    private Context context;
    private ServiceConnection connection;
    /**
     * Set on every connection, reconnects included; null before the first connection and after
     * dispose.
     */
    private IInAppBillingService service;
    /**
     * Set only by a successful checkBillingSupported and cleared by dispose; checkReady requires
     * it.
     */
    private boolean setupDone;
    private boolean disposed;
    /**
     * Set when disposeWhenFinished is called while an operation runs; endAsync then disposes.
     */
    private boolean disposeAfterAsync;
    /**
     * Name of the running async operation, or null when none runs; only startAsync and endAsync
     * write it.
     */
    private String asyncOperation;

    /**
     * Request code and listener of the purchase flow that handleActivityResult is waiting to
     * finish; a null listener means no flow is waiting.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    private boolean debugLog;
    private String debugTag = "IabHelper";

    /** base64PublicKey is the app's X.509 RSA public key from the store console, base64 encoded. */
    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    /** Binds to the billing service and checks that it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup cannot be repeated or revived: a disposed helper and one already set up both
        // throw.
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, since the binding has
                // already been released.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                // After setup, a new binder only replaces service; the setup listener is not
                // called a second time.
                if (setupDone) {
                    return; // reconnected after a disconnect
                }
                // The listener gets the result of the v3 support check, which sets setupDone only
                // on success.
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only logged: service keeps the dead binder until the system reconnects, and
                // calls made in between throw RemoteException, which is reported as
                // HELPER_REMOTE_EXCEPTION.
                log("Billing service disconnected.");
            }
        };
        // The package is set explicitly, so only the store's own service can take the binding;
        // bindService rejects implicit service intents on Android 5.0 and later.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            // bindService may throw SecurityException; that case is handled like a failed bind.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // After a failed bind onServiceConnected never runs, so the listener is told here and
        // setupDone stays false; clearing connection makes dispose skip unbindService.
        if (!bound) {
            connection = null;
            listener.onIabSetupFinished(
                    new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * A non-OK code from isBillingSupported is passed through unchanged in the result, and
     * setupDone stays false.
     */
    private IabResult checkBillingSupported() {
        if (service == null) {
            return new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        try {
            int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
            if (response != RESPONSE_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
        } catch (RemoteException e) {
            return new IabResult(HELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
        // setupDone is set only after the check passes, so when it fails every operation guarded
        // by checkReady keeps throwing.
        setupDone = true;
        log("In-app billing v3 supported.");
        return new IabResult(RESPONSE_OK, "Setup successful.");
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Reads the owned purchases (and, if querySkuDetails, the details of the owned products and
     * of the given extra SKUs) on a background thread. Only in-app items are sold, so
     * moreSubsSkus is not read.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // checkReady runs before startAsync, so an unready helper throws IllegalStateException
        // without taking the slot.
        checkReady("queryInventory");
        startAsync("refresh inventory");
        // The blocking service calls run on this thread; the listener itself runs only through
        // deliver.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                final IabResult result = queryInventory(inventory, querySkuDetails, moreItemSkus);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        // A failed query hands out null even if some purchases were added to
                        // inventory before the failing step.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                    }
                });
            }
        }, "iab-query-inventory").start();
    }

    /** Owned purchases only, without product details. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Starts the store's buy screen for an in-app product. The outcome arrives through the
     * activity's onActivityResult, which must pass it to handleActivityResult. Before setup has
     * succeeded the listener gets a failure: the callers handle only IabAsyncInProgressException.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // A disposed helper skips this branch and throws IllegalStateException in checkReady.
        if (!setupDone && !disposed) {
            listener.onIabPurchaseFinished(
                    new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
            return;
        }
        checkReady("launchPurchaseFlow");
        // On success the slot stays taken after this method returns; handleActivityResult frees
        // it.
        startAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // responseCode reads a missing RESPONSE_CODE as OK, so a bundle with no code and no
            // BUY_INTENT ends as HELPER_BAD_RESPONSE below.
            int response = responseCode(buyBundle);
            PendingIntent pendingIntent = getPendingIntent(buyBundle);
            if (response != RESPONSE_OK) {
                failure = new IabResult(response, "Unable to buy item " + sku + ".");
            } else if (pendingIntent == null) {
                failure = new IabResult(HELPER_BAD_RESPONSE, "No buy intent for item " + sku + ".");
            } else {
                // The request code and listener are stored before the buy screen opens, so that
                // handleActivityResult can match the result to this flow.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                // The empty fill-in Intent adds no data, and the three zeros leave the intent
                // flags unchanged and add no extra flags.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Every failure path ends here: the listener is cleared and the slot freed before the
        // failure is reported, so the listener may start another operation at once.
        purchaseListener = null;
        endAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Finishes a purchase flow. Returns false when the result doesn't belong to a purchase flow
     * of this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For example, with a flow started under request code 10001, a result with 10001 is
        // handled here, while one with 10002 returns false and is left to the caller.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        // The listener is taken and the slot freed before any outcome is reported, so each exit
        // below calls the listener exactly once.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        endAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Null data in IAB result."), null);
            return true;
        }
        // Read here but used only once resultCode is RESULT_OK.
        int response = responseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK) {
            // RESULT_CANCELED becomes HELPER_USER_CANCELLED; any other code besides RESULT_OK
            // becomes HELPER_UNKNOWN_PURCHASE_RESPONSE.
            IabResult result = resultCode == Activity.RESULT_CANCELED
                    ? new IabResult(HELPER_USER_CANCELLED, "User canceled.")
                    : new IabResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            listener.onIabPurchaseFinished(result, null);
            return true;
        }
        if (response != RESPONSE_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }

        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
        if (purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(
                    new IabResult(HELPER_BAD_RESPONSE, "IAB returned null purchase data or signature."), null);
            return true;
        }
        Purchase purchase;
        try {
            // Parsed before verification so the failure message can name the SKU; data that does
            // not parse is reported as a bad response, not as a verification failure.
            purchase = new Purchase(purchaseData, signature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // The signature is checked over the raw purchaseData string as received, not over the
        // parsed Purchase.
        if (!verify(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + purchase.getSku() + "."), null);
            return true;
        }
        log("Purchase signature verified for sku " + purchase.getSku());
        listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Success"), purchase);
        return true;
    }

    /** Consumes an owned in-app purchase on a background thread, so it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // As in queryInventoryAsync, the blocking consume runs on its own thread, and deliver
        // frees the slot on the main thread.
        checkReady("consume");
        startAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }, "iab-consume").start();
    }

    /** Unbinds from the service now, or once the running async operation has finished. */
    public void disposeWhenFinished() {
        // A purchase flow waiting for handleActivityResult also holds the slot, so disposal waits
        // for its result.
        if (asyncOperation != null) {
            disposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * disposed is never cleared, so startSetup and checkReady throw from now on.
     */
    private void dispose() {
        if (connection != null) {
            context.unbindService(connection);
        }
        disposed = true;
        setupDone = false;
        connection = null;
        service = null;
        purchaseListener = null;
    }

    private void checkReady(String operation) {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * When the slot is taken this throws without touching it, so the running operation keeps it.
     */
    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        log("Starting async operation: " + operation);
    }

    /**
     * The slot is freed before a postponed dispose, so dispose runs with no operation marked as
     * running.
     */
    private void endAsync() {
        log("Ending async operation: " + asyncOperation);
        asyncOperation = null;
        if (disposeAfterAsync) {
            dispose();
        }
    }

    /** Ends the async operation on the main thread, then runs the callback unless disposed. */
    private void deliver(final Runnable callback) {
        // endAsync runs before the callback, so the callback may start a new operation; if
        // endAsync carried out a postponed dispose, disposed is now true and the callback is
        // dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                endAsync();
                if (!disposed) {
                    callback.run();
                }
            }
        });
    }

    private IabResult queryInventory(Inventory inventory, boolean querySkuDetails,
            List<String> moreItemSkus) {
        try {
            // Purchases come first: querySkuDetails reads the owned SKUs that queryPurchases has
            // just added.
            IabResult result = queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (result.isSuccess() && querySkuDetails) {
                result = querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
            }
            // Success gets one common message; otherwise the result of the first failing step is
            // returned as it is.
            return result.isSuccess() ? new IabResult(RESPONSE_OK, "Inventory refresh successful.") : result;
        } catch (RemoteException e) {
            return new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /** Adds the owned purchases of the type; fails if any of them doesn't verify. */
    private IabResult queryPurchases(Inventory inventory, String itemType)
            throws RemoteException, JSONException {
        String continuationToken = null;
        // Pages until the store returns no continuation token; the first call passes null and each
        // later call passes the previous page's token.
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = responseCode(owned);
            if (response != RESPONSE_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(INAPP_SIGNATURE_LIST);
            // Data and signatures are paired by index, so lists of different sizes reject the
            // whole page.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return new IabResult(HELPER_BAD_RESPONSE, "Bundle returned from getPurchases() lacks required fields.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                String data = dataList.get(i);
                String signature = signatureList.get(i);
                // One bad signature fails the whole query; purchases already added stay in
                // inventory, but queryInventoryAsync then hands out null.
                if (!verify(data, signature)) {
                    return new IabResult(HELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
                }
                inventory.addPurchase(new Purchase(data, signature));
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return new IabResult(RESPONSE_OK, "Owned items queried.");
    }

    /** Adds the details of the owned products of the type and of moreSkus. */
    private IabResult querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Owned SKUs come first and extras are appended without duplicates: owned [a, b] with
        // moreSkus [b, c] queries [a, b, c].
        ArrayList<String> skus = new ArrayList<>(inventory.getOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // Nothing to ask for counts as success and leaves the inventory without details.
        if (skus.isEmpty()) {
            return new IabResult(RESPONSE_OK, "No SKUs to query.");
        }
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, skus);
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
        ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST);
        // With no details list, a store error code is passed on; an OK code without the list
        // becomes HELPER_BAD_RESPONSE.
        if (detailsList == null) {
            int response = responseCode(details);
            return new IabResult(response != RESPONSE_OK ? response : HELPER_BAD_RESPONSE,
                    "Error querying SKU details.");
        }
        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(RESPONSE_OK, "SKU details queried.");
    }

    private IabResult consume(Purchase purchase) {
        // A purchase without a token is reported as an invalid consumption without calling the
        // service.
        if (TextUtils.isEmpty(purchase.getToken())) {
            return new IabResult(HELPER_INVALID_CONSUMPTION, "PurchaseInfo is missing token for sku " + purchase.getSku());
        }
        try {
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            if (response != RESPONSE_OK) {
                return new IabResult(response, "Error consuming sku " + purchase.getSku());
            }
            return new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        }
    }

    /** True only if signature is a valid SHA1withRSA signature of data under the public key. */
    private boolean verify(String data, String signature) {
        // An empty key, null data or an empty signature return false before any crypto work.
        if (TextUtils.isEmpty(publicKey) || data == null || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input; that is caught
            // below and counts as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            log("Signature verification failed: " + e);
            return false;
        }
    }

    /** RESPONSE_CODE of a bundle; the store leaves it out when all went well. */
    @SuppressWarnings("deprecation")
    private static int responseCode(Bundle bundle) {
        // A missing bundle or a missing code counts as OK; a code stored as any Number, such as an
        // Integer or a Long, is read as an int, and any other type counts as a bad response.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) {
            return RESPONSE_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : HELPER_BAD_RESPONSE;
    }

    @SuppressWarnings("deprecation")
    private static PendingIntent getPendingIntent(Bundle bundle) {
        // Returns null when the bundle has no BUY_INTENT; launchPurchaseFlow reports that case as
        // HELPER_BAD_RESPONSE.
        return bundle.getParcelable(BUY_INTENT);
    }

    private void log(String message) {
        if (debugLog) {
            Log.d(debugTag, message);
        }
    }
}
