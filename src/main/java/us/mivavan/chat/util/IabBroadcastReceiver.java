package us.mivavan.chat.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Passes the store's "purchases updated" broadcast on to a listener. Register it for ACTION. */
public class IabBroadcastReceiver extends BroadcastReceiver {

    /** Notified when purchases changed outside the app. */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }
}
