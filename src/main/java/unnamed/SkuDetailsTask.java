/*
 * Runnable that builds a SkuDetailsRequest from a list of skus and a sku type and sends it to the
 * helper's billing client. With it goes a listener that passes each reply on to the listener given
 * at construction.
 */
package unnamed;

import java.util.List;

final class SkuDetailsTask implements Runnable {

    final BillingHelper helper;
    final SkuDetailsListener listener;
    final List skus;
    final String skuType;

    SkuDetailsTask(BillingHelper billingHelper, List skus, String skuType, SkuDetailsListener skuDetailsListener) {
        this.helper = billingHelper;
        this.skus = skus;
        this.skuType = skuType;
        this.listener = skuDetailsListener;
    }

    @Override
    public final void run() {
        // A fresh builder on each run, so running the task again sends a new request.
        SkuDetailsRequest.Builder builder = new SkuDetailsRequest.Builder((byte) 0);
        builder.a.b = skus;
        builder.a.a = skuType;
        // The wrapper passes the code and list on to the stored listener unchanged.
        helper.billingClient.a(builder.a, new SkuDetailsListener() {
            @Override
            public final void a(int resultCode, List<SkuDetails> list) {
                listener.a(resultCode, list);
            }
        });
    }
}
