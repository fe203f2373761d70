package unnamed;

import java.util.ArrayList;

/** Stand-in for the Play Billing 1.x BillingFlowParams: a = sku, b = sku type, c = old skus. */
public final class BillingFlowParams {
    public String a;
    public String b;
    public ArrayList c;

    public static final class Builder {
        public final BillingFlowParams a = new BillingFlowParams();

        public Builder(byte unused) {
        }
    }
}
