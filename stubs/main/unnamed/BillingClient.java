package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Play Billing 1.x BillingClient, under the obfuscated names BillingHelper and its
 * tasks call. Billing is a service that is not rebuilt: BillingClientImpl answers unpaid.
 */
public abstract class BillingClient {

    /** startConnection: the listener hears the setup result. */
    public abstract void a(BillingStateListener listener);

    /** queryPurchases of one sku type ("inapp", "subs"). */
    public abstract Purchase.PurchasesResult b(String skuType);

    /** isFeatureSupported: 0 when supported. */
    public abstract int a(String feature);

    /** launchBillingFlow: the result reaches the PurchasesUpdatedListener. */
    public abstract int a(Activity activity, BillingFlowParams params);

    /** queryPurchaseHistoryAsync. */
    public abstract void a(String skuType, PurchaseQueryListener listener);

    /** querySkuDetailsAsync. */
    public abstract void a(SkuDetailsRequest request, SkuDetailsListener listener);

    public static final class Builder {
        public Context a;
        public PurchasesUpdatedListener b;

        public Builder(Context context, byte unused) {
            this.a = context;
        }
    }
}
