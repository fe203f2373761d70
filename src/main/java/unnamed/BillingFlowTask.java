/*
 * Runnable that fills a fresh BillingFlowParams with one sku and its type and hands it, with the
 * helper's activity, to the helper's billing client; launchPurchase queues it through
 * runWhenConnected.
 */
package unnamed;

import java.util.ArrayList;

final class BillingFlowTask implements Runnable {

    final BillingHelper helper;
    final ArrayList skus;
    final String sku;
    final String skuType;

    BillingFlowTask(BillingHelper billingHelper, String sku, String skuType) {
        this.helper = billingHelper;
        // Null here, so the params' list slot is always null.
        this.skus = null;
        this.sku = sku;
        this.skuType = skuType;
    }

    @Override
    public final void run() {
        BillingFlowParams.Builder builder = new BillingFlowParams.Builder((byte) 0);
        builder.a.a = sku;
        builder.a.b = skuType;
        builder.a.c = skus;
        BillingFlowParams params = builder.a;
        helper.billingClient.a(helper.activity, params);
    }
}
