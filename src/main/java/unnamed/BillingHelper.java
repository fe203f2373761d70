/*
 * Connects a billing client for one activity and keeps a running list of purchases that it reports
 * to a BillingListener. The constructor builds the client with itself as the purchases-updated
 * listener and connects. On success it calls onConnected and then reloads inapp purchases, plus
 * subs purchases when allowed. runWhenConnected gates work on the connected flag and reconnects
 * when the flag is unset.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class BillingHelper implements PurchasesUpdatedListener {

    /**
     * onPurchasesUpdated only appends to this list, so the reload clears it first.
     */
    final List<Purchase> purchases = new ArrayList<>();
    final BillingListener listener;
    final Activity activity;
    /**
     * True only after a connection result of 0; the no-argument state callback resets it to false.
     */
    boolean connected;
    /**
     * Stays -1 until the first connection result arrives; after that it holds the latest code,
     * success or not.
     */
    int responseCode = -1;
    Set<String> skus;
    BillingClient billingClient;

    public BillingHelper(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        BillingClient.Builder builder = new BillingClient.Builder(this.activity, (byte) 0);
        builder.b = this;
        if (builder.a == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        if (builder.b == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        this.billingClient = new BillingClientImpl(builder.a, builder.b);
        connect(new Runnable() {
            @Override
            public final void run() {
                listener.onConnected();
                // Runs at once, because connect sets connected before calling this runnable.
                runWhenConnected(new Runnable() {
                    @Override
                    public final void run() {
                        System.currentTimeMillis();
                        // A response code of 0 means success
                        Purchase.PurchasesResult result = billingClient.b("inapp");
                        // Subs purchases are merged into the inapp list only when
                        // a("subscriptions") returns 0 and the subs query's b is also 0; otherwise
                        // only inapp purchases are reported.
                        if (billingClient.a("subscriptions") == 0) {
                            Purchase.PurchasesResult subResult = billingClient.b("subs");
                            if (subResult.b == 0) {
                                result.a.addAll(subResult.a);
                            }
                        }
                        if (billingClient != null && result.b == 0) {
                            // Cleared because onPurchasesUpdated appends: two connections each
                            // reporting one purchase would otherwise leave two copies.
                            purchases.clear();
                            onPurchasesUpdated(0, result.a);
                        }
                    }
                });
            }
        });
    }

    private void connect(final Runnable runWhenConnected) {
        billingClient.a(new BillingStateListener() {
            @Override
            public final void a() {
                connected = false;
            }

            @Override
            public final void a(int resultCode) {
                responseCode = resultCode;
                // A non-zero code, say 3, goes to listener.onError(3), and the pending runnable is
                // dropped, not retried.
                if (resultCode == 0) {
                    connected = true;
                    if (runWhenConnected != null) {
                        runWhenConnected.run();
                    }
                } else {
                    listener.onError(responseCode);
                }
            }
        });
    }

    @Override
    public final void onPurchasesUpdated(int responseCode, List<Purchase> list) {
        // Non-zero codes reach no listener; code 0 with a null list still reports the current
        // purchases.
        if (responseCode == 0) {
            if (list != null) {
                for (Purchase purchase : list) {
                    this.purchases.add(purchase);
                }
            }
            // The listener gets the whole accumulated list, not only the purchases in this call.
            listener.onPurchasesLoaded(purchases);
        }
    }

    /** Starts the purchase flow for one sku; its result reaches onPurchasesUpdated. */
    public final void launchPurchase(String sku, String skuType) {
        runWhenConnected(new BillingFlowTask(this, sku, skuType));
    }

    /**
     * Each call made while disconnected starts its own connect with its own runnable.
     */
    final void runWhenConnected(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            connect(runnable);
        }
    }

    public interface BillingListener {

        void onPurchasesLoaded(List<Purchase> list);

        void onError(int i);

        void onConnected();
    }

}
