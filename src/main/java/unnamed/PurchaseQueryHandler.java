/*
 * Holds a BillingHelper and is typed as a PurchaseQueryListener; it defines no members of its own.
 */
package unnamed;

final class PurchaseQueryHandler implements PurchaseQueryListener {

    final BillingHelper helper;

    PurchaseQueryHandler(BillingHelper helper) {
        this.helper = helper;
    }
}
