package unnamed;

import java.util.List;

/** Stand-in for the Play Billing 1.x SkuDetailsParams: a = sku type, b = skus. */
public final class SkuDetailsRequest {
    public String a;
    public List b;

    public static final class Builder {
        public final SkuDetailsRequest a = new SkuDetailsRequest();

        public Builder(byte unused) {
        }
    }
}
