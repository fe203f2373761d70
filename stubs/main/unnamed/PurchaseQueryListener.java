package unnamed;

/**
 * Stand-in for the Play Billing 1.x purchase-history listener, as its callers see it: a type with
 * no member they call (PurchaseQueryHandler implements it without methods).
 */
public interface PurchaseQueryListener {
}
