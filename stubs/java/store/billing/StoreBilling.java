// Stand-in for the store's in-app billing service, as InAppBilling uses it: connect, ask whether a
// product is owned, start a purchase, disconnect. Nothing can be paid here: a purchase answers
// unpaid. Only a test's own call, markPurchased(sku), makes the store report a product bought.
// Like a real store it answers on the main thread, after the caller's current work; it is only
// used from the main thread.
package store.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoreBilling {

    /** What the store tells its client. */
    public interface Listener {

        void onConnected();

        /** The outcome of a purchase of sku: bought, or not paid. */
        void onPurchaseResult(String sku, boolean bought);
    }

    private static final Set<String> owned = new HashSet<>();
    private static final List<StoreBilling> connected = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;

    /** publicKey is the app's licence key, kept for signature checks a real store would need. */
    public StoreBilling(String publicKey, Listener listener) {
        this.listener = listener;
    }

    public void connect() {
        if (!connected.contains(this)) {
            connected.add(this);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    public boolean isOwned(String sku) {
        return owned.contains(sku);
    }

    /**
     * Starts buying sku over activity; with no way to pay, the store answers unpaid unless sku is
     * already owned.
     */
    public void purchase(Activity activity, final String sku) {
        final boolean bought = isOwned(sku);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(sku, bought);
            }
        });
    }

    public void disconnect() {
        connected.remove(this);
    }

    private boolean isConnected() {
        return connected.contains(this);
    }

    /** Answers only while connected: a client that let go of the store hears nothing more. */
    private void post(final Runnable answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    answer.run();
                }
            }
        });
    }

    /** For tests only: the store records sku as bought and tells every connected client. */
    public static void markPurchased(final String sku) {
        owned.add(sku);
        for (final StoreBilling client : connected) {
            client.post(new Runnable() {
                @Override
                public void run() {
                    client.listener.onPurchaseResult(sku, true);
                }
            });
        }
    }

    /** For tests only: the store forgets every purchase and client. */
    public static void reset() {
        owned.clear();
        connected.clear();
    }
}
