/*
 * Runnable that, when run, passes a purchase type and a PurchaseQueryListener to the helper's
 * billing client.
 */
package unnamed;

final class PurchaseQueryTask implements Runnable {

    final BillingHelper helper;
    final String type;
    final PurchaseQueryListener listener;

    PurchaseQueryTask(BillingHelper billingHelper, String purchaseType, PurchaseQueryListener queryListener) {
        this.helper = billingHelper;
        this.type = purchaseType;
        this.listener = queryListener;
    }

    @Override
    public final void run() {
        // Reads helper.billingClient at run time rather than at construction.
        helper.billingClient.a(type, listener);
    }

}
