package unnamed;

import java.util.List;

/** Stand-in for the Play Billing 1.x PurchasesUpdatedListener: the result of a purchase flow. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
