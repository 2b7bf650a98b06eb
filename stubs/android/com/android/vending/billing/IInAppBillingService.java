// Stands in for Google Play's in-app billing service interface (AIDL, API v3), which no registry serves.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The billing service calls of API v3 that the app uses. Result bundles carry RESPONSE_CODE plus
 * DETAILS_LIST (getSkuDetails), BUY_INTENT (getBuyIntent) or INAPP_PURCHASE_ITEM_LIST,
 * INAPP_PURCHASE_DATA_LIST, INAPP_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN (getPurchases).
 * The query bundle of getSkuDetails holds ITEM_ID_LIST. A finished purchase comes back as
 * INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE in the activity result.
 */
public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    /** Service side of the interface. Only in-process binders are supported. */
    abstract class Stub extends Binder implements IInAppBillingService {

        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null for null or a binder of another process. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
