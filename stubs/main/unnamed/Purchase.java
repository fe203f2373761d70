package unnamed;

import java.util.List;

/**
 * Stand-in for the Play Billing 1.x Purchase (opaque here: the billing stand-in never makes one)
 * and its PurchasesResult (a: the purchases, b: the response code).
 */
public final class Purchase {

    public static final class PurchasesResult {
        public List<Purchase> a;
        public int b;

        public PurchasesResult(List<Purchase> purchases, int responseCode) {
            this.a = purchases;
            this.b = responseCode;
        }
    }
}
